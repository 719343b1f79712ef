// Stand-in for jackson-annotations' JsonFormat under its shrunk name: the Shape type only.
package com.fasterxml.jackson.annotation;

public final class c_2 {
    private c_2() {
    }

    public enum b_2 {
    }
}
