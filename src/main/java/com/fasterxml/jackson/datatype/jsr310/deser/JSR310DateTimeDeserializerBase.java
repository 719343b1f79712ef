/*
 * Abstract base that keeps a DateTimeFormatter for its subclasses; this constructor always leaves
 * _shape null, and leniency comes in as true from JSR310DeserializerBase.
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.format.DateTimeFormatter;

public abstract class JSR310DateTimeDeserializerBase<T>
    extends JSR310DeserializerBase<T>
{
    protected final DateTimeFormatter _formatter;

    protected final JsonFormat.Shape _shape;

    public JSR310DateTimeDeserializerBase(Class<T> supportedType,
            DateTimeFormatter formatter) {
        super(supportedType);
        _formatter = formatter;
        _shape = null;
    }

}
