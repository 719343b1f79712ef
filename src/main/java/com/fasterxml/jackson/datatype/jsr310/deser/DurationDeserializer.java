/*
 * Deserializes java.time.Duration through the shared INSTANCE; the base constructor sets lenient
 * mode, and this constructor leaves _durationUnitConverter null.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import com.fasterxml.jackson.datatype.jsr310.util.DurationUnitConverter;

import java.time.Duration;

/**
 * Deserializer for Java 8 temporal {@link Duration}s.
 *
 */
public class DurationDeserializer extends JSR310DeserializerBase<Duration>
{
    private static final long serialVersionUID = 1L;

    public static final DurationDeserializer INSTANCE = new DurationDeserializer();

    protected DurationUnitConverter _durationUnitConverter;

    public DurationDeserializer() {
        super(Duration.class);
    }
}
