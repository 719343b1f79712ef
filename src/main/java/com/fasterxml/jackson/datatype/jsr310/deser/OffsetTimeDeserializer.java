/*
 * Deserializes OffsetTime through the shared INSTANCE, using ISO_OFFSET_TIME by default, which
 * reads text such as "10:15:30+01:00". The second constructor takes any other formatter.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link OffsetTime}s.
 *
 */
public class OffsetTimeDeserializer
    extends JSR310DateTimeDeserializerBase<OffsetTime>
{
    private static final long serialVersionUID = 1L;

    public final static OffsetTimeDeserializer INSTANCE = new OffsetTimeDeserializer();

    public OffsetTimeDeserializer() {
        this(DateTimeFormatter.ISO_OFFSET_TIME);
    }

    public OffsetTimeDeserializer(DateTimeFormatter dtf) {
        super(OffsetTime.class, dtf);
    }
}
