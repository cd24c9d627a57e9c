/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam implements ImageEncodeParam {
    private float quality = 0.75f;

    public JPEGEncodeParam() {
    }

    public void setQuality(float quality) { this.quality = quality; }
    public float getQuality() { return quality; }
}
