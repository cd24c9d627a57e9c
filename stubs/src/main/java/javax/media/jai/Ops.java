/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: the operations this
 * program names in JAI.create, done on java.awt.image rasters and javax.imageio. Each operation
 * renders the whole image at once into one raster.
 */
package javax.media.jai;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.operator.DFTDescriptor;
import javax.media.jai.operator.DFTScalingType;
import javax.media.jai.operator.MedianFilterDescriptor;
import javax.media.jai.operator.MedianFilterShape;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.media.jai.util.ImagingException;

final class Ops {
    private Ops() {
    }

    /** Operations done at once in JAI.create (they read or write a stream). */
    static boolean isImmediate(String name) {
        return name.equals("stream") || name.equals("encode") || name.equals("fileload");
    }

    // ------------------------------------------------------------------ images and models

    /** The current pixels of a source: a PlanarImage's rendering, or a view of a BufferedImage. */
    static PlanarImage wrap(Object o) {
        if (o instanceof PlanarImage) {
            return ((PlanarImage) o).img();
        }
        if (o instanceof BufferedImage) {
            BufferedImage b = (BufferedImage) o;
            OpImage r = new OpImage(b.getRaster(), b.getColorModel(), 0, 0);
            return r;
        }
        if (o instanceof RenderedImage) {
            RenderedImage ri = (RenderedImage) o;
            Raster d = ri.getData();
            WritableRaster w = d.createCompatibleWritableRaster(d.getWidth(), d.getHeight());
            w.setRect(-d.getMinX(), -d.getMinY(), d);
            return new OpImage(w, ri.getColorModel(), ri.getMinX(), ri.getMinY());
        }
        throw new IllegalArgumentException("Not an image source: " + o);
    }

    static ColorModel standardColorModel(int dataType, int bands) {
        ColorSpace cs = ColorSpace.getInstance(bands <= 2 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        boolean alpha = bands == 2 || bands == 4;
        if (bands > 4) {
            return null;
        }
        return new ComponentColorModel(cs, alpha, false,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
    }

    static WritableRaster newRaster(int dataType, int bands, int w, int h) {
        int[] offsets = new int[bands];
        for (int i = 0; i < bands; i++) {
            offsets[i] = i;
        }
        SampleModel sm = new PixelInterleavedSampleModel(dataType, w, h, bands, w * bands, offsets);
        return Raster.createWritableRaster(sm, null);
    }

    static OpImage newImage(int dataType, int bands, int w, int h, int minX, int minY) {
        return new OpImage(newRaster(dataType, bands, w, h), standardColorModel(dataType, bands),
                minX, minY);
    }

    /** An empty image of the same size, position and models as s. */
    static OpImage like(PlanarImage s) {
        return new OpImage(s.raster.createCompatibleWritableRaster(), s.colorModel, s.minX, s.minY);
    }

    static boolean integral(int dataType) {
        return dataType != DataBuffer.TYPE_FLOAT && dataType != DataBuffer.TYPE_DOUBLE;
    }

    /** Smallest and largest sample value of band b. */
    static double[] range(SampleModel sm, int b) {
        int t = sm.getDataType();
        switch (t) {
            case DataBuffer.TYPE_SHORT:
                return new double[] {Short.MIN_VALUE, Short.MAX_VALUE};
            case DataBuffer.TYPE_FLOAT:
            case DataBuffer.TYPE_DOUBLE:
                return new double[] {-Double.MAX_VALUE, Double.MAX_VALUE};
            case DataBuffer.TYPE_INT:
                if (sm instanceof ComponentSampleModel) {
                    return new double[] {Integer.MIN_VALUE, Integer.MAX_VALUE};
                }
                // packed: fall through to the sample size
            default:
                return new double[] {0, (1L << sm.getSampleSize(b)) - 1};
        }
    }

    /** Writes v into band b at x,y: rounded and clamped for integral data. */
    static double fit(double v, double[] r, boolean integral) {
        if (!integral) {
            return v;
        }
        v = Math.floor(v + 0.5);
        return v < r[0] ? r[0] : v > r[1] ? r[1] : v;
    }

    interface SampleFn {
        double apply(int band, double v);
    }

    /** dest = f(src) per sample, same models as the source. */
    static OpImage pointOp(PlanarImage s, SampleFn f) {
        OpImage d = like(s);
        copyMapped(s.raster, d.raster, f);
        return d;
    }

    static void copyMapped(Raster in, WritableRaster out, SampleFn f) {
        int w = in.getWidth(), h = in.getHeight(), nb = in.getNumBands();
        SampleModel sm = out.getSampleModel();
        boolean integral = integral(sm.getDataType());
        double[][] r = new double[nb][];
        for (int b = 0; b < nb; b++) {
            r[b] = range(sm, Math.min(b, out.getNumBands() - 1));
        }
        double[] row = new double[w * nb];
        for (int y = 0; y < h; y++) {
            in.getPixels(0, y, w, 1, row);
            for (int i = 0; i < row.length; i++) {
                int b = i % nb;
                row[i] = fit(f.apply(b, row[i]), r[b], integral);
            }
            out.setPixels(0, y, w, 1, row);
        }
    }

    static float f(ParameterBlock pb, int i, float dflt) {
        return pb.getNumParameters() > i && pb.getObjectParameter(i) != null
                ? ((Number) pb.getObjectParameter(i)).floatValue() : dflt;
    }

    static int i(ParameterBlock pb, int i, int dflt) {
        return pb.getNumParameters() > i && pb.getObjectParameter(i) != null
                ? ((Number) pb.getObjectParameter(i)).intValue() : dflt;
    }

    static Object p(ParameterBlock pb, int i) {
        return pb.getNumParameters() > i ? pb.getObjectParameter(i) : null;
    }

    static double at(double[] a, int b) {
        return a[Math.min(b, a.length - 1)];
    }

    // ------------------------------------------------------------------ dispatch

    static OpImage render(String name, ParameterBlock pb, RenderingHints hints) {
        // Only colorconvert reads the hints, taking the sample model of their ImageLayout. JAI
        // applies an ImageLayout hint to the results of most operations.
        PlanarImage s = pb.getNumSources() > 0 && pb.getSource(0) != null ? wrap(pb.getSource(0)) : null;
        switch (name) {
            case "null": {
                OpImage d = new OpImage(s.raster, s.colorModel, s.minX, s.minY);
                d.properties.putAll(s.properties);
                return d;
            }
            case "stream":
            case "fileload":
                return stream(pb);
            case "encode":
                return encode(s, pb);
            case "scale":
                return scale(s, f(pb, 0, 1), f(pb, 1, 1), f(pb, 2, 0), f(pb, 3, 0),
                        (Interpolation) p(pb, 4));
            case "crop": {
                // The rectangle is cut to the source bounds, so one that reaches outside gives a
                // smaller image. JAI's crop instead rejects a rectangle that does not lie within
                // the source bounds.
                Rectangle r = new Rectangle((int) Math.floor(f(pb, 0, 0)), (int) Math.floor(f(pb, 1, 0)),
                        Math.round(f(pb, 2, 0)), Math.round(f(pb, 3, 0))).intersection(s.getBounds());
                WritableRaster c = s.raster.createCompatibleWritableRaster(r.width, r.height);
                c.setRect(s.minX - r.x, s.minY - r.y, s.raster);
                return new OpImage(c, s.colorModel, r.x, r.y);
            }
            case "translate":
                // Fractional offsets are rounded to whole pixels here and the interpolation
                // parameter is not read. JAI resamples with that interpolation when the
                // translation is not integral.
                return new OpImage(s.raster, s.colorModel, s.minX + Math.round(f(pb, 0, 0)),
                        s.minY + Math.round(f(pb, 1, 0)));
            case "transpose":
                return transpose(s, (TransposeType) p(pb, 0));
            case "invert":
                return invert(s);
            case "rescale": {
                final double[] m = (double[]) p(pb, 0), o = (double[]) p(pb, 1);
                return pointOp(s, (b, v) -> v * at(m, b) + at(o, b));
            }
            case "addconst": {
                final double[] c = (double[]) p(pb, 0);
                return pointOp(s, (b, v) -> v + at(c, b));
            }
            case "log":
                // In every data type, zero and negative samples give 0 here. For float and double
                // data, JAI's results follow Math.log, so zero gives negative infinity and a
                // negative sample gives NaN.
                return pointOp(s, (b, v) -> v > 0 ? Math.log(v) : 0);
            case "threshold": {
                final double[] lo = (double[]) p(pb, 0), hi = (double[]) p(pb, 1), c = (double[]) p(pb, 2);
                return pointOp(s, (b, v) -> v >= at(lo, b) && v <= at(hi, b) ? at(c, b) : v);
            }
            case "lookup":
                return lookup(s, (LookupTableJAI) p(pb, 0));
            case "format":
                return format(s, i(pb, 0, s.raster.getDataBuffer().getDataType()));
            case "colorconvert":
                return colorConvert(s, (ColorModel) p(pb, 0), hints);
            case "bandcombine":
                return bandCombine(s, (double[][]) p(pb, 0));
            case "composite":
                return composite(s, wrap(pb.getSource(1)), (PlanarImage) p(pb, 0));
            case "convolve":
                return convolve(s, (KernelJAI) p(pb, 0));
            case "unsharpmask": {
                // A null kernel is not defaulted here, so convolve fails on it. JAI's unsharp mask
                // uses a three by three averaging kernel when none is given.
                final OpImage blur = convolve(s, (KernelJAI) p(pb, 0));
                final float gain = f(pb, 1, 1);
                OpImage d = like(s);
                final Raster br = blur.raster;
                int w = s.getWidth(), h = s.getHeight(), nb = s.getNumBands();
                boolean in = integral(d.raster.getSampleModel().getDataType());
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        for (int b = 0; b < nb; b++) {
                            double v = s.raster.getSampleDouble(x, y, b);
                            double g = br.getSampleDouble(x, y, b);
                            d.raster.setSample(x, y, b, fit(v + gain * (v - g), range(d.raster.getSampleModel(), b), in));
                        }
                    }
                }
                return d;
            }
            case "medianfilter":
                return median(s, (MedianFilterShape) p(pb, 0), i(pb, 1, 3));
            case "histogram":
                return histogram(s, pb);
            case "extrema":
                // The saveLocations and maxRuns parameters are not read, so no minimum or maximum
                // location properties are ever set. JAI adds them when saveLocations is true.
                return extrema(s, (ROI) p(pb, 0), Math.max(1, i(pb, 1, 1)), Math.max(1, i(pb, 2, 1)));
            case "matchcdf":
                return matchCdf(s, (float[][]) p(pb, 0));
            case "imagefunction":
                return imageFunction(pb);
            case "dft":
                return dft(s, (DFTScalingType) p(pb, 0), false);
            case "idft":
                return dft(s, (DFTScalingType) p(pb, 0), true);
            case "magnitude":
                return magnitude(s);
            case "multiplycomplex":
                return multiplyComplex(s, wrap(pb.getSource(1)));
            default:
                throw new IllegalArgumentException("Operation not in this JAI stand-in: " + name);
        }
    }

    // ------------------------------------------------------------------ codecs

    static OpImage stream(ParameterBlock pb) {
        try {
            BufferedImage b = ImageIO.read((InputStream) p(pb, 0));
            if (b == null) {
                throw new ImagingException("Unable to decode the image stream");
            }
            return (OpImage) wrap(b);
        } catch (IOException e) {
            throw new ImagingException("Unable to read the image stream", e);
        }
    }

    static OpImage encode(PlanarImage s, ParameterBlock pb) {
        OutputStream out = (OutputStream) p(pb, 0);
        String format = ((String) p(pb, 1)).toLowerCase();
        Object param = p(pb, 2);
        BufferedImage b = s.getAsBufferedImage();
        if ((format.equals("jpeg") || format.equals("jpg") || format.equals("bmp"))
                && (b.getColorModel().hasAlpha() || b.getType() == BufferedImage.TYPE_CUSTOM
                || b.getType() == BufferedImage.TYPE_USHORT_GRAY)) {
            boolean gray = b.getColorModel().getNumColorComponents() == 1;
            BufferedImage c = new BufferedImage(b.getWidth(), b.getHeight(),
                    gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
            if (gray) {
                int shift = b.getColorModel().getComponentSize(0) - 8;
                copyMapped(b.getRaster(), c.getRaster(), (band, v) -> shift > 0 ? (int) v >> shift : v);
            } else {
                c.getGraphics().drawImage(b, 0, 0, null);
            }
            b = c;
        }
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format);
        if (!it.hasNext()) {
            throw new ImagingException("No encoder for " + format);
        }
        ImageWriter w = it.next();
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            w.setOutput(ios);
            ImageWriteParam wp = w.getDefaultWriteParam();
            if (param instanceof JPEGEncodeParam) {
                wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                wp.setCompressionQuality(((JPEGEncodeParam) param).getQuality());
            } else if (param instanceof TIFFEncodeParam) {
                int c = ((TIFFEncodeParam) param).getCompression();
                if (c != TIFFEncodeParam.COMPRESSION_NONE) {
                    wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // Every compression other than none or PackBits is written as Deflate here.
                    // JAI's TIFF encoder writes the scheme that the parameter names.
                    wp.setCompressionType(c == TIFFEncodeParam.COMPRESSION_PACKBITS ? "PackBits" : "Deflate");
                }
            }
            w.write(null, new IIOImage(b, null, null), wp);
            ios.flush();
            w.dispose();
        } catch (IOException e) {
            throw new ImagingException("Unable to write the image", e);
        }
        return (OpImage) wrap(b);
    }

    // ------------------------------------------------------------------ geometry

    static OpImage scale(PlanarImage s, float sx, float sy, float tx, float ty, Interpolation in) {
        if (sx == 1 && sy == 1 && tx == Math.rint(tx) && ty == Math.rint(ty)) {
            return new OpImage(s.raster, s.colorModel, s.minX + (int) tx, s.minY + (int) ty);
        }
        int x0 = (int) Math.ceil(s.minX * sx + tx - 0.5), x1 = (int) Math.ceil((s.minX + s.getWidth()) * sx + tx - 0.5);
        int y0 = (int) Math.ceil(s.minY * sy + ty - 0.5), y1 = (int) Math.ceil((s.minY + s.getHeight()) * sy + ty - 0.5);
        int w = Math.max(1, x1 - x0), h = Math.max(1, y1 - y0);
        WritableRaster d = s.raster.createCompatibleWritableRaster(w, h);
        boolean bil = in != null && in.isBilinear();
        int sw = s.getWidth(), sh = s.getHeight(), nb = s.getNumBands();
        boolean integral = integral(d.getSampleModel().getDataType());
        double[][] r = new double[nb][];
        for (int b = 0; b < nb; b++) {
            r[b] = range(d.getSampleModel(), b);
        }
        // source column positions (relative to the source raster) of each destination column
        double[] fx = new double[w];
        for (int x = 0; x < w; x++) {
            fx[x] = (x0 + x + 0.5 - tx) / sx - 0.5 - s.minX;
        }
        double[] row0 = new double[sw * nb], row1 = new double[sw * nb], out = new double[w * nb];
        int have0 = -1, have1 = -1;
        for (int y = 0; y < h; y++) {
            double fy = (y0 + y + 0.5 - ty) / sy - 0.5 - s.minY;
            if (!bil) {
                int yy = clamp((int) Math.floor(fy + 0.5), sh);
                if (have0 != yy) {
                    s.raster.getPixels(0, yy, sw, 1, row0);
                    have0 = yy;
                }
                for (int x = 0; x < w; x++) {
                    int xx = clamp((int) Math.floor(fx[x] + 0.5), sw);
                    System.arraycopy(row0, xx * nb, out, x * nb, nb);
                }
            } else {
                int ya = (int) Math.floor(fy);
                double wy = fy - ya;
                // Rows and columns past the edge are clamped to the border, so every destination
                // pixel gets a value. JAI without a border extender writes only the destination
                // pixels that its source can supply.
                int yb = clamp(ya + 1, sh);
                ya = clamp(ya, sh);
                if (have0 != ya) {
                    s.raster.getPixels(0, ya, sw, 1, row0);
                    have0 = ya;
                }
                if (have1 != yb) {
                    s.raster.getPixels(0, yb, sw, 1, row1);
                    have1 = yb;
                }
                for (int x = 0; x < w; x++) {
                    int xa = (int) Math.floor(fx[x]);
                    double wx = fx[x] - xa;
                    int xb = clamp(xa + 1, sw);
                    xa = clamp(xa, sw);
                    for (int b = 0; b < nb; b++) {
                        double top = row0[xa * nb + b] * (1 - wx) + row0[xb * nb + b] * wx;
                        double bot = row1[xa * nb + b] * (1 - wx) + row1[xb * nb + b] * wx;
                        out[x * nb + b] = fit(top * (1 - wy) + bot * wy, r[b], integral);
                    }
                }
            }
            d.setPixels(0, y, w, 1, out);
        }
        return new OpImage(d, s.colorModel, x0, y0);
    }

    static int clamp(int v, int n) {
        return v < 0 ? 0 : v >= n ? n - 1 : v;
    }

    static OpImage transpose(PlanarImage s, TransposeType t) {
        int w = s.getWidth(), h = s.getHeight();
        boolean swap = t == TransposeDescriptor.FLIP_DIAGONAL || t == TransposeDescriptor.FLIP_ANTIDIAGONAL
                || t == TransposeDescriptor.ROTATE_90 || t == TransposeDescriptor.ROTATE_270;
        int dw = swap ? h : w, dh = swap ? w : h;
        WritableRaster d = s.raster.createCompatibleWritableRaster(dw, dh);
        double[] px = new double[s.getNumBands()];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                s.raster.getPixel(x, y, px);
                int dx, dy;
                if (t == TransposeDescriptor.FLIP_VERTICAL) {
                    dx = x; dy = h - 1 - y;
                } else if (t == TransposeDescriptor.FLIP_HORIZONTAL) {
                    dx = w - 1 - x; dy = y;
                } else if (t == TransposeDescriptor.FLIP_DIAGONAL) {
                    dx = y; dy = x;
                } else if (t == TransposeDescriptor.FLIP_ANTIDIAGONAL) {
                    dx = h - 1 - y; dy = w - 1 - x;
                } else if (t == TransposeDescriptor.ROTATE_90) {
                    dx = h - 1 - y; dy = x;
                } else if (t == TransposeDescriptor.ROTATE_180) {
                    dx = w - 1 - x; dy = h - 1 - y;
                } else {
                    dx = y; dy = w - 1 - x;
                }
                d.setPixel(dx, dy, px);
            }
        }
        return new OpImage(d, s.colorModel, s.minX, s.minY);
    }

    // ------------------------------------------------------------------ point operations

    static OpImage invert(PlanarImage s) {
        final SampleModel sm = s.raster.getSampleModel();
        final boolean signed = sm.getDataType() == DataBuffer.TYPE_SHORT || !integral(sm.getDataType())
                || (sm.getDataType() == DataBuffer.TYPE_INT && sm instanceof ComponentSampleModel);
        return pointOp(s, (b, v) -> signed ? -v : range(sm, b)[1] - v);
    }

    static OpImage lookup(PlanarImage s, LookupTableJAI t) {
        int nb = s.getNumBands();
        int db = Math.max(nb, t.getNumBands());
        int srcType = s.raster.getSampleModel().getDataType();
        boolean packedBytes = srcType == DataBuffer.TYPE_INT && !(s.raster.getSampleModel() instanceof ComponentSampleModel)
                && t.getDataType() == DataBuffer.TYPE_BYTE;
        OpImage d;
        if (db == nb && (srcType == t.getDataType() || packedBytes) && !(s.colorModel instanceof IndexColorModel)) {
            d = like(s);
        } else {
            d = newImage(t.getDataType(), db, s.getWidth(), s.getHeight(), s.minX, s.minY);
        }
        int w = s.getWidth(), h = s.getHeight();
        int[] in = new int[w * nb], out = new int[w * db];
        for (int y = 0; y < h; y++) {
            s.raster.getPixels(0, y, w, 1, in);
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < db; b++) {
                    out[x * db + b] = t.lookup(b, in[x * nb + Math.min(b, nb - 1)]);
                }
            }
            d.raster.setPixels(0, y, w, 1, out);
        }
        return d;
    }

    static OpImage format(PlanarImage s, int dataType) {
        OpImage d = newImage(dataType, s.getNumBands(), s.getWidth(), s.getHeight(), s.minX, s.minY);
        copyMapped(s.raster, d.raster, (b, v) -> v);
        return d;
    }

    static OpImage colorConvert(PlanarImage s, ColorModel cm, RenderingHints hints) {
        ImageLayout il = hints == null ? null : (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
        SampleModel sm = il == null ? null : il.getSampleModel(null);
        int w = s.getWidth(), h = s.getHeight();
        WritableRaster d = sm != null ? Raster.createWritableRaster(sm.createCompatibleSampleModel(w, h), null)
                : cm.createCompatibleWritableRaster(w, h);
        ColorModel scm = s.colorModel;
        int sn = s.getNumBands(), dn = d.getNumBands();
        double[] smax = new double[sn], dmax = new double[dn];
        for (int b = 0; b < sn; b++) {
            smax[b] = range(s.raster.getSampleModel(), b)[1];
        }
        for (int b = 0; b < dn; b++) {
            dmax[b] = range(d.getSampleModel(), b)[1];
        }
        boolean srcIndexed = scm instanceof IndexColorModel;
        boolean srcGray = !srcIndexed && (scm == null ? sn <= 2 : scm.getNumColorComponents() == 1);
        boolean dstGray = cm.getNumColorComponents() == 1;
        double[] in = new double[sn], out = new double[dn];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                s.raster.getPixel(x, y, in);
                double r, g, bl, a = 1;
                if (srcIndexed) {
                    int rgb = scm.getRGB((int) in[0]);
                    r = (rgb >> 16 & 255) / 255.0;
                    g = (rgb >> 8 & 255) / 255.0;
                    bl = (rgb & 255) / 255.0;
                } else if (srcGray) {
                    r = g = bl = in[0] / smax[0];
                } else {
                    r = in[0] / smax[0];
                    g = in[1] / smax[1];
                    bl = in[2] / smax[2];
                }
                if (!srcIndexed && scm != null && scm.hasAlpha()) {
                    a = in[sn - 1] / smax[sn - 1];
                }
                if (dstGray) {
                    // Gray is taken from fixed 0.299, 0.587 and 0.114 weights on the normalised
                    // stored values. JAI converts through the colour spaces of the two colour
                    // models.
                    out[0] = (0.299 * r + 0.587 * g + 0.114 * bl) * dmax[0];
                } else {
                    out[0] = r * dmax[0];
                    out[1] = g * dmax[1];
                    out[2] = bl * dmax[2];
                }
                if (cm.hasAlpha()) {
                    out[dn - 1] = a * dmax[dn - 1];
                }
                for (int b = 0; b < dn; b++) {
                    out[b] = fit(out[b], new double[] {0, dmax[b]}, true);
                }
                d.setPixel(x, y, out);
            }
        }
        return new OpImage(d, cm, s.minX, s.minY);
    }

    static OpImage bandCombine(PlanarImage s, double[][] m) {
        int sn = s.getNumBands(), dn = m.length, w = s.getWidth(), h = s.getHeight();
        int type = s.raster.getSampleModel().getDataType();
        OpImage d = newImage(type == DataBuffer.TYPE_INT && !(s.raster.getSampleModel() instanceof ComponentSampleModel)
                ? DataBuffer.TYPE_BYTE : type, dn, w, h, s.minX, s.minY);
        boolean integral = integral(type);
        double[] in = new double[sn], out = new double[dn];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                s.raster.getPixel(x, y, in);
                for (int j = 0; j < dn; j++) {
                    double v = m[j][sn];
                    for (int k = 0; k < sn; k++) {
                        v += m[j][k] * in[k];
                    }
                    out[j] = fit(v, range(d.raster.getSampleModel(), j), integral);
                }
                d.raster.setPixel(x, y, out);
            }
        }
        return d;
    }

    /** dest = src0 * alpha + src1 * (1 - alpha), alpha scaled to 0..1 by its largest value. */
    static OpImage composite(PlanarImage s0, PlanarImage s1, PlanarImage alpha) {
        // Only the first alpha parameter is read. The second source's alpha, the premultiplied
        // flag and the destination alpha choice are ignored, whereas JAI's composite applies them.
        PlanarImage a = alpha.img();
        OpImage d = like(s0);
        int w = Math.min(s0.getWidth(), s1.getWidth()), h = Math.min(s0.getHeight(), s1.getHeight());
        int nb = s0.getNumBands();
        double amax = range(a.raster.getSampleModel(), 0)[1];
        boolean integral = integral(d.raster.getSampleModel().getDataType());
        double[] p0 = new double[nb], p1 = new double[s1.getNumBands()];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                s0.raster.getPixel(x, y, p0);
                s1.raster.getPixel(x, y, p1);
                double al = a.raster.getSampleDouble(Math.min(x, a.getWidth() - 1), Math.min(y, a.getHeight() - 1), 0) / amax;
                for (int b = 0; b < nb; b++) {
                    p0[b] = fit(p0[b] * al + p1[Math.min(b, p1.length - 1)] * (1 - al),
                            range(d.raster.getSampleModel(), b), integral);
                }
                d.raster.setPixel(x, y, p0);
            }
        }
        return d;
    }

    // ------------------------------------------------------------------ area operations

    /** Correlation with the kernel around its key element; edges repeat the border pixels. */
    static OpImage convolve(PlanarImage s, KernelJAI k) {
        OpImage d = like(s);
        int w = s.getWidth(), h = s.getHeight(), nb = s.getNumBands();
        int kw = k.getWidth(), kh = k.getHeight(), kx = k.getXOrigin(), ky = k.getYOrigin();
        float[] kd = k.getKernelData();
        double[][] rows = new double[h][];
        for (int y = 0; y < h; y++) {
            rows[y] = s.raster.getPixels(0, y, w, 1, (double[]) null);
        }
        boolean integral = integral(d.raster.getSampleModel().getDataType());
        double[][] r = new double[nb][];
        for (int b = 0; b < nb; b++) {
            r[b] = range(d.raster.getSampleModel(), b);
        }
        double[] out = new double[w * nb];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < nb; b++) {
                    double v = 0;
                    for (int j = 0; j < kh; j++) {
                        // Repeating the border rows and columns keeps the destination the size of
                        // the source. JAI without a border extender gives a destination reduced by
                        // the kernel's margins.
                        double[] row = rows[clamp(y + j - ky, h)];
                        for (int i = 0; i < kw; i++) {
                            v += kd[j * kw + i] * row[clamp(x + i - kx, w) * nb + b];
                        }
                    }
                    out[x * nb + b] = fit(v, r[b], integral);
                }
            }
            d.raster.setPixels(0, y, w, 1, out);
        }
        return d;
    }

    static OpImage median(PlanarImage s, MedianFilterShape shape, int size) {
        OpImage d = like(s);
        int w = s.getWidth(), h = s.getHeight(), nb = s.getNumBands(), half = size / 2;
        double[] vals = new double[size * size];
        double[] rowMed = new double[size];
        for (int b = 0; b < nb; b++) {
            double[] src = s.raster.getSamples(0, 0, w, h, b, (double[]) null);
            double[] out = new double[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int n = 0;
                    if (shape == MedianFilterDescriptor.MEDIAN_MASK_SQUARE_SEPARABLE) {
                        for (int j = -half; j <= half; j++) {
                            int m = 0;
                            for (int i = -half; i <= half; i++) {
                                vals[m++] = src[clamp(y + j, h) * w + clamp(x + i, w)];
                            }
                            Arrays.sort(vals, 0, m);
                            rowMed[j + half] = vals[m / 2];
                        }
                        Arrays.sort(rowMed, 0, size);
                        out[y * w + x] = rowMed[size / 2];
                        continue;
                    }
                    for (int j = -half; j <= half; j++) {
                        for (int i = -half; i <= half; i++) {
                            boolean in = shape == MedianFilterDescriptor.MEDIAN_MASK_PLUS ? (i == 0 || j == 0)
                                    : shape == MedianFilterDescriptor.MEDIAN_MASK_X ? (Math.abs(i) == Math.abs(j))
                                    : true;
                            if (in) {
                                vals[n++] = src[clamp(y + j, h) * w + clamp(x + i, w)];
                            }
                        }
                    }
                    Arrays.sort(vals, 0, n);
                    out[y * w + x] = vals[n / 2];
                }
            }
            d.raster.setSamples(0, 0, w, h, b, out);
        }
        return d;
    }

    // ------------------------------------------------------------------ statistics

    /** Passes the pixels through and adds the "histogram" property. */
    static OpImage histogram(PlanarImage s, ParameterBlock pb) {
        ROI roi = (ROI) p(pb, 0);
        int xp = Math.max(1, i(pb, 1, 1)), yp = Math.max(1, i(pb, 2, 1));
        int nb = s.getNumBands();
        int[] nbins = (int[]) p(pb, 3);
        double[] lo = (double[]) p(pb, 4), hi = (double[]) p(pb, 5);
        if (nbins == null) {
            nbins = new int[] {256};
        }
        if (lo == null) {
            lo = new double[] {0};
        }
        if (hi == null) {
            hi = new double[] {256};
        }
        int[] bins = new int[nb];
        double[] l = new double[nb], u = new double[nb];
        for (int b = 0; b < nb; b++) {
            bins[b] = nbins[Math.min(b, nbins.length - 1)];
            l[b] = at(lo, b);
            u[b] = at(hi, b);
        }
        Histogram hist = new Histogram(bins, l, u);
        Rectangle area = roi == null ? s.getBounds() : roi.getBounds().intersection(s.getBounds());
        double[] px = new double[nb];
        for (int y = area.y; y < area.y + area.height; y += yp) {
            for (int x = area.x; x < area.x + area.width; x += xp) {
                if (roi != null && !roi.contains(x, y)) {
                    continue;
                }
                s.raster.getPixel(x - s.minX, y - s.minY, px);
                for (int b = 0; b < nb; b++) {
                    hist.count(b, px[b]);
                }
            }
        }
        OpImage d = new OpImage(s.raster, s.colorModel, s.minX, s.minY);
        d.properties.putAll(s.properties);
        d.properties.put("histogram", hist);
        return d;
    }

    static OpImage extrema(PlanarImage s, ROI roi, int xp, int yp) {
        int nb = s.getNumBands();
        double[][] e = new double[2][nb];
        Arrays.fill(e[0], Double.MAX_VALUE);
        Arrays.fill(e[1], -Double.MAX_VALUE);
        Rectangle area = roi == null ? s.getBounds() : roi.getBounds().intersection(s.getBounds());
        double[] px = new double[nb];
        for (int y = area.y; y < area.y + area.height; y += yp) {
            for (int x = area.x; x < area.x + area.width; x += xp) {
                if (roi != null && !roi.contains(x, y)) {
                    continue;
                }
                s.raster.getPixel(x - s.minX, y - s.minY, px);
                for (int b = 0; b < nb; b++) {
                    e[0][b] = Math.min(e[0][b], px[b]);
                    e[1][b] = Math.max(e[1][b], px[b]);
                }
            }
        }
        OpImage d = new OpImage(s.raster, s.colorModel, s.minX, s.minY);
        d.properties.put("extrema", e);
        d.properties.put("minimum", e[0]);
        d.properties.put("maximum", e[1]);
        return d;
    }

    /**
     * Maps each pixel's bin in the source's "histogram" property to the first bin whose value in
     * the given cumulative distribution reaches the source's cumulative share of that bin.
     */
    static OpImage matchCdf(PlanarImage s, float[][] cdf) {
        Object o = s.properties.get("histogram");
        if (!(o instanceof Histogram)) {
            throw new IllegalArgumentException("matchcdf needs a source with a histogram");
        }
        final Histogram hist = (Histogram) o;
        int nb = s.getNumBands();
        final double[][] map = new double[nb][];
        for (int b = 0; b < nb; b++) {
            int hb = Math.min(b, hist.getNumBands() - 1);
            int n = hist.getNumBins(hb);
            float[] target = cdf[Math.min(b, cdf.length - 1)];
            long total = 0;
            for (int i = 0; i < n; i++) {
                total += hist.getBinSize(hb, i);
            }
            map[b] = new double[n];
            long run = 0;
            int j = 0;
            for (int i = 0; i < n; i++) {
                run += hist.getBinSize(hb, i);
                double share = total == 0 ? (i + 1.0) / n : (double) run / total;
                while (j < target.length - 1 && target[j] < share - 1e-6) {
                    j++;
                }
                map[b][i] = hist.getBinLowValue(hb, Math.min(j, n - 1));
            }
        }
        return pointOp(s, (b, v) -> {
            int hb = Math.min(b, hist.getNumBands() - 1);
            int bin = hist.binOf(hb, v);
            return bin < 0 ? v : map[b][bin];
        });
    }

    // ------------------------------------------------------------------ Fourier

    static OpImage imageFunction(ParameterBlock pb) {
        ImageFunction fn = (ImageFunction) p(pb, 0);
        int w = i(pb, 1, 1), h = i(pb, 2, 1);
        float sx = f(pb, 3, 1), sy = f(pb, 4, 1), tx = f(pb, 5, 0), ty = f(pb, 6, 0);
        int ne = fn.getNumElements();
        int bands = fn.isComplex() ? 2 * ne : ne;
        OpImage d = newImage(DataBuffer.TYPE_FLOAT, bands, w, h, 0, 0);
        float[] re = new float[w * h], im = new float[w * h];
        for (int e = 0; e < ne; e++) {
            fn.getElements(tx, ty, sx, sy, w, h, e, re, fn.isComplex() ? im : null);
            if (fn.isComplex()) {
                d.raster.setSamples(0, 0, w, h, 2 * e, re);
                d.raster.setSamples(0, 0, w, h, 2 * e + 1, im);
            } else {
                d.raster.setSamples(0, 0, w, h, e, re);
            }
        }
        return d;
    }

    static int pow2(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    /**
     * Two-dimensional DFT, sizes padded with zeros to powers of two. Forward: a real source gives
     * two bands (re, im) per band; inverse: complex bands pairs give real bands.
     */
    static OpImage dft(PlanarImage s, DFTScalingType scaling, boolean inverse) {
        int w = s.getWidth(), h = s.getHeight(), nb = s.getNumBands();
        int pw = pow2(w), ph = pow2(h);
        // Only the default data natures are done here: forward is real to complex and inverse is
        // complex to real. The dataNature parameter, which JAI honours, is not read.
        boolean complexIn = inverse;
        int comps = complexIn ? nb / 2 : nb;
        int outBands = inverse ? comps : 2 * comps;
        OpImage d = newImage(DataBuffer.TYPE_FLOAT, outBands, pw, ph, 0, 0);
        double scale = scaling == DFTDescriptor.SCALING_UNITARY ? 1 / Math.sqrt((double) pw * ph)
                : scaling == DFTDescriptor.SCALING_DIMENSIONS && !inverse ? 1.0 / (pw * ph) : 1;
        for (int c = 0; c < comps; c++) {
            double[] re = new double[pw * ph], im = new double[pw * ph];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    re[y * pw + x] = s.raster.getSampleDouble(x, y, complexIn ? 2 * c : c);
                    im[y * pw + x] = complexIn ? s.raster.getSampleDouble(x, y, 2 * c + 1) : 0;
                }
            }
            fft2(re, im, pw, ph, inverse);
            for (int k = 0; k < re.length; k++) {
                re[k] *= scale;
                im[k] *= scale;
            }
            if (inverse) {
                d.raster.setSamples(0, 0, pw, ph, c, re);
            } else {
                d.raster.setSamples(0, 0, pw, ph, 2 * c, re);
                d.raster.setSamples(0, 0, pw, ph, 2 * c + 1, im);
            }
        }
        return d;
    }

    static void fft2(double[] re, double[] im, int w, int h, boolean inverse) {
        double[] r = new double[Math.max(w, h)], i = new double[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(re, y * w, r, 0, w);
            System.arraycopy(im, y * w, i, 0, w);
            fft(r, i, w, inverse);
            System.arraycopy(r, 0, re, y * w, w);
            System.arraycopy(i, 0, im, y * w, w);
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                r[y] = re[y * w + x];
                i[y] = im[y * w + x];
            }
            fft(r, i, h, inverse);
            for (int y = 0; y < h; y++) {
                re[y * w + x] = r[y];
                im[y * w + x] = i[y];
            }
        }
    }

    /** In-place radix-2 FFT of the first n entries (n a power of two). */
    static void fft(double[] re, double[] im, int n, boolean inverse) {
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = 2 * Math.PI / len * (inverse ? 1 : -1);
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
    }

    static OpImage magnitude(PlanarImage s) {
        int w = s.getWidth(), h = s.getHeight(), n = s.getNumBands() / 2;
        OpImage d = newImage(DataBuffer.TYPE_FLOAT, n, w, h, s.minX, s.minY);
        for (int c = 0; c < n; c++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double re = s.raster.getSampleDouble(x, y, 2 * c), im = s.raster.getSampleDouble(x, y, 2 * c + 1);
                    d.raster.setSample(x, y, c, (float) Math.sqrt(re * re + im * im));
                }
            }
        }
        return d;
    }

    static OpImage multiplyComplex(PlanarImage a, PlanarImage b) {
        int w = Math.min(a.getWidth(), b.getWidth()), h = Math.min(a.getHeight(), b.getHeight());
        int n = a.getNumBands() / 2;
        OpImage d = newImage(DataBuffer.TYPE_FLOAT, 2 * n, w, h, a.minX, a.minY);
        for (int c = 0; c < n; c++) {
            int cb = Math.min(c, b.getNumBands() / 2 - 1);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double ar = a.raster.getSampleDouble(x, y, 2 * c), ai = a.raster.getSampleDouble(x, y, 2 * c + 1);
                    double br = b.raster.getSampleDouble(x, y, 2 * cb), bi = b.raster.getSampleDouble(x, y, 2 * cb + 1);
                    d.raster.setSample(x, y, 2 * c, (float) (ar * br - ai * bi));
                    d.raster.setSample(x, y, 2 * c + 1, (float) (ar * bi + ai * br));
                }
            }
        }
        return d;
    }
}
