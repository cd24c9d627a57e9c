/*
 * Stand-in for dcm4che 2 (org.dcm4che2.media.DicomDirWriter), which no registry serves: builds
 * the directory records of a new DICOMDIR and writes the file (records depth first, linked by
 * their byte offsets) when closed.
 */
package org.dcm4che2.media;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

/**
 * Keeps added records in memory as a list of root records plus child lists keyed by record
 * identity, and writes nothing to disk until close. Close flattens the records depth first and
 * copies each one. It measures the header and each item to find their byte offsets, then links
 * each record to its next sibling and its first child by those offsets. Finally it writes the
 * whole file in one pass.
 */
public class DicomDirWriter extends DicomDirReader {
    private final List<DicomObject> roots = new ArrayList<DicomObject>();
    private final Map<DicomObject, List<DicomObject>> children = new IdentityHashMap<DicomObject, List<DicomObject>>();
    private boolean explicitSequenceLength = true;
    private boolean explicitItemLength = true;
    private boolean closed;

    /** Starts a new DICOMDIR in file (written on close) with the given file-set information. */
    public DicomDirWriter(File file, FilesetInformation fsinfo) throws IOException {
        super(file, fsinfo);
    }

    public void setExplicitSequenceLength(boolean explicit) {
        explicitSequenceLength = explicit;
    }

    public void setExplicitItemLength(boolean explicit) {
        explicitItemLength = explicit;
    }

    private List<DicomObject> childrenOf(DicomObject parent) {
        if (parent == null) {
            return roots;
        }
        List<DicomObject> l = children.get(parent);
        if (l == null) {
            l = new ArrayList<DicomObject>();
            children.put(parent, l);
        }
        return l;
    }

    /** Adds rec under parent unless a record there has the same value of key; returns the one kept. */
    private DicomObject addUnique(DicomObject parent, DicomObject rec, int key) {
        List<DicomObject> l = childrenOf(parent);
        String v = rec.getString(key);
        String type = rec.getString(Tag.DirectoryRecordType);
        for (DicomObject o : l) {
            if (type != null && type.equals(o.getString(Tag.DirectoryRecordType)) && v != null
                    && v.equals(o.getString(key))) {
                return o;
            }
        }
        l.add(rec);
        return rec;
    }

    public DicomObject addPatientRecord(DicomObject rec) throws IOException {
        return addUnique(null, rec, Tag.PatientID);
    }

    public DicomObject addStudyRecord(DicomObject patientRec, DicomObject rec) throws IOException {
        return addUnique(patientRec, rec, Tag.StudyInstanceUID);
    }

    public DicomObject addSeriesRecord(DicomObject studyRec, DicomObject rec) throws IOException {
        return addUnique(studyRec, rec, Tag.SeriesInstanceUID);
    }

    public DicomObject addChildRecord(DicomObject parentRec, DicomObject rec) throws IOException {
        childrenOf(parentRec).add(rec);
        return rec;
    }

    @Override
    public DicomObject findFirstRootRecord() throws IOException {
        return roots.isEmpty() ? null : roots.get(0);
    }

    @Override
    public DicomObject findFirstChildRecord(DicomObject rec) throws IOException {
        List<DicomObject> l = children.get(rec);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    @Override
    public DicomObject findNextSiblingRecord(DicomObject rec) throws IOException {
        for (List<DicomObject> l : allLists()) {
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i) == rec) {
                    return i + 1 < l.size() ? l.get(i + 1) : null;
                }
            }
        }
        return null;
    }

    private List<List<DicomObject>> allLists() {
        List<List<DicomObject>> all = new ArrayList<List<DicomObject>>(children.values());
        all.add(roots);
        return all;
    }

    private void flatten(List<DicomObject> l, List<DicomObject> out) {
        for (DicomObject rec : l) {
            out.add(rec);
            List<DicomObject> c = children.get(rec);
            if (c != null) {
                flatten(c, out);
            }
        }
    }

    private DicomOutputStream stream(java.io.OutputStream out) {
        DicomOutputStream dos = new DicomOutputStream(out);
        dos.setExplicitSequenceLength(explicitSequenceLength);
        dos.setExplicitItemLength(explicitItemLength);
        return dos;
    }

    /** Writes the DICOMDIR. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        List<DicomObject> order = new ArrayList<DicomObject>();
        flatten(roots, order);
        List<DicomObject> items = new ArrayList<DicomObject>();
        Map<DicomObject, DicomObject> itemOf = new IdentityHashMap<DicomObject, DicomObject>();
        for (DicomObject rec : order) {
            BasicDicomObject item = copyOf(rec);
            item.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
            item.putInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
            item.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
            items.add(item);
            itemOf.put(rec, item);
        }
        DicomObject ds = copyOf(fsinfo.getDicomObject());
        ds.putSequence(Tag.DirectoryRecordSequence);
        // where the first item starts: everything before it, written with an empty sequence
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DicomOutputStream hos = stream(head);
        hos.writeDicomFile(ds);
        // When sequence lengths are undefined, the empty sequence in the measured header ends with
        // an 8-byte delimiter that comes after the items in the real file, so it is not counted
        // toward the first item's offset.
        long start = head.size() - (explicitSequenceLength ? 0 : 8);
        Map<DicomObject, Long> offsetOf = new IdentityHashMap<DicomObject, Long>();
        long p = start;
        for (DicomObject item : items) {
            offsetOf.put(item, p);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            stream(b).writeItem(item);
            p += b.size();
        }
        for (List<DicomObject> l : allLists()) {
            for (int i = 0; i < l.size(); i++) {
                DicomObject item = itemOf.get(l.get(i));
                if (i + 1 < l.size()) {
                    item.putInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL,
                            offsetOf.get(itemOf.get(l.get(i + 1))).intValue());
                }
                List<DicomObject> c = children.get(l.get(i));
                if (c != null && !c.isEmpty()) {
                    item.putInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL,
                            offsetOf.get(itemOf.get(c.get(0))).intValue());
                }
            }
        }
        if (!roots.isEmpty()) {
            ds.putInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL,
                    offsetOf.get(itemOf.get(roots.get(0))).intValue());
            ds.putInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL,
                    offsetOf.get(itemOf.get(roots.get(roots.size() - 1))).intValue());
        }
        DicomElement sq = ds.putSequence(Tag.DirectoryRecordSequence, items.size());
        for (DicomObject item : items) {
            sq.addDicomObject(item);
        }
        DicomOutputStream out = stream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeDicomFile(ds);
        } finally {
            out.close();
        }
    }
}
