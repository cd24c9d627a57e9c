/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai.iterator;

/** Reads pixels of an image at any position. */
public interface RandomIter {
    int getSample(int x, int y, int b);

    int[] getPixel(int x, int y, int[] iArray);

    void done();
}
