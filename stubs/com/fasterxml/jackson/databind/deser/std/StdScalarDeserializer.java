// Stand-in for jackson-databind's StdScalarDeserializer: type and constructor only.
package com.fasterxml.jackson.databind.deser.std;

public abstract class StdScalarDeserializer<T> extends com.fasterxml.jackson.databind.JsonDeserializer<T> {
    protected StdScalarDeserializer(Class<T> vc) {
    }
}
