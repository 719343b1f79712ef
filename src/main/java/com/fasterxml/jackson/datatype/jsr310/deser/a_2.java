package com.fasterxml.jackson.datatype.jsr310.deser;

import java.time.Duration;

/**
 * Deserializer for Java 8 temporal {@link Duration}s.
 *
 */
public class a_2 extends p_2<Duration>
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared instance from the no-argument constructor, so its converter field is left null.
     */
    public static final a_2 c = new a_2();

    protected k3.a_2 _durationUnitConverter;

    public a_2() {
        super(Duration.class);
    }
}
