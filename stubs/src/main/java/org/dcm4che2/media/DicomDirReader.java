/*
 * Stand-in for dcm4che 2 (org.dcm4che2.media.DicomDirReader), which no registry serves: reads a
 * DICOMDIR and walks its directory records by their offsets.
 */
package org.dcm4che2.media;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

/**
 * Reads the whole DICOMDIR into memory when constructed and indexes each directory record by its
 * item offset. The find methods follow the stored offsets through that index and skip records
 * whose in-use flag is zero. The protected constructor lets a writer start with no records and
 * override the lookups.
 */
public class DicomDirReader {
    protected final File file;
    protected FilesetInformation fsinfo;
    private final Map<Long, DicomObject> byOffset = new HashMap<Long, DicomObject>();

    /** Opens an existing DICOMDIR. */
    public DicomDirReader(File file) throws IOException {
        this.file = file;
        DicomInputStream in = new DicomInputStream(file);
        DicomObject dcmobj;
        try {
            dcmobj = in.readDicomObject();
        } finally {
            in.close();
        }
        DicomElement sq = dcmobj.remove(Tag.DirectoryRecordSequence);
        if (sq != null) {
            for (int i = 0; i < sq.countItems(); i++) {
                DicomObject rec = sq.getDicomObject(i);
                byOffset.put(rec.getItemOffset(), rec);
            }
        }
        fsinfo = new FilesetInformation(dcmobj);
    }

    /** For a writer making a new DICOMDIR. */
    protected DicomDirReader(File file, FilesetInformation fsinfo) {
        this.file = file;
        this.fsinfo = fsinfo;
    }

    public File getFile() {
        return file;
    }

    public FilesetInformation getFilesetInformation() {
        return fsinfo;
    }

    private DicomObject inUse(long offset) {
        while (offset != 0) {
            DicomObject rec = byOffset.get(offset);
            if (rec == null) {
                return null;
            }
            if (rec.getInt(Tag.RecordInUseFlag, 0xFFFF) != 0) {
                return rec;
            }
            offset = rec.getInt(Tag.OffsetOfTheNextDirectoryRecord) & 0xFFFFFFFFL;
        }
        return null;
    }

    public DicomObject findFirstRootRecord() throws IOException {
        return inUse(fsinfo.getDicomObject().getInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity)
                & 0xFFFFFFFFL);
    }

    public DicomObject findNextSiblingRecord(DicomObject rec) throws IOException {
        return inUse(rec.getInt(Tag.OffsetOfTheNextDirectoryRecord) & 0xFFFFFFFFL);
    }

    public DicomObject findFirstChildRecord(DicomObject rec) throws IOException {
        return inUse(rec.getInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity) & 0xFFFFFFFFL);
    }

    /** The path components of f relative to the folder holding the DICOMDIR. */
    public String[] toFileID(File f) {
        File base = file.getAbsoluteFile().getParentFile();
        LinkedList<String> ids = new LinkedList<String>();
        for (File p = f.getAbsoluteFile(); p != null && !p.equals(base); p = p.getParentFile()) {
            ids.addFirst(p.getName());
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Only drops the in-memory records, because the stream was already closed in the constructor;
     * the dcm4che 2 reader instead keeps the DICOMDIR open for random access until close.
     */
    public void close() throws IOException {
        byOffset.clear();
    }

    /** Records in file order, for subclasses. */
    ArrayList<DicomObject> records() {
        return new ArrayList<DicomObject>(byOffset.values());
    }

    static BasicDicomObject copyOf(DicomObject o) {
        BasicDicomObject c = new BasicDicomObject();
        for (DicomElement e : o) {
            c.add(e);
        }
        return c;
    }
}
