/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

public final class InterpolationBilinear extends Interpolation {
    public InterpolationBilinear() {
    }

    public InterpolationBilinear(int subsampleBits) {
    }

    @Override
    boolean isBilinear() {
        return true;
    }
}
