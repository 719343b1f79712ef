/*
 * Deserializes YearMonth through the shared INSTANCE, using the default pattern "uuuu-MM": the
 * year, a hyphen, then a two-digit month. The second constructor takes any other formatter.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link YearMonth}s.
 *
 */
public class YearMonthDeserializer
    extends JSR310DateTimeDeserializerBase<YearMonth>
{
    private static final long serialVersionUID = 1L;

    public static final YearMonthDeserializer INSTANCE = new YearMonthDeserializer();

    public YearMonthDeserializer() {
        this(DateTimeFormatter.ofPattern("uuuu-MM"));
    }

    public YearMonthDeserializer(DateTimeFormatter dtf) {
        super(YearMonth.class, dtf);
    }

}
