/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

public final class InterpolationNearest extends Interpolation {
    public InterpolationNearest() {
    }

    @Override
    boolean isBilinear() {
        return false;
    }
}
