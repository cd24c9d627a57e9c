package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;


/**
 * Equalizes the source inside an ROI. The ROI is held twice: roiRectangle in original-image
 * coordinates, which is serialized, and localROIRectangle in the current source's coordinates.
 */
public class EqualizationTreatment extends Treatment
                                   implements Serializable
{
  public final transient float REALTIME_IMAGE_WIDTH = 200.0f;
    
  private transient GuiParameterLabel treatmentLabel = null;
  private transient int sourceHistogramBins = 256;
  private transient Histogram sourceHistogram = null;
  private transient RenderedOp opSourceHistogram = null;
  private transient RenderedOp opMatchCFD = null;
  private Rectangle roiRectangle = null;
  private Rectangle localROIRectangle = null;
  
  // Variables for the auxilliary panel
  public static final int GRAPH_WIDTH  = 256;
  public static final int GRAPH_HEIGHT = 256;
  private transient JPanel auxPanel = null;
  private transient HistogramGenerator histGenerator = null;
  private transient HistogramGenerator.HistogramWrapper histWrapper = null;

  private transient Rectangle startRectangle;
  private transient boolean startDataChange = true;

  // Builds the histogram / matchcdf chain and the enable node
  protected void initRenderedNode() throws ApplicationException
  {  
    // First run: ROI covers the whole source image
    if(roiRectangle == null)
    {
      localROIRectangle = new Rectangle(0,
                                        0,
                                        getSourcePlanarImage().getWidth(),
                                        getSourcePlanarImage().getHeight());
      roiRectangle = new Rectangle();
    }
    else  // Reload case - NOTE VERY WELL - recall that roiRectangle is in ORIGINAL image coordinates only
    {
      // Rebuilds the local rectangle from the saved original one, then clamps it to the current
      // source size.
      convertOriginalToLocallROI();
      trimROIRectangle();
    }
    // Refreshes roiRectangle from the local rectangle; on a first run this replaces the empty
    // placeholder set above.
    convertLocalToOriginalROI();

    RenderedImage lastKnownImage =  null;

    // Histogram parameters for the source image
    double max = (Math.pow(2, getSourcePlanarImage().getColorModel().getComponentSize(0)));
    // The range skips 5 levels at each end. For 8-bit components max is 256, giving a range of 5
    // to 251 with 246 bins. Only band 0's component size is used.
    double[] lowValue = { 5.0 };
    double[] highValue = { max-5.0 };
    int[] bins = { (int) Math.round(highValue[0] - lowValue[0]) };

    // Parameters go in the order source, ROI, x and y sampling period 1 (every pixel), bins, low,
    // high. The setParameter indices 0, 3, 4 and 5 used elsewhere rely on this order.
    ParameterBlock hpb = new ParameterBlock();
    hpb.addSource(getSourcePlanarImage());
    hpb.add(new ROIShape(localROIRectangle));
    hpb.add(1);
    hpb.add(1);
    hpb.add(bins);
    hpb.add(lowValue);
    hpb.add(highValue);
    opSourceHistogram = JAI.create("histogram", hpb, null);
    sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");

    // Use the CDF to match output.
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(opSourceHistogram);
    pb.add(getCDF(sourceHistogram));
    opMatchCFD = JAI.create("matchcdf", pb, null);
    // opResult holds the equalized chain, while opEnable picks between the cached output and the
    // raw source.
    opResult = JAI.create("null", opMatchCFD);
    
    ParameterBlock pb2 = new ParameterBlock();

    if (isEnabled())
    {
      // When the treatment is disabled, outputCache stays unset here and processEnableChange fills
      // it on enabling.
      outputCache = performOperation(true);
      pb2.addSource(outputCache);
    }
    else
    {
      pb2.addSource(getSourceRenderedOp());
    }

    // Careful here. Suppress edit mode. Do NOT call processOperatorEditDataChanged()
    opEnable = JAI.create("null", pb2); 
  }
  
  /**
   * Clamps localROIRectangle to the source bounds one axis at a time. An ROI wholly outside is
   * reset to the full span, overhangs are cut, and the result is at least 1 pixel. With width 100:
   * x=90, w=30 gives w=10; x=-20, w=50 gives x=0, w=30.
   */
  private void trimROIRectangle() throws ApplicationException
  {
    // This code trims the localROIRectangle to fit within the bounds of the curr image
    // while preserving the roi Rectangle somewhat.

    int width = getSourcePlanarImage().getWidth();
    int height = getSourcePlanarImage().getHeight();

    // Check if any part of roi is within the Source image
    // if not, reset the ROI to the entire image
    if ((localROIRectangle.x + localROIRectangle.width) <= 0 ||
        localROIRectangle.x >= width)
    {
      localROIRectangle.x = 0;
      localROIRectangle.width = width;
    }
    // check right edge
    if ((localROIRectangle.x + localROIRectangle.width) > width)
    {
      localROIRectangle.width = width - localROIRectangle.x;
    }
    // check left edge
    if (localROIRectangle.width < 1)
    {
      // A zero or negative width becomes a single column at the right edge, at x = width - 1.
      localROIRectangle.width = 1;
      localROIRectangle.x = width - localROIRectangle.width;
    }
    if (localROIRectangle.x < 0)
    {
      localROIRectangle.width = localROIRectangle.width + localROIRectangle.x;
      localROIRectangle.x = 0;
    }
    // repeat for vertical
    if ((localROIRectangle.y + localROIRectangle.height) <= 0 ||
        localROIRectangle.y >= height)
    {
      localROIRectangle.y = 0;
      localROIRectangle.height = height;
    }
    // check bottom edge
    if ((localROIRectangle.y + localROIRectangle.height) > height)
    {
      localROIRectangle.height = height - localROIRectangle.y;
    }
    // check top edge
    if (localROIRectangle.height < 1)
    {
      localROIRectangle.height = 1;
      localROIRectangle.y = height - localROIRectangle.height;
    }
    if (localROIRectangle.y < 0)
    {
      localROIRectangle.height = localROIRectangle.height +
        localROIRectangle.y;
      localROIRectangle.y = 0;
    }

  } // end trimROIRectangle()




  protected void processSourceSwitch() 
     throws ApplicationException
  {
    if (isEnabled())
    {
      // ***** Fix ROI rectangles so that they fit within any new image *****
      convertOriginalToLocallROI();
      trimROIRectangle();

      // Update the histogram and the matchcdf parameters. Save time by not calling
      // processSourceChange() with these routines
      double max = Math.pow(2, getSourcePlanarImage().getColorModel().getComponentSize(0));
      // Here the range is 5 to max-5, as in initRenderedNode, so 8-bit data gives 5 to 251 with 246 bins.
      double[] lowValue = { 5.0 };
      double[] highValue = { max-5.0 };
      int[] bins = { (int) Math.round(highValue[0] - lowValue[0]) };

      // One parameter set at a time
      opSourceHistogram.setSource(getSourcePlanarImage(), 0);
      // These indices follow the parameter block order: 0 is ROI, 3 is bins, 4 is low, 5 is high.
      opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
      opSourceHistogram.setParameter(bins, 3);
      opSourceHistogram.setParameter(lowValue, 4);
      opSourceHistogram.setParameter(highValue, 5);

      // Reading the property after the parameter changes gives the histogram for the new source
      // and ROI.
      sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
      opMatchCFD.setParameter(getCDF(sourceHistogram), 0);

      // Just update image on screen if an edit panel is up
      if (isEditMode())
      {
        updateHistogramPlot();
        processOperatorEditDataChanged(false);
      }
    
      // The enable node reads from the cached result, so outputCache must be refreshed before
      // setSource whenever the chain changes.
      outputCache = performOperation(true);
      opEnable.setSource(outputCache, 0);
    }
    else
    {
      opEnable.setSource (getSourceRenderedOp(), 0);
    }

  } // end processSourceSwitch()


  protected void processSourceChange()
    throws ApplicationException
  {
    if (isEnabled()) 
    {
      // ***** Fix ROI rectangles so that they fit within any new image *****
      convertOriginalToLocallROI();
      trimROIRectangle();

      // Recompute the source histogram only outside edit mode
      if (!isEditMode())
      {
        // In edit mode the previous histogram stays in use. getCDF reads only band and bin counts,
        // so the match target changes only if those change.
        opSourceHistogram.setSource(getSourcePlanarImage(), 0);
        opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
        sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
      }
    
      opMatchCFD.setParameter(getCDF(sourceHistogram), 0);

      if (isEditMode())
      {
        updateHistogramPlot();
        processOperatorEditDataChanged(false);
      }

      outputCache = performOperation(true);
      opEnable.setSource(outputCache, 0);
    }
  } // end processSourceChange()

  protected void processEnableChange() throws ApplicationException
  {
    if (isEnabled())
    {
      if (isSourceChanged())
      {
        // ***** Fix ROI rectangles so that they fit within any new image *****
        convertOriginalToLocallROI();
        trimROIRectangle();

        // Recompute the source histogram only outside edit mode
        if (!isEditMode())
        {
          opSourceHistogram.setSource(getSourcePlanarImage(), 0);
          opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
          sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
        }
    
        opMatchCFD.setParameter(getCDF(sourceHistogram), 0);
    
        if (isEditMode())
        {
          updateHistogramPlot();
          processOperatorEditDataChanged(false);
        }

        outputCache = performOperation(true);
      }

      // Covers enabling after the node was built while disabled, when initRenderedNode never
      // filled the cache.
      if (outputCache ==null) {
        outputCache = performOperation(true);
      }
      opEnable.setSource(outputCache, 0);
    }
    else
    {
      opEnable.setSource(getSourceRenderedOp(), 0);
    }
  } // end processEnableChange()
 

  // Get my translated name for humans
  public String getLocalizedLabel()
  {
    return myBundle.getString("localized.label");
  }

  // Get a human readable tooltip
  public String getLocalizedTooltip()
  {
    return myBundle.getString("localized.tooltip");
  }

  // Return image file name to be used as the icon for this Treatment
  public String getIconName() throws ApplicationException
  {
    return "whizz_lines_48.png";
  }


  // Create a GuiParameterSet to be used by LISA
  public GuiParameterSet getGuiParameterSet() throws ApplicationException
  {
    GuiParameterService guiparamModule = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
    GuiParameterSet gps = (GuiParameterSet) guiparamModule.GUIParameterFactory("GuiParameterSet",
                                                                               myBundle.getString("control.set.label"),
                                                                               myBundle.getString("control.set.tooltip"),
                                                                               0,
                                                                               true);

    treatmentLabel = (GuiParameterLabel) guiparamModule.GUIParameterFactory("GuiParameterLabel",
                                                                            myBundle.getString("treatment.label"),
                                                                            myBundle.getString("treatment.tooltip"),
                                                                            0,
                                                                            false);
	  
    treatmentLabel.setText(myBundle.getString("treatment.label.text"));
    gps.add(treatmentLabel);
    return gps;
  }
    

  // Reset this node to default
  public void resetToDefault(boolean undo) throws ApplicationException
  {
    if(!isLocked())
    {
      if(undo)
        myInvoker.invoke(new ResetCommand());  // This is an undoable action
      else
      {
        // The default ROI is the full source image.
        Rectangle r = new Rectangle(0, 0, getSourceRenderedOp().getWidth(), getSourceRenderedOp().getHeight());
        setROIRectangle(r, true, false);
      }
    }
  }
  
  private class ResetCommand implements Command
  {
    Rectangle old;
	
    public ResetCommand()
    {
    }
	
    public void execute() throws ApplicationException
    {
      // The ROI is captured before the reset. Undo swaps the saved and current rectangles, so
      // repeating it alternates between them.
      old = new Rectangle(getROIRectangle());
      resetToDefault(false);
    }
	
    public boolean canUndo()
    {
      return true;
    }
	
    public void undo() throws ApplicationException
    {
      Rectangle r;
      r = new Rectangle(old);
      old = new Rectangle(getROIRectangle());
      setROIRectangle(r,true,false);
    }
	
    public boolean canRedo()
    {
      return true;
    }
	
    public void redo() throws ApplicationException
    {
      execute();
    }
	
    public String getName()
    {
      return myBundle.getString("reset.command.name");
    }
  }

  public Rectangle getROIRectangle() throws ApplicationException
  {
    // The local rectangle is rebuilt from roiRectangle on each call, and the live field is
    // returned rather than a copy.
    convertOriginalToLocallROI();
    return localROIRectangle;
  }

  public void setROIRectangle(Rectangle r, boolean keepEdit, boolean startDataChanged) throws ApplicationException
  {
    // localROIRectangle is in effective image coordinates; roiRectangle is kept in original image coordinates.
    localROIRectangle = new Rectangle(r);

    convertLocalToOriginalROI();
    updateRenderedGraph(startDataChanged);
  }

  private void updateRenderedGraph(boolean startDataChanged) throws ApplicationException
  {
    setChanged(true);

    // Converted before trimming, so roiRectangle keeps the untrimmed extent in original
    // coordinates and only the local rectangle is clamped.
    convertLocalToOriginalROI();
    trimROIRectangle();
    
    // The histogram ROI is given as localROIRectangle directly, as on the other paths.
    opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
    sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
    
    // The change in ROI Rectangle means that the histogram DOES need to be updated regardless of response type.
    opMatchCFD.setParameter(getCDF(sourceHistogram), 0);
    
    outputCache = performOperation(true);
    if (isEnabled())
      opEnable.setSource(outputCache, 0);
    
    updateHistogramPlot();
    processOperatorDataChanged(startDataChanged);
  }
 

  // give a source histogram and get a cumulative distribution function
  private float[][] getCDF(Histogram sh) throws ApplicationException
  {
    // Only band and bin counts are read, never the counts themselves. Each band gets a straight
    // ramp: with 4 bins the values are 0.25, 0.5, 0.75 and 1.0, so the last entry is always 1.
    int   bands = sh.getNumBands();
    int[] bins =  sh.getNumBins();

    float[][] transfer = new float[bands][];

    for(int b=0; b<bands; b++)
    {
      transfer[b]= new float[bins[b]];
      for(int i=0; i<bins[b]; i++)
        transfer[b][i] = ((float) (i+1)) / bins[b];
    }
    return transfer;

  }

  // Builds the panel showing the histogram of the output
  public JPanel getAuxiliaryPanel() throws ApplicationException
  {
    auxPanel = new JPanel();
    auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
    auxPanel.setBackground(Color.GRAY);
    histGenerator = new HistogramGenerator();
    histGenerator.setBinCountOverride(GRAPH_WIDTH);
    // The plotted histogram comes from a rendered instance of opEnable, which is the output,
    // limited to the local ROI.
    if(getSourceRenderedOp() != null)
    {
      histGenerator.setSource(opEnable.createInstance());
      histGenerator.setROI(new ROIShape(localROIRectangle));
    }
    else
      throw new ApplicationException("Error 156: Source for histogram treatment is null.");
	  
    histWrapper = histGenerator.generateWrapper(GRAPH_WIDTH, GRAPH_HEIGHT);
    auxPanel.add(histWrapper, BorderLayout.CENTER);
    return auxPanel;
  }

  /**
   * An ApplicationException here requests application shutdown instead of propagating.
   */
  private void updateHistogramPlot()
  {
    // Refreshes the histogram shown in the auxiliary panel; does nothing if the panel has not been built
    if(histWrapper == null  || histGenerator == null)
       return;
 
    try {
       histGenerator.setSource(opEnable.createInstance());
       histGenerator.setROI(new ROIShape(localROIRectangle));
       histWrapper.updateImage(histGenerator);
       auxPanel.repaint();
    } catch(ApplicationException e) {
     Application.getInstance().requestApplicationShutdown(e);
    }
  }

  protected void setGuiEnabled(boolean flag) throws ApplicationException
  {
  }

  // The edit node is the main rendered node
  public RenderedOp getEditNode() throws ApplicationException
  {
    return getRenderedNode();
  }

  public void setEditNodeScale(float scale) throws ApplicationException
  {
    editModeScale = scale;
    setOutputScale(scale);
  }

  // Return the size of the final output image
  public int getEditNodePreScaleWidth()  throws ApplicationException {
    return opEnable.getWidth(); 
  }

  public int getEditNodePreScaleHeight() throws ApplicationException {
    return opEnable.getHeight(); 
  }

  // Interactive image component

  // Return a flag indicating whether this node uses the ROI Rect from the edit panel
  public boolean usesEditRectangle()
  {
    return true;
  }

  public Rectangle getEditRectangle()
  {
    Rectangle tempRect = null;
    try {
      convertOriginalToLocallROI();

      // At edit scales below 1 the panel works in source coordinates, so the local rectangle is
      // converted. Returns null if the conversion throws.
      if (editModeScale < 1.0f)
      {
        tempRect = convertLocalToSource(localROIRectangle);
      }
      else
      {
        tempRect = new Rectangle(localROIRectangle);
      }
    } catch (ApplicationException e) {e.printStackTrace();}
    return tempRect;
  }

  /**
   * This method accepts ROI values that are relative to the panning image (NOT the expanded one!)
   * then incorporates them into the current, expanded, edit state (e.g. using setROIRectangle()
   */
  public void setEditRectangle(Rectangle rect, boolean inProgress)
  {
    try {			
      // If the conversion throws, editRectangle keeps its previous value.
      if (editModeScale < 1.0f)
      {
        editRectangle = convertSourceToLocal(rect);
      }
      else
        editRectangle = new Rectangle(rect);

    } catch(ApplicationException e) {
      e.printStackTrace();
    }

    // startDataChange is true only on the first call of a gesture, so startRectangle records the
    // ROI from before that gesture, which undo later returns to.
    if(startDataChange)
    {
      startRectangle = new Rectangle(localROIRectangle);
    }

    // Only the final call records an undoable command. In-progress calls just clear the flag, and
    // completion sets it again for the next gesture.
    if(!inProgress)
    {
      myInvoker.invoke( new ROIEditCommand());
      startDataChange = true;
    }
    else if(startDataChange)
    {
      startDataChange = false;
    }
  }

  public String getEditRectangleLocalizedLabel()
  {
    return "";
  }

  // class ROIEditCommand
  private class ROIEditCommand implements Command
  {
    Rectangle old;

    public void execute() throws ApplicationException
    {
      // The rectangle from the start of the edit is stored so the edit can be undone.
      old = new Rectangle(startRectangle);
      setROIRectangle(editRectangle, true, false);
    }

    public boolean canUndo()
    {
      return true;
    }

    public void undo() throws ApplicationException
    {
      Rectangle r = new Rectangle(old);
      old = new Rectangle(getROIRectangle());
      setROIRectangle(r, true, false);
    }

    public boolean canRedo()
    {
      return true;
    }

    public void redo() throws ApplicationException
    {
      undo();
    }

    public String getName()
    {
      return myBundle.getString("roi.edit.command.name");
    }
  }  // end class ROIEditCommand


  private void convertLocalToOriginalROI() 
  throws ApplicationException
  {
    Point topLeft  = new Point(localROIRectangle.x, localROIRectangle.y);
    Point botRight = new Point(topLeft.x+localROIRectangle.width, topLeft.y+localROIRectangle.height);
     
    Point origTopLeft  = getSourceTreatment().convertToOriginal(topLeft);
    Point origBotRight = getSourceTreatment().convertToOriginal(botRight);

    roiRectangle = new Rectangle(origTopLeft.x, origTopLeft.y,
                                 origBotRight.x - origTopLeft.x, origBotRight.y - origTopLeft.y);
  }

  private void convertOriginalToLocallROI() throws ApplicationException
  {
    Point origTopLeft  = new Point(roiRectangle.x, roiRectangle.y);
    Point origBotRight = new Point(origTopLeft.x+roiRectangle.width, origTopLeft.y+roiRectangle.height);

    Point topLeft  = getSourceTreatment().convertFromOriginal(origTopLeft);
    Point botRight = getSourceTreatment().convertFromOriginal(origBotRight);
   
    Rectangle r = new Rectangle();
    
    // min and abs keep width and height non-negative if a conversion flips an axis.
    r.x = Math.min(topLeft.x, botRight.x);
    r.y = Math.min(topLeft.y, botRight.y);
    r.width  = Math.abs(botRight.x - topLeft.x);
    r.height = Math.abs(botRight.y - topLeft.y);
    localROIRectangle = r;
  }
   

  // Copy the base settings and the ROI rectangles
  public void copySettings(Operator op) throws ApplicationException
  {
    super.copySettings(op);
    // Copies are made so the two treatments never share mutable rectangles.
    if(op instanceof EqualizationTreatment)
    {
      localROIRectangle = new Rectangle (((EqualizationTreatment)op).localROIRectangle);
      roiRectangle = new Rectangle (((EqualizationTreatment)op).roiRectangle);
    }
  }    

  public void initData(Rectangle r)
  {
    localROIRectangle = new Rectangle(r);
  }

  public boolean isSlow()
  {
   return true;
  }

} // end class EqualizationTreatment
