/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

/** Bin counts per band over [low, high) split into numBins equal bins. */
public class Histogram {
    private final int[] numBins;
    private final double[] low;
    private final double[] high;
    private final int[][] bins;

    public Histogram(int[] numBins, double[] low, double[] high) {
        this.numBins = numBins.clone();
        this.low = low.clone();
        this.high = high.clone();
        bins = new int[numBins.length][];
        for (int b = 0; b < numBins.length; b++) {
            bins[b] = new int[numBins[b]];
        }
    }

    public int getNumBands() { return bins.length; }
    public int[] getNumBins() { return numBins.clone(); }
    public int getNumBins(int band) { return numBins[band]; }
    public int getBinSize(int band, int bin) { return bins[band][bin]; }

    public double getBinLowValue(int band, int bin) {
        return low[band] + bin * (high[band] - low[band]) / numBins[band];
    }

    /** The bin of value v in band b, or -1 outside [low, high). */
    int binOf(int b, double v) {
        if (v < low[b] || v >= high[b]) {
            return -1;
        }
        int i = (int) ((v - low[b]) * numBins[b] / (high[b] - low[b]));
        return Math.min(i, numBins[b] - 1);
    }

    void count(int b, double v) {
        int i = binOf(b, v);
        if (i >= 0) {
            bins[b][i]++;
        }
    }
}
