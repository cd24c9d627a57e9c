package com.renreria.lisa.modules.image.pushpull.file;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.io.File;

/**
 * Writes one image to a file: set the source first, then save it as an image file (the format
 * the file name's extension names) or as a DICOM file.
 */
public interface MediaFileService {
    void setMediaSourceWrapper(MediaSourceWrapper msw);

    void saveWithJAI(File newFile) throws ApplicationException;

    void saveWithDICOM(File newFile) throws ApplicationException;
}
