package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Histogram;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.ROI;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;

/**
 * This class is used to generate a histogram of the pixel values within a source
 * image as passed into the source component parameter.
  */
public class HistogramGenerator 
{	
	private boolean logrithmicScale = false;
	private boolean ignoreEndsOfHistogram = true;
	private DebuggerService bug = null;
	
	private RenderedImage source = null;
	private ROI roi = null;
	
	private int binCountOverride = 0; // 0 == no override
	
	/**
	 * Default constructor which looks up the debugger service.
	 */
	public HistogramGenerator()
	{
		try
		{
			// A lookup failure requests application shutdown instead of throwing, and bug stays
			// null in that case.
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		}
		catch(ApplicationException e) {Application.getInstance().requestApplicationShutdown(e);}
	}
	
	/**
	 * Sets if the histogram along the y-axis (binSize) will be drawn using a logrithmic scale.
	 * <p>Default is off/false
	 * @param logrithmicScale if true turns on a logrithmic scale to be used for drawing the histogram.
	 */
	public void setLogrithmicScale(boolean logrithmicScale)
	{
		this.logrithmicScale = logrithmicScale;
	}
	
	/**
	 * Sets whether the bins at both ends of the histogram are ignored.
	 * <p>Default is on/true
	 * @param ignoreEndsOfHistogram if true then the bins at both ends are ignored when calculating the maxCount, and when drawing the histogram.
	 */
	public void setIgnoreEndsOfHistogram(boolean ignoreEndsOfHistogram)
	{
		this.ignoreEndsOfHistogram = ignoreEndsOfHistogram;
	}
	
	/**
	 * @return the source image used to generate the histogram.
	 */
	public RenderedImage getSource() 
	{
		return source;
	}

	/**
	 * Sets the source image used to generate the histogram.
	 * @param source the source to set
	 */
	public void setSource(RenderedImage source) 
	{
		this.source = source;
	}

	/**
	 * @return the region of interest used to generate the histogram.
	 */
	public ROI getROI() 
	{
		return roi;
	}

	/**
	 * @param roi the region of interest to set
	 */
	public void setROI(ROI roi)
	{
		this.roi = roi;
	}

	/**
	 * Gets the current setting which overrides the number of bins used by generateHistogram.
	 * @return [0, infinity] such that 0 is treated as no override.
	 */
	public int getBinCountOverride() {
		return binCountOverride;
	}

	/**
	 * Sets the override to the default bin-count, which otherwise is derived
	 * from the bit depth of the image.
	 * @param binCountOverride next call to generateHistogram will use this
	 * 		  if != 0
	 */
	public void setBinCountOverride(int binCountOverride) {
		this.binCountOverride = binCountOverride;
	}

	/**
	 * Generates a new Histogram.
	 * @return an instance of a javax.media.jai.Histogram object.
	 * @throws ApplicationException if an error occurs while generating the histogram.
	 */
	public Histogram generateHistogram() throws ApplicationException
	{
		GuiService gs = (GuiService)Application.getUtilities().getModuleManager().getModule("gui");
		// The wait state is set here and cleared just before the normal return.
		gs.setGuiWait(true);
		
		if(source == null) throw new ApplicationException("Error 160: Source parameter was not initialized.  Can not generate Histogram.");
		
		Histogram 	histo 	= null;
		ParameterBlock 	pb 	= null;
		RenderedOp 	histOp  = null;
		RenderedOp 	op 		= null; // source image, converted to 16-bit grayscale if it has several components
		
		source.getColorModel().getColorSpace().getType();
		int colorCount = source.getColorModel().getColorSpace().getNumComponents();
		
		pb = new ParameterBlock();
		pb.addSource(source);
		
		// Any image with more than one component is reduced to 16-bit grayscale. The histogram
		// then has one band, and its bins follow 16 bits, not the source depth.
		if (colorCount != 1)
		{
			bug.logMessage(this, "Converting to 16-bit gray-scale for histogram");
			// Create a 16bit grayscale image
			ColorSpace 	cs  = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ColorModel 	cm  = new ComponentColorModel (cs, new int[] {16},false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			pb.add(cm);
			ImageLayout layout  =  new ImageLayout();
			layout.setColorModel(cm);
		
			// The layout hint makes ColorConvert produce a USHORT raster matching cm instead of a
			// layout taken from the source.
			SampleModel sm = cm.createCompatibleSampleModel(source.getWidth(), source.getHeight());
			layout.setSampleModel(sm);
			op = JAI.create("ColorConvert", pb, new RenderingHints(JAI.KEY_IMAGE_LAYOUT,layout));
		}
		else if (colorCount == 1)
		{
			bug.logMessage(this, "Color conversion not required for histogram.");
			// Single-band images pass through a null op, so op is a RenderedOp in both branches.
			op = JAI.create("null", pb);
		}
		
		//Determine number of bins by highest pixel value
		int[] bits = op.getColorModel().getComponentSize();
		bug.logMessage(this, "bits[0] = "+bits[0]);
		// 2^bits gives 256 for 8-bit gray and 65536 for the converted image. It is the default bin
		// count and the exclusive upper bound, giving one bin per pixel value.
		double highestValue = Math.pow(2,bits[0]);
		bug.logMessage(this, "Highest value = "+highestValue);
		int bins = 0;
		if ( binCountOverride == 0)
		{
			bins = (int)highestValue;
		}
		else
		{
			bug.logMessage(this, "Over-riding number of bins, value now is " + binCountOverride);
			bins = binCountOverride;
		}
		int [] numBins = { bins };
		double [] minVal = { 0 };
		double [] maxVal = { highestValue };
		
		//Create and analyze the histogram
		pb = new ParameterBlock();
		pb.addSource(op);
		// A null ROI covers the whole image. The two 1s are the x and y sampling periods, so every
		// pixel is counted.
		pb.add(roi);
		pb.add(1);
		pb.add(1);
		pb.add(numBins);
		pb.add(minVal);
		pb.add(maxVal);
		histOp = JAI.create("histogram", pb, null);
		histo = (Histogram)histOp.getProperty("histogram");
		
		gs.setGuiWait(false);
		
		return histo;
	}
	
	/**
	 * Generates a new BufferedImage that is a graphical representation of the histogram.
	 * @param histo the histogram to display as a graph.
	 * @param width the width of the BufferedImage.
	 * @param height the height of the BufferedImage.
	 * @return an instance of a BufferedImage.
	 * @throws ApplicationException if an error occurs while creating the image.
	 */
	public BufferedImage generateBufferedImage(Histogram histo, int width, int height) throws ApplicationException
	{
		GuiService gs = (GuiService)Application.getUtilities().getModuleManager().getModule("gui");
		gs.setGuiWait(true);
		
		//Create output image and fill with transparent black.
		BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gc = (Graphics2D)outputImage.getGraphics();
		// Alpha 0 lets areas outside the bars show the wrapper's background.
		gc.setColor(new Color(0,0,0,0));
		gc.fillRect(0,0,outputImage.getWidth(),outputImage.getHeight());
		gc.setColor(Color.RED);
		gc.drawRect(0,0,outputImage.getWidth()-1, outputImage.getHeight()-1);
		
		//Setup parameters for drawing histogram
		int histLeftMargin = 6;
		int histBottomMargin = 6;
		int histWidth = outputImage.getWidth() - 2*histLeftMargin;
		// The extra 15 rows hold the 10-pixel gradient and its gap. A 300x150 image gives a
		// 288x123 plot area.
		int histHeight = outputImage.getHeight() - 2*histBottomMargin - 15;
	
		//Draw border around histogram
		gc.setColor(Color.RED);
		gc.drawRect(histLeftMargin-1,histBottomMargin-1,histWidth+2,histHeight+2);
		
		//Determine the range of the histogram
		int binFirst = 0;
		int binLast = histo.getNumBins(0) - 1;
		if(ignoreEndsOfHistogram)
		{
			//For small histograms ignore first and last column so that
			//binSize of 0 or very high is not scaled.
			if(binLast <= 256)
			{
				binFirst += 1;
				binLast -= 1;
			}
			else
			{
				//For larger histograms ignore a proportional number of bins at each end.
				int bins = (int)Math.ceil((binLast) / 120d);
				binFirst += bins;
				binLast -= bins;
			}
		}
		
		//Determine a scale value for drawing histogram.
		double maxCount = -1;
		for(int i=binFirst; i<=binLast; i++)
		{
			//Use max value of histogram as scale.
			double binSize = histo.getBinSize(0,i);
			if(binSize > maxCount) maxCount = binSize;
		}
		bug.logMessage(this, "num bins = " + (binLast - binFirst + 1));
		bug.logMessage(this, "maxCount = " + maxCount);
		//Compute logrithm base 10 if specified.
		if(logrithmicScale) maxCount = Math.log10(maxCount);
		
		//Horizontal pixels per bin and vertical pixels per count
		double pixelsPerBin = (double)histWidth / (double)(binLast-binFirst+1);
		// histHeight-1 keeps the tallest white bar one row short of the plot height, leaving room
		// for the black cap above it.
		double pixelsPerCount = ((double)histHeight-1) / maxCount;
		
		//Print out histogram
		gc.setColor(Color.BLACK);
		// Order matters: drawing white first would let the taller black lines cover the white bars
		// entirely.
		for(int i=binFirst; i<=binLast; i++)
		{
			int binSize = histo.getBinSize(0,i);
			int linePos = histLeftMargin + (int)Math.round(pixelsPerBin*(double)(i-binFirst));
			gc.drawLine(linePos, histBottomMargin + histHeight - (int)Math.round((logrithmicScale ? Math.log10(binSize) : binSize) * pixelsPerCount) - 1, linePos, histBottomMargin + histHeight); // one pixel taller than the white bar, forming its outline
		}
		gc.setColor(Color.WHITE);
		for(int i=binFirst; i<=binLast; i++)
		{
			int binSize = histo.getBinSize(0,i);
			int linePos = histLeftMargin + (int)Math.round(pixelsPerBin*(double)(i-binFirst));
			gc.drawLine( linePos, histBottomMargin + histHeight - (int)Math.round((logrithmicScale ? Math.log10(binSize) : binSize) * pixelsPerCount), linePos, histBottomMargin + histHeight);
		}
		
		//Add gradient scale along bottom of histogram
		int gradTopLft = histLeftMargin;
		int gradTopTop = histBottomMargin + histHeight + 5;
		int gradWidth = histWidth;
		int gradHeight = 10;
		gc.setColor(Color.RED);
		gc.drawRect(gradTopLft-1,gradTopTop-1,gradWidth+2,gradHeight+2);
		for(int i=0; i<gradWidth; i++)
		{
			// Shade runs from 0 to just under 255 across the width. At 288 px the last column is
			// 254.
			int shade = (int)(255d*i / gradWidth);
			gc.setColor(new Color(shade,shade,shade));
			gc.drawLine(gradTopLft + i,gradTopTop,gradTopLft + i,gradTopTop + gradHeight);
		}
		
		gs.setGuiWait(false);
		
		return outputImage;
	}
	
	/**
	 * Generates a new BufferedImage that is a graphical representation of the histogram.
	 * @param width the width of the BufferedImage.
	 * @param height the height of the BufferedImage.
	 * @return an instance of a BufferedImage.
	 * @throws ApplicationException if an error occurs while creating the image.
	 */
	public BufferedImage generateBufferedImage(int width, int height) throws ApplicationException
	{
		return generateBufferedImage(generateHistogram(), width, height);
	}
	
	/**
	 * Wraps a BufferedImage generated by this class into a JComponent to aid in display within a Lisa package.
	 * @param histo an image of a histogram.
	 * @return a HistogramWrapper object as a displayable JComponent.
	 * @throws ApplicationException if an error occurs while creating the output.
	 */
	public HistogramWrapper generateWrapper(BufferedImage histo) throws ApplicationException
	{
		return new HistogramWrapper(histo);
	}
	
	/**
	 * Wraps a BufferedImage generated by this class into a JComponent to aid in display within a Lisa package.
	 * @param width the width of the BufferedImage.
	 * @param height the height of the BufferedImage.
	 * @return a HistogramWrapper object as a displayable JComponent.
	 * @throws ApplicationException if an error occurs while generating the histogram.
	 */
	public HistogramWrapper generateWrapper(int width, int height) throws ApplicationException
	{
		return generateWrapper(generateBufferedImage(width, height));
	}
	
	/**
	 * This class is used to wrap histogram images generated by the HistogramGenerator
	 * into a displayable JComponent.
	 */
	public class HistogramWrapper extends JComponent
	{
		private BufferedImage histogramImage;
		
		/**
		 * Creates a new HistogramWrapper with the specified image.
		 * @param histogramImage the image to display.
		 */
		public HistogramWrapper(BufferedImage histogramImage)
		{
			super();
			this.histogramImage = histogramImage;
			Dimension size = new Dimension(histogramImage.getWidth(), histogramImage.getHeight());
			this.setPreferredSize(size);
			this.setMinimumSize(size);
			this.setMinimumSize(size);
		}
		
		/**
		 * Paints this component using the histogram image.
		 * @param g the Graphics Object.
		 */
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D gc = (Graphics2D)g;
			// Drawn at natural size at the origin. The constructor sizes the component to the
			// image.
			gc.drawImage(histogramImage,0,0,getBackground(),null);
		}
		
		/**
		 * Updates this components histogram with a new image generated by the given 
		 * HistogramGenerator.  This method allows for the HistogramWrapper to change 
		 * and display data which may be generated by different source images.  The 
		 * new image will be created with the same width and size as the current image.
		 * @param hg a new HistogramGenerator object.
		 * @throws ApplicationException if an error occurs while generating the new image.
		 */
		public void updateImage(HistogramGenerator hg) throws ApplicationException
		{
			// Keeps the current image size. hg may be a different generator, with a different
			// source, from the one that made the first image.
			this.histogramImage = hg.generateBufferedImage(histogramImage.getWidth(), histogramImage.getHeight());
			repaint();
		}
		
		/**
		 * Updates this components histogram with an image of the passed histogram data,
		 * drawn by the given HistogramGenerator.
		 * @param hg the HistogramGenerator used to draw the image.
		 * @param histo a histogram to display.
		 * @throws ApplicationException if an error occurs while generating the new image.
		 */
		public void updateImage(HistogramGenerator hg, Histogram histo) throws ApplicationException
		{
			this.histogramImage = hg.generateBufferedImage(histo, histogramImage.getWidth(), histogramImage.getHeight());
			repaint();
		}
	}
}
