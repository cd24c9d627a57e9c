/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

/** A function of position that the "imagefunction" operation samples into an image. */
public interface ImageFunction {
    boolean isComplex();

    int getNumElements();

    void getElements(float startX, float startY, float deltaX, float deltaY, int countX,
            int countY, int element, float[] real, float[] imag);

    void getElements(double startX, double startY, double deltaX, double deltaY, int countX,
            int countY, int element, double[] real, double[] imag);
}
