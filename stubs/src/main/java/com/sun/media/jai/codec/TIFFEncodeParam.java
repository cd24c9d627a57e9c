/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam implements ImageEncodeParam {
    public static final int COMPRESSION_NONE = 1;
    public static final int COMPRESSION_PACKBITS = 32773;

    private int compression = COMPRESSION_NONE;

    public TIFFEncodeParam() {
    }

    public void setCompression(int compression) { this.compression = compression; }
    public int getCompression() { return compression; }
}
