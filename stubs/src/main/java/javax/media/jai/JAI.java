/*
 * Stand-in for JAI (Java Advanced Imaging), which no registry serves: only the members this
 * program calls.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

/** Creates operation nodes; the operations themselves are done in Ops on java.awt.image. */
public final class JAI {
    private static final class Key extends RenderingHints.Key {
        private final Class<?> type;

        Key(int id, Class<?> type) {
            super(id);
            this.type = type;
        }

        @Override
        public boolean isCompatibleValue(Object val) {
            return val == null || type.isInstance(val);
        }
    }

    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new Key(101, ImageLayout.class);

    private JAI() {
    }

    /**
     * Unlike JAI, which throws IllegalArgumentException here for an unknown operation, this stub
     * fails on one only when the node is rendered.
     */
    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        RenderedOp op = new RenderedOp(opName.toLowerCase(), args, hints);
        if (Ops.isImmediate(op.getOperationName())) {
            op.getRendering();
        }
        return op;
    }

    public static RenderedOp create(String opName, ParameterBlock args) {
        return create(opName, args, null);
    }

    public static RenderedOp create(String opName, RenderedImage src) {
        return create(opName, new ParameterBlock().addSource(src), null);
    }

    public static RenderedOp create(String opName, Object param) {
        ParameterBlock pb = new ParameterBlock();
        // JAI always adds this argument as a parameter, while this stub adds an image as the
        // source.
        if (param instanceof RenderedImage) {
            pb.addSource(param);
        } else {
            pb.add(param);
        }
        return create(opName, pb, null);
    }

    public static RenderedOp create(String opName, RenderedImage src, Object p0, Object p1) {
        return create(opName, new ParameterBlock().addSource(src).add(p0).add(p1), null);
    }

    public static RenderedOp create(String opName, RenderedImage src, Object p0, Object p1,
            Object p2) {
        return create(opName, new ParameterBlock().addSource(src).add(p0).add(p1).add(p2), null);
    }
}
