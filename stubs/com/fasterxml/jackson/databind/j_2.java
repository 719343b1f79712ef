// Stand-in for jackson-databind's JsonDeserializer under its shrunk name: type only.
package com.fasterxml.jackson.databind;

public abstract class j_2<T> {
}
