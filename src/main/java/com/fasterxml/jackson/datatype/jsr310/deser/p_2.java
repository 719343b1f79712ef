package com.fasterxml.jackson.datatype.jsr310.deser;

/**
 * Base class for JSR310 deserializers.
 *
 */
public abstract class p_2<T>
    extends com.fasterxml.jackson.databind.deser.std.c_2<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * Final and assigned only in the constructor, so every instance is lenient.
     */
    protected final boolean _isLenient;

    public p_2(Class<T> supportedType) {
        super(supportedType);
        // default is to use lenient mode, so...
        _isLenient = true;
    }

}
