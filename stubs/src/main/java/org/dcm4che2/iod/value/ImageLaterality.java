/*
 * Stand-in for dcm4che 2 (org.dcm4che2.iod.value.ImageLaterality), which no registry serves:
 * enumerated values of Image Laterality (0020,0062).
 */
package org.dcm4che2.iod.value;

public class ImageLaterality {
    public static final String RIGHT = "R";
    public static final String LEFT = "L";
    public static final String UNPAIRED = "U";
    public static final String BOTH = "B";
}
