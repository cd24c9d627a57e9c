/*
 * Stand-in for dcm4che 2 (org.dcm4che2.data.DicomObject), which no registry serves: a DICOM data
 * set (or sequence item) read and written by tag.
 */
package org.dcm4che2.data;

import java.util.Date;
import java.util.Iterator;

public interface DicomObject extends Iterable<DicomElement> {

    DicomElement get(int tag);

    boolean contains(int tag);

    /** true when the element is present with a non-empty value. */
    boolean containsValue(int tag);

    int size();

    @Override
    Iterator<DicomElement> iterator();

    DicomElement remove(int tag);

    String getString(int tag);

    String[] getStrings(int tag);

    int getInt(int tag);

    int getInt(int tag, int defVal);

    float getFloat(int tag);

    double getDouble(int tag);

    Date getDate(int tag);

    /** The date of daTag at the time of day of tmTag (midnight where tmTag is empty). */
    Date getDate(int daTag, int tmTag);

    DicomElement putString(int tag, VR vr, String value);

    DicomElement putStrings(int tag, VR vr, String[] values);

    DicomElement putInt(int tag, VR vr, int value);

    DicomElement putFloat(int tag, VR vr, float value);

    DicomElement putDouble(int tag, VR vr, double value);

    DicomElement putDate(int tag, VR vr, Date value);

    DicomElement putBytes(int tag, VR vr, byte[] value);

    DicomElement putSequence(int tag);

    DicomElement putSequence(int tag, int capacity);

    /** Sets the group 2 file meta information for a Part 10 file in the given transfer syntax. */
    void initFileMetaInformation(String tsuid);

    /** Byte offset of this item in the file it was read from, -1 if not read from a file. */
    long getItemOffset();

    void setItemOffset(long offset);

    DicomObject getParent();

    void setParent(DicomObject parent);

    void toStringBuffer(StringBuffer sb, DicomObjectToStringParam param);
}
