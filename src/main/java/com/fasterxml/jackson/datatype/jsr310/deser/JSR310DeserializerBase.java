package com.fasterxml.jackson.datatype.jsr310.deser;

/**
 * Base class for JSR310 deserializers.
 *
 */
public abstract class JSR310DeserializerBase<T>
    extends com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * Final and assigned only in the constructor, so every instance is lenient.
     */
    protected final boolean _isLenient;

    public JSR310DeserializerBase(Class<T> supportedType) {
        super(supportedType);
        // default is to use lenient mode, so...
        _isLenient = true;
    }

}
