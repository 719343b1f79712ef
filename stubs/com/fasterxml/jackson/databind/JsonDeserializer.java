// Stand-in for jackson-databind's JsonDeserializer: type only.
package com.fasterxml.jackson.databind;

public abstract class JsonDeserializer<T> {
}
