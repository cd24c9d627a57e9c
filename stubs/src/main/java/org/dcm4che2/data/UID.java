/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.UID), which no registry serves: the DICOM unique
 * identifiers this program and the stand-in use.
 */
package org.dcm4che2.data;

public class UID {
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String MediaStorageDirectoryStorage = "1.2.840.10008.1.3.10";
    public static final String DigitalXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.1";
}
