/*
 * Stand-in for dcm4che 2 (org.dcm4che2.io.DicomOutputStream), which no registry serves: writes a
 * DICOM Part 10 file (128-byte preamble, "DICM", group 2 file meta information in explicit VR
 * little endian, then the data set in the transfer syntax the meta information names).
 */
package org.dcm4che2.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Writes a data set as little endian DICOM: writeDicomFile puts out the preamble, "DICM" and the
 * group 2 elements, measuring their length by first encoding them into a buffer, then writes the
 * rest in explicit or implicit VR as the transfer syntax UID decides. Sequences and items are
 * encoded through child streams that copy the VR and length flags, so defined lengths are counted
 * before their header is written. Group length elements from the data set are never written.
 */
public class DicomOutputStream extends FilterOutputStream {

    private static final int UNDEFINED = -1;

    private boolean explicitVR = true;
    private boolean explicitSequenceLength = true;
    private boolean explicitItemLength = true;
    private boolean closed;

    public DicomOutputStream(OutputStream out) {
        super(out);
    }

    public void setExplicitSequenceLength(boolean explicit) {
        explicitSequenceLength = explicit;
    }

    public void setExplicitItemLength(boolean explicit) {
        explicitItemLength = explicit;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            super.close();
        }
    }

    private void writeUShort(int v) throws IOException {
        write(v & 0xFF);
        write((v >>> 8) & 0xFF);
    }

    private void writeInt(int v) throws IOException {
        writeUShort(v);
        writeUShort(v >>> 16);
    }

    /** Writes a preamble, "DICM", the group 2 elements and then the rest of the data set. */
    public void writeDicomFile(DicomObject obj) throws IOException {
        write(new byte[128], 0, 128);
        write(new byte[] { 'D', 'I', 'C', 'M' }, 0, 4);
        BasicDicomObject meta = new BasicDicomObject();
        for (DicomElement e : obj) {
            if ((e.tag() >>> 16) == 2 && e.tag() != Tag.FileMetaInformationGroupLength) {
                meta.add(e);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DicomOutputStream metaOut = new DicomOutputStream(buf);
        metaOut.writeElements(meta, false);
        writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
        writeInt(buf.size());
        buf.writeTo(this);
        String ts = obj.getString(Tag.TransferSyntaxUID);
        explicitVR = ts == null || !ts.equals(UID.ImplicitVRLittleEndian);
        writeDataset(obj);
    }

    /** Writes the data set elements (all but group 2) in the current transfer syntax. */
    public void writeDataset(DicomObject obj) throws IOException {
        writeElements(obj, true);
    }

    private void writeElements(DicomObject obj, boolean skipGroup2) throws IOException {
        for (DicomElement e : obj) {
            int group = e.tag() >>> 16;
            if ((skipGroup2 && group == 2) || (e.tag() & 0xFFFF) == 0) {
                continue; // file meta information, group lengths
            }
            if (e.hasItems()) {
                writeSequence(e);
            } else {
                byte[] v = e.getBytes();
                writeHeader(e.tag(), e.vr(), v.length);
                write(v, 0, v.length);
            }
        }
    }

    private void writeSequence(DicomElement sq) throws IOException {
        if (explicitSequenceLength) {
            int len = 0;
            for (int i = 0; i < sq.countItems(); i++) {
                len += itemBytes(sq.getDicomObject(i)).length;
            }
            writeHeader(sq.tag(), VR.SQ, len);
        } else {
            writeHeader(sq.tag(), VR.SQ, UNDEFINED);
        }
        for (int i = 0; i < sq.countItems(); i++) {
            writeItem(sq.getDicomObject(i));
        }
        if (!explicitSequenceLength) {
            writeHeader(Tag.SequenceDelimitationItem, null, 0);
        }
    }

    private byte[] itemBytes(DicomObject item) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DicomOutputStream o = new DicomOutputStream(buf);
        o.explicitVR = explicitVR;
        o.explicitSequenceLength = explicitSequenceLength;
        o.explicitItemLength = explicitItemLength;
        o.writeItem(item);
        return buf.toByteArray();
    }

    /** Writes one sequence item (item tag, length, elements, and a delimiter if undefined). */
    public void writeItem(DicomObject item) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DicomOutputStream o = new DicomOutputStream(buf);
        o.explicitVR = explicitVR;
        o.explicitSequenceLength = explicitSequenceLength;
        o.explicitItemLength = explicitItemLength;
        o.writeElements(item, false);
        writeHeader(Tag.Item, null, explicitItemLength ? buf.size() : UNDEFINED);
        write(buf.toByteArray(), 0, buf.size());
        if (!explicitItemLength) {
            writeHeader(Tag.ItemDelimitationItem, null, 0);
        }
    }

    /** Writes an element header; vr null for items and delimiters; length -1 for undefined. */
    public void writeHeader(int tag, VR vr, int len) throws IOException {
        writeUShort(tag >>> 16);
        writeUShort(tag & 0xFFFF);
        if (vr == null || (tag >>> 16) == 0xFFFE || !(explicitVR || (tag >>> 16) == 2)) {
            writeInt(len);
            return;
        }
        write(vr.name().charAt(0));
        write(vr.name().charAt(1));
        if (vr.hasLongLength()) {
            writeUShort(0);
            writeInt(len);
        } else {
            writeUShort(len);
        }
    }
}
