package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterColorSwatch;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.ImageLayout;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * The threshold operation on a 16-bit gray scale image with a color overlay.
 */
public class ThresholdTreatment extends Treatment implements GuiParameterChangeListener, Serializable {

    // the default value for sliders
    public final transient double DEFALUT_CENTER = 65535 / 2;
    /**
     * Integer division happens before widening to double: 65535 / 2 gives 32767 and 65536 / 16
     * gives 4096, so the default window spans 30719 to 34815.
     */
    public final transient double DEFALUT_WIDTH = 65536 / 16;

    // the gui slider ranges
    public final transient double MIN_CENTER = 1;
    /**
     * Both sliders cover the unsigned 16-bit gray range; the center edit point can also set the
     * center to any pixel value.
     */
    public final transient double MAX_CENTER = 65535;
    public final transient double MIN_WIDTH = 1;
    public final transient double MAX_WIDTH = 65535;

    // the normalized size of the RealTime render
    public final transient float REALTIME_IMAGE_WIDTH = 200.0F;

    // the index of the center edit point
    public final transient int EDIT_POINT_CENTER = 0;

    // the gui controls
    transient GuiParameterSlider centerSlider = null;
    transient GuiParameterSlider widthSlider = null;
    transient GuiParameterColorSwatch overlayColorChooser = null;
    transient GuiParameterLabel readOnlyLabel = null;

    // dataChanged offlading
    private transient boolean startDataChange = true;
    /**
     * startDataChange is true while no drag is in progress. The first event of a drag captures the
     * starting value in these fields, and the final event hands it to the undo command and sets
     * the flag back.
     */
    private transient double startCenter = 0.0;
    private transient double startWidth = 0.0;
    private transient Color startColor;

    // markers
    private List<Point> localMarkers = new ArrayList<Point>();
    /**
     * Original markers pair by index with the local markers, so both lists must keep the same
     * length.
     */
    private List<Point> originalMarkers = new ArrayList<Point>();

    // color value
    private byte[] colorValue = new byte[]{(byte) 255, (byte) 255, (byte) 0};

    // Rendered Node chain
    private transient RenderedOp opRealTimeInputScale = null;
    private transient RenderedOp opRealTimeOutputScale = null;
    private transient RenderedOp opColorCopy = null;
    private transient RenderedOp opGrayCopy = null;
    private transient RenderedOp opGrayThreshold = null;
    private transient RenderedOp opGrayThresholdToColor = null;
    private transient RenderedOp opColorThreshold = null;
    private transient RenderedOp opAlpha = null;
    private transient RenderedOp opComposite = null;

    // change detection
    private double center;
    private transient boolean centerChanged;
    private double width;
    private transient boolean widthChanged;
    private Color overlayColor;
    private transient boolean colorChanged;
    /**
     * Starts false, so the first real-time update counts as a mode change and builds the scaled
     * chain.
     */
    private transient boolean realtimeLast;

    // the edit point at the start of a drag
    private transient Point startPoint;

    /**
     * Constructor
     */
    public ThresholdTreatment() {

        // set the inital values
        center = DEFALUT_CENTER;
        centerChanged = false;
        width = DEFALUT_WIDTH;
        widthChanged = false;
        overlayColor = new Color(255, 255, 0);
        colorChanged = false;
        realtimeLast = false;

        // reset the edit points
        startPoint = null;
        editPoints = new ArrayList<Point>();
    }

    /**
     * The specific Rendered Node chain needed to perform this operation.
     *
     * @exception ApplicationException
     */
    protected void initRenderedNode() throws ApplicationException {

        PlanarImage result = null;

        // local variables
        int W = getSourcePlanarImage().getWidth();
        int H = getSourcePlanarImage().getHeight();

        // Create the initial empty list of edit points
        if (localMarkers.size() == 0) {
            localMarkers.add(getDefaultCenterPoint());
            // The placeholder only creates the slot; convertLocalToOriginalPoints fills it with
            // set(), which needs the index to exist already.
            originalMarkers.add(new Point(0, 0));
            convertLocalToOriginalPoints();
        }
        // Only the entry at EDIT_POINT_CENTER is read by the edit-point methods.
        if (editPoints.isEmpty()) {
            editPoints.add(getDefaultCenterPoint());
        }

        // create a gray scale version of the source image and force to have 3-bands
        opColorCopy = getColorCopy(getSourcePlanarImage());

        // create a gray scale version of the source image
        opGrayCopy = getGrayCopy(getSourcePlanarImage());

        // perform a threshold range to highlight the desired gray values to change
        opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());

        // make a color version of the threshold image
        opGrayThresholdToColor = getColorCopy(opGrayThreshold);

        // perform the color threshold to paint the highlighted values with the overlay color
        double[] low = new double[3];
        double[] high = new double[3];
        double[] constants = new double[3];
        // The threshold operation replaces every band value within [1, 255] with the matching
        // constant. Highlighted pixels, once converted to 8 bits, fall in that range and take the
        // overlay color; pixels outside the window stay 0.
        for (int i = 0; i < 3; i++) {
            low[i] = 1;// lower bound of the range to recolor
            high[i] = 255;// upper bound of the range to recolor
        }
        // Red, green and blue land on bands 0, 1 and 2 of the 3-band copy.
        constants[0] = overlayColor.getRed();
        constants[1] = overlayColor.getGreen();
        constants[2] = overlayColor.getBlue();

        // create the color threshold node
        ParameterBlock pbColorThreshold = new ParameterBlock();
        pbColorThreshold.addSource(opGrayThresholdToColor);
        pbColorThreshold.add(low);
        pbColorThreshold.add(high);
        pbColorThreshold.add(constants);
        // Parameter index 2 of this node holds the constants; updateRenderedGraph replaces it
        // there when the color changes.
        opColorThreshold = JAI.create("threshold", pbColorThreshold);

        // change the threshold image to an 8-bit grey scale image used as the alpha channel
        ParameterBlock pbAlpha = new ParameterBlock();
        pbAlpha.addSource(opGrayThreshold);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        // The alpha is 8-bit like the two 3-band byte sources. Where it is 0, outside the window,
        // the plain copy shows through; highlighted pixels blend in the overlay.
        ColorModel cm = new ComponentColorModel(cs, new int[]{8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        pbAlpha.add(cm);
        ImageLayout il = new ImageLayout();
        il.setColorModel(cm);
        il.setSampleModel(cm.createCompatibleSampleModel(W, H));
        RenderingHints rh = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
        // The layout hint fixes the output to a one-byte gray sample model of W x H.
        opAlpha = JAI.create("ColorConvert", pbAlpha, rh);

        // compose the color version of the image with the color threshold version using the grey
        // and white alpha values
        ParameterBlock pbComponent = new ParameterBlock();
        // Source 0 is the colored highlight and source 1 the 3-band copy, and parameter 0 is the
        // alpha. The other methods rely on these indices when they call setSource and
        // setParameter.
        pbComponent.addSource(opColorThreshold.createInstance());
        pbComponent.addSource(opColorCopy.createInstance());
        pbComponent.add(opAlpha.createInstance());
        // No second alpha is given, and false marks the alpha as not premultiplied.
        pbComponent.add(null);
        pbComponent.add(new Boolean(false));
        opComposite = JAI.create("composite", pbComponent);

        // assign to the result
        opResult = JAI.create("null", opComposite);

        // if enabled, use the performed operation, otherwise pass the source through
        ParameterBlock pbEnable = new ParameterBlock();
        // opResult is a pass-through node whose source is swapped between the composite and the
        // scaled-back real-time output. opEnable routes either the computed cache or the untouched
        // source.
        if (enabled) {
            // The rendered result is kept in outputCache so processEnableChange can reuse it while
            // the source is unchanged.
            outputCache = performOperation(true);
            pbEnable.addSource(outputCache);
        } else {
            pbEnable.addSource(getSourceRenderedOp());
        }

        // put it all together inside the router
        opEnable = JAI.create("null", pbEnable);
    }

    /**
     * The specific Rendered Node chain needed to perform this operation if the source image
     * changed.
     *
     * @exception ApplicationException
     */
    protected void processSourceSwitch() throws ApplicationException {

        // if enabled, use the performed operation, otherwise pass the source through
        if (enabled) {

            // update the rendered chain
            opColorCopy = getColorCopy(getSourcePlanarImage());
            opGrayCopy = getGrayCopy(getSourcePlanarImage());
            opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
            opGrayThresholdToColor = getColorCopy(opGrayThreshold);
            // Every node that reads the source is rebuilt. The threshold, alpha and composite
            // nodes keep their identity and parameters and only get new sources.
            opColorThreshold.setSource(opGrayThresholdToColor, 0);
            opAlpha.setSource(opGrayThreshold, 0);
            opComposite.setSource(opColorThreshold.createInstance(), 0);
            opComposite.setSource(opColorCopy.createInstance(), 1);
            opComposite.setParameter(opAlpha.createInstance(), 0);

            // perform the operation
            outputCache = performOperation(true);
            opEnable.setSource(outputCache, 0);

        } else {

            // When disabled, only the pass-through is updated; processEnableChange rebuilds the
            // chain later if isSourceChanged reports a change.
            opEnable.setSource(getSourceRenderedOp(), 0);

        }
    }

    /**
     * The specific Rendered Node chain needed to perform this operation if the source image
     * changed.
     *
     * @exception ApplicationException
     */
    protected void processSourceChange() throws ApplicationException {

        // if enabled, rebuild the chain and perform the operation
        if (enabled) {

            // update the rendered chain
            opColorCopy = getColorCopy(getSourcePlanarImage());
            opGrayCopy = getGrayCopy(getSourcePlanarImage());
            opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
            opGrayThresholdToColor = getColorCopy(opGrayThreshold);
            // Unlike processSourceSwitch, nothing happens when disabled, and opEnable keeps the
            // source it had.
            opColorThreshold.setSource(opGrayThresholdToColor, 0);
            opAlpha.setSource(opGrayThreshold, 0);
            opComposite.setSource(opColorThreshold.createInstance(), 0);
            opComposite.setSource(opColorCopy.createInstance(), 1);
            opComposite.setParameter(opAlpha.createInstance(), 0);

            // perform the operation
            outputCache = performOperation(true);
            opEnable.setSource(outputCache, 0);

        }
    }

    /**
     * The specific Rendered Node chain needed to perform this operation if the enable setting
     * changed.
     *
     * @exception ApplicationException
     */
    protected void processEnableChange() throws ApplicationException {

        if (enabled) {

            // if the source changed, reset the cache
            if (isSourceChanged()) {

                // The chain is rebuilt only when the source changed; otherwise the chain and cache
                // built earlier still apply.
                opColorCopy = getColorCopy(getSourcePlanarImage());
                opGrayCopy = getGrayCopy(getSourcePlanarImage());
                opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
                opGrayThresholdToColor = getColorCopy(opGrayThreshold);
                opColorThreshold.setSource(opGrayThresholdToColor, 0);
                opAlpha.setSource(opGrayThreshold, 0);
                opComposite.setSource(opColorThreshold.createInstance(), 0);
                opComposite.setSource(opColorCopy.createInstance(), 1);
                opComposite.setParameter(opAlpha.createInstance(), 0);

                // perform the operation
                outputCache = performOperation(true);

            }

            // compute the cahce if there is none
            if (outputCache == null) {
                // The cache stays null when the chain was built while disabled, since
                // initRenderedNode computes it only when enabled.
                outputCache = performOperation(true);
            }

            // set the source
            opEnable.setSource(outputCache, 0);

        } else {

            // set the source
            opEnable.setSource(getSourceRenderedOp(), 0);

        }

    }

    /**
     * Gets the operator's label that is displayed in the GUI when the operator is added to the
     * workspace.
     *
     * @return String label
     */
    public String getLocalizedLabel() {
        return myBundle.getString("localized.label");
    }

    /**
     * Gets the operator's description that is displayed in the GUI when the mouse is hovered over
     * the operator's title in the workspace.
     *
     * @return String description
     */
    public String getLocalizedTooltip() {
        return myBundle.getString("localized.tooltip");
    }

    /**
     * Gets the GUI parameter control set.
     *
     * @return The Parameter control set.
     * @exception ApplicationException if module errors, error number is generated
     */
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {

        // get the GUI parameter controls factory
        DebuggerService d = (DebuggerService) Application.getUtilities().
                getModuleManager().getModule("debugger");
        d.logMessage("ThresholdTreatment", "getGuiParameterSet");
        GuiParameterService gp = (GuiParameterService) Application.getUtilities().
                getModuleManager().getModule("parameters");

        // Create a gui parameter set container
        GuiParameterSet gpSet = (GuiParameterSet) gp.GUIParameterFactory("GuiParameterSet",
                myBundle.getString("control.set.label"),
                myBundle.getString("control.set.tooltip"),
                0,
                true);

        // if the source is read-only, show the current values in a label instead of the controls
        if (readOnly == true) {

            // create a read-only label to show the center and width current value
            readOnlyLabel = (GuiParameterLabel) gp
                    .GUIParameterFactory("GuiParameterLabel",
                            myBundle.getString("read.only.label"),
                            myBundle.getString("read.only.tooltip"),
                            0,
                            false);
            // With the defaults this reads the label followed by "(32767.0, 4096.0)".
            readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
                    + Double.toString(center) + ", "
                    + Double.toString(width) + ")");
            gpSet.add(readOnlyLabel);

        } else {

            // set up the min and max of the sliders
            double centerMin = MIN_CENTER;
            double centerMax = MAX_CENTER;
            double widthMin = MIN_WIDTH;
            double widthMax = MAX_WIDTH;
            // Called for its effect only; the returned node is not used here.
            this.getRenderedNode();

            // Create and initialize the gui slider for the center value
            centerSlider = (GuiParameterSlider) gp.
                    GUIParameterFactory("GuiParameterSlider",
                            myBundle.getString("control.center.label"),
                            myBundle.getString("control.center.tooltip"),
                            -2,
                            false);

            centerSlider.setInitialValue(center);
            centerSlider.setMinValue(centerMin);
            centerSlider.setMaxValue(centerMax);
            centerSlider.setIncrement(1);
            centerSlider.setTickCount(5);
            // The 1 to 65535 range gives a tick spacing of 6553.4.
            centerSlider.setTickSpacing((centerMax - centerMin) / 10);
            centerSlider.addGUIParameterChangeListener(this);
            gpSet.add(centerSlider);

            // Create and initialize the gui slider for the width value
            widthSlider = (GuiParameterSlider) gp.
                    GUIParameterFactory("GuiParameterSlider",
                            myBundle.getString("control.width.label"),
                            myBundle.getString("control.width.tooltip"),
                            -1,
                            false);

            widthSlider.setInitialValue(width);
            widthSlider.setMinValue(widthMin);
            widthSlider.setMaxValue(widthMax);
            widthSlider.setIncrement(1);
            widthSlider.setTickCount(5);
            widthSlider.setTickSpacing((widthMax - widthMin) / 10);
            widthSlider.addGUIParameterChangeListener(this);
            gpSet.add(widthSlider);

            // Create and initialize the Gui color chooser
            d.logMessage(this, "Asking factory for a gui color");
            overlayColorChooser = (GuiParameterColorSwatch) gp.
                    GUIParameterFactory("GuiParameterColorSwatch",
                            myBundle.getString("control.color.label"),
                            myBundle.getString("control.color.tooltip"),
                            0,
                            false);

            overlayColorChooser.setInitialValue(overlayColor);
            overlayColorChooser.addGUIParameterChangeListener(this);
            gpSet.add(overlayColorChooser);

        }

        return gpSet;
    }

    /**
     * Resets the gui controls to their default settings.
     *
     * @param invoker if true, invoke the operation via the invoker.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void resetToDefault(boolean invoker) throws ApplicationException {

        // Do nothing if this treatment is locked
        if (isLocked()) {
            // A locked treatment ignores resets entirely, so no undo entry is pushed either.
            return;
        }

        // invoke the reset
        if (invoker) {

            myInvoker.invoke(new ResetCommand());

        } else {

            // The direct path, also taken by ResetCommand.execute, updates the controls and
            // rebuilds the chain at full resolution.
            setAll(DEFALUT_CENTER, DEFALUT_WIDTH, true, false);

        }
    }

    /**
     * Event indicating that the data value has changed.
     *
     * @param data the parameter data object that changed data.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void dataChanged(GuiParameterData data, boolean isAdjusting) throws ApplicationException {

        // dispatch on the control that changed
        if (data == centerSlider) {

            // if this is starting...save the old center value
            if (startDataChange) {
                startCenter = center;
            }

            // if the adjusting flag is off, this is a end of slider change...need to push the
            // undo command
            if (isAdjusting == false) {

                // CenterCommand reads the slider's final value and startCenter, so both must be
                // set before the invoke.
                myInvoker.invoke(new CenterCommand());
                // This starts a new undo entry with the next event.
                startDataChange = true;


            } else {

                if (startDataChange == true) {
                    startDataChange = false;
                }

                // During the drag only the value changes, in real-time mode. The slider already
                // shows the value, so its control is not updated.
                setCenter(centerSlider.getValue().doubleValue(), false, true);

            }
        } else if (data == widthSlider) {

            // if this is starting...save the old width value
            if (startDataChange) {
                startWidth = width;
            }

            // if the adjusting flag is off, this is a end of slider change...need to push the
            // undo command
            if (isAdjusting == false) {

                // Real-time mode is switched off before WidthCommand applies the final width at
                // full resolution. Only the width slider toggles this mode.
                setRealTimeMode(false);
                myInvoker.invoke(new WidthCommand());
                startDataChange = true;


            } else {

                if (startDataChange == true) {
                    startDataChange = false;
                    // Turned on once, at the first adjusting event of a width drag.
                    setRealTimeMode(true);
                }

                setWidth(widthSlider.getValue().doubleValue(), false, true);

            }
        } else if (data == overlayColorChooser) {

            // if this is starting...save the old color value
            if (startDataChange) {
                startColor = new Color(overlayColor.getRGB());
            }

            // if the adjusting flag is off, this is a end of slider change...need to push the
            // undo command
            if (isAdjusting == false) {

                myInvoker.invoke(new ColorCommand());
                startDataChange = true;


            } else {

                if (startDataChange == true) {
                    startDataChange = false;
                }

                setOverlayColor(overlayColorChooser.getValue(), false, true);

            }
        }

    }

    /**
     * Gets the center.
     *
     * @return the center
     */
    public double getCenter() {
        return center;
    }

    /**
     * Sets the center.
     *
     * @param center the center to set
     * @param updateControls indicates if the gui controls should update as well
     * @param realTime indicates if the process should be redone with a scaled version of the
     * original.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void setCenter(double center, boolean updateControls, boolean realTime)
            throws ApplicationException {

        // set the parameters
        this.center = center;
        // The flag tells updateRenderedGraph to rebuild the gray threshold; that call clears it
        // again.
        centerChanged = true;

        // regenerate the rendered chain
        updateRenderedGraph(realTime);

        // set the gui controls as requested
        if (updateControls == true) {
            // The controls are null until getGuiParameterSet has created them.
            if (centerSlider != null) {
                centerSlider.setValue(this.center, false, false);
            }
            if (readOnlyLabel != null) {
                readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
                        + Double.toString(this.center) + ", "
                        + Double.toString(width) + ")");
            }
        }
    }

    /**
     * Gets the width.
     *
     * @return the width
     */
    public double getWidth() {
        return width;
    }

    /**
     * Sets the width.
     *
     * @param width the width to set
     * @param updateControls indicates if the gui controls should update as well
     * @param realTime indicates if the process should be redone with a scaled version of the
     * original.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void setWidth(double width, boolean updateControls, boolean realTime)
            throws ApplicationException {

        // set the parameters
        this.width = width;
        widthChanged = true;

        // regenerate the rendered chain
        updateRenderedGraph(realTime);

        // set the gui controls as requested
        if (updateControls == true) {
            if ( widthSlider != null ) {
                widthSlider.setValue(this.width, false, false);
            }
            if (readOnlyLabel != null) {
                readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
                        + Double.toString(center) + ", "
                        + Double.toString(this.width) + ")");
            }
        }
    }

    /**
     * Sets both center and width.
     *
     * @param center The center value to set
     * @param width The width value to set.
     * @param updateControls indicates if the gui controls should update as well
     * @param realTime indicates if the process should be redone with a scaled version of the
     * original.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void setAll(double center, double width, boolean updateControls, boolean realTime)
            throws ApplicationException {

        // set the parameters
        this.center = center;
        centerChanged = true;

        this.width = width;
        widthChanged = true;

        // regenerate the rendered chain
        updateRenderedGraph(realTime);

        // set the gui controls as requested
        if (updateControls == true) {
            if (centerSlider != null) {
                centerSlider.setValue(this.center, false, false);
            }
            if (widthSlider != null) {
                widthSlider.setValue(this.width, false, false);
            }
            if (readOnlyLabel != null) {
                readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
                        + Double.toString(this.center) + ", "
                        + Double.toString(this.width) + ")");
            }
        }
    }

    /**
     * Gets the overlay color.
     *
     * @return the overlayColor
     */
    public Color getOverlayColor() {
        return overlayColor;
    }

    /**
     * Sets the overlay color.
     *
     * @param overlayColor the overlayColor to set
     * @param updateControls indicates if the gui controls should update as well
     * @param realTime indicates if the process should be redone with a scaled version of the
     * original.
     * @exception ApplicationException if module errors, error number is generated
     */
    public void setOverlayColor(Color overlayColor, boolean updateControls, boolean realTime)
            throws ApplicationException {

        // set the parameter
        this.overlayColor = new Color(overlayColor.getRGB());
        // Color(int) ignores the alpha byte, so the stored overlay is always opaque.
        colorChanged = true;

        // regenerate the rendered chain
        updateRenderedGraph(realTime);

        // set the gui controls as requested
        if (updateControls == true) {
            if (overlayColorChooser != null) {
                overlayColorChooser.setValue(new Color(this.overlayColor.getRGB()), false, false);
            }
            if (readOnlyLabel != null) {
                readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
                        + Double.toString(center) + ", "
                        + Double.toString(width) + ")");
            }
        }
    }

    /**
     * The enable state has changed...callback for subclasses to perform operations.
     *
     * @param guiEnabled true to enable, false to disable the Process Node gui.
     * @exception ApplicationException
     */
    protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException {

        if (centerSlider != null) {
            centerSlider.setEnabled(guiEnabled);
        }

        if (widthSlider != null) {
            widthSlider.setEnabled(guiEnabled);
        }

        if (overlayColorChooser != null) {
            overlayColorChooser.setEnabled(guiEnabled);
        }
    }

    /**
     * updates the rendered graph...in RealTime mode or not.
     *
     * @param realTime true if only a scaled-down copy gets updated...false to update the node at
     * full resolution.
     * @exception ApplicationException
     */
    private void updateRenderedGraph(boolean realTime) throws ApplicationException {

        // determine if we need to change the real time mode
        boolean realTimeChanged = (realtimeLast != realTime);
        // The mode change is judged against the previous call before the new mode is recorded, so
        // the first real-time call after a full-resolution one builds the scaled chain, and later
        // real-time calls only update parameters.
        realtimeLast = realTime;

        // tag the node as changed
        setChanged(true);

        // do we need to change modes?
        if (realTimeChanged) {

            // do we need to scale?
            if (realTime) {

                // set the scale factor
                float scale = (320.0F / getSourcePlanarImage().getWidth());
                // Scaling applies only to sources wider than 320 pixels. A 1280-pixel-wide source
                // gives a scale of 0.25, so the chain runs on a 320-pixel-wide copy and the output
                // is enlarged by 4. Narrower sources keep the full-size chain even in real-time
                // mode.
                if (scale < 1.0F) {

                    // Scale the input
                    ParameterBlock pbScaleInput = new ParameterBlock();
                    pbScaleInput.addSource(getSourcePlanarImage());
                    pbScaleInput.add(scale);
                    pbScaleInput.add(scale);
                    pbScaleInput.add(0.0F);
                    pbScaleInput.add(0.0F);
                    pbScaleInput.add(new InterpolationNearest());
                    opRealTimeInputScale = JAI.create("scale", pbScaleInput);

                    // update the rendered chain
                    opColorCopy = getColorCopy(opRealTimeInputScale);
                    opGrayCopy = getGrayCopy(opRealTimeInputScale);
                    opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
                    opGrayThresholdToColor = getColorCopy(opGrayThreshold);
                    opColorThreshold.setSource(opGrayThresholdToColor, 0);
                    opAlpha.setSource(opGrayThreshold, 0);

                    // new color
                    double[] constants = new double[3];
                    constants[0] = overlayColor.getRed();
                    constants[1] = overlayColor.getGreen();
                    constants[2] = overlayColor.getBlue();
                    opColorThreshold.setParameter(constants, 2);

                    // update the scaled version of the composite
                    opComposite.setSource(opColorThreshold.createInstance(), 0);
                    opComposite.setSource(opColorCopy.createInstance(), 1);
                    opComposite.setParameter(opAlpha.createInstance(), 0);

                    // Scale the output
                    ParameterBlock pbScaleOutput = new ParameterBlock();
                    pbScaleOutput.addSource(opComposite);
                    pbScaleOutput.add(1.0f / scale);
                    pbScaleOutput.add(1.0f / scale);
                    pbScaleOutput.add(0.0F);
                    pbScaleOutput.add(0.0F);
                    pbScaleOutput.add(new InterpolationNearest());
                    // Scaling back by 1/scale, again with nearest-neighbour sampling, brings the
                    // preview back to about the source size so it lines up with the
                    // full-resolution image.
                    opRealTimeOutputScale = JAI.create("scale", pbScaleOutput);

                    // assign to the result
                    opResult.setSource(opRealTimeOutputScale, 0);

                }

                // update the center width parameters
                if (centerChanged || widthChanged) {

                    // Right after a switch into real-time mode these flags still hold the change
                    // that caused this call, so the new window and color are applied to the
                    // freshly built chain.
                    opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
                    opGrayThresholdToColor = getColorCopy(opGrayThreshold);
                    opColorThreshold.setSource(opGrayThresholdToColor, 0);
                    opAlpha.setSource(opGrayThreshold, 0);
                    opComposite.setParameter(opAlpha.createInstance(), 0);

                }

                // update the color if needed
                if (colorChanged || centerChanged || widthChanged) {
                    // The color node is re-instanced for the composite whenever its source or
                    // constants changed, so a center or width change alone also needs this step.
                    double[] constants = new double[3];
                    constants[0] = overlayColor.getRed();
                    constants[1] = overlayColor.getGreen();
                    constants[2] = overlayColor.getBlue();
                    opColorThreshold.setParameter(constants, 2);
                    opComposite.setSource(opColorThreshold.createInstance(), 0);

                }

                // set the result
                opEnable.setSource(opResult, 0);

            } else {

                // update the rendered chain
                opColorCopy = getColorCopy(getSourcePlanarImage());
                // Leaving real-time mode rebuilds the whole chain from the full source, points
                // opResult back at the unscaled composite and renders the full result into the
                // cache.
                opGrayCopy = getGrayCopy(getSourcePlanarImage());
                opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
                opGrayThresholdToColor = getColorCopy(opGrayThreshold);
                opColorThreshold.setSource(opGrayThresholdToColor, 0);
                opAlpha.setSource(opGrayThreshold, 0);
                opComposite.setSource(opColorThreshold.createInstance(), 0);
                opComposite.setSource(opColorCopy.createInstance(), 1);
                opComposite.setParameter(opAlpha.createInstance(), 0);
                opResult.setSource(opComposite, 0);

                // reset the operation as necessary
                outputCache = performOperation(true);

                // assign to the result
                opEnable.setSource(outputCache, 0);
                // The scale nodes are dropped; the next switch into real-time mode creates new
                // ones from the current source.
                opRealTimeInputScale = null;
                opRealTimeOutputScale = null;

            }

        } else {

            // update the center width parameters
            if (centerChanged || widthChanged) {

                // Same mode as the last call. In real-time mode only the preview nodes change and
                // opEnable keeps routing opResult; at full resolution the cache is recomputed
                // below.
                opGrayThreshold = getGrayThreshold(opGrayCopy.createInstance());
                opGrayThresholdToColor = getColorCopy(opGrayThreshold);
                opColorThreshold.setSource(opGrayThresholdToColor, 0);
                opAlpha.setSource(opGrayThreshold, 0);
                opComposite.setParameter(opAlpha.createInstance(), 0);

            }

            // update the color if needed
            if (colorChanged || centerChanged || widthChanged) {
                double[] constants = new double[3];
                constants[0] = overlayColor.getRed();
                constants[1] = overlayColor.getGreen();
                constants[2] = overlayColor.getBlue();
                opColorThreshold.setParameter(constants, 2);
                opComposite.setSource(opColorThreshold.createInstance(), 0);

            }

            // if we are not in realtime mode...reset the figure
            if (realtimeLast == false) {

                // reset the operation as necessary
                outputCache = performOperation(true);

                // assign to the result
                opEnable.setSource(outputCache, 0);

            }
        }

        // reset the changed flags
        centerChanged = false;
        // Cleared only after all rebuilds, so each call reacts just to the changes made since the
        // previous call.
        widthChanged = false;
        colorChanged = false;

        // notify that the operator data changed
        processOperatorDataChanged(realTime);
    }

    /**
     * Gets the default center edit point, the middle of the source image.
     *
     * @return The center point of the source image
     * @exception ApplicationException
     */
    public Point getDefaultCenterPoint() throws ApplicationException {

        // the return value of this method
        Point pt = new Point(0, 0);

        // local variables
        if (getSourcePlanarImage() != null) {
            // Integer division: a 1001 x 600 source gives (500, 300).
            pt = new Point(getSourcePlanarImage().getWidth() / 2, getSourcePlanarImage()
                    .getHeight() / 2);
        } else {
            int x1 = getSourcePlanarImage().getWidth() / 2;
            int y1 = getSourcePlanarImage().getHeight() / 2;
            pt = new Point(x1, y1);
        }

        return pt;
    }

    /**
     * A convenience method for getting the 3-band version of the source image.
     *
     * @param planarImage The source image to be cloned
     * @return A copy of the source image expanded to 3-bands
     * @exception ApplicationException
     */
    private RenderedOp getColorCopy(PlanarImage planarImage) throws ApplicationException {

        // local variables
        int W = planarImage.getWidth();
        int H = planarImage.getHeight();

        // create the 3-band version of the image
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(planarImage);
        // Sources without exactly 3 color components are treated as single-band gray and widened
        // by copying that band.
        if (planarImage.getColorModel().getColorSpace().getNumComponents() != 3) {

            // change to 8-bit gray
            if (planarImage.getColorModel().getComponentSize()[0] != 8) {

                // Anything other than 8 bits per sample is converted to 8-bit gray first, so every
                // 3-band copy in the chain holds bytes. The 16-bit threshold image takes this
                // path.
                ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                ColorModel cm = new ComponentColorModel(cs, new int[]{8}, false, false,
                        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                pb.add(cm);
                ImageLayout il = new ImageLayout();
                il.setColorModel(cm);
                il.setSampleModel(cm.createCompatibleSampleModel(W, H));
                RenderingHints rh = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
                RenderedOp op = JAI.create("ColorConvert", pb, rh);

                // use the converted image as the band combine source
                pb = new ParameterBlock();
                pb.addSource(op);
            }

            // make the image fill out a 3-band image
            double[][] singleToRGB = {{1, 0}, {1, 0}, {1, 0}};
            // Each row yields one output band as 1 x band 0 + 0; the second column is the constant
            // offset that bandcombine expects for a one-band source.
            pb.add(singleToRGB);
            return (JAI.create("bandcombine", pb, null));
        }

        // this node already has a three-band source
        return (JAI.create("null", pb));
    }

    /**
     * A convenience method for getting a 16-bit gray scale version of the source image.
     *
     * @param planarImage The source image to be converted
     * @return A single-band gray scale version of the source image
     * @exception ApplicationException
     */
    private RenderedOp getGrayCopy(PlanarImage planarImage) throws ApplicationException {

        // local variables
        int W = planarImage.getWidth();
        int H = planarImage.getHeight();

        // create a one-band version of the image
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(planarImage);
        // Only non-gray sources are converted. A gray source passes through at its own depth and
        // must already be 16-bit, or getGrayThreshold throws.
        if (planarImage.getColorModel().getColorSpace().getType() != ColorSpace.CS_GRAY) {

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel cm = new ComponentColorModel(cs, new int[]{16}, false, false,
                    Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
            pb.add(cm);
            ImageLayout il = new ImageLayout();
            il.setColorModel(cm);
            il.setSampleModel(cm.createCompatibleSampleModel(W, H));
            RenderingHints rh = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);
            return (JAI.create("ColorConvert", pb, rh));
        }

        // this node already has a single-band source
        return (JAI.create("null", pb));
    }

    /**
     * A convenience method for finding the values between the center minus 1/2 the width and the
     * center plus 1/2 the width. Values between these are highlighted, and all other
     * values black.
     *
     * @param planarImage The 16-bit gray scale source image
     * @return The thresholded image
     * @exception ApplicationException if the image is not a 16-bit gray scale image
     */
    private RenderedOp getGrayThreshold(PlanarImage planarImage) throws ApplicationException {

        // local variables
        int pixelSize;
        int numBands;
        int[] componentSize;
        int dataType;

        // verify the source image can be performed upon
        pixelSize = planarImage.getColorModel().getPixelSize();
        numBands = planarImage.getColorModel().getNumComponents();
        componentSize = planarImage.getColorModel().getComponentSize();
        dataType = planarImage.getColorModel().getColorSpace().getType();
        // A single-band source with other than 16 bits per pixel, such as 8-bit gray, is rejected
        // here.
        if (numBands != 1 || pixelSize != 16) {
            throw new ApplicationException("Error 166: Expecting a 16-bit gray scale image");
        }

        // compute low and high values
        double low = center - (width / 2);
        // With the defaults, center 32767 and width 4096 give low 30719 and high 34815. With width
        // 1 and an integer center, only the center value itself lies strictly inside.
        double high = center + (width / 2);
        // The bounds are kept inside the table range; a low below zero becomes 1, so center 1000
        // with width 4096 highlights the values 2 to 3047.
        if (low < 0) {
            low = 1;
        }
        if (high > 65535) {
            high = 65535;
        }

        // create the lookup array
        short[] table = new short[65536];
        // One entry per unsigned 16-bit value, 65536 in all, so every possible pixel value has an
        // entry.
        for (int i = 0; i < table.length; i++) {

            // Both bounds are excluded. Highlighted pixels become 32767 and all others 0.
            if (i > low && i < high) {
                table[i] = (short) 32767;
            } else {
                table[i] = (short) 0;
            }
        }

        // apply the lookup table
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(planarImage);
        // true marks the table data as unsigned short, so samples from 32768 to 65535 index the
        // upper half of the table instead of reading as negative.
        pb.add(new LookupTableJAI(table, true));
        return JAI.create("lookup", pb);

    }

    private void updateGui() {
    }

    /**
     * Return the editable image node for this operator.
     *
     * @return The rendered node of this operator.
     *
     */
    public RenderedOp getEditNode() throws ApplicationException {

        return getRenderedNode();
    }

    /**
     * Sets the edit node scale setting in this operator and converts the points to the local
     * coordinate system.
     *
     * @param scale The scaling factor of the edit Node.
     *
     */
    public void setEditNodeScale(float scale) throws ApplicationException {

        super.setEditNodeScale(scale);
        convertOriginalToLocalPoints();
    }

    /**
     * Converts the local point list to the original coordinate system.
     *
     */
    private void convertLocalToOriginalPoints() throws ApplicationException {
        for (int i = 0; i < localMarkers.size(); i++) {
            // Each original point is derived from the local point at the same index through the
            // source operator.
            originalMarkers.set(i, getSourceOperator().convertToOriginal(localMarkers.get(i)));
        }
    }

    /**
     * Converts the original points to the local coordinate system.
     *
     */
    private void convertOriginalToLocalPoints() throws ApplicationException {
        for (int i = 0; i < localMarkers.size(); i++) {
            localMarkers.set(i, getSourceOperator().convertFromOriginal(originalMarkers.get(i)));
        }
    }

    /**
     * Return the editPoint coordinate for this operator.
     *
     * @param index the edit point to return.
     * @return the edit coordinate.
     */
    public Point getEditPoint(int index) throws ApplicationException {

        // is there a point list?
        if (editPoints == null) {
            // Only a null list is checked; an index beyond localMarkers makes get throw.
            throw new ApplicationException("Error 163: No edit points have been defined for operator " + getLocalizedLabel());
        }

        // get the points in the local coord system
        convertOriginalToLocalPoints();
        Point pt;
        // Below an edit scale of 1 the stored point is mapped with convertLocalToSource. Otherwise
        // a copy is returned, so callers cannot move the stored marker.
        if (editModeScale < 1.0F) {
            pt = convertLocalToSource(localMarkers.get(index));
        } else {
            pt = new Point(localMarkers.get(index));
        }

        return pt;
    }

    /**
     * Sets the edit point coordinate for this operator.
     *
     * @param pt the edit coordinate.
     * @param isAdjusting true when the change is happening in a series of changes...false in the
     * last change of a series.
     * @exception ApplicationException
     */
    public void setEditPoint(int index, Point pt, boolean isAdjusting) throws ApplicationException {

        // decide which point to store
        switch (index) {
            case EDIT_POINT_CENTER:

                // if this is starting...save the starting point
                if (startDataChange) {
                    // Captured on the first event of a drag only; CenterEditPointCommand keeps it
                    // as its undo value.
                    startPoint = new Point(editPoints.get(index));
                }

                // store the point
                if (editModeScale < 1.0F) {
                    // Incoming points are mapped back to local coordinates when the edit scale is
                    // below 1. Indices other than EDIT_POINT_CENTER are ignored by this switch.
                    editPoints.set(index, convertSourceToLocal(pt));
                } else {
                    editPoints.set(index, new Point(pt));
                }

                // if the adjusting flag is off, this is a end of slider change...need to push the 
                // undo command
                if (isAdjusting == false) {

                    // The center value is read from the image only when the drag ends; adjusting
                    // events just move the stored edit point.
                    myInvoker.invoke(new CenterEditPointCommand());
                    startDataChange = true;


                } else {

                    if (startDataChange == true) {
                        startDataChange = false;
                    }

                }
                break;
        }

    }

    /**
     * Stores the edit points as markers and sets the center from the gray value under the center
     * point.
     *
     * @param realTime indicates if the process should be redone with a scaled version of the
     * original.
     * @exception ApplicationException
     */
    private void updateEditPoints(boolean realTime) throws ApplicationException {

        // transfer the markers back to the local coord sys
        for (int i = 0; i < editPoints.size(); i++) {
            // editPoints and localMarkers pair by index, so localMarkers must already hold an
            // entry for every edit point.
            localMarkers.set(i, editPoints.get(i));
        }
        convertLocalToOriginalPoints();

        // read the new value from the image
        Point pt = localMarkers.get(EDIT_POINT_CENTER);

        // check the gray image has a single band
        int nBands = opGrayCopy.getColorModel().getColorSpace().getNumComponents();
        if (nBands != 1) {
            throw new ApplicationException("Error 167: Expecting one band in the gray scale image.");
        }
        double[] dataBuffer = new double[nBands];
        // The point must lie inside the gray copy's bounds, or getPixel throws. The gray value
        // under it, 0 to 65535, becomes the new center.
        opGrayCopy.getData().getPixel(pt.x, pt.y, dataBuffer);

        // set the center from the gray value
        setCenter(dataBuffer[0], true, realTime);

    }

    /**
     * Return the localized name of editPoint for this operator.
     *
     * @param index the edit point to return.
     * @return the edit coordinate.
     */
    public String getEditPointLocalizedLabel(int index) throws ApplicationException {

        // if no labels, initialize list
        if (editPointLabels == null) {
            editPointLabels = new ArrayList<String>();
            // Only one label is added, so 0 is the only valid index.
            editPointLabels.add(myBundle.getString("edit.point.center.label"));
        }

        return editPointLabels.get(index);
    }

    /**
     * Copy all the operator specific settings from the source operator. Used when pasting source
     * operators into the workspace.
     *
     * @param newTreatment the source operator from which to copy the settings.
     * @exception ApplicationException if source not found.
     */
    public void copySettings(Operator newTreatment) throws ApplicationException {

        // call the superclass to copy
        super.copySettings(newTreatment);

        // copy my internal settings
        if (newTreatment instanceof ThresholdTreatment) {

            ThresholdTreatment bgNew = (ThresholdTreatment) newTreatment;
            this.center = bgNew.center;
            // The color array is assigned by reference, so this operator and newTreatment share
            // it afterwards; the marker lists are copied.
            this.colorValue = bgNew.colorValue;
            this.overlayColor = new Color(bgNew.overlayColor.getRGB());
            this.width = bgNew.width;
            this.localMarkers = new ArrayList<Point>(bgNew.localMarkers);
            this.originalMarkers = new ArrayList<Point>(bgNew.originalMarkers);

            // store the new points
            for (Point pt : localMarkers) {
                editPoints.add(pt);
            }
        }

    }

    /**
     * Retrieves the name of the icon to render next to the GUI label of this operator.
     *
     * @return The name of the icon.
     * @exception ApplicationException if module errors, error number is generated
     */
    public String getIconName() throws ApplicationException {
        return "threshold_operator.png";
    }

    /**
     * Preloads the operator's settings.
     *
     * @param center the threshold center
     * @param color the color value
     * @param width the threshold width
     *
     */
    public void initData(double center, byte[] color, double width) {

        // Only the values are stored; no change flag is set and the chain is not rebuilt.
        this.center = center;
        this.colorValue = color;
        this.width = width;
    }

    /**
     * Implement the center edit point command with undo and redo capabilities.
     */
    private class CenterEditPointCommand implements Command {

        Point old;

        /**
         * Constructor.
         */
        public CenterEditPointCommand() {
        }

        /**
         * Executes this command.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void execute() throws ApplicationException {

            // save the starting point
            old = new Point(startPoint);

            // execute
            updateEditPoints(false);

        }

        /**
         * Can the operation be undone.
         *
         * @return true
         */
        public boolean canUndo() {

            return true;
        }

        /**
         * Undoes this command by swapping the current and saved points.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void undo() throws ApplicationException {

            // save the current state
            Point oldSwap = new Point(old);

            // undo swaps the saved and current points, so calling it a second time restores the
            // state from before the undo.
            old = new Point(editPoints.get(EDIT_POINT_CENTER));

            // set the swap point
            editPoints.set(EDIT_POINT_CENTER, oldSwap);

            // execute
            updateEditPoints(false);

        }

        /**
         * Can the operation be redone.
         *
         * @return true
         */
        public boolean canRedo() {
            return true;
        }

        /**
         * Redoes this command by swapping the points back.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void redo() throws ApplicationException {

            // Redo is a second swap.
            undo();

        }

        /**
         * Returns this command's name
         *
         * @returns The command's name.
         */
        public String getName() {
            return myBundle.getString("center.point.command.name");
        }
    }

    /**
     * Implement the overlay color command with undo and redo capabilities.
     */
    private class ColorCommand implements Command {

        Color old;

        /**
         * Constructor.
         */
        public ColorCommand() {
        }

        /**
         * Executes this command.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void execute() throws ApplicationException {

            // save the starting color
            old = new Color(startColor.getRGB());

            // execute
            setOverlayColor(overlayColorChooser.getValue(), false, false);

        }

        /**
         * Can the operation be undone.
         *
         * @return true
         */
        public boolean canUndo() {

            return true;
        }

        /**
         * Undoes this command by swapping the current and saved colors.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void undo() throws ApplicationException {

            // save the current state
            Color oldSwap = new Color(old.getRGB());
            old = new Color(getOverlayColor().getRGB());

            // execute
            setOverlayColor(oldSwap, true, false);

        }

        /**
         * Can the operation be redone.
         *
         * @return true
         */
        public boolean canRedo() {
            return true;
        }

        /**
         * Redoes this command by swapping the colors back.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void redo() throws ApplicationException {

            undo();

        }

        /**
         * Returns this command's name
         *
         * @returns The command's name.
         */
        public String getName() {
            return myBundle.getString("color.parameter.command.name");
        }
    }

    /**
     * Implement the width command with undo and redo capabilities.
     */
    private class WidthCommand implements Command {

        double old;

        /**
         * Constructor.
         */
        public WidthCommand() {
        }

        /**
         * Executes this command.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void execute() throws ApplicationException {

            // save the starting width
            old = startWidth;

            // execute
            setWidth(widthSlider.getValue().doubleValue(), false, false);

        }

        /**
         * Can the operation be undone.
         *
         * @return true
         */
        public boolean canUndo() {

            return true;
        }

        /**
         * Undoes this command by swapping the current and saved widths.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void undo() throws ApplicationException {

            // save the current state
            double oldSwap = old;
            // The same swap as in the other commands: the current width becomes the value the next
            // undo or redo restores.
            old = getWidth();

            // execute
            setWidth(oldSwap, true, false);

        }

        /**
         * Can the operation be redone.
         *
         * @return true
         */
        public boolean canRedo() {
            return true;
        }

        /**
         * Redoes this command by swapping the widths back.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void redo() throws ApplicationException {

            undo();

        }

        /**
         * Returns this command's name
         *
         * @returns The command's name.
         */
        public String getName() {
            return myBundle.getString("width.parameter.command.name");
        }
    }

    /**
     * Implement the center command with undo and redo capabilities.
     */
    private class CenterCommand implements Command {

        double old;

        /**
         * Constructor.
         */
        public CenterCommand() {
        }

        /**
         * Executes this command.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void execute() throws ApplicationException {

            // save the starting center
            old = startCenter;

            // execute
            setCenter(centerSlider.getValue().doubleValue(), false, false);

        }

        /**
         * Can the operation be undone.
         *
         * @return true
         */
        public boolean canUndo() {

            return true;
        }

        /**
         * Undoes this command by swapping the current and saved centers.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void undo() throws ApplicationException {

            // save the current state
            double oldSwap = old;
            old = getCenter();

            // execute
            setCenter(oldSwap, true, false);

        }

        /**
         * Can the operation be redone.
         *
         * @return true
         */
        public boolean canRedo() {
            return true;
        }

        /**
         * Redoes this command by swapping the centers back.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void redo() throws ApplicationException {

            undo();

        }

        /**
         * Returns this command's name
         *
         * @returns The command's name.
         */
        public String getName() {
            return myBundle.getString("center.parameter.command.name");
        }
    }

    /**
     * Implement the reset command with undo and redo capabilities.
     */
    private class ResetCommand implements Command {

        double oldX;
        double oldY;

        /**
         * Constructor.
         */
        public ResetCommand() {
        }

        /**
         * Resets the center and width to their default settings.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void execute() throws ApplicationException {

            // save the current center and width
            oldX = getCenter();
            // oldX holds the center and oldY the width.
            oldY = getWidth();

            // execute
            resetToDefault(false);

        }

        /**
         * Can the operation be undone.
         *
         * @return true
         */
        public boolean canUndo() {

            return true;
        }

        /**
         * Undoes this command by swapping the current and saved values.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void undo() throws ApplicationException {

            // save the current state
            double oldXSwap = oldX;
            double oldYSwap = oldY;

            oldX = getCenter();
            oldY = getWidth();

            // execute
            setAll(oldXSwap, oldYSwap, true, false);

        }

        /**
         * Can the operation be redone.
         *
         * @return true
         */
        public boolean canRedo() {
            return true;
        }

        /**
         * Redoes this command by executing it again.
         *
         * @exception ApplicationException if module errors, error number is generated
         */
        public void redo() throws ApplicationException {

            // Redo captures the current values again before resetting, so a later undo returns to
            // the state just before the redo.
            execute();

        }

        /**
         * Returns this command's name
         *
         * @returns The command's name.
         */
        public String getName() {
            return myBundle.getString("reset.command.name");
        }
    }
}
