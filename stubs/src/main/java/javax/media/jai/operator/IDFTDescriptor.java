/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai.operator;

public final class IDFTDescriptor {
    public static final DFTScalingType SCALING_NONE = DFTDescriptor.SCALING_NONE;
    public static final DFTScalingType SCALING_UNITARY = DFTDescriptor.SCALING_UNITARY;
    public static final DFTScalingType SCALING_DIMENSIONS = DFTDescriptor.SCALING_DIMENSIONS;
    public static final DFTDataNature REAL_TO_COMPLEX = DFTDescriptor.REAL_TO_COMPLEX;
    public static final DFTDataNature COMPLEX_TO_COMPLEX = DFTDescriptor.COMPLEX_TO_COMPLEX;
    public static final DFTDataNature COMPLEX_TO_REAL = DFTDescriptor.COMPLEX_TO_REAL;

    private IDFTDescriptor() {
    }
}
