/*
 * Converts between DICOM data and Java images, and between DICOM attributes and the key-value
 * metadata of an ImageWrapper, using dcm4che2. To read, readFile or readInputStream parses with
 * this object registered as the input handler, so readValue intercepts top-level pixel data and
 * captureData decodes the first frame into inputImage, which getReadImage returns; one instance
 * therefore holds one decoded image at a time. To write, setImageAttributes and
 * setApplicationAttributes fill the image-description, identity and file meta attributes, and then
 * sendToFile or sendToStream writes the header followed by uncompressed little-endian pixel data;
 * those attributes must be set first, because the writer reads the image geometry back from them.
 * The two copyMetaData overloads map attributes in each direction and include the owner and animal
 * fields only when the format service reports vet format.
 */
package com.renreria.lisa.modules.dicom;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.PersonName;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputHandler;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.iod.value.PhotometricInterpretation;
import org.dcm4che2.iod.value.PositionerType;
import org.dcm4che2.iod.value.PresentationIntentType;
import org.dcm4che2.util.UIDUtils;

/**
 * A class for encoding and decoding DICOM images
 */
public class DicomCodec implements DicomInputHandler {

    /**
     * Image decoded by the most recent pixel-data capture of this instance. It is reset to null at
     * the start of each capture and stays null when the layout is not one of the handled band and
     * depth combinations, so it is the state shared between the read methods and getReadImage.
     */
    private BufferedImage inputImage = null;
    private FormatService formatService = null;

    /**
     * Callers fetch the pixels here after readFile or readInputStream returns. The value is null
     * before any read, or when the last pixel layout was not handled. A parse that has no
     * top-level pixel data leaves the image from the previous parse in place.
     */
    public BufferedImage getReadImage() {
        return inputImage;
    }

    /**
     * Wraps the caller's stream in a buffer and registers this codec as the input handler, so
     * readValue sees each element and the pixels are decoded into inputImage during
     * readDicomObject. The stream is closed in the finally block, and an exception thrown there
     * replaces the parsed result.
     */
    public DicomObject readInputStream(InputStream aInputStream) throws ApplicationException {
        DicomInputStream _diStream = null;

        try {
            _diStream = new DicomInputStream(new BufferedInputStream(aInputStream));
            _diStream.setHandler(this);
            return _diStream.readDicomObject();
        } catch (IOException anException) {
            // Any IOException raised while reading reaches the caller as this
            // ApplicationException. That includes the ones captureData throws for encapsulated or
            // too-short pixel data.
            throw new ApplicationException("Error opening DICOM file", "Error 3: Cannot open DICOM file", anException);
        } finally {
            try {
                if (_diStream != null) {
                    _diStream.close();
                }
            } catch (IOException anException) {
                throw new ApplicationException(anException.getMessage(), "Error 4: Cannot close DICOM file", anException);
            }
        }
    }

    /**
     * Follows the same flow as readInputStream, except that DicomInputStream opens and buffers the
     * file itself.
     */
    public DicomObject readFile(File aFile) throws ApplicationException {
        DicomInputStream _diStream = null;

        try {
            _diStream = new DicomInputStream(aFile);
            _diStream.setHandler(this);
            return _diStream.readDicomObject();
        } catch (IOException anException) {
            throw new ApplicationException("Error opening DICOM file", "Error 3: Cannot open DICOM file", anException);
        } finally {
            try {
                if (_diStream != null) {
                    _diStream.close();
                }
            } catch (IOException anException) {
                throw new ApplicationException(anException.getMessage(), "Error 4: Cannot close DICOM file", anException);
            }
        }
    }

    /**
     * Called by the dcm4che2 parser for each element value. Only the pixel data element at nesting
     * level 0, outside any sequence item, is taken over and decoded; returning true lets parsing
     * continue. Every other element goes back to the stream's own readValue.
     */
    public boolean readValue(DicomInputStream dis) throws IOException {
        // The tag is widened with a 32-bit mask, so it is compared as an unsigned value.
        if ((dis.tag() & 0xFFFFFFFFL) == Tag.PixelData && dis.level() == 0) {
            captureData(dis);
            return true;
        } else {
            return dis.readValue(dis);
        }
    }

    /**
     * Decodes native (uncompressed) pixel data straight from the stream. It uses Columns, Rows,
     * SamplesPerPixel, BitsAllocated, NumberOfFrames and PlanarConfiguration from the attributes
     * already parsed, because those tags come before pixel data in a DICOM stream. Every frame's
     * bytes are read, but only frames with an index below read are copied into the image.
     */
    private void captureData(DicomInputStream dis) throws IOException {
        // Cleared first, so that an exception thrown below leaves no image from an earlier parse
        // behind.
        inputImage = null;

        // A value length of -1 is the undefined length used for encapsulated (compressed) pixel
        // data, and that case is rejected with an IOException.
        if (dis.valueLength() == -1) {
            throw new IOException("Error 240: Encapsulated Pixel Data");
        } else {
            DicomObject dcmmeta = dis.getDicomObject();
            dcmmeta.getString(Tag.PhotometricInterpretation);
            int valLen = dis.valueLength();
            int cols = dcmmeta.getInt(Tag.Columns);
            int rows = dcmmeta.getInt(Tag.Rows);
            int bands = dcmmeta.getInt(Tag.SamplesPerPixel);
            int depth = dcmmeta.getInt(Tag.BitsAllocated);
            // NumberOfFrames defaults to 1 when the tag is absent.
            int frames = dcmmeta.getInt(Tag.NumberOfFrames, 1);
            // only the first frame is copied into the image
            int read = 1;
            // Computes the length check in long so that large dimensions cannot overflow. It
            // starts from the samples in one plane and multiplies by frames, then by bands, only
            // while the running product still fits in valLen. Example: 4 columns, 3 rows, 2
            // frames, 1 band and valLen 24 give 12, then 24, then 24, so padded is 0. With valLen
            // 10 the product stays 12 and padded is -2.
            long needed = (long) cols * rows;
            long longPlaneLen = needed;
            if (needed <= valLen) {
                needed *= frames;
            }
            if (needed <= valLen) {
                needed *= bands;
            }
            long padded = valLen - needed;
            // Negative dimensions or a shortfall (padded below zero) end the parse with an
            // IOException that lists every figure used in the check.
            if (cols < 0 || rows < 0 || bands < 0 || frames < 0 || padded < 0) {
                throw new IOException("Error 241: Too short Pixel Data, valLen = " + valLen + ", padded = " + padded + ", cols = " + cols + ", rows = " + rows
                        + ", bands = " + bands + ", depth = " + depth + ", frames = " + frames + ", planeLen = " + longPlaneLen);
            }
            // Once the check has passed, cols * rows is no larger than valLen, which is an int, so
            // this cast cannot lose digits.
            int planeLen = (int) longPlaneLen;
            int planar = dcmmeta.getInt(Tag.PlanarConfiguration);
            if (bands == 1) {
                // For 8-bit grayscale, each plane is one byte per sample, copied row by row into a
                // TYPE_BYTE_GRAY raster. The & 255 turns Java's signed byte into the range 0 to
                // 255.
                if (depth == 8) {
                    inputImage = new BufferedImage(cols, rows, BufferedImage.TYPE_BYTE_GRAY);
                    WritableRaster raster = inputImage.getRaster();
                    byte[] buff = new byte[planeLen];
                    for (int fr = 0; fr < frames; ++fr) {
                        dis.readFully(buff);
                        if (fr < read) {
                            int pos = 0;
                            for (int y = 0; y < rows; ++y) {
                                for (int x = 0; x < cols; ++x) {
                                    raster.setSample(x, y, 0, buff[pos] & 255);
                                    ++pos;
                                }
                            }
                        }
                    }
                } else if (depth == 16) {
                    // A 16-bit plane takes two bytes per sample, so planeLen * 2 must still fit
                    // within the length limit of an int array.
                    if ((long) planeLen * 2 > Integer.MAX_VALUE) {
                        throw new IOException("Error 241: Too short Pixel Data, valLen = " + valLen + ", cols = " + cols + ", rows = " + rows
                                + ", bands = " + bands + ", depth = " + depth + ", frames = " + frames + ", planeLen = " + planeLen);
                    }
                    inputImage = new BufferedImage(cols, rows, BufferedImage.TYPE_USHORT_GRAY);
                    WritableRaster raster = inputImage.getRaster();
                    int storedBits = dcmmeta.getInt(Tag.BitsStored);
                    // The mask keeps only the low BitsStored bits of each sample. For example,
                    // BitsStored 12 gives 2^12 - 1 = 4095.
                    int mask = (int) Math.round(Math.pow(2.0D, storedBits)) - 1;
                    byte[] buff = new byte[planeLen * 2];
                    for (int fr = 0; fr < frames; ++fr) {
                        dis.readFully(buff);
                        if (fr < read) {
                            int pos = 0;
                            for (int y = 0; y < rows; ++y) {
                                for (int x = 0; x < cols; ++x) {
                                    int lowByte = buff[pos] & 255;
                                    ++pos;
                                    int highByte = buff[pos] & 255;
                                    ++pos;
                                    // Samples are little-endian, with the low byte first. Because
                                    // & binds more loosely than +, the whole 16-bit value is
                                    // masked: bytes 0x34 then 0x12 give 4660, and 4660 & 4095 =
                                    // 564.
                                    raster.setSample(x, y, 0, lowByte + highByte * 256 & mask);
                                }
                            }
                        }
                    }
                }
            } else if (bands == 3) {
                // 16 bits allocated: two bytes (low, high) per sample, kept in a 16-bit RGB image
                int bytes = depth == 16 ? 2 : 1;
                // 8-bit colour goes into TYPE_INT_RGB. 16-bit colour uses an sRGB
                // ComponentColorModel over a three-band interleaved unsigned-short raster, so each
                // channel keeps its full 16-bit value.
                inputImage = bytes == 1 ? new BufferedImage(cols, rows, BufferedImage.TYPE_INT_RGB)
                        : new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                                Transparency.OPAQUE, DataBuffer.TYPE_USHORT),
                                Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, cols, rows, 3, null), false, null);
                WritableRaster raster = inputImage.getRaster();
                // A non-zero planar configuration stores each frame as a whole red plane, then a
                // green plane, then a blue plane. The three buffers are filled in that order, and
                // pos indexes the same pixel in each of them.
                if (planar != 0) {
                    byte[] bufRed = new byte[planeLen * bytes];
                    byte[] bufGreen = new byte[planeLen * bytes];
                    byte[] bufBlue = new byte[planeLen * bytes];
                    for (int fr = 0; fr < frames; ++fr) {
                        dis.readFully(bufRed);
                        dis.readFully(bufGreen);
                        dis.readFully(bufBlue);
                        if (fr < read) {
                            int pos = 0;
                            for (int y = 0; y < rows; ++y) {
                                for (int x = 0; x < cols; ++x) {
                                    // Each plane gives one or two bytes for the pixel at pos,
                                    // combined by sample below.
                                    int red = sample(bufRed, pos, bytes);
                                    int green = sample(bufGreen, pos, bytes);
                                    int blue = sample(bufBlue, pos, bytes);
                                    raster.setSample(x, y, 0, red);
                                    raster.setSample(x, y, 1, green);
                                    raster.setSample(x, y, 2, blue);
                                    ++pos;
                                }
                            }
                        }
                    }
                } else {
                    // Planar configuration 0 stores R, G and B for each pixel one after another,
                    // and they are read byte by byte from the stream. Frames after the first are
                    // still read, to move the stream past them, but they are not stored.
                    for (int fr = 0; fr < frames; ++fr) {
                        int pos = 0;
                        for (int y = 0; y < rows; ++y) {
                            for (int x = 0; x < cols; ++x) {
                                // Java evaluates operands left to right, so the first read() is
                                // the low byte. For example, 0x10 then 0x02 gives 16 + 2 * 256 =
                                // 528.
                                int red = bytes == 1 ? dis.read() : dis.read() + dis.read() * 256;
                                int green = bytes == 1 ? dis.read() : dis.read() + dis.read() * 256;
                                int blue = bytes == 1 ? dis.read() : dis.read() + dis.read() * 256;
                                if (fr < read) {
                                    raster.setSample(x, y, 0, red);
                                    raster.setSample(x, y, 1, green);
                                    raster.setSample(x, y, 2, blue);
                                }
                                ++pos;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns sample pos from a plane buffer. With one byte per sample that is the unsigned byte
     * at pos; with two it is the little-endian pair at 2 * pos and 2 * pos + 1. Bytes 0xFF and
     * 0x01 give 255 + 256 = 511.
     */
    private static int sample(byte[] buf, int pos, int bytes) {
        return bytes == 1 ? buf[pos] & 255 : (buf[2 * pos] & 255) + (buf[2 * pos + 1] & 255) * 256;
    }

    /**
     * Opens outFile through a buffered stream and hands it to sendToStream. Any IOException,
     * including failure to create the file, becomes an ApplicationException. The finally block
     * closes the DICOM stream only if it was created.
     */
    public static void sendToFile(DicomObject metaData, BufferedImage image, File outFile)
            throws ApplicationException {
        try {
            DicomOutputStream dos = null;
            try {
                FileOutputStream fos = new FileOutputStream(outFile);
                BufferedOutputStream bufferOut = new BufferedOutputStream(fos);
                dos = new DicomOutputStream(bufferOut);

                DicomCodec.sendToStream(metaData, image, dos);
            } finally {
                if (dos != null) {
                    dos.close();
                }
            }
        } catch (IOException anException) {
            throw new ApplicationException("IOException thrown", "Error 5: Cannot write the dicom image to a file", anException);
        }
    }

    /**
     * Writes the metadata as a DICOM file through writeDicomFile, then an OW pixel data element
     * built from the image. Columns, Rows, SamplesPerPixel and BitsAllocated come from the
     * metadata, not from the image, so they must describe the image before this call. The stream
     * is closed at the end, even when an error occurs.
     */
    public static void sendToStream(DicomObject aMetaData, BufferedImage image, DicomOutputStream dos)
            throws IOException {
        int cols = aMetaData.getInt(Tag.Columns);
        int rows = aMetaData.getInt(Tag.Rows);
        int bands = aMetaData.getInt(Tag.SamplesPerPixel);
        // Here depth means bytes per sample: 2 when BitsAllocated is 16, and 1 otherwise.
        int depth = aMetaData.getInt(Tag.BitsAllocated) == 16 ? 2 : 1;

        // Total pixel bytes. For example, 3 rows × 3 columns × 1 band × 1 byte = 9.
        int planeLen = rows * cols * bands * depth;
        Raster r = image.getData();
        try {
            dos.writeDicomFile(aMetaData);
            // DICOM values must have an even length. An odd byte count is therefore declared one
            // larger and padded with a single zero byte after the samples, so the 9-byte example
            // is declared as 10 and ends with a 0.
            if ((planeLen & 1) != 0) {
                dos.writeHeader(Tag.PixelData, VR.OW, planeLen + 1);
            } else {
                dos.writeHeader(Tag.PixelData, VR.OW, planeLen);
            }
            byte[] buff = new byte[depth];
            // Writes samples row by row and pixel by pixel, with all bands of one pixel together.
            // This matches PlanarConfiguration 0 set by setImageAttributes and the interleaved
            // branch of captureData.
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    for (int b = 0; b < bands; ++b) {
                        int sample = r.getSample(x, y, b);
                        if (buff.length == 1) {
                            buff[0] = ((byte) (sample & 0xFF));
                        } else if (buff.length == 2) {
                            // Writes little-endian, low byte then high byte, so 528 is written as
                            // 0x10 then 0x02.
                            buff[0] = ((byte) (sample & 0xFF));
                            buff[1] = ((byte) (sample / 256 & 0xFF));
                        }
                        dos.write(buff, 0, buff.length);
                    }
                }
            }
            if ((planeLen & 1) != 0) {
                dos.write(0);
            }
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }

    /**
     * Derives the image-description attributes from the image's colour model: size, number of
     * colour components and the bit size of the first component. It also sets fixed values for
     * intensity relationship, rescale, lossy compression, detector, presentation intent, windowing
     * and positioner. Call it before sendToStream, which reads Rows, Columns, SamplesPerPixel and
     * BitsAllocated back from these entries.
     */
    public static void setImageAttributes(BufferedImage image, DicomObject metaData)
            throws ApplicationException {
        //Create DICOM header.
        int width = image.getWidth();
        int height = image.getHeight();
        int nBands = image.getColorModel().getNumColorComponents();
        // The size of component 0 stands for all bands and becomes BitsAllocated.
        int nBits = image.getColorModel().getComponentSize(0);
        // BitsStored is 16 only for 16-bit components and 8 otherwise, and HighBit is set one
        // lower.
        int nStoredBits = 8;
        if (nBits == 16) {
            nStoredBits = 16;
        }

        metaData.putInt(Tag.Rows, VR.US, height);
        metaData.putInt(Tag.Columns, VR.US, width);
        metaData.putInt(Tag.SamplesPerPixel, VR.US, nBands);
        metaData.putInt(Tag.BitsAllocated, VR.US, nBits);
        metaData.putInt(Tag.BitsStored, VR.US, nStoredBits);
        metaData.putInt(Tag.PixelRepresentation, VR.US, 0);
        metaData.putInt(Tag.HighBit, VR.US, nStoredBits - 1);
        metaData.putString(Tag.ImageType, VR.CS, "ORIGINAL\\PRIMARY");
        metaData.putString(Tag.BurnedInAnnotation, VR.CS, "NO");

        metaData.putString(Tag.PixelIntensityRelationship, VR.CS, "LIN");
        metaData.putInt(Tag.PixelIntensityRelationshipSign, VR.SS, -1);
        metaData.putFloat(Tag.RescaleIntercept, VR.DS, 0.0F);
        metaData.putFloat(Tag.RescaleSlope, VR.DS, 1.0F);
        metaData.putString(Tag.RescaleType, VR.LO, "US");

        metaData.putString(Tag.LossyImageCompression, VR.CS, "00");
        metaData.putString(Tag.DetectorType, VR.CS, "SCINTILLATOR");
        metaData.putString(Tag.PresentationIntentType, VR.CS, PresentationIntentType.PRESENTATION);

        // An image with one band is labelled MONOCHROME2 with an IDENTITY presentation LUT. Any
        // other band count is labelled RGB.
        if (nBands == 1) {
            metaData.putString(Tag.PhotometricInterpretation, VR.CS, PhotometricInterpretation.MONOCHROME2);
            metaData.putString(Tag.PresentationLUTShape, VR.CS, "IDENTITY");
        } else {

            metaData.putString(Tag.PhotometricInterpretation, VR.CS, "RGB");
            // the pixels are written interleaved (R, G, B per pixel)
            metaData.putInt(Tag.PlanarConfiguration, VR.US, 0);
        }

        // Both sequences are created with no items.
        metaData.putSequence(Tag.AnatomicRegionSequence, 0);
        metaData.putSequence(Tag.AcquisitionContextSequence, 0);
        // The window spans the full stored range. 8 stored bits give center 128 and width 256; 16
        // give center 32768 and width 65536.
        metaData.putFloat(Tag.WindowCenter, VR.DS, (1 << nStoredBits) / 2.0F);
        metaData.putFloat(Tag.WindowWidth, VR.DS, (float) (1 << nStoredBits));
        metaData.putString(Tag.PositionerType, VR.CS, PositionerType.NONE);
    }

    /**
     * Keeps any study, series and SOP instance UIDs that already have values and generates the
     * rest. It stamps the creation date and time, then sets the SOP class, source AE title,
     * implementation class UID and the explicit VR little endian transfer syntax. That syntax
     * matches the little-endian pixel bytes that sendToStream writes.
     */
    public static void setApplicationAttributes(DicomObject metaData) {
        ensureUID(metaData, Tag.StudyInstanceUID);
        ensureUID(metaData, Tag.SeriesInstanceUID);
        ensureUID(metaData, Tag.SOPInstanceUID);

        // A single Date supplies both the creation date (DA) and the creation time (TM), so the
        // two agree.
        Date now = new Date();
        metaData.putDate(Tag.InstanceCreationDate, VR.DA, now);
        metaData.putDate(Tag.InstanceCreationTime, VR.TM, now);
        metaData.putString(Tag.MediaStorageSOPClassUID, VR.UI, UID.DigitalXRayImageStorageForPresentation);
        metaData.putString(Tag.SOPClassUID, VR.UI, UID.DigitalXRayImageStorageForPresentation);
        metaData.putString(Tag.SourceApplicationEntityTitle, VR.AE, "EVASOFT");

        metaData.putString(Tag.ImplementationClassUID, VR.UI, "1.2.40.0.13.1.1");
        metaData.putString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
        // Runs last, so that the SOP class and SOP instance UIDs set above are present when the
        // file meta information group is built.
        metaData.initFileMetaInformation(UID.ExplicitVRLittleEndian);
    }

    /**
     * Generates a fresh UID only when the tag has no value. Calling setApplicationAttributes again
     * on the same object therefore keeps the earlier UIDs.
     */
    private static void ensureUID(DicomObject metaData, int tag) {
        if (!metaData.containsValue(tag)) {
            metaData.putString(tag, VR.UI, UIDUtils.createUID());
        }
    }

    public DicomObject encodeImage(BufferedImage aBufferedImage) throws ApplicationException {
        return (null);
    }

    /**
     * Copies the meta data from the supplied DICOM object into the supplied
     * image wrapper.
     *
     * @param aDicomObject the DICOM object to copy from
     * @param asImage the Image wrapper to copy into
     * @throws ApplicationException if an error occurs
     */
    public static void copyMetaData(DicomObject aDicomObject, ImageWrapper asImage) throws ApplicationException {
        // The format module is looked up on each call. Its isVetFormat flag decides whether the
        // owner, species, breed, neutered and patient identifier fields are copied.
        FormatService _formatService = (FormatService) Application.getUtilities().getModuleManager().getModule("format");

        // Each getString result is passed to setMetaDataValue as it is, so an absent tag passes
        // null for its key.
        asImage.setMetaDataValue("facility.name", aDicomObject.getString(Tag.InstitutionName));
        asImage.setMetaDataValue("facility.address.full", aDicomObject.getString(Tag.InstitutionAddress));

        PersonName pn = null;
        try {
            // PersonName splits the caret-separated DICOM name into family, given, middle and
            // suffix parts. The full-name key is built from the given, middle and family parts. If
            // an exception occurs while parsing, the remaining provider keys are skipped.
            pn = new PersonName(aDicomObject.getString(Tag.PerformingPhysicianName));

            if (pn != null) {
                asImage.setMetaDataValue("provider.name.first", pn.get(PersonName.GIVEN));
                asImage.setMetaDataValue("provider.name.middle", pn.get(PersonName.MIDDLE));
                asImage.setMetaDataValue("provider.name.last", pn.get(PersonName.FAMILY));
                // The provider title takes the suffix component of the name.
                asImage.setMetaDataValue("provider.title", pn.get(PersonName.SUFFIX));
                asImage.setMetaDataValue("provider.name.full", TextUtilities.concatinateNamesLFM(pn.get(PersonName.GIVEN), pn.get(PersonName.MIDDLE), pn.get(PersonName.FAMILY)));
            }
        } catch (Exception e) {
            // if the name doesn't parse correctly then just ignore the missing properties
        }


        if (_formatService.isVetFormat()) {
            try {
                // The responsible person is parsed the same way as the provider and fills the
                // owner name keys. A parse failure skips them.
                pn = new PersonName(aDicomObject.getString(Tag.ResponsiblePerson));

                if (pn != null) {
                    asImage.setMetaDataValue("owner.name.first", pn.get(PersonName.GIVEN));
                    asImage.setMetaDataValue("owner.name.middle", pn.get(PersonName.MIDDLE));
                    asImage.setMetaDataValue("owner.name.last", pn.get(PersonName.FAMILY));
                    asImage.setMetaDataValue("owner.name.full", TextUtilities.concatinateNamesLFM(pn.get(PersonName.GIVEN), pn.get(PersonName.MIDDLE), pn.get(PersonName.FAMILY)));
                }
            } catch (Exception e) {
                // if the name does not parse correctly then just ignore the missing properties.
            }
        }

        // The phone number is copied only when it has at most 16 characters after trimming. A
        // missing value counts as empty, passes the test and is stored as null; a 17-character
        // value is dropped.
        if (TextUtilities.convertNullToEmptyString(aDicomObject.getString(Tag.PatientTelephoneNumbers)).trim().length() <= 16) {
            asImage.setMetaDataValue("owner.phone.day", aDicomObject.getString(Tag.PatientTelephoneNumbers));
        }

        if (_formatService.isVetFormat()) {
            asImage.setMetaDataValue("owner.comments", aDicomObject.getString(Tag.PatientComments));
            asImage.setMetaDataValue("owner.role", aDicomObject.getString(Tag.ResponsiblePersonRole));
            asImage.setMetaDataValue("owner.organization", aDicomObject.getString(Tag.ResponsibleOrganization));
        }

        asImage.setMetaDataValue("patient.id", aDicomObject.getString(Tag.PatientID));

        try {
            // The patient name fills the first, middle, last and full name keys, parsed the same
            // way as the provider name.
            pn = new PersonName(aDicomObject.getString(Tag.PatientName));

            if (pn != null) {
                asImage.setMetaDataValue("patient.name.first", pn.get(PersonName.GIVEN));
                asImage.setMetaDataValue("patient.name.middle", pn.get(PersonName.MIDDLE));
                asImage.setMetaDataValue("patient.name.last", pn.get(PersonName.FAMILY));
                asImage.setMetaDataValue("patient.name.full", TextUtilities.concatinateNamesLFM(pn.get(PersonName.GIVEN), pn.get(PersonName.MIDDLE), pn.get(PersonName.FAMILY)));
            }
        } catch (Exception e) {
            // if the name does not parse correctly then just ignore the missing properties.
        }

        if (_formatService.isVetFormat()) {
            // The species and breed code sequences are read with getString, like plain text tags.
            asImage.setMetaDataValue("patient.species.code", aDicomObject.getString(Tag.PatientSpeciesCodeSequence));
            asImage.setMetaDataValue("patient.species.description", aDicomObject.getString(Tag.PatientSpeciesDescription));
            asImage.setMetaDataValue("patient.breed.description", aDicomObject.getString(Tag.PatientBreedDescription));
            asImage.setMetaDataValue("patient.breed.code", aDicomObject.getString(Tag.PatientBreedCodeSequence));
            asImage.setMetaDataValue("patient.breed.registration.number", aDicomObject.getString(Tag.BreedRegistrationNumber));
        }

        asImage.setMetaDataValue("patient.gender", aDicomObject.getString(Tag.PatientSex));

        if (_formatService.isVetFormat()) {
            asImage.setMetaDataValue("patient.gender.neutered", aDicomObject.getString(Tag.PatientSexNeutered));
        }

        try {
            // The epoch key holds the birth date in milliseconds as a decimal string. The display
            // key uses the default locale's medium date format, which the other copyMetaData
            // parses back. A missing date skips the epoch key, and its formatting falls into the
            // catch.
            Date date = aDicomObject.getDate(Tag.PatientBirthDate);
            if (date != null) {
                asImage.setMetaDataValue("patient.dob.epoc", Long.toString(date.getTime()));
            }
            asImage.setMetaDataValue("patient.dob", DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        } catch (Exception e) {
            //This field was not included or is corrupted.
        }

        asImage.setMetaDataValue("patient.weight", aDicomObject.getString(Tag.PatientWeight));
        asImage.setMetaDataValue("patient.height", aDicomObject.getString(Tag.PatientSize));
        asImage.setMetaDataValue("patient.comments", aDicomObject.getString(Tag.PatientComments));

        if (_formatService.isVetFormat()) {
            asImage.setMetaDataValue("patient.rfid", aDicomObject.getString(Tag.OtherPatientIDs));
            asImage.setMetaDataValue("patient.id.issuer", aDicomObject.getString(Tag.IssuerOfPatientID));
            asImage.setMetaDataValue("patient.id.type", aDicomObject.getString(Tag.TypeOfPatientID));
        }

        try {
            // StudyDate and StudyTime are combined into one Date. The display keys use the full
            // date format and the full time format of the default locale.
            Date date = aDicomObject.getDate(Tag.StudyDate, Tag.StudyTime);
            if (date != null) {
                asImage.setMetaDataValue("study.epoc.creation", Long.toString(date.getTime()));
            }

            asImage.setMetaDataValue("study.date.created", DateFormat.getDateInstance(DateFormat.FULL).format(date));
            asImage.setMetaDataValue("study.time.creation", DateFormat.getTimeInstance(DateFormat.FULL).format(date));
        } catch (Exception e) {
            //This field was not included or is corrupted.
        }

        asImage.setMetaDataValue("study.id", aDicomObject.getString(Tag.StudyID));
        asImage.setMetaDataValue("study.instance.id", aDicomObject.getString(Tag.StudyInstanceUID));
        asImage.setMetaDataValue("series.instance.id", aDicomObject.getString(Tag.SeriesInstanceUID));
        asImage.setMetaDataValue("study.description", aDicomObject.getString(Tag.StudyDescription));

        asImage.setMetaDataValue("image.type", aDicomObject.getString(Tag.ImageType));
        asImage.setMetaDataValue("image.id", aDicomObject.getString(Tag.ImageID));

        try {
            // Only AcquisitionDate is read here, so the acquired time key shows the time part of
            // that date alone.
            Date date = aDicomObject.getDate(Tag.AcquisitionDate);
            if (date != null) {
                asImage.setMetaDataValue("image.epoc.acquired", Long.toString(date.getTime()));
            }

            asImage.setMetaDataValue("image.date.acquired", DateFormat.getDateInstance(DateFormat.FULL).format(date));
            asImage.setMetaDataValue("image.time.acquired", DateFormat.getTimeInstance(DateFormat.FULL).format(date));
        } catch (Exception e) {
            //This field was not included or is corrupted.
        }

        asImage.setMetaDataValue("image.modality", aDicomObject.getString(Tag.Modality));
        asImage.setMetaDataValue("image.accession", aDicomObject.getString(Tag.AccessionNumber));

        asImage.setMetaDataValue("image.technique.kv", aDicomObject.getString(Tag.KVP));
        asImage.setMetaDataValue("image.laterality", aDicomObject.getString(Tag.ImageLaterality));
        asImage.setMetaDataValue("image.position", aDicomObject.getString(Tag.ImageBoxPosition));

        asImage.setMetaDataValue("image.technique.ma", aDicomObject.getString(Tag.XRayTubeCurrentInmA));
        asImage.setMetaDataValue("image.technique.s", aDicomObject.getString(Tag.ExposureTime));

        asImage.setMetaDataValue("image.comment", aDicomObject.getString(Tag.ImageComments));
        asImage.setMetaDataValue("image.technique.mas", aDicomObject.getString(Tag.ExposureInmAs));
        asImage.setMetaDataValue("image.technique.sid", aDicomObject.getString(Tag.DistanceSourceToDetector));
        asImage.setMetaDataValue("image.technique.amps", aDicomObject.getString(Tag.XRayTubeCurrent));
        asImage.setMetaDataValue("image.technique.ms", aDicomObject.getString(Tag.ExposureTimeInms));
        asImage.setMetaDataValue("image.technique.ampspersec", aDicomObject.getString(Tag.Exposure));

        try {

            // Each item's CodeValue in the primary anatomic structure sequence is joined with a
            // trailing comma, so items "A" and "B" give "A,B,". Items without a CodeValue are
            // skipped, and an empty sequence gives "". Any exception is logged through the
            // debugger module and not rethrown.
            DicomElement acqcodeSequence = aDicomObject.get(Tag.PrimaryAnatomicStructureSequence);
            String values = "";
            if (acqcodeSequence == null) {
                // copyMetaData(ImageWrapper, DicomObject) writes the values into a top-level element
                values = aDicomObject.getString(Tag.CodeValue);
            } else {
                final int nrItems = acqcodeSequence.countItems();
                for (int i = 0; i < nrItems; i++) {
                    final DicomObject item = acqcodeSequence.getDicomObject(i);
                    String valueStr = item.getString(Tag.CodeValue);
                    if (valueStr != null) {
                        values += valueStr + ",";
                    }
                }
            }

            asImage.setMetaDataValue("code.value", values);

        } catch (Exception e) {
            ((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("DICOMCODEC", "Exception reading code value strings: " + e.getLocalizedMessage());
        }


        asImage.setMetaDataValue("hardware.manufacturer", aDicomObject.getString(Tag.Manufacturer));
        asImage.setMetaDataValue("hardware.device.sn", aDicomObject.getString(Tag.DeviceSerialNumber));
        // study.instance.id is set a second time, from the same tag as before.
        asImage.setMetaDataValue("study.instance.id", aDicomObject.getString(Tag.StudyInstanceUID));
        asImage.setMetaDataValue("series.number", aDicomObject.getString(Tag.SeriesNumber));
        asImage.setMetaDataValue("instance.number", aDicomObject.getString(Tag.InstanceNumber));

        asImage.setMetaDataValue("patient.referring.physician", aDicomObject.getString(Tag.ReferringPhysicianName));
        asImage.setMetaDataValue("conversion.type", aDicomObject.getString(Tag.ConversionType));
        asImage.setMetaDataValue("patient.orientation", aDicomObject.getString(Tag.PatientOrientation));
        asImage.setMetaDataValue("both.laterality", aDicomObject.getString(Tag.Laterality));
        // Known device descriptions, compared without regard to case, map to hardware.type keys,
        // mostly with the hyphen removed. An unknown or missing description leaves hardware.type
        // unset. The other copyMetaData maps these keys back and adds a pixel spacing.
        String Hardwaretype = aDicomObject.getString(Tag.DeviceDescription);

        if (Hardwaretype != null) {

            if (Hardwaretype.equalsIgnoreCase("EVA")) {
                asImage.setMetaDataValue("hardware.type", "EVA");


            } else if (Hardwaretype.equalsIgnoreCase("THALES-23")) {
                asImage.setMetaDataValue("hardware.type", "THALES23");

            } else if (Hardwaretype.equalsIgnoreCase("THALES-24")) {
                asImage.setMetaDataValue("hardware.type", "THALES24");
            } else if (Hardwaretype.equalsIgnoreCase("THALES-35")) {
                asImage.setMetaDataValue("hardware.type", "THALES35");
            } else if (Hardwaretype.equalsIgnoreCase("EVA SELECT")) {
                asImage.setMetaDataValue("hardware.type", "EVA SELECT");
            } else if (Hardwaretype.equalsIgnoreCase("XP73")) {
                asImage.setMetaDataValue("hardware.type", "XP73");
            }
        }

        asImage.setMetaDataValue("Software.Version", aDicomObject.getString(Tag.SoftwareVersions));
        asImage.setMetaDataValue("hardware.manufacturer.model.name", aDicomObject.getString(Tag.HardcopyDeviceManufacturerModelName));
        asImage.setMetaDataValue("station.name", aDicomObject.getString(Tag.StationName));

    }

    /**
     * Copies the meta data from the supplied image wrapper into the supplied
     * DICOM Object.
     *
     * @param asImage the Image wrapper to copy from
     * @param aDicomObject the DICOM object to copy into
     * @throws ApplicationException if an error occurs
     */
    public static void copyMetaData(ImageWrapper asImage, DicomObject aDicomObject) throws ApplicationException {
        // One PersonName is reused for the provider, the owner and the patient. Each given, middle
        // and family component is set every time, including null, so parts from the previous
        // person do not carry over. Both branches of each if set the same component.
        PersonName pn = new PersonName();
        String s = null;  //Reuse the string object.
        // isVetFormat gates the owner, species, breed and patient identifier fields, as it does in
        // the read direction.
        FormatService _formatService = (FormatService) Application.getUtilities().getModuleManager().getModule("format");

        // Most keys follow one pattern: a null value leaves the tag untouched or writes the
        // default noted below, and any other value is written with the VR shown.
        s = asImage.getMetaDataValue("facility.name");
        if (s != null) {
            aDicomObject.putString(Tag.InstitutionName, VR.LO, s);
        }

        s = asImage.getMetaDataValue("facility.address.full");
        if (s != null) {
            aDicomObject.putString(Tag.InstitutionAddress, VR.ST, s);
        }

        s = asImage.getMetaDataValue("provider.name.first");
        if (s != null) {
            pn.set(PersonName.GIVEN, s);
        } else {
            pn.set(PersonName.GIVEN, s);
        }
        s = asImage.getMetaDataValue("provider.name.middle");
        if (s != null) {
            pn.set(PersonName.MIDDLE, s);
        } else {
            pn.set(PersonName.MIDDLE, s);
        }
        s = asImage.getMetaDataValue("provider.name.last");
        if (s != null) {
            pn.set(PersonName.FAMILY, s);
        } else {
            pn.set(PersonName.FAMILY, s);
        }
        // toString produces the caret-joined DICOM form of the name that was just assembled.
        s = pn.toString();
        if (s != null) {
            aDicomObject.putString(Tag.PerformingPhysicianName, VR.PN, s);
        }


        if (_formatService.isVetFormat()) {
            s = asImage.getMetaDataValue("owner.name.first");
            if (s != null) {
                pn.set(PersonName.GIVEN, s);
            } else {
                pn.set(PersonName.GIVEN, s);
            }
            s = asImage.getMetaDataValue("owner.name.middle");
            if (s != null) {
                pn.set(PersonName.MIDDLE, s);
            } else {
                pn.set(PersonName.MIDDLE, s);
            }
            s = asImage.getMetaDataValue("owner.name.last");
            if (s != null) {
                pn.set(PersonName.FAMILY, s);
            } else {
                pn.set(PersonName.FAMILY, s);
            }
            s = pn.toString();
            if (s != null) {
                aDicomObject.putString(Tag.ResponsiblePerson, VR.PN, s);
            }
        }


        s = asImage.getMetaDataValue("owner.phone.day");
        if (s != null) {
            aDicomObject.putString(Tag.PatientTelephoneNumbers, VR.SH, s);
        }

        s = asImage.getMetaDataValue("owner.insurance");
        if (s != null) {//Not available
        }

        // Both owner.comments here and patient.comments further down write PatientComments. When
        // both are set, the later patient value is the one that stays.
        s = asImage.getMetaDataValue("owner.comments");
        if (s != null) {
            aDicomObject.putString(Tag.PatientComments, VR.LT, s);
        }
        if (_formatService.isVetFormat()) {
            s = asImage.getMetaDataValue("owner.role");
            if (s != null) {
                aDicomObject.putString(Tag.ResponsiblePersonRole, VR.CS, s);
            } else {
                // In vet format, a missing role is written as OWNER.
                aDicomObject.putString(Tag.ResponsiblePersonRole, VR.CS, "OWNER");
            }

            s = asImage.getMetaDataValue("owner.organization");
            if (s != null) {
                aDicomObject.putString(Tag.ResponsibleOrganization, VR.LO, s);
            }
        }

        s = asImage.getMetaDataValue("patient.id");
        if (s != null) {
            aDicomObject.putString(Tag.PatientID, VR.LO, s);
        }
        s = asImage.getMetaDataValue("patient.name.first");
        if (s != null) {
            pn.set(PersonName.GIVEN, s);
        } else {
            pn.set(PersonName.GIVEN, s);
        }
        s = asImage.getMetaDataValue("patient.name.middle");
        if (s != null) {
            pn.set(PersonName.MIDDLE, s);
        } else {
            pn.set(PersonName.MIDDLE, s);
        }
        s = asImage.getMetaDataValue("patient.name.last");
        if (s != null) {
            pn.set(PersonName.FAMILY, s);
        } else {
            pn.set(PersonName.FAMILY, s);
        }

        s = pn.toString();
        if (s != null) {
            aDicomObject.putString(Tag.PatientName, VR.PN, s);
        }

        if (_formatService.isVetFormat()) {
            s = asImage.getMetaDataValue("patient.species.description");
            if (s != null) {
                aDicomObject.putString(Tag.PatientSpeciesDescription, VR.LO, s);
            }
            s = asImage.getMetaDataValue("patient.breed.description");
            if (s != null) {
                aDicomObject.putString(Tag.PatientBreedDescription, VR.LO, s);
            }

            s = asImage.getMetaDataValue("patient.breed.registration.number");
            if (s != null) {
                aDicomObject.putString(Tag.BreedRegistrationNumber, VR.LO, s);
            } else {
                // A missing breed registration number is written as an empty string.
                aDicomObject.putString(Tag.BreedRegistrationNumber, VR.LO, "");
            }
            s = asImage.getMetaDataValue("patient.species.code");
            if ("(SRT, L-80700, Canine )" != null) {
                // The breed code and breed registration sequences are created with no items.
                aDicomObject.putSequence(Tag.PatientBreedCodeSequence, 0);
                aDicomObject.putSequence(Tag.BreedRegistrationSequence, 0);

                s = asImage.getMetaDataValue("patient.gender.neutered");
                if (s != null) {
                    aDicomObject.putString(Tag.PatientSexNeutered, VR.CS, s);
                }
            }
            s = asImage.getMetaDataValue("patient.breed.registry.code");
            if (s != null) {
            }

        }

        s = asImage.getMetaDataValue("patient.gender");
        if (s != null) {
            aDicomObject.putString(Tag.PatientSex, VR.CS, s);
        }
        // The birth date comes from the epoch milliseconds when they are present. Otherwise the
        // display text is parsed with the medium date format that the read direction writes.
        // Non-numeric epoch text makes Long.parseLong throw NumberFormatException out of this
        // method.
        s = asImage.getMetaDataValue("patient.dob.epoc");

        if (s != null && s.length() > 0) {
            aDicomObject.putDate(Tag.PatientBirthDate, VR.DA, new Date(Long.parseLong(s)));
        } else {
            s = asImage.getMetaDataValue("patient.dob");

            if (s != null && s.length() > 0) {
                // Parsing with a ParsePosition returns null instead of throwing when the text does
                // not match, and in that case no birth date is written.
                Date dob = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(s, new ParsePosition(0));
                if (dob != null) {
                    aDicomObject.putDate(Tag.PatientBirthDate, VR.DA, dob);
                }
            }
        }

        s = asImage.getMetaDataValue("patient.weight");
        // Weight and height are stored as DS floats, so text that is not a number makes
        // Float.parseFloat throw NumberFormatException out of this method.
        if (s != null && s.length() > 0) {
            aDicomObject.putFloat(Tag.PatientWeight, VR.DS, Float.parseFloat(s));
        }
        s = asImage.getMetaDataValue("patient.height");
        if (s != null && s.length() > 0) {
            aDicomObject.putFloat(Tag.PatientSize, VR.DS, Float.parseFloat(s));
        }
        s = asImage.getMetaDataValue("patient.height");
        if (s != null && s.length() > 0) {
            aDicomObject.putFloat(Tag.PatientSize, VR.DS, Float.parseFloat(s));
        }
        s = asImage.getMetaDataValue("patient.comments");
        if (s != null) {
            aDicomObject.putString(Tag.PatientComments, VR.LT, s);
        }

        if (_formatService.isVetFormat()) {
            s = asImage.getMetaDataValue("patient.rfid");
            if (s != null) {
                aDicomObject.putString(Tag.OtherPatientIDs, VR.LO, s);
            }
            s = asImage.getMetaDataValue("patient.id.issuer");
            if (s != null) {
                aDicomObject.putString(Tag.IssuerOfPatientID, VR.LO, s);
            }
            s = asImage.getMetaDataValue("patient.id.type");
            if (s != null) {
                aDicomObject.putString(Tag.TypeOfPatientID, VR.CS, s);
            }
        }
        s = asImage.getMetaDataValue("patient.orientation");
        if (s != null) {
            aDicomObject.putString(Tag.PatientOrientation, VR.CS, s);
        }
        s = asImage.getMetaDataValue("patient.referring.physician");
        if (s != null) {
            // A missing referring physician is written as an empty name.
            aDicomObject.putString(Tag.ReferringPhysicianName, VR.PN, s);
        } else {
            aDicomObject.putString(Tag.ReferringPhysicianName, VR.PN, "");
        }

        s = asImage.getMetaDataValue("study.epoc.creation");

        if (s == null || s.length() == 0) {
            // fall back to the creation time of the study the series belongs to
            try {
                // Looks up the study that the wrapper's series belongs to, stores its created
                // timestamp back into the wrapper and persists it through updateMediaItem. s is
                // then re-read, so the code below uses that timestamp. This happens only when the
                // wrapper has a series id. ORM, I/O and application errors are logged at SEVERE
                // and leave s empty.
                SeriesDAO seriesDao = (SeriesDAO) Application.getUtilities().getModuleManager().getModule("seriesdao");
                if (asImage.getSeriesId() != null) {
                    StudyEntity ne = seriesDao.retrieveSeries(asImage.getSeriesId()).getStudy();
                    asImage.setMetaDataValue("study.epoc.creation", "" + ne.getCreatedTimestamp());
                    seriesDao.updateMediaItem(asImage, true, false);
                    s = asImage.getMetaDataValue("study.epoc.creation");
                }
            } catch (OrmException ex) {
                Logger.getLogger(DicomCodec.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(DicomCodec.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ApplicationException ex) {
                Logger.getLogger(DicomCodec.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        // The same epoch value supplies StudyDate (DA) here and StudyTime (TM) just below.
        if (s != null && s.length() > 0) {
            Date dt = new Date(Long.parseLong(s));
            aDicomObject.putDate(Tag.StudyDate, VR.DA, dt);
        }

        s = asImage.getMetaDataValue("study.epoc.creation");
        if (s != null && s.length() > 0) {
            Date dt = new Date(Long.parseLong(s));
            aDicomObject.putDate(Tag.StudyTime, VR.TM, dt);
        }

        s = asImage.getMetaDataValue("study.id");
        if (s != null) {
            aDicomObject.putString(Tag.StudyID, VR.SH, s);
        }

        s = asImage.getMetaDataValue("study.instance.id");
        if (s != null) {
            aDicomObject.putString(Tag.StudyInstanceUID, VR.UI, s);
        }

        s = asImage.getMetaDataValue("study.description");
        if (s != null) {
            aDicomObject.putString(Tag.StudyDescription, VR.LO, s);
        } else {
            aDicomObject.putString(Tag.StudyDescription, VR.LO, "");
        }

        s = asImage.getMetaDataValue("image.type");
        if (s != null) {
            aDicomObject.putString(Tag.ImageType, VR.CS, s);
        }

        // One epoch supplies both AcquisitionDate and AcquisitionTime.
        s = asImage.getMetaDataValue("image.epoc.acquired");
        if (s != null && s.length() > 0) {
            Date dt = new Date(Long.parseLong(s));
            aDicomObject.putDate(Tag.AcquisitionDate, VR.DA, dt);
            aDicomObject.putDate(Tag.AcquisitionTime, VR.TM, dt);
        }

        // A missing modality is written as DX, and a missing accession number as "1".
        s = asImage.getMetaDataValue("image.modality");
        if (s != null) {
            aDicomObject.putString(Tag.Modality, VR.CS, s);
        } else {
            aDicomObject.putString(Tag.Modality, VR.CS, "DX");
        }
        s = asImage.getMetaDataValue("image.accession");
        if (s != null) {
            aDicomObject.putString(Tag.AccessionNumber, VR.SH, s);
        } else {
            aDicomObject.putString(Tag.AccessionNumber, VR.SH, "1");
        }
        s = asImage.getMetaDataValue("image.technique.kv");
        if (s != null) {
            aDicomObject.putString(Tag.KVP, VR.DS, s);
        }
        s = asImage.getMetaDataValue("image.laterality");
        if (s != null) {
            aDicomObject.putString(Tag.ImageLaterality, VR.CS, s);
        }

        // mA, exposure time in ms and mAs are stored as FD doubles, so they must parse as numbers.
        // kV and source-to-detector distance are written as DS strings.
        s = asImage.getMetaDataValue("image.technique.ma");
        if (s != null && s.length() > 0) {
            aDicomObject.putDouble(Tag.XRayTubeCurrentInmA, VR.FD, Double.parseDouble(s));
        }
        s = asImage.getMetaDataValue("image.technique.ms");
        if (s != null && s.length() > 0) {
            aDicomObject.putDouble(Tag.ExposureTimeInms, VR.FD, Double.parseDouble(s));
        }

        s = asImage.getMetaDataValue("image.technique.sid");
        if (s != null && s.length() > 0) {
            aDicomObject.putString(Tag.DistanceSourceToDetector, VR.DS, s);
        }
        s = asImage.getMetaDataValue("image.technique.mas");
        if (s != null && s.length() > 0) {
            aDicomObject.putDouble(Tag.ExposureInmAs, VR.FD, Double.parseDouble(s));
        }

        s = asImage.getMetaDataValue("image.comment");

        if (s != null) {
            aDicomObject.putString(Tag.ImageComments, VR.LT, s);
        } else {
            aDicomObject.putString(Tag.ImageComments, VR.LT, "");
        }
        // CodeValue is written as a top-level element, which the read direction falls back to when
        // there is no anatomic structure sequence. Errors are logged through the debugger module.
        try {
            s = asImage.getMetaDataValue("code.value");
            if (s != null) {
                aDicomObject.putString(Tag.CodeValue, VR.SH, s);
            } else {
                aDicomObject.putString(Tag.CodeValue, VR.SH, "");
            }
        } catch (Exception e) {
            ((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("DICOMCODEC", "Exception writing the new Tags: " + e.getLocalizedMessage());
        }

        s = asImage.getMetaDataValue("hardware.manufacturer");
        if (s != null) {
            aDicomObject.putString(Tag.Manufacturer, VR.LO, s);
        } else {
            // When the wrapper has no manufacturer, a fixed default name is written.
            aDicomObject.putString(Tag.Manufacturer, VR.LO, "ImageWorks");
        }

        s = asImage.getMetaDataValue("hardware.device.sn");
        if (s != null) {
            aDicomObject.putString(Tag.DeviceSerialNumber, VR.LO, s);
        }
        s = asImage.getMetaDataValue("series.number");
        if (s != null) {
            aDicomObject.putString(Tag.SeriesNumber, VR.IS, s);
        }
        s = asImage.getMetaDataValue("study.instance.id");
        if (s != null) {
            aDicomObject.putString(Tag.StudyInstanceUID, VR.UI, s);
        }
        s = asImage.getMetaDataValue("series.instance.id");
        if (s != null) {
            aDicomObject.putString(Tag.SeriesInstanceUID, VR.UI, s);
        }
        s = asImage.getMetaDataValue("instance.number");
        if (s != null) {
            aDicomObject.putString(Tag.InstanceNumber, VR.IS, s);
        }
        // Each hardware.type key, compared without regard to case, maps to a device description
        // and an ImagerPixelSpacing pair. The pair is two values joined by the DICOM backslash
        // delimiter. An unknown key writes neither tag.
        s = asImage.getMetaDataValue("hardware.type");
        if (s != null) {

            if (s.equalsIgnoreCase("EVA")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "EVA");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.03\\0.03");


            } else if (s.equalsIgnoreCase("Thales24")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "THALES-24");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.143\\0.143");

            } else if (s.equalsIgnoreCase("Thales35")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "THALES-35");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.127\\0.127");
            } else if (s.equalsIgnoreCase("Thales23")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "THALES-23");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.143\\0.143");
            } else if (s.equalsIgnoreCase("EVA Select")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "EVA SELECT");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.019\\0.019");
            } else if (s.equalsIgnoreCase("XP73")) {
                aDicomObject.putString(Tag.DeviceDescription, VR.LO, "XP73");
                aDicomObject.putString(Tag.ImagerPixelSpacing, VR.DS, "0.1\\0.1");

            }
        }

        s = asImage.getMetaDataValue("conversion.type");

        if (s != null) {
            aDicomObject.putString(Tag.ConversionType, VR.CS, s);
        }

        s = asImage.getMetaDataValue("both.laterality");
        if (s != null) {
            aDicomObject.putString(Tag.Laterality, VR.CS, s);
        }



        // body.part has no matching key in the read direction, so it only flows from the wrapper
        // into DICOM.
        s = asImage.getMetaDataValue("body.part");
        if (s != null) {
            aDicomObject.putString(Tag.BodyPartExamined, VR.CS, s);
        }

        s = asImage.getMetaDataValue("station.name");
        if (s != null) {
            aDicomObject.putString(Tag.StationName, VR.SH, s);
        }

        s = asImage.getMetaDataValue("Software.Version");
        if (s != null) {
            aDicomObject.putString(Tag.SoftwareVersions, VR.LO, s);
        }


        s = asImage.getMetaDataValue("hardware.manufacturer.model.name");
        if (s != null) {
            aDicomObject.putString(Tag.HardcopyDeviceManufacturerModelName, VR.LO, s);
        }

    }
}
