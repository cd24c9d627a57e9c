/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.VR), which no registry serves: the DICOM value
 * representations this program uses, with how each is encoded in a data set.
 */
package org.dcm4che2.data;

public enum VR {
    AE, AS, AT, CS, DA, DS, DT, FL, FD, IS, LO, LT, OB, OF, OW, PN, SH, SL, SQ, SS, ST, TM, UI, UL, UN, US, UT;

    /** true for the VRs whose explicit VR header has two reserved bytes and a 4-byte length. */
    public boolean hasLongLength() {
        return this == OB || this == OF || this == OW || this == SQ || this == UN || this == UT;
    }

    /** true for the VRs whose value is text. */
    public boolean isText() {
        switch (this) {
            case AT: case FL: case FD: case OB: case OF: case OW: case SL: case SQ: case SS: case UL: case US:
                return false;
            default:
                return true;
        }
    }

    /** Size of one binary number of this VR, 0 for text and byte streams. */
    public int binarySize() {
        switch (this) {
            case SS: case US: return 2;
            case SL: case UL: case FL: case AT: return 4;
            case FD: return 8;
            default: return 0;
        }
    }

    /** Byte used to pad a value to an even length. */
    public byte padding() {
        return (this == UI || this == OB || this == UN) ? 0 : (byte) ' ';
    }

    /** VR of an element known to the dictionary (used for implicit VR data), or UN. */
    public static VR vrOf(int tag) {
        if ((tag & 0xFFFF) == 0) {
            return UL; // group length
        }
        VR vr = Tag.vrOf(tag);
        return vr != null ? vr : UN;
    }
}
