package com.renreria.lisa.modules.image.pushpull.dicomsend;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

/**
 * The stored DICOM send destinations: the labels marked for auto send, one destination's
 * settings by label, and a check that a destination answers.
 */
public interface DicomSendService {
    List<String> retrieveAutoSendList() throws ApplicationException;

    DicomSend.DicomDestinationInfo retrieveServerInfo(String label) throws ApplicationException;

    void doValidation(String remoteAET, String address, String port);
}
