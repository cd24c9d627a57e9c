/*
 * Stand-in for dcm4che 2 (org.dcm4che2.media.ApplicationProfile), which no registry serves:
 * makes the DICOMDIR directory records for a DICOM file's header.
 */
package org.dcm4che2.media;

import org.dcm4che2.data.DicomObject;

public interface ApplicationProfile {

    DicomObject makePatientDirectoryRecord(DicomObject dcmobj);

    DicomObject makeStudyDirectoryRecord(DicomObject dcmobj);

    DicomObject makeSeriesDirectoryRecord(DicomObject dcmobj);

    DicomObject makeInstanceDirectoryRecord(DicomObject dcmobj, String[] fileID);
}
