package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.Year;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link Year}s.
 *
 */
public class w_2
    extends o_2<Year>
{
    private static final long serialVersionUID = 1L;

    public static final w_2 c = new w_2();

    public w_2() {
        super(Year.class, null);
    }

    public w_2(DateTimeFormatter dtf) {
        super(Year.class, dtf);
    }
}
