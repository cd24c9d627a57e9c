package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.image.Operator;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.DFTDescriptor;
import javax.media.jai.operator.IDFTDescriptor;
import javax.swing.JComponent;

/** A helper class to generate images of the 2D discrete fourier
 * transforms (DFTs) of an image.
 */
public class DiscreteFourierTransformGenerator {
	// ------------------------- static data -----------------------------------------
	private static DebuggerService bug;

	// ------------------------- member data -----------------------------------------
	private RenderedImage source = null;  // set to null so that we can make sure it is initialized before use

	// --------------------------- constructor -------------------------------------
	public DiscreteFourierTransformGenerator() {
		try {
			// bug is static but only assigned here. The static generateMagnitudeImage logs through
			// it, so an instance must have been constructed first.
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException ae) {
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}

	// --------------------------- get and set methods ----------------------
	/** Obtain a reference (do not clone) to the source image used for
	 * DFT generation
	 * @return the source image
	 */
	public RenderedImage getSource() {
		return source;
	}

	/** Set the source image to use for the DFT generation
	 * @param src the source image to use for generation, should be non-null
	 */
	public void setSource(RenderedImage src) {
		source = src;
	}

	// --------------------------- public methods ----------------------------------
	/**
	 * Method to generate the 2D DFT of the source image.
	 * @return the 2D DFT of the image as an image
	 * @throws ApplicationException an error occurred generating the image
	 */
	public PlanarImage generateDFT() throws ApplicationException {
		
		Application.getUtilities().setStatusMessage("Generating the Discrete Fourier Transform\n");
		bug.logMessage(this, "generateDFT");
		// setSource must be called with a non-null image before this method. generateIDFT also
		// reads source to pick its output type.
		if(source == null)
			throw new ApplicationException("Error 160: Source parameter was not initialized.  " +
					"Can not generate DFT.");

		// store the regular domain, negating every other pixel so the
		// spectrum is centered
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(source);
		// The image is converted to float first so that the sign flip below can hold negative
		// values. Unsigned integer types cannot.
		pb.add(DataBuffer.TYPE_FLOAT);
		BufferedImage srcNew = (JAI.create("format", pb)).getAsBufferedImage();
		WritableRaster data = srcNew.getRaster();
		for(int y = 0; y < srcNew.getHeight(); y++) {
			for(int x = 0; x < srcNew.getWidth(); x++) {
				for(int b = 0; b < data.getNumBands(); b++) {
					// Multiplying by (-1)^(x+y) moves zero frequency to the center of the
					// spectrum. For example, pixel (1,0) is negated and (1,1) is kept.
					if(((y + x) % 2) != 0)
						data.setSample(x, y, b, -data.getSample(x, y, b));
				}
			}
		}

		// now calculate the dft
		pb = new ParameterBlock();
		pb.addSource(srcNew);
		// Unitary scaling is used here and in generateIDFT, so a round trip keeps the original
		// amplitudes.
		pb.add(DFTDescriptor.SCALING_UNITARY);
		pb.add(DFTDescriptor.REAL_TO_COMPLEX);
		RenderedOp ans = JAI.create("dft", pb);
		ans.getRendering();
		Operator.forceRendering(ans);
		return ans;
	}

	/**
	 * Method to generate the 2D IDFT of the input DFT
	 * @param dft the DFT image to regenerate
	 * @return the inverse DFT as an image
	 */
	public BufferedImage generateIDFT(PlanarImage dft) {
		Application.getUtilities().setStatusMessage("Generating the Inverse Discrete Fourier Transform\n");
		// invert the dft
		ParameterBlock idft = new ParameterBlock();
		idft.addSource(dft);
		idft.add(IDFTDescriptor.SCALING_UNITARY);
		idft.add(IDFTDescriptor.COMPLEX_TO_REAL);
		RenderedOp ans = JAI.create("idft", idft);

		// undo the earlier regular domain transform to essentially undo the
		// F(-u), F(-v) transform
		Raster rawrast = ans.createInstance().getData();
		WritableRaster data = rawrast.createCompatibleWritableRaster();
		for(int y = 0; y < rawrast.getHeight(); y++) {
			for(int x = 0; x < rawrast.getWidth(); x++) {
				for(int b = 0; b < data.getNumBands(); b++) {
					// The same checkerboard sign is applied again. Since (-1)^2 = 1, this cancels
					// the flip done in generateDFT.
					if(((y + x) % 2) != 0)
						data.setSample(x, y, b, -rawrast.getSampleFloat(x, y, b));
					else
						data.setSample(x, y, b, rawrast.getSampleFloat(x, y, b));
				}
			}
		}

		// create an image from the data raster
		ColorModel cm = PlanarImage.createColorModel(data.getSampleModel());
		BufferedImage biSource = new BufferedImage(cm, data, false, null);

		// now convert it to the correct data type - same as the source image
		int dataType = source.getData().getDataBuffer().getDataType();
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(biSource);
		pb.add(dataType);

		// return the formatted data as a buffered image
		return (JAI.create("format", pb)).getAsBufferedImage();
	}

	/**
	 * Method to generate an image of the source modified with the inverse
	 * DFT.  The image will be scaled to fit the requested size.
	 * @param dft the DFT of the source image to use for generation
	 * @param pWidth the width for the image to be scaled to
	 * @param pHeight the height for the image to be scaled to
	 * @return the inverse DFT image of the source image as an image
	 */
	public BufferedImage generateIDFT(PlanarImage dft, int pWidth, int pHeight) {
		Application.getUtilities().setStatusMessage("Generating the Inverse Discrete Fourier Transform\n");
		BufferedImage idftSrc = generateIDFT(dft);
		// The x and y scales are independent so the result fills exactly pWidth by pHeight. The
		// aspect ratio may change: 256x128 scaled into 300x300 gives scales of about 1.17 and
		// 2.34.
		float xScale = ((float)pWidth / (float)idftSrc.getWidth());
		float yScale = ((float)pHeight / (float)idftSrc.getHeight());

		bug.logMessage(this, "generateMagnitudeImage: scale");
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(idftSrc);
		pb.add(xScale);
		pb.add(yScale);
		pb.add(0.0F);
		pb.add(0.0F);

		// now create the interpolation parameter
		Interpolation bilinear = new InterpolationBilinear();
		pb.add(bilinear);
		RenderedOp scaledImage = JAI.create("scale", pb);
		return scaledImage.createInstance().getAsBufferedImage();
	}

	/** Generate the magnitude of a specific DFT transform image.
	 * @param dft the DFT image
	 * @param pWidth the desired size (width) of the output
	 * @param pHeight the desired size (height) of the output
	 * @return a magnitude image of the 2D DFT
	 * @throws ApplicationException an error occurred generating the magnitude image
	 */
	public static BufferedImage generateMagnitudeImage(PlanarImage dft, int pWidth, int pHeight)
	throws ApplicationException {
		Application.getUtilities().setStatusMessage("Generating the DFT Magnitude plot.\n");
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage");
		bug.logMessage("DiscreteFourierTransformGenerator", "width = " + dft.getWidth() + ", height = " + dft.getHeight());
		float scale = 1.0F;
		// Cross-multiplying compares the aspect ratios without dividing and picks the smaller
		// scale so the whole image fits. For a 512x256 input in 400x400, 102400 is not greater
		// than 204800, so scale = 400/512 = 0.78125.
		if((pWidth * dft.getHeight()) > (pHeight * dft.getWidth()))
			scale = ((float)pHeight / (float)dft.getHeight());
		else
			scale = ((float)pWidth / (float)dft.getWidth());
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage: scale");
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(dft);
		pb.add(scale);
		pb.add(scale);
		pb.add(0.0F);
		pb.add(0.0F);

		// now create the interpolation parameter
		Interpolation bilinear = new InterpolationBilinear();
		pb.add(bilinear);
		RenderedOp scaledImage = JAI.create("scale", pb);
		Operator.forceRendering(scaledImage);
		bug.logMessage("DiscreteFourierTransformGenerator", "dftScaled width = " + scaledImage.getWidth() + ", dftScaled height = " + scaledImage.getHeight());
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage: computing the magnitude map");

		// Now compute the magnitude of the scaled DFT
		ParameterBlock pb2 = new ParameterBlock();
		pb2.addSource(scaledImage);
		RenderedOp dftMag = JAI.create("magnitude", pb2);

		// add one to the magnitude of the DFT to remove the NaN from later on if the min
		// value of the magnitude image is 0.
		ParameterBlock pb3 = new ParameterBlock();
		pb3.addSource(dftMag);
		pb3.add(new double[] {1.0});
		// Adding 1 keeps the log finite where the magnitude is 0. A zero magnitude then maps to
		// log(1) = 0.
		RenderedOp dftMagPlusOne = JAI.create("AddConst", pb3);

		// take the logarithm of the DFT magnitude
		ParameterBlock pb4 = new ParameterBlock();
		pb4.addSource(dftMagPlusOne);
		RenderedOp dftLog = JAI.create("log", pb4);

		// now find the extrema so the result can be rescaled to the byte range
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage: finding extrema");
		bug.logMessage("DiscreteFourierTransformGenerator", "dftLog width = " + dftLog.getWidth() + ", dftLog height = " + dftLog.getHeight());

		dftLog.getData().getDataBuffer().setElemFloat(0, 0.0F);
		ParameterBlock pb5 = new ParameterBlock();
		pb5.addSource(dftLog);
		PlanarImage dftLogMinMax = JAI.create("extrema", pb5);
		double[][] minMax = (double[][])dftLogMinMax.getProperty("extrema");

		// Only band 0 is read. minMax[0] holds the minimums and minMax[1] the maximums.
		double maxVal = minMax[1][0];
		double minVal = minMax[0][0];
		// (the undoes the change a few lines up)
		dftLog.getData().getDataBuffer().setElemFloat(0, (float)maxVal);

		// now scale the DFT
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage: rescaling");
		// This maps [minVal, maxVal] linearly onto [0, 255]. For example, with min 0 and max 10
		// the factor is 25.5 and the offset 0, so 5 becomes 127.5.
		RenderedOp dftRescale = JAI.create("rescale", dftLog, new double[]{255.0 / (maxVal - minVal)},
				new double[]{255.0 * minVal / (minVal - maxVal)});

		// now encode an image from the data to plot
		bug.logMessage("DiscreteFourierTransformGenerator", "generateMagnitudeImage: reformatting");
		ParameterBlock pb6 = new ParameterBlock();
		pb6.addSource(dftRescale);
		// Byte output is used for display.
		pb6.add(DataBuffer.TYPE_BYTE);

		RenderedOp dp = JAI.create("format", pb6);
		PlanarImage ri = dp.getRendering();
		return ri.getAsBufferedImage();
	}

	private static float[][] getCDF(int[] powers)
	throws ApplicationException {
		float[][] ans = new float[powers.length][];
		for(int j = 0; j < powers.length; j++) {
			float p = (float)Math.pow(2, (double)powers[j]);
			int noVals = (int)p;
			ans[j] = new float[noVals];
			for(int i = 0; i < noVals; i++) {
				ans[j][i] = (i + 1) / p;
			}
		}
		return ans;
	}

	/** Generate the magnitude of the current DFT transform image,
	 * scaling if necessary
	 * @param pWidth the desired width to scale to, should be greater than zero
	 * @param pHeight the desired height to scale to, should be greater than zero
	 * @return a <code>BufferedImage</code> of the magnitude plot, scaled, never null
	 * @throws ApplicationException an error occurred generating the image
	 */
	public BufferedImage generateMagnitudeImage(int pWidth, int pHeight)
	throws ApplicationException {
		return generateMagnitudeImage(generateDFT(), pWidth, pHeight);
	}

	/**
	 * Quick method for the GUI components extending this class to generate
	 * the respective wrapping primary component.
	 * @param dft input 2D DFT component to wrap
	 * @param pWidth desired width
	 * @param pHeight desired height
	 * @return a Swing component that wraps the input DFT, never null
	 */
	public DFTWrapper generateWrapper(PlanarImage dft, int pWidth, int pHeight)
	throws ApplicationException {
		float scale = ((float)pWidth / (float)dft.getWidth());
		// This uses the same fit rule as generateMagnitudeImage. For 512x256 in 400x400, the
		// wrapper becomes 400x200, with the sizes truncated to int.
		if((pWidth * dft.getHeight()) > (pHeight * dft.getWidth()))
			scale = ((float)pHeight / (float)dft.getHeight());
		int width = (int)(scale * dft.getWidth());
		int height = (int)(scale * dft.getHeight());
		return new DFTWrapper(dft, width, height);
	}

	// --------------------------- Inner classes -----------------------------------
	/**
	 * An inner class that encapsulates an 2D DFT window.
	 */
	public class DFTWrapper extends JComponent {
		// declare members
		private BufferedImage dftImage;
		private BufferedImage idftImage;

		// we store the dft so that it does not need to be recalculated for
		// each new size.
		private PlanarImage dft;

		/**
		 * Creates a DFTWrapper with an empty image set to a user
		 * selected size
		 * @param dft input DFT component to initialize the wrapper
		 * @param pWidth desired width for the wrapper component
		 * @param pHeight desired height for the wrapper component
		 */
		public DFTWrapper(PlanarImage dft, int pWidth, int pHeight) {
			// save the dft
			this.dft = dft;

			// insure we have the correct size
			Dimension d2D = new Dimension(pWidth, pHeight);
			// Setting preferred, maximum and minimum to the same size keeps layouts from resizing
			// the component.
			setPreferredSize(d2D);
			setMaximumSize(d2D);
			setMinimumSize(d2D);
		}

		/**
		 * Method that paints the DFT magnitude image.
		 * @param g a Graphics component used for writing
		 */
		protected void paintComponent(Graphics g) {
			// call parent method
			super.paintComponent(g);

			// get the rendering device
			Graphics2D gr = (Graphics2D)g;

			// now try to create an image
			try {
				// The magnitude image is built on the first paint at the current size. It is
				// reused on later paints, even after a resize, until update() runs.
				if(dftImage == null)
					dftImage = generateMagnitudeImage(dft, this.getWidth(), this.getHeight());
			} catch (ApplicationException ex) {
				Application.getUtilities().requestApplicationShutdown(ex);
			}

			// paint it
			gr.drawImage(dftImage, 0, 0, this.getBackground(), null);
		}

		/** Update the internal component with the magnitude image
		 * of the input DFT
		 * @param dft the input DFT image
		 */
		public void update(PlanarImage dft) {
			// update the dft
			this.dft = dft;
			// and the magnitude image
			try {
				// Unlike paintComponent, this always regenerates, using the component's current
				// size.
				dftImage = generateMagnitudeImage(this.dft, this.getWidth(), this.getHeight());
			} catch (ApplicationException ex) {
				Application.getUtilities().requestApplicationShutdown(ex);
			}
			// repaint
			repaint();
		}
	}
}
