/*
 * Swing component that paints one frame of a media item, either as a scaled thumbnail or as a
 * frame rendered to fit the panel or at a fixed scale. Every paint regenerates the image through
 * generateBufferedImageToFit, then places it by the justification constants and optionally draws a
 * border, a debug cross and a selection checkmark. setMediaSourceWrapper swaps the source and
 * forces an immediate repaint. Drag and drop goes through a TransferHandler bound to the
 * dragAndDropIndex bean property, whose setter stores the index and then runs the registered
 * handler.
 */
package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.Debug;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class ImageDisplayPanel extends JComponent {

    /**
     * Size requested from the thumbnail before it is rescaled to the panel.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(256, 256);

	/**
	 * Only WEST and CENTER are tested horizontally and NORTH and CENTER vertically; any other
	 * value places the image against the opposite edge.
	 */
	public static final int NORTH = 1;
	public static final int SOUTH = 2;
	public static final int EAST = 3;
	public static final int WEST = 4;
	public static final int CENTER = 5;

	private static final Color BORDER_COLOR = Color.BLUE;
    public static final Color CHECKMARK_FILL_COLOR = Color.GREEN;
    public static final Color CHECKMARK_OUTLINE_COLOR = Color.BLACK;
	
	/**
	 * Panel size at the last paint; -1 means none is recorded, and setMediaSourceWrapper resets
	 * both to -1.
	 */
	private int previousWidth=-1, previousHeight=-1;

	/**
	 * Frame drawn by the last paint; null when there is no media source, in which case only the
	 * background is painted.
	 */
	public BufferedImage bufferedImage=null;
    // Maintain the state of treatments
	boolean sharpenWasOn=false, usmWasOn=false, despeckleWasOn=false, edgeWasOn=false, lsWasOn=false, llsWasOn=false, autoCropWasOn=false, equalizationWasOn=false;
    boolean sharpenWasOnPre=false, usmWasOnPre=false, despeckleWasOnPre=false, edgeWasOnPre=false, lsWasOnPre=false, llsWasOnPre=false, autoCropWasOnPre=false, equalizationWasOnPre=false;
	  
	private MediaSourceWrapper mediaSourceWrapper;
	
	private boolean selected;
	private boolean debug;
	private int horizonalJustification = CENTER;
	private int verticalJustification = CENTER;
	private boolean drawOutsideBorder = true;
    /**
     * Written by the TransferHandler on a drop through setDragAndDropIndex.
     */
    private Integer dragAndDropIndex;
    private Runnable dragAndDropHandler = null;
    private boolean useThumbnailInsteadOfFullImage = false;
    /**
     * Serves both as the frame scale in fixed-scale mode and as the border stroke width.
     */
    private float scaleValue = 0.8f;
    /**
     * A non-zero scrollHeight switches generation to fixed-scale mode and centres the checkmark in
     * the scroll area instead of the image.
     */
    private int scrollWidth = 0;
    private int scrollHeight = 0;
    /**
     * Passed inverted to enableSlowTreatments, so false lets slow treatments run.
     */
    private boolean disableSlowTreatments = false;

    /**
     * TransferHandler with a property name reads and writes that bean property, which is why
     * getDragAndDropIndex and setDragAndDropIndex exist.
     */
    public ImageDisplayPanel() {
        //for DnD to work, we need setTransferHandler to be set on this panel.
        setTransferHandler(new TransferHandler("dragAndDropIndex"));
    }

    public void paintComponent(Graphics graphics) {
        Debug.write("ImageDisplay Panel - at top of paintComponent.");
		Graphics2D g2d = (Graphics2D) graphics;
		//makes the drawing look good
		RenderingHints rh = new RenderingHints(null);
		rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(rh);
                
		int width = getWidth();
		int height = getHeight();
		
        //clear background
        g2d.setColor(getBackground());
        g2d.fillRect(0, 0, width, height);
        
        if(debug) {
        	g2d.setStroke(new BasicStroke(1f));
        	g2d.setColor(Color.GREEN);
        	g2d.drawRect(0, 0, width-1, height-1);
        	g2d.drawLine(0, 0, width-1, height-1);
        	g2d.drawLine(0, height-1, width-1, 0);
        }
        
        // If generation throws, shutdown is requested and painting continues with whatever
        // bufferedImage already held.
        try {
            Debug.write("ImageDisplay Panel - calling generateBufferedImageToFit from paintComponent");
			generateBufferedImageToFit(width, height);
		} catch (ApplicationException e) {
            Application.getInstance().requestApplicationShutdown(e);
		}
		
		previousWidth = width; previousHeight = height;

        if (bufferedImage != null) {
            //get the width and height of the panel
			width = getWidth();
			height = getHeight();
			//get the top left corner of where the image should be painted
			int x, y;
			// For a 400 px panel and a 300 px image, CENTER gives x = 50, EAST gives 400 - 300 - 1
			// = 99 and WEST gives 1; the one-pixel inset at the edges leaves room for the border
			// drawn at x - 1.
			if(horizonalJustification == WEST) {
				x = 1;
			}else if(horizonalJustification == CENTER) {
				x = (width - bufferedImage.getWidth()) / 2;
			}else{
				x = width - bufferedImage.getWidth() - 1;
			}
			if(verticalJustification == NORTH) {
				y = 1;
			}else if(verticalJustification == CENTER) {
				y = (height - bufferedImage.getHeight()) / 2;
			}else{
				y = height - bufferedImage.getHeight() - 1;
			}
			//now paint
            Debug.write("ImageDisplayPanel - calling g2d.drawImage from paintComponent ...");
			g2d.drawImage(bufferedImage, x, y, null);
			if(drawOutsideBorder) {
				g2d.setStroke(new BasicStroke(scaleValue));
				g2d.setColor(BORDER_COLOR);
				// Outlines one pixel outside the image on every side, so it never covers image
				// pixels.
				g2d.drawRect(x-1, y-1, bufferedImage.getWidth()+1, bufferedImage.getHeight()+1);
			}
        
            //draw the checkmark if we're supposed to
            if(selected) {
                //calculate size of the image
                int size = 80;

                int scrollWidthCurrent = 0;
                int scrollHeightCurrent = 0;

                // With size 80 and a 300 px wide image, the checkmark's left edge lands (300 - 80)
                // / 2 = 110 px right of the image's left edge.
                if(scrollHeight != 0) { // assumes scrollHeight and scrollWidth are always set together
                    scrollWidthCurrent = scrollWidth;
                    scrollHeightCurrent = scrollHeight;
                    x = x + (scrollWidthCurrent - size) / 2;
                    y = y + (scrollHeightCurrent - size) / 2;
                } else {
                    x = x + (bufferedImage.getWidth() - size) / 2;
                    y = y + (bufferedImage.getHeight() - size) / 2;
                }

                //do the drawing
                int tailSize = (int) Math.round(size * 0.3);
                int sideMargin = (int) Math.round(size * 0.4);
                // For size 80, tailSize is 24 and sideMargin 32, giving points (0,40), (32,80),
                // (80,0) and (32,56) relative to x and y: left tip, bottom point, top right tip
                // and the inner notch that forms the tick's thickness.
                Polygon p = new Polygon();
                p.addPoint(x + 0, y + (size / 2));
                p.addPoint(x + sideMargin, y + size);
                p.addPoint(x + size, y + 0);
                p.addPoint(x + sideMargin, y + size - tailSize);

                g2d.setColor(CHECKMARK_FILL_COLOR);
                g2d.setStroke(new BasicStroke(1f));
                g2d.fillPolygon(p);
                g2d.setColor(CHECKMARK_OUTLINE_COLOR);
                g2d.setStroke(new BasicStroke(1f));
                g2d.drawPolygon(p);
            }
        }
        Debug.write("ImageDisplay Panel - end of paintComponent.");
    }
    
    public MediaSourceWrapper getMediaSourceWrapper() {
    	return mediaSourceWrapper;
    }
    
    public void setMediaSourceWrapper(MediaSourceWrapper mediaSourceWrapper) {
        this.mediaSourceWrapper = mediaSourceWrapper;
		this.previousHeight = -1;
		this.previousWidth = -1;
        Debug.write("ImageDisplay Panel - setMediaSourceWrapper called, now calling repaint...");
		repaint();
        // Besides the queued repaint, paints at once through the current Graphics; getGraphics
        // returns null while the component is not displayable, so that step is skipped then.
        if (this.getGraphics() != null) {
            this.update(this.getGraphics());
        }
    }
    
    private void generateBufferedImageToFit(int width, int height) throws ApplicationException {
        Debug.write("ImageDisplay Panel - start of generateBufferedImageToFit.");
    	if(mediaSourceWrapper == null) {
    		bufferedImage = null;
    		return;
    	}

    	MediaItem mediaItem = mediaSourceWrapper.getMedia();
    	// The cast happens before the thumbnail check, so a media item that is not an ImageWrapper
    	// fails in either mode.
    	ImageWrapper imageWrapper = (ImageWrapper) mediaItem;

    	if (useThumbnailInsteadOfFullImage == true) {
            Debug.write("ImageDisplay Panel - use Thumbnail.");
			Icon icon = mediaItem.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
			int imgWidth = icon.getIconWidth();
			int imgHeight = icon.getIconHeight();

			BufferedImage buffered = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
			icon.paintIcon(null, buffered.getGraphics(), 0, 0);

			float scaleIcon = 0;
			//find scale
			if(imgWidth*height < width*imgHeight) {
				scaleIcon = (float)height/imgHeight;
			}else{
				scaleIcon = (float)width/imgWidth;
			}

			ParameterBlock pbScale = new ParameterBlock();
			pbScale.addSource(buffered);
			pbScale.add(scaleIcon); //xScale
			pbScale.add(scaleIcon); //yScale
			pbScale.add(0.0f); //xTrans
			pbScale.add(0.0f); //yTrans
			// Bilinear interpolation with 8 bits of subsample precision.
			pbScale.add(new InterpolationBilinear(8));
			bufferedImage = JAI.create("scale", pbScale).getAsBufferedImage();

    	} else {

                imageWrapper.enableSlowTreatments(disableSlowTreatments == false); // on/off switch passed in from caller
                // Clears the wrapper's dirty flag before each generated frame so later changes can
                // set it again.
                imageWrapper.setDirtyFlag(false);   // reset this for each image generated.

                Debug.write("ImageDisplay Panel - getting buffered image from media item in generateBufferedImageToFit...");

                // Fixed-scale mode renders at scaleValue regardless of panel size; otherwise the
                // frame is rendered to fit width and height.
                if(scrollHeight != 0) { // if scrollHeight is set, width will be set too.
                    Debug.write("ImageDisplay Panel - use Scale value: " + scaleValue);
                    bufferedImage = mediaItem.getMediaFrame(mediaItem.getCurrentFrame(), scaleValue);
                } else {
                    Debug.write("ImageDisplay Panel - use width & height:" + width + ", " + height);
                    bufferedImage = mediaItem.getMediaFrame(mediaItem.getCurrentFrame(), width, height);
                }
    	}
    }

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getHorizonalJustification() {
		return horizonalJustification;
	}

	public void setHorizonalJustification(int horizonalJustification) {
		this.horizonalJustification = horizonalJustification;
	}

	public int getVerticalJustification() {
		return verticalJustification;
	}

	public void setVerticalJustification(int verticalJustification) {
		this.verticalJustification = verticalJustification;
	}

	public boolean isDrawOutsideBorder() {
		return drawOutsideBorder;
	}

	public void setDrawOutsideBorder(boolean drawOutsideBorder) {
		this.drawOutsideBorder = drawOutsideBorder;
	}

    public void setDragAndDropIndex(Integer index) {
        dragAndDropIndex = index;
        // The index is stored before the handler runs so the handler can read it through
        // getDragAndDropIndex.
        System.out.println("Drag and drop for ImageDisplayPanel triggered, index = " + index);
        if (dragAndDropHandler != null)
            dragAndDropHandler.run();
    }

    public Integer getDragAndDropIndex() {
        return dragAndDropIndex;
    }

    public Runnable getDragAndDropHandler() {
        return dragAndDropHandler;
    }

    public void setDragAndDropHandler(Runnable handler) {
        dragAndDropHandler = handler;
    }

    public void useThumbnailInsteadOfFullImage(boolean useThumbnail) {
        useThumbnailInsteadOfFullImage = useThumbnail;
    }

    public void setScaleValue(float val){
        scaleValue = val;
    }
    
    public float getScaleValue() {
        return scaleValue;
    }

    public void setScrollWidth(int width){
        scrollWidth = width;
    }

    public void setScrollHeight(int height){
        scrollHeight = height;
    }

    /**
     * true turns slow treatments off for the next generated frame.
     */
    public void setSlowTreamtentsDisabled(boolean disable) {
        disableSlowTreatments = disable;
    }

    public boolean getSlowTreatmentsDisabled() {
        return disableSlowTreatments;
    }
}
