/*
 * Turns JSON values into MonthDay objects by handing the MonthDay type and an optional formatter
 * to the shared JSR-310 date-time base deserializer; INSTANCE is the no-formatter form.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.MonthDay;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link MonthDay}s.
 *
 */
public class MonthDayDeserializer
    extends JSR310DateTimeDeserializerBase<MonthDay>
{
    private static final long serialVersionUID = 1L;

    public static final MonthDayDeserializer INSTANCE = new MonthDayDeserializer();

    public MonthDayDeserializer() {
        super(MonthDay.class, null);
    }

    public MonthDayDeserializer(DateTimeFormatter dtf) {
        super(MonthDay.class, dtf);
    }
}
