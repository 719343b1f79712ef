/*
 * Turns JSON values into Year objects by passing the Year type and an optional formatter to the
 * shared JSR-310 base deserializer; INSTANCE holds the no-formatter form.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.Year;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link Year}s.
 *
 */
public class YearDeserializer
    extends JSR310DateTimeDeserializerBase<Year>
{
    private static final long serialVersionUID = 1L;

    public static final YearDeserializer INSTANCE = new YearDeserializer();

    public YearDeserializer() {
        super(Year.class, null);
    }

    public YearDeserializer(DateTimeFormatter dtf) {
        super(Year.class, dtf);
    }
}
