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

import java.awt.image.ColorModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Provides the ability to change the brightness of an image based
 * on the percent brightness specified. The parameter is the percent
 * brightness as an amount above or below the current brightness where
 * 0 represents a zero offest,i.e. every pixel value will have
 * a constant added to it such that the image will have an average
 * higher or lower brightness respectively.
 * A positive value gives more brightness; a negative value less.
 * 100 and -100 represent brightness from completely saturated to
 * totally black respectively.
 *
 */
public class BrightnessTreatment extends Treatment
  implements GuiParameterChangeListener,Serializable {
  /**
   * The property for the brightness parameter.
   */
  private transient GuiParameterSlider brightnessSlider = null;
  /**
   * Used when the brightness value is to be read only. This is used to present
   * the current value of the Brightness parameter to the user.
   */
  private transient GuiParameterLabel readOnlyLabel = null;
  /**
   * Toggled when the data is changed between real time and non-real time
   * so that we know if it is the first event.
   */
  private transient boolean startDataChange = true;
  /**
   * Stores the starting value of the brightness parameter (in percent) as
   * data changes, so that it may be used for undo.
   */
  private transient double startBrightness = 0;
  /**
   * The rescale operator used to perform the brightness adjustment.
   * We keep a reference to it so that we can alter it dynamically.
   */
  private transient RenderedOp opRescale = null;
  /**
   * Used to store the constant contrast value for the rescale operator.
   * This is kept in a member field to prevent excessive recreations.
   */
  private transient double[] contrast = {1.0};
  /**
   * Used to store the brightness value in absolute units for
   * rescale operator. This is kept in a member field to prevent excessive
   * recreations.
   */
  private transient double[] brightness = {0.0};
  /**
   * Stores the maximum value that this color model can store.
   */
  private transient double maxValue = 0;
  /**
   * Stores the brightness of this operator in percent.
   */
  private double brightnessPercent = 0;
  /**
   * State variable to indicate if the last change operation was realtime or
   * non realtime.
   */
  private transient boolean realtimeLast = false;

  /**
   * Creates the rendering node.
   */
  protected void initRenderedNode() throws ApplicationException {
    // The offset is a percent of maxValue. For an 8-bit source getMaxValue gives 256, so 50
    // percent adds 128 to every pixel and -25 percent subtracts 64.
    maxValue = getMaxValue();
    if(contrast == null) { contrast = new double[] {1.0}; }
    if(brightness == null) { brightness = new double[] {0.0}; }
    brightness[0] = (brightnessPercent * maxValue) / 100.0;
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(getSourcePlanarImage());
    // JAI rescale computes source * constant + offset per pixel. The constant stays {1.0}, so only
    // the offset at parameter index 1 ever changes. The arrays are fields so that later
    // setParameter calls pass the same arrays again.
    pb.add(contrast);
    pb.add(brightness);
    // opRescale is kept so its offset can be changed in place. opResult wraps it in a null op and
    // is the live chain shown while dragging in realtime.
    opRescale = JAI.create("rescale",pb);
    opResult = JAI.create("null",opRescale);
    pb = new ParameterBlock();
    // opEnable is the node that follows this treatment: the cached result when enabled, otherwise
    // the untouched source. When disabled, this method builds no cache.
    if(enabled) {
      outputCache = performOperation(true);
      pb.addSource(outputCache);
    } else {
      pb.addSource(getSourceRenderedOp());
    }
    opEnable = JAI.create("null",pb);
  }

  /**
   * Hook method that is called when the graph's source has been switched.
   */
  protected void processSourceSwitch() throws ApplicationException {
    // A switched source may have another bit depth, so maxValue and the offset are recomputed.
    // Both are set on opRescale before performOperation, or the new cache would reflect the old
    // source or offset.
    if(enabled) {
      maxValue = getMaxValue();
      brightness[0] = (brightnessPercent * maxValue) / 100.0;
      opRescale.setParameter(brightness,1);
      opRescale.setSource(getSourcePlanarImage(),0);
      outputCache = performOperation(true);
      opEnable.setSource(outputCache,0);
    } else {
      opEnable.setSource(getSourceRenderedOp(),0);
    }
  }

  /**
   * Hook method that is called when the graph's source has changed.
   */
  protected void processSourceChange() throws ApplicationException {
    // Unlike a switch, a change while disabled does nothing here. processEnableChange picks it up
    // through isSourceChanged once the operator is enabled again.
    if(enabled) {
      maxValue = getMaxValue();
      brightness[0] = (brightnessPercent * maxValue) / 100.0;
      opRescale.setParameter(brightness,1);
      opRescale.setSource(getSourcePlanarImage(),0);
      outputCache = performOperation(true);
      opEnable.setSource(outputCache,0);
    }
  }

  /**
   * Hook method that is called when the enable or disable of this operator
   * changes state.
   */
  protected void processEnableChange() throws ApplicationException {
    if(enabled) {
      if(isSourceChanged()) {
        maxValue = getMaxValue();
        brightness[0] = (brightnessPercent * maxValue) / 100.0;
        opRescale.setParameter(brightness,1);
        opRescale.setSource(getSourcePlanarImage(),0);
        outputCache = performOperation(true);
      }
      // Covers an operator that was built while disabled and whose source has not changed, since
      // initRenderedNode builds no cache in that case.
      if(outputCache == null) {
        outputCache = performOperation(true);
      }
      opEnable.setSource(outputCache,0);
    } else {
      opEnable.setSource(getSourceRenderedOp(),0);
    }
  }

  /**
   * Gets the label text for this treatment to be used
   * when displaying the treatment in the UI.
   *
   * @return The label string.
   */
  public String getLocalizedLabel() {
    return myBundle.getString("localized.label");
  }

  /**
   * Gets the tooltip text for this treatment to be used
   * when displaying the treatment in the UI.
   *
   * @return The tooltip string.
   */
  public String getLocalizedTooltip() {
    return myBundle.getString("localized.tooltip");
  }

  /**
   * Builds a read-only label showing the percent when readOnly, otherwise a slider wired to
   * dataChanged. The slider spans -80 to 80 in 320 increments, a step of 0.5 percent, so values
   * beyond plus or minus 80 come only from setBrightness or initData.
   */
  public GuiParameterSet getGuiParameterSet()
    throws ApplicationException {
    GuiParameterService parameterService = (GuiParameterService)Application
      .getUtilities().getModuleManager().getModule("parameters");
    GuiParameterSet myParameterSet = (GuiParameterSet)parameterService
      .GUIParameterFactory("GuiParameterSet",
                           myBundle.
                           getString("control.set.label"),
                           myBundle.
                           getString("control.set.tooltip"),
                           0,
                           true);
    if(readOnly == true) {
      readOnlyLabel = (GuiParameterLabel)parameterService
        .GUIParameterFactory("GuiParameterLabel",
                             myBundle.
                             getString("read.only.label"),
                             myBundle.
                             getString("read.only.tooltip"),
                             0,
                             false);
      readOnlyLabel.setText(myBundle.
                            getString("read.only.brightness.value")
                            + Double.toString(brightnessPercent));
      myParameterSet.add(readOnlyLabel);
    } else {
      // create the brightness slider
      brightnessSlider = (GuiParameterSlider)parameterService
        .GUIParameterFactory("GuiParameterSlider",
                             myBundle.
                             getString("control.brightness.label"),
                             myBundle.
                             getString("control.brightness.tooltip"),
                             -1,
                             false);
      brightnessSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      brightnessSlider.setMinValue(-80.0);
      brightnessSlider.setMaxValue(80.0);
      brightnessSlider.setIncrementCount(320);
      brightnessSlider.setTickCount(5);
      brightnessSlider.setLabelCount(5);
      brightnessSlider.setInitialValue(brightnessPercent);
      brightnessSlider.addGUIParameterChangeListener(
        this);
      myParameterSet.add(brightnessSlider);
      // Applies the current enabled state to the slider just created.
      setGuiEnabled(isGuiEnabled());
    }
    return myParameterSet;
  }

  /**
   * This method will reset all parameters to their default state.
   *
   * @param undoable If true, undo/redo is supported.
   */
  public void resetToDefault(boolean undoable)
    throws ApplicationException {
    // A locked operator ignores resets, and no command is queued.
    if (isLocked() == false) {
      if(undoable) {
        myInvoker.invoke(new ResetCommand());
      } else {
        setBrightness(0.0,true,false);
      }
    }
  }

  /**
   * A drag arrives as adjusting events followed by one non-adjusting event. The first event
   * records startBrightness. Adjusting events apply the value in realtime without undo. The last
   * event goes through BrightnessCommand, so the whole drag undoes as one step. A lone
   * non-adjusting event still records the start value, because startDataChange is true.
   */
  public void dataChanged(GuiParameterData source,
                          boolean adjusting)
    throws ApplicationException {
    if (source == brightnessSlider) {
      if(startDataChange) {
        startBrightness = brightnessPercent;
      }
      if(adjusting == false) {
        myInvoker.invoke(new BrightnessCommand());
        // Re-arms the capture so the next drag records its own starting value.
        startDataChange = true;
      } else {
        if(startDataChange) {
          startDataChange = false;
        }
        setBrightness(brightnessSlider.getValue().doubleValue(),
                      false,true);
      }
    }
  }

  /**
   * Gets the brightness in percent.
   *
   * @return The current brightness percent.
   */
  public double getBrightness() {
    return brightnessPercent;
  }

  /**
   * Sets the brightness in percent. A value of 0 leaves the brightness
   * unchanged; the value is an offset in percent of the maximum pixel value.
   */
  public void setBrightness(double brightnessPercent,
                              boolean updateControls,
                              boolean realtime)
    throws ApplicationException {
    // initRenderedNode must have run first, because opRescale and opEnable are used.
    // updateControls is false when the value comes from the slider itself, so the slider is not
    // set back while it is dragged.
    this.brightnessPercent = brightnessPercent;
    updateRenderedGraph(realtime);
    if(updateControls) {
      if(brightnessSlider != null) {
        brightnessSlider.setValue(this.brightnessPercent,
                                  false,false);
      }
      if(readOnlyLabel != null) {
        readOnlyLabel.setText(myBundle.
                              getString("read.only.brightness.value")
                              + Double.toString(this.brightnessPercent));
      }
    }
  }

  /**
   * Updates the rescale parameters and, when not dragging in realtime,
   * caches the current image.
   *
   * @param realtime If true, realtime dragging.
   */
  private void updateRenderedGraph(boolean realtime)
    throws ApplicationException {
    // On the first realtime event of a drag, opEnable is pointed at the live opResult. Later
    // realtime events only change the offset. A non-realtime call renders a fresh cache and swaps
    // it in.
    boolean realtimeChanged = (realtimeLast != realtime);
    realtimeLast = realtime;
    setChanged(true);
    // maxValue is the one from the last init or source update; it is not re-read here.
    brightness[0] = (brightnessPercent * maxValue) / 100.0;
    opRescale.setParameter(brightness,1);
    if((realtimeChanged == true) && (realtime == true)) {
      opEnable.setSource(opResult,0);
    }
    if(realtime == false) {
      outputCache = performOperation(true);
      opEnable.setSource(outputCache,0);
    }
    processOperatorDataChanged(realtime);
  }

  /**
   * Called to update the activated state of contained GUI components.
   * @param guiEnabled State variable for GUI enabled.
   * @throws ApplicationException
   */
  protected void setGuiEnabled(boolean guiEnabled)
    throws ApplicationException {
    if(brightnessSlider != null) {
      brightnessSlider.setEnabled(isGuiEnabled());
    }
  }

  /**
   * Gets the rendering chain for this operator up to an including this node.
   * This represents the edited image at this point.
   *
   * @return The rendering chain for the this node.
   */
  public RenderedOp getEditNode() throws ApplicationException {
    return getRenderedNode();
  }

  /**
   * This method gets the maximum possible value for a pixel
   * in the source image for this operator.
   */
  protected double getMaxValue() throws ApplicationException {
    // Returns 2 to the power of the first component's bit size, e.g. 256 for 8 bits. Other
    // components are not consulted.
    ColorModel model = getSourcePlanarImage().getColorModel();
    // the maximum value is calculated from the number of bits
    // of the first component
    return Math.pow(2D,model.getComponentSize(0));
  }

  public void copySettings(Operator source)
    throws ApplicationException {
    super.copySettings(source);
    // check if source is of the same class
    if(source instanceof BrightnessTreatment) {
      // Only the percent is copied; this method does not update the rendered graph or the
      // controls.
      brightnessPercent = ((BrightnessTreatment)source).brightnessPercent;
    }
  }

  /**
   * Initialize the data to the specified values.
   * @param brightness double
   */
  public void initData(double brightness) {
    // Only the field is set; the graph and controls are not updated here.
    brightnessPercent = brightness;
  }

  /**
   * The command class that is used to set the brightness. This
   * class stores the old brightness in order to be able to undo
   * the brightness operation.
   */
  private class BrightnessCommand implements Command {
    /**
     * The old brightness value. This is the value of the brightness
     * prior to the change.
     */
    double old;

    /**
     * Execute the command. Sets the new value for the brightness.
     */
    public void execute() throws ApplicationException {
      // old comes from startBrightness, the value before the drag began. The current value has
      // already been moved by the realtime events. The new value is read from the slider.
      old = startBrightness;
      setBrightness(brightnessSlider.getValue().doubleValue(),
                      false,false);
    }

    /**
     * Query whether this command can be undone. This method always
     * returns true.
     */
    public boolean canUndo() {
      return true;
    }

    /**
     * Undo the brightness command. This procedure sets the brightness
     * back to the value stored in <code>old</code>. This procedure also takes
     * the current brightness and sets it to <code>old</code>. That way,
     * return from undo() resets <code>old</code> to its previous state.
     */
    public void undo() throws ApplicationException {
      // Swaps old with the current value, so undo and redo alternate between the two. For a drag
      // from 0 to 40, undo sets 0 and stores 40; redo then sets 40 and stores 0.
      double old = this.old;
      this.old = getBrightness();
      setBrightness(old,true,false);
    }

    /**
     * Query whether this command can be redone. This method always
     * returns true.
     */
    public boolean canRedo() {
      return true;
    }

    /**
     * Redo the brightness command. In the current implementation, it is
     * identical to undo(), in order to correctly reapply the brightness
     * command.
     */
    public void redo() throws ApplicationException {
      // This is correct only while calls strictly alternate with undo, since both perform the same
      // swap.
      undo();
    }

    /**
     * Get the name of this command. The name is read from the
     * resource bundle.
     */
    public String getName() {
      return myBundle.getString("brightness.parameter.command.name");
    }
  }

  /**
   * The command used to reset the brightness to its default value,
   * storing the previous value so that the reset can be undone.
   */
  private class ResetCommand implements Command {

    double old;
    /**
     * The constructor for the <code>ResetCommand</code>.
     */
    public ResetCommand() {
    }

    /**
     * Execute the command. Stores the current brightness and calls
     * <code>resetToDefault</code> without undo support.
     */
    public void execute() throws ApplicationException {
      // The value is captured before resetting so undo can restore it. resetToDefault(false) sets
      // 0 without queueing another command, and does nothing when locked.
      old = getBrightness();
      resetToDefault(false);
    }

    /**
     * Query whether this command can be undone. This method always returns
     * true.
     */
    public boolean canUndo() {
      return true;
    }

    /**
     * Undo the reset command by restoring the stored brightness.
     */
    public void undo() throws ApplicationException {
      // Same swap as BrightnessCommand.undo: the restored value and the reset value trade places.
      double old = this.old;
      this.old = getBrightness();
      setBrightness(old,true,false);
    }

    /**
     * Query whether this command can be redone. This method always returns
     * true.
     */
    public boolean canRedo() {
      return true;
    }

    /**
     * Redo the reset command by reactivating the reset procedure.
     */
    public void redo() throws ApplicationException {
      // Re-running execute captures the restored value again before resetting to 0.
      execute();
    }

    /**
     * Get the name of this command. The name is read from the
     * resource bundle.
     */
    public String getName() {
      return myBundle.getString("reset.command.name");
    }
  }
}
