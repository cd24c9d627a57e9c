/*
 * Stand-in for dcm4che 2 (org.dcm4che2.io.DicomInputHandler), which no registry serves: called by
 * DicomInputStream for each element once its header is read.
 */
package org.dcm4che2.io;

import java.io.IOException;

public interface DicomInputHandler {

    /**
     * Reads (or skips) the value of the element whose header the stream has just read.
     *
     * @return false to stop reading the data set
     */
    boolean readValue(DicomInputStream in) throws IOException;
}
