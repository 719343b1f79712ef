package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.format.DateTimeFormatter;

public abstract class o_2<T>
    extends p_2<T>
{
    protected final DateTimeFormatter _formatter;

    protected final com.fasterxml.jackson.annotation.c_2.b_2 _shape;

    /**
     * formatter may be null, as the MonthDay and Year defaults pass; shape is always null.
     */
    public o_2(Class<T> supportedType,
            DateTimeFormatter formatter) {
        super(supportedType);
        _formatter = formatter;
        _shape = null;
    }

}
