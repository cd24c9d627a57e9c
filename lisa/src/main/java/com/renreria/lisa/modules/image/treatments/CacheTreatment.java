package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * Caches the result of a treatment.
 * <p>
 * While enabled, the result of the operation is kept in <code>outputCache</code> and passed on;
 * while disabled, the source image data is passed through unchanged.</p>
 *
 */
public class CacheTreatment extends Treatment implements Serializable
{

  /**
   * Instantiates the Treatment.
   *
   */
  public CacheTreatment()
  {
    super();
    name = "Cache";
  }

  /**
   * Builds the rendered node chain for this treatment.
   *
   * @throws com.renreria.lisa.core.ApplicationException
   */

  @Override
  protected void initRenderedNode() throws ApplicationException
  {

    // opResult is a pass-through over the source. The process methods re-point its source before
    // recomputing the cache.
    opResult = JAI.create("null", getSourceRenderedOp());

    //this is where we test the flag, enabled
    ParameterBlock pb = new ParameterBlock();
    // The enabled flag decides whether opEnable reads from the cache or straight from the source.
    if (enabled)
    {
      outputCache = performOperation(false);
      pb.addSource(outputCache);
    }//pass the result on
    else
    {
      pb.addSource(getSourceRenderedOp());
    }

    // opEnable is the node that downstream operators see. Later changes swap its source 0 instead
    // of rebuilding it.
    opEnable = JAI.create("null", pb);
  }

  //It is the responsibility of the inherited processXXXChange
  //functions to update the treatment's outputCache
  @Override
  protected void processSourceSwitch() throws ApplicationException
  {
    // While disabled the cache is not refreshed, so it can be stale. processEnableChange catches
    // this through isSourceChanged.
    if (enabled)
    {
      opResult.setSource(getSourceRenderedOp(), 0);
      outputCache = performOperation(false);
      opEnable.setSource(outputCache, 0);
    } else
    {
      opEnable.setSource(getSourceRenderedOp(), 0);
    }
  }

  @Override
  protected void processSourceChange() throws ApplicationException
  {
    // While disabled, opEnable already reads the source, so a source change needs no work here.
    if (enabled)
    {
      opResult.setSource(getSourceRenderedOp(), 0);
      outputCache = performOperation(false);
      opEnable.setSource(outputCache, 0);
    }
  }

  @Override
  protected void processEnableChange() throws ApplicationException
  {
    if (enabled)
    {
      // The cache is recomputed on enable only when the source changed while the treatment was
      // off.
      if (isSourceChanged())
      {
        opResult.setSource(getSourceRenderedOp(), 0);
        outputCache = performOperation(true);
      }
      // This covers the first enable after being built disabled, when no cache exists yet.
      if (outputCache == null)
      { outputCache = performOperation(false); }
      opEnable.setSource(outputCache, 0);
    } else
    {
      opEnable.setSource(getSourceRenderedOp(), 0);
    }
  }

  /**
   * Gets the localized label used for display by the user interface.
   *
   * @return A string representing the localized label for this operator.
   */
  public String getLocalizedLabel()
  {
    return "CacheTreatment";
  }

  /**
   * Gets the Gui parameter set used for user modification of this Operator.
   *
   * @return A <code>null</code> return value means no parameters may be modified.
   * @throws ApplicationException If this method either cannot find or cannot create a GUI for this operator
   * @see com.renreria.lisa.modules.gui.parameter.GuiParameterSet
   */
  @Override
  public GuiParameterSet getGuiParameterSet() throws ApplicationException
  {
    return null;
  }

  /**
   * Resets all parameters to their initial value.
   *
   * @param performAction boolean If <code>true</code> then perform this operator after resetting all modified parameters
   * @throws ApplicationException If this method cannot reset this operator
   */
  @Override
  public void resetToDefault(boolean performAction) throws ApplicationException
  {
    //do nothing
    return;
  }

  /**
   * Enables or disables the GUI integration for this <code>Treatment</code>.
   * This treatment has no GUI, so nothing is done.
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
   * Returns a node which may be dropped in place of this Treatment.
   *
   * @return Returns null because this Treatment should not be replaced with a non-functional node
   */
  @Override
  public RenderedOp getEditNode() throws ApplicationException
  {
    return null;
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
}
