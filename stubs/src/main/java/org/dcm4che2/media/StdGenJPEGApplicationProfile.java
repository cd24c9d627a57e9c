/*
 * Stand-in for dcm4che 2 (org.dcm4che2.media.StdGenJPEGApplicationProfile), which no registry
 * serves: directory records of the general purpose media application profiles (PATIENT, STUDY,
 * SERIES and IMAGE records with their standard keys).
 */
package org.dcm4che2.media;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/**
 * Builds each record by copying the listed keys from the source header, and gives text-valued keys
 * that are missing there an empty value. The instance record also gets the file ID and the
 * referenced SOP class, instance and transfer syntax UIDs, taking the file meta values first where
 * present.
 */
public class StdGenJPEGApplicationProfile implements ApplicationProfile {

    private static final int[] PATIENT_KEYS = { Tag.SpecificCharacterSet, Tag.PatientName, Tag.PatientID,
            Tag.PatientBirthDate, Tag.PatientSex };
    private static final int[] STUDY_KEYS = { Tag.SpecificCharacterSet, Tag.StudyDate, Tag.StudyTime,
            Tag.AccessionNumber, Tag.StudyDescription, Tag.StudyInstanceUID, Tag.StudyID };
    private static final int[] SERIES_KEYS = { Tag.SpecificCharacterSet, Tag.Modality, Tag.SeriesInstanceUID,
            Tag.SeriesNumber };
    private static final int[] IMAGE_KEYS = { Tag.SpecificCharacterSet, Tag.InstanceNumber, Tag.Rows, Tag.Columns };

    private static DicomObject record(String type, DicomObject src, int[] keys) {
        DicomObject rec = new BasicDicomObject();
        rec.putString(Tag.DirectoryRecordType, VR.CS, type);
        for (int tag : keys) {
            DicomElement e = src.get(tag);
            if (e != null && !e.hasItems()) {
                rec.putBytes(tag, e.vr(), e.getBytes());
            } else if (tag != Tag.SpecificCharacterSet && VR.vrOf(tag).isText()) {
                rec.putString(tag, VR.vrOf(tag), "");
            }
        }
        return rec;
    }

    @Override
    public DicomObject makePatientDirectoryRecord(DicomObject dcmobj) {
        return record("PATIENT", dcmobj, PATIENT_KEYS);
    }

    @Override
    public DicomObject makeStudyDirectoryRecord(DicomObject dcmobj) {
        return record("STUDY", dcmobj, STUDY_KEYS);
    }

    @Override
    public DicomObject makeSeriesDirectoryRecord(DicomObject dcmobj) {
        return record("SERIES", dcmobj, SERIES_KEYS);
    }

    @Override
    public DicomObject makeInstanceDirectoryRecord(DicomObject dcmobj, String[] fileID) {
        DicomObject rec = record("IMAGE", dcmobj, IMAGE_KEYS);
        rec.putStrings(Tag.ReferencedFileID, VR.CS, fileID);
        String cuid = dcmobj.getString(Tag.MediaStorageSOPClassUID);
        String iuid = dcmobj.getString(Tag.MediaStorageSOPInstanceUID);
        rec.putString(Tag.ReferencedSOPClassUIDInFile, VR.UI, cuid != null ? cuid : dcmobj.getString(Tag.SOPClassUID));
        rec.putString(Tag.ReferencedSOPInstanceUIDInFile, VR.UI, iuid != null ? iuid : dcmobj.getString(Tag.SOPInstanceUID));
        rec.putString(Tag.ReferencedTransferSyntaxUIDInFile, VR.UI, dcmobj.getString(Tag.TransferSyntaxUID));
        return rec;
    }
}
