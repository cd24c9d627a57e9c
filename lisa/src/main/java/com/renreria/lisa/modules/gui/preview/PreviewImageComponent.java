package com.renreria.lisa.modules.gui.preview;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.MediaItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Custom component to paint preview image.
 * <br><br>
 * Call setImage to change the image to displayed as the preview.
 * <br><br>
 */

public class PreviewImageComponent 
extends Component {
	
    /** Color of the image background */
    private static final Color IMAGE_BACKGROUND_COLOR = new Color(80,80,80);

    /** Current image used for the Preview; */
    private MediaItem media = null;

    /**
     * Get the media item data
     * @return the media item data 
     */
	public MediaItem getImage() {
		return media;
	}

    /**
     * Set the media item data
     * @param media the item
     */
	public void setImage(MediaItem media) {
		this.media = media;
	}

	/**
	 * Returns the component's preferred size.
	 *
	 * @return the component's preferred size.
	 */
	@Override public Dimension getPreferredSize() {
		// The preferred size follows the media's own pixel size. With no media, or after a failure
		// has requested shutdown, it falls back to 10 by 10.
		if (media != null) {
			try {
				return new Dimension (media.getMediaWidth(), 
						media.getMediaHeight());
			}
			catch (ApplicationException aex) {
				Application.getInstance().requestApplicationShutdown(aex);
			}
		}
		return new Dimension (10,10);
	}	    

	public void paint (Graphics graphics) {
		Graphics2D g2d = (Graphics2D)graphics;

		// The background is filled before the null check, so a component with no media still
		// paints solid gray.
		g2d.setColor(IMAGE_BACKGROUND_COLOR);
		g2d.fillRect(0,0,getWidth(),getHeight());
		if (media == null) {
			return;
		}

		int maxWidth = getWidth();
		int maxHeight = getHeight();
 
		BufferedImage image = null;
		try {
			// The flushed state is read before the frame is fetched. Media that was flushed is
			// flushed again afterwards, so painting leaves it in the state it had.
			boolean flushMedia = media.isMediaFlushed();
			image =	media.getMediaFrame(media.getCurrentFrame(),maxWidth, maxHeight);
			if (flushMedia) {
				media.flushMedia();
			}
		}
		catch (ApplicationException ex) {
		    Application.getInstance().requestApplicationShutdown(ex);
		    return;
		}

		int w = image.getWidth();
		int h = image.getHeight();

		// Centres the frame. Example: a 400x300 component and a 200x100 frame give an origin of
		// (100,100).
		graphics.drawImage(image,(maxWidth-w)/2,(maxHeight-h)/2,w,h,null);
	} /* public void paint (Graphics graphics) */

    
} /* public class PreviewImageComponent  extends Component */
