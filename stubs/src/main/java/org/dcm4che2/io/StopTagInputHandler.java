/*
 * Stand-in for dcm4che 2 (org.dcm4che2.io.StopTagInputHandler), which no registry serves: stops
 * reading a data set at the first top-level element at or past a given tag.
 */
package org.dcm4che2.io;

import java.io.IOException;

public class StopTagInputHandler implements DicomInputHandler {
    private final int stopTag;

    public StopTagInputHandler(int stopTag) {
        this.stopTag = stopTag;
    }

    @Override
    public boolean readValue(DicomInputStream in) throws IOException {
        if (in.level() == 0 && Integer.compareUnsigned(in.tag(), stopTag) >= 0) {
            return false;
        }
        return in.readValue(in);
    }
}
