/*
 * Stand-in for dcm4che 2 (org.dcm4che2.iod.value.PositionerType), which no registry serves:
 * defined terms of Positioner Type (0018,1508).
 */
package org.dcm4che2.iod.value;

public class PositionerType {
    public static final String CARM = "CARM";
    public static final String COLUMN = "COLUMN";
    public static final String NONE = "NONE";
}
