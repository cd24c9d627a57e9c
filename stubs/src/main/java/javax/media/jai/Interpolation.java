/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

/** The resampling rule of the scale operation. */
public abstract class Interpolation {
    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;

    public static Interpolation getInstance(int type) {
        return type == INTERP_NEAREST ? new InterpolationNearest() : new InterpolationBilinear();
    }

    /** True when the value is taken from the two by two neighbourhood (bilinear). */
    abstract boolean isBilinear();
}
