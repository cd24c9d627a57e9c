/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;

public class PNGEncodeParam implements ImageEncodeParam {
    protected PNGEncodeParam() {
    }

    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage im) {
        return new PNGEncodeParam();
    }
}
