package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class q_2 extends p_2<Object>
{
    private static final long serialVersionUID = 1L;

    public final static com.fasterxml.jackson.databind.j_2 c = a(Period.class, 1);

    public final static com.fasterxml.jackson.databind.j_2 d = a(ZoneId.class, 2);

    public final static com.fasterxml.jackson.databind.j_2 e = a(ZoneOffset.class, 3);

    /**
     * Selector value of the supported type: 1 for Period, 2 for ZoneId,
     * 3 for ZoneOffset.
     */
    protected final int _typeSelector;

    /**
     * The unchecked cast lets one class serve Period, ZoneId and ZoneOffset.
     */
    @SuppressWarnings("unchecked")
    public q_2(Class<?> cls, int selector) {
        super((Class<Object>) cls);
        _typeSelector = selector;
    }

    /**
     * Used by the static fields; the selector is stored as given, with no check against 1 to 3.
     */
    public static com.fasterxml.jackson.databind.j_2 a(Class<?> cls, int selector) {
        return new q_2(cls, selector);
    }

}
