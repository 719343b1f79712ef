// Stand-in for jackson-databind's StdScalarDeserializer under its shrunk name: type and constructor only.
package com.fasterxml.jackson.databind.deser.std;

public abstract class c_2<T> extends com.fasterxml.jackson.databind.j_2<T> {
    protected c_2(Class<T> vc) {
    }
}
