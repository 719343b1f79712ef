package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Deserializer for Java 8 temporal {@link LocalDate}s.
 *
 */
public class LocalDateDeserializer
    extends JSR310DateTimeDeserializerBase<LocalDate>
{
    private static final long serialVersionUID = 1L;

    /**
     * DEFAULT_FORMATTER must stay declared above INSTANCE, because INSTANCE's constructor reads it during
     * static initialization.
     */
    public static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    public static final LocalDateDeserializer INSTANCE = new LocalDateDeserializer();

    public LocalDateDeserializer() {
        this(DEFAULT_FORMATTER);
    }

    public LocalDateDeserializer(DateTimeFormatter dtf) {
        super(LocalDate.class, dtf);
    }
}
