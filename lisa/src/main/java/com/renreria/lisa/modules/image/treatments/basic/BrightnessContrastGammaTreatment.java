/*
 * Adjusts the brightness, contrast and gamma of an image through a JAI chain. A histogram over a
 * region of interest gives each band a low, a high and a middle bin, and these turn the contrast
 * and brightness settings into the per-band factors and offsets of a rescale step, which a gamma
 * lookup table follows. initRenderedNode builds the histogram, rescale, lookup, result and enable
 * operators, and every later method changes only their sources or parameters, so it has to run
 * first. Slider drags and rectangle edits arrive through dataChanged and setEditRectangle:
 * intermediate events update the chain live, and the final event goes through undoable commands
 * that call the setters, which all lead into updateRenderedGraph. The region is kept both in
 * original coordinates and in the current source's coordinates, converted through the source
 * treatment, and the auxiliary panel shows input and output histograms of that region.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBCGControl;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Only the non-transient fields take part in serialization: brightness, contrast, gamma,
 * threshold, both ROI rectangles and useDefaultValues. Operators, controls, labels and caches are
 * all transient.
 */
public class BrightnessContrastGammaTreatment extends Treatment implements GuiParameterChangeListener,
        Serializable
{

    /** The default gamma value. */
    public final transient double             DEFAULT_GAMMA               = 0.8;

    /** The default brightness value. */
    public final transient double             DEFAULT_BRIGHTNESS          = 0;

    /** The default constrast value. */
    public final transient double             DEFAULT_CONTRAST            = 0;

    /** The default Brightness/Contrast/Gamma Control width. */
    public final transient int                DEFAULT_BGC_CONTROL_WIDTH   = 400;

    /** The default Brightness/Contrast/Gamma Control height. */
    public final transient int                DEFAULT_BGC_CONTROL_HEIGHT  = 475;

    /** The Constant GRAPH_WIDTH. */
    public final static transient int         GRAPH_WIDTH                 = 256;

    /** The Constant GRAPH_HEIGHT. */
    public final static transient int         GRAPH_HEIGHT                = 256;

    /** The Debugger module. */
    private transient DebuggerService         bug                         = null;

    /** The Brightness/Contrast/Gamma slider control. */
    private transient GuiParameterBCGControl  bcgControl                  = null;

    /** The brightness label. */
    private transient GuiParameterLabel       brightnessLabel             = null;

    /** The contrast label. */
    private transient GuiParameterLabel       contrastLabel               = null;

    /** The gamma label. */
    private transient GuiParameterLabel       gammaLabel                  = null;

    /** The message label. */
    private transient GuiParameterLabel       messageLabel                = null;

    /**
     * True between edits. The first event of a slider drag or rectangle edit sees it true and
     * records the starting values, adjusting or realtime events then clear it, and the final event
     * that invokes a command sets it back to true. One flag is shared by the gamma slider, the
     * contrast/brightness control and the ROI rectangle.
     */
    private transient boolean                 startDataChange             = true;

    /**
     * Brightness at the start of the current drag; ContrastBrightnessCommand and BrightnessCommand
     * take it as the value to return to on undo, because realtime events have already moved the
     * field itself.
     */
    private transient double                  startBrightness             = 0;

    /**
     * Contrast at the start of the current drag, used as the undo value by
     * ContrastBrightnessCommand and ContrastCommand.
     */
    private transient double                  startContrast               = 0;

    /**
     * Gamma at the start of the current gamma drag, used as the undo value by GammaCommand.
     */
    private transient double                  startGamma                  = 0;

    /** The source histogram bins. */
    private transient int                     sourceHistogramBins         = GRAPH_WIDTH;

    /** The source histogram image. */
    private transient BufferedImage           sourceHistogramImage        = null;

    /** The source histogram. */
    private transient Histogram               sourceHistogram             = null;

    /** The source histogram info. */
    private transient int[][]                 sourceHistogramInfo         = null;

    /** The rendered histogram operator. */
    private transient RenderedOp              opSourceHistogram           = null;

    /** The operator to rescale. */
    private transient RenderedOp              opRescale                   = null;

    /** The operator to gamma. */
    private transient RenderedOp              opGamma                     = null;

    /** The threshold. */
    private double                            threshold                   = 5;

    /** The brightness. */
    private double                            brightness;

    /** The brightness changed. */
    private transient boolean                 brightnessChange;

    /** The contrast. */
    private double                            contrast;

    /** The contrast changed. */
    private transient boolean                 contrastChange;

    /** The gamma. */
    private double                            gamma;

    /** The gamma changed. */
    private transient boolean                 gammaChanged;

    /** The roi rectangle, in original source sizes. */
    private Rectangle                         roiRectangle                = null;

    /** The local roi rectangle, in local source sizes. */
    private Rectangle                         localROIRectangle           = null;

    /** If roi rectangle has changed. */
    private transient boolean                 roiRectangleChanged         = false;

    /** If real time mode was last. */
    private transient boolean                 realtimeLast                = false;

    /** The panel in the auxiliary view. */
    private transient JPanel                  auxPanel                    = null;

    /** The input histogram generator. */
    private transient HistogramGenerator      inputHistGenerator          = null;

    /** The input histogram image holder. */
    private transient HistogramGenerator.HistogramWrapper inputHistWrapper = null;

    /** The output histogram generator. */
    private transient HistogramGenerator      outputHistGenerator         = null;

    /** The output histogram image holder. */
    private transient HistogramGenerator.HistogramWrapper outputHistWrapper = null;

    /** The pixel size for which the gamma lut was computed on. */
    private transient int                     pixelSize                   = 0;

    /** The cached lookup table. */
    private transient LookupTableJAI          lut                         = null;

    /** The rectangle at the start of an edit. */
    private transient Rectangle               startRectangle;

    /** Whether the default brightness is computed on initialization. */
    private boolean                           useDefaultValues            = true;

    /**
     * Default constructor.
     */
    public BrightnessContrastGammaTreatment()
    {
        super();

        // Contrast starts at 0 and gamma at 0.8. Brightness 0 is only a placeholder while
        // useDefaultValues is true, because initRenderedNode replaces it with a value derived from
        // the histogram.
        brightness = DEFAULT_BRIGHTNESS;
        brightnessChange = false;
        contrast = DEFAULT_CONTRAST;
        contrastChange = false;
        gamma = DEFAULT_GAMMA;
        gammaChanged = false;

        roiRectangle = null;
        localROIRectangle = null;
        roiRectangleChanged = false;

        realtimeLast = false;
        auxPanel = null;

        inputHistGenerator = null;
        inputHistWrapper = null;
        outputHistGenerator = null;
        outputHistWrapper = null;

        pixelSize = 0;
        lut = null;

        useDefaultValues = true;

        try
        {
            // Looks up the debugger module that the methods below use for logging. If the lookup
            // fails, the application is asked to shut down and bug stays null.
            bug = ((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger"));
        }
        catch(ApplicationException e)
        {
            Application.getUtilities().requestApplicationShutdown(e);
        }
    }

    // ---------------------- Implement Treatment Interface ---------------------/

    @Override
    protected void initRenderedNode() throws ApplicationException
    {
        // A null roiRectangle means no region has been set or copied yet, so the region covers the
        // whole source. Otherwise the stored original-coordinate region is mapped into the current
        // source and clipped to it.
        if(roiRectangle == null)
        {
            localROIRectangle = new Rectangle(0, 0, getSourcePlanarImage().getWidth(), getSourcePlanarImage()
                    .getHeight());
            // Empty placeholder only; convertLocalToOriginalROI below fills it from the local
            // rectangle.
            roiRectangle = new Rectangle();
        }
        else
        {
            convertOriginalToLocallROI();
            trimROIRectangle();
        }

        // Recomputes the original rectangle from the possibly clipped local one, so the two stay
        // consistent.
        convertLocalToOriginalROI();

        BufferedImage bi = null;

        // Set up the histogram :
        bi = getSourcePlanarImage().getAsBufferedImage();

        // Value range of the first colour component. For example, 8 bits give 256, so the
        // histogram covers values from 1 up to, but not including, 255 in 256 bins. The
        // one-element arrays are applied by JAI to every band.
        double maxByteRange = Math.pow(2.0, bi.getColorModel().getComponentSize(0));

        int[] numBins = new int[]
            { sourceHistogramBins };
        double[] lowVal = new double[]
            { 1.0 };
        double[] highVal = new double[]
            { maxByteRange - 1.0 };

        ParameterBlock pbHistogram = new ParameterBlock();
        pbHistogram.addSource(bi);
        // Parameter order matters: the ROI is at index 0, the sampling periods at 1 and 2, the
        // bins at 3, the low values at 4 and the high values at 5. processSourceSwitch relies on
        // these indices when it calls setParameter.
        pbHistogram.add(new ROIShape(localROIRectangle));
        pbHistogram.add(1);
        pbHistogram.add(1); // The x and y sampling periods
        pbHistogram.add(numBins);
        pbHistogram.add(lowVal);
        pbHistogram.add(highVal);

        opSourceHistogram = JAI.create("histogram", pbHistogram, null);
        // The histogram is read as a property of the operator. getHistogramInfo turns it into
        // sourceHistogramInfo, which convertContrast, convertBrightness and getDefaultBrightness
        // all read, so this call must come before them.
        sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
        getHistogramInfo(sourceHistogram);
        // Only a freshly constructed treatment derives its brightness from the histogram.
        // copySettings and initData clear the flag, so copied or restored values survive.
        if(useDefaultValues)
        {
            brightness = getDefaultBrightness(contrast);
        }

        // Set up the rescale operator
        //
        ParameterBlock pbRescale = new ParameterBlock();
        // JAI rescale computes source times constant plus offset for each band. Here the constants
        // come from convertContrast and the offsets from convertBrightness.
        pbRescale.addSource(getSourcePlanarImage()); // The source image
        pbRescale.add(convertContrast(contrast));
        pbRescale.add(convertBrightness(contrast, brightness));
        opRescale = JAI.create("rescale", pbRescale); // Create the rescale operation

        // Set up gamma operator :
        //
        ParameterBlock pbGamma = new ParameterBlock();
        // The gamma lookup reads the rescaled image, so contrast and brightness are applied before
        // gamma.
        pbGamma.addSource(opRescale);
        pbGamma.add(getLUT(gamma));
        opGamma = JAI.create("lookup", pbGamma);

        // Set up result operator and placeholder:
        //
        opResult = JAI.create("null", opGamma); // This gammaOperator as the source

        // Set up enable pass operator
        //
        ParameterBlock pbEnableOperator = new ParameterBlock();
        // When enabled, opEnable reads the output that performOperation renders; when disabled, it
        // passes the source through unchanged. Later methods only swap its source at index 0.
        if(enabled == true)
        {
            outputCache = performOperation(true);
            pbEnableOperator.addSource(outputCache);
        }
        else
        {
            pbEnableOperator.addSource(getSourceRenderedOp());
        }

        opEnable = JAI.create("null", pbEnableOperator);
    }

    @Override
    protected void processSourceSwitch() throws ApplicationException
    {
        // A new source can have another bit depth, so the bin count and value range are rebuilt
        // here. processSourceChange keeps the old ones. When the treatment is disabled, opEnable
        // just passes the new source through.
        if(enabled)
        {
            BufferedImage bi = null;

            convertOriginalToLocallROI();
            trimROIRectangle();

            bi = getSourcePlanarImage().getAsBufferedImage();

            double maxByteRange = Math.pow(2.0, bi.getColorModel().getComponentSize(0));

            int[] numBins = new int[]
                { sourceHistogramBins };
            double[] lowVal = new double[]
                { 1.0 };
            double[] highVal = new double[]
                { maxByteRange - 1.0 };

            // The indices follow the parameter block built in initRenderedNode: 0 is the ROI, 3
            // the bin counts, 4 the low values and 5 the high values.
            opSourceHistogram.setSource(bi, 0);
            opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
            opSourceHistogram.setParameter(numBins, 3);
            opSourceHistogram.setParameter(lowVal, 4);
            opSourceHistogram.setParameter(highVal, 5);

            sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
            getHistogramInfo(sourceHistogram);

            opRescale.setSource(getSourcePlanarImage(), 0);
            opRescale.setParameter(convertContrast(contrast), 0);
            opRescale.setParameter(convertBrightness(contrast, brightness), 1);

            // In edit mode the auxiliary histograms are refreshed and listeners are told of the
            // edit data change before the output is rendered again.
            if(isEditMode())
            {
                updateHistogramPlot();
                processOperatorEditDataChanged(false);
            }

            // performOperation(true) renders the chain into a cache, and opEnable then reads that
            // cache.
            outputCache = performOperation(true);
            opEnable.setSource(outputCache, 0);
        }
        else
        {
            opEnable.setSource(getSourceRenderedOp(), 0);
        }
    }

    @Override
    protected void processSourceChange() throws ApplicationException
    {
        BufferedImage bi;

        // When disabled nothing is updated here. processEnableChange brings the chain up to date
        // through isSourceChanged when the treatment is enabled again.
        if(enabled)
        {
            convertOriginalToLocallROI();
            trimROIRectangle();

            // Outside edit mode the histogram statistics are recomputed from the new source
            // content. In edit mode the previous statistics are kept and feed the rescale factors,
            // while only the rescale source is replaced.
            if(!isEditMode())
            {
                bi = getSourcePlanarImage().getAsBufferedImage();
                opSourceHistogram.setSource(bi, 0);
                opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);

                sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
                getHistogramInfo(sourceHistogram);
            }

            opRescale.setSource(getSourcePlanarImage(), 0);
            opRescale.setParameter(convertContrast(contrast), 0);
            opRescale.setParameter(convertBrightness(contrast, brightness), 1);

            if(isEditMode())
            {
                updateHistogramPlot();
                processOperatorEditDataChanged(false);
            }

            outputCache = performOperation(true);
            opEnable.setSource(outputCache, 0);
        }
    }

    @Override
    protected void processEnableChange() throws ApplicationException
    {
        BufferedImage bi;

        if(enabled)
        {
            // Repeats the processSourceChange steps for a source that changed while the treatment
            // was disabled.
            if(isSourceChanged())
            {
                convertOriginalToLocallROI();
                trimROIRectangle();

                if(!isEditMode())
                {
                    bi = getSourcePlanarImage().getAsBufferedImage();
                    opSourceHistogram.setSource(bi, 0);
                    opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);

                    sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
                    getHistogramInfo(sourceHistogram);
                }

                opRescale.setSource(getSourcePlanarImage(), 0);
                opRescale.setParameter(convertContrast(contrast), 0);
                opRescale.setParameter(convertBrightness(contrast, brightness), 1);

                if(isEditMode())
                {
                    updateHistogramPlot();
                    processOperatorEditDataChanged(false);
                }

                outputCache = performOperation(true);
            }

            // Renders the chain once if no output has been rendered yet, so opEnable never
            // receives a null source here.
            if(outputCache == null)
            {
                outputCache = performOperation(true);
            }

            opEnable.setSource(outputCache, 0);
        }
        else
        {
            opEnable.setSource(getSourceRenderedOp(), 0);
        }
    }

    @Override
    public String getLocalizedLabel()
    {
        return myBundle.getString("localized.label");
    }

    @Override
    public String getLocalizedTooltip()
    {
        return myBundle.getString("localized.tooltip");
    }

    /**
     * Created on first use and then kept. getHistogramInfo writes either the normal message or the
     * maximum-contrast message into it.
     */
    private GuiParameterLabel getMessageLabel() throws ApplicationException
    {
        if(messageLabel == null)
        {
            messageLabel = (GuiParameterLabel) ((GuiParameterService) Application.getUtilities().getModuleManager()
                    .getModule("parameters")).GUIParameterFactory("GuiParameterLabel",
                    myBundle.getString("message.label"), myBundle.getString("message.tooltip"), -12, true);
            messageLabel.setText(myBundle.getString("message.normal"));
        }
        return messageLabel;
    }

    /**
     * Each call creates new labels and stores them in the fields, so the setters update the labels
     * of the most recent set. Values are shown with one decimal, so the default gamma appears as
     * 0.8 after the label text.
     */
    @Override
    public GuiParameterSet getGuiParameterSet() throws ApplicationException
    {
        GuiParameterService gps = ((GuiParameterService) Application.getUtilities().getModuleManager()
                .getModule("parameters"));
        GuiParameterSet gpSet;
        gpSet = (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet", myBundle
                .getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);

        // Brightness Label
        brightnessLabel = (GuiParameterLabel) gps.GUIParameterFactory("GuiParameterLabel", myBundle
                .getString("brightness.label"), myBundle.getString("brightness.tooltip"), 3, false);
        brightnessLabel.setText(myBundle.getString("brightness.label")
                + String.format("%.1f", Double.valueOf(brightness)));
        gpSet.add(brightnessLabel);

        // Contrast Label
        contrastLabel = (GuiParameterLabel) gps.GUIParameterFactory("GuiParameterLabel", myBundle
                .getString("contrast.label"), myBundle.getString("contrast.tooltip"), 2, false);
        contrastLabel.setText(myBundle.getString("contrast.label") + String.format("%.1f", Double.valueOf(contrast)));
        gpSet.add(contrastLabel);

        // Gamma Label
        gammaLabel = (GuiParameterLabel) gps.GUIParameterFactory("GuiParameterLabel",
                myBundle.getString("gamma.label"), myBundle.getString("gamma.tooltip"), 1, false);
        gammaLabel.setText(myBundle.getString("gamma.label") + String.format("%.1f", Double.valueOf(gamma)));
        gpSet.add(gammaLabel);

        return gpSet;
    }

    @Override
    public void resetToDefault(boolean useCommand) throws ApplicationException
    {
        // A locked treatment ignores the reset. With useCommand, ResetCommand records the current
        // values and then calls back here with useCommand false, which makes the reset undoable.
        if(!isLocked())
        {
            if(useCommand == true)
            {
                myInvoker.invoke(new ResetCommand());
            }
            else
            {
                // With contrast 0 the rescale factor is 1, and the derived brightness makes the
                // offset about zero, so the rescale step comes close to leaving pixels unchanged.
                // Each setter runs a full non-realtime update.
                setContrastAndBrightness(DEFAULT_CONTRAST, getDefaultBrightness(DEFAULT_CONTRAST), true, false);
                setGamma(DEFAULT_GAMMA, true, false);
                setROIRectangle(new Rectangle(0, 0, getSourcePlanarImage().getWidth(), getSourcePlanarImage()
                        .getHeight()), true, false);
            }
        }
    }

    // ---------------------- Implement GuiParameterChangeListener Interface ---------------------/

    @Override
    public void dataChanged(GuiParameterData parameter, boolean adjusting) throws ApplicationException
    {
        // Events are told apart by identity. Only the gamma slider is matched; every other
        // parameter is treated as coming from the contrast/brightness control.
        if(parameter == bcgControl.getGammaSlider())
        {
            // The first event of a drag records the gamma to return to on undo.
            if(startDataChange == true)
            {
                startGamma = gamma;
            }

            // On release, the command applies the control's final gamma with startGamma as its
            // undo value; a single non-adjusting event records the start and invokes the command
            // in the same call. While adjusting, gamma is set live with realtime true and
            // updateControl false, since the control already shows the value.
            if(!adjusting)
            {
                myInvoker.invoke(new GammaCommand());
                startDataChange = true;
            }
            else
            {
                if(startDataChange == true)
                {
                    startDataChange = false;
                }
                bug.logMessage(this, "Gamma slider changed to " + String.format("%.1f", bcgControl.getGammaValue()));
                setGamma(bcgControl.getGammaValue(), false, true);
            }
        }
        else
        // contrast/brightness control
        {
            // Same pattern for contrast and brightness. They always move together through
            // setContrastAndBrightness, so the rescale parameters are recomputed once per event.
            if(startDataChange == true)
            {
                startContrast = contrast;
                startBrightness = brightness;
            }

            if(!adjusting)
            {
                myInvoker.invoke(new ContrastBrightnessCommand());
                startDataChange = true;
            }
            else
            {
                if(startDataChange == true)
                {
                    startDataChange = false;
                }
                setContrastAndBrightness(bcgControl.getContrastValue(), bcgControl.getBrightnessValue(), false, true);
            }
        }
    }

    // ---------------------- Custom Methods ---------------------/

    /**
     * Gets the threshold.
     * 
     * @return the threshold
     */
    public double getThreshold()
    {
        return threshold;
    }

    /**
     * Sets the threshold.
     * 
     * @param threshold the threshold.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void setThreshold(double threshold, boolean updateControl, boolean realtime) throws ApplicationException
    {
        // The threshold is a percentage of the tallest interior bin. getHistogramInfo ignores bins
        // below it when it finds each band's low and high ends. It reaches the statistics only on
        // a non-realtime update, which this call triggers when realtime is false.
        this.threshold = threshold;
        updateRenderedGraph(realtime);
    }

    /**
     * Gets the brightness.
     * 
     * @return the brightness
     */
    public double getBrightness()
    {
        return brightness;
    }

    /**
     * Sets the brightness.
     * 
     * @param brightness the brightness.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void setBrightness(double brightness, boolean updateControl, boolean realtime) throws ApplicationException
    {
        // The change flag is set only when the value differs, so updateRenderedGraph recomputes
        // the rescale offsets only when needed and then clears the flag.
        if(this.brightness != brightness)
        {
            brightnessChange = true;
        }

        this.brightness = brightness;
        updateRenderedGraph(realtime);

        if(updateControl && bcgControl != null)
        {
            bcgControl.setBrightnessValue(this.brightness, false, false);
        }
        if(brightnessLabel != null)
        {
            brightnessLabel.setText(myBundle.getString("brightness.label")
                    + String.format("%.1f", Double.valueOf(this.brightness)));
        }
    }

    /**
     * Gets the contrast.
     * 
     * @return the contrast
     */
    public double getContrast()
    {
        return contrast;
    }

    /**
     * Sets the contrast.
     * 
     * @param contrast the contrast.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void setContrast(double contrast, boolean updateControl, boolean realtime) throws ApplicationException
    {
        // A real change marks both the rescale factors and the offsets for recomputation, because
        // the offsets depend on contrast too.
        if(this.contrast != contrast)
        {
            contrastChange = true;
        }

        this.contrast = contrast;
        updateRenderedGraph(realtime);

        if(updateControl && bcgControl != null)
        {
            bcgControl.setContrastValue(this.contrast, false, false);
        }
        if(contrastLabel != null)
        {
            contrastLabel.setText(myBundle.getString("contrast.label") + String.format("%.1f", Double.valueOf(this.contrast)));
        }
    }

    /**
     * Sets both brightness and contrast.
     * 
     * @param contrast the contrast.
     * @param brightness the brightness.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void setContrastAndBrightness(double contrast, double brightness, boolean updateControl, boolean realtime)
            throws ApplicationException
    {
        // Both flags are set before a single updateRenderedGraph call, so a combined slider move
        // costs one recomputation instead of two.
        if(this.contrast != contrast)
        {
            contrastChange = true;
        }

        this.contrast = contrast;

        if(this.brightness != brightness)
        {
            brightnessChange = true;
        }

        this.brightness = brightness;
        updateRenderedGraph(realtime);

        if(updateControl && bcgControl != null)
        {
            bcgControl.setContrastValue(this.contrast, false, false);
            bcgControl.setBrightnessValue(this.brightness, false, false);
        }
        if(contrastLabel != null)
        {
            contrastLabel.setText(myBundle.getString("contrast.label") + String.format("%.1f", Double.valueOf(this.contrast)));
        }
        if(brightnessLabel != null)
        {
            brightnessLabel.setText(myBundle.getString("brightness.label")
                    + String.format("%.1f", Double.valueOf(this.brightness)));
        }
    }

    /**
     * Gets the gamma.
     * 
     * @return the gamma
     */
    public double getGamma()
    {
        return gamma;
    }

    /**
     * Sets the gamma.
     * 
     * @param gamma the gamma.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void setGamma(double gamma, boolean updateControl, boolean realtime) throws ApplicationException
    {
        // Only a real change marks the lookup table to be rebuilt in updateRenderedGraph.
        if(this.gamma != gamma)
        {
            gammaChanged = true;
        }

        this.gamma = gamma;
        updateRenderedGraph(realtime);

        if(updateControl && bcgControl != null)
        {
            bcgControl.setGammaValue(this.gamma, false, false);
        }
        if(gammaLabel != null)
        {
            gammaLabel.setText(myBundle.getString("gamma.label") + String.format("%.1f", Double.valueOf(this.gamma)));
        }
    }

    /**
     * Gets the roi rectangle.
     * 
     * @return the roi rectangle.
     * @throws ApplicationException
     */
    public Rectangle getROIRectangle() throws ApplicationException
    {
        // The local rectangle is first recomputed from the original one, because the mapping to
        // local coordinates can change, for example after setEditNodeScale. The field itself is
        // returned, so callers that keep it make a copy, as the commands do.
        convertOriginalToLocallROI();
        return localROIRectangle;
    }

    /**
     * Sets the roi rectangle.
     * 
     * @param rectangle the roi rectangle.
     * @param updateControl the update control flag.
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    public void
            setROIRectangle(Rectangle rectangle, boolean updateControl, boolean realtime) throws ApplicationException
    {
        bug.logMessage(this, "setROIRectangle");

        // The argument is copied, so later changes by the caller do not move the region. Clipping
        // to the source happens in updateRenderedGraph, and only on non-realtime calls.
        localROIRectangle = new Rectangle(rectangle);
        roiRectangleChanged = true;
        convertLocalToOriginalROI();
        updateRenderedGraph(realtime);
    }

    /**
     * Update the rendered graph.
     * 
     * @param realtime the real time event flag.
     * @throws ApplicationException
     */
    private void updateRenderedGraph(boolean realtime) throws ApplicationException
    {
        // The flag remembers the mode of the previous call. Only a switch into realtime re-points
        // opEnable below.
        boolean realtimeChange = this.realtimeLast != realtime;
        this.realtimeLast = realtime;

        setChanged(true);

        // Non-realtime updates clip the region, refresh its original coordinates and recompute the
        // histogram statistics for it. Realtime drags skip this work and reuse the previous
        // statistics.
        if(!realtime)
        {
            trimROIRectangle();
            convertLocalToOriginalROI();

            // Here the local rectangle passes through convertLocalToSource before it becomes the
            // histogram's ROI.
            opSourceHistogram.setParameter(new ROIShape(this.convertLocalToSource(localROIRectangle)), 0);
            sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");
            getHistogramInfo(sourceHistogram);
        }

        // The contrast factors depend on the region's statistics as well as on contrast, so a
        // region change also refreshes them. The offsets also depend on brightness, hence the
        // wider condition below.
        if(contrastChange || roiRectangleChanged)
        {
            opRescale.setParameter(convertContrast(contrast), 0);
        }
        if(brightnessChange || contrastChange || roiRectangleChanged)
        {
            opRescale.setParameter(convertBrightness(contrast, brightness), 1);
        }

        // The lookup table is rebuilt only after a gamma change; index 0 is the table in the
        // lookup parameter block.
        if(gammaChanged)
        {
            opGamma.setParameter(getLUT(gamma), 0);
        }

        // Entering realtime mode points opEnable at the live result operator, so drags show
        // immediately without rendering a cache.
        if(realtimeChange)
        {
            if(realtime)
            {
                opEnable.setSource(opResult, 0);
            }
        }

        // A final update renders into outputCache, hands the cache to opEnable only if the
        // treatment is enabled, and refreshes both histogram plots.
        if(!realtime)
        {
            outputCache = performOperation(true);
            if(enabled)
                opEnable.setSource(outputCache, 0);
            updateHistogramPlot();
        }

        // The flags are cleared after use, so the next call recomputes only what changed since.
        // Listeners are then told whether this was a realtime change.
        gammaChanged = false;
        brightnessChange = false;
        contrastChange = false;
        roiRectangleChanged = false;
        processOperatorDataChanged(realtime);
    }

    @Override
    protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException
    {

        // The control exists only after getAuxiliaryPanel has run; it takes the current
        // isGuiEnabled state.
        if(bcgControl != null)
        {
            bcgControl.setEnabled(isGuiEnabled());
        }
    }

    // ---------------------- Implement Editable Interface ---------------------/

    @Override
    public RenderedOp getEditNode() throws ApplicationException
    {
        // Edits work on the same rendered node that produces normal output.
        return getRenderedNode();
    }

    @Override
    public void setEditNodeScale(float scale) throws ApplicationException
    {
        super.setEditNodeScale(scale);

        // A new scale changes local coordinates, so the local region is recomputed from the
        // original one.
        convertOriginalToLocallROI();
    }

    // ---------------------- Implement AuxiliaryView Interface --------------------------/

    @Override
    public JPanel getAuxiliaryPanel() throws ApplicationException
    {
        // A new panel is built on every call. The slider control is created once and reused, with
        // this treatment registered as its listener, so dataChanged receives its events.
        auxPanel = new JPanel();
        auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
        auxPanel.setBackground(Color.GRAY);

        if(bcgControl == null)
        {
            bcgControl = (GuiParameterBCGControl) ((GuiParameterService) Application.getUtilities().getModuleManager()
                    .getModule("parameters")).GUIParameterFactory("GuiParameterBCGControl",
                    "Brightness/Contrast/Gamma Controller", "Tooltip for the color selector.", -11, true);
            bcgControl.setInitialBrightnessValue(brightness);
            bcgControl.setInitialContrastValue(contrast);
            bcgControl.setInitialGammaValue(gamma);
            bcgControl.addGUIParameterChangeListener(this);
            bcgControl.setGammaMinLabel(myBundle.getString("gamma.slider.minlabel"));
            bcgControl.setGammaMaxLabel(myBundle.getString("gamma.slider.maxlabel"));

        }

        JPanel jp = ((GuiParameter) bcgControl).getJPanel();
        // The control is sized 400 by 475 pixels, and both histogram plots below are 400 wide and
        // 100 high.
        jp.setSize(DEFAULT_BGC_CONTROL_WIDTH, DEFAULT_BGC_CONTROL_HEIGHT);
        jp.setPreferredSize(new Dimension(DEFAULT_BGC_CONTROL_WIDTH, DEFAULT_BGC_CONTROL_HEIGHT));
        auxPanel.add(jp);

        // Create the input histogram
        inputHistGenerator = new HistogramGenerator();
        if(getSourcePlanarImage() == null)
        {
            throw new ApplicationException("Error 156: Source for histogram treatment is null.");
        }

        // The input histogram shows the source within the local region, in 256 bins.
        inputHistGenerator.setBinCountOverride(BrightnessContrastGammaTreatment.GRAPH_WIDTH);
        inputHistGenerator.setSource(getSourcePlanarImage());
        inputHistGenerator.setROI(new ROIShape(localROIRectangle));

        inputHistWrapper = inputHistGenerator.generateWrapper(DEFAULT_BGC_CONTROL_WIDTH, 100);

        auxPanel.add(inputHistWrapper);

        // Create the output histogram
        outputHistGenerator = new HistogramGenerator();
        if(getSourcePlanarImage() == null)
        {
            throw new ApplicationException("Error 156: Source for histogram treatment is null.");
        }

        outputHistGenerator.setBinCountOverride(BrightnessContrastGammaTreatment.GRAPH_WIDTH);
        // The output histogram reads a fresh instance of opEnable, so it shows whichever of the
        // cache, the live result or the plain source opEnable currently uses.
        outputHistGenerator.setSource(opEnable.createInstance());
        outputHistGenerator.setROI(new ROIShape(localROIRectangle));

        outputHistWrapper = outputHistGenerator.generateWrapper(DEFAULT_BGC_CONTROL_WIDTH, 100);
        auxPanel.add(outputHistWrapper);

        return auxPanel;
    }

    /**
     * Update the histogram plot.
     */
    private void updateHistogramPlot()
    {
        // Does nothing beyond logging until getAuxiliaryPanel has created the generators and
        // wrappers. After that it points both generators at the current images and region, and any
        // failure asks the application to shut down.
        bug.logMessage(this, "updateHistogramPlot() called.");

        if(inputHistWrapper != null && inputHistGenerator != null)
        {
            try
            {
                bug.logMessage(this, "updateHistPlot(): Refreshing the histogram plot.");

                inputHistGenerator.setSource(getSourcePlanarImage());
                inputHistGenerator.setROI(new ROIShape(localROIRectangle));
                inputHistWrapper.updateImage(inputHistGenerator);
                auxPanel.repaint();
            }
            catch(ApplicationException ae)
            {
                Application.getInstance().requestApplicationShutdown(ae);
            }
        }

        if(outputHistWrapper != null && outputHistGenerator != null)
        {
            try
            {
                bug.logMessage(this, "updateHistPlot(): Refreshing the histogram plot.");

                outputHistGenerator.setSource(opEnable.createInstance());
                outputHistGenerator.setROI(new ROIShape(localROIRectangle));
                outputHistWrapper.updateImage(outputHistGenerator);
                auxPanel.repaint();
            }
            catch(ApplicationException ae)
            {
                Application.getInstance().requestApplicationShutdown(ae);
            }
        }
    }

    // ---------------------- Private Methods --------------------------/
    /**
     * Gets the lut.
     * 
     * @param gamma the gamma
     * @return the lut
     * @throws ApplicationException the application exception
     */
    private LookupTableJAI getLUT(double gamma) throws ApplicationException
    {
        LookupTableJAI lookup = null;

        if(pixelSize == getSourcePlanarImage().getColorModel().getPixelSize() && this.gamma == gamma && lut != null)
        {
            return lut;
        }
        bug.logMessage(this, "Generating gamma LUT for gamma = " + String.format("%.1f", Double.valueOf(gamma)));

        lookup = null;
        // The table is sized by the widest colour component. pixelSize is recorded for the
        // early-return check above.
        pixelSize = getSourcePlanarImage().getColorModel().getPixelSize();
        int numBands = getSourcePlanarImage().getColorModel().getNumComponents();
        int[] bandSizes = getSourcePlanarImage().getColorModel().getComponentSize();

        int maxBandSize = 0;
        for(int band = 0; band < numBands; band++)
        {
            if(bandSizes[band] > maxBandSize)
            {
                maxBandSize = bandSizes[band];
            }
        }

        // The 8-bit table maps i to 255·(i/255)^(1/gamma). With the default gamma 0.8 the exponent
        // is 1.25, and input 128 gives about 107.7, stored as 107, so gamma below 1 darkens mid
        // tones and gamma above 1 brightens them. Entries above 127 wrap to negative bytes, which
        // JAI reads as unsigned.
        if(maxBandSize == 8)
        {
            byte[] lookupTable = new byte[256];

            double scale = lookupTable.length - 1.0;

            for(int i = 0; i < lookupTable.length; i++)
            {
                // A gamma of 0 makes the exponent infinite. Math.pow then yields 0 below the top
                // entry and NaN at the top, which the cast turns into 0, so every entry becomes 0.
                lookupTable[i] = (byte) (scale * Math.pow(i / scale, 1 / gamma));
            }

            lookup = new LookupTableJAI(lookupTable);
        }
        else if(maxBandSize == 16)
        {
            // The 16-bit table has 65536 entries. Casts of values above 32767 wrap to negative
            // shorts, and the true flag tells JAI to read the data as unsigned.
            short[] lookupTable = new short[65536];

            double scale = lookupTable.length - 1.0;

            for(int i = 0; i < lookupTable.length; i++)
            {
                lookupTable[i] = (short) (scale * Math.pow(i / scale, 1 / gamma));
            }

            lookup = new LookupTableJAI(lookupTable, true);
        }
        else
        {
            // Bit depths other than 8 or 16 are rejected.
            throw new ApplicationException("Error 157: The given bit depth is not supported.");
        }

        return lookup;
    }

    // ---------------------- Editable Interface Methods ------------------------/

    @Override
    public boolean usesEditRectangle()
    {
        // The region of interest is edited as a rectangle drawn on the image.
        return true;
    }

    @Override
    public Rectangle getEditRectangle()
    {
        Rectangle rv = null;
        try
        {
            // The region is synced to the current source and clipped before it is reported. Below
            // full scale it is converted into the edit view's coordinates; otherwise a copy is
            // returned. A conversion failure is printed, and null is returned.
            convertOriginalToLocallROI();
            trimROIRectangle();

            if(editModeScale < 1)
            {
                rv = convertLocalToSourceResult(localROIRectangle);
            }
            else
            {
                rv = new Rectangle(localROIRectangle);
            }
        }
        catch(ApplicationException ae)
        {
            ae.printStackTrace();
        }
        return rv;
    }

    @Override
    public void setEditRectangle(Rectangle rectangle, boolean realtime)
    {
        try
        {
            // The incoming rectangle is turned back into local coordinates and stored in
            // editRectangle, which ROIEditCommand applies when the edit ends.
            if(editModeScale < 1)
            {
                editRectangle = convertSourceResultToLocal(rectangle);
            }
            else
            {
                editRectangle = new Rectangle(rectangle);
            }
        }
        catch(ApplicationException ae)
        {
            ae.printStackTrace();
        }
        // The first call of an edit captures the ROI from before the edit. A non-realtime call ends
        // the edit through an undoable command.
        if(startDataChange == true)
        {
            startRectangle = new Rectangle(localROIRectangle);
        }

        if(!realtime)
        {
            myInvoker.invoke(new ROIEditCommand());
            startDataChange = true;
        }
        else
        {
            if(startDataChange == true)
            {
                startDataChange = false;
            }
        }
    }

    @Override
    public String getEditRectangleLocalizedLabel()
    {
        return "";
    }

    // ---------------------- Converter Methods ------------------------/
    /**
     * Forces the local roi rectangle within the boundaries of the local source image. Keeps the
     * width and height at least 1 in order to ensure a valid local roi rectangle.
     */
    private void trimROIRectangle() throws ApplicationException
    {
        // Each axis is handled the same way. For width 100: x -20 with w 50 becomes x 0, w 30; x
        // 90 with w 30 becomes w 10; x 150 resets to x 0, w 100; x 40 with w 0 becomes x 99, w 1,
        // so an empty region moves to the far edge. localROIRectangle must be non-null.
        int width = getSourcePlanarImage().getWidth();
        int height = getSourcePlanarImage().getHeight();

        if(localROIRectangle.x + localROIRectangle.width <= 0 || localROIRectangle.x >= width)
        {
            localROIRectangle.x = 0;
            localROIRectangle.width = width;
        }
        if(localROIRectangle.x + localROIRectangle.width > width)
        {
            localROIRectangle.width = width - localROIRectangle.x;
        }
        if(localROIRectangle.width < 1)
        {
            localROIRectangle.width = 1;
            localROIRectangle.x = width - localROIRectangle.width;
        }
        if(localROIRectangle.x < 0)
        {
            localROIRectangle.width += localROIRectangle.x;
            localROIRectangle.x = 0;
        }

        if(localROIRectangle.y + localROIRectangle.height <= 0 || localROIRectangle.y >= height)
        {
            localROIRectangle.y = 0;
            localROIRectangle.height = height;
        }
        if(localROIRectangle.y + localROIRectangle.height > height)
        {
            localROIRectangle.height = height - localROIRectangle.y;
        }
        if(localROIRectangle.height < 1)
        {
            localROIRectangle.height = 1;
            localROIRectangle.y = height - localROIRectangle.height;
        }
        if(localROIRectangle.y < 0)
        {
            localROIRectangle.height += localROIRectangle.y;
            localROIRectangle.y = 0;
        }
    }

    /**
     * Converts local roi rectangle to original roi rectangle.
     */
    private void convertLocalToOriginalROI() throws ApplicationException
    {
        // Maps the top-left and bottom-right corners through the source treatment, so the
        // rectangle's size follows from the mapped corners rather than being mapped separately.
        Point p1 = new Point(localROIRectangle.x, localROIRectangle.y);
        Point p2 = new Point(p1.x + localROIRectangle.width, p1.y + localROIRectangle.height);

        p1 = getSourceTreatment().convertToOriginal(p1);
        p2 = getSourceTreatment().convertToOriginal(p2);

        roiRectangle = new Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);

    }

    /**
     * Converts original roi rectangle to local roi rectangle.
     */
    private void convertOriginalToLocallROI() throws ApplicationException
    {
        // Corner order is normalised with min and abs, so a mapping that swaps corners still gives
        // a non-negative size.
        Point p1 = new Point(roiRectangle.x, roiRectangle.y);
        Point p2 = new Point(p1.x + roiRectangle.width, p1.y + roiRectangle.height);

        p1 = getSourceTreatment().convertFromOriginal(p1);
        p2 = getSourceTreatment().convertFromOriginal(p2);

        Rectangle localROI = new Rectangle();
        localROI.x = Math.min(p1.x, p2.x);
        localROI.y = Math.min(p1.y, p2.y);
        localROI.width = Math.abs(p2.x - p1.x);
        localROI.height = Math.abs(p2.y - p1.y);

        localROIRectangle = localROI;
    }

    /**
     * Gets the histogram info.
     * 
     * @param hist the value
     * @throws ApplicationException
     */
    private void getHistogramInfo(Histogram hist) throws ApplicationException
    {
        // Fills sourceHistogramInfo with three rows per band: row 0 is the low bin, row 1 the high
        // bin and row 2 their midpoint. The first and last bins are left out of the maximum and
        // out of the scans.
        int[] numBins = hist.getNumBins();
        int[][] info = new int[3][numBins.length];

        // Find the maximum bin size
        int[] maxBinSize = new int[numBins.length];
        for(int band = 0; band < numBins.length; band++)
        {
            // Skip the first and the last bin
            maxBinSize[band] = 0;
            for(int bin = 1; bin < numBins[band] - 1; bin++)
            {
                if(hist.getBinSize(band, bin) > maxBinSize[band])
                {
                    maxBinSize[band] = hist.getBinSize(band, bin);
                }
            }
            bug.logMessage(this, "band, maxBinSize = " + band + ", " + maxBinSize[band]);
        }

        int[] thresholdBinSize = new int[numBins.length];
        for(int band = 0; band < numBins.length; band++)
        {
            // For example, with threshold 5 and a tallest interior bin of 2000 counts, a bin needs
            // at least 100 counts to mark an end. An empty histogram gives a threshold of 0, so
            // every bin qualifies, giving low 1 and high numBins−2.
            thresholdBinSize[band] = (int) (maxBinSize[band] * threshold / 100.0);
            bug.logMessage(this, "band, thresholdBinSize = " + band + ", " + thresholdBinSize[band]);
        }

        // Find the minimum and maximum of each band, with the threshold
        for(int band = 0; band < numBins.length; band++)
        {
            // Skip the first and the last bin
            info[0][band] = 0;
            // The low end is the first interior bin at or above the threshold, or 0 if no bin
            // qualifies.
            for(int bin = 1; bin < numBins[band] - 1; bin++)
            {
                if(hist.getBinSize(band, bin) >= thresholdBinSize[band])
                {
                    info[0][band] = bin;
                    break;
                }
            }
        }

        for(int band = 0; band < numBins.length; band++)
        {
            // The high end defaults to the bin count, for example 256. Otherwise it is the first
            // qualifying bin when scanning down from the second-to-last bin to bin 2.
            info[1][band] = numBins[band];
            // Start before the last bin
            for(int bin = numBins[band] - 2; bin >= 2; bin--)
            {
                if(hist.getBinSize(band, bin) >= thresholdBinSize[band])
                {
                    info[1][band] = bin;
                    break;
                }
            }
        }

        for(int band = 0; band < numBins.length; band++)
        {
            // For example, low 20 and high 200 give a midpoint of 110. The cast truncates, so low
            // 20 and high 201 also give 110.
            bug.logMessage(this, "band, min, max = " + band + ", " + info[0][band] + ", " + info[1][band]);
            // Find the midpoint
            info[2][band] = (int) ((info[1][band] + info[0][band]) / 2.0);
        }

        getMessageLabel().setText(myBundle.getString("message.normal"));

        // Check to see if contrast is already maximized
        int[] defaultBands = getSourcePlanarImage().getColorModel().getComponentSize();
        for(int band = 0; band < defaultBands.length; band++)
        {
            // The range is the component's value span, 255 for 8 bits, and the tolerance is
            // (int)(0.015·255) = 3. If the spread from low to high exceeds 252 in any band, the
            // label reports that contrast is already at its maximum. Bin indices are compared with
            // values directly, which matches 8-bit data in 256 bins.
            int range = (int) Math.pow(2, defaultBands[band]) - 1;
            if(range - (info[1][band] - info[0][band]) < (int) (0.015 * range))
            {
                getMessageLabel().setText(myBundle.getString("message.max.contrast"));
                break;
            }
        }

        sourceHistogramInfo = info;
    }

    /**
     * Convert contrast from a percentage to a scale factor.
     * 
     * @param contrast the contrast setting
     * @return a conversion from contrast percentage to a scale factor
     */
    private double[] convertContrast(double contrast) throws ApplicationException
    {
        // Returns one rescale multiplier per band. bandRanges holds the bin count N, for example
        // 256, and h is the occupied span in bins. A span within 2.5% of N (6.4 bins) counts as
        // full and gets 1. Otherwise the factor is ((100−c)·h + c·N)/100/h, from 1 at contrast 0
        // to N/h at contrast 100; h 128 with contrast 50 gives 1.5. A zero or negative span also
        // gets 1.
        int numBands = getSourcePlanarImage().getColorModel().getComponentSize().length;
        double[] bandRanges = new double[numBands];
        for(int band = 0; band < numBands; band++)
        {
            bandRanges[band] = sourceHistogram.getNumBins(band);
        }

        double[] rv = new double[numBands];

        double eps = 0.025;

        for(int band = 0; band < numBands; band++)
        {
            double h = sourceHistogramInfo[1][band] - sourceHistogramInfo[0][band];
            if(Math.abs(h - bandRanges[band]) < eps * bandRanges[band])
            {
                // Do nothing
                rv[band] = 1.0;
            }
            else
            {
                if(h > 0.0)
                {
                    rv[band] = ((100 - contrast) * h + contrast * bandRanges[band]) / 100 / h;
                }
                else
                {
                    rv[band] = 1.0;
                }
            }
        }
        return rv;
    }

    /**
     * Convert brightness from a percentage to an additive offset, depending on the contrast
     * setting, and on the maximum range of the band.
     * 
     * @param contrast the contrast setting
     * @param brightness the brightness setting
     * @return a conversion from brightness percentage to a translation offset
     */
    private double[] convertBrightness(double contrast, double brightness) throws ApplicationException
    {
        // Returns one offset per band in pixel units; byteRanges/bandRanges converts bins to
        // values and equals 1 for 8-bit data in 256 bins. The offset sends the middle bin m to h/2
        // + b·(N−h)/100. For low 40, high 120 (h 80, m 80) and contrast 0, brightness 0 gives −40,
        // mapping 40..120 to 0..80, and brightness 50 gives 48, mapping it to 88..168 around 128.
        int numBands = getSourcePlanarImage().getColorModel().getComponentSize().length;
        double[] byteRanges = new double[numBands];
        double[] bandRanges = new double[numBands];
        for(int band = 0; band < numBands; band++)
        {
            bandRanges[band] = sourceHistogram.getNumBins(band);
            byteRanges[band] = Math.pow(2, getSourcePlanarImage().getColorModel().getComponentSize(band));
        }

        double[] rv = new double[numBands];

        double eps = 0.025;

        for(int band = 0; band < numBands; band++)
        {
            double h = sourceHistogramInfo[1][band] - sourceHistogramInfo[0][band];
            if(Math.abs(h - bandRanges[band]) < eps * bandRanges[band])
            {
                // Do nothing
                rv[band] = 0.0;
            }
            else
            {
                if(h > 0.0)
                {
                    double m = sourceHistogramInfo[2][band];
                    double s = ((100 - contrast) * h + contrast * bandRanges[band]) / 100;
                    rv[band] = (h / 2 + brightness * (bandRanges[band] - h) / 100 - s * m / h) * byteRanges[band]
                            / bandRanges[band];
                }
                else
                {
                    rv[band] = 0.0;
                }
            }
        }
        return rv;
    }

    /**
     * Gets the default brightness.
     * 
     * @param contrast the contrast
     * @return the default brightness
     * @throws ApplicationException the application exception
     */
    private double getDefaultBrightness(double contrast) throws ApplicationException
    {
        // Solves the convertBrightness formula for the brightness that makes the offset zero: b =
        // 100·(m·s/h − h/2)/(R − h), with R = 2^bits − 1 (255 for 8 bits) in place of the bin
        // count. For low 40, high 120 and contrast 0, b = 100·(80 − 40)/175 ≈ 22.9, for which
        // convertBrightness gives an offset of about 0.2.
        int numBands = getSourcePlanarImage().getColorModel().getComponentSize().length;
        double[] byteRanges = new double[numBands];
        for(int band = 0; band < numBands; band++)
        {
            byteRanges[band] = Math.pow(2, getSourcePlanarImage().getColorModel().getComponentSize(band)) - 1;
        }

        double[] rv = new double[numBands];

        double eps = 0.025;

        for(int band = 0; band < numBands; band++)
        {
            double h = sourceHistogramInfo[1][band] - sourceHistogramInfo[0][band];
            double m = sourceHistogramInfo[2][band];

            // A span within 2.5% of R (6.375 for 8 bits), or an empty span, gives brightness 0 for
            // that band.
            if(Math.abs(h - byteRanges[band]) < eps * byteRanges[band])
            {
                // Do nothing
                rv[band] = 0.0;
            }
            else
            {
                if(h > 0.0)
                {
                    double s = ((100 - contrast) * h + contrast * byteRanges[band]) / 100;
                    rv[band] = 100.0 * (m * s / h - h / 2) / (byteRanges[band] - h);
                }
                else
                {
                    rv[band] = 0.0;
                }
            }

        }
        // Pick the band value closest to 50
        double defaultBrightness = rv[0];
        // The band value nearest 50 wins. Only a strictly nearer value replaces the current
        // choice, so ties keep the lower band.
        double nearness = Math.abs(rv[0] - 50.0);
        for(int band = 1; band < rv.length; band++)
        {
            double bandNearness = Math.abs(rv[band] - 50.0);
            if(bandNearness < nearness)
            {
                nearness = bandNearness;
                defaultBrightness = rv[band];
            }
        }
        return defaultBrightness;
    }

    @Override
    public void copySettings(Operator operator) throws ApplicationException
    {
        // The rectangles are copied, so the two treatments do not share them; the other
        // treatment's rectangles must be non-null. useDefaultValues is cleared even for another
        // operator type, so initRenderedNode keeps the current brightness instead of deriving one.
        super.copySettings(operator);

        if(operator instanceof BrightnessContrastGammaTreatment)
        {
            this.brightness = ((BrightnessContrastGammaTreatment) operator).brightness;
            this.contrast = ((BrightnessContrastGammaTreatment) operator).contrast;
            this.gamma = ((BrightnessContrastGammaTreatment) operator).gamma;
            this.localROIRectangle = new Rectangle(((BrightnessContrastGammaTreatment) operator).localROIRectangle);
            this.roiRectangle = new Rectangle(((BrightnessContrastGammaTreatment) operator).roiRectangle);
            this.threshold = ((BrightnessContrastGammaTreatment) operator).threshold;
        }

        // Ignore settings from parameterless constructor
        useDefaultValues = false;
    }

    // ---------------------- micellaneous Methods --------------------------/
    @Override
    public String getIconName() throws ApplicationException
    {
        return "bcg_operator.png";
    }

    // ---------------------- Public Access methods --------------------------/
    /**
     * Sets the starting data for data methods.
     * 
     * @param brightness the brightness.
     * @param contrast the contrast.
     * @param gamma the gamma.
     */
    public void initData(double brightness, double contrast, double gamma)
    {
        // These values take effect when initRenderedNode builds the chain, because this method
        // updates no operator itself. Clearing useDefaultValues stops a derived brightness from
        // replacing the given one.
        this.brightness = brightness;
        this.contrast = contrast;
        this.gamma = gamma;

        useDefaultValues = false;
    }

    // ---------------------- Command Stub Methods --------------------------/

    /**
     * The Class ROIEditCommand.
     */
    private class ROIEditCommand implements Command
    {

        /** The old. */
        Rectangle old;

        @Override
        public void execute() throws ApplicationException
        {
            // startRectangle was recorded by setEditRectangle at the start of the edit, and
            // editRectangle holds the final rectangle; both are in local coordinates.
            old = new Rectangle(startRectangle);
            setROIRectangle(editRectangle, true, false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Undo swaps the two rectangles: the stored one is applied and the current one stored,
            // so a second call, as redo makes, swaps them back.
            Rectangle temp = new Rectangle(old);
            old = new Rectangle(getROIRectangle());
            setROIRectangle(temp, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            undo();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("roi.edit.command.name");
        }
    }

    /**
     * The Class ResetCommand.
     */
    private class ResetCommand implements Command
    {

        /** The old brightness. */
        double oldBrightness;

        /** The old contrast. */
        double oldContrast;

        /** The old gamma. */
        double oldGamma;

        /** The old roi. */
        Rectangle oldROI;

        /**
         * Instantiates a new reset command.
         */
        public ResetCommand()
        {}

        @Override
        public void execute() throws ApplicationException
        {
            // Records the current values before the reset so undo can restore them. Redo runs
            // execute again, which records and resets afresh.
            oldBrightness = getBrightness();
            oldContrast = getContrast();
            oldGamma = getGamma();
            oldROI = new Rectangle(getROIRectangle());

            resetToDefault(false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Swaps each stored value with the current one. Contrast and brightness go through one
            // call, so their rescale parameters are recomputed together.
            double tempBrightness = oldBrightness;
            oldBrightness = getBrightness();
            double temp = oldContrast;
            oldContrast = getContrast();
            setContrastAndBrightness(temp, tempBrightness, true, false);
            temp = oldGamma;
            oldGamma = getGamma();
            setGamma(temp, true, false);
            Rectangle rtemp = new Rectangle(oldROI);
            oldROI = new Rectangle(getROIRectangle());
            setROIRectangle(rtemp, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            execute();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("reset.command.name");
        }
    }

    /**
     * The Class ContrastBrightnessCommand.
     */
    private class ContrastBrightnessCommand implements Command
    {

        /** The old brightness. */
        double oldBrightness;

        /** The old contrast. */
        double oldContrast;

        /**
         * Instantiates a new contrast/brightness command.
         */
        public ContrastBrightnessCommand()
        {}

        @Override
        public void execute() throws ApplicationException
        {
            // The undo values come from the start of the drag, not from the fields, which realtime
            // events have already moved. The final values are read from the control, which already
            // shows them, hence updateControl false.
            oldBrightness = startBrightness;
            oldContrast = startContrast;

            setContrastAndBrightness(bcgControl.getContrastValue(), bcgControl.getBrightnessValue(), false, false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Undo swaps the old and current values, so redo can simply undo again.
            double tempBrightness = oldBrightness;
            oldBrightness = getBrightness();
            double temp = oldContrast;
            oldContrast = getContrast();
            setContrastAndBrightness(temp, tempBrightness, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            undo();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("reset.command.name");
        }
    }

    /**
     * The Class GammaCommand.
     */
    private class GammaCommand implements Command
    {

        /** The old value. */
        double old;

        @Override
        public void execute() throws ApplicationException
        {
            // Takes the gamma from the start of the drag as the undo value and applies the
            // control's final gamma.
            old = startGamma;
            setGamma(bcgControl.getGammaValue(), false, false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Swaps the stored gamma with the current one; redo repeats the swap, which restores
            // the later value.
            double temp = old;
            old = getGamma();
            setGamma(temp, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            undo();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("gamma.command.name");
        }
    }

    /**
     * The Class ContrastCommand.
     */
    private class ContrastCommand implements Command
    {

        /** The old value. */
        double old;

        @Override
        public void execute() throws ApplicationException
        {
            // Single-value variant for contrast: startContrast is the undo value, and the control
            // supplies the new one.
            old = startContrast;
            setContrast(bcgControl.getContrastValue(), false, false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Same swap pattern as the other commands, with updateControl true so the slider
            // follows the restored contrast.
            double temp = old;
            old = getContrast();
            setContrast(temp, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            undo();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("contrast.command.name");
        }
    }

    /**
     * The Class BrightnessCommand.
     */
    private class BrightnessCommand implements Command
    {

        /** The old value. */
        double old;

        @Override
        public void execute() throws ApplicationException
        {
            // Single-value variant for brightness: startBrightness is the undo value, and the
            // control supplies the new one.
            old = startBrightness;
            setBrightness(bcgControl.getBrightnessValue(), false, false);
        }

        @Override
        public boolean canUndo()
        {
            return true;
        }

        @Override
        public void undo() throws ApplicationException
        {
            // Swaps the stored brightness with the current one and moves the slider to match; redo
            // swaps again.
            double temp = old;
            old = getBrightness();
            setBrightness(temp, true, false);
        }

        @Override
        public boolean canRedo()
        {
            return true;
        }

        @Override
        public void redo() throws ApplicationException
        {
            undo();
        }

        @Override
        public String getName()
        {
            return myBundle.getString("brightness.command.name");
        }
    }
}
