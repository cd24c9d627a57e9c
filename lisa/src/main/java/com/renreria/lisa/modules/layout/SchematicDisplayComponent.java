package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.swing.JComponent;

/**
 * Draws a schematic image of a Layout object with the specified region and place markers.
 * A mouse listener is provided to select Regions and Places.
 * In edit mode, region and place markers can be dragged; listeners are notified of the move.
 */
public class SchematicDisplayComponent extends JComponent implements MouseListener, MouseMotionListener {
    /**
     * Used both for drawing markers and for hit-testing them, so changing it changes both.
     */
    private static int MARKER_RADIUS = 12;

    private static final Color PLACEHOLDER_MARKER_COLOR = Color.BLACK;
    private static final Color PLACEHOLDER_IN_ACQUIRE_ORDER_COLOR = Color.RED;
    private static final Color PLACEHOLDER_MARKER_SELECT_HIGHLIGHT_COLOR = Color.GREEN;
    private static final Color REGION_MARKER_COLOR = Color.YELLOW;
    private static final Color REGION_MARKER_SELECT_HIGHLIGHT_COLOR = Color.GREEN;

    private Font font;
    private Font placeholderFont;
    private FontMetrics fontMetrics;

    /**
     * Size of the panel at the last rescale. Negative values force a rescale on the next paint.
     */
    int previousWidth = 0;
    int previousHeight = 0;

    private BufferedImage scaledBufferedImage = null;

    private int schematicX = 0;
    private int schematicY = 0;
    private Layout layoutObject = null;
    private LayoutService layoutService;
    private String noSchematicLabel = null;
    private String selectedPlaceholderName;

    private String acquireOrder = null;
    /**
     * Held by reference, so changes the caller makes to the array show on the next paint.
     */
    private Placeholder[] orderOfPlaces;

    private String selectedRegionName = null;
    private String hoverRegionName = null;

    //  Sometimes we are in a rearrangement mode during which the placements can be moved.
    private boolean editMode;

    //  User code can listen for mouse clicks or drags on the schematic components, such as
    //  the placement and region icons.
    private transient ArrayList<SchematicEventListener> schematicEventListenerList;

    //  Support for drag-and-drop.
    private String draggedMarkerName = null;
    private boolean draggingRegion = false;
    /**
     * Offset from the cursor to the marker center, captured when the button is pressed.
     */
    private int dragX;
    private int dragY;
    private BufferedImage imageOverride = null;

    public SchematicDisplayComponent() {
        super();
        
        this.addMouseListener(this);
        this.addMouseMotionListener(this);

        this.font = new Font("Dialog", Font.BOLD, 16);
        this.fontMetrics = this.getFontMetrics(font);
    }

    /**
     * Paints the schematic image scaled to fit the screen and draws placements based on layout.
     * Caches the scaled image the first time painted and then reuses it until the size of the
     * window changes.
     *
     * @param g Swing injected graphics canvas.
     */
    @Override
    public void paintComponent(Graphics g) {
        // Works on a copy of the graphics, so the hints, strokes and fonts set below do not carry
        // over to other Swing painting.
        Graphics2D g2 = (Graphics2D)g.create();
        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHints(hints);

        //  If the image has not been scaled to fit the current window
        //  or if it's stale because the window was resized, scale it.
        int w = getWidth();
        int h = getHeight();

        // The image may not cover the panel, so the whole area is cleared first.
        g2.setColor(getBackground());
        g2.fillRect(0, 0, w, h);

        // The scaled image is rebuilt only when the panel size differs from the size last seen.
        // Setters force a rebuild by storing negative sizes, which getWidth and getHeight never
        // return.
        if (w != previousWidth || h != previousHeight) {
            try {
                generateBufferedImageToFit(w, h);
            } catch (ApplicationException ex) {
                // The size is still recorded below after a failure, so a failing scale is not
                // retried on every paint.
                Application.getInstance().requestApplicationShutdown(ex);
            }

            previousWidth = w;
            previousHeight = h;
        }
        
        //  We need the image height and width so we can scale the region and place coordinates.
        int imageWidth = 1;
        int imageHeight = 1;

        if (this.scaledBufferedImage != null) {
            imageWidth = scaledBufferedImage.getWidth();
            imageHeight = scaledBufferedImage.getHeight();

            // Centers the image. Any odd leftover pixel goes to the right and bottom. Example: a
            // 500 px panel and a 400 px image give schematicX = 50. The mouse code reads the same
            // fields, so hit tests line up with what was drawn.
            schematicX = (w - imageWidth) / 2;
            schematicY = (h - imageHeight) / 2;
            g2.drawImage(scaledBufferedImage, schematicX, schematicY, null);
        }
        else {
            // Without an image, normalized coordinates are spread over the whole panel.
            // MouseHelper uses the same fallback.
            imageWidth = w;
            imageHeight = h;

            if (noSchematicLabel != null) {
                g2.setColor(Color.WHITE);

                FontMetrics fm = g2.getFontMetrics();
                int sw = fm.stringWidth(this.noSchematicLabel);
                int dh = fm.getAscent();
                // The baseline sits half the ascent above the panel center, so the text is only
                // roughly centered.
                g2.drawString(noSchematicLabel, (this.getWidth() - sw) / 2, (this.getHeight() - dh) / 2);
            }
        }

        //  Markers are only drawn when a layout is selected.
        if (this.layoutObject == null) {
            // The background and the no-schematic label have already been drawn at this point.
            g2.dispose();
            return;
        }

        //  Now draw the placements and regions.
        //  If no schematic image is available, the width and height are the panel dimensions.
        //  If a schematic image is available, it is the scaled image height and width
        //  that must be used.
            //  Draw the region markers.
            if (layoutObject.getRegionNames() != null) {
                for (String regionName : layoutObject.getRegionNames()) {
                    Region region = null;
                    
                    try {
                        region = layoutObject.getRegion(regionName);
                    } catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }

                    //  Region positions are normalized to the bounding rectangle.
                    double left = region.getSchematicLocationX();
                    double top = region.getSchematicLocationY();

                    //  Region positions must be made relative to the schematic image.
                    int regionx = (int)Math.round(schematicX + left * imageWidth);
                    int regiony = (int)Math.round(schematicY + top * imageHeight);

                    g2.setStroke(new BasicStroke(2));
                    g2.setColor(Color.BLACK);
                    // A black ring with a yellow ring one pixel inside it. The yellow stays
                    // visible on light or dark backgrounds.
                    g2.drawOval(regionx - MARKER_RADIUS, regiony - MARKER_RADIUS, 2*MARKER_RADIUS, 2*MARKER_RADIUS);

                    g2.setColor(REGION_MARKER_COLOR);
                    g2.drawOval(regionx - MARKER_RADIUS + 1, regiony - MARKER_RADIUS + 1, 2*MARKER_RADIUS - 2, 2*MARKER_RADIUS - 2);

                    // Green is drawn over the same inner ring, so a selected region shows green
                    // instead of yellow.
                    if (selectedRegionName != null && selectedRegionName.equals(regionName)) {
                        g2.setColor(REGION_MARKER_SELECT_HIGHLIGHT_COLOR);
                        g2.drawOval(regionx - MARKER_RADIUS + 1, regiony - MARKER_RADIUS + 1, 2*MARKER_RADIUS - 2, 2*MARKER_RADIUS - 2);
                    }
                }
            }

            //  Go through the placements and draw the placements on top of the regions.
            for (String placeholderName : layoutObject.getPlaceholderNames()) {

                Placeholder placement = null;
                
                try {
                    placement = layoutObject.getPlaceholder(placeholderName);
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }

                // Without an orderOfPlaces array, every placement gets its acquire order as a
                // label, so the plain circle branch below is not reached.
                String numberString = Integer.toString(placement.getAcquireOrder());
                if(numberString==null) numberString="";
                boolean isSelectedPlace = false;
                // If point set was used instead of points. show the points in order.
                if (orderOfPlaces != null) {
                    for (int i=0; i<orderOfPlaces.length; i++) {
                        if (placement.equals(orderOfPlaces[i])){
                            numberString = "" + i;
                            isSelectedPlace = true;
                        }
                    }
                    if (!isSelectedPlace) {
                        numberString = "";
                    }
                }
                double locationX = placement.getSchematicLocationX();
                double locationY = placement.getSchematicLocationY();

                //  Placements are normalized to the bounding rectangle.

                //  Placements positions must be made relative to the schematic image.
                int placex = (int)Math.round(schematicX + locationX * imageWidth);
                int placey = (int)Math.round(schematicY + locationY * imageHeight);

                double adjustedX = -1;
                double adjustedY = -1;

                int regionx = 0;
                int regiony = 0;

                Region region = null;
                try {
                    region = placement.getRegionName() == null ? null : layoutObject.getRegion(placement.getRegionName());
                } catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
                if (region != null) {
                    double left = region.getSchematicLocationX();
                    double top = region.getSchematicLocationY();
                        //  Region positions must be made relative to the schematic image.
                    regionx = (int)Math.round(schematicX + left * imageWidth);
                    regiony = (int)Math.round(schematicY + top * imageHeight);
                }

                //  Connect the placement to its region marker.
                if (region != null) {
                    // The connecting line is drawn before the label, so the label sits on top of
                    // it.
                    g2.setStroke(new BasicStroke(3));
                    g2.setColor(REGION_MARKER_COLOR);
                    g2.drawLine(placex, placey, regionx, regiony);
                }

                placeholderFont = new Font("Display", Font.BOLD, 18);

                if (!numberString.equals("")) {
                    int drawX = placex - 6;
                    int drawY = placey + 8;

                    g2.setStroke(new BasicStroke(3));
                    g2.setFont(placeholderFont);
                    // White copies at the four diagonal one-pixel offsets form a halo behind the
                    // colored digits, keeping them readable over the image. The halo must be drawn
                    // before the final text.
                    g2.setColor(Color.WHITE);
                    g2.drawString(numberString, 1 + Math.round(drawX), 1 + Math.round(drawY));
                    g2.drawString(numberString, -1 + Math.round(drawX), -1 + Math.round(drawY));
                    g2.drawString(numberString, 1 + Math.round(drawX), -1 + Math.round(drawY));
                    g2.drawString(numberString, -1 + Math.round(drawX), 1 + Math.round(drawY));

                    // Precedence: the selected placement is green, then members of orderOfPlaces
                    // are red, and the rest are black.
                    if (selectedPlaceholderName != null && selectedPlaceholderName.equals(placeholderName)) {
                        g2.setColor(PLACEHOLDER_MARKER_SELECT_HIGHLIGHT_COLOR);
                    } else if (isSelectedPlace) {
                        g2.setColor(PLACEHOLDER_IN_ACQUIRE_ORDER_COLOR);
                    } else {
                        g2.setColor(PLACEHOLDER_MARKER_COLOR);
                    }

                    g2.drawString(numberString, Math.round(drawX), Math.round(drawY));

                } else {
                    g2.setStroke(new BasicStroke(1));
                    // Reached only for placements left without a label because they are not in
                    // orderOfPlaces.
                    g2.drawOval(placex - MARKER_RADIUS, placey - MARKER_RADIUS, 2*MARKER_RADIUS, 2*MARKER_RADIUS);

                    g2.setColor(PLACEHOLDER_MARKER_COLOR);
                    g2.drawOval(placex - MARKER_RADIUS + 1, placey - MARKER_RADIUS + 1, 2*MARKER_RADIUS - 2, 2*MARKER_RADIUS - 2);

                    // With a radius of 12 this is a 3 px inner dot.
                    int ir = MARKER_RADIUS / 4;
                    g2.drawOval(placex - ir, placey - ir, 2*ir, 2*ir);
                }
            }
            g2.dispose();
    }

    /**
     * Returns layout object.
     *
     * @return Layout object.
     */
    public Layout getLayoutObject() {
        return this.layoutObject;
    }

    /**
     * Sets layout object.
     *
     * @param layout Layout object.
     */
    public void setLayoutObject(Layout layout) throws ApplicationException {
        // Selection names are kept. Only the image cache is invalidated.
        this.layoutObject = layout;

        //  Resetting the width and height intermediates forces a resize.
        previousWidth = -1;
        previousHeight = -1;

        this.repaint();
    }
    
    /**
     * Method for injecting the LayoutService into the canvas.
     *
     * @param layoutService Layout service object.
     */
    public void setLayoutService(LayoutService layoutService) {
        this.layoutService = layoutService;
    }

    /**
     * Retrieve the no-schematic-available label.
     * 
     * @return The label.
     */
    public String getNoSchematicLabel() {
        return this.noSchematicLabel;
    }

    /**
     * Sets the no-schematic-available label. If no schematic is available, this string
     * is drawn instead.
     *
     * @param label Label to draw when no schematic is available.
     */
    public void setNoSchematicLabel(String label) {
        this.noSchematicLabel = label;
    }

    /**
     * Returns the name of the placement displayed as selected.
     *
     * @return Selected placement name.
     */
    public String getSelectedPlaceholderName() {
        return this.selectedPlaceholderName;
    }

    /**
     * Leaves orderOfPlaces unchanged. Selecting a placement also selects its region. A null name
     * clears the placement selection but keeps the region.
     */
    public void setSelectedPlaceholderName(String placeholderName, String acquireOrder) throws ApplicationException{
        if (this.layoutObject == null) {
            return;
        }
        this.selectedPlaceholderName = placeholderName;

        if (placeholderName != null) {
            Placeholder placeholder = this.layoutObject.getPlaceholder(placeholderName);
            if (placeholder == null) {
                throw new ApplicationException("Error 191: Selected placeholder name is not part of the current layout.");
            }
            this.selectedRegionName = placeholder.getRegionName();
        }
        this.acquireOrder = acquireOrder;

        this.repaint();
    }
    
    /**
     * Also drops orderOfPlaces. Its entries are nulled first, and that array is the one the caller
     * passed to the array overload.
     */
    public void setSelectedPlaceholderName(String placeholderName) throws ApplicationException{
        if (this.layoutObject == null) {
            return;
        }
        this.selectedPlaceholderName = placeholderName;

        if (placeholderName != null) {
            Placeholder placeholder = this.layoutObject.getPlaceholder(placeholderName);
            if (placeholder == null) {
                throw new ApplicationException("Error 191: Selected placeholder name is not part of the current layout.");
            }
            this.selectedRegionName = placeholder.getRegionName();
        }
        if (orderOfPlaces != null){
            for (int i=0; i<orderOfPlaces.length; i++){
                orderOfPlaces[i] = null;
            }
            orderOfPlaces = null;
        }
        this.repaint();
    }
    
    /**
     * Clears acquireOrder and keeps the caller's array itself, not a copy.
     */
    public void setSelectedPlaceholderName(String placeholderName, Placeholder[] orderOfPlaces) throws ApplicationException {
        if (this.layoutObject == null) {
            return;
        }
        this.selectedPlaceholderName = placeholderName;
        
        if (placeholderName != null) {
            Placeholder placeholder = this.layoutObject.getPlaceholder(placeholderName);
            if (placeholder == null) {
                throw new ApplicationException("Error 191: Selected placeholder name is not part of the current layout.");
            }
            this.selectedRegionName = placeholder.getRegionName();
        }
        
        this.acquireOrder = null;
        this.orderOfPlaces = orderOfPlaces;
        
        this.repaint();
    }

    /**
     * Marks the designated region as selected.
     *
     * @param regionName Region to be displayed as selected.
     *
     * @throws ApplicationException
     */
    public void setSelectedRegionName(String regionName) throws ApplicationException {
        // Like the other selection setters, this does nothing while no layout is set.
        if (this.layoutObject == null) {
            return;
        }
        // A null name clears both the region and the placement selection.
        if (regionName == null){
            this.selectedRegionName = null;
            this.selectedPlaceholderName = null;
            this.repaint();
            return;
        }
        Region region = this.layoutObject.getRegion(regionName);
        if (region == null) {
            throw new ApplicationException("Error 191: Indicated region is not part of the selected layout.");
        }

        //  If the region name is changing, change the placement name to match.
        if (!regionName.equals(this.selectedRegionName)) {
            this.selectedRegionName = regionName;

            //  Go through the placements and select the one in the region with the lowest
            //  assigned acquisition order or, failing that, just the first one.
            String firstPL = null;
            // Orders below 1 count as unassigned, and only orders from 1 to 998 can win. Ties keep
            // the earlier placement in name order because the test is strict.
            int minAcquireOrder = 999;
            for (String placeholderName : this.layoutObject.getPlaceholderNames()) {
                Placeholder placeholder = this.layoutObject.getPlaceholder(placeholderName);
                if (placeholder.getRegionName() == null){
                    continue;
                } 
                else if (placeholder.getRegionName().equals(regionName)) {
                    if (firstPL == null) {
                        firstPL = placeholderName;
                    }

                    //  Does this placement have the lowest acquisition order that is assigned?
                    if (placeholder.getAcquireOrder() >= 1 && placeholder.getAcquireOrder() < minAcquireOrder) {
                        minAcquireOrder = placeholder.getAcquireOrder();
                        firstPL = placeholderName;
                    }
                }
            }
        
            // In edit mode a region without placements is allowed and leaves no placement
            // selected. Outside edit mode it is an error.
            if (!editMode && firstPL == null){
                throw new ApplicationException("Error 191: Did not find a placeholder for the region.");
            }
            selectedPlaceholderName = firstPL;
        }

        //  Mark the region and placements as selected.
        this.repaint();
    }

    /**
     * Returns the currently selected region.
     *
     * @return Selected region.
     */
    public String getSelectedRegionName() {
        return this.selectedRegionName;
    }

    /**
     * Returns true if image is in edit mode so that markers can be dragged.
     *
     * @return Edit mode.
     */
    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Sets edit mode so that markers can be dragged.
     *
     * @param edit True for edit mode.
     */
    public void setEditMode(boolean edit) {
        this.editMode = edit;
    }

    /**
     * Scales the layout schematic (or the override image, if set) to fit the given
     * display area and caches the result in scaledBufferedImage.
     */
    private void generateBufferedImageToFit(int width, int height) throws ApplicationException {

        // A null layout drops the cached image, so nothing stale is drawn.
        if (layoutObject == null) {
            //  Clear image intermediate so that it does not stay cached in the case
            //  that the layout is set to none.
            scaledBufferedImage = null;

            return;
        }

        //  We must have injected the layout service to get schematics.
        if (this.layoutService == null) {
            throw new ApplicationException("Error 192: The layout service was not injected into the SchematicDisplayComponent.");
        }

        BufferedImage image = null;

        //  If we are supposed to display the override image, we will use that until it is cleared.
        if (imageOverride == null) {
            // An override image takes precedence over the service's schematic until it is cleared.
            image = layoutService.getLayoutSchematic(layoutObject.getTypeName());
        } else {
            image = imageOverride;
        }

        if (image == null) {
            scaledBufferedImage = null;

            return;
        }

        //  Obtain the image's original width and height in pixels.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        //  Find the scale factor. If it is 1.0, we don't need to do a scale.
        float scaleFactor = 1.0f;

        // Compares aspect ratios by cross-multiplying ints instead of dividing. The axis that
        // fills up first sets one factor for both axes, so the image keeps its shape. Example: an
        // 800x600 image in a 400x400 area gives 320000 vs 240000, so the else branch picks 400/800
        // = 0.5 and yields 400x300. The products stay exact only while each fits in an int.
        if (imageWidth*height < imageHeight*width) {
            scaleFactor = (float)height / imageHeight;
        } else {
            scaleFactor = (float)width / imageWidth;
        }
        // At exactly 1.0 the source image is cached as is, with no copy. The cached size is set to
        // the image's own size here, so a later paint whose panel differs from it in either axis
        // rescales again.
        if (scaleFactor == 1.0f) {
            previousWidth = imageWidth;
            previousHeight = imageHeight;
            scaledBufferedImage = image;

            return;
        }

        //  Scale is necessary, try to perform it.
        ParameterBlock params = new ParameterBlock();
        params.addSource(image);
        // JAI "scale" takes x and y factors, then x and y translations. Zero translation keeps the
        // result at the origin, and paint positions it.
        params.add(scaleFactor);               // The xScale
        params.add(scaleFactor);               // The yScale
        params.add(0.0f);                      // The xTrans
        params.add(0.0f);                      // The yTrans
        params.add(new InterpolationBilinear(8));

        // Renders the scaled result into a BufferedImage that paint can draw directly.
        this.scaledBufferedImage = JAI.create("scale", params).getAsBufferedImage();
    }

    /**
     * Adds a ScheamticEventListener to the schematic display panel.
     * 
     * @param listener Event listener.
     */
    public synchronized void addSchematicEventListener(SchematicEventListener listener) {
        // The list is created lazily and guarded by this object's lock, the same lock the fire
        // methods take.
        if (this.schematicEventListenerList == null) {
            this.schematicEventListenerList = new ArrayList<SchematicEventListener>();
        }

        this.schematicEventListenerList.add(listener);
    }

    /**
     * Removes a ScheamticEventListener to the schematic display panel. The listener
     * will no longer be able to respond to events.
     * 
     * @param listener Event listener.
     */
    public synchronized void removeSchematicEventListener(SchematicEventListener listener) {
        if (this.schematicEventListenerList != null) {
            this.schematicEventListenerList.remove(listener);
        }
    }

    /**
     * Notifies SchematicEventListener objects that a click occurred over a location.
     * 
     * @param layout Layout for which coordinate was defined.
     * @param isRegion True if a region rahter than a placement was clicked.
     * @param locationName Name of the location.
     * 
     * @throws ApplicationException If user code raises exceptions.
     */
    private void fireSchematicEventListenerLocationClicked(Layout layout, boolean isRegion, String locationName) throws ApplicationException {
        ArrayList<SchematicEventListener> slist;
        
        synchronized (this) {
            if (this.schematicEventListenerList == null) {
                return;
            }

            //  Walk through a copy in case the listeners add or remove themselves.
            slist = (ArrayList<SchematicEventListener>)this.schematicEventListenerList.clone();
        }

        for (int i = 0; i < slist.size(); i++) {
            slist.get(i).locationClicked(layout, isRegion, locationName);
        }
    }

    /**
     * Notifies SchematicEventListener objects that a location was moved.
     * 
     * @param layout Layout for which coordinate was defined.
     * @param isRegion True if a region rahter than a placement was moved.
     * @param locationName Name of the location.
     * 
     * @throws ApplicationException If user code raises exceptions.
     */
    private void fireSchematicEventListenerLocationMoved(Layout layout, boolean isRegion, String locationName) throws ApplicationException {
        ArrayList<SchematicEventListener> slist;
        
        synchronized (this) {
            if (this.schematicEventListenerList == null) {
                return;
            }

            //  Walk through a copy in case the listeners add or remove themselves.
            slist = (ArrayList<SchematicEventListener>)this.schematicEventListenerList.clone();
        }

        for (int i = 0; i < slist.size(); i++) {
            slist.get(i).locationMoved(layout, isRegion, locationName);
        }
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }


    @Override
    public void mousePressed(MouseEvent me) {
        if (this.layoutObject == null) {
            return;
        }

        //  Check if the mouse cursor is over a region or placement. If it is and edit
        //  mode is enabled, mark it for dragging.
        MouseHelper mh = null;
        
        try {
            mh = new MouseHelper(me.getX(), me.getY());
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }

        // When both a region and a placement are under the cursor, the region wins. Outside edit
        // mode a press starts no drag.
        if (mh.overRegionMarker) {
            if (editMode) {
                draggedMarkerName = mh.mouseOverRegionMarkerName;
                // Stores the offset so the marker keeps its position relative to the cursor
                // instead of jumping. Example: a marker at 200 pressed at 205 gives dragX = -5,
                // and moving to 300 puts the center at 295.
                this.dragX = mh.regionX - mh.mouseX;
                this.dragY = mh.regionY - mh.mouseY;
                draggingRegion = true;
            }
        }
        else if (mh.overPlacementMarker) {
            if (editMode) {
                draggedMarkerName = mh.mouseOverPlacementMarkerName;
                this.dragX = mh.placementX - mh.mouseX;
                this.dragY = mh.placementY - mh.mouseY;
                draggingRegion = false;
            }
        }
    }



    @Override
    public void mouseReleased(MouseEvent me) {
        if (this.layoutObject == null) {
            return;
        }

        MouseHelper mh = null;
        
        try {
        mh = new MouseHelper(me.getX(), me.getY());

        //  If we are dragging a marker when the button is released, report the move.
        if (draggedMarkerName != null) {
            // Reselects the region before notifying, so listeners see the placement chosen for it.
            if (draggingRegion) {
                this.setSelectedRegionName(draggedMarkerName);
            }
            // Listeners learn of a drag only on release. mouseDragged only repaints.
            this.fireSchematicEventListenerLocationMoved(this.layoutObject, draggingRegion, draggedMarkerName);
            //  A move also counts as a click on the selected placement.
            if (selectedPlaceholderName != null) {
                this.fireSchematicEventListenerLocationClicked(this.layoutObject, false, selectedPlaceholderName);
            }
        }
        else if (mh.overPlacementMarker || mh.overRegionMarker) {
            if(mh.overRegionMarker){
                this.setSelectedRegionName(mh.mouseOverRegionMarkerName);
                this.fireSchematicEventListenerLocationClicked(this.layoutObject, true, mh.mouseOverRegionMarkerName);
                // Also reports the placement picked by setSelectedRegionName, which can be null in
                // edit mode.
                this.fireSchematicEventListenerLocationClicked(this.layoutObject, false, this.selectedPlaceholderName);
            }
            else{
                this.fireSchematicEventListenerLocationClicked(this.layoutObject, false, mh.mouseOverPlacementMarkerName);
            }
        } 
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }
        
        // Cleared even after a failure, so no drag outlives the release.
        draggedMarkerName = null;
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        //  If mouse is down over a marker and dragging is enabled, then drag the marker with the cursor.
        if (draggedMarkerName == null) {
            return;
        }

        MouseHelper mh = null;
        Placeholder placeholder = null;
        Region region=null;
        try {
            mh = new MouseHelper(me.getX(), me.getY());
            if (draggingRegion) {
                region = this.layoutObject.getRegion(draggedMarkerName);
            } else {
                placeholder = this.layoutObject.getPlaceholder(draggedMarkerName);
            }
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }

        //  Dragging uses the normalized coordinates, so we must convert the mouse
        //  coord to normalized coords while maintaining the relative drag offset.
        double normalizedX = mh.normalizeX(mh.mouseX + dragX);
        double normalizedY = mh.normalizeY(mh.mouseY + dragY);

        if (draggingRegion) {
            region.setSchematicLocationX(normalizedX);
            region.setSchematicLocationY(normalizedY);
        } else {
            placeholder.setSchematicLocationX(normalizedX);
            placeholder.setSchematicLocationY(normalizedY);
        }

        //  Recompute positions.
        repaint();
    }



    @Override
    public void mouseMoved(MouseEvent me) {
        if (layoutObject == null) {
            return;
        }

        MouseHelper mh = null;
        
        try {
            mh = new MouseHelper(me.getX(), me.getY());
        } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
        }

        if (mh.overRegionMarker) {
            if (draggedMarkerName == null) {
                //  Display region label tooltip.
                this.setToolTipText(mh.regionMouseIsOver.getLocalizedLabel());

                if (!mh.mouseOverRegionMarkerName.equals(hoverRegionName)) {
                    //  Remember the region marker the mouse is hovering.
                    hoverRegionName = mh.mouseOverRegionMarkerName;
                    repaint();
                }
            }
        } else {
            if (hoverRegionName != null) {
                //  Clear the hover state.
                hoverRegionName = null;
                repaint();
            }

            //  Only placements of the selected region are detected under the mouse.
            if (mh.overPlacementMarker) {
                if (draggedMarkerName == null) {
                    //  Display placement label tooltip.
                    this.setToolTipText(mh.placeMouseIsOver.getLocalizedLabel());
                }
            } else {
                this.setToolTipText(null);
            }
        }
    }


    /**
     * Hit-tests one cursor position against the same geometry paint uses. When markers overlap,
     * the last one checked wins. Points exactly on the radius do not count.
     */
    private class MouseHelper {
        int mouseX, mouseY;
        int imageWidth, imageHeight;

        boolean overPlacementMarker = false;
        boolean overRegionMarker = false;
        public String mouseOverPlacementMarkerName = null;
        public String mouseOverRegionMarkerName = null;
        public Placeholder placeMouseIsOver = null;
        public Region regionMouseIsOver = null;
        public int placementX = 0;
        public int regionX = 0;
        public int placementY = 0;
        public int regionY = 0;

        public MouseHelper(int mx, int my) throws ApplicationException {
            mouseX = mx;
            mouseY = my;

            if (scaledBufferedImage != null) {
                imageWidth = scaledBufferedImage.getWidth();
                imageHeight = scaledBufferedImage.getHeight();
            } else {
                imageWidth = getWidth();
                imageHeight = getHeight();
            }

            //  Check if one of the visible placement markers is under the mouse.
            for (String placeholderName : layoutObject.getPlaceholderNames()) {
                Placeholder placeholder = layoutObject.getPlaceholder(placeholderName);

                //  Only check for mouse overlap if the placement is part of the selected region.
                if (placeholder.getRegionName() != null && placeholder.getRegionName().equals(selectedRegionName)) {

                    //  Get the position of the placement and convert the coordinates to the
                    //  image coordinate system.
                    double placex = schematicX + placeholder.getSchematicLocationX() * imageWidth;
                    double placey = schematicY + placeholder.getSchematicLocationY() * imageHeight;

                    //  See if the mouse cursor is inside of the placement in question.
                    if ((placex - mx) * (placex - mx) + (placey - my) * (placey - my) < (double)MARKER_RADIUS * MARKER_RADIUS) {
                        overPlacementMarker = true;
                        mouseOverPlacementMarkerName = placeholderName;
                        placeMouseIsOver = placeholder;
                        placementX = (int)Math.round(placex);
                        placementY = (int)Math.round(placey);
                    }
                }
            }

            //  Check if one of the visible region markers is under the mouse.
            for (String regionName : layoutObject.getRegionNames()) {
                Region region = layoutObject.getRegion(regionName);
                double regionx = schematicX + region.getSchematicLocationX() * imageWidth;
                double regiony = schematicY + region.getSchematicLocationY() * imageHeight;

                //  See if the mouse cursor is inside of the region marker in question.
                if ((regionx - mx) * (regionx - mx) + (regiony - my) * (regiony - my) < (double)MARKER_RADIUS * MARKER_RADIUS) {
                    overRegionMarker = true;
                    mouseOverRegionMarkerName = regionName;
                    regionMouseIsOver = region;
                    regionX = (int)Math.round(regionx);
                    regionY = (int)Math.round(regiony);
                }
            }
        }

        /**
         * Example: x = 150 with schematicX 50 and a 400 px image gives 0.25, undoing the mapping
         * in paint.
         */
        public double normalizeX(int x) {
            return (double)(x - schematicX) / imageWidth;
        }

        public double normalizeY(int y) {
            return (double)(y - schematicY) / imageHeight;
        }
    }

    /**
     * Gets the image being displayed in place of the layout scematic.
     *
     * @return The image to display instead of the layout schematic.
     */
    public BufferedImage getImageOverride() {
        return imageOverride;
    }

    /**
     * Sets an image to display in place of the layout schematic provided by the layout
     * service. Pass a null value to disable display of an override image.
     *
     * @param imageOverride The override image.
     */
    public void setImageOverride(BufferedImage imageOverride) {
        this.imageOverride = imageOverride;

        //  Force re-caching of the display image.
        previousHeight = -2;
        previousWidth = -3;

        //  Trigger re-draw.
        this.repaint();
    }
}
