/*
 * Stand-in for dcm4che 2 (org.dcm4che2.iod.value.PhotometricInterpretation), which no registry
 * serves: defined terms of Photometric Interpretation (0028,0004).
 */
package org.dcm4che2.iod.value;

public class PhotometricInterpretation {
    public static final String MONOCHROME1 = "MONOCHROME1";
    public static final String MONOCHROME2 = "MONOCHROME2";
    public static final String RGB = "RGB";
}
