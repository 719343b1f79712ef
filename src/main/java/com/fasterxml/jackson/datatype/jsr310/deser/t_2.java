package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link LocalTime}s.
 *
 */
public class t_2
    extends o_2<LocalTime>
{
    private static final long serialVersionUID = 1L;

    /**
     * c must stay declared above d, because d's constructor reads c during static initialization.
     */
    public static final DateTimeFormatter c = DateTimeFormatter.ISO_LOCAL_TIME;

    public static final t_2 d = new t_2();

    public t_2() {
        this(c);
    }

    public t_2(DateTimeFormatter dtf) {
        super(LocalTime.class, dtf);
    }
}
