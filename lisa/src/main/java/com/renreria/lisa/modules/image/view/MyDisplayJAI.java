/*
 * Paints an overlay on top of the image that the superclass draws: lines linking markers,
 * cross-hair markers with labels, a labelled region box and a rubber band box, and then calls an
 * optional listener. Callers set this state through the setters. Marker and region coordinates are
 * in source image units and are multiplied by zoomLevel at paint time, while the rubber band
 * corners are drawn as stored. Only setRubberBandPoint2 and setRubberbanding(false) request a
 * repaint themselves, so callers repaint after changing markers, the region, labels, zoom or
 * grey-out.
 */
package com.renreria.lisa.modules.image.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.PlanarImage;

/**
 * Subclass of OriginalDisplayJAI that draws regions, markers and a rubber band
 * box on top of the image, and notifies an optional ActionListener after each
 * paint.
 */
public class MyDisplayJAI extends OriginalDisplayJAI
{
    private enum RegionType
    {
        RECTANGLE, OVAL;
    }

    /**
     * Called with a null event at the end of every paintComponent, so implementations must not
     * read the event argument.
     */
    private java.awt.event.ActionListener paintActionListener = null;

    /**
     * Passing null turns the after-paint notification off.
     */
    public void setPaintActionListener(java.awt.event.ActionListener paintActionListener)
    {
        this.paintActionListener = paintActionListener;
    }

    /**
     * The zoom factor applied to the overlay drawing.
     */
    private float zoomLevel = 1.f;

    /**
     * The region is just the source-based Rectangle of the selected region. A
     * null value represents no region at the moment.
     */
    private Rectangle region = null;

    /**
     * The region may have different types such as RECTANGLE and OVAL.
     */
    private RegionType regionType = RegionType.RECTANGLE;

    /**
     * The markers drawn over the image.
     */
    private List<ViewMarker> markers = new ArrayList<ViewMarker>();

    /**
     * Whether to connect the markers with a yellow line or not.
     */
    private boolean connectMarkers;

    // corners of the rubber band rectangle
    private int x1, y1;
    /**
     * Second corner, clamped to the source image bounds by setRubberBandPoint2; together with x1,
     * y1 it may lie on any side, and convertRubberBandToWellFormedRectangle puts the pair in
     * order.
     */
    private int x2, y2;
    /**
     * When true, paintComponent draws the box spanned by the two corners.
     */
    private boolean rubberbanding;

    /**
     * Optional text drawn inside the region box.
     */
    private String regionLabel = null;
    /**
     * When true, the accent colours (yellow links, red rings, green and cyan text, the cyan box)
     * become gray; black, white and dark gray strokes stay as they are.
     */
    private boolean greyOutDrawing;

    /**
     * Here is my custom paintComponent which draws regions/markers as a
     * separate layer of work above the actual image (so as not to change the
     * actual image).
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // The image is painted first so that every overlay stroke lands on top of it.
        super.paintComponent(g);

        // Works on a copy so the hint and stroke changes never reach g; the copy is disposed once
        // the overlay is drawn.
        final Graphics2D g2 = (Graphics2D) g.create();
        RenderingHints renderHints = new RenderingHints(null);
        renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        renderHints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // turn antialiasing on for text and shapes
        g2.setRenderingHints(renderHints);

        // The stroke widens with zoom so lines keep their weight relative to the image: zoomLevel
        // 3 gives a 3-pixel stroke, while 0.5 or 1 gives 1 pixel.
        if (zoomLevel > 1.0f)
        {
            g2.setStroke(new BasicStroke(zoomLevel));
        }
        else
        {
            g2.setStroke(new BasicStroke(1.0f));
        }

        // ------------------------------------------------------------
        // Connect markers
        // ------------------------------------------------------------
        if (connectMarkers)
        {
            // Links consecutive markers in list order, so n markers give n - 1 segments, and fewer
            // than two draw nothing.
            ViewMarker lastMarker = null;
            for (ViewMarker marker : markers)
            {
                if (lastMarker != null)
                {

                    if (this.greyOutDrawing)
                    {
                        g2.setColor(Color.GRAY);
                    }
                    else
                    {
                        g2.setColor(Color.YELLOW);
                    }

                    g2.drawLine(Math.round(lastMarker.getX() * zoomLevel),
                            Math.round(lastMarker.getY() * zoomLevel),
                            Math.round(marker.getX() * zoomLevel),
                            Math.round(marker.getY() * zoomLevel));
                }
                lastMarker = marker;
            }
        }

        // ------------------------------------------------------------
        // Draw cross marks
        // ------------------------------------------------------------
        float percDist = 0.3f; // distance from middle as percent to cover
        // absolute marker radius range in draw of
        // marker
        float percOffset = 0.2f;
        // One bold 12-point font in the component's font family, with metrics taken once and used
        // for all labels.
        g2.setFont(new Font(this.getFont().getFontName(), Font.BOLD, 12));
        FontMetrics fontMetrics = g2.getFontMetrics();
        for (ViewMarker marker : markers)
        {

            // This value is twice the marker radius, that is, the ring's diameter. A marker radius
            // of 10 gives 20, so each arm runs from 0.3*20 = 6 to 0.2*20 = 4 pixels out from the
            // zoomed centre, which leaves an 8-pixel gap across the middle. At zoom 2 a marker at
            // (50, 40) centres on (100, 80), and its left arm spans x 94 to 96.
            float radius = 2.0f * marker.getMarkerRadius();

            g2.setColor(Color.DARK_GRAY);

            // draw the mark from the center slightly to the left (beginning a gap in the middle)
            g2.drawLine(Math.round(marker.getX() * zoomLevel - percDist * radius),
                    Math.round(marker.getY() * zoomLevel),
                    Math.round(marker.getX() * zoomLevel - percOffset * radius),
                    Math.round(marker.getY() * zoomLevel));

            // draw the mark from the center slightly to the right
            g2.drawLine(Math.round(marker.getX() * zoomLevel + percDist * radius),
                    Math.round(marker.getY() * zoomLevel),
                    Math.round(marker.getX() * zoomLevel + percOffset * radius),
                    Math.round(marker.getY() * zoomLevel));

            // draw the mark from the center vertically down
            g2.drawLine(Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel + percDist * radius),
                    Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel + percOffset * radius));

            // draw the mark from the center vertically up
            g2.drawLine(Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel - percDist * radius),
                    Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel - percOffset * radius));

            // white tips at the inner ends of the cross arms
            g2.setColor(Color.WHITE);

            // left arm
            g2.drawLine(Math.round(marker.getX() * zoomLevel - percOffset * radius),
                    Math.round(marker.getY() * zoomLevel),
                    Math.round(marker.getX() * zoomLevel - percOffset * radius) - 1,
                    Math.round(marker.getY() * zoomLevel));

            // right arm
            g2.drawLine(Math.round(marker.getX() * zoomLevel + percOffset * radius),
                    Math.round(marker.getY() * zoomLevel),
                    Math.round(marker.getX() * zoomLevel + percOffset * radius) + 1,
                    Math.round(marker.getY() * zoomLevel));

            // lower arm
            g2.drawLine(Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel + percOffset * radius),
                    Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel + percOffset * radius) + 1);

            // upper arm
            g2.drawLine(Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel - percOffset * radius),
                    Math.round(marker.getX() * zoomLevel),
                    Math.round(marker.getY() * zoomLevel - percOffset * radius) - 1);

            // The black ring sits one pixel outside the coloured ring: with diameter 20 at centre
            // (100, 80) it is drawn at (89, 69) with size 22, and the coloured ring at (90, 70)
            // with size 20.
            g2.setColor(Color.BLACK);
            g2.drawOval(Math.round(marker.getX() * zoomLevel - radius / (float) 2) - 1,
                    Math.round(marker.getY() * zoomLevel - radius / (float) 2) - 1,
                    Math.round(radius) + 2, Math.round(radius) + 2);

            if (this.greyOutDrawing)
            {
                g2.setColor(Color.GRAY);
            }
            else
            {
                g2.setColor(Color.RED);
            }

            g2.drawOval(Math.round(marker.getX() * zoomLevel - radius / (float) 2),
                    Math.round(marker.getY() * zoomLevel - radius / (float) 2),
                    Math.round(radius), Math.round(radius));

            // The label is centred horizontally under the marker, with its baseline one ascent
            // below a point 0.6 diameters under the centre, which puts it just past the ring's
            // edge at 0.5 diameters.
            int strWidth = fontMetrics.stringWidth(marker.getLabel());
            int strHeight = fontMetrics.getAscent();
            drawText(g2, marker.getLabel(),
                    Math.round(marker.getX() * zoomLevel) - strWidth / 2,
                    Math.round(marker.getY() * zoomLevel + 0.6f * radius) + strHeight,
                    this.greyOutDrawing ? Color.GRAY : Color.GREEN);
        }

        // ------------------------------------------------------------
        // Draw Region Box
        // ------------------------------------------------------------
        if (region != null)
        {

            // Uses the same black-then-coloured pairing as the marker rings: a black frame one
            // pixel larger on each side sits behind the cyan region box.
            g2.setColor(Color.BLACK);
            g2.drawRect(Math.round(region.x * zoomLevel) - 1,
                    Math.round(region.y * zoomLevel) - 1,
                    Math.round(region.width * zoomLevel) + 2,
                    Math.round(region.height * zoomLevel) + 2);
            if (this.greyOutDrawing)
            {
                g2.setColor(Color.GRAY);
            }
            else
            {
                g2.setColor(Color.CYAN);
            }

            g2.drawRect(Math.round(region.x * zoomLevel), Math.round(region.y * zoomLevel),
                    Math.round(region.width * zoomLevel), Math.round(region.height * zoomLevel));

            if (regionLabel != null)
            {
                final int P_X = 5;
                final int P_Y = 5;
                int strWidth = fontMetrics.stringWidth(regionLabel);
                int strHeight = fontMetrics.getAscent();

                // don't draw label on right side if it isn't large enough
                boolean okToRight = true;
                // The right-hand copies need room for two labels plus padding, so this fails when
                // the zoomed width is below 2*strWidth + 10. With zoom 1, region x 0 and a
                // 40-pixel label, width 100 gives 45 < 55, so the top-right and bottom-left copies
                // are drawn; width 80 gives 45 >= 35, so they are skipped.
                if (region.x * zoomLevel + P_X + strWidth >= (region.x + region.width) * zoomLevel - strWidth - P_X)
                {
                    okToRight = false;
                }

                // The top-left copy is drawn whenever a label is set, inset 5 pixels, with its
                // baseline one ascent below the top edge.
                drawText(g2, regionLabel, Math.round(region.x * zoomLevel) + P_X,
                        Math.round(region.y * zoomLevel) + strHeight + P_Y,
                        this.greyOutDrawing ? Color.GRAY : Color.CYAN);
                if (okToRight == true)
                {
                    drawText(g2, regionLabel, Math.round((region.x + region.width) * zoomLevel) - strWidth - P_X,
                            Math.round(region.y * zoomLevel) + strHeight + P_Y,
                            this.greyOutDrawing ? Color.GRAY : Color.CYAN);
                    drawText(g2, regionLabel, Math.round(region.x * zoomLevel) + P_X,
                            Math.round((region.y + region.height) * zoomLevel) - P_Y,
                            this.greyOutDrawing ? Color.GRAY : Color.CYAN);
                }
                // only draw the bottom-right label if it starts right of the region's left edge
                if (Math.round((region.x + region.width) * zoomLevel) - strWidth - P_X
                        > Math.round(region.x * zoomLevel))
                {

                    // This is checked apart from okToRight, so a bottom-right copy can appear when
                    // the other two are skipped: width 80 with a 40-pixel label gives 80 - 45 = 35
                    // > 0, so the top-left and bottom-right copies both show.
                    drawText(g2, regionLabel, Math.round((region.x + region.width) * zoomLevel) - strWidth - P_X,
                            Math.round((region.y + region.height) * zoomLevel) - P_Y,
                            this.greyOutDrawing ? Color.GRAY : Color.CYAN);
                }
            }
        }

        // ------------------------------------------------------------
        // Draw Rubberband box for user
        // ------------------------------------------------------------
        // process if user has points set for rubberbanding still
        g2.setStroke(new BasicStroke(1.0f));
        // The rubber band is drawn after the stroke is reset to 1 pixel, at its stored coordinates
        // with no zoom scaling, as a white box on a black frame.
        if (rubberbanding)
        {
            Rectangle rubberBand = this.convertRubberBandToWellFormedRectangle();
            g2.setColor(Color.BLACK);
            g2.drawRect(rubberBand.x - 1, rubberBand.y - 1, rubberBand.width + 2, rubberBand.height + 2);
            g2.setColor(Color.WHITE);
            g2.drawRect(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
        }
        g2.dispose();

        if (paintActionListener != null)
        {
            // Fires on every repaint, after the overlay is complete and the copy is disposed.
            paintActionListener.actionPerformed(null);
        }

    }

    public MyDisplayJAI()
    {
        super();
    }

    public MyDisplayJAI(PlanarImage im)
    {
        super(im);
    }

    /**
     * The value is only stored; it takes effect on the next paint, scaling all marker and region
     * coordinates and widening the stroke above 1.
     */
    public void setZoomLevel(float zoomLevel)
    {
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel()
    {
        return zoomLevel;
    }

    /**
     * The rectangle is in source units and is kept by reference; passing null hides the box, but
     * unlike clearRegion it keeps regionLabel.
     */
    public void setRegion(Rectangle region)
    {
        this.region = region;
    }

    public void clearRegion()
    {
        this.region = null;
        this.regionLabel = null;
    }

    public void setRegionToRectangularType()
    {
        regionType = RegionType.RECTANGLE;
    }

    public void setRegionToOvalType()
    {
        regionType = RegionType.OVAL;
    }

    /**
     * Returns the live list, so changes the caller makes show up on the next paint.
     */
    public List<ViewMarker> getMarkers()
    {
        return markers;
    }

    public void setMarkers(List<ViewMarker> markers)
    {
        // Stores the caller's list itself; it must be non-null, because paintComponent,
        // clearMarkers and addMarker use it directly.
        this.markers = markers;
    }

    public void clearMarkers()
    {
        // Empties the list in place, which is also the caller's own list if it came from
        // setMarkers.
        this.markers.clear();
    }

    public void addMarker(ViewMarker marker)
    {
        this.markers.add(marker);
    }

    public boolean isConnectMarkers()
    {
        return connectMarkers;
    }

    public void setConnectMarkers(boolean connectMarkers)
    {
        this.connectMarkers = connectMarkers;
    }

    public Point getRubberBandPoint1()
    {
        // Returns a new Point on each call, so changing it does not move the stored corner.
        Point ret = new Point();
        ret.setLocation(this.x1, this.y1);
        return ret;
    }

    /**
     * Stores the anchor corner as given, with no clamping and no repaint.
     */
    public void setRubberBandPoint1(int rubberBandX1, int rubberBandY1)
    {
        this.x1 = rubberBandX1;
        this.y1 = rubberBandY1;
    }

    public Point getRubberBandPoint2()
    {
        Point ret = new Point();
        ret.setLocation(this.x2, this.y2);
        return ret;
    }

    public void setRubberBandPoint2(int rubberBandX2, int rubberBandY2)
    {
        // Clamps to 0..width and 0..height of the source image, both ends included: on a 640x480
        // image, (-5, 500) is stored as (0, 480).
        int maxX = this.getSource().getWidth();
        int maxY = this.getSource().getHeight();

        // clamp the point to the source image bounds
        if (rubberBandX2 < 0)
        {
            rubberBandX2 = 0;
        }
        else if (rubberBandX2 > maxX)
        {
            rubberBandX2 = maxX;
        }
        if (rubberBandY2 < 0)
        {
            rubberBandY2 = 0;
        }
        else if (rubberBandY2 > maxY)
        {
            rubberBandY2 = maxY;
        }

        // enter the point
        this.x2 = rubberBandX2;
        this.y2 = rubberBandY2;

        // show the final result
        this.repaint();
    }

    public Rectangle convertRubberBandToWellFormedRectangle()
    {
        int x, y;
        int width, height;

        // Orders each axis so the result has a non-negative size: corners (50, 30) and (10, 70)
        // give x 10, y 30, width 40 and height 40, and equal coordinates give a size of zero.
        if (x1 < x2)
        {
            x = x1;
            width = x2 - x1;
        }
        else
        {
            x = x2;
            width = x1 - x2;
        }

        if (y1 < y2)
        {
            y = y1;
            height = y2 - y1;
        }
        else
        {
            y = y2;
            height = y1 - y2;
        }

        return new Rectangle(x, y, width, height);
    }

    public boolean isRubberbanding()
    {
        return rubberbanding;
    }

    public void setRubberbanding(boolean rubberbanding)
    {
        this.rubberbanding = rubberbanding;

        // Only switching off repaints, which erases the box; switching on waits for the next
        // repaint, such as the one setRubberBandPoint2 requests.
        if (rubberbanding == false)
        {
            this.repaint();
        }
    }

    public String getRegionLabel()
    {
        return regionLabel;
    }

    public void setRegionLabel(String regionLabel)
    {
        this.regionLabel = regionLabel;

    }

    /**
     * Draws the string in black at four diagonal one-pixel offsets, then in the given colour on
     * top, giving a dark outline that keeps the text readable over any image.
     */
    private void drawText(Graphics2D g2, String str, int x, int y, Color color)
    {
        // draw a black outline, then the text in the given color
        g2.setColor(Color.BLACK);
        g2.drawString(str, x + 1, y + 1);
        g2.drawString(str, x + 1, y - 1);
        g2.drawString(str, x - 1, y + 1);
        g2.drawString(str, x - 1, y - 1);
        g2.setColor(color);
        g2.drawString(str, x, y);
    }

    public boolean isGreyOutDrawing()
    {
        return greyOutDrawing;
    }

    public void setGreyOutDrawing(boolean greyOutDrawing)
    {
        // Takes effect on the next paint; no repaint is requested here.
        this.greyOutDrawing = greyOutDrawing;
    }

}
