// Stand-in for jackson-datatype-jsr310's DurationUnitConverter: type only.
package com.fasterxml.jackson.datatype.jsr310.util;

public final class DurationUnitConverter {
    private DurationUnitConverter() {
    }
}
