/*
 * A Function that rejects any non-null argument through a_2.a's ClassCastException, then returns
 * InstantDeserializer.g(null).
 */
package com.fasterxml.jackson.datatype.jsr310.deser;

import java.util.function.Function;

public final class j_2 implements Function {
    @Override
    public final Object apply(Object obj) {
        android.support.v4.media.a_2.a(obj);
        return InstantDeserializer.g(null);
    }
}
