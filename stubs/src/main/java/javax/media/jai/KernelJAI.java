/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

/** A convolution kernel, row by row, with its key element at the centre. */
public class KernelJAI {
    private final int width, height, xOrigin, yOrigin;
    private final float[] data;

    public KernelJAI(int width, int height, float[] data) {
        this(width, height, width / 2, height / 2, data);
    }

    public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data) {
        this.width = width;
        this.height = height;
        this.xOrigin = xOrigin;
        this.yOrigin = yOrigin;
        this.data = data.clone();
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getXOrigin() { return xOrigin; }
    public int getYOrigin() { return yOrigin; }
    public float[] getKernelData() { return data.clone(); }
}
