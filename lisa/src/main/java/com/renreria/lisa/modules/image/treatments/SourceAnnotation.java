package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.media.jai.JAI;

/**
 * This Annotation uses an entire image as a Sink's source data.
 * <p>
 */
public class SourceAnnotation extends Annotation implements Serializable
{

  /**
   * Transient, so it is not serialized, unlike compositeMode.
   */
  private transient BufferedImage sourceImage;
  private boolean compositeMode;

  /**
   * Instantiates the Annotation.
   */
  public SourceAnnotation()
  {
    super();
    name = "SourceAnnotation";
    sourceImage = null;
    compositeMode = false;
  }

  protected void initAnnotation() throws ApplicationException
  {
    // The pass-through "null" op over the source. processSourceSwitch later swaps its source in
    // place.
    opEnable = JAI.create("null", getSourceRenderedOp());
  }

  @Override
  protected void processSourceSwitch() throws ApplicationException
  {
    opEnable.setSource(getSourceRenderedOp(), 0);
  }

  @Override
  protected void processSourceChange() throws ApplicationException
  {
    //no need to have sink re-render
  }

  @Override
  protected void processEnableChange() throws ApplicationException
  {
  }

  @Override
  protected void processDefault() throws ApplicationException
  {
    //do nothing
  }

  /**
   * Gets the localized label used for display by the user interface.
   *
   * @return A string representing the localized label for this operator.
   */
  public String getLocalizedLabel()
  {
    return "SourceAnnotation";
  }

  /**
   * Gets the localized tooltip used for display by the user interface.
   *
   * @return A string representing the localized tooltip for this operator.
   */
  public String getLocalizedTooltip()
  {
    return null;
  }

  /**
   * Gets the Gui parameter set used for user modification of this Operator.
   * (In this case, this Operator has no GUI.)
   * @return <code>null</code>
   * @see com.renreria.lisa.modules.gui.parameter.GuiParameterSet
   */
  @Override
  public GuiParameterSet getGuiParameterSet()
  {
    return null;
  }

  /**
   * Resets all parameters to their initial value.
   * (This method does nothing here.)
   *
   * @param performAction performs this operator after reset all modified parameters
   */
  @Override
  public void resetToDefault(boolean performAction) throws ApplicationException
  {
    //do nothing
  }

  /**
   * Enables or disables the GUI integration for this <code>Annotation</code>.
   * This Annotation has no GUI, so nothing is done.
   *
   * @param enable <code>boolean</code> notifies the internal and embedded GUI to enable or disable
   * @throws ApplicationException If this operation cannot enable or disable the GUI
   */
  @Override
  protected void setGuiEnabled(boolean enable) throws ApplicationException
  {
    return;	 //do nothing
  }

  /**
   * Tells the Annotation to release the cached source image.
   */
  public void flush()
  {
    // The change flag is raised as well as the image being released, so the next processing pass
    // sees that the data differs.
    setChanged(true);
    sourceImage = null;
  }

  /**
   * Marks this Annotation as changed; the given image itself is not stored.
   * @param  ri the source image
   * @param  processChange if <code>true</code>, the data change is processed at once
   * @throws ApplicationException If the change cannot be processed.
   */
  public void setSourceImage(BufferedImage ri, boolean processChange) throws ApplicationException
  {
    // Only the change flag is set here; ri is not kept.
    setChanged(true);
    // Processing runs now only on request. Otherwise the change is just flagged for a later pass.
    if (processChange)
    {
      processOperatorDataChanged(false);
    }
  }

  public void setSourceTreatment(Treatment treat) throws ApplicationException
  {
    // The given treatment's output becomes this annotation's input.
    setSourceOperator(treat);

  }

  /**
   * Gets the compositeMode flag.
   * @return The state of compositeMode
   */
  public boolean isCompositeMode()
  {
    return compositeMode;
  }

  /**
   * Sets the compositeMode flag.
   * @param b  <code>true</code> or <code>false</code>
   */
  public void setCompositeMode(boolean b)
  {
    compositeMode = b;
  }
}
