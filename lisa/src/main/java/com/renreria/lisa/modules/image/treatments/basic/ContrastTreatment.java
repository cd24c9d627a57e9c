package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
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
 * Provides the ability to change the contrast of an image based
 * on the percent contrast specified. The parameter is the percent
 * contrast as an amount above or below the current contrast where
 * 100 represents a "no change" condition.
 * A value of 0 to 100 gives decreasing contarst; a value of 100 to 400 more contrast.
 * 0 represents constant output.
 *
 */
public class ContrastTreatment extends Treatment
  implements GuiParameterChangeListener,Serializable {
  /**
   * The property for the contrast parameter.
   */
  private transient GuiParameterSlider contrastSlider = null;
  /**
   * Used when the contrast value is to be read only. This is used to present
   * the current value of the Contrast parameter to the user.
   */
  private transient GuiParameterLabel readOnlyLabel = null;
  /**
   * Toggled when the data is changed between real time and non-real time
   * so that we know if it is the first event.
   */
  private transient boolean startDataChange = true;
  /**
   * Stores the starting value of the contrast parameter (in percent) as
   * data changes, so that it may be used for undo.
   */
  private transient double startContrast = 0;
  /**
   * The rescale operator used to perform the contrast adjustment.
   * We keep a reference to it so that we can alter it dynamically.
   */
  private transient RenderedOp opRescale = null;
  /**
   * Used to store the contrast in absolute units for
   * rescale operator. This is kept in a member field to prevent excessive
   * recreations.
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
   * Stores the contrast of this operator in percent.
   */
  private double contrastPercent = 100;
  /**
   * State variable to indicate if the last change operation was realtime or
   * non realtime.
   */
  private transient boolean realtimeLast = false;

  /**
   * Creates the rendering node.
   */
  protected void initRenderedNode() throws ApplicationException {
    // The gain is percent / 100: 100 gives unit gain, 0 gives constant output, 400 gives four
    // times the gain. The offset maxValue * (1 - gain) / 2 keeps maxValue / 2 fixed. For 8 bits
    // (maxValue 256) at 200 percent, the gain is 2 and the offset is -128, so 128 maps to 128 and
    // 64 maps to 0. At 0 percent every pixel becomes 128.
    maxValue = getMaxValue();
    // compute the contrast value
    // which will be either of 0.0 to unity gain of 100,
    // increasing to max.
    contrast[0] = contrastPercent / 100.0;
    // compute the brightness of the image based on what the maximum value
    // of this image is, and the current contrast level
    // keeps the center of the gray range constant. halve the increase of
    // the contrast.
    brightness[0] = maxValue * (1-contrast[0])/2;
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(getSourcePlanarImage());
    // JAI rescale computes source * constant + offset. Here both arrays are derived from
    // contrastPercent and must be updated together.
    pb.add(contrast);
    pb.add(brightness);
    // opRescale is kept for in-place parameter changes. opResult is the live chain shown during
    // realtime dragging.
    opRescale = JAI.create("rescale",pb);
    opResult = JAI.create("null",opRescale);
    pb = new ParameterBlock();
    // opEnable shows the cache when enabled, otherwise the source. When disabled, no cache is
    // built here.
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
    // A switched source may have another bit depth, so maxValue, gain and offset are recomputed.
    // All are set on opRescale before performOperation builds the new cache. contrastPercent is a
    // double, so dividing by 100 is not integer division.
    if(enabled) {
      maxValue = getMaxValue();
      contrast[0] = contrastPercent / 100 ;
      brightness[0] = maxValue * (1-contrast[0])/2;
      opRescale.setSource(getSourcePlanarImage(),0);
      opRescale.setParameter(contrast,0);
      opRescale.setParameter(brightness,1);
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
    // A change while disabled does nothing here; processEnableChange handles it through
    // isSourceChanged on re-enable.
    if(enabled) {
      maxValue = getMaxValue();
      contrast[0] = contrastPercent / 100.0 ;
      brightness[0] = maxValue * (1-contrast[0])/2;
      opRescale.setSource(getSourcePlanarImage(),0);
      opRescale.setParameter(contrast,0);
      opRescale.setParameter(brightness,1);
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
        contrast[0] = contrastPercent / 100.0 ;
        brightness[0] = maxValue * (1-contrast[0])/2;
        opRescale.setSource(getSourcePlanarImage(),0);
        opRescale.setParameter(contrast,0);
        opRescale.setParameter(brightness,1);
        outputCache = performOperation(true);
      }
      // Covers an operator built while disabled with an unchanged source, since initRenderedNode
      // builds no cache in that case.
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
   * Logs each build through the debugger module. It then builds a read-only label when readOnly,
   * otherwise a slider from 0 to 400 in 0.01 steps, starting from contrastPercent and wired to
   * dataChanged.
   */
  public GuiParameterSet getGuiParameterSet()
    throws ApplicationException {

    ((DebuggerService)Application.getUtilities().getModuleManager().
     getModule("debugger")).
      logMessage("ContrastTreatment","getGuiParameterSet");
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
                            getString("read.only.contrast.value")
                            + Double.toString(contrastPercent));
      myParameterSet.add(readOnlyLabel);
    } else {
      // create the contrast slider
      contrastSlider = (GuiParameterSlider)parameterService
        .GUIParameterFactory("GuiParameterSlider",
                             myBundle.
                             getString("control.contrast.label"),
                             myBundle.
                             getString("control.contrast.tooltip"),
                             -1,
                             false);
      contrastSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      contrastSlider.setMinValue(0.0);
      contrastSlider.setMaxValue(400.0);
      contrastSlider.setIncrement(0.01);
      contrastSlider.setTickCount(5);
      contrastSlider.setLabelCount(5);
      contrastSlider.setInitialValue(contrastPercent);
      contrastSlider.addGUIParameterChangeListener(
        this);
      myParameterSet.add(contrastSlider);
      // Applies the current enabled state to the new slider.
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
    // A locked operator ignores resets and queues nothing. The default of 100 is unit gain with
    // zero offset, leaving the image unchanged.
    if (isLocked() == false) {
      if(undoable) {
        myInvoker.invoke(new ResetCommand());
      } else {
        setContrast(100.0,true,false);
      }
    }
  }

  /**
   * The first event of a drag records startContrast. Adjusting events apply the value in realtime
   * without undo. The final non-adjusting event goes through ContrastCommand, so the drag undoes
   * as one step. A lone non-adjusting event still records the start, since startDataChange is
   * true.
   */
  public void dataChanged(GuiParameterData source,
                          boolean adjusting)
    throws ApplicationException {
    if (source == contrastSlider) {
      if(startDataChange) {
        startContrast = contrastPercent;
      }
      if(adjusting == false) {
        myInvoker.invoke(new ContrastCommand());
        // Re-arms the capture for the next drag.
        startDataChange = true;
      } else {
        if(startDataChange) {
          startDataChange = false;
        }
        setContrast(contrastSlider.getValue().doubleValue(),
                      false,true);
      }
    }
  }

  /**
   * Gets the contrast in percent.
   *
   * @return The current contrast percent.
   */
  public double getContrast() {
    return contrastPercent;
  }

  /**
   * Sets the contrast in percent. A value of 100 leaves the contrast
   * unchanged, lower values decrease it down to constant output at 0
   * and higher values increase it.
   */
  public void setContrast(double contrastPercent,
                              boolean updateControls,
                              boolean realtime)
    throws ApplicationException {
    // Requires initRenderedNode to have run, since opRescale and opEnable are used. updateControls
    // is false when the slider is the source, so it is not set back during a drag.
    this.contrastPercent = contrastPercent;
    updateRenderedGraph(realtime);
    if(updateControls) {
      if(contrastSlider != null) {
        contrastSlider.setValue(this.contrastPercent,
                                  false,false);
      }
      if(readOnlyLabel != null) {
        readOnlyLabel.setText(myBundle.
                              getString("read.only.contrast.value")
                              + Double.toString(this.contrastPercent));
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
    // Only the first realtime event of a drag switches opEnable to the live opResult; later ones
    // just update the parameters. A non-realtime call renders a new cache and shows it.
    boolean realtimeChanged = (realtimeLast != realtime);
    realtimeLast = realtime;
    setChanged(true);
    // Gain and offset are recomputed together; setting one without the other would move the
    // mid-gray point. maxValue is the value from the last init or source update.
    contrast[0] = contrastPercent / 100.0 ;
    brightness[0] = maxValue * (1-contrast[0])/2;
    opRescale.setParameter(contrast,0);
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

  /**
   * Called to update the activated state of contained GUI components.
   * @param guiEnabled State variable for GUI enabled.
   * @throws ApplicationException
   */
  protected void setGuiEnabled(boolean guiEnabled)
    throws ApplicationException {
    if(contrastSlider != null) {
      contrastSlider.setEnabled(isGuiEnabled());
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

  public void copySettings(Operator source)
    throws ApplicationException {
    super.copySettings(source);
    // check if source is of the same class
    if(source instanceof ContrastTreatment) {
      // Only the percent is copied; this method does not update the rendered graph or controls.
      contrastPercent = ((ContrastTreatment)source).contrastPercent;
    }
  }

  /**
   * Initialize the data to the specified values.
   * @param contrast double
   */
  public void initData(double contrast) {
    // Only the field is set; graph and controls are left as they are.
    contrastPercent = contrast;
  }

  /**
   * The command class that is used to set the contrast. This
   * class stores the old contrast in order to be able to undo
   * the contrast operation.
   */
  private class ContrastCommand implements Command {
    /**
     * The old contrast value. This is the value of the contrast
     * prior to the change.
     */
    double old;

    /**
     * Execute the command. Sets the new value for the contrast.
     */
    public void execute() throws ApplicationException {
      // old is the value before the drag, taken from startContrast, because realtime events have
      // already changed contrastPercent.
      old = startContrast;
      setContrast(contrastSlider.getValue().doubleValue(),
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
     * Undo the contrast command. This procedure sets the contrast
     * back to the value stored in <code>old</code>. This procedure also takes
     * the current contrast and sets it to <code>old</code>. That way,
     * return from undo() resets <code>old</code> to its previous state.
     */
    public void undo() throws ApplicationException {
      // Swaps old with the current value so undo and redo alternate. For a drag from 100 to 250,
      // undo sets 100 and stores 250; redo sets 250 and stores 100.
      double old = this.old;
      this.old = getContrast();
      setContrast(old,true,false);
    }

    /**
     * Query whether this command can be redone. This method always
     * returns true.
     */
    public boolean canRedo() {
      return true;
    }

    /**
     * Redo the contrast command. In the current implementation, it is
     * identical to undo(), in order to correctly reapply the contrast
     * command.
     */
    public void redo() throws ApplicationException {
      // This is correct only while calls alternate with undo.
      undo();
    }

    /**
     * Get the name of this command. The name is read from the
     * resource bundle.
     */
    public String getName() {
      return myBundle.getString("contrast.parameter.command.name");
    }
  }

  /**
   * The command used to reset the contrast to its default value,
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
     * Execute the command. Stores the current contrast and calls
     * <code>resetToDefault</code> without undo support.
     */
    public void execute() throws ApplicationException {
      // The current value is captured first so undo can restore it. resetToDefault(false) sets 100
      // without queueing a command, and does nothing when locked.
      old = getContrast();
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
     * Undo the reset command by restoring the stored contrast.
     */
    public void undo() throws ApplicationException {
      // Swaps the restored value with the reset value.
      double old = this.old;
      this.old = getContrast();
      setContrast(old,true,false);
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
      // execute captures the restored value again, then resets to 100.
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
