package com.renreria.lisa.modules.image.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.media.jai.PlanarImage;
import javax.swing.JPanel;

/**
 * A panel that holds one image and paints it at an origin. The panel takes the size of the image,
 * so it can sit in a scroll pane. MyDisplayJAI draws its overlays on top of it.
 */
public class OriginalDisplayJAI extends JPanel
{
    /**
     * The image painted; null paints only the background.
     */
    protected RenderedImage source = null;

    /**
     * Where the upper left corner of the image is painted.
     */
    protected int originX = 0;
    protected int originY = 0;

    public OriginalDisplayJAI()
    {
        super();
        setLayout(null);
    }

    public OriginalDisplayJAI(PlanarImage im)
    {
        this();
        set(im, 0, 0);
    }

    public RenderedImage getSource()
    {
        return source;
    }

    /**
     * Shows im with its upper left corner at (x, y) and sizes the panel to the image.
     */
    public void set(RenderedImage im, int x, int y)
    {
        source = im;
        originX = x;
        originY = y;
        if (im != null)
        {
            Dimension size = new Dimension(im.getWidth(), im.getHeight());
            setPreferredSize(size);
            setMinimumSize(size);
            setSize(size);
        }
        revalidate();
        repaint();
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (source == null)
        {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.drawRenderedImage(source, AffineTransform.getTranslateInstance(originX, originY));
    }
}
