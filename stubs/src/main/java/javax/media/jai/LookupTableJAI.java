/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

import java.awt.image.DataBuffer;

/** A lookup table of one or more bands; index = sample - offset (offset 0 here). */
public class LookupTableJAI {
    private final int dataType;
    private final int[][] table;

    public LookupTableJAI(byte[] data) {
        this(new byte[][] {data});
    }

    public LookupTableJAI(byte[][] data) {
        dataType = DataBuffer.TYPE_BYTE;
        table = new int[data.length][];
        for (int b = 0; b < data.length; b++) {
            table[b] = new int[data[b].length];
            for (int i = 0; i < data[b].length; i++) {
                table[b][i] = data[b][i] & 0xff;
            }
        }
    }

    public LookupTableJAI(short[] data, boolean isUShort) {
        this(new short[][] {data}, isUShort);
    }

    public LookupTableJAI(short[][] data, boolean isUShort) {
        dataType = isUShort ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_SHORT;
        table = new int[data.length][];
        for (int b = 0; b < data.length; b++) {
            table[b] = new int[data[b].length];
            for (int i = 0; i < data[b].length; i++) {
                table[b][i] = isUShort ? data[b][i] & 0xffff : data[b][i];
            }
        }
    }

    public LookupTableJAI(int[] data) {
        dataType = DataBuffer.TYPE_INT;
        table = new int[][] {data.clone()};
    }

    public int getDataType() { return dataType; }
    public int getNumBands() { return table.length; }

    /** The entry for sample s in table band b (clamped to the table). */
    public int lookup(int b, int s) {
        int[] t = table[Math.min(b, table.length - 1)];
        return t[Math.max(0, Math.min(t.length - 1, s))];
    }
}
