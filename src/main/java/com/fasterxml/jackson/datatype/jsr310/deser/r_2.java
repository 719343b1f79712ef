package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link LocalDate}s.
 *
 */
public class r_2
    extends o_2<LocalDate>
{
    private static final long serialVersionUID = 1L;

    /**
     * c must stay declared above d, because d's constructor reads c during static initialization.
     */
    public static final DateTimeFormatter c = DateTimeFormatter.ISO_LOCAL_DATE;

    public static final r_2 d = new r_2();

    public r_2() {
        this(c);
    }

    public r_2(DateTimeFormatter dtf) {
        super(LocalDate.class, dtf);
    }
}
