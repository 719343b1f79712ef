// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech;

import java.util.EnumMap;
import java.util.Map;

public class PropertyCollection {
    private final Map<PropertyId, String> values = new EnumMap<>(PropertyId.class);

    /** Returns "" for a property that is not set, as the SDK does. */
    public String getProperty(PropertyId id) {
        String v = values.get(id);
        return v == null ? "" : v;
    }

    void setProperty(PropertyId id, String value) {
        values.put(id, value);
    }
}
