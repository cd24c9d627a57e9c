package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Utility class for use by treatments that use transfer functions to scale their
 * pixel data.  This class provides a simple method for producing a 
 * BufferedImage representation of the transfer function for display.
 * <p>
 * To use this class, create an instance of the class and then call one
 * of the <code>generateBufferedImage(int, int)</code> or 
 * <code>generateWrapper</code> 
 * methods.  These methods obtain a transfer
 * function for a particular input value, generate a report image including
 * the transfer function, a grey scale bar on the x axis, and a frame
 * to delineate the defined area which is then returned. The difference between the two routines is that one returns an image
 * and the other a JComponent that is ready for display. 
 */

public abstract class TransferFunctionGenerator {
	
	//the application debugger
    private DebuggerService bug;	
	
	/** 
	 * Creates a transfer function generator.
	 */
	public TransferFunctionGenerator() {
       try {
           bug = (DebuggerService) Application.getUtilities()
		.getModuleManager().getModule("debugger");
       }
       catch (ApplicationException ae) {
           // Without the debugger module the generator cannot be set up, so the application is
           // asked to shut down rather than continue.
           Application.getInstance().requestApplicationShutdown(ae);
       }												      
	}
	
	

	/**
	 * Returns the value of the transfer function at a normalized input value.
	 * <p>
	 * The internal routine calls this routine for each point along the 
	 * x-axis using the normalized value (x / func-width) as the 
	 * <code>inputValue</code>.  The function return value is the
	 * y value of the transfer function at that point. 
	 * <p>
	 * The method will only be called for abscissa values in the range 0.0 to
	 * 1.0.
	 * @param inputValue is the normalized input value of the transfer function
	 * @return the normalized output value for the transfer function
	 */
	public abstract double getValue(double inputValue);
	
	
	/**
	 * Generates a transfer function image of the transfer function as defined
     * by the subclass.
	 * <p>
	 * The area image drawn by the routine is drawn with no background color 
	 * (clear) and a frame with a red border.
	 * The input values are distributed along the x-axis left to right.
	 * The output values are distributed between the bottom and top of
	 * the plotting area.
	 * A grey scale bar is then drawn underneath the x-axis.
     * <p>
	 * @param imageWidth is the width of the image to be returned
	 * @param imageHeight is the height of the image to be returned
	 * @throws ApplicationException if an error occurs
	 */
	public BufferedImage generateBufferedImage(int imageWidth, int imageHeight) throws ApplicationException {
        // set up gui wait cursor
        GuiService gmgr = (GuiService) Application
						.getUtilities().getModuleManager().getModule("gui");
                                        gmgr.setGuiWait(true);
		final BufferedImage transferFunctionImage =
			new BufferedImage(imageWidth,
					  imageHeight,
					  BufferedImage.TYPE_INT_ARGB);
	  Graphics2D g2 = (Graphics2D)transferFunctionImage.getGraphics();

      g2.setColor(new Color(0, 0, 0, 0));
	  g2.fillRect(0, 0, 
		      transferFunctionImage.getWidth(), 
		      transferFunctionImage.getHeight());
	  //draw a 1 point wide rectangle about the entire image - basically
	  //draw a red border
	  g2.setColor(Color.RED);
	  g2.drawRect(0, 0,
		      transferFunctionImage.getWidth()-1, 
		      transferFunctionImage.getHeight()-1);

	  int xOffset = 6;
	  int yOffset = 6;
	  //inset the plot from the border
	  //the bottom 15 pixels are reserved for the grey scale bar
	  int width = transferFunctionImage.getWidth()-2*xOffset;
	  // For a 200x120 image the plot area is 188x93. The frame goes at (5,5), 190x95, and below it
	  // there are 15 rows for the gap and the grey bar.
	  int height = transferFunctionImage.getHeight()-2*yOffset-15;
	  //draw a red border
	  g2.setColor(Color.RED);
	  g2.drawRect(xOffset-1, yOffset-1, 
		      width+2, 
		      height+2);
	  
	  //create our function result
	  double widthNormalization = width;
	   // Height minus 1 maps output 1.0 to the top plot row and 0.0 to the bottom. With height 93:
	   // 0.0 goes to row 99 and 1.0 to row 7.
	   double heightNormalization = height-1;

  	  //calculate the value of the transfer function at every point
	  //along the abscissa
	  double y = getValue(0f); 
	  int x0 = xOffset;
	  int y0 = yOffset + height-(int)Math.round(y*heightNormalization);
	  
	  int x1;
	  int y1;
	  
	   // x stays below width, so the input runs from 0 up to (width-1)/width and never reaches
	   // 1.0. Outputs outside 0.0 to 1.0 are drawn outside the frame.
	   for(int x = 1; x < width; x++){
	      //remember the previous point
	      x1 = x0;
	      y1 = y0;
	      
	      //calculate the next position -- 
	      x0 = xOffset + x;
	      y = getValue(x/widthNormalization);
	      //draw a 2 point wide line, black above white
	      //the y value in BufferedImage is 0 at the top
	      y0 = yOffset + height - (int)Math.round(y*heightNormalization);	      
	      g2.setColor(Color.BLACK);
	      // The black copy one row above the white one keeps the curve visible on both light and
	      // dark backgrounds.
	      g2.drawLine(x1, y1-1, x0, y0-1);
	      g2.setColor(Color.WHITE);
	      g2.drawLine(x1, y1, x0, y0);
	    }

	    //now lets draw the value into a grey scale bar for 
	    //reference against the above transfer function
	    int shift = 5;
	    x0 = xOffset;
	    // The bar starts 5 rows below the plot. With the numbers above it covers rows 104 to 114,
	    // inside the 120-row image.
	    y0 = yOffset + height + shift;
	    height= 10;

	    //draw a red border about the entire area
	    g2.setColor(Color.RED);
	    g2.drawRect(x0-1, y0-1, width+2, height+2);
	     
	    //draw each x axis value as a grey line
	    for(int xi = 0; xi < width; xi++) {
	      // xi is always less than width, so the grey level runs from 0 up to at most 254.
	      int c = (int)(255.0 * xi/width);
	      Color color = new Color(c, c, c);
	      // x0+xi -- 1 wide points
	      g2.setColor(color);
	      g2.drawLine(x0+xi, y0, x0+xi, y0+height);
	    }
	    g2.dispose();
          gmgr.setGuiWait(false);
		  return transferFunctionImage;
	}
	
	
	/**
	 * Generates a transfer function image wrapper of the transfer function 
     * as defined
     * by the subclass.
     * @param transferFunctionImage is the image to wrap
	 * @throws ApplicationException if an error occurs
	 */
	public TransferFunctionWrapper generateWrapper(BufferedImage 
                                        transferFunctionImage) 
                                        throws ApplicationException {
       return new TransferFunctionWrapper(transferFunctionImage);
	}
	
	
	
	/**
	 * Generates a transfer function image wrapper of the transfer function 
     * as defined
     * by the subclass.
     * This method creates the <code>BufferedImage</code> with
     * the given dimensions and then wraps it in a JComponent
     * and returns it for placement on a panel.
	 * @throws ApplicationException if an error occurs
	 */
	public TransferFunctionWrapper generateWrapper(int imageWidth, 
                                                        int imageHeight) 
                                        throws ApplicationException {
       return generateWrapper(generateBufferedImage(imageWidth, imageHeight));
	}
	
	
	
	/**
	 * Wrapper class for use with a transfer function image.
	 * <p>
	 * It provides a method, <code>updateImage</code>, that allow the user
     * to change
	 * the image data on the fly.  A program wishing to use this class and
	 * change the image data on a particular call should hold a reference
	 * to its transfer function image generator.
	 */
	public class TransferFunctionWrapper extends JComponent {
       private BufferedImage transferFunctionImage;
   
       /**
        * Creates a transfer function wrapper for a JComponent
        * @param transferFunctionImage is the bufferedImage of transfer function
        */
       public TransferFunctionWrapper(BufferedImage transferFunctionImage) {
          super();
          this.transferFunctionImage = transferFunctionImage;
          final Dimension d = new Dimension(transferFunctionImage.getWidth(),
   				 transferFunctionImage.getHeight());
          // Equal preferred, minimum and maximum sizes keep layouts from resizing the component
          // away from the image size.
          this.setPreferredSize(d);
          this.setMinimumSize(d);
          this.setMaximumSize(d);
       }

       /**
        * Draws the transfer function image.
        * <p>
        * @param g the graphics context for the image
        */
       protected void paintComponent(Graphics g) {
          // Transparent pixels of the image are filled with the component background colour when
          // drawn.
          super.paintComponent(g);
          ((Graphics2D)g).drawImage(transferFunctionImage, 0, 0, getBackground(), null);
       }
      
       /**
        * Updates the image with new data from its generator and repaints the 
        * wrapper.
        * <p>
        * @param transferFunctionGenerator the new image generator
        */
       public void updateImage(TransferFunctionGenerator transferFunctionGenerator) throws ApplicationException {
          // The new image is drawn at the current size, so the fixed component size set in the
          // constructor still matches.
          transferFunctionImage = transferFunctionGenerator.
                generateBufferedImage(transferFunctionImage.getWidth(),
                                            transferFunctionImage.getHeight());
          this.repaint();
       }
    }
    

}
