package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.ImageFunction;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;
import javax.swing.JPanel;

/**
 *  This Band-Stop Treatment class creates a Treatment operation that filters a given
 *  band of DFT frequencies, using the Discrete Fourier Transform algorithm. The input
 *  image is converted into a DFT, then this gets multiplied by the designed DFT
 *  Filter and the result is transformed back into an IDFT, then it's cropped and
 *  cached. The band offers 3 kinds of customization:
 *  - Band Center: a frequency value assigned to the center of the band
 *  - Band Width: a frequency value assigned to the width of the band
 *  - Slope Width: a value defining the width of the slopes at the sides of the band
 */
public class BandStopTreatment
    extends Treatment
    implements GuiParameterChangeListener, Serializable {

  //sliders to modify various parameters of the band
  private transient GuiParameterSlider centerSlider=null;
  private transient GuiParameterSlider widthSlider=null;
  private transient GuiParameterSlider slopeWidthSlider=null;

  //read only label
  private transient GuiParameterLabel readOnlyLabel = null;

  //sliders listeners flag
  private transient boolean startDataChange=true;
  //sliders listeners stored values
  private transient double startCenter=0;  //old center for undo
  private transient double startWidth=0; //old width for undo

  //to keep the filter parameters persistent among sessions
  private double bandCenter=50;
  private double bandWidth=20;
  private double slopeWidth=10;

  //the discrete fourier transform generator
  private transient DiscreteFourierTransformGenerator dftGenerator=null;
  //the dft of the original image
  private transient RenderedImage dftSource=null;
  //the band-stop filter
  private transient RenderedOp dftFilter=null;
  //the dft of the filtered image
  private transient PlanarImage dftFilteredImage=null;

  /**
       The width of the wrapper for the DFT spectrum
   **/
  public static final int GRAPH_WIDTH=512;

  /**
       The height of the wrapper for the DFT spectrum
   **/
  public static final int GRAPH_HEIGHT=512;

  /**
     the panel that holds the graph of the DFT spectrum
   */
  private transient JPanel auxPanel = null;

  /**
      The dftGenerator for the auxillary panel
  */
  private transient DiscreteFourierTransformGenerator dftAuxGenerator=null;

  /**
     The wrapper for the auxillary DFT spectrum panel
  */
  private transient DiscreteFourierTransformGenerator.DFTWrapper dftWrapper=null;

/**
 * Initialize the <code>enableOp</code> <code>RenderedOp</code>
 * @throws ApplicationException
 */
  protected void initRenderedNode() throws ApplicationException {
    //creates a dftGenerator
    dftGenerator=new DiscreteFourierTransformGenerator();
    //adds the source to the generator
    dftGenerator.setSource(getSourcePlanarImage());
    // Every openStatusWindow in this class is paired with a closeStatusWindow after the DFT work.
    Application.getUtilities().openStatusWindow("BandStopTreatment");
    dftSource=dftGenerator.generateDFT(); //generates the source dft
    // The filter is sized to the DFT rather than the source image, because multiplycomplex needs
    // both operands to match.
    dftFilter=getFilter(dftSource.getWidth(),
                        dftSource.getHeight());
    dftFilteredImage=getFilteredDFT(dftSource,
                                    dftFilter);
    // The output is cropped back to the source size, so it lines up with the untreated image that
    // opEnable forwards when disabled.
    outputCache=getFilteredImage(dftFilteredImage,
                                 getSourcePlanarImage().getWidth(),
                                 getSourcePlanarImage().getHeight());
    Application.getUtilities().closeStatusWindow();
    //initializes the node that handles the enable action
    ParameterBlock pb=new ParameterBlock();
    // The "null" op forwards its single source unchanged. Enabling or disabling later only swaps
    // this source via setSource, with no rebuild of the node.
    if (enabled) pb.addSource(outputCache);
    else pb.addSource(getSourceRenderedOp());
    opEnable=JAI.create("null",pb);
  }

/**
 * The behavior of the <code>BandStopTreatment</code> when a new source is added
 * to this Operator
 * @throws ApplicationException
 */
  protected void processSourceSwitch() throws ApplicationException {
    // When disabled, no DFT work is done here. The "null" node just forwards the raw source until
    // the treatment is enabled again.
    if (enabled) {
      Application.getUtilities().openStatusWindow("BandStopTreatment");
      dftGenerator.setSource(getSourcePlanarImage()); //sets the new source
      dftSource=dftGenerator.generateDFT(); //generates the new DFT source
      // The filter depends only on its size (plus the band parameters read at compute time), so it
      // is rebuilt only when the new DFT has different dimensions.
      if ( (dftSource.getWidth() != dftFilter.getWidth())
          || (dftSource.getHeight() != dftFilter.getHeight()))

        //destroys and recreates the dftFilter only if the new source has different size from the old one
        dftFilter=getFilter(dftSource.getWidth(),
                            dftSource.getHeight());
      dftFilteredImage=getFilteredDFT(dftSource,
                                      dftFilter);
      //modifies the output cache with the new source result
      outputCache=getFilteredImage(dftFilteredImage,
                                   getSourcePlanarImage().getWidth(),
                                   getSourcePlanarImage().getHeight());
      //uses the cache as filter input
      opEnable.setSource(outputCache, 0);
      Application.getUtilities().closeStatusWindow();
    }
    else
      opEnable.setSource(getSourceRenderedOp(), 0); //just changes the source of the not-modifying filter
  }
/**
 * The behavior of the <code>BandStopTreatment</code> when the
 * source changes.
 * @throws ApplicationException
 */
  protected void processSourceChange() throws ApplicationException {
    // Disabled treatments skip the recomputation. processEnableChange redoes it later if
    // isSourceChanged() reports a change.
    if (enabled) {
      Application.getUtilities().openStatusWindow("BandStopTreatment");
      dftGenerator.setSource(getSourcePlanarImage()); //sets the new source
      dftSource=dftGenerator.generateDFT(); //generates the new DFT source
      if ( (dftSource.getWidth() != dftFilter.getWidth()) ||
          (dftSource.getHeight() != dftFilter.getHeight()))
        //destroys and recreates the dftFilter only if the new source has different size from the old one
        dftFilter=getFilter(dftSource.getWidth(),
                            dftSource.getHeight());
      dftFilteredImage=getFilteredDFT(dftSource,
                                      dftFilter);
      //modifies the output cache with the new source result
      outputCache=getFilteredImage(dftFilteredImage,
                                   getSourcePlanarImage().getWidth(),
                                   getSourcePlanarImage().getHeight());
      //uses the cache as filter input
      opEnable.setSource(outputCache, 0);
      Application.getUtilities().closeStatusWindow();
    }
  }

  /**
       Handles the situation when the enable status changes
       @throws ApplicationException
   */
  protected void processEnableChange() throws ApplicationException {
    if (enabled) {
      // The DFT and filtered output are recomputed only when the source changed while the
      // treatment was disabled.
      if (isSourceChanged()) {
        Application.getUtilities().openStatusWindow("BandStopTreatment");
        dftGenerator.setSource(getSourcePlanarImage()); //sets the new source
        dftSource=dftGenerator.generateDFT(); //generates the new DFT source
        if ( (dftSource.getWidth() != dftFilter.getWidth()) ||
            (dftSource.getHeight() != dftFilter.getHeight()))
          //destroys and recreates the dftFilter only if the new source has different size from the old one
          dftFilter=getFilter(dftSource.getWidth(),
                              dftSource.getHeight());
        dftFilteredImage=getFilteredDFT(dftSource,
                                        dftFilter);
        //modifies the output cache with the new source result
        outputCache=getFilteredImage(dftFilteredImage,
                                     getSourcePlanarImage().getWidth(),
                                     getSourcePlanarImage().getHeight());
        Application.getUtilities().closeStatusWindow();
      }
      // Covers the case where no output has been computed yet, e.g. the treatment was created
      // disabled.
      if (outputCache == null) outputCache=this.performOperation(true);
      opEnable.setSource(outputCache, 0);
    }
    else
      opEnable.setSource(getSourceRenderedOp(), 0); //just changes the source of the not-modifying filter
  }

/**
 * Returns the localized label of the <code>ImageOperator</code>.
 * The localized label can be used to identify the <code>ImageOperator</code> and
 * is used in the GUI.
 * @return the localized plain language label of this <code>ImageOperator</code>.
 */
  public String getLocalizedLabel() {
    return myBundle.getString("localized.label");
  }

/**
 * Returns the localized tooltip of the <code>ImageOperator</code>.
 * @return the localized plain language tooltip of this <code>ImageOperator</code>.
 */
  public String getLocalizedTooltip() {
    return myBundle.getString("localized.tooltip");
  }

/**
 * Returns the GUI controls of this <code>ImageOperator</code>.
 * @return a container of GUI abstraction object
 * @throws ApplicationException
 */
  public GuiParameterSet getGuiParameterSet() throws ApplicationException {
    GuiParameterService module=(GuiParameterService)Application.
        getUtilities().getModuleManager().getModule("parameters");
    //creates the main set
    GuiParameterSet set=(GuiParameterSet)module.GUIParameterFactory("GuiParameterSet",
        myBundle.getString("control.set.label"),
        myBundle.getString("control.set.tooltip"),
        0,
        true);

    //if the Operator's controls are read only
    if (readOnly) {
      // Read-only operators show a label instead of sliders. The setters then update the label
      // text, and the slider references stay null.
      readOnlyLabel=(GuiParameterLabel)module.GUIParameterFactory("GuiParameterLabel",
          myBundle.getString("read.only.label"),
          myBundle.getString("read.only.tooltip"),
          0,
          false);
      readOnlyLabel.setText(myBundle.getString("read.only.band.stop.value"));
      set.add(readOnlyLabel);
    }
    else {
      //creates the center slider
      centerSlider=(GuiParameterSlider)module.GUIParameterFactory("GuiParameterSlider",
          myBundle.getString("control.bandCenter.label"),
          myBundle.getString("control.bandCenter.tooltip"),
          -1,
          false);
      centerSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      centerSlider.setMinValue(0.0); //min value: 0
      // Ranges from getMaxValue: center 0..600, width 0..300, slope 0..150. The increment count
      // equals the maximum, so each step is one frequency unit.
      centerSlider.setMaxValue(getMaxValue());
      centerSlider.setIncrementCount( (centerSlider.getMaxValue()).
                                     intValue());
      centerSlider.setTickCount(5);
      centerSlider.setLabelCount(5);
      centerSlider.setInitialValue(bandCenter);
      centerSlider.addGUIParameterChangeListener(this);
      set.add(centerSlider);
      //creates the width slider
      widthSlider=(GuiParameterSlider)module.GUIParameterFactory("GuiParameterSlider",
          myBundle.getString("control.bandWidth.label"),
          myBundle.getString("control.bandWidth.tooltip"),
          -1,
          false);
      widthSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      widthSlider.setMinValue(0.0); //min value: 0
      // The width range is half the center range.
      widthSlider.setMaxValue(getMaxValue()/2.0);
      widthSlider.setIncrementCount( (widthSlider.getMaxValue()).intValue());
      widthSlider.setTickCount(5);
      widthSlider.setLabelCount(5);
      widthSlider.setInitialValue(bandWidth);
      widthSlider.addGUIParameterChangeListener(this);
      set.add(widthSlider);
      //creates the slope width slider
      slopeWidthSlider=(GuiParameterSlider)module.GUIParameterFactory("GuiParameterSlider",
          myBundle.getString("control.slopeWidth.label"),
          myBundle.getString("control.slopeWidth.tooltip"),
          -1,
          false);
      slopeWidthSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      slopeWidthSlider.setMinValue(0.0); //min value: 0
      // The slope range is a quarter of the center range.
      slopeWidthSlider.setMaxValue(getMaxValue()/4.0);
      slopeWidthSlider.setIncrementCount( (slopeWidthSlider.getMaxValue()).
                                         intValue());
      slopeWidthSlider.setTickCount(5);
      slopeWidthSlider.setLabelCount(5);
      slopeWidthSlider.setInitialValue(slopeWidth);
      slopeWidthSlider.addGUIParameterChangeListener(this);
      set.add(slopeWidthSlider);
      //if it's already enabled to show
      setGuiEnabled(isGuiEnabled());
    }
    return set;
  }

/**
     Restores the default values of the parameters
     @throws ApplicationException
 */

  public void resetToDefault(boolean useCommand) throws ApplicationException {
    if (!isLocked()) {
      // With useCommand the reset goes through the invoker so it can be undone. ResetCommand then
      // calls back here with false to apply the values directly.
      if (useCommand) myInvoker.invoke(new ResetCommand());
      else {
        setCenter(50, true, false);
        setWidth(20, true, false);
        setSlopeWidth(10, true, false);
      }
    }
  }

/**
 * Executed when a <code>GuiParameter</code>'s data changes
 * @param data the modified <code>GuiParameter</code>
 * @throws ApplicationException
 */
  public void dataChanged(GuiParameterData data, boolean refreshedUIPresent) throws
      ApplicationException {
    //if the changed slider is the center slider
    if (data == centerSlider) {
      // startDataChange is true only at the start of a drag, so the value before the drag is
      // captured once and later drag events do not overwrite it.
      if (startDataChange) {
        startCenter=bandCenter;
      }
      //if the button is released
      if (refreshedUIPresent == false) {
        //changes the center
        myInvoker.invoke(new CenterCommand());
        // Re-arms the flag so the next drag captures a fresh start value.
        startDataChange=true;
      }
      else if (startDataChange)
        startDataChange=false;
    }
    //if the changed slider is the width slider
    else if (data == widthSlider) {
      if (startDataChange) {
        startWidth=bandWidth;
      }
      //if the button is released
      if (refreshedUIPresent == false) {
        myInvoker.invoke(new WidthCommand());
        startDataChange=true;
      }
      else if (startDataChange)
        startDataChange=false;
    }
    else if (data == slopeWidthSlider) {
      if (startDataChange) {
        startWidth=slopeWidth;
      }
      //if the button is released
      if (refreshedUIPresent == false) {
        myInvoker.invoke(new SlopeWidthCommand());
        startDataChange=true;
      }
      else if (startDataChange)
        startDataChange=false;
    }
  }

/**
 * The getter of attribute center.
 * @return the center value of the band in <code>BandStopTreatment</code>
 */
  public double getCenter() {
    return bandCenter;
  }

/**
 * The setter of attribute center.
 * It also updates the filter and applies it to the image.
 * @param center the new center value for the band in <code>BandStopTreatment</code>
 */
  public void setCenter(double center, boolean updateUI, boolean interval) throws ApplicationException {
    // The field is set before updateRenderedGraph, which reads it. If the node is not built yet,
    // the value is only stored and used by initRenderedNode.
    bandCenter=center;
    updateRenderedGraph(interval); //modifies the rendered image
    if (updateUI) {
      //updates the slider
      if (centerSlider != null) centerSlider.setValue(bandCenter, false, false);
      if (readOnlyLabel != null)
        readOnlyLabel.setText(myBundle.getString(
            "read.only.bandCenter.value") +
                              Double.toString(bandCenter));
    }
  }

/**
 * The getter of attribute width.
 * @return the value of band's width
 */
  public double getWidth() {
    return bandWidth;
  }

/**
 * The setter of attribute width.
 * It also updates the filter.
 * @param width the new value for the band's width
 */
  public void setWidth(double width, boolean updateUI, boolean interval) throws ApplicationException {
    bandWidth=width;
    updateRenderedGraph(interval); //modifies the rendered image
    if (updateUI) {
      //updates the slider
      if (widthSlider != null) widthSlider.setValue(bandWidth, false, false);
      if (readOnlyLabel != null)
        readOnlyLabel.setText(myBundle.getString(
            "read.only.bandWidth.value") +
                              Double.toString(bandWidth));
    }
  }

/**
 * The getter of attribute slopeWidth.
 * @return the value of slope width for the band
 */
  public double getSlopeWidth() {
    return slopeWidth;
  }

/**
 * The setter of attribute slopeWidth.
 * It also updates the filter and applies it to the image.
 * @param width the new value for the slope width of the band
 */
  public void setSlopeWidth(double width, boolean updateUI, boolean interval) throws ApplicationException {
    slopeWidth=width;
    updateRenderedGraph(interval); //modifies the rendered image
    if (updateUI) {
      //updates the slider
      if (slopeWidthSlider != null) slopeWidthSlider.setValue(slopeWidth, false, false);
      if (readOnlyLabel != null)
        readOnlyLabel.setText(myBundle.getString(
            "read.only.slopeWidth.value") +
                              Double.toString(slopeWidth));
    }
  }

/**
 * Updates the graph and the output whenever
 * a parameter changes. It also updates the auxillary panel displaying the filtered DFT.
 * @param interval the boolean value signaling that this event is part of
 * a chain of events that act together as one event.
 * @throws ApplicationException
 */
  private void updateRenderedGraph(boolean interval) throws
      ApplicationException {
    //can't do it if the opEnable hasn't been initialized yet
    if (opEnable == null) return;
    // The operator is marked changed and the data-changed event is fired even when disabled. Only
    // the output recomputation depends on enabled.
    setChanged(true);
    if (enabled) {
      Application.getUtilities().openStatusWindow("BandStopTreatment");
      // dftFilter is rebuilt so its tiles are computed again from the current band parameters.
      dftFilter=getFilter(dftSource.getWidth(),
                          dftSource.getHeight());
      dftFilteredImage=getFilteredDFT(dftSource,
                                      dftFilter);
      outputCache=getFilteredImage(dftFilteredImage,
                                   getSourcePlanarImage().getWidth(),
                                   getSourcePlanarImage().getHeight());
      Application.getUtilities().closeStatusWindow();
      opEnable.setSource(outputCache, 0);
      //if this Operator is in edit mode
      if (editMode) updateAuxPanel();
    }
    //generates a dataChanged event
    processOperatorDataChanged(interval);
  }

/**
 * Set the GUI controls enabled attribute.
 * If enabled is <code>true</code> GUI controls can be set to the editable state
 * otherwise they must be in the read only state.
 * It does not change the Operator read only attribute.
 * @param enabled the new value of the enabled attribute.
 * @throws ApplicationException
 */
  protected void setGuiEnabled(boolean enabled) throws ApplicationException {
    // The sliders follow isGuiEnabled(). Sliders not yet created (null) are skipped.
    if (centerSlider != null) centerSlider.setEnabled(isGuiEnabled());
    if (widthSlider != null) widthSlider.setEnabled(isGuiEnabled());
    if (slopeWidthSlider != null) slopeWidthSlider.setEnabled(isGuiEnabled());
  }

/**
 * Returns the prefered edit node.
 * @return the node on which the edit operation is performed
 * @throws ApplicationException
 */
  public RenderedOp getEditNode() throws ApplicationException {
    return getRenderedNode();
  }

/**
 * Returns the maximum value for frequencies and width of the band
 * @return the maximum value for the parameters
 */
  protected double getMaxValue() throws ApplicationException {
    // Subclasses can override this to rescale all three slider ranges at once.
    return 600.0;
  }

/**
 * Generates the filter for this Treatment
 * @param width the width of the filter
 * @param height the height of the filter
 * @return the band-stop filter
 */
  private RenderedOp getFilter(int width, int height) {
    Application.getUtilities().setStatusMessage(
        "Generating the filter...\n");
    //creates the parameter block for the imageFunction op
    ParameterBlock pb = new ParameterBlock();
    //creates the filter, using the width and height parameters
    pb.add(new BandStopFunction(width,
                                 height));
    // The "imagefunction" parameters after the function are width, height, x/y scale and x/y
    // translation. Scale 1 and translation 0 pass plain pixel coordinates to BandStopFunction,
    // which the radius code relies on.
    pb.add(width);
    pb.add(height);
    pb.add(1.0f);
    pb.add(1.0f);
    pb.add(0.0f);
    pb.add(0.0f);
    //returns the filter
    return JAI.create("imagefunction", pb);
  }

/**
 * Multiplies the image by the filter to create the filtered DFT
 * @param image the DFT of the source image
 * @param filter the filter to be applied on the image
 * @return the filtered DFT
 */
  private PlanarImage getFilteredDFT(RenderedImage image, RenderedOp filter) throws
      ApplicationException {
    Application.getUtilities().setStatusMessage(
        "Generating the filtered image DFT\n");
    //creates a param block for the multiplication of the dfts
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(image);
    pb.addSource(filter);
    // TiledImage(..., false) copies the product into its own tiles instead of sharing buffers with
    // the "multiplycomplex" node.
    return new TiledImage(JAI.create("multiplycomplex", pb).createInstance(), false);
  }

/**
 * Applies the dftGenerator to the image in order to obtain the IDFT, then crops
 * the result down to the original size of the image
 * @param image the filtered image
 * @param width the original width of the image
 * @param height the original height of the image
 * @return the filtered image
 */
  private BufferedImage getFilteredImage(PlanarImage image, int width,
                                         int height) throws ApplicationException {
    Application.getUtilities().setStatusMessage(
        "Generating the final image..\n");
    //generates the filtered idft using the image IDFT
    BufferedImage idftImage = dftGenerator.generateIDFT(image);
    Application.getUtilities().setStatusMessage(
        "Cropping the result\n");
    //creates a param block for the crop op
    ParameterBlock pb = new ParameterBlock();
    // The inverse transform can be larger than the source, so it is cropped from the origin back
    // to the source's width and height.
    pb.addSource(idftImage);
    pb.add(0.0f);
    pb.add(0.0f);
    pb.add( (float) width);
    pb.add( (float) height);
    //returns the cropped filtered idft image
    return JAI.create("crop", pb).createInstance().getAsBufferedImage();
  }

/**
 * Creates a panel to display the filtered image DFT
 * @return the <code>JPanel</code> which displays the filtered image DFT
 * @throws ApplicationException
 */
  public JPanel getAuxiliaryPanel() throws ApplicationException {
    Application.getUtilities().openStatusWindow("BandStopTreatment");
    Application.getUtilities().setStatusMessage(
        "Displaying the filtered image DFT");
    //creates an auxPanel
    auxPanel = new JPanel();
    auxPanel.setBackground(Color.GRAY);
    // Shows whatever filtered DFT was computed last. Parameter changes made in edit mode refresh
    // it through updateAuxPanel.
    dftWrapper=dftGenerator.generateWrapper(dftFilteredImage, GRAPH_WIDTH,GRAPH_HEIGHT);
    auxPanel.add(dftWrapper, BorderLayout.CENTER);
    Application.getUtilities().closeStatusWindow();
    return auxPanel;
  }
/**
     Updates the graphic display of the filtered image DFT
 */
  private void updateAuxPanel() {
    // dftWrapper is null until getAuxiliaryPanel is called, and then there is nothing to refresh.
    if (dftWrapper!=null)
              dftWrapper.update(dftFilteredImage);
  }
/**
 * Copy state settings (but keeps the controls link) from an other ImageOperator.
 * @param operator the ImageOperator from which to copy the settings.
 * @throws ApplicationException
 */
  public void copySettings(Operator operator) throws ApplicationException {
    //calls the super method to copy the essential properties
    super.copySettings(operator);
    if (operator instanceof BandStopTreatment) {
      // Only the band parameters are copied. Widgets, the DFT state and the output are left as
      // they are, and nothing is recomputed here.
      bandCenter=( (BandStopTreatment) operator).bandCenter;
      bandWidth=( (BandStopTreatment) operator).bandWidth;
      slopeWidth=( (BandStopTreatment) operator).slopeWidth;
    }
  }

/**
 * Initializes the settings (center,width,slopeWidth).
 *
 * @param center the initial value of <code>bandCenter</code>
 * @param width the initial value of <code>bandWidth</code>
 * @param slopeWidth the initial value of <code>slopeWidth</code>
 */
  public void initData(double center, double width, double slopeWidth) {
    // The values are only stored; no filter or output is recomputed, so call this before the
    // rendered node is initialized.
    bandCenter=center;
    bandWidth=width;
    this.slopeWidth=slopeWidth;
  }

  /**
   * Creates a <code>BandStopFunction</code> to use when generating the filter
   * <br><b>WARNING!</b> This <code>ImageFunction</code> <b>should NOT BE USED for any other purpose</b>.
   */
  class BandStopFunction
      implements ImageFunction {
    /**
     * The width of the filter
     */
    int width;
    /**
     * The height of the filter
     */
    int height;
    /**
     * Constructs a BandStopFunction
     * @param width the width of the internal image operator
     * @param height the height of the internal image operator
     */
    BandStopFunction(int width, int height) {
      // The size is fixed here, but the band parameters are read from the enclosing treatment each
      // time elements are computed, not copied at construction.
      this.width=width; this.height=height;
    }

    /**
     * Returns the complex flag (always true)
     */
    public boolean isComplex() {
      return true;
    }

    /**
     * Returns the number of elements per point
     */
    public int getNumElements() {
      int bands=1;
      try {
      // One complex element per band of the source image, so the filter has as many elements as
      // the source has bands. If the source cannot be read, a shutdown is requested and 1 is
      // returned.
      bands=getSourcePlanarImage().getData().getNumBands();
      }catch(ApplicationException e){Application.getUtilities().requestApplicationShutdown(e);}
      return bands;
    }

    /**
     * Returns the image's pixel values as float
     * @param startX the x value start point
     * @param startY the y value start point
     * @param deltaX the horizontal increment
     * @param deltaY the vertical increment
     * @param numX the number of horizontal pixels
     * @param numY the number of vertical pixels
     * @param band the band index
     * @param real the real component of the complex image pixels
     * @param imaginary the imaginary component of the complex image pixels
     */
    public void getElements(float startX, float startY, float deltaX,
                            float deltaY, int numX, int numY, int band,
                            float[] real, float[] imaginary) {
      Application.getUtilities().setStatusMessage("Computing the BandStopFunction: countX=" +
                                  numX + ", countY=" + numY + ", startX=" +
                                  startX + ", startY=" +
                                  startY + ", deltaX=" + deltaX + ", deltaY=" +
                                  deltaY + ", element=" + band + "\n");
      double x, y, dx, dy, dy2, sig2, r, r2, inner, outer;
      float val;
      int i, j;
      y = startY;
      // Radius is measured from the filter's midpoint, e.g. (256, 256) for a 512x512 filter. The
      // band is therefore a ring around that point.
      double anchorX = width / 2.0;
      double anchorY = height / 2.0;
      //the inner radius of the band
      inner=bandCenter-bandWidth/2.0;
      //the outer radius of the band
      outer=bandCenter+bandWidth/2.0;
      //calculates the base values
      sig2 = slopeWidth * slopeWidth;
      double c1=2.0*Math.PI*sig2;
      double c2=2.0*sig2;
      for (i = 0; i < numY; i++) {
        dy = y - anchorY;
        dy2 = dy * dy;
        x = startX;
        // Row-major layout: element (i, j) sits at i*numX+j, so real and imaginary must each hold
        // at least numX*numY entries.
        for (j = 0; j < numX; j++) {
          dx = x - anchorX;
          //calculates the square of the radius from the center
          r2 = (dx * dx + dy2);
          r=Math.sqrt(r2);
          //inside the band the slopes are applied, outside it the value is 1
          if ((r-inner)>=0 && (outer-r)>=0)
            val = (float) Math.exp( -((r - inner) * (r - inner)) / (c2)) +
                  (float) Math.exp( -((outer - r) * (outer - r)) / (c2));
          else val=1.0f;
          real[ (i * numX + j)] = val;
          imaginary[ (i * numX + j)] = (float) 0.0;
          x += deltaX;
        }
        y += deltaY;
      }
    }

    /**
     * Returns the image's pixel values a double
     * @param startX the x value start point
     * @param startY the y value start point
     * @param deltaX the horizontal increment
     * @param deltaY the vertical increment
     * @param numX the number of horizontal pixels
     * @param numY the number of vertical pixels
     * @param band the band index
     * @param real the real component of the complex image pixels
     * @param imaginary the imaginary component of the complex image pixels
     */
    public void getElements(double startX, double startY, double deltaX,
                            double deltaY,
                            int numX, int numY, int band,
                            double[] real,
                            double[] imaginary) {
      // Double-precision twin of the float getElements. Both must compute the same formula, or
      // results would depend on which precision JAI asks for.
      double x, y, dx, dy, dy2, sig2, r, inner, outer;
      int i, j;
      y = startY;
      double anchorX = width / 2.0;
      double anchorY = height / 2.0;
      sig2 = slopeWidth * slopeWidth;
      double c1 = 2.0 * Math.PI * sig2;
      double c2 = 2.0 * sig2;
      for (i = 0; i < numY; i++) {
        dy = y - anchorY;
        dy2 = dy * dy;
        x = startX;
        for (j = 0; j < numX; j++) {
          dx=x - anchorX;
          //calculates the radius from the center
          r = Math.sqrt(dx * dx + dy2);
          // Same test as the float version: both distances are non-negative only when r lies
          // inside [center-width/2, center+width/2].
          inner = r - (bandCenter - bandWidth / 2.0);
          outer = (bandCenter + bandWidth / 2.0) - r;
          //calculates the radial filter function value
          if (inner >= 0 && outer >= 0)
            real[ (i * numX + j)] = Math.exp( -(inner * inner) / (c2)) +
                                    Math.exp( -(outer * outer) / (c2));
          else real[ (i * numX + j)] = 1.0;
          imaginary[ (i * numX + j)] = 0.0;
          x += deltaX;
        }
        y += deltaY;
      }
    }
  }
  /**
   * The inner classes that implements the command pattern for Undo/Redo purposes
   */
 private class ResetCommand implements Command {

   double oldCenter,oldWidth,oldSlopeWidth;
   public ResetCommand() {
  }

  public void execute() throws ApplicationException{
   // All three values are recorded before the reset, because resetToDefault(false) overwrites
   // them. redo calls execute again, which records fresh values.
   oldCenter=BandStopTreatment.this.getCenter();
   oldWidth=BandStopTreatment.this.getWidth();
   oldSlopeWidth=BandStopTreatment.this.getSlopeWidth();
   BandStopTreatment.this.resetToDefault(false);
 }
 public boolean canUndo(){
   return true;
 }
 /**
  * Each parameter's current value is saved before restoring the old one. A second undo therefore
  * swaps back, for all three parameters.
  */
 public void undo() throws ApplicationException {
   double tempCenter=oldCenter;
   oldCenter=BandStopTreatment.this.getCenter();
   BandStopTreatment.this.setCenter(tempCenter,true,false);
   double tempWidth=oldWidth;
   oldWidth=BandStopTreatment.this.getWidth();
   BandStopTreatment.this.setWidth(tempWidth,true,false);
   double tempSlopeWidth=oldSlopeWidth;
   oldSlopeWidth=BandStopTreatment.this.getSlopeWidth();
   BandStopTreatment.this.setSlopeWidth(tempSlopeWidth,true,false);
 }
 public boolean canRedo(){
   return true;
 }
 public void redo() throws ApplicationException{
   execute();
 }
 public String getName(){
   return BandStopTreatment.this.myBundle.getString("reset.command.name");
 }
}
private class CenterCommand implements Command {

  double old;
  public CenterCommand() {
 }

 /**
  * The start value is taken from the drag-start snapshot, not the current value, which the slider
  * has already changed. The UI is not refreshed because the slider already shows the new value.
  */
 public void execute() throws ApplicationException{
  old=BandStopTreatment.this.startCenter;
  BandStopTreatment.this.setCenter(centerSlider.getValue().doubleValue(),false,false);

}
public boolean canUndo(){
  return true;
}
/**
 * Swaps the stored value with the current one, so each call flips between the two states. This is
 * why redo just calls undo.
 */
public void undo() throws ApplicationException {
  double op=old;
  old=BandStopTreatment.this.getCenter();
  BandStopTreatment.this.setCenter(op,true,false);
}
public boolean canRedo(){
  return true;
}
public void redo() throws ApplicationException{
  undo();
}
public String getName(){
  return BandStopTreatment.this.myBundle.getString("bandCenter.parameter.command.name");
}
}
private class WidthCommand implements Command {

  double old;
  public WidthCommand() {
  }

 public void execute() throws ApplicationException{
  old=BandStopTreatment.this.startWidth;
  BandStopTreatment.this.setWidth(widthSlider.getValue().doubleValue(),false,false);
}
public boolean canUndo(){
  return true;
}
public void undo() throws ApplicationException {
  double op=old;
  old=BandStopTreatment.this.getWidth();
  BandStopTreatment.this.setWidth(op,true,false);
}
public boolean canRedo(){
  return true;
}
public void redo()  throws ApplicationException{
  undo();
}
public String getName(){
  return BandStopTreatment.this.myBundle.getString("bandWidth.parameter.command.name");
}
}



 private class SlopeWidthCommand implements Command {
  double old;

 public SlopeWidthCommand() {
  }

  public void execute() throws ApplicationException{
  old=BandStopTreatment.this.startWidth;
  BandStopTreatment.this.setSlopeWidth(slopeWidthSlider.getValue().doubleValue(),false,false);
 }
 public boolean canUndo(){
  return true;
}
public void undo() throws ApplicationException {
  double op=old;
  old=BandStopTreatment.this.getSlopeWidth();
  BandStopTreatment.this.setSlopeWidth(op,true,false);
}
public boolean canRedo(){
  return true;
}
public void redo()  throws ApplicationException{
  undo();
}
public String getName(){
  return BandStopTreatment.this.myBundle.getString("slopeWidth.parameter.command.name");
}
}
}
