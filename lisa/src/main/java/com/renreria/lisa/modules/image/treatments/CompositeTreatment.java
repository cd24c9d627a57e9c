package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * This private Treatment builds an alpha mask from an overlay image.
 * <p>
 *
 */
public class CompositeTreatment extends Treatment implements Serializable
{

  /**
   * These fields are transient and come back null after deserialization. getAlpha rebuilds the
   * chain on its next call because opAlpha is null.
   */
  private transient RenderedOp opComposite;
  private transient RenderedImage overlayImage;
  private transient RenderedImage overlayAlpha;
  private transient RenderedOp opAlpha;
  private transient RenderedOp opGray;

  private double alphaValue;

  /**
   * Instantiates the Treatment.
   */
  public CompositeTreatment()
  {
    super();
    name = "CompositeTreatment";
    opComposite = null;
    overlayImage = null;
    overlayAlpha = null;
    opAlpha = null;
    opGray = null;
    // The default of 1.0 gives the mask its full value: 255 for 8-bit, 65535 for 16-bit.
    alphaValue = 1.0;
  }

  /**
   * Gets the localized label used for display by the user interface.
   */
  public String getLocalizedLabel()
  {
    return "CompositeTreatment Private Treatment";
  }

  /**
   * Gets the localized tooltip used for display by the user interface.
   */
  public String getLocalizedTooltip()
  {
    return "CompositeTreatment is a Private Treatment.  This message should not be seen.";
  }

  /**
   * Gets the Gui parameter set used for user modification of this Operator.
   * (In this case, this Operator has no GUI.)
   */
  @Override
  public GuiParameterSet getGuiParameterSet() throws ApplicationException
  {
    return null;
  }

  /**
   * Resets all parameters to their initial value.
   * (This method does nothing here.)
   */
  public void resetToDefault(boolean performAction)
  {
    //do nothing
  }

  /**
   * Enables or disables the Operator's and this Treatment's GUI.
   * (This method does nothing here.)
   */
  protected void setGuiEnabled(boolean enable)
  {
    return;
  }

  /**
   * Returns a node which may be dropped in place of this Treatment.
   */
  public RenderedImage getEditNode() throws ApplicationException
  {
    return null;
  }

  /**
   * Sets the image used by this operator for the overlay layer values.
   * @param overlayImage the image to overlay
   */
  public void setOverlayImage(RenderedImage overlayImage) throws ApplicationException
  {
    this.overlayImage = overlayImage;
    // The mask is rewired every time the overlay changes, and the change flag is raised for
    // processing.
    overlayAlpha = getAlpha(overlayImage);
    setChanged(true);
  }

  // Converts the image to gray and thresholds it into an alpha mask; later calls only swap the source.
  private RenderedOp getAlpha(RenderedImage theImage) throws ApplicationException
  {

    // The color model, layout, LUT and alpha level are fixed from the first image and the
    // alphaValue in effect at that time. Later calls only swap the gray node's source, so a new
    // depth, size or alphaValue does not reach the mask.
    if (opAlpha == null)
    {
      //use max band depth here
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(theImage);

      ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);

      int alpha = 0;
      ColorModel cm = null;

      int bandDepth = getMaxBandDepth(theImage);
      if (bandDepth == 8)
      {
        // For example, with alphaValue 0.5 the 8-bit level is (int)127.5 = 127, and the 16-bit
        // level is 32767.
        alpha = (int) (255 * alphaValue);
        cm = new ComponentColorModel(cs, new int[]
                {
                  8
                }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        pb.add(cm);
      } else
         if (bandDepth == 16)
         {
           alpha = (int) (65535 * alphaValue);

           cm = new ComponentColorModel(cs, new int[]
                   {
                     16
                   }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
           pb.add(cm);
         } else
         {
           // Depths other than 8 and 16, such as 12, are rejected.
           throw new ApplicationException("Error 149: AnnotationStack: Unrecognized color depth.");
         }

      // The layout forces a single-band gray output with the same width and height as the input.
      ImageLayout layout = new ImageLayout();
      layout.setColorModel(cm);
      layout.setSampleModel(cm.createCompatibleSampleModel(theImage.getWidth(), theImage.getHeight()));

      opGray = JAI.create("ColorConvert", pb,
              new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout));

      ParameterBlock pbLUT = new ParameterBlock();
      pbLUT.addSource(opGray);
      // With a threshold of 1, a gray value of 0 maps to 0 and any value of 1 or more maps to
      // alpha. In effect, only black pixels become transparent.
      pbLUT.add(getLUT(bandDepth, 1, alpha));

      opAlpha = JAI.create("lookup", pbLUT);
    } else
    {
      opGray.setSource(theImage, 0);
    }

    return opAlpha;
  }

  private int getMaxBandDepth(RenderedImage theRenderedImage)
  {
    // The component count includes any alpha band. For example, RGBA at 8,8,8,8 gives 8.
    int numBands = theRenderedImage.getColorModel().getNumComponents();
    int[] bandDepth = theRenderedImage.getColorModel().getComponentSize();
    int max = 0;
    for (int i = 0; i < numBands; i++)
    {
      if (bandDepth[i] > max)
      {
        max = bandDepth[i];
      }
    }
    return max;
  }

  private LookupTableJAI getLUT(int bandDepth, int threshValue, int maxOut) throws ApplicationException
  {
    LookupTableJAI lut = null;

    if (bandDepth == 8)
    {
      byte[] vals = new byte[256];

      for (int i = 0; i < vals.length; i++)
      {
        if (i < threshValue)
        {
          vals[i] = (byte) 0;
        } else
        {
          // The cast keeps the low 8 bits, so 255 is stored as the pattern 0xFF.
          vals[i] = (byte) maxOut;
        }
      }

      lut = new LookupTableJAI(vals);

    } else //its 16-bit
       if (bandDepth == 16)
       {
         // 65536 entries, one for each possible unsigned 16-bit value.
         short[] vals = new short[65536];

         for (int i = 0; i < vals.length; i++)
         {
           if (i < threshValue)
           {
             vals[i] = (short) 0;
           } else
           {
             vals[i] = (short) maxOut;
           }
         }

         // The true flag makes the table treat its shorts as unsigned, so 65535 maps to 65535
         // rather than to a negative value.
         lut = new LookupTableJAI(vals, true);

       } else
       {
         throw new ApplicationException("Error 149: The given bit depth is not supported.");
       }

    return lut;
  }

  /**
   * Gets the value of the alpha transparency used to blend in the overlay layer.
   * @return  A value from 0 to 1
   */
  public double getAlphaValue()
  {
    return alphaValue;
  }

  /**
   * Sets a weighted alpha transparency value for the overlay layer.
   * Values above 1 will be set to 1.
   * Values less than 0 will be set to 0.
   * @param  alpha  A number between 0.0 and 1.0 for transparency values
   */
  public void setAlphaValue(double alpha)
  {
    // For example, 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN fails both tests and is stored as is,
    // and later gives an alpha level of 0.
    this.alphaValue = alpha;
    if (this.alphaValue > 1.0)
    {
      this.alphaValue = 1.0;
    } else if (this.alphaValue < 0.0)
    {
      this.alphaValue = 0.0;
    }

  }

  /**
   * Left empty because the mask chain is built in getAlpha, not through the rendered-node life
   * cycle.
   */
  @Override
  protected void initRenderedNode() throws ApplicationException
  {
    //not used in CompositeTreatment
  }

  protected void processSourceSwitch() throws ApplicationException
  {
    //not used in CompositeTreatment
  }

  protected void processSourceChange() throws ApplicationException
  {
    //not used in CompositeTreatment
  }

  protected void processEnableChange() throws ApplicationException
  {
    //not used in CompositeTreatment
  }
}
