package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Annotation;

import java.io.Serializable;

import javax.media.jai.JAI;

/**
 * Null Annotation.
 *
 * This Annotation simply passes the image data unmodified.
 */
public class NullAnnotation extends Annotation implements Serializable
{

  /**
   * Instantiates the Annotation.
   */
  public NullAnnotation()
  {
    super();
    name = "NullAnnotation";
  }

  protected void initAnnotation() throws ApplicationException
  {
    // The JAI "null" op passes its source through unchanged. It also gives a node whose source can
    // later be swapped.
    opEnable = JAI.create("null", getSourceRenderedOp());
  }

  @Override
  protected void processSourceSwitch() throws ApplicationException
  {
    // Only the source is re-pointed. The node itself is kept, so references to opEnable held
    // downstream stay valid.
    opEnable.setSource(getSourceRenderedOp(), 0);
  }

  /**
   * opEnable reads the source node directly, so changed data flows through without any action
   * here.
   */
  @Override
  protected void processSourceChange() throws ApplicationException
  {//no need to have the sink re-render
  }

  /**
   * The output equals the input whether the annotation is enabled or not.
   */
  @Override
  protected void processEnableChange() throws ApplicationException
  {//don't need to do anything
  }

  @Override
  protected void processDefault() throws ApplicationException
  {
    //don't need to do anything
  }

  /**
   * Gets the localized label used for display by the user interface.
   *
   * @return A string representing the localized label for this operator.
   */
  public String getLocalizedLabel()
  {
    return "NullAnnotation";
  }

  /**
   * Gets the localized tooltip used for display by the user interface.
   *
   * @return A string representing the localized tooltip for this operator.
   */
  public String getLocalizedTooltip()
  {
    return "Does nothing";
  }

  /**
   * Gets the Gui parameter set used for user modification of this Operator.
   * @return <code>null</code>, this Annotation has no parameters
   * @see com.renreria.lisa.modules.gui.parameter.GuiParameterSet
   */
  @Override
  public GuiParameterSet getGuiParameterSet()
  {
    return null;
  }

  /**
   * Resets all parameters to their initial value.
   *
   * @param performAction boolean If <code>true</code> then perform this operator after resetting all modified parameters
   */
  @Override
  public void resetToDefault(boolean performAction)
  {
    //do nothing
  }

  /**
   * Enables or disables the GUI integration for this <code>Annotation</code>.
   * This Annotation has no GUI, so nothing is done.
   *
   * @param enable A flag to let the operator know whether it is currently the visible node
   */
  @Override
  protected void setGuiEnabled(boolean enable)
  {
  }
}
