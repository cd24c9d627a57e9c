/*
 * Copies the source image into a new BufferedImage of a standard type and paints a 35x35 block of
 * maximum sample values near its bottom-left corner. The painted image is cached in outputCache
 * and fed to opEnable through a "null" node, both at setup and after every source switch or
 * change, while opResult passes the source through unchanged. The enabled flag plays no part in
 * these paths, and the treatment has no parameters, controls or reset behaviour.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * WhiteSquare draws a white square in the bottom-left corner of the image.
 */
public class WhiteSquare extends Treatment
	implements Serializable  {
	
	public WhiteSquare() {
		super() ;
	}

	/**
	 * opEnable is built on the painted copy whatever the enabled state.
	 */
	protected void initRenderedNode() throws ApplicationException {
		ParameterBlock pb;

		pb = new ParameterBlock() ;
		
		pb = new ParameterBlock();
		pb.addSource(getSourceRenderedOp());
		opResult = JAI.create("null", pb);

		ParameterBlock cpb = new ParameterBlock();
		// getAsBufferedImage renders the whole source into memory before painting.
		outputCache = AddSquare(getSourceRenderedOp().getAsBufferedImage()) ; 
		cpb.addSource(outputCache);
		opEnable = JAI.create("null", cpb);
	}

	protected void processSourceSwitch() throws ApplicationException {
			outputCache = AddSquare(getSourceRenderedOp().getAsBufferedImage()) ;
			opEnable.setSource(outputCache, 0);
	}

	protected void processSourceChange() throws ApplicationException {
		outputCache = AddSquare(getSourceRenderedOp().getAsBufferedImage()) ;
		opEnable.setSource(outputCache, 0);
	}

	/**
	 * Left empty, so opEnable keeps showing the painted image in both states.
	 */
	protected void processEnableChange() throws ApplicationException {
	}
	
	public String getLocalizedLabel() {
		return "White_Square" ;
	}
	
	public String getLocalizedTooltip() {
		return null ;
	}
		
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		
		return null ;
	}
	
	private void updateRenderedGraph(boolean updateNotification) throws ApplicationException {
		// Nothing to do.
	}
	
	protected void setGuiEnabled(boolean newState) throws ApplicationException {
		// No controls on gui
	}


	public RenderedOp getEditNode() throws ApplicationException {
		return null ;
	}

	public void resetToDefault(boolean undoable) throws ApplicationException {
	}


	public void copySettings(Operator source) throws ApplicationException {

		super.copySettings(source) ;

		if (source instanceof WhiteSquare) {
		}
	}
	
	/**
	 * Sets the inherited enabled field directly, without touching the graph.
	 */
	public void initData(boolean isEnabled) {
		this.enabled = isEnabled ;
	}
	
	/*
	 * Return the name for this object
	 */
	public String getName() {
		return("white.square") ;
	}
	
	/**
	 * Builds the output image band by band from the source raster, copying samples outside the
	 * square and writing the maximum value inside it.
	 */
	public BufferedImage AddSquare(BufferedImage BufferedImageSource)   {
		/*
		 * Initialisation 
		 */
		//Working Raster
		WritableRaster WorkingRaster;
		int WorkingType=BufferedImage.TYPE_BYTE_GRAY;
		//Work on a copy
		Raster myRaster=BufferedImageSource.getData();
		//Retrieve Parameters
		int nbBands=myRaster.getNumBands();
		int width=BufferedImageSource.getWidth();
		int height=BufferedImageSource.getHeight();
		int type=BufferedImageSource.getType();
		int sourceDataType=myRaster.getDataBuffer().getDataType();
	    //Type of the Raster
		int myType=BufferedImage.TYPE_BYTE_GRAY;
	    // Custom images get a standard type: 3 bands give 3BYTE_BGR, 4 give 4BYTE_ABGR, 1 byte
	    // band gives BYTE_GRAY, any other single band gives USHORT_GRAY, and any other band count
	    // gives 3BYTE_BGR.
	    if (type==BufferedImage.TYPE_CUSTOM){ 
	    	if (nbBands==3){ 
	    		myType=BufferedImage.TYPE_3BYTE_BGR;
	    	} else if (nbBands==4) {
	    		myType=BufferedImage.TYPE_4BYTE_ABGR;
	    	} else {
	    		if (nbBands==1){
	    			if (sourceDataType==DataBuffer.TYPE_BYTE){
	    				myType=BufferedImage.TYPE_BYTE_GRAY;
	    			} else if (sourceDataType==DataBuffer.TYPE_USHORT){
	    				myType=BufferedImage.TYPE_USHORT_GRAY;
	    			} else {
	    				myType=BufferedImage.TYPE_USHORT_GRAY;
	    			}
	    		} else {
	    		  myType=BufferedImage.TYPE_3BYTE_BGR;
	    		}
	    	}
	    } else {
	    	myType=type;
	    }
	    WorkingType=myType;
		//Create the corresponding WritableRaster
		BufferedImage bufferedImage = ((WorkingType==BufferedImage.TYPE_BYTE_INDEXED || WorkingType==BufferedImage.TYPE_BYTE_BINARY)
				&& BufferedImageSource.getColorModel() instanceof IndexColorModel)
				? new BufferedImage(width, height, WorkingType, (IndexColorModel) BufferedImageSource.getColorModel())
				: new BufferedImage(width, height, WorkingType);
		WorkingRaster = bufferedImage.getRaster();	
		
		
		int minBands;		
		// Only bands present in both rasters are written; a 2-band custom source maps to
		// 3BYTE_BGR, and its third band stays zero.
		minBands = Math.min(myRaster.getNumBands(),WorkingRaster.getNumBands());
		int sample;
		
		for (int j=0;j<height;j++) {
			for (int i=0;i<width;i++) {
				for (int k=0;k<minBands;k++) {
						// Rows height-42 to height-8 and columns 8 to 42, both inclusive, make
						// 35x35 pixels. On a 30-pixel-high image the rows run from -12 to 22, so
						// only rows 0 to 22 are painted.
						if ((j>=height-42)&&(j<=height-8)&&(i>=8)&&(i<=42)){ 
							// 65535 fills a 16-bit band; a byte band keeps the low 8 bits, 255, so
							// the block is at full value in both.
							sample=65535;
							WorkingRaster.setSample(i,j,k,sample);
						} else {
							sample=myRaster.getSample(i,j,k);
							if (sourceDataType==DataBuffer.TYPE_USHORT && WorkingRaster.getDataBuffer().getDataType()==DataBuffer.TYPE_BYTE){
								// Keeps the high byte when 16-bit data lands in a byte raster, as
								// with a 3-band 16-bit custom source: 40000 becomes 156.
								sample=sample>>8;
							}
							WorkingRaster.setSample(i,j,k,sample);				
						}
				}
			}
		}
		//Build the image 
	    ColorModel cm=bufferedImage.getColorModel();		
	    Hashtable properties = new Hashtable();
	    // Rewraps the same raster with its colour model and an empty property table.
	    bufferedImage = new BufferedImage(cm, WorkingRaster, false, properties);
		return bufferedImage;
	}	
}
