// Stand-in for jackson-datatype-jsr310's DurationUnitConverter under its shrunk name: type only.
package k3;

public final class a_2 {
    private a_2() {
    }
}
