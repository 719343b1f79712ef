package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link YearMonth}s.
 *
 */
public class x_2
    extends o_2<YearMonth>
{
    private static final long serialVersionUID = 1L;

    public static final x_2 c = new x_2();

    public x_2() {
        // 'uuuu' is the proleptic year, not year-of-era 'yyyy'; a new formatter is built per call.
        this(DateTimeFormatter.ofPattern("uuuu-MM"));
    }

    public x_2(DateTimeFormatter dtf) {
        super(YearMonth.class, dtf);
    }

}
