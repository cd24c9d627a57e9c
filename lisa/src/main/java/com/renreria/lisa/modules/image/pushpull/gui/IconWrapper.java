package com.renreria.lisa.modules.image.pushpull.gui;

import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A thumbnail icon of one media item, used by the filmstrip and the push/pull dialogs. Keeps the
 * media source wrapper it shows, a selected flag (painted as a checkmark over the icon) and the
 * index exported through the "dragAndDropIndex" property when the thumbnail is dragged.
 */
public class IconWrapper extends JLabel {

    public static final Color CHECKMARK_FILL_COLOR = Color.GREEN;
    public static final Color CHECKMARK_OUTLINE_COLOR = Color.BLACK;

    private MediaSourceWrapper mediaSourceWrapper;
    private boolean selected;
    private Integer dragAndDropIndex;

    public IconWrapper() {
        super();
    }

    public MediaSourceWrapper getMediaSourceWrapper() {
        return mediaSourceWrapper;
    }

    public void setMediaSourceWrapper(MediaSourceWrapper mediaSourceWrapper) {
        this.mediaSourceWrapper = mediaSourceWrapper;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public Integer getDragAndDropIndex() {
        return dragAndDropIndex;
    }

    public void setDragAndDropIndex(Integer index) {
        dragAndDropIndex = index;
    }

    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (!selected) {
            return;
        }
        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // checkmark centered on the component, half its smaller side
        int size = Math.min(getWidth(), getHeight()) / 2;
        int x = (getWidth() - size) / 2;
        int y = (getHeight() - size) / 2;
        int tailSize = (int) Math.round(size * 0.3);
        int sideMargin = (int) Math.round(size * 0.4);
        Polygon p = new Polygon();
        p.addPoint(x + 0, y + (size / 2));
        p.addPoint(x + sideMargin, y + size);
        p.addPoint(x + size, y + 0);
        p.addPoint(x + sideMargin, y + size - tailSize);

        g2d.setStroke(new BasicStroke(1f));
        g2d.setColor(CHECKMARK_FILL_COLOR);
        g2d.fillPolygon(p);
        g2d.setColor(CHECKMARK_OUTLINE_COLOR);
        g2d.drawPolygon(p);
    }
}
