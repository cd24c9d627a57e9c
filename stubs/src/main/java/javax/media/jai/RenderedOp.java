/*
 * Stand-in for JAI (Java Advanced Imaging) RenderedOp, which no registry serves: a node of an
 * operation chain. It renders lazily and renders again whenever its own sources or parameters
 * were changed (setSource/setParameter) or any node upstream rendered anew.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

public class RenderedOp extends PlanarImage {
    private static long counter = 1;

    private final String name;
    private ParameterBlock pb;
    private RenderingHints hints;
    private OpImage rendering;
    private long renderedVersion;
    private long[] sourceVersions;
    private Object[] sourceObjects;

    RenderedOp(String name, ParameterBlock pb, RenderingHints hints) {
        this.name = name;
        this.pb = pb == null ? new ParameterBlock() : (ParameterBlock) pb.clone();
        this.hints = hints;
    }

    public String getOperationName() {
        return name;
    }

    public synchronized void setSource(Object source, int index) {
        Vector<Object> s = pb.getSources();
        while (s.size() <= index) {
            s.add(null);
        }
        s.set(index, source);
        rendering = null;
    }

    public synchronized Object getSourceObject(int index) {
        return pb.getSource(index);
    }

    public synchronized int getNumSources() {
        return pb.getNumSources();
    }

    public synchronized void setParameter(Object param, int index) {
        Vector<Object> p = pb.getParameters();
        while (p.size() <= index) {
            p.add(null);
        }
        p.set(index, param);
        rendering = null;
    }

    public void setParameter(byte param, int index) { setParameter(Byte.valueOf(param), index); }
    public void setParameter(short param, int index) { setParameter(Short.valueOf(param), index); }
    public void setParameter(int param, int index) { setParameter(Integer.valueOf(param), index); }
    public void setParameter(long param, int index) { setParameter(Long.valueOf(param), index); }
    public void setParameter(float param, int index) { setParameter(Float.valueOf(param), index); }
    public void setParameter(double param, int index) { setParameter(Double.valueOf(param), index); }

    public synchronized Object getObjectParameter(int index) {
        return pb.getObjectParameter(index);
    }

    /** The current rendering: computed again when this node or anything upstream changed. */
    public synchronized PlanarImage getRendering() {
        Vector<Object> src = pb.getSources();
        long[] versions = new long[src.size()];
        Object[] objects = src.toArray();
        for (int i = 0; i < versions.length; i++) {
            Object o = src.get(i);
            versions[i] = o instanceof PlanarImage ? ((PlanarImage) o).version() : 0;
        }
        boolean same = sourceObjects != null && objects.length == sourceObjects.length;
        for (int i = 0; same && i < objects.length; i++) {
            same = objects[i] == sourceObjects[i];
        }
        if (rendering == null || !same || !java.util.Arrays.equals(versions, sourceVersions)) {
            rendering = Ops.render(name, pb, hints);
            sourceVersions = versions;
            sourceObjects = objects;
            renderedVersion = next();
        }
        return rendering;
    }

    /** A rendering computed anew from the current parameters, not kept by this node. */
    public synchronized PlanarImage getNewRendering() {
        if (Ops.isImmediate(name)) {
            return getRendering();
        }
        return Ops.render(name, pb, hints);
    }

    /**
     * A new image computed anew from the current parameters of this node and of every node
     * upstream (their values may have been changed in place), not kept by any node.
     */
    public synchronized PlanarImage createInstance() {
        return new TiledImage(fresh(), false);
    }

    synchronized OpImage fresh() {
        if (Ops.isImmediate(name)) {
            return (OpImage) getRendering();   // a stream is read (or written) once only
        }
        ParameterBlock p = (ParameterBlock) pb.clone();
        Vector<Object> src = p.getSources();
        for (int i = 0; i < src.size(); i++) {
            if (src.get(i) instanceof RenderedOp) {
                src.set(i, ((RenderedOp) src.get(i)).fresh());
            }
        }
        return Ops.render(name, p, hints);
    }

    @Override
    PlanarImage img() {
        return getRendering();
    }

    @Override
    synchronized long version() {
        getRendering();
        return renderedVersion;
    }

    @Override
    public synchronized Vector<java.awt.image.RenderedImage> getSources() {
        Vector<java.awt.image.RenderedImage> v = new Vector<>();
        for (Object o : pb.getSources()) {
            if (o instanceof java.awt.image.RenderedImage) {
                v.add((java.awt.image.RenderedImage) o);
            }
        }
        return v;
    }

    @Override
    public synchronized void dispose() {
        rendering = null;
    }

    private static synchronized long next() {
        return counter++;
    }
}
