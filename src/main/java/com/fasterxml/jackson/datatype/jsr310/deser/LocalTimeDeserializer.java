package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link LocalTime}s.
 *
 */
public class LocalTimeDeserializer
    extends JSR310DateTimeDeserializerBase<LocalTime>
{
    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT_FORMATTER must stay declared above INSTANCE, because INSTANCE's constructor reads it during
     * static initialization.
     */
    public static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ISO_LOCAL_TIME;

    public static final LocalTimeDeserializer INSTANCE = new LocalTimeDeserializer();

    public LocalTimeDeserializer() {
        this(DEFAULT_FORMATTER);
    }

    public LocalTimeDeserializer(DateTimeFormatter dtf) {
        super(LocalTime.class, dtf);
    }
}
