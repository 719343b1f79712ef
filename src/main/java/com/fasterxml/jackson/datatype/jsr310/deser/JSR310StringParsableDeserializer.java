/*
 * One class covers Period, ZoneId and ZoneOffset, telling them apart only by _typeSelector. Its
 * three shared instances are built through createDeserializer when the class initializes. An
 * unchecked cast lets the one Object-typed class accept any of the three types.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import com.fasterxml.jackson.databind.JsonDeserializer;

import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class JSR310StringParsableDeserializer extends JSR310DeserializerBase<Object>
{
    private static final long serialVersionUID = 1L;

    public final static JsonDeserializer PERIOD = createDeserializer(Period.class, 1);

    public final static JsonDeserializer ZONE_ID = createDeserializer(ZoneId.class, 2);

    public final static JsonDeserializer ZONE_OFFSET = createDeserializer(ZoneOffset.class, 3);

    /**
     * Selector value of the supported type: 1 for Period, 2 for ZoneId,
     * 3 for ZoneOffset.
     */
    protected final int _typeSelector;

    @SuppressWarnings("unchecked")
    public JSR310StringParsableDeserializer(Class<?> cls, int selector) {
        super((Class<Object>) cls);
        _typeSelector = selector;
    }

    /**
     * Passes the pair through unchanged. Nothing ties the selector to the class, so callers must
     * keep them matching, as the three constants do.
     */
    public static JsonDeserializer createDeserializer(Class<?> cls, int selector) {
        return new JSR310StringParsableDeserializer(cls, selector);
    }

}
