/*
 * Stand-in for dcm4che 2 (org.dcm4che2.iod.value.PresentationIntentType), which no registry
 * serves: enumerated values of Presentation Intent Type (0008,0068).
 */
package org.dcm4che2.iod.value;

public class PresentationIntentType {
    public static final String PRESENTATION = "FOR PRESENTATION";
    public static final String PROCESSING = "FOR PROCESSING";
}
