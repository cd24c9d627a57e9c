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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.Histogram;
import javax.media.jai.JAI;
import javax.media.jai.ROIShape;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * operator to perform a linear stretch on the source by clipping its smoothed
 * histogram at a threshold, stretching the remaining range linearly and
 * matching the source to the cumulative distribution function of the result
 */
public class LinearStretchTreatment extends Treatment implements GuiParameterChangeListener,
    Serializable  
{
  public final transient float REALTIME_IMAGE_WIDTH = 200;
  private transient GuiParameterSlider percentSlider = null;
  private transient GuiParameterLabel readOnlyLabel = null;
  private transient boolean startDataChange = true;
  private transient double startThreshold = 0.1;

  /**
   * number of histogram bins for the source (histogram) image
   */
  private transient int sourceHistogramBins = 256;

  /**
   * histogram of source image (or subimage of roi)
   */
  private transient Histogram sourceHistogram = null;

  /**
   * the rendered op containing the histogram node
   */
  private transient RenderedOp opSourceHistogram = null;

  /**
   * op to match the histogram of the source to the desired cumulative density function
   */
  private transient RenderedOp opMatchCFD = null;

  /**
   * region of interest in original image coordinates;
   * localROIRectangle holds the same region in source image coordinates
   */
  private Rectangle roiRectangle = null ;
  private Rectangle localROIRectangle = null;


  /**
   * Only roiRectangle, localROIRectangle and threshold are non-transient. The rendered graph and
   * the controls are rebuilt by initRenderedNode and the GUI methods.
   */
  private double threshold = 5;// clip threshold in percent


  public final static int HISTOGRAM_WIDTH = 256;
  public final static int GRAPH_WIDTH = 320; // size of plot and histogram images
  public final static int GRAPH_HEIGHT = 240;
  private transient JPanel auxPanel = null;
  private transient HistogramGenerator histGenerator = null;
  private transient HistogramGenerator.HistogramWrapper histWrapper = null;
  private transient Rectangle startRectangle;
  /**
   * builds the rendered graph of this operator:
   *  opSourceHistogram,
   *  opMatchCFD,
   *  opResult and opEnable
   * @throws ApplicationException
   */
  protected void initRenderedNode() throws ApplicationException
  {

    
    if(roiRectangle==null)
    {
      // no ROI defined -- use the entire image
      localROIRectangle = new Rectangle(0, 0, getSourcePlanarImage().getWidth(),
                                        getSourcePlanarImage().getHeight());

      // This is a placeholder. convertLocalToOriginalROI below replaces it with the full-image
      // rectangle in original coordinates.
      roiRectangle = new Rectangle();

            
    }
    else
    {
      // some ROI exists
      //convert to a local ROI and trim it to the source image
      convertOriginalToLocallROI();
      trimROIRectangle();

    }
    //reconvert to original coordinates but trim to the reduced level if any
    convertLocalToOriginalROI();


    Object hints = null;
    //compute src and dest min and max of each band
    double destinationMax = Math.pow(2.0,
        getSourcePlanarImage().getColorModel().getComponentSize(0));
    //min and max of each band
    double[] destinationMinimum =
        {
        1};
    
    // Only band 0's component size sets the range. With one-element arrays the histogram op
    // applies the same bin count, low and high to every band.
    double[] destinationMaximum =
        {
        destinationMax - 1};

    // This gives 2^n - 2 bins over [1, 2^n - 1). For an 8-bit band that is 254 bins of width 1
    // covering values 1 to 254. The histogram op's upper bound is exclusive, so pixels at 0 and
    // 255 are not counted.
    int[] bins =
        {
        (int) Math.round(destinationMaximum[0] - destinationMinimum[0])};

    //build the source histogram rendered op
    ParameterBlock pB = new ParameterBlock();
    pB.addSource(getSourcePlanarImage());
    // The ROI is parameter 0, which the update methods replace with setParameter(..., 0). Indices
    // 3 to 5 are numBins, low and high.
    pB.add(new ROIShape(localROIRectangle));

    pB.add(1); //  xPeriod
    pB.add(1); //  yPeriod
    pB.add(bins); // the numBins array
    pB.add(destinationMinimum); // the minimum array
    pB.add(destinationMaximum); // the maximum array

    // The histogram op passes the pixels through unchanged and attaches the counts as its
    // "histogram" property.
    opSourceHistogram = JAI.create("histogram", pB, null);

    sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");

    //build the histogram match rendered op
    pB = new ParameterBlock();
    // matchcdf reads the "histogram" property of its source. Its source must therefore be the
    // histogram node, and each CDF band must have that histogram's bin count, which getCDF keeps.
    pB.addSource(opSourceHistogram);
    pB.add(getCDF(sourceHistogram,
                      getSourcePlanarImage().getColorModel().getComponentSize()));
    opMatchCFD = JAI.create("matchcdf", pB, null);

    //build the result
    opResult = JAI.create("null", opMatchCFD);

    //build the op enable node and set it as our rendered node
    ParameterBlock enableParams = new ParameterBlock();

    // opEnable is a pass-through whose single source is swapped between the processed cache and
    // the untouched source, so enabling and disabling never rebuild the chain.
    if (isEnabled())
    {
      outputCache = performOperation(true);
      enableParams.addSource(outputCache);
    }

    else
      enableParams.addSource(getSourceRenderedOp());

    opEnable = JAI.create("null", enableParams);
  }

  /**
   * processSourceSwitch
   *
   * @throws ApplicationException
   */
  protected void processSourceSwitch() throws ApplicationException
  {
    if(isEnabled())
    {
      // The local ROI is rebuilt from original coordinates and trimmed to the new source. Bins and
      // range are recomputed because the new source may have a different component size.
      convertOriginalToLocallROI();
      trimROIRectangle();
      //compute src and dest min and max of each band
      double destinationMax = Math.pow(2.0,
          getSourcePlanarImage().getColorModel().getComponentSize(0));

      //min and max of each band
      double[] destinationMinimum =
          {1};
      double[] destinationMaximum =
          {destinationMax - 1};
      int[] bins =
          {(int) Math.round(destinationMaximum[0] - destinationMinimum[0])};

      //update the source histogram rendered op
      opSourceHistogram.setSource(getSourcePlanarImage(), 0);
      opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
      //give up alot of the parameters but this will have to be recomputed when source changes anyway

      opSourceHistogram.setParameter(bins, 3); // the numBins array
      opSourceHistogram.setParameter(destinationMinimum, 4); // the minimum array
      opSourceHistogram.setParameter(destinationMaximum, 5); // the maximum array


      sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
      //update the histogram match rendered op
      opMatchCFD.setParameter(getCDF(sourceHistogram,
                                         getSourcePlanarImage().getColorModel().
                                         getComponentSize()), 0);

      if (isEditMode())
      {
        updateHistogramPlot();
      }

      outputCache = performOperation(true);
      opEnable.setSource(outputCache, 0);

    }
    else //not enabled
    {
      // While disabled, only the routing changes and nothing is recomputed.
      opEnable.setSource(getSourceRenderedOp(), 0);

    }
  }

  /**
   * processSourceChange
   *
   * @throws ApplicationException
   */
  protected void processSourceChange() throws ApplicationException
  {
    if(isEnabled())
    {
    // Unlike a source switch, nothing happens while disabled, and opEnable keeps its current
    // source.
    convertOriginalToLocallROI();
    trimROIRectangle();
      //compute src and dest min and max of each band
      double destinationMax = Math.pow(2.0,
          getSourcePlanarImage().getColorModel().getComponentSize(0));

      //min and max of each band
      double[] destinationMinimum =
          {1};
      double[] destinationMaximum =
          {destinationMax - 1};
      int[] bins =
          {(int) Math.round(destinationMaximum[0] - destinationMinimum[0])};

      //update the source histogram rendered op
      opSourceHistogram.setSource(getSourcePlanarImage(), 0);
      opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);
      //give up alot of the parameters but this will have to be recomputed when source changes anyway

      opSourceHistogram.setParameter(bins, 3); // the numBins array
      opSourceHistogram.setParameter(destinationMinimum, 4); // the minimum array
      opSourceHistogram.setParameter(destinationMaximum, 5); // the maximum array


      sourceHistogram = (Histogram)opSourceHistogram.getProperty("histogram");
      //update the histogram match rendered op
      opMatchCFD.setParameter(getCDF(sourceHistogram,
                                         getSourcePlanarImage().getColorModel().
                                         getComponentSize()), 0);

      if (isEditMode())
      {
        updateHistogramPlot();
      }
      outputCache = performOperation(true);
      opEnable.setSource(outputCache, 0);

    }

  }

  /**
   * processEnableChanged
   *
   * @throws ApplicationException
   */
  protected void processEnableChange() throws ApplicationException
  {
    if (isEnabled())
    {
      //recompute if the source has changed
      if (isSourceChanged())
      {
        //rebuild histogram and cumulative density function elements
        //if not in edit mode, the edit recompute updates these
        convertOriginalToLocallROI();
        trimROIRectangle();
        // Outside edit mode the histogram op is pointed at the new source here. In edit mode the
        // existing sourceHistogram feeds the CDF.
        if (!isEditMode())
        {
          opSourceHistogram.setSource(getSourcePlanarImage(), 0);
          opSourceHistogram.setParameter(new ROIShape(localROIRectangle), 0);

          sourceHistogram = (Histogram) opSourceHistogram.getProperty(
              "histogram");

        }
          opMatchCFD.setParameter(getCDF(sourceHistogram,
                                       getSourcePlanarImage().getColorModel().
                                       getComponentSize()), 0);
        if (isEditMode())
        {
          updateHistogramPlot();

        }

        outputCache = performOperation(true);

      }

      //if the cached result is null build it now
      if (outputCache == null)
      {
        // If no cache has been built yet, it is built here before opEnable is pointed at it.
        outputCache = performOperation(true);
      }
      //point the OpEnable op to this cache



      opEnable.setSource(outputCache, 0);

    }

    else
    {
      //switch back to the source
      opEnable.setSource(getSourceRenderedOp(), 0);
    }

  }

  /**
   * getLocalizedLabel
   *
   * @return String
   */
  public String getLocalizedLabel()
  {
    return myBundle.getString("localized.label");
  }

  /**
   * getLocalizedTooltip
   *
   * @return String
   */
  public String getLocalizedTooltip()
  {
    return myBundle.getString("localized.tooltip");
  }

  public String getIconName() throws ApplicationException
  {

    return "wav_48.png";
  }

  /**
   * implements the GuiController interface by returning a GuiParameterSet
   * containing a slider to set the clip threshold in percent
   * @return GuiParameterSet
   */
  public GuiParameterSet getGuiParameterSet() throws
      ApplicationException
  {
    //create a set
    GuiParameterService module = (GuiParameterService) Application.getUtilities().
    getModuleManager().getModule("parameters");
    GuiParameterSet set = (GuiParameterSet) module.GUIParameterFactory(
        "GuiParameterSet",
        myBundle.getString("control.set.label"),
        myBundle.getString("control.set.tooltip"),
        0, true);

    // populate it using the factory
    if (readOnly)
    {
      //create a label so we can change its text to show the threshold
      readOnlyLabel = (GuiParameterLabel) module.GUIParameterFactory(
          "GuiParameterLabel",
          myBundle.getString("read.only.label"),
          myBundle.getString("read.only.tooltip"),
          0, false);

      readOnlyLabel.setText(myBundle.getString("read.only.threshold.value") +
                            Double
                            .toString(threshold));
      set.add(readOnlyLabel);
    }

    else //not readonly
    {
      percentSlider = (GuiParameterSlider) module.GUIParameterFactory(
          "GuiParameterSlider",
          myBundle.getString("control.threshold.label"),
          myBundle.getString("control.threshold.tooltip"),
          -1, false);
      //set the label to be the parameter value
      percentSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      percentSlider.setMinValue(0);
      percentSlider.setMaxValue(20.0);
      percentSlider.setIncrementCount(100);
      percentSlider.setTickCount(5);
      percentSlider.setLabelCount(5);

      percentSlider.setInitialValue(threshold);
      percentSlider.addGUIParameterChangeListener(this);
      set.add(percentSlider);
      setGuiEnabled(isGuiEnabled());
    }
    return set;
  }

  /**
   * override of abstract method implements to perform a reset action
   *
   * @param withCommand boolean
   * @throws ApplicationException
   */
  public void resetToDefault(boolean withCommand) throws ApplicationException
  {
    // A locked treatment ignores resets.
    if(isLocked())
      return;
    if(withCommand)
    {
      // The command calls back with withCommand false, so the reset is recorded once for undo.
      myInvoker.invoke(new ResetCommand());
    }
    else
    {
      // 5 percent matches the field's initial value.
      setThreshold(5.0f,true,false);
      setROIRectangle(new Rectangle(0,0, getSourcePlanarImage().getWidth(),
                                    getSourcePlanarImage().getHeight()),
                                    true,false);

    }
  }



  /** implements dataChanged so the treatment can process the event generated by the controls
   *
   * @param data GuiParmaeterData- the control that generated the event
   * @param isAdjusting true indicates the data is being updated interactively
   * and you may wish to ignore these events. false indicates the final data
   */
  public void dataChanged(GuiParameterData data, boolean isAdjusting) throws
      ApplicationException
  {
    if (data == percentSlider)
    {

      // startDataChange is true only before the first event of a drag, so startThreshold keeps the
      // value from before the drag as the undo target. The flag is shared with setEditRectangle.
      if (startDataChange)
        startThreshold = threshold;

      if (!isAdjusting)
      {

        // One command is issued per drag, on the final event, and it reads the slider's current
        // value.
        myInvoker.invoke(new ThresholdCommand());
        // Re-arms the flag for the next drag.
        startDataChange = true;

      }

      else if (startDataChange)
        startDataChange = false;

    }

  }

  /** getThreshold
   *
   * @return double
   */
  public double getThreshold()
  {
    return threshold;
  }

  /**
   * sets the clip threshold (in percent of the largest smoothed bin)
   * and recomputes the result
   * @param threshold double
   * @param updateControls boolean if true the controls are updated with the new value
   * @param realtime boolean
   * @throws ApplicationException
   */
  public void setThreshold(double threshold, boolean updateControls,
                           boolean realtime) throws ApplicationException
  {
    this.threshold = threshold;
    // The graph is recomputed before the new value is pushed to the controls.
    updateRenderedGraph(realtime);
    //trickle down changed value to the controls
    if (updateControls)
    {
      if (percentSlider != null)
      {
        percentSlider.setValue(this.threshold, false, false);
      }
      if (readOnlyLabel != null)
        readOnlyLabel.setText(myBundle.getString("read.only.threshold.value") +
                              Double.
                              toString(this.threshold));
    }


  }




/** getROIRectangle
 * returns the ROI Rectangle in source image coordinates
 * @return Rectangle
 */
public Rectangle getROIRectangle() throws ApplicationException
{
  //always convert before returning :)
  convertOriginalToLocallROI();
  // localROIRectangle is replaced on every call by a fresh, untrimmed conversion from
  // roiRectangle.
  return localROIRectangle;
}


  /**
   * setROIRectangle sets the region of interest as a rectangle defined in
   * source image coordinates
   * @param rectangle Rectangle
   * @param updateControls boolean
   * @param realtime boolean
   * @throws ApplicationException
   */
  public void setROIRectangle(Rectangle rectangle, boolean updateControls,
                           boolean realtime) throws ApplicationException
  {
    // The rectangle is copied, so later changes to the caller's rectangle do not move the ROI.
    localROIRectangle = new Rectangle(rectangle);
    convertLocalToOriginalROI();
    updateRenderedGraph(realtime);


  }

  /**
   * updateRenderedGraph
   * method to update the lut graph that describes the threshold
   * clipped histogram based on internal parameters
   * @param realtime boolean
   */
  private void updateRenderedGraph(boolean realtime) throws
      ApplicationException
  {
    setChanged(true);
    //recompute
    convertLocalToOriginalROI();
    trimROIRectangle();
    opSourceHistogram.setParameter(new ROIShape(convertLocalToSource(
        localROIRectangle)), 0);

    sourceHistogram = (Histogram) opSourceHistogram.getProperty("histogram");

    opMatchCFD.setParameter(getCDF(sourceHistogram,
                                   getSourcePlanarImage().getColorModel().
                                   getComponentSize()), 0);

    outputCache = performOperation(true);
    //point the OpEnable op to this cache
    if (isEnabled())
      opEnable.setSource(outputCache, 0);
    updateHistogramPlot();
    processOperatorDataChanged(realtime);

  }

  /**
   * computes a lookup CDF based on the measured histogram reset to have its
   * min value set to where the binSize first goes above the threshold (in percent)
   * and its max value set to where the bin size last goes above the threshold
   * @param histogram Histogram
   * @param componentSize int[]
   * @return float[][] or null if no usable cdf can be built
   * @throws ApplicationException
   */
  private float[][] getCDF(Histogram histogram, int[] componentSize) throws
      ApplicationException
  {
    int[] numBins = histogram.getNumBins();
    float[][] cdf = null;

    int numBands = histogram.getNumBands();
    float[] minimum_bin = new float[numBands]; //min value of histogram
    float[] maximum_bin = new float[numBands]; //max value of histogram
    float[] coefficients = new float[numBands]; //new source contrast and brightness

    int[] binNumbers = histogram.getNumBins(); //number of bins for each band
    int[] averageSpan = new int[numBands]; // number of bins to use for building the running average
    for (int band = 0; band < numBands; band++)
    {
      minimum_bin[band] = 0.0f; //min of histogram is 0 because its an integer
      maximum_bin[band] = (float) Math.pow(2.0, componentSize[band]);
      // The smoothing window is 2 percent of the bin count, truncated, so 254 bins give a span of
      // 5.
      averageSpan[band] = (int)(binNumbers[band]*.02);

    }


    //go up the histogram and the first bin with with size > threshold is minimum bin
    //go down the histogram and the first bin from the top with size > threshold is maximum bin
    int total;
    //create a matrix that holds the rolling average of the histogram
    int [][] rollingAverage = new int [numBands][];
    for(int band = 0; band < numBands; band++)
    {
      rollingAverage[band]= new int[numBins[band]];
      total = 0;

      // initial sum average span
      for(int bin = 0; bin < averageSpan[band]; bin++)
      {
        total = total + histogram.getBinSize(band,bin);
      }
      //record average for the first bin
      rollingAverage[band][0] = total/averageSpan[band];

      //dont get a full span close to the ends
      for(int bin = 1; bin < numBins[band]-averageSpan[band]; bin++)
      {
        // Sliding window of averageSpan bins. Each entry holds the integer mean of bins bin to
        // bin+averageSpan-1, so moving up one bin drops bin-1 and adds bin+averageSpan-1. With a
        // span of 5, entry 0 averages bins 0-4 and entry 1 averages bins 1-5.
        total = total - histogram.getBinSize(band,bin-1)+histogram.getBinSize(band,bin+averageSpan[band]-1);
        rollingAverage[band][bin] = total/averageSpan[band];
      }
      //last few
      total = total + histogram.getBinSize(band,numBins[band]-1);
      for(int bin = numBins[band]-averageSpan[band]; bin < numBins[band]; bin++)
      {
        // Near the top the window only loses bins, and the sum is divided by the number of bins
        // from the current one to the top, numBins-bin, instead of by averageSpan.
        total = total - histogram.getBinSize(band,bin-1);
        //could sum these up separately
        //instead just divide by the remainder
        rollingAverage[band][bin] = total/(numBins[band]-bin);
      }
    }
    //find maxBinSize - the maximum value of any bin after the rolling average
    int [] maxBinSize = new int[numBands];
    for(int band = 0; band < numBands; band++)
    {
      maxBinSize[band] = 0;
      // Scanning starts at bin 1, so the smoothed value of bin 0 never sets the peak used for the
      // threshold and for the rescaling below.
      for(int bin = 1; bin<numBins[band]; bin++)
      {
        if(rollingAverage[band][bin]>maxBinSize[band])
          maxBinSize[band] = rollingAverage[band][bin];
      }
      getDebugger().logMessage(this,"maxBinSize["+band+"]="+maxBinSize[band]);
    }
    // get the thresholdBinSize - the size a bin must be to be considered not noise
    int [] thresholdBinSize = new int[numBands];
    for(int band = 0; band < numBands; band++)
    {
      // A smoothed bin counts as signal only when it is above this share of the tallest smoothed
      // bin. A peak of 4000 and a 5 percent threshold give a cut-off of 200. The cast truncates,
      // so a small enough peak gives a cut-off of 0 and any non-empty bin passes.
      thresholdBinSize[band] = (int)(maxBinSize[band]*threshold/100.0);
      getDebugger().logMessage(this,"thresholdBinSize["+band+"]="+thresholdBinSize[band]);
    }
    //find the first bin above the threshold
    int [] minBin = new int[numBands];
    for(int band = 0; band < numBands; band++)
    {
      minBin[band] = 0; //assume 0 until found
      // The upward search stops averageSpan bins short of the top and leaves minBin at 0 when no
      // bin passes.
      for(int bin = 0; bin < numBins[band]-averageSpan[band]; bin++ )
      {
        if(rollingAverage[band][bin]>thresholdBinSize[band])
        {
          minBin[band] = bin;
          break;
        }
      }
      getDebugger().logMessage(this,"minBin["+band+"]="+minBin[band]);
    }

    //find the last bin above the threshold
    int [] maxBin = new int[numBands];
     for(int band = 0; band <numBands ; band++)
    {
      maxBin[band] = numBins[band]; //assume maximum bin until found
      // The downward search stops at averageSpan and leaves maxBin at numBins when no bin passes.
      for(int bin = numBins[band]-1; bin >=averageSpan[band]; bin-- )
      {
        if(rollingAverage[band][bin]>thresholdBinSize[band])
        {
          maxBin[band] = bin;
          break;
        }
      }
      getDebugger().logMessage(this,"maxBin["+band+"]="+maxBin[band]);


    }
    //check on max and min bins - may need histogram smoothing to avoid these degenerate cases
    for(int band = 0; band <numBands ; band++)
    {
      // An empty or inverted range sets both ends to 0. That gives the band a coefficient of 0, so
      // its smoothed histogram is used unstretched below.
      if(maxBin[band]<=minBin[band])
      {
      //reset both this source band to no clipping
        maxBin[band]=0;
        minBin[band]=0;
      }
    }

    //check if we set all bands to zero so can't do anything,give up & return null cdf
    int maxDiffBin = 0;
    for(int band = 0; band <numBands ; band++)
    {
      if(maxBin[band]-minBin[band]>maxDiffBin)
        maxDiffBin = maxBin[band]-minBin[band];
    }
    // Every band is degenerate, so null is returned instead of a table.
    if(maxDiffBin==0)
      return cdf;
    //have the thresholds - record desired stretch
    float [] offset = new float[numBands];
    for (int band = 0; band < numBands; band++)
    {
      offset[band] = minBin[band];

    }

    //calculate  source image contrast and brightness
    //for linear stretch do it in bin units
    for (int band = 0; band < numBands; band++)
    {
      // This is the clipped bin range per output bin, so the last output bin maps to maxBin. For
      // 254 bins with minBin 20 and maxBin 230 this is 210/253, about 0.83.
      coefficients[band] = (maxBin[band] - minBin[band])/
          (float) (numBins[band] - 1);
    }

    //set the new rolling average array to be the result of
    //matching the rolling average to the desired appearance
    float[][] newHistogram = new float[numBands][];
    for (int band = 0; band < numBands; band++)
    {
      newHistogram[band] = new float[numBins[band]];
    }

    // map each bin linearly onto the clipped range of the rolling average,
    // interpolating between neighbouring bins and scaling to the band range
    for (int band = 0; band < numBands; band++)
    {
      if (coefficients[band] == 0)
      {
        for (int i = 0; i < numBins[band]; i++)
        {
          newHistogram[band][i] = rollingAverage[band][i];
        }
      }

      else
      {
        for (int i = 0; i < numBins[band]; i++)
        {

          // Output bin i samples the smoothed histogram at minBin + coefficient*i, so the clipped
          // range is spread over the whole output. With the numbers above, i=0 reads bin 20 and
          // i=253 reads bin 230. The position is kept within the last bin.
          float mapped = Math.min(coefficients[band] * i + offset[band], numBins[band] - 1);

          float i1 = (float) Math.floor(mapped);
          float i2 = (float) Math.ceil(mapped);

          //need int indices on next lines
          float hist1 = rollingAverage[band][(int)i1]*maximum_bin[band]/maxBinSize[band];
          // Counts are scaled so the smoothed peak maps to maximum_bin. The factor is the same for
          // every bin of a band, so it cancels when the CDF is normalized.
          float hist2 = rollingAverage[band][(int)i2]*maximum_bin[band]/maxBinSize[band];

          // When mapped is a whole number, floor and ceil coincide and the interpolation would
          // divide by zero, so the bin is read directly.
          if (i2 == i1)
          {
            newHistogram[band][i] = hist1;
          }

          else
          {
            newHistogram[band][i] = hist1 +
                (hist2 - hist1) * (mapped - i1) / (i2 - i1);
          }
        }
      }
    }

    //generate a lookup table
    cdf = new float[numBands][];
    for (int band = 0; band < numBands; band++)
    {
      cdf[band] = new float[numBins[band]];
    }

    // Copy the first bin of the cdf from the first bin of the
    // new histogram.  Then iteratively copy
    // the sum of the (i-1)th cdf bin and the (i)th histogram bin.
    for (int band = 0; band < numBands; band++)
    {
      // Running sum: cdf[i] is the total of newHistogram[0] to newHistogram[i].
      cdf[band][0] = newHistogram[band][0];
      for (int i = 1; i < numBins[band]; i++)
      {
        cdf[band][i] = cdf[band][i - 1] + newHistogram[band][i];
      }
      // Normalized the cdf by dividing the each bin by the sum of all bins.
      float last = cdf[band][numBins[band] - 1];
      // An all-zero band cannot be normalized, so the whole table is dropped.
      if (last == 0.0f)
      {
        return null;
      }
      for (int i = 0; i < numBins[band]; i++)
      {
        cdf[band][i] /= last;
      }
      // Check a boundary condition.
      if (cdf[band][numBins[band] - 1] != 1.0f)
      {
        // A finite non-zero total divided by itself is exactly 1.0f, so this rejects only an
        // infinite or NaN total.
        return null;
      }
    }
    return cdf;
  }

  protected void setGuiEnabled(boolean state) throws ApplicationException
  {
    if (percentSlider != null)
      percentSlider.setEnabled(isGuiEnabled());
  }

  public RenderedOp getEditNode() throws ApplicationException
  {
    return getRenderedNode();

  }

  /**
   * setEditNodeScale
   *
   * @param scale float
   * @throws ApplicationException
   */
  public void setEditNodeScale(float scale) throws ApplicationException
  {
    editModeScale = scale;
    setOutputScale(editModeScale);
  }

  /**
   * getEditNodePreScaleWidth
   *
   * @return int
   * @throws ApplicationException
   */
  public int getEditNodePreScaleWidth() throws ApplicationException
  {
    return opEnable.getWidth();
  }

  /**
   * getEditNodePreScaleHeight
   *
   * @return int
   * @throws ApplicationException
   */
  public int getEditNodePreScaleHeight() throws ApplicationException
  {
    return opEnable.getHeight();
  }

  /**
   * getAuxiliaryPanel
   * builds a panel with the histogram plot of the latest computed results
   *
   * @return JPanel
   * @throws ApplicationException
   */
  public JPanel getAuxiliaryPanel() throws ApplicationException
  {


    auxPanel = new JPanel();
    // The panel plots the histogram of opEnable's output over the local ROI, using 256 bins.
    auxPanel.setLayout(new BoxLayout(auxPanel,BoxLayout.Y_AXIS));
    auxPanel.setBackground(Color.GRAY);
    histGenerator = new HistogramGenerator();
    histGenerator.setBinCountOverride(256);
    if(getSourcePlanarImage()==null)
      throw new ApplicationException("Error 156: Source for histogram treatment is null.");
    histGenerator.setSource(opEnable.createInstance());
    histGenerator.setROI(new ROIShape(localROIRectangle));
    histWrapper = histGenerator.generateWrapper(GRAPH_WIDTH,GRAPH_HEIGHT);
    auxPanel.add(histWrapper, BorderLayout.CENTER);

    return auxPanel;
  }

  /**
   * updateHistogramPlot
   */
  private void updateHistogramPlot()
  {
    
    // Nothing to refresh until getAuxiliaryPanel has built the plot.
    if(histWrapper!=null&&histGenerator!=null)
    {
      try
      {
        histGenerator.setSource(opEnable.createInstance());
        histGenerator.setROI(new ROIShape(localROIRectangle));
        histWrapper.updateImage(histGenerator);
        auxPanel.repaint();
      }
      catch (ApplicationException ex)
      { //fatal to keep retrying this step since the error may repeat forever
        // The application is shut down instead of retrying, since the same failure could repeat on
        // every update.
        Application.getInstance().requestApplicationShutdown(ex);
      }
    }

  }



  /**
   * when I return true,  LaboratoryViewImagePanel then asks for a rectangle defining the Region of Interest
   * by returning the CURRENT ROI so that the user can adjust it.
   * when the user is done editing the ROI, the LaboratoryViewImagePanel sets the new ROI by calling setEditRectangle(rectangle)
   * I am responsible for then dealing with this new ROI
   * @return boolean
   */
  public boolean usesEditRectangle()
  {
    //this is so the image panel knows to query me for my ROI rectangle
    return true;
  }

  /**
   * getEditRectangle
   * called by LaboratoryViewImagePanel to
   * set the ROI on the image panel when entering edit mode so the ROI can be adjusted
   * do NOT Invoke a command from getEditRectangle
   *
   * @return Rectangle
   */
  public Rectangle getEditRectangle()
  {
    // The field itself is returned, so changes made by the caller alter the ROI without a command.
    return localROIRectangle;
  }

  /**
   * being called by LaboratoryViewImagePanel to pass user-adjusted rectangle
   * to me
   * @param rectangle Rectangle
   * @param isAdjusting boolean
   */
  public void setEditRectangle(Rectangle rectangle,boolean isAdjusting)
  {
    editRectangle = new Rectangle(rectangle);
    //first time through we need to store our current state
    if(startDataChange)
    {
      // Taken from the ROI before the edit. ROIEditCommand uses it as the undo target.
      startRectangle= new Rectangle(localROIRectangle);
    }
    if (!isAdjusting)
    {
      //now issue a command for the ROI change - I will use the edit rectangle
      myInvoker.invoke(new ROIEditCommand());
      startDataChange = true;

    }

    else //still adjusting
    {
      if(startDataChange)
        startDataChange = false;

    }
  }

  /**
   * getEditRectangleLocalizedLabel
   *
   * @return String
   */
  public String getEditRectangleLocalizedLabel()
  {
    return "";
  }
  /** implements the rectangle roi command
   * for the editRectangle
   */
  private class ROIEditCommand implements Command
  {
    Rectangle old;

    public void execute() throws ApplicationException
    {
      //get our current value to save for undo
      old = new Rectangle(startRectangle);
      // editRectangle holds the last rectangle passed to setEditRectangle.
      setROIRectangle(editRectangle,true,false);



    }

    public boolean canUndo()
    {
      return true;
    }

    public void undo() throws ApplicationException
    {
      // Undo swaps the values: it restores old and stores the current rectangle, so a second call
      // reverses the first.
      Rectangle tmp = new Rectangle(old);
      old = new Rectangle(getROIRectangle());
      setROIRectangle(tmp,true,false);


    }

    public boolean canRedo()
    {
      return true;
    }

    public void redo() throws ApplicationException
    {
      // Redo is another undo because undo swaps. For example, with old A and current B, undo shows
      // A, and the next call shows B again.
      undo();
    }

    public String getName()
    {

      return myBundle.getString("roi.edit.command.name");
    }

  }

  /**
   * internal class that implements a resettable command
   */
  private class ResetCommand implements Command
  {

    double old;
    Rectangle oldROI;

    public void execute() throws ApplicationException
    {
      // The threshold and the ROI are recorded for undo.
      old = getThreshold();
      oldROI = new Rectangle(getROIRectangle());
      resetToDefault(false);
    }

    public boolean canUndo()
    {
      return true;
    }

    public void undo() throws ApplicationException
    {
      // Same swap as the ROI command: 5 restored from 8 leaves old at 8 for redo.
      double t1 = old;
      Rectangle r1 = oldROI;
      old = getThreshold();
      oldROI = new Rectangle(getROIRectangle());
      setThreshold(t1,true,false);
      setROIRectangle(r1,true,false);
    }

    public boolean canRedo()
    {
      return true;
    }

    public void redo() throws ApplicationException
    {
      // Redo reruns the reset and records the threshold again.
      execute();
    }

    public String getName()
    {
      return myBundle.getString("reset.command.name");
    }
  }

  private class ThresholdCommand implements Command
  {

    double old;

    public void execute() throws ApplicationException
    {
      // startThreshold is the value from before the drag, captured in dataChanged.
      old = startThreshold;
      setThreshold(percentSlider.getValue().doubleValue(), false, false);

    }

    public boolean canUndo()
    {
      return true;
    }

    public void undo() throws ApplicationException
    {
      double t1 = old;
      old = getThreshold();
      setThreshold(t1, true, false);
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
      return myBundle.getString("threshold.parameter.command.name");
    }

  }

/** internal method trims the local ROI rectangle to the bounds of the source image
 * used after converting from the original coordinates or when source changes
 * @throws ApplicationException
 */
private void trimROIRectangle() throws ApplicationException
{
  // Example, for width 100: x=150 becomes x=0, width=100; x=90, width=30 becomes width=10; x=-10,
  // width=30 becomes x=0, width=20.
  int maxWidth = getSourcePlanarImage().getWidth();
  int maxHeight = getSourcePlanarImage().getHeight();
  //if completely off the side of the image, size it to total width
  if ( (localROIRectangle.x + localROIRectangle.width) <= 0 ||
      localROIRectangle.x >= maxWidth)
  {
    // A rectangle entirely outside horizontally is reset to the full width.
    localROIRectangle.x = 0;
    localROIRectangle.width = maxWidth;
  }

  //can't have zero or wider width than rectangle
  if (localROIRectangle.x + localROIRectangle.width > maxWidth)
  {
    localROIRectangle.width = maxWidth - localROIRectangle.x;
  }

  if (localROIRectangle.width < 1)
  {
    // A zero or negative width becomes a single column at the right edge, so with width 100 x
    // becomes 99.
    localROIRectangle.width = 1;
    localROIRectangle.x = maxWidth - localROIRectangle.width;
  }

  if (localROIRectangle.x < 0)
  {
    // A negative x shortens the width by the overhang.
    localROIRectangle.width += localROIRectangle.x;
    localROIRectangle.x = 0;
  }

  //if completely off the top or bottom of the image, size it to total height
  if ( (localROIRectangle.y + localROIRectangle.height) <= 0 ||
      localROIRectangle.y >= maxHeight)
  {
    // A rectangle entirely outside vertically is reset to the full height.
    localROIRectangle.y = 0;
    localROIRectangle.height = maxHeight;
  }
  if (localROIRectangle.y + localROIRectangle.height > maxHeight)
  {
    localROIRectangle.height = maxHeight - localROIRectangle.y;
  }
  if (localROIRectangle.height < 1)
  {
    localROIRectangle.height = 1;
    // A zero or negative height becomes a single row at the bottom edge.
    localROIRectangle.y = maxHeight - localROIRectangle.height;
  }

  if (localROIRectangle.y < 0)
  {
    localROIRectangle.height += localROIRectangle.y;
    localROIRectangle.y = 0;
  }
}

/**
 * convert local ROI Coordinates to Original Coordinates
 */
private void convertLocalToOriginalROI() throws ApplicationException
{
  //convert to original coordinates
  Point orig1 = new Point(localROIRectangle.x,localROIRectangle.y);
  Point orig2 = new Point(
      localROIRectangle.x+localROIRectangle.width,
      localROIRectangle.y+localROIRectangle.height);
  Point conv1 = getSourceTreatment().convertToOriginal(orig1);
  Point conv2 = getSourceTreatment().convertToOriginal(orig2);
  roiRectangle = new Rectangle(conv1.x,conv1.y,conv2.x-conv1.x,conv2.y-conv1.y);
}

/**
 * convert current Original Source Coordinates to current Local Coordinates
 */
private void convertOriginalToLocallROI() throws ApplicationException
{
  //convert to a local roi
      Point orig1 = new Point(roiRectangle.x, roiRectangle.y);
      Point orig2 = new Point(orig1.x + roiRectangle.width,
                              orig1.y +roiRectangle.height);
      Point conv1 = getSourceTreatment().convertFromOriginal(orig1);
      Point conv2 = getSourceTreatment().convertFromOriginal(orig2);
      Rectangle conv = new Rectangle();
      // min and abs keep width and height non-negative even when the conversion reverses an axis.
      conv.x = Math.min(conv1.x,conv2.x);
      conv.y = Math.min(conv1.y,conv2.y);
      conv.width = Math.abs(conv2.x-conv1.x);
      conv.height = Math.abs(conv2.y-conv1.y);
      localROIRectangle = conv;

}

  /** can be overridden to copy specialized post-construction
   * settings to a fresh operator.
   * implementation should call super.copySettings.
   * @param operator Operator
   * @throws ApplicationException
   */
  public void copySettings(Operator operator) throws ApplicationException
  {
    super.copySettings(operator);
    if(operator instanceof LinearStretchTreatment)
    {
      // Copies the ROI in both coordinate systems and the threshold. The rendered graph is not
      // rebuilt here.
      localROIRectangle = new Rectangle(((LinearStretchTreatment)operator).localROIRectangle);
      roiRectangle = new Rectangle(((LinearStretchTreatment)operator).roiRectangle);
      threshold = ((LinearStretchTreatment)operator).threshold;
      
    }
  }

/** method sets initial values in data controlled by the parent SetSourceDataCommand
 * @param originalRectangle Rectangle
 */
public void initData(Rectangle originalRectangle)
{
  localROIRectangle = new Rectangle(originalRectangle);
}


/***
   * override of method to indicate that this treatment is slow
   *
   * @return boolean
   */
  public boolean isSlow()
  {
    return true;
  }
}
