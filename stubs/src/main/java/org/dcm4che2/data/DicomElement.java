/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.DicomElement), which no registry serves: one data
 * element, holding either its encoded value (little endian) or, for a sequence, its items.
 */
package org.dcm4che2.data;

import java.util.ArrayList;
import java.util.List;

public class DicomElement {
    private final int tag;
    private final VR vr;
    private byte[] value;
    private List<DicomObject> items;

    DicomElement(int tag, VR vr, byte[] value) {
        this.tag = tag;
        this.vr = vr;
        this.value = value == null ? new byte[0] : value;
    }

    DicomElement(int tag, int capacity) {
        this.tag = tag;
        this.vr = VR.SQ;
        this.items = new ArrayList<DicomObject>(Math.max(capacity, 0));
    }

    public int tag() {
        return tag;
    }

    public VR vr() {
        return vr;
    }

    /** true for a sequence. */
    public boolean hasItems() {
        return items != null;
    }

    /** The encoded value (little endian), or null for a sequence. */
    public byte[] getBytes() {
        return value;
    }

    /** Value length in bytes (items count for a sequence). */
    public int length() {
        return items != null ? items.size() : value.length;
    }

    public boolean isEmpty() {
        return items != null ? items.isEmpty() : value.length == 0;
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    public DicomObject getDicomObject() {
        return getDicomObject(0);
    }

    public DicomObject getDicomObject(int index) {
        if (items == null) {
            throw new UnsupportedOperationException("Not a sequence: " + Integer.toHexString(tag));
        }
        return items.get(index);
    }

    public DicomObject addDicomObject(DicomObject item) {
        if (items == null) {
            throw new UnsupportedOperationException("Not a sequence: " + Integer.toHexString(tag));
        }
        items.add(item);
        return item;
    }

    @Override
    public String toString() {
        return String.format("(%04X,%04X) %s #%d", tag >>> 16, tag & 0xFFFF, vr, length());
    }
}
