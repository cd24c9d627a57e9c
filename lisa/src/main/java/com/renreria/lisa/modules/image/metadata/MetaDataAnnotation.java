/*
 * Draws one metadata value of a media item as white, dark-outlined text anchored at a corner
 * position on a Graphics2D, and offers controls for choosing that value. The annotation's state is
 * the metadata key, the corner location, the position and the note text. The note text is rebuilt
 * from the media item whenever the key is set through the three-argument setter and on every draw.
 * getGuiParameterSet builds a key drop-down, a location drop-down and a note field and keeps them
 * in fields. Changes from either drop-down go through myInvoker as undoable commands, which call
 * back into setMetaDataKey or setLocation. Those setters mark the owning MetaDataStack's source
 * treatment as changed. The media item (setMediaItem) and the stack (setOurStack) must both be set
 * before those setters or any edit-node method runs. The transient fields are not serialized;
 * getFont rebuilds a missing font on demand.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.Collator;
import java.util.Set;

import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MetaDataAnnotation extends Operator implements Serializable {
    private final static transient String UNDEFINED = "undefined";
    public final static transient String UPPER_LEFT = "upper.left";
    public final static transient String UPPER_RIGHT = "upper.right";
    public final static transient String LOWER_LEFT = "lower.left";
    public final static transient String LOWER_RIGHT = "lower.right";
    public final transient int DEFAULT_NUM_MARKERS = 1;
    private transient GuiParameterString noteParameter = null;
    private transient GuiParameterDropDown keyDropDown = null;
    private transient GuiParameterDropDown locationDropDown = null;
    /**
     * Not transient, so it survives serialization, unlike the font and colour. drawGraphics takes
     * it as the text start, or as the text end for right-hand locations, with y as the baseline.
     */
    private Point localPosition = new Point();
    /**
     * The initial note text, shown as the sub-label until a key is resolved.
     */
    public final transient String DEFAULT_NOTE = "Demographic information goes here.";
    // Instance variables:
    private String noteText;
    /**
     * Starts empty. An empty key makes drawGraphics use the generic undefined label instead of a
     * key label.
     */
    private String metaDataKey;
    /**
     * Holds one of the four corner constants or UNDEFINED. Only UPPER_RIGHT and LOWER_RIGHT change
     * how drawGraphics places the text.
     */
    private String location;
    /**
     * Never set by the constructor, so it is 0 until setFontSize is called. drawGraphics builds
     * its drawing font at this size.
     */
    private transient int fontSize;
    /**
     * Transient, so it is null after deserialization; getFont recreates the SansSerif bold 12
     * default in that case.
     */
    private transient Font font;
    private transient Color fontColor;
    /**
     * Source of metadata values. While it is null, each value lookup throws NullPointerException,
     * and the catch blocks turn that into the undefined text.
     */
    private transient MediaItem ourImage;
    /**
     * Needed by updateRenderedGraph and the edit-node methods. Those throw NullPointerException if
     * setOurStack was never called.
     */
    private transient MetaDataStack ourStack;

    /**
     * Starts with the default note, an empty key, an undefined location and no media item.
     */
    public MetaDataAnnotation() {
        noteText = DEFAULT_NOTE;
        metaDataKey = "";
        location = UNDEFINED;
        font = new Font("SansSerif", Font.BOLD, 12);
        fontColor = Color.WHITE;
        ourImage = null;
    }

    @Override
    public String getLocalizedLabel() {
        return myBundle.getString("localized.label");
    }

    @Override
    public String getLocalizedTooltip() {
        return myBundle.getString("localized.tooltip");
    }

    public String getIconName() throws ApplicationException {
        return "credits_48.png";
    }

    /**
     * Returns the current note text, which both setMetaDataKey and drawGraphics overwrite.
     */
    public String getLocalizedSubLabel() {
        return noteText;
    }

    /**
     * Each call creates new controls and stores them in the fields, replacing earlier ones.
     * setGuiEnabled, the setters and getAuxiliaryPanel then work on these new controls.
     */
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {
        GuiParameterService param = (GuiParameterService) Application
                .getUtilities().getModuleManager().getModule("parameters");
        GuiParameterSet guiParamSet = (GuiParameterSet) param
                .GUIParameterFactory("GuiParameterSet",
                        myBundle.getString("control.set.label"),
                        myBundle.getString("control.set.tooltip"),
                        0, true);
        keyDropDown = (GuiParameterDropDown) param.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.key.label"),
                myBundle.getString("control.key.tooltip"),
                -2, false);

        // A drop-down change is not applied directly. It is wrapped in a Command and given to
        // myInvoker, so the key change can be undone.
        keyDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean done)
                    throws ApplicationException {
                myInvoker.invoke(new Command() {
                    String old;

                    public void execute() throws ApplicationException {
                        old = getMetaDataKey();
                        // Passing false for fromKeyCombo keeps the drop-down from being set back
                        // to the value it just reported.
                        setMetaDataKey(keyDropDown.getValue(), false, false);
                    }

                    public boolean canUndo() {
                        return true;
                    }

                    // Undo swaps the stored key with the current one, so the same code also serves
                    // as redo. For example, execute from A to B leaves old = A; undo sets A and
                    // leaves old = B; redo then sets B and leaves old = A.
                    public void undo() throws ApplicationException {
                        String temp = old;
                        old = getMetaDataKey();
                        // fromKeyCombo is true here, so the drop-down is moved to show the
                        // restored key.
                        setMetaDataKey(temp, true, false);
                    }

                    public boolean canRedo() {
                        return true;
                    }

                    public void redo() throws ApplicationException {
                        undo();
                    }

                    public String getName() {
                        return myBundle.getString("key.command.label");
                    }
                });
            }
        });

        MetaDataService metaService = (MetaDataService) Application
                .getUtilities().getModuleManager().getModule("metadata");
        // Put all of the known metadata keys into the combo box:
        for (String stringKey : sortFunction(metaService
                .getRegisteredMetaDataKeyNames())) {
            keyDropDown.add(stringKey, metaService.getMetaDataKey(stringKey)
                    .getLocalizedLabel());
        }
        keyDropDown.setInitialValue(getMetaDataKey());

        guiParamSet.add(keyDropDown);

        locationDropDown = (GuiParameterDropDown) param.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.location.label"),
                myBundle.getString("control.location.tooltip"),
                -2, false);
        locationDropDown
                .addGUIParameterChangeListener(new GuiParameterChangeListener() {

                    public void dataChanged(GuiParameterData data, boolean done)
                            throws ApplicationException {
                        myInvoker.invoke(new Command() {
                            String old;

                            public void execute() throws ApplicationException {
                                old = getLocation();
                                // refreshGraph is true, so this path goes through
                                // updateRenderedGraph and needs ourStack set.
                                setLocation(locationDropDown.getValue(), false,
                                        false, true);
                            }

                            public boolean canUndo() {
                                return true;
                            }

                            public void undo() throws ApplicationException {
                                String temp = old;
                                old = getLocation();
                                // Same swap as in the key command: the restored location is
                                // applied and the drop-down is updated to show it.
                                setLocation(temp, true, false, true);
                            }

                            public boolean canRedo() {
                                return true;
                            }

                            public void redo() throws ApplicationException {
                                undo();
                            }

                            public String getName() {
                                return myBundle
                                        .getString("location.command.label");
                            }
                        });
                    }
                });
        // Add components of the location dropdown:
        locationDropDown.add(UPPER_LEFT,
                myBundle.getString("location.upper.left"));
        locationDropDown.add(UPPER_RIGHT,
                myBundle.getString("location.upper.right"));
        locationDropDown.add(LOWER_LEFT,
                myBundle.getString("location.lower.left"));
        locationDropDown.add(LOWER_RIGHT,
                myBundle.getString("location.lower.right"));
        locationDropDown.setInitialValue(getLocation());

        guiParamSet.add(locationDropDown);

        noteParameter = (GuiParameterString) param.GUIParameterFactory(
                "GuiParameterString",
                myBundle.getString("note.parameter.label"),
                myBundle.getString("note.parameter.tooltip"),
                -1, false);
        noteParameter.setInitialValue(getNoteText());
        // The note field is for display only. Its listener does nothing, and setGuiEnabled
        // disables it in all cases; setMetaDataKey writes its text.
        noteParameter
                .addGUIParameterChangeListener(new GuiParameterChangeListener() {

                    public void dataChanged(GuiParameterData data, boolean done)
                            throws ApplicationException {
                    }
                });
        guiParamSet.add(noteParameter);

        // Applies the current enabled state to the newly built controls.
        setGuiEnabled(isGuiEnabled());
        return guiParamSet;
    }

    public void resetToDefault(boolean notify) throws ApplicationException {

    }

    /**
     * Each control is touched only if getGuiParameterSet has created it. The two drop-downs follow
     * the enabled flag; the note field is disabled whatever the flag is.
     */
    protected void setGuiEnabled(boolean enabled) throws ApplicationException {

        if (keyDropDown != null) {
            keyDropDown.setEnabled(enabled);
        }
        if (locationDropDown != null) {
            locationDropDown.setEnabled(enabled);
        }
        if (noteParameter != null) {
            noteParameter.setEnabled(false);
        }
    }

    /**
     * The bundle's default note is used only when a source planar image exists; otherwise the
     * fixed DEFAULT_NOTE is returned.
     */
    public String getDefaultNote() throws ApplicationException {
        String temp = DEFAULT_NOTE;
        // If we actually have an image, use the default from the MetaData
        // bundle:
        if (getSourcePlanarImage() != null) {
            temp = myBundle.getString("default.note.text");
        }
        return temp;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getMetaDataKey() {

        return metaDataKey;
    }

    /**
     * Sets the key, then sets the note text from the media item's value for that key. A null value
     * gives the undefined-key text. A NullPointerException, such as when there is no media item,
     * gives the undefined label, ": " and the undefined-key text. The note text here holds only
     * the value, without the key's label that drawGraphics adds. After that the note field and the
     * graph are refreshed. When fromKeyCombo is true, the key drop-down is also set to the new
     * key.
     */
    public void setMetaDataKey(String newKey, boolean fromKeyCombo,
            boolean refreshComboBox) throws ApplicationException {
        metaDataKey = newKey;
        String value = "";
        try {
            value = ourImage.getMetaDataValue(metaDataKey);
            if (value == null) {
                value = myBundle.getString("undefined.key.text");
            }
            noteText = value;

        } catch (NullPointerException e) {
            value = myBundle.getString("undefined.key.text");
            noteText = myBundle.getString("undefined.localized.text") + ": "
                    + value;

        }
        if (noteParameter != null)
            noteParameter.setValue(noteText, false, false);
        // This call is outside the try, so a missing ourStack is not caught and is thrown to the
        // caller.
        updateRenderedGraph(refreshComboBox);
        if (fromKeyCombo && keyDropDown != null) {
            keyDropDown.setValue(metaDataKey, false, false);
        }

    }

    public String getLocation() {
        return location;
    }

    /**
     * Stores the location, then redraws only if refreshGraph is true. The drop-down is updated
     * only when fromCombo is true and the drop-down exists.
     */
    public void setLocation(String location, boolean fromCombo,
            boolean refreshCombo, boolean refreshGraph)
            throws ApplicationException {
        this.location = location;
        if (refreshGraph)
            updateRenderedGraph(refreshCombo);
        if (fromCombo && locationDropDown != null) {
            locationDropDown.setValue(this.location, false, false);
        }
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Does nothing while the operator is disabled. Otherwise it rebuilds the note text from live
     * metadata on every call, as the key's localized label, ": " and the value, and then draws it.
     * The undefined-key text replaces a null value. When repositioned is true, listeners are
     * notified after drawing.
     */
    public void drawGraphics(Graphics2D graphics, boolean repositioned,
            boolean refreshCombo) throws ApplicationException {
        if (!enabled) {
            return;
        }
        DebuggerService dbg = (DebuggerService) Application.getUtilities()
                .getModuleManager().getModule("debugger");
        dbg.logMessage("MetaDataAnnotation", "drawGraphics");

        RenderingHints renderHints = new RenderingHints(null);
        renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        renderHints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        graphics.setRenderingHints(renderHints);

        Font fontBig = new Font(getFont().getFontName(), Font.BOLD,
                fontSize + 2);

        graphics.setFont(new Font(getFont().getFontName(), Font.BOLD,
                fontSize));

        FontMetrics metrics = graphics.getFontMetrics();
        // Create the note text:
        MetaDataService metaService = (MetaDataService) Application
                .getUtilities().getModuleManager().getModule("metadata");
        String value = "";
        try {
            value = ourImage.getMetaDataValue(metaDataKey);
            if (value == null) {
                value = myBundle.getString("undefined.key.text");
                // A key that is still empty has no label to look up, so the generic undefined
                // label is used instead.
                if (!metaDataKey.equals(""))
                    noteText = metaService.getMetaDataKey(metaDataKey)
                            .getLocalizedLabel()
                            + ": " + value;
                else
                    noteText = myBundle.getString("undefined.localized.text")
                            + ": " + value;

            } else {
                noteText = metaService.getMetaDataKey(metaDataKey)
                        .getLocalizedLabel()
                        + ": " + value;

            }

        } catch (NullPointerException e) {
            // Reached on any NullPointerException in the block above, such as a missing media
            // item.
            value = myBundle.getString("undefined.key.text");
            noteText = myBundle.getString("undefined.localized.text") + ": "
                    + value;

        }

        // Right-aligned locations end the text at the position:
        int sw = metrics.stringWidth(noteText);
        metrics.getAscent();
        double xNote = localPosition.getX();
        double yNote = localPosition.getY();
        if (location.equals(UPPER_RIGHT) || location.equals(LOWER_RIGHT))
            xNote = xNote - sw;

        // Dark outline around the white text:
        graphics.setColor(Color.DARK_GRAY);
        // The text is drawn four times in dark gray, one pixel off along each diagonal. The white
        // copy drawn last sits on top of them.
        graphics.drawString(noteText, 1 + Math.round(xNote), 1
                + Math.round(yNote));
        graphics.drawString(noteText, -1 + Math.round(xNote), -1
                + Math.round(yNote));
        graphics.drawString(noteText, 1 + Math.round(xNote), -1
                + Math.round(yNote));
        graphics.drawString(noteText, -1 + Math.round(xNote), 1
                + Math.round(yNote));

        graphics.setColor(Color.WHITE);
        graphics.drawString(noteText, Math.round(xNote), Math
                .round(yNote));
        if (repositioned) {
            processOperatorDataChanged(refreshCombo);
        }

    }

    /**
     * Marks the stack's source treatment as changed so it is rendered again, then notifies
     * listeners of the operator change.
     */
    private void updateRenderedGraph(boolean refreshCombo)
            throws ApplicationException {

        ourStack.getSourceTreatment().setChanged(true);
        processOperatorDataChanged(refreshCombo);

    }

    /**
     * This method and the three after it pass edit-node requests to the stack's final treatment.
     */
    public RenderedOp getEditNode() throws ApplicationException {
        return ourStack.getFinalTreatment().getRenderedNode();
    }

    public void setEditNodeScale(float scale) throws ApplicationException {
        ourStack.getFinalTreatment().setEditNodeScale(scale);
    }

    public int getEditNodePreScaleWidth() throws ApplicationException {
        return ourStack.getFinalTreatment().getEditNodePreScaleWidth();
    }

    public int getEditNodePreScaleHeight() throws ApplicationException {
        return ourStack.getFinalTreatment().getEditNodePreScaleHeight();
    }

    /**
     * Because setEditMode cannot throw a checked exception, an ApplicationException from updating
     * the controls becomes a request to shut the application down.
     */
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        try {
            setGuiEnabled(isGuiEnabled());
        } catch (ApplicationException e) {
            Application.getUtilities().requestApplicationShutdown(e);
        }

    }

    public Font getFont() {
        if (font == null)
            font = new Font("SansSerif", Font.BOLD, 12);
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setMediaItem(MediaItem image) {
        ourImage = image;

    }

    /**
     * Copies only the font, key and location from another MetaDataAnnotation. The note text,
     * position, font size, media item and stack stay as they are.
     */
    @Override
    public void copySettings(Operator oldOp) throws ApplicationException {
        super.copySettings(oldOp);
        if (oldOp instanceof MetaDataAnnotation) {
            font = ((MetaDataAnnotation) oldOp).font;
            metaDataKey = ((MetaDataAnnotation) oldOp).metaDataKey;
            location = ((MetaDataAnnotation) oldOp).location;
        }
    }

    /**
     * Only stores the key. Unlike the three-argument setter, it does no metadata lookup, note
     * update or redraw, so it works before the media item and stack are set.
     */
    public void setMetaDataKey(String key) {

        metaDataKey = key;

    }

    /**
     * Stores a copy, so later changes to the caller's Point do not move the annotation.
     */
    public void setPosition(Point pt) throws ApplicationException {
        localPosition = new Point(pt);
    }

    public void setOurStack(MetaDataStack ourStack) {
        this.ourStack = ourStack;

    }

    public RenderedOp getRenderedNode() throws ApplicationException {
        return null;
    }

    @Override
    public BufferedImage getAsBufferedImage() throws ApplicationException {
        return null;
    }

    /**
     * Copies the set into an array and sorts it by localized label, using the default-locale
     * Collator. Each pair i < j whose labels are out of order is swapped, so the sort fetches
     * labels O(n²) times. An empty set or a single key comes back without any comparisons.
     */
    private String[] sortFunction(Set<String> set) throws ApplicationException {

        MetaDataService metaService = (MetaDataService) Application
                .getUtilities().getModuleManager().getModule("metadata");
        String[] temp = new String[set.size()];
        Collator collator = Collator.getInstance();
        int count = 0;
        for (String key : set) {
            temp[count] = key;
            count++;
        }
        if (temp.length == 1) {
            return temp;
        }
        // Sort the list by localized label:
        for (int i = 0; i < temp.length; i++) {
            for (int j = i + 1; j < temp.length; j++) {
                if (collator.compare(metaService.getMetaDataKey(temp[i])
                        .getLocalizedLabel(), metaService.getMetaDataKey(
                        temp[j]).getLocalizedLabel()) > 0) {
                    String tempString = temp[i];
                    temp[i] = temp[j];
                    temp[j] = tempString;
                }
            }
        }
        if (temp != null) {
            return temp;
        }
        return null;
    }

    /**
     * Reuses the controls made by the most recent getGuiParameterSet call and lays them out in a
     * 300 by 300 panel. If that method was never called, the set it shows is empty.
     */
    @Override
    public JPanel getAuxiliaryPanel() throws ApplicationException {
        JPanel panel = new JPanel();
        panel.setBackground(Color.GRAY);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        GuiParameterService param = (GuiParameterService) Application
                .getUtilities().getModuleManager().getModule("parameters");
        GuiParameterSet guiParamSet = (GuiParameterSet) param
                .GUIParameterFactory("GuiParameterSet",
                        myBundle.getString("control.set.label"),
                        myBundle.getString("control.set.tooltip"),
                        0, true);

        if (keyDropDown != null)
            guiParamSet.add(keyDropDown);
        if (locationDropDown != null)
            guiParamSet.add(locationDropDown);
        if (noteParameter != null)
            guiParamSet.add(noteParameter);

        JPanel secondPanel = guiParamSet.getJPanel();

        secondPanel.setMinimumSize(new Dimension(300, 300));
        secondPanel.setPreferredSize(new Dimension(300, 300));
        panel.add(secondPanel);

        setGuiEnabled(isGuiEnabled());
        return panel;
    }
}
