package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Null Treatment.
 *
 * <p>This Treatment simply passes the image data unmodified.</p>
 */
public class NullTreatment extends Treatment implements Serializable
{

  /**
   * Instantiates the Treatment.
   *
   */
  public NullTreatment()
  {
    super();
    name = "NullTreatment";
  }

  @Override
  protected void initRenderedNode() throws ApplicationException
  {
    // This is the same pass-through "null" op, given its source through a parameter block.
    ParameterBlock nullPB = new ParameterBlock();
    nullPB.addSource(getSourceRenderedOp());
    opEnable = JAI.create("null", nullPB);
  }

  @Override
  protected void processSourceSwitch() throws ApplicationException
  {
    // Re-points the existing node rather than replacing it, so holders of opEnable keep a working
    // node.
    opEnable.setSource(getSourceRenderedOp(), 0);
  }

  @Override
  protected void processSourceChange() throws ApplicationException
  {//no need to have the sink re-render
  }

  /**
   * Enabling or disabling changes nothing, because the output is the input either way.
   */
  @Override
  protected void processEnableChange() throws ApplicationException
  {//do nothing
  }

  /**
   * Gets the localized label used for display by the user interface.
   *
   * @return A string representing the localized label for this operator.
   */
  public String getLocalizedLabel()
  {
    return "NullTreatment";
  }

  /**
   * Gets the Gui parameter set used for user modification of this Operator.
   *
   * @return A <code>null</code> return value means no parameters may be modified.
   * @see com.renreria.lisa.modules.gui.parameter.GuiParameterSet
   */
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
  public void resetToDefault(boolean performAction)
  {
    //do nothing
  }

  /**
   * Enables or disables the GUI integration for this <code>Treatment</code>.
   * This treatment has no GUI, so nothing is done.
   *
   * @param enable <code>boolean</code> notifies the internal and embedded GUI to enable or disable
   */
  protected void setGuiEnabled(boolean enable)
  {
    return;	 //do nothing
  }

  /**
   * Returns a node which may be dropped in place of this Treatment.
   *
   * @return The pass-through node of this Treatment, after the rendered node has been built.
   */
  public RenderedOp getEditNode() throws ApplicationException
  {
    // Called only for its effect; its return value is discarded.
    this.getRenderedNode();
    // The returned node is the pass-through, so putting it in place of this treatment leaves the
    // image unchanged.
    return opEnable;
  }

  /**
   * Gets the localized tooltip used for display by the user interface.
   *
   * @return A string representing the localized tooltip for this operator.
   */

  public String getLocalizedTooltip()
  {
    return "Passes the image data unaltered";
  }
}
