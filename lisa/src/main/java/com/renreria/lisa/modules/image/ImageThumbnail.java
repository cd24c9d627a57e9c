package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.thumbnail.ThumbnailDAOModule;
import com.renreria.lisa.modules.data.thumbnail.ThumbnailEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Dimension;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
import java.lang.ref.WeakReference;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * @see Thumbnail
 * 
 */
public class ImageThumbnail implements Thumbnail, Serializable {

	public static final int COMPRESS_MODE_NONE = 0;

	public static final int COMPRESS_MODE_ALL = 1;

	public static final int COMPRESS_MODE_THRESHOLD = 2;

	/**
	 * Implement ZIP compression
	 */
	public final static int COMPRESS_TYPE_ZIP = 1;

	/**
	 * Implement RLE compression
	 */
	public final static int COMPRESS_TYPE_RLE = 2;

	/**
	 * Default size for normal thumbnail icon
	 */
	public static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	
	/**
	 * Default size for the Large thumbnail icon
	 */
	public static final Dimension LARGE_THUMBNAIL_SIZE = new Dimension(256, 256);
	
	/**
	 * Variable for saving only a weak reference to the Source Image
	 */
	private transient WeakReference<ImageWrapper> weakSourceImage = null;
	private ImageWrapper sourceImage = null;
	private Dimension currentCacheSize = new Dimension(0, 0);
	/**
	 * Limit in pixels (width times height of the fitted size), compared strictly at the cache
	 * check.
	 */
	private int maxCacheSize = 480000;
	private boolean compressed = false;
	private int compressionMode = COMPRESS_MODE_NONE;
	private int compressionThreshold = -1;
	private boolean preserveAspectRatio = true;
	/**
	 * Not transient, so the cached icon is serialized, while finalImage, opScale and largeIcon are
	 * rebuilt after deserialization.
	 */
	private ImageIcon icon = null; // cached icon
	private transient RenderedOp finalImage = null; // cached final image
	private transient RenderedOp opScale = null;
	/**
	 * Holds the size the caller asked for, not the fitted size, and only for icons that were
	 * cached.
	 */
	private Dimension lastRequestedSize = null;
	private transient ImageIcon largeIcon = null;
	
	/**
	 * The dirty flag 
	 */
	private transient boolean dirty;

	/**
	 * Constructor
	 */
	public ImageThumbnail() {
		DebuggerService debuggerService = null;
		try {
			debuggerService = (DebuggerService) Application.getUtilities()
			.getModuleManager().getModule("debugger");
			debuggerService.logMessage(
					"ImageThumbnail", 
					"ImageThumbnail constructor called, setting dirty flag to true");
		}catch (ApplicationException ae) {
			// Shutdown is only requested; construction continues and the dirty flag is still set.
			Application.getInstance().requestApplicationShutdown(ae);
		}

		// Starts dirty, so the first getThumbnailIcon call always renders instead of trusting the
		// empty cache.
		dirty = true;
	}
	
	// ~~ Methods
	// ..........................................................................

	public void setSourceImage(ImageWrapper image) {
		// de-register ourselves as a listener
		if (getSourceImage() != null) {
			// Unregister from the old source first, so its change events no longer mark this
			// thumbnail dirty.
			getSourceImage().removeMediaItemChangeListener(this);
		}
		if (image != null) {
			// keep a weak reference to the source image
			this.weakSourceImage = new WeakReference<ImageWrapper>(image);
			// register ourselves as a listener
			image.addMediaItemChangeListener(this);
		} else {
			this.weakSourceImage = null;
		}

		// Only the weak reference holds the source; this field stays null.
		this.sourceImage = null;
	}

	public ImageWrapper getSourceImage() {
		// The weak reference is transient, so this is null after deserialization, and also once
		// the image has been collected.
		if (weakSourceImage == null) {
			return null;
		}
		return weakSourceImage.get();
	}

	public Dimension getCurrentCacheSize() {
		return currentCacheSize;
	}

	public void setCurrentCacheSize(Dimension dimension) {
		currentCacheSize = dimension;
	}

	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	public void setMaxCacheSize(int size) {
		maxCacheSize = size;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean flag) {
		compressed = flag;
	}

	public int getCompressionMode() {
		return this.compressionMode;
	}

	public void setCompressionMode(int compressionMode) {
		this.compressionMode = compressionMode;
	}

	public int getCompressionThreshold() {
		return this.compressionThreshold;
	}

	public void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	public boolean isPreserveAspectRatio() {
		return preserveAspectRatio;
	}

	public void setPreserveAspectRatio(boolean flag) {
		preserveAspectRatio = flag;
	}

	// ~~ Implement Thumbnail
	// ...................................................................

	/** FOR DEBUGGING ONLY, DO NOT USE! */
	public ImageIcon debugGetImageIcon() {
		return icon;
	}
	
	/**
	 * The main method used to retrieve the thumnail image
	 * 
	 * @param IN
	 *            lastRequestedSize Dimensions to use for the size of the
	 *            returned Thumbnail
	 * @return Icon The Thumbnail
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	@Override
	public Icon getThumbnailIcon(Dimension lastRequestedSize)
			throws ApplicationException {
		// Apply the dimension to a local variable for the 
		// calculations and adjustments.
		Dimension adjustedSize;
		
		DebuggerService debuggerService = (DebuggerService) Application.getUtilities()
		.getModuleManager().getModule("debugger");
		
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "our hashcode = " 
			    + this.hashCode());
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "hashcode of sourceImage = " 
			    + this.weakSourceImage.get().hashCode());
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "getThumbnailIcon, dirty flag = "
			    + dirty);
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "lastRequestedSize = "
			    + this.lastRequestedSize);

		// The parameter shadows the field of the same name; this.lastRequestedSize is the size of
		// the cached icon. Cached results are reused only while not dirty.
		if(!dirty) {
			if(lastRequestedSize.equals(LARGE_THUMBNAIL_SIZE)){
				// largeIcon is transient, so it is null after deserialization and on first use;
				// the stored copy is tried before rendering a new one.
				if(largeIcon == null){
					debuggerService.logMessage(
							"ImageThumbnail",
				    "Check for Large Thumbnail");
					// Step Four: Check for a Thumbnail in the new 
					// Thumnail DAO
					// If none, save this one to the new thumbnail DAO
					largeIcon = checkForNewThumbnail(
							this.weakSourceImage.get().getSeriesId());
					if(largeIcon == null){
						debuggerService.logMessage(
								this,
								"The large Thumbnail was requested but found to be null.");
						largeIcon = createLargeThumbnail(debuggerService);
					}
				}
				
				// Null when the source has no series id, since both the lookup and the creation
				// return null then.
				return largeIcon;
				
			}else if ( this.lastRequestedSize != null  && this.lastRequestedSize.equals(lastRequestedSize)){
			// if we have a cached icon for the requested size then return it
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Going to reuse the last icon if there is one!");
			// Falls through to a full rebuild when nothing is cached for this size.
			if(this.icon != null){
				debuggerService.logMessage(
					    "ImageThumbnail",
					    "returning last icon!");
				return this.icon;
			}else{
				debuggerService.logMessage(
					    "ImageThumbnail",
					    "Can't reuse icon, the icon field is null!");
			}
			}
		}
		
		// Continue to make the thumbnail
		float width = lastRequestedSize.width;
		float height = lastRequestedSize.height;

		// validate requested size
		if (width < 0) {
			// Zero passes; only negative values are rejected.
			throw new ApplicationException("Error 123: Requested width value "
					+ "is negative (" + Float.toString(width) + ").");
		}

		if (height < 0) {
			throw new ApplicationException("Error 123: Requested height value "
					+ "is negative (" + Float.toString(height) + ").");
		}

		// get the current cache status from the source image
		boolean flushed = weakSourceImage.get().isFlushed();

		boolean createAndCache = true;
		ImageIcon returnIcon;

		// this will be the cached icon or a new icon
		// create a new icon and cache based on the following logic...
		// - the current max cache size has not been exceeded
		// - the source-image has changed/is-dirty (by flag)
		// - the requested size has changed
		// - there is no cached icon

		// first copy the cached icon to a local variable
		ImageIcon tempIcon = icon;

		// get a reference to the original image
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Checking finalImage...");
		// The source's final image is fetched once and reused until the thumbnail is marked dirty.
		if (finalImage == null || dirty) {
			// handle case where nothing has been created yet
			// or when the source image has changed/become dirty
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Getting the finalImage.");
			finalImage = weakSourceImage.get().getFinalImage();

			// Create an instance for this final image
			finalImage.createInstance();
		}

		// Compute the scale factor and final dimensions
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Computing the scale factors...");
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		float originalImageWidth = finalImage.getWidth();
		float originalImageHeight = finalImage.getHeight();
		if (preserveAspectRatio) {
			// force the image to fit within the box and maintain its aspect
			// ratio
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Preserving the original aspect ratio");

			// Cross-multiplying compares the aspect ratios without dividing. A 200x400 image in a
			// 96x96 box takes this branch: scale 96/400 = 0.24, width 200*0.24 = 48, giving 48x96.
			if ((originalImageWidth) * (height) < (width)
					* (originalImageHeight)) {
				scaleY = (height) / (originalImageHeight);
				scaleX = scaleY;

				width = (originalImageWidth) * scaleX;
			} else {
				// A 400x200 image in a 96x96 box lands here: scale 96/400 = 0.24, height 200*0.24
				// = 48, giving 96x48.
				scaleX = (width) / (originalImageWidth);
				scaleY = scaleX;

				height = (originalImageHeight) * scaleY;
			}
		} else {
			// let the image fit in the box without trying to maintain its
			// aspect ratio
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Fitting to new aspect ratio");
			// Each axis scales independently, so a 400x200 image becomes 96x96 with scales 0.24
			// and 0.48.
			scaleX = (width) / (originalImageWidth);
			scaleY = (height) / (originalImageHeight);
		}

		// Determine the size of the image, this is with respect to the
		// current size of the image
		adjustedSize = new Dimension();
		// Dimension.setSize(double, double) rounds each value up, so a fitted 47.3 becomes 48.
		adjustedSize.setSize(width, height);

		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Checking for a change in the image size...");
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "currentCacheSize="
			    + currentCacheSize.toString());
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "adjustedSize=    "
			    + adjustedSize.toString());

		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Checking for opScale RenderedOp...");
		if (opScale == null) {
			// create a new operator for scaling the image
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Making a new opScale RenderedOp...");
			// Scale parameters in order: x scale, y scale, x translation, y translation,
			// interpolation. The zero translations keep the result at the origin.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(finalImage);
			pb.add(scaleX);
			pb.add(scaleY);
			pb.add(0.0f);
			pb.add(0.0f);
			pb.add(new InterpolationBilinear());
			opScale = JAI.create("scale", pb);
		} else {
			// reuse the operator we were holding on to for scaling the image
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Reusing the saved opScale RenderedOp...");
			// Indices 0 and 1 are the x and y scale in the parameter block built above.
			opScale.setSource(finalImage, 0);
			opScale.setParameter(scaleX, 0);
			opScale.setParameter(scaleY, 1);
		}

		// check for exceeding the max cache size
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Checking to see if the maxCacheSize will be exceeded...");
		// Strict comparison: at the default limit an 800x600 result (480000 pixels) is still
		// cached.
		if (adjustedSize.height * adjustedSize.width > maxCacheSize) {
			// icon size exceeds the maximum size, do not cache
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "maxCacheSize exceeded.  will not cache this thumbnail");
			icon = null;
			currentCacheSize.setSize(0, 0);
			createAndCache = false;
		}

		if (createAndCache) {
			currentCacheSize.setSize(adjustedSize);
		}

		if (!createAndCache) {
			// create a non-cached icon instance and return
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Creating without caching the thumbnail icon...");
			returnIcon = new ImageIcon(opScale.getAsBufferedImage());
		} else {
			// create a cached icon instance and return

			// finally create the thumbnail (if needed)!
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Creating and caching the thumbnail icon...");
			tempIcon = new ImageIcon(opScale.getAsBufferedImage());

			// only cache the icon if the creation has not thrown an exception
			icon = tempIcon;

			// return the new icon
			returnIcon = tempIcon;
			
			// save the last requested icon size
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Saving last requested size along with cached icon.");
			// The caller's Dimension is kept by reference, so changing it afterwards changes what
			// later calls compare against.
			this.lastRequestedSize = lastRequestedSize;
		}
		
		// The large thumbnail is rendered and stored again whenever the normal icon is rebuilt, so
		// the stored copy follows the current image.
		largeIcon = createLargeThumbnail(debuggerService);

		// flush the source image (if was not flushed before)
		if (flushed) {
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Flushing the source image.");
			// The source is flushed only if it was flushed on entry, so an image the caller kept
			// loaded stays loaded.
			weakSourceImage.get().flush();
		} else {
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Not flushing the source image " 
				    + "(it did not start out in a flushed state).");
		}
		
		// Finally, clear the dirty flag
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Clearing our thumbnail dirty flag.");
		// Cleared only after everything above succeeded; an exception leaves the flag set, so the
		// next call rebuilds.
		dirty = false;

		// return the created thumbnail
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Returning icon.");
		return returnIcon;
	}
	
	/**
	 * Creates the "Large Thumbnail" in the thumbnaildao module
	 * and returns the large ImageIcon.  
	 * Returns null if the source image has no series id.
	 * 
	 * @param debuggerService The DebuggerService
	 * @throws ApplicationException If a non-recoverable Error 
	 * occurs
	 */
	private ImageIcon createLargeThumbnail(DebuggerService debuggerService) throws ApplicationException {
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "Creating a large thumbnail.");
		
		// return icon
		ImageIcon returnIcon = null;
		
		// get a copy of the original image, use ImageWraper directly 
		ImageWrapper origImage = getSourceImage();
	
		// Step One: check for a series id 
		if(origImage.getSeriesId() != null){ 
			// Step Two: get a reference to the original image
			RenderedOp originalImageOp = null;
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Large Thumb: Checking finalImage...");
			if (originalImageOp == null || dirty) {
			// handle case where nothing has been created yet
			// or when the source image has changed/become dirty
			debuggerService.logMessage(
				    "ImageThumbnail",
				    "Large Thumb: Getting the finalImage.");
			originalImageOp = origImage.getFinalImage();
			
			// Create an instance for this final image
			originalImageOp.createInstance();
			}
				
		// Step Three: Save the image into the DB
			// get the large size
				float width = LARGE_THUMBNAIL_SIZE.width;
				float height = LARGE_THUMBNAIL_SIZE.height;

				// Compute the scale factor and final dimensions
				debuggerService.logMessage(
					    "ImageThumbnail",
					    "Large Thumb: Computing the large scale factors...");
				float scaleX = 1.0f;
				float scaleY = 1.0f;
				float originalImageWidth = originalImageOp.getWidth();
				float originalImageHeight = originalImageOp.getHeight();
				// force the image to fit within the box and maintain its aspect
				// ratio
				debuggerService.logMessage(
					    "ImageThumbnail",
					    "Large Thumb: Preserving the original aspect ratio");

				// Same fit as the normal thumbnail, always preserving aspect ratio. A 400x200
				// image gets scale 256/400 = 0.64 and becomes 256x128.
				if ((originalImageWidth) * (height) < (width)
						* (originalImageHeight)) {
					scaleY = (height) / (originalImageHeight);
					scaleX = scaleY;

					width = (originalImageWidth) * scaleX;
				} else {
					scaleX = (width) / (originalImageWidth);
					scaleY = scaleX;

					height = (originalImageHeight) * scaleY;
				}
				
				// Save the thumb into the new Thumbnail DAO
				debuggerService.logMessage(
					    this,
					    "Start creating the new large thumbnail " +
					    "and save in the DB.");
				//..........................................................
				// Create a render operator that will scale the image
				//..........................................................
				// create a new operator instance for scaling the image
				ParameterBlock pb = new ParameterBlock();
				pb.addSource(originalImageOp);
				pb.add(scaleX);
				pb.add(scaleY);
				pb.add(0.0f);
				pb.add(0.0f);
				pb.add(new InterpolationBilinear());
				opScale = JAI.create("scale", pb);
			
			// build the large icon to return
			returnIcon = new ImageIcon(opScale.getAsBufferedImage());
			
			// save the thumbnail to the DB
			ThumbnailDAOModule dao = (ThumbnailDAOModule) Application.getUtilities().getModuleManager().getModule("thumbnaildao");
			try {
				debuggerService.logMessage(this, "Retrieve the Image Thumbnail Entity");
				// find the thumbnail for this series id
				ThumbnailEntity thumb = dao.retrieveThumbnailEntity(origImage.getSeriesId());
				// An existing entity for the series is updated rather than a second one created.
				if(thumb == null){
					debuggerService.logMessage(this, "Create a new Image Thumbnail Entity");
					thumb = dao.createImageThumbnail(origImage.getSeriesId());
				}
				debuggerService.logMessage(this, "Save the thumbnail to the Image Thumbnail Entity");
				dao.updateImageThumbnail(thumb, returnIcon);
			} catch (OrmException e) {
				// A failed save is only logged; the rendered icon is still returned.
				debuggerService.logMessage(
						this,
						"Error creating the new large thumbnail " +
						"and saving in the DB.");
			}
		}

		// Null when the source has no series id.
		return returnIcon;
	}
	
	/**
	 * Attempts to retrieve a Large Thumbnail from the DB
	 * based on the passed in series id.  Returns either an
	 * ImageIcon if a Thumbnail entry was found, or null
	 * if not.  Used to check for the lazy image creation
	 * pattern. 
	 * 
	 * @param seriesId The key to the Thumbnail being requested
	 * @return The Large Thumbnail that was requested.  If the 
	 * Thumbnail Entity was not found in the DB, then null is
	 * returned
	 * 
	 * @throws ApplicationException If a non-recoverable Exception
	 * is encountered
	 * 
	 */
	private ImageIcon checkForNewThumbnail(Long seriesId) throws ApplicationException{
		// return immediately if the passed in series id is null
		if(seriesId == null){
			return null;
		}
		
		// return icon for large thumbnail
		ImageIcon largeThumb = null;

		// get a reference to the ThumbnailDAO
		ThumbnailDAOModule dao = (ThumbnailDAOModule) Application
				.getUtilities().getModuleManager().getModule(
						"thumbnaildao");

		try {
			largeThumb = dao.getImageThumbnail(seriesId);
		} catch (OrmException e) {
			// an entity that cannot be loaded is okay, we just set
			// the icon to null and fall through
			largeThumb = null;
		}
		return largeThumb;
	}

	// ~~ Implement the MediaItemChangeListener
	// ...................................................................
	
	/**
	 * @see MediaItemChangeListener#mediaItemChangedEvent
	 * @exception ApplicationException thrown to signal an unrecoverable error
	 * within all modules.
	 */
	@Override
	public void mediaItemChangedEvent(MediaItem mediaItem, boolean changed)
			throws ApplicationException {
		
		DebuggerService debuggerService = (DebuggerService) Application.getUtilities()
		.getModuleManager().getModule("debugger");

		// Step 1 - Capture the media item changed EVENT
		debuggerService.logMessage(
				"ImageThumbnail",
			    "mediaItemChangedEvent called on ImageThumbnail.");
		// Only marks the thumbnail dirty; rendering waits for the next getThumbnailIcon call.
		this.dirty = true;
		

		// debugging purposes
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "our hashcode = " 
			    + this.hashCode());
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "hashcode of sourceImage = " 
			    + this.weakSourceImage.get().hashCode());
		debuggerService.logMessage(
			    "ImageThumbnail",
			    "this.dirty=" 
			    + this.dirty);
	}

	/**
	 * @see Thumbnail#forceDirtyFlag
	 */
	@Override
	public void forceDirtyFlag(boolean dirtyFlag) {
		// set the image thumbnail dirty flag
		try {
			DebuggerService debuggerService = (DebuggerService) Application
				.getUtilities().getModuleManager().getModule(
						"debugger");
			debuggerService.logMessage(
					"ImageThumbnail",
				    "forceDirtyFlag called, new value = "
				    + dirtyFlag);
		}catch (ApplicationException ae) {
			// Log the message, shutdown the Application
			Application.getInstance().requestApplicationShutdown(ae);
		}
		// Applied even when the debugger lookup failed and shutdown was requested.
		this.dirty = dirtyFlag;
	}
	
}
