package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * This Treatment uses an image as a sink's source data.
 * <p>
 */
public class SourceTreatment extends Treatment implements Serializable
{

  /**
   * Must be set before initRenderedNode runs, or that method throws Error 150.
   */
  private ImageWrapper imageWrapper;

  /**
   * Instantiates the Treatment.
   * The source image is supplied later through the image wrapper or <code>setSourceImage</code>.
   */
  public SourceTreatment()
  {
    super();
    name = "SourceTreatment";
  }

  @Override
  protected void initRenderedNode() throws ApplicationException
  {
    if (imageWrapper == null)
    {
      throw new ApplicationException("Error 150: The source image has not been defined.");
    }

    // Passes false so that building the node only flags the change, without also processing it
    // during initialization.
    setSourceImage(imageWrapper.getSourceImage(), false);
  }

  /**
   * This treatment has no upstream source because its input is the image itself, so source and
   * enable events need no work.
   */
  @Override
  protected void processSourceSwitch() throws ApplicationException
  {
  }

  @Override
  protected void processSourceChange() throws ApplicationException
  {
  }

  @Override
  protected void processEnableChange() throws ApplicationException
  {
  }

  /**
   * Sets the source image for this <code>SourceTreatment</code>.
   * <p>
   * This method rebuilds the enable and rendered nodes on top of the given <code>ri</code>.
   */
  public void setSourceImage(BufferedImage ri, boolean processChange) throws ApplicationException
  {
    getDebugger().logMessage(this, "setSourceImage");
    // Each call builds new nodes. Anyone still holding the previous opEnable or theRenderedOp
    // keeps seeing the old image.
    opEnable = JAI.create("null", ri);
    theRenderedOp = JAI.create("null", opEnable);

    // The flushed flag is cleared, so the treatment counts as loaded again after a flush.
    flushed = false;
    setChanged(true);
    if (processChange)
    {
      processOperatorDataChanged(false);
    }
  }

  /**
   * Releases the Source Image data.
   * <p>
   * The enable node is pointed at a small placeholder image and then dropped, together with
   * the cached output and the rendered nodes.
   * <p>
   */
  @Override
  public void flush() throws ApplicationException
  {
    DebuggerService dbs = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
    dbs.logMessage(this, "flush");
    flushed = true;
    outputCache = null;
    // opEnable is re-pointed at a 4x4 placeholder before it is dropped, so any other holder of
    // that node no longer keeps the full image reachable.
    BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);

    if (opEnable != null)
    {
      opEnable.setSource(bi, 0);
      opEnable = null;
    } else
    {
      // A second flush, or a flush before the node is built, is harmless and only logged.
      dbs.logMessage(this, "SourceTreatment flush(): opEnable is null");
    }

    theRenderedOp = null;
    opOutputScale = null;

  }


  /**
   * Gets the localized label used for display by the user interface.
   *
   * @return A string representing the localized label for this operator.
   */
  public String getLocalizedLabel()
  {
    return "SourceTreatment";
  }

  /**
   * Gets the localized tooltip used for display by the user interface.
   *
   * @return A string representing the localized tooltip for this operator.
   */
  public String getLocalizedTooltip()
  {
    return "";
  }

  /**
   * 
   * Gets the GUI parameter set.
   * GUI parameter set used for user modification of this Operator.
   * (For this treatment, there is no GUI.)
   * @return <code>null</code>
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
   */
  public RenderedOp getEditNode() throws ApplicationException
  {
    return opEnable;
  }

  /**
   * The operator is ignored, so nothing can be placed upstream of this treatment.
   */
  public void setSourceOperator(Operator op)
  {
    //do nothing
  }

  /**
   * Gets the wrapper of the source image.
   *
   * @return The source image wrapper
   *
   */
  public ImageWrapper getImageWrapper()
  {
    return imageWrapper;
  }

  /**
   * Sets the wrapper of the source image.
   *
   * @param imageWrapper The source image wrapper
   *
   */
  public void setImageWrapper(ImageWrapper imageWrapper)
  {
    this.imageWrapper = imageWrapper;
  }
}
