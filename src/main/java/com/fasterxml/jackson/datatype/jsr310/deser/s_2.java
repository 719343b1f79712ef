package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link LocalDateTime}s.
 *
 */
public class s_2
    extends o_2<LocalDateTime>
{
    private static final long serialVersionUID = 1L;

    /**
     * c must stay declared above d, because d's constructor reads c during static initialization.
     */
    public static final DateTimeFormatter c = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    public static final s_2 d = new s_2();

    public s_2() {
        this(c);
    }

    public s_2(DateTimeFormatter dtf) {
        super(LocalDateTime.class, dtf);
    }
}
