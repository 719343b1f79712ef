// Stand-in for jackson-datatype-jsr310's InstantDeserializer: the bodies of its conversion lambdas that the
// Function classes of this package call; those always pass null, so each has no value to convert.
package com.fasterxml.jackson.datatype.jsr310.deser;

final class InstantDeserializer {
    private InstantDeserializer() {
    }

    static Object a(Object value) {
        return null;
    }

    static Object c(Object value) {
        return null;
    }

    static Object d(Object value) {
        return null;
    }

    static Object e(Object value) {
        return null;
    }

    static Object g(Object value) {
        return null;
    }

    static Object h(Object value) {
        return null;
    }
}
