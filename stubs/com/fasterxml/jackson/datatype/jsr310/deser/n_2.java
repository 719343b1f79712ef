// Stand-in for jackson-datatype-jsr310's InstantDeserializer lambdas under their shrunk name: the called
// members; the shrunk callers always pass null, so each has no value to convert.
package com.fasterxml.jackson.datatype.jsr310.deser;

final class n_2 {
    private n_2() {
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
