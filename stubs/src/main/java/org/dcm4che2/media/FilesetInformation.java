/*
 * Stand-in for dcm4che 2 (org.dcm4che2.media.FilesetInformation), which no registry serves: the
 * file meta information and file-set attributes of a DICOMDIR.
 */
package org.dcm4che2.media;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

public class FilesetInformation {
    private final DicomObject dcmobj;

    public FilesetInformation() {
        this(new BasicDicomObject());
    }

    public FilesetInformation(DicomObject dcmobj) {
        this.dcmobj = dcmobj;
    }

    public DicomObject getDicomObject() {
        return dcmobj;
    }

    /** Sets up a new, empty file-set with a new media storage instance UID. */
    public void init() {
        dcmobj.putString(Tag.SOPClassUID, VR.UI, UID.MediaStorageDirectoryStorage);
        dcmobj.putString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        dcmobj.initFileMetaInformation(UID.ExplicitVRLittleEndian);
        dcmobj.remove(Tag.SOPClassUID);
        dcmobj.remove(Tag.SOPInstanceUID);
        dcmobj.putString(Tag.FileSetID, VR.CS, "");
        dcmobj.putInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
        dcmobj.putInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
        dcmobj.putInt(Tag.FileSetConsistencyFlag, VR.US, 0);
    }
}
