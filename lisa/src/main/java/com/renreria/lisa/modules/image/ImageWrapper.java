/*
 * Wraps one still image with its metadata map, layout placeholder tags and a chain of treatment
 * stages that turn the source pixels into the displayed picture. The source image is decoded
 * lazily from a file or stream with either JAI or the DICOM codec, and is fed into the chain
 * through a SourceTreatment. Each stage setter relinks the chain in a fixed order and then sends a
 * change notification: device, pre-treatment, treatment, brightness/contrast, tool, annotation,
 * pre-metadata, metadata. Absent stages are skipped. The image getters walk that order backwards
 * to the nearest present stage and render it through one shared caching output treatment.
 */
package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.treatments.CacheTreatment;
import com.renreria.lisa.modules.image.treatments.SourceTreatment;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**
 * The ImageWrapper class holds the BufferedImage and the meta-data information
 * for that image. Also used for serialization.
 *
 */
public class ImageWrapper implements MediaItem, OperatorListener, Serializable {

	/**
	 * Keyed metadata strings. setMetaDataMap and copySettings replace this map object as a whole,
	 * so a caller that kept the map from getMetaDataMap keeps the old one after either call.
	 */
	private Map<String,String> metaData = new HashMap<String,String>();
  private transient boolean dirty = false; //by deserializing, we set dirty to false automatically.
  /**
   * When entries are added through addLayoutPlaceholder, there is at most one per pair of layout
   * name and placeholder name. copySettings takes over the other wrapper's list object rather than
   * copying its entries.
   */
  private List<LayoutPlaceholderDO> layoutPlaceholderTags = new ArrayList<LayoutPlaceholderDO>();
  private List<String> reportPlaceholderTags = new ArrayList<String>();
  /**
   * Series identifier, visible within the package. It is read and written through getSeriesId and
   * setSeriesId, and copySettings assigns it directly.
   */
  Long id = null;
  /**
   * getThumbnail creates this lazily and keeps it afterwards. copySettings replaces it with the
   * other wrapper's thumbnail object.
   */
  private ImageThumbnail thumbnail = null;

  /*
   * Set to true with DICOM images, the source stream is then read with the DICOM codec
   * instead of JAI.
   */
  private transient boolean dicomSourceStream = false;
  /**
   * When this is set, getSourceImage reopens the stream from this file each time it rebuilds, and
   * flush may drop sourceImage because it can be read again. Without it, the decoded image has to
   * stay in memory.
   */
  private transient File    imageSourcePath = null;
  private transient SeekableStream imageSourceStream = null;
  /**
   * Decoded pixels. A null value means getSourceImage must decode again from the path or the
   * stream.
   */
  private transient BufferedImage sourceImage = null;
  /**
   * Head of the treatment chain, created on demand by getSourceTreatment. updateTreatmentChain
   * always starts linking from this object.
   */
  private transient SourceTreatment       sourceTreatment = null;
  /**
   * The stages below are linked in the order device, pre-treatment, treatment,
   * brightness/contrast, tool, annotation, pre-metadata, metadata. Any of them may be null and is
   * then skipped both when linking and when rendering.
   */
  private TreatmentStack    deviceTreatmentStack   = null;
  private TreatmentStack    preTreatmentStack   = null;
  private TreatmentStack    treatmentStack   = null;
  private Treatment         bcTreatment      = null;
  /**
   * This field is transient, unlike the stages around it. It is therefore not serialized and is
   * null after deserialization, while the other stages come back with the object.
   */
  private transient Treatment         toolTreatment    = null;
  private AnnotationStack annotationStack  = null;
  private MetaDataStack     metaDataStack    = null;
  private MetaDataStack      preMetaDataStack = null;

  /**
   * A single CacheTreatment shared by every image getter. Each getter points its source at the
   * stage it wants and renders that stage, so a call to one getter changes what the output holds
   * until another getter points it elsewhere.
   */
  private transient Treatment outputTreatment;

  /**
   * Operator listeners that receive the changes forwarded from the chain. The list is created on
   * first registration and does not reject a listener that is already in it.
   */
  private transient List<OperatorListener> listeners = null;

  /** The listener list of MediaItemChangeListener objects. */
  private transient java.util.ArrayList<MediaItemChangeListener> mediaItemChangeListenerList = null;

private String toothNumbers;

/**
 * flag to indicate that this Image is a blank image
 */
private boolean blankImage;

/**
 * flag to indicate that this Image has Modified image associated with it
 */
private boolean isModifiedImageAvailable;


  ///////////////
  // MetaData
  ///////////////
  
  public String getMetaDataValue(String key) {
    // Returns null for a key that was never set, and reading never changes the dirty flag.
    return metaData.get(key);
  }

  /**
   * Sets an individual item in the metadata map and sets the dirty flag.
   * @param key
   * @param value
   */
  public void setMetaDataValue(String key, String value) {
    // The value is stored and the dirty flag is set before the debugger lookup. So even if that
    // lookup fails and an application shutdown is requested, the change is already in the map.
    metaData.put(key, value);
    dirty = true;
    try {
    	DebuggerService debuggerService = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
    	debuggerService.logMessage("ImageWrapper", "setMetaDataValue called, setting dirty to true.");
    } catch (ApplicationException ae) {
    	Application.getInstance().requestApplicationShutdown(ae);
    }
  }
  
  /**
   * Returns a map of all metadata values.
   * @return
   */
  public Map<String, String> getMetaDataMap() {
    // The live map is returned. Changes made through it bypass setMetaDataValue and do not set the
    // dirty flag.
    return metaData;
  }

  /**
   * Sets the map to a given map, use carefully.
   * @param metaData
   */
  public void setMetaDataMap(Map<String, String> metaData) {
    // The given map is kept by reference, not copied. Later changes the caller makes to it show up
    // here without marking the wrapper dirty again.
    this.metaData = metaData;
    dirty = true;
    try {
    	DebuggerService debuggerService = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
    	debuggerService.logMessage("ImageWrapper", "setMetaDataMap called, setting dirty to true.");
    } catch (ApplicationException ae) {
    	Application.getInstance().requestApplicationShutdown(ae);
    }
  }

  /**
   * Sets the dirty flag to true or false.
   */
  public void setDirtyFlag(boolean flag) {
    this.dirty = flag;
  }

  /**
   * Returns whether this image is dirty or not.
   * @return
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Adds a given Layout Placeholder object to the list of layout placeholders
   * already tagged to this image. If an object with the same layout name and
   * placeholder name already exists, only its good flag is updated.
   */
  public void addLayoutPlaceholder(LayoutPlaceholderDO placeholder) throws ApplicationException {
    // Two placeholders match when both their layout names and their placeholder names are equal.
    // On a match, only the good flag is copied onto the stored object and the incoming object is
    // not kept. For example, adding (L1, P1, good=false) while (L1, P1, good=true) is stored
    // leaves one entry, with good=false.
    for (LayoutPlaceholderDO existingPlaceholder : layoutPlaceholderTags) {
      if ( existingPlaceholder.getLayoutName().equals(placeholder.getLayoutName()) 
        && existingPlaceholder.getPlaceholderName().equals(placeholder.getPlaceholderName())) {
          existingPlaceholder.setGood(placeholder.isGood()); //just keep the good
          dirty = true;
          return;
      }
    }
    layoutPlaceholderTags.add(placeholder);
    dirty = true;
  }

  /**
   * Returns the list of layouts that this image is tagged to.
   */
  public List<LayoutPlaceholderDO> getLayoutPlaceholderList() throws ApplicationException {
    // The stored list itself is returned, so edits made through it do not set the dirty flag.
    return layoutPlaceholderTags;
  }


  ///////////////
  // End MetaData
  ///////////////
  /**
  *
  * Creates a wrapper whose output image is cached.
  *
  */
  public ImageWrapper() {
    // Every image getter and every scale method goes through this treatment, so it must exist
    // before any of them runs.
    outputTreatment = new CacheTreatment(); //we will always cache our output image right now
  }

  
  
  ////////////////////
  // Start MediaItem Stuff
  ////////////////////

  public Long getSeriesId() {
    return id;
  }

  public void setSeriesId(Long id) {
	    this.id = id;
    }

  /**
   * Returns thumbnail (if exists) otherwise creates a new thumbnail and sets
   * itself as its source image.
   * @return
   * @throws ApplicationException
   */
  public Thumbnail getThumbnail() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageThumbnail","ImageWrapper.getThumbnail Called...");
	  // The thumbnail is created on the first call and reused on later calls. setSourceImage links
	  // it back to this wrapper so it can draw from this image.
	  if (thumbnail == null) { 
	      debuggerService.logMessage("ImageThumbnail","null found, Creating a new thumbnail... within ImageWrapper");
	    // No thumbnail created yet, create one
	    thumbnail = new ImageThumbnail();
	    thumbnail.setSourceImage(this);
	  }
	  debuggerService.logMessage("ImageThumbnail","ImageWrapper.getThumbnail returning thumbnail, hash code of thumb = "+thumbnail.hashCode()+", hashcode of image = "+hashCode());
	  return thumbnail;
  }

  ////////////////////
  // End MediaItem Stuff
  ////////////////////
  

  ////////////////////
  // Start Treatments
  ////////////////////

  public void setDicomSourceStream(boolean isDicom) {
    // This flag is read only when getSourceImage decodes. Changing it after an image is cached has
    // no effect until that cached image is cleared.
    this.dicomSourceStream = isDicom;
  }

  public boolean isDicomSourceStream() {
    return dicomSourceStream;
  }

  public void setImageSourcePath(File file) {
    this.imageSourcePath = file;
  }

  public File getImageSourcePath() {
    return this.imageSourcePath;
  }

  public void setImageSourceStream( SeekableStream theStream ) {
    this.imageSourceStream = theStream;
  }

  public SeekableStream getImageSourceStream() {
    return this.imageSourceStream;
  }

  /**
   * An image set here is used as it is and is not decoded again. When no source path exists, flush
   * keeps it, because it could not be rebuilt.
   */
  public void setSourceImage( BufferedImage theImage ) {
    this.sourceImage = theImage;
  }

  public BufferedImage getSourceImage() throws ApplicationException {
    // A cached image is returned without any work. Decoding happens only when the field is null,
    // either because no image was ever set or because flush cleared it.
    if ( sourceImage == null ) {
    	System.out.println("Re-reading the source image.");
      if ( imageSourceStream == null && imageSourcePath == null ) {
    	  throw new ApplicationException("Error 124: Unable to rebuild the source image.",
                  "Error 124: Image source file was not found.");
      }

      // When only a stream was given and there is no path, the stream is read from its current
      // position without being reopened. An IOException while closing the old stream or opening
      // the new one becomes error 124, with the cause attached.
      try {
        // When there is a source path, the stream is reopened from it and any previous stream is
        // closed, because an earlier read may have left the old stream past its start.
        if ( imageSourcePath != null ) {
          if ( imageSourceStream != null ) {
            imageSourceStream.close();
          }
          imageSourceStream = new FileSeekableStream(imageSourcePath);
        }
      } catch (IOException ioe) {
        throw new ApplicationException("Error 124: Unable to rebuild the source image.",
                                       "Error 124: Image source file was missing or corruted.",
                                       ioe);
      }

      // Create a buffered image from the stream using the appropriate library or codec
      if (dicomSourceStream) {
    	  System.out.println("Reading source stream with dicom");
        // The DICOM path skips the band check below and keeps whatever image the codec produced.
        DicomCodec dicomCodec = new DicomCodec();
        dicomCodec.readInputStream(imageSourceStream);
        sourceImage = dicomCodec.getReadImage();
      } else {
    	System.out.println("Reading source stream with JAI");
        //////////////////
        // Read the original image into a PlanarImage, then into a BufferedImage for further use
        //////////////////
        PlanarImage ri = JAI.create("stream", imageSourceStream).createInstance();
        // JAI's "stream" operation decodes the stream and createInstance renders the result.
        // getAsBufferedImage then gives the BufferedImage the rest of the class works with.
        sourceImage = ri.getAsBufferedImage();
        
        // when the number of components in the color space doesn't match the bands,
        // copy the pixels into an image of a fitting type

        WritableRaster raster = null;
        Raster raster2 = null;

        // A mismatch arises when the raster has bands that the colour space does not count. For
        // example, a gray image with an alpha band has 2 bands but its gray colour space has 1
        // component.
        int numBands = sourceImage.getData().getNumBands();
        if (numBands != sourceImage.getColorModel().getColorSpace().getNumComponents()) {
           BufferedImage newSourceImage = null;
           // The data type decides the gray depth: byte samples give an 8-bit gray image, and any
           // other type gives a 16-bit unsigned gray image.
           int dataType = sourceImage.getData().getDataBuffer().getDataType();
           // create the buffered image to hold the pixel data
           switch (numBands) {
            // One or two bands map to a single-band gray image, and three or four bands map to a
            // three-byte BGR image. With 2 or 4 bands the last band has nowhere to go and the copy
            // loop drops it. Any other band count is rejected with error 125.
            case 1: // fall through
            case 2:
           		if ( dataType == DataBuffer.TYPE_BYTE ) {
					newSourceImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				} else {
					newSourceImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
				}
			break;
            case 3: // fall through
            case 4: 
				newSourceImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			break;
			  default:
				throw new ApplicationException("Error 125: Unrecognized number of bands",
                                   "Error 125: Error loading image file");
          }
          
          raster = newSourceImage.getRaster();
          raster2 = sourceImage.getData();
          // copy the raster data into the newly drawn image
          for (int i1 = 0; i1 < newSourceImage.getHeight(); i1++) {
            for (int j1 = 0; j1 < newSourceImage.getWidth(); j1++) {
              // Samples are copied band by band up to the smaller of the two band counts. For
              // example, a 4-band source copied into the 3-band BGR image transfers bands 0 to 2
              // and ignores band 3.
              for ( int k = 0; k < raster.getNumBands() && k < raster2.getNumBands(); k++ ) {
                raster.setSample(j1, i1, k,  raster2.getSample(j1, i1, k ) );
              }
            }
          }
          // The converted copy replaces the decoded image, so later calls return it from the
          // cache.
          sourceImage = newSourceImage;
        }
      }
    }
    return sourceImage;
  }

  private Treatment getSourceTreatment() throws ApplicationException {
    // The source treatment is created once and linked back to this wrapper. Every rebuild of the
    // chain starts from this same object.
    if ( sourceTreatment == null ) {
    	sourceTreatment = new SourceTreatment();
      ( (SourceTreatment) sourceTreatment ).setImageWrapper( this );
    }
    return sourceTreatment;
  }

  public TreatmentStack getDeviceTreatmentStack() {
    return deviceTreatmentStack;
  }

  public void setDeviceTreatmentStack( TreatmentStack stack ) throws ApplicationException {
    // Setting the same stack again returns at once, so there is no rebuild and no notification.
    if ( deviceTreatmentStack == stack ) return;
    // The old stack stops reporting to this wrapper before the new one is registered, so later
    // changes in the detached stack are no longer forwarded.
    if ( deviceTreatmentStack != null ) {
      deviceTreatmentStack.removeOperatorListener( this );
    }
    deviceTreatmentStack = stack;
    if ( deviceTreatmentStack != null ) {
      deviceTreatmentStack.registerOperatorListener( this );
    }
    // The chain is rebuilt before the notification, so anything reacting to operatorDataChanged
    // already finds the new stack linked in. The new stack must not be null, because its source
    // treatment is used right after the rebuild.
    updateTreatmentChain();
    deviceTreatmentStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( deviceTreatmentStack.getSourceTreatment(), false );
  }

  public RenderedOp getOriginalImage() throws ApplicationException {
	
	DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	debuggerService.logMessage("ImageWrapper", "getOriginalImage");

    RenderedOp renderedOp = null;
    // Without a device stack, the original image is the raw output of the source treatment. With
    // one, it is the end of the device stack, so device corrections count as part of the original.
    if ( deviceTreatmentStack != null ) { 
      // The shared output is pointed at a new source only when it is not already attached there.
      // Repeated requests for the same stage therefore do not call setSourceTreatment.
      if ( outputTreatment.getSourceTreatment() != getDeviceTreatmentStack().getFinalTreatment() ) {
        outputTreatment.setSourceTreatment( getDeviceTreatmentStack().getFinalTreatment() );
      }
      renderedOp  = outputTreatment.getRenderedNode();
    } else {
      if ( outputTreatment.getSourceTreatment() != getSourceTreatment() ) {
        outputTreatment.setSourceTreatment( getSourceTreatment() );
      }
      renderedOp = outputTreatment.getRenderedNode();
    }
    return renderedOp;
  }

  public TreatmentStack getPreTreatmentStack() {
    return preTreatmentStack;
  }

  public void setPreTreatmentStack( TreatmentStack stack ) throws ApplicationException {
    if ( preTreatmentStack == stack ) return;
    if ( preTreatmentStack != null ) {
      preTreatmentStack.removeOperatorListener( this );
    }
    preTreatmentStack = stack;
    if ( preTreatmentStack != null ) {
      preTreatmentStack.registerOperatorListener( this );
    }
    updateTreatmentChain();
    preTreatmentStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( preTreatmentStack.getSourceTreatment(), false );
  }

  /**
   * When there is no pre-treatment stack, this falls back to getOriginalImage. Every getter below
   * follows the same pattern and falls back to the stage before it in the chain.
   */
  public RenderedOp getPreTreatedImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getPreTreatedImage");
	  RenderedOp renderedOp = null;
	  if ( preTreatmentStack != null ) {
		  if ( outputTreatment.getSourceTreatment() != getPreTreatmentStack().getFinalTreatment() ) {
			  outputTreatment.setSourceTreatment( getPreTreatmentStack().getFinalTreatment() );
		  }
		  renderedOp = outputTreatment.getRenderedNode();
	  } else {
		  renderedOp = getOriginalImage();
	  }
	  return renderedOp;
  }

  public TreatmentStack getTreatmentStack() {
    return treatmentStack;
  }

  public void setTreatmentStack( TreatmentStack stack ) throws ApplicationException {
    if ( treatmentStack == stack ) return;
    if ( treatmentStack != null ) {
      treatmentStack.removeOperatorListener( this );
    }
    treatmentStack = stack;
    if ( treatmentStack != null ) {
      treatmentStack.registerOperatorListener( this );
    }
    updateTreatmentChain();
    treatmentStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( treatmentStack.getSourceTreatment(), false );
  }

  /**
   * Without a treatment stack, this returns the pre-treated image, which may in turn fall back to
   * the original.
   */
  public RenderedOp getTreatedImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getTreatedImage");
	    RenderedOp renderedOp = null;
	    if ( treatmentStack != null ) { 
	      if ( outputTreatment.getSourceTreatment() != getTreatmentStack().getFinalTreatment() ) {
	        outputTreatment.setSourceTreatment( getTreatmentStack().getFinalTreatment() );
	      }
	      renderedOp = outputTreatment.getRenderedNode();
	    } else {
	      renderedOp = getPreTreatedImage();
	    }
	    return renderedOp;
  }

  public Treatment getBrightnessContrastTreatment() {
    return bcTreatment;
  }

  /**
   * Unlike the stack setters, this accepts null and then removes the stage. The notify argument
   * lets the caller suppress the change event; copySettings passes true.
   */
  public void setBrightnessContrastTreatment( Treatment treatment, boolean notify ) throws ApplicationException {
    if ( bcTreatment == treatment ) return;
    if ( bcTreatment != null ) {
      bcTreatment.removeOperatorListener( this );
    }
    bcTreatment = treatment;
    if ( bcTreatment != null ) {
      bcTreatment.registerOperatorListener( this );
    }
    updateTreatmentChain();
    if ( bcTreatment != null ) {
      bcTreatment.setChanged( true );
    }
    if ( notify ) {
      this.operatorDataChanged( bcTreatment, false );
    }
  }

  /**
   * The brightness/contrast stage is a single treatment, so the output is attached to it directly
   * rather than to the final treatment of a stack.
   */
  public RenderedOp getBrightnessContrastImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getToolImage");
	    RenderedOp renderedOp = null;
	    if ( bcTreatment != null ) { 
	      if ( outputTreatment.getSourceTreatment() != bcTreatment ) {
	    	debuggerService.logMessage("ImageWrapper","Setting out outputTreatment source to this.bcTreatment.");
	        outputTreatment.setSourceTreatment( bcTreatment );
	      }
	      renderedOp = outputTreatment.getRenderedNode();
	    } else {
	      renderedOp = getTreatedImage();
	    }
	    return renderedOp;
  }

  public Treatment getToolTreatment() {
    return toolTreatment;
  }

  /**
   * Same contract as the brightness/contrast setter: null removes the tool stage. With notify set
   * to false, the chain is still rebuilt and the treatment marked changed, but no listener is told
   * and the dirty flag is left as it was.
   */
  public void setToolTreatment( Treatment treatment, boolean notify ) throws ApplicationException {
    if ( toolTreatment == treatment ) return;
    if ( toolTreatment != null ) {
      toolTreatment.removeOperatorListener( this );
    }
    toolTreatment = treatment;
    if ( toolTreatment != null ) {
      toolTreatment.registerOperatorListener( this );
    }
    updateTreatmentChain();
    if ( toolTreatment != null ) {
      toolTreatment.setChanged( true );
    }
    if ( notify ) {
      this.operatorDataChanged( toolTreatment, false );
    }
  }

  public RenderedOp getToolImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getToolImage");
    RenderedOp renderedOp = null;
    // When there is no tool treatment, rendering falls back to the brightness/contrast image, and
    // from there further back along the chain.
    if ( toolTreatment != null ) { 
      if ( outputTreatment.getSourceTreatment() != toolTreatment ) {
    	  debuggerService.logMessage("ImageWrapper","Setting out outputTreatment source to this.finalTreatment.");
        outputTreatment.setSourceTreatment( toolTreatment );
      }
      renderedOp = outputTreatment.getRenderedNode();
    } else {
      renderedOp = getBrightnessContrastImage();
    }
    return renderedOp;
  }

  public AnnotationStack getAnnotationStack() {
    return annotationStack;
  }

  /**
   * Same steps as the device stack setter: detach the old stack, register the new one, relink,
   * mark it changed and notify. The new stack must not be null.
   */
  public void setAnnotationStack( AnnotationStack stack ) throws ApplicationException {
    if ( annotationStack == stack ) return;
    if ( annotationStack != null ) {
      annotationStack.removeOperatorListener( this );
    }
    annotationStack = stack;
    if ( annotationStack != null ) {
      annotationStack.registerOperatorListener( this );
    }
    updateTreatmentChain();
    annotationStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( annotationStack.getSourceTreatment(), false );
  }

  public RenderedOp getAnnotatedImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getAnnotatedImage");
	    RenderedOp renderedOp = null;
	    // Annotations come after the tool stage, so without an annotation stack the tool image is
	    // returned, or an earlier stage if the tool is absent too.
	    if ( annotationStack != null ) { 
	      if ( outputTreatment.getSourceTreatment() != getAnnotationStack().getFinalTreatment() ) {
	    	debuggerService.logMessage("ImageWrapper","Setting out outputTreatment source to this.getAnnotationStack().getFinalTreatment().");
	        outputTreatment.setSourceTreatment( getAnnotationStack().getFinalTreatment() );
	      }
	      renderedOp = outputTreatment.getRenderedNode();
	    } else {
	      renderedOp = getToolImage();
	    }
	    return renderedOp;
    }

  public MetaDataStack getMetaDataStack() {
    return metaDataStack;
  }

  public void setMetaDataStack( MetaDataStack stack ) throws ApplicationException {
    if ( metaDataStack == stack ) return;
    if ( metaDataStack != null ) {
      metaDataStack.removeOperatorListener( this );
    }
    metaDataStack = stack;
    if ( metaDataStack != null ) {
      metaDataStack.registerOperatorListener( this );
    }
    MetaDataAnnotation mda = null;
    // Every operator in the stack must be a MetaDataAnnotation, or the cast throws
    // ClassCastException. Each one is told that this wrapper is its media item before the chain is
    // rebuilt.
    for ( Operator treatment : metaDataStack ) {
      mda = (MetaDataAnnotation) treatment;
      mda.setMediaItem( this );
    }
    updateTreatmentChain();
    metaDataStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( metaDataStack.getSourceTreatment(), false );
  }

  public RenderedOp getMetaDataImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getMetaDataImage");
    RenderedOp renderedOp = null;
    // This is the last stage of the chain. When a metadata stack exists, the full chain ends here.
    // Otherwise the search moves back through pre-metadata, annotations, tool,
    // brightness/contrast, treatment and pre-treatment, and finally reaches the original.
    if ( metaDataStack != null ) { 
      if ( outputTreatment.getSourceTreatment() != getMetaDataStack().getFinalTreatment() ) {
    	debuggerService.logMessage("ImageWrapper","Setting out outputTreatment source to this.getMetaDataStack().getFinalTreatment().");
        outputTreatment.setSourceTreatment( getMetaDataStack().getFinalTreatment() );
      }
      renderedOp = outputTreatment.getRenderedNode();
    } else {
    	debuggerService.logMessage("ImageWrapper","getMetaDataImage -> getPreMetaDataImage()");
      renderedOp = getPreMetaDataImage();
    }
    return renderedOp;
  }

  public MetaDataStack getPreMetaDataStack() {
    return preMetaDataStack;
  }

  public void setPreMetaDataStack( MetaDataStack stack ) throws ApplicationException {
    if ( preMetaDataStack == stack ) return;
    if ( preMetaDataStack != null ) {
      preMetaDataStack.removeOperatorListener( this );
    }
    preMetaDataStack = stack;
    if ( preMetaDataStack != null ) {
      preMetaDataStack.registerOperatorListener( this );
    }
    MetaDataAnnotation mda = null;
    // As with the metadata stack, each operator must be a MetaDataAnnotation and is pointed at
    // this wrapper before relinking.
    for ( Operator treatment : preMetaDataStack ) {
      mda = (MetaDataAnnotation) treatment;
      mda.setMediaItem( this );
    }
    updateTreatmentChain();
    preMetaDataStack.getSourceTreatment().setChanged( true );
    this.operatorDataChanged( preMetaDataStack.getSourceTreatment(), false );
  }

  public RenderedOp getPreMetaDataImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getPreMetaDataImage");
	    RenderedOp renderedOp = null;
	    // Pre-metadata sits between the annotations and the metadata. Without it, the search
	    // continues with getAnnotatedImage.
	    if ( preMetaDataStack != null ) { 
	      if ( outputTreatment.getSourceTreatment() != getPreMetaDataStack().getFinalTreatment() ) {
	    	debuggerService.logMessage("ImageWrapper","Setting out outputTreatment source to this.getMetaDataStack().getFinalTreatment().");
	        outputTreatment.setSourceTreatment( getPreMetaDataStack().getFinalTreatment() );
	      }
	      renderedOp = outputTreatment.getRenderedNode();
	    } else {
	    	debuggerService.logMessage("ImageWrapper","getPreMetaDataImage-> getAnnotatedImage()");
	      renderedOp = getAnnotatedImage();
	    }
	    return renderedOp;
  }

  /**
   * Synchronized on the wrapper, so calls to this method run one at a time. After rendering, the
   * output's changed flag is cleared, so isChanged reports true again only after something sets it
   * afresh.
   */
  public synchronized RenderedOp getFinalImage() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "getFinalImage");
	  debuggerService.logMessage("ImageWrapper","this.outputTreatment is null? "+(outputTreatment==null?"YES":"NO"));
	  debuggerService.logMessage("ImageWrapper","Before: outputTreatment.isChanged() = "+outputTreatment.isChanged());
    RenderedOp finalImage = getMetaDataImage();
    debuggerService.logMessage("ImageWrapper","After: outputTreatment.isChanged() = "+outputTreatment.isChanged());
    outputTreatment.setChanged( false );
    return finalImage;
  }

  public RenderedOp getFinalImage( boolean empty ) throws ApplicationException {
    // If no source treatment has been created yet, nothing is marked and the call behaves exactly
    // like getFinalImage().
    if ( sourceTreatment != null ) {
      // Mark the source treatment as flushed unless an empty image is requested.
      sourceTreatment.flushed = !empty;
    }
    return getFinalImage();
  }

  /**
   * This method simply calls the setOutputScale() method of the output treatment
   * with a given float value.
   *
   * @param newScale The scale to render image
   * @throws ApplicationException
   */
  public void setOutputScale( float newScale ) throws ApplicationException {
    outputTreatment.setOutputScale( newScale );    
  }

  /**
   * This method simply calls the getOutputScale() method of the output treatment and returns.
   *
   * @throws ApplicationException
   */
  public float getOutputScale() throws ApplicationException {
    return outputTreatment.getOutputScale();    
  }

  /**
   * This method simply calls the getPreScaleWidth() method of the output treatment and returns.
   *
   * @throws ApplicationException
   */
  public int getPreScaleWidth() throws ApplicationException {
    return outputTreatment.getPreScaleWidth();    
  }

  /**
   * This method simply calls the getPreScaleHeight() method of the output treatment and returns.
   *
   * @throws ApplicationException
   */
  public int getPreScaleHeight() throws ApplicationException {
    return outputTreatment.getPreScaleHeight();    
  }
  
  /**
   * Metadata is the last stage, so nothing is linked after it. Returning false lets the caller
   * keep its own stage as the end of the chain.
   */
  private boolean appendMetaDataStack( Treatment caller ) throws ApplicationException {
    if ( metaDataStack == null ) return false;
    System.out.println("ImageWrapper.appendMetaDataStack:"+metaDataStack.size());
    metaDataStack.printDebugInfo();
    metaDataStack.setSourceTreatment( caller );
    return true;
  }

  /**
   * After pre-metadata is attached, the metadata stack is appended to its end. That call's result
   * is ignored, because a missing metadata stack simply leaves pre-metadata last.
   */
  private boolean appendPreMetaDataStack( Treatment caller ) throws ApplicationException {
    if ( preMetaDataStack == null ) return false;
    preMetaDataStack.setSourceTreatment( caller );
    preMetaDataStack.printDebugInfo();
    System.out.println("ImageWrapper.appendPreMetaDataStack:"+preMetaDataStack.size());
    appendMetaDataStack( preMetaDataStack.getFinalTreatment() );
    return true;
  }

  /**
   * Each append helper follows the same rule. It returns false if its stage is absent. Otherwise
   * it sets caller as the stage's source, tries the later stages in chain order, and links the
   * first one present to this stage's end.
   */
  private boolean appendAnnotationStack( Treatment caller ) throws ApplicationException {
    if ( annotationStack == null ) return false;
    annotationStack.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendAnnotationStack:"+annotationStack.size());
    annotationStack.printDebugInfo();
    caller = annotationStack.getFinalTreatment();

	    if (!appendPreMetaDataStack( caller )) {
	      appendMetaDataStack( caller );
	    }

    return true;
  }

  private boolean appendToolTreatment( Treatment caller ) throws ApplicationException {
    if ( toolTreatment == null ) return false;
    toolTreatment.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendToolTreatment: 1");
    caller = toolTreatment;

	    if ( !appendAnnotationStack( caller ) ) {
	      if ( !appendPreMetaDataStack( caller ) ) {
	        appendMetaDataStack( caller );
	      }
	    }

    return true;
  }

  /**
   * A single treatment is its own end, so the brightness/contrast treatment itself becomes the
   * caller for the later stages.
   */
  private boolean appendBrightnessContrastTreatment( Treatment caller ) throws ApplicationException {
    if ( bcTreatment == null ) return false;
    bcTreatment.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendBrightnessContrastTreatment: 1");      
    caller = bcTreatment;

	    if ( !appendToolTreatment( caller ) ){
	      if ( !appendAnnotationStack( caller ) ){
	      		if ( !appendPreMetaDataStack( caller ) ) {
    	      appendMetaDataStack( caller );
	        }
	      }
	    }

    return true;
  }

  /**
   * The treatment stack's final treatment becomes the source for the next present stage, tried in
   * the order brightness/contrast, tool, annotation, pre-metadata, metadata.
   */
  private boolean appendTreatmentStack( Treatment caller ) throws ApplicationException {
    if ( treatmentStack == null ) return false;
    treatmentStack.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendTreatmentStack:"+treatmentStack.size());
    treatmentStack.printDebugInfo();
    caller = treatmentStack.getFinalTreatment();
    if ( !appendBrightnessContrastTreatment(caller ) ) {
      if ( !appendToolTreatment( caller ) ) {
        if ( !appendAnnotationStack( caller ) ) {
	          if ( !appendPreMetaDataStack( caller ) ) {
	            appendMetaDataStack( caller );
	          }
	        }
	      }
    }
    return true;
  }

  /**
   * Pre-treatment comes after the device stack. From here the search continues with treatment,
   * brightness/contrast, tool, annotation, pre-metadata and metadata.
   */
  private boolean appendPreTreatmentStack( Treatment caller ) throws ApplicationException {
    if ( preTreatmentStack == null ) return false;
    preTreatmentStack.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendPreTreatmentStack:"+preTreatmentStack.size());
    preTreatmentStack.printDebugInfo();
    caller = preTreatmentStack.getFinalTreatment();
    if ( !appendTreatmentStack( caller ) ) {
	      if ( !appendBrightnessContrastTreatment( caller ) ) {
        if ( !appendToolTreatment( caller ) ) {
          if ( !appendAnnotationStack( caller ) ) {
	      	      if ( !appendPreMetaDataStack( caller ) ) {
	        	      appendMetaDataStack( caller );
	        	    }
	          	}
	        }
      }
    }
    return true;
  }

  /**
   * Device corrections are the first stage after the source, so this helper may hand on to any of
   * the later stages.
   */
  private boolean appendDeviceTreatmentStack( Treatment caller ) throws ApplicationException {
    if ( deviceTreatmentStack == null ) return false;
    deviceTreatmentStack.setSourceTreatment( caller );
    System.out.println("ImageWrapper.appendDeviceTreatmentStack:"+deviceTreatmentStack.size());
    deviceTreatmentStack.printDebugInfo();
    caller = deviceTreatmentStack.getFinalTreatment();

	    if ( !appendPreTreatmentStack( caller ) ) {
	      if ( !appendTreatmentStack( caller ) ) {
	        if ( !appendBrightnessContrastTreatment( caller ) ) {
        if ( !appendToolTreatment( caller ) ) {
	          if ( !appendAnnotationStack( caller ) ) {
	              if ( !appendPreMetaDataStack( caller ) ) {
	                appendMetaDataStack( caller );
	              }
	            }
	          }
        }
      }
    }
    return true;
  }

  /**
   * Example with only a treatment stack and a metadata stack present. The device and pre-treatment
   * helpers return false, and appendTreatmentStack sets the treatment stack's source to the source
   * treatment. Brightness/contrast, tool, annotation and pre-metadata return false, so
   * appendMetaDataStack attaches metadata to the treatment stack's final treatment. With no stage
   * at all, nothing is linked and the getters render the source treatment directly.
   */
  private void updateTreatmentChain() throws ApplicationException {
    Treatment sourceTreatment = getSourceTreatment(); // start with this
    if ( !appendDeviceTreatmentStack( sourceTreatment ) ) {
      if ( !appendPreTreatmentStack( sourceTreatment ) ) {
        if ( !appendTreatmentStack( sourceTreatment ) ) {
          if ( !appendBrightnessContrastTreatment( sourceTreatment ) ) {
            if ( !appendToolTreatment( sourceTreatment ) ) {
              if ( !appendAnnotationStack( sourceTreatment ) ) {
                if ( !appendPreMetaDataStack( sourceTreatment ) ) {
                  appendMetaDataStack( sourceTreatment );
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Links the stages with explicit nested branches instead of the append helpers, in the order
   * device, pre-treatment, treatment, tool, annotation, pre-metadata, metadata. It never refers to
   * the brightness/contrast treatment.
   */
  private void _updateTreatmentChain() throws ApplicationException {
    if ( deviceTreatmentStack != null ) {
      deviceTreatmentStack.setSourceTreatment( getSourceTreatment() );
      if ( preTreatmentStack != null ) {
        preTreatmentStack.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
        if ( treatmentStack != null ) {
          treatmentStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
          if ( toolTreatment != null ) {
            toolTreatment.setSourceTreatment( treatmentStack.getFinalTreatment() );
            if ( annotationStack != null ) {
              annotationStack.setSourceTreatment( toolTreatment );
              if ( preMetaDataStack != null ) {
                preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
                if ( metaDataStack != null ) {
                  metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
                }
              } else if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
              }              
            } else if ( preMetaDataStack != null ) {
              preMetaDataStack.setSourceTreatment( toolTreatment );
              if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
              }
            } else if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( toolTreatment );
            }
          } else if ( annotationStack != null ) {
            annotationStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
            if ( preMetaDataStack != null ) {
              preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
              if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
              }
            } else if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            }
          } else if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
          }
        } else if ( toolTreatment != null ) {
          toolTreatment.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
          if ( annotationStack != null ) {
            annotationStack.setSourceTreatment( toolTreatment );
            if ( preMetaDataStack != null ) {
              preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
              if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
              }
            } else if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            }
          } else if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( toolTreatment );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( toolTreatment );
          }
        } else if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
        }
      } else if ( treatmentStack != null ) {
        treatmentStack.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
        if ( toolTreatment != null ) {
          toolTreatment.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( annotationStack != null ) {
            annotationStack.setSourceTreatment( toolTreatment );
            if ( preMetaDataStack != null ) {
              preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
              if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
              }
            } else if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            }
          } else if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( toolTreatment );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( toolTreatment );
          }
        } else if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
        }
      } else if ( toolTreatment != null ) {
        toolTreatment.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
        if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( toolTreatment );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( toolTreatment );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( toolTreatment );
        }
      } else if ( annotationStack != null ) {
        annotationStack.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
        if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
        }
      } else if ( preMetaDataStack != null ) {
        preMetaDataStack.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
        if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
        }
      } else if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( deviceTreatmentStack.getFinalTreatment() );
      }
    } else if ( preTreatmentStack != null ) {
      // Each outer branch takes the first present stage and attaches it to the source treatment.
      // The nested branches repeat the same pattern for the remaining stages.
      preTreatmentStack.setSourceTreatment( getSourceTreatment() );
      if ( treatmentStack != null ) {
        treatmentStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
        if ( toolTreatment != null ) {
          toolTreatment.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( annotationStack != null ) {
            annotationStack.setSourceTreatment( toolTreatment );
            if ( preMetaDataStack != null ) {
              preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );

              if ( metaDataStack != null ) {
                metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
              }
            } else if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            }
          } else if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( toolTreatment );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( toolTreatment );
          }
        } else if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
        }
      } else if ( toolTreatment != null ) {
        toolTreatment.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
        if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( toolTreatment );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( toolTreatment );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( toolTreatment );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( toolTreatment );
        }
      } else if ( annotationStack != null ) {
        annotationStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
        if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
        }
      } else if ( preMetaDataStack != null ) {
        preMetaDataStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
        if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
        }
      } else if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( preTreatmentStack.getFinalTreatment() );
      }
    } else if ( treatmentStack != null ) {
      treatmentStack.setSourceTreatment( getSourceTreatment() );
      if ( toolTreatment != null ) {
        toolTreatment.setSourceTreatment( treatmentStack.getFinalTreatment() );
        if ( annotationStack != null ) {
          annotationStack.setSourceTreatment( toolTreatment );
          if ( preMetaDataStack != null ) {
            preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
            if ( metaDataStack != null ) {
              metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );

            }
          } else if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          }
        } else if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( toolTreatment );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( toolTreatment );
        }
      } else if ( annotationStack != null ) {
        annotationStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
        if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
        }
      } else if ( preMetaDataStack != null ) {
        preMetaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
        if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
        }
      } else if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( treatmentStack.getFinalTreatment() );
      }
    } else if ( toolTreatment != null ) {
      toolTreatment.setSourceTreatment( getSourceTreatment() );
      if ( annotationStack != null ) {
        annotationStack.setSourceTreatment( toolTreatment );
        if ( preMetaDataStack != null ) {
          preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
          if ( metaDataStack != null ) {
            metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
          }
        } else if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
        }
      } else if ( preMetaDataStack != null ) {
        preMetaDataStack.setSourceTreatment( toolTreatment );
        if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
        }
      } else if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( toolTreatment );
      }
    } else if ( annotationStack != null ) {
      annotationStack.setSourceTreatment( getSourceTreatment() );
      if ( preMetaDataStack != null ) {
        preMetaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
        if ( metaDataStack != null ) {
          metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
        }
      } else if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( annotationStack.getFinalTreatment() );
      }
    } else if ( preMetaDataStack != null ) {
      preMetaDataStack.setSourceTreatment( getSourceTreatment() );
      if ( metaDataStack != null ) {
        metaDataStack.setSourceTreatment( preMetaDataStack.getFinalTreatment() );
      }
    } else if ( metaDataStack != null ) {
      metaDataStack.setSourceTreatment( getSourceTreatment() );
    }
  }

  /**
   * There is no duplicate check. A listener registered twice receives every change twice, and one
   * removeOperatorListener call removes only one of its entries.
   */
  public void registerOperatorListener( OperatorListener listener ) {
    if ( listeners == null ) listeners = new ArrayList<OperatorListener>();
    listeners.add( listener );
  }

  public void removeOperatorListener( OperatorListener listener ) {
    if ( listeners != null ) listeners.remove( listener );
  }

public void operatorDataChanged( Operator source, boolean preview ) throws ApplicationException {
	  // The setters call this directly after relinking. It marks the wrapper dirty, passes the
	  // event on unchanged to the operator listeners, and then tells media item change listeners
	  // that this wrapper changed.
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage("ImageWrapper", "operatorDataChanged called, setting dirty flag to true");
    dirty = true;
    if ( listeners != null ) {
      // The listener list is iterated directly. A listener must not add or remove operator
      // listeners on this wrapper while it is being notified, or the iterator throws
      // ConcurrentModificationException.
      ListIterator iter = listeners.listIterator();
      while ( iter.hasNext() ) ((OperatorListener) iter.next()).operatorDataChanged( source, preview );
    }
      // The media item event is sent even when no operator listener is registered.
      this.fireMediaItemChangeListenerMediaItemChangedEvent( this, preview );
  }

  public void operatorEditDataChanged( Operator source, boolean edit ) throws ApplicationException {
    // Edit-state changes are only passed on. Unlike data changes, they neither mark the wrapper
    // dirty nor reach media item change listeners.
    if ( listeners != null ) {
      ListIterator iter = listeners.listIterator();
      while ( iter.hasNext() ) ((OperatorListener) iter.next()).operatorEditDataChanged( source, edit );
    }
  }

  public void flush() throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
    debuggerService.logMessage(this,"Image Wrapper - flush");
    // Stages are flushed from the end of the chain back towards its head: metadata, annotation,
    // tool, brightness/contrast, treatment, pre-treatment, device, and last the source treatment.
    // Null stages are skipped.
    if ( metaDataStack != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling metaDataStack flush");
      metaDataStack.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from metaDataStack flush");
    }
    if ( annotationStack != null ) {
    debuggerService.logMessage(this,"Image Wrapper - Calling annotationStack flush");
      annotationStack.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from annotationStack flush");

    }
    if ( toolTreatment != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling toolTreatment flush");
      toolTreatment.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from toolTreatement flush");
    }
    if ( bcTreatment != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling bcTreatment flush");
      bcTreatment.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from bcTreatment flush");
    }
    if ( treatmentStack != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling TreatmentStack flush");
      treatmentStack.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from TreatmentStack flush");
    }
    if ( preTreatmentStack != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling PretreatmentStack flush");
      preTreatmentStack.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from  TreatmentStack flush");

    }
    if ( deviceTreatmentStack != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling deviceTreatmentStack flush");
      deviceTreatmentStack.flush();
      debuggerService.logMessage(this,"Image Wrapper - Returned from deviceTreatmentStack flush");
    }
    if ( sourceTreatment != null ) {
      debuggerService.logMessage(this,"Image Wrapper - Calling sourceTreatment flush");
      sourceTreatment.flush();
      debuggerService.logMessage(this,"Image Wrapper - returned from sourceTreatment flush");
      if ( imageSourcePath != null ) {
        /////////////////////////////
        // If we have not source image path then this image is unable to be
        // rebuilt and the image is held only in the sourceTreatment.
        // Otherwise, we set the image to null since it will hold a lot of memory
        /////////////////////////////
        debuggerService.logMessage(this,"setting sourceImage = null");
        sourceImage = null; 
      }
    }
  }

  public boolean isFlushed() throws ApplicationException {
    // A null stage counts as flushed, so with no stages and no source treatment this returns true.
    // The first stage that reports not flushed ends the check with false.
    if ( toolTreatment != null ) {
      if ( !toolTreatment.isFlushed() ) return false;
    }
    if ( metaDataStack != null ) {
      if ( !metaDataStack.isFlushed() ) return false;
    }
    if ( annotationStack != null ) {
      if ( !annotationStack.isFlushed() ) return false;
    }
    if ( bcTreatment != null ) {
      if ( !bcTreatment.isFlushed() ) return false;
    }
    if ( treatmentStack != null ) {
      if ( !treatmentStack.isFlushed() ) return false;
    }
    if ( preTreatmentStack != null ) {
      if ( !preTreatmentStack.isFlushed() ) return false;
    }
    if ( deviceTreatmentStack != null ) {
      if ( !deviceTreatmentStack.isFlushed() ) return false;
    }

    if ( sourceTreatment != null ) {
      if ( !sourceTreatment.isFlushed() ) {
        return false;
      }
    }
    return true;
  }

  /**
    * Adds an {@link MediaItemChangeListener#mediaItemChangedEvent} listener.
    * This listener will be notified when the value of the media data changes.
    * @param listener The listener object to add.
    */
   public synchronized void addMediaItemChangeListener( MediaItemChangeListener listener )
   {
      // The list is created lazily, and a listener already in it is not added again, so each
      // listener hears each event once.
      if ( mediaItemChangeListenerList == null )
         mediaItemChangeListenerList = new ArrayList<MediaItemChangeListener>();

      if ( !mediaItemChangeListenerList.contains( listener ) )
         mediaItemChangeListenerList.add( listener );
   }

   /**
    * Removes an {@link MediaItemChangeListener#mediaItemChangedEvent} listener.
    * This listener will stop being notified when the value of the media data changes.
    * @param listener The listener object to remove.
    */
   public synchronized void removeMediaItemChangeListener( MediaItemChangeListener listener )
   {
      if ( mediaItemChangeListenerList != null )
         mediaItemChangeListenerList.remove( listener );
   }

   /**
    * Notifies all registered {@link MediaItemChangeListener#mediaItemChangedEvent} listeners when the value of the
    * data field changes.
    */
   private void fireMediaItemChangeListenerMediaItemChangedEvent(MediaItem mediaItem, boolean preview) throws ApplicationException {
      ArrayList<MediaItemChangeListener> list = null;
      synchronized ( this ) {
         if ( mediaItemChangeListenerList == null )
            return;
                  // The list is copied while the lock is held, and the listeners are called
                  // outside it. A listener may therefore add or remove listeners during
                  // notification without disturbing this loop; such changes take effect from the
                  // next event.
                  list = (ArrayList<MediaItemChangeListener>) mediaItemChangeListenerList.clone();
       }
       for ( int i = 0; i < list.size(); i++ ) {
         ( list.get(i) ).mediaItemChangedEvent( mediaItem, preview );
       }
  }

  ////////////////
  // Media Item Interface Methods
  ////////////////

  public int getMediaFrameCount() {
    // An image wrapper is a single-frame media item, so the frame arguments of the getMediaFrame
    // methods are ignored.
    return 1;
  }
  
  public int getCurrentFrame() {
    return 0; // there is only one "frame"
  }

  public BufferedImage getMediaFrame(int frame) throws ApplicationException {
    // Renders the whole chain through getFinalImage at the current output scale and copies the
    // result into a BufferedImage.
    return getFinalImage().createInstance().getAsBufferedImage();
  }

  public BufferedImage getMediaFrame(int frame, int maxWidth, int maxHeight) throws ApplicationException {
	  DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
	  debuggerService.logMessage(this, "ImageWrapper- getMediaFrame()");

    float scale;
    float currentScale = getOutputScale();

    // The output scale is forced to 1.0 so that the width and height measured below are taken at
    // full output size.
    if ( currentScale != 1.0f ) {
      //set it to 100% to pull the data directly out of the source image once
      setOutputScale( 1.0f );
    }

    // Comparing cross products compares aspect ratios without dividing. When width*maxHeight <
    // maxWidth*height, the image is taller relative to the box and its height limits the scale.
    // For example, a 200x400 image in a 100x100 box gives 20000 < 40000, so scale = 100/400 = 0.25
    // and the result is 50x100. A 400x200 image gives 40000, which is not below 20000, so scale =
    // 100/400 = 0.25 and the result is 100x50.
    int imageWidth = getFinalImage().getWidth();
    int imageHeight = getFinalImage().getHeight();

    // Fit the image into the given space, keeping its aspect ratio
    if ( imageWidth * maxHeight < maxWidth * imageHeight) {
      scale = (float) maxHeight / (float) imageHeight;
    } else {
      scale = (float) maxWidth / (float) imageWidth;
    }

    // The other overload finds the scale already at 1.0 and leaves it alone, so restoring the
    // caller's scale is left to this method.
    BufferedImage image = getMediaFrame( frame, scale );

    // The original scale is put back only when it differs from the current one. If rendering
    // throws first, the scale stays at 1.0.
    if ( currentScale != getOutputScale() ) {
      //set back the scale that it was originaly
      setOutputScale( currentScale );
    }

    return image;
  }

  public BufferedImage getMediaFrame(int frame, float scale) throws ApplicationException {

    float currentScale = getOutputScale();

    // The scaling is done by JAI on the full-size final image rather than by the output treatment,
    // so the output scale is held at 1.0 while rendering.
    if ( currentScale != 1.0f ) {
      //set it to 100% to pull the data directly out of the souce image once
      setOutputScale( 1.0f );
    }

    // Scale the original image
    ParameterBlock pb = new ParameterBlock();
    pb.addSource( getFinalImage() ); // The source image
    pb.add( scale ); // The xScale
    pb.add( scale ); // The yScale
    pb.add( 0.0F ); // The x translation
    pb.add( 0.0F ); // The y translation
    // Both axes use the same factor, so the aspect ratio is kept. For example, a scale of 0.5
    // turns an 800x600 final image into 400x300.
    pb.add( new InterpolationBilinear( 8 ) ); // Bilinear interpolation with 8 subsample bits

    RenderedOp ro = JAI.create( "scale", pb );

    BufferedImage image = ro.getAsBufferedImage();
    

    if ( currentScale != getOutputScale() ) {
      //set back the scale that it was originaly
      setOutputScale( currentScale );
    }

    return image;
  }


  public int getMediaWidth() throws ApplicationException {
    // Each size query renders through getFinalImage, which also clears the output's changed flag.
    return getFinalImage().getWidth();
  }

  public int getMediaHeight() throws ApplicationException {
    return getFinalImage().getHeight();
  }
  
  public void flushMedia() throws ApplicationException {
	flush();
  }
  
  public boolean isMediaFlushed() throws ApplicationException {
	return isFlushed();
  }


  public void resetWrapper() throws ApplicationException {
  }
  /**
   * Transient fields such as the source treatment, the tool treatment and the listener lists are
   * not restored by deserialization. This recreates the source treatment and relinks the stages
   * that were serialized behind it.
   */
  public void reinitializeWrapper() throws ApplicationException {
    //build stuff (for objects that were deserialized.)
	getSourceTreatment();
    updateTreatmentChain();
  }

  public void copySettings( MediaItem source ) throws ApplicationException {
    // Makes this wrapper take over another wrapper's series id, thumbnail, metadata, placeholders,
    // tooth numbers and stage settings. A source that is not an ImageWrapper is ignored.
    if ( source instanceof ImageWrapper ) {
    	DebuggerService debuggerService  = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");

      ImageWrapper o = (ImageWrapper) source;
      debuggerService.logMessage("ImageWrapper","copySettings");
      // Remove all listeners from this object before updateing.
      List<OperatorListener> tempList = new ArrayList<OperatorListener>();
      // Operator listeners are set aside during the copy, so the many change events fired by the
      // setters below do not reach them. Media item change listeners stay attached and are still
      // notified.
      if (listeners != null) {
        tempList.addAll( listeners );
        listeners.clear();
      }

      id = o.id;
      // The other wrapper's thumbnail object itself is taken over and pointed at this wrapper.
      // Both wrappers then hold one thumbnail whose source is this one.
      this.thumbnail = (ImageThumbnail) o.getThumbnail();
      this.thumbnail.setSourceImage(this);

      debuggerService.logMessage("ImageWrapper","copySettings: after this.thumbnail, icon = "+this.thumbnail.debugGetImageIcon());

      // The metadata map is moved, not copied. The source wrapper's map field becomes null, so its
      // own metadata methods throw NullPointerException afterwards.
      this.metaData = o.metaData;
      o.metaData = null;
      // The placeholder list becomes shared by reference with the source wrapper.
      this.layoutPlaceholderTags = o.getLayoutPlaceholderList();

      this.toothNumbers = o.toothNumbers;

      this.thumbnail.setSourceImage( this );

//////////////////////////////////////////////////////////////////////
///////////// Copy All Treatments ////////////////////////////
//////////////////////////////////////////////////////////////////////
      TreatmentService treatService = (TreatmentService) Application.getUtilities().getModuleManager().getModule("treatment");


      debuggerService.logMessage("ImageWrapper","copySettings: setup the device-treatment stack.");
//////////////////////////////////////////////////////////////////////
///////////// Start Device Stack Treatment ////////////////////////////
//////////////////////////////////////////////////////////////////////
        if ( o.getDeviceTreatmentStack() != null ) {
	        // A fresh stack from the treatment service is installed first, which relinks the chain
	        // and notifies. Only then does it receive the source's settings. Every stage below
	        // follows this same pattern.
	        TreatmentStack treatStack = treatService.getTreatmentStack();
	        setDeviceTreatmentStack( treatStack );
            treatStack.copySettings( o.getDeviceTreatmentStack() );
        } else {
          // When the source has no device stack, this wrapper's own stack is detached and the
          // chain rebuilt without it. No change event is sent for the removal.
          if ( deviceTreatmentStack != null ) {
            deviceTreatmentStack.removeOperatorListener( this );
            deviceTreatmentStack = null;
            updateTreatmentChain();
          }
        }

//////////////////////////////////////////////////////////////////////
///////////// Start Pre-Treatment Stack ////////////////////////////
//////////////////////////////////////////////////////////////////////

      debuggerService.logMessage("ImageWrapper","copySettings: setup the pre-treatment stack.");
        if ( o.getPreTreatmentStack() != null ) {
	        TreatmentStack treatStack = treatService.getTreatmentStack();
	        setPreTreatmentStack( treatStack );
            treatStack.copySettings( o.getPreTreatmentStack() );
        } else {
          if ( preTreatmentStack != null ) {
            preTreatmentStack.removeOperatorListener( this );
            preTreatmentStack = null;
            updateTreatmentChain();
          }
        }

//////////////////////////////////////////////////////////////////////
///////////// Start Treatment Stack ////////////////////////////
//////////////////////////////////////////////////////////////////////

      debuggerService.logMessage("ImageWrapper","copySettings: setup the treatment stack.");
        if ( o.getTreatmentStack() != null ) {
          TreatmentStack treatStack = treatService.getTreatmentStack();
          setTreatmentStack( treatStack );
          treatStack.copySettings( o.getTreatmentStack() );
        } else {
          if ( treatmentStack != null ) {
            treatmentStack.removeOperatorListener( this );
            treatmentStack = null;
            updateTreatmentChain();
          }
        }

//////////////////////////////////////////////////////////////////////
///////////// Start bcTreatment ///////////////////////////////
//////////////////////////////////////////////////////////////////////

      debuggerService.logMessage("ImageWrapper","copySettings: setup the brightness contrast treatmetn.");
        if ( o.getBrightnessContrastTreatment() != null ) {
          // The brightness/contrast treatment is fetched from the treatment service by name and
          // installed with notification on.
          Treatment treatment = treatService.getTreatment( "brightness.contrast" );
          setBrightnessContrastTreatment( treatment, true );
          treatment.copySettings( o.getBrightnessContrastTreatment() );
        } else {
          if ( bcTreatment != null ) {
            bcTreatment.removeOperatorListener( this );
            bcTreatment = null;
            updateTreatmentChain();
          }
        }

//////////////////////////////////////////////////////////////////////
///////////// Start Graphics Treatment Stack ////////////////////////////
//////////////////////////////////////////////////////////////////////

      debuggerService.logMessage("ImageWrapper","copySettings: setup the Annotation stack.");
        if ( o.getAnnotationStack() != null ) {
          AnnotationStack treatStack = treatService.getAnnotationStack();
          setAnnotationStack( treatStack );
          treatStack.copySettings( o.getAnnotationStack() );
        } else {
          if ( annotationStack != null ) {
            annotationStack.removeOperatorListener( this );
            annotationStack = null;
            updateTreatmentChain();
          }
        }

      debuggerService.logMessage("ImageWrapper","copySettings: setup the PerMetaData stack.");
        if ( o.getPreMetaDataStack() != null ) {
          MetaDataStack treatStack = treatService.getMetaDataStack();
          setPreMetaDataStack( treatStack );
          treatStack.copySettings( o.getPreMetaDataStack() );
          MetaDataAnnotation mda = null;
          // The loop runs again after copySettings, so every operator the stack holds after the
          // copy has this wrapper as its media item, not only those present when the stack was
          // installed.
          for ( Operator treatment : preMetaDataStack ) {
            mda = (MetaDataAnnotation) treatment;
            mda.setMediaItem( this );
          }
        } else {
          if ( preMetaDataStack != null ) {
            preMetaDataStack.removeOperatorListener( this );
            preMetaDataStack = null;
            updateTreatmentChain();
          }
        }
//////////////////////////////////////////////////////////////////////
///////////// Start MetaData Treatment Stack ////////////////////////////
//////////////////////////////////////////////////////////////////////

      debuggerService.logMessage("ImageWrapper","copySettings: setup the MetaData stack.");
        if ( o.getMetaDataStack() != null ) {
          MetaDataStack treatStack = treatService.getMetaDataStack();
          setMetaDataStack( treatStack );
          treatStack.copySettings( o.getMetaDataStack() );
          MetaDataAnnotation mda = null;
          for ( Operator treatment : metaDataStack ) {
            mda = (MetaDataAnnotation) treatment;
            mda.setMediaItem( this );
          }
        } else {
          if ( metaDataStack != null ) {
            metaDataStack.removeOperatorListener( this );
            metaDataStack = null;
            updateTreatmentChain();
          }
        }

      // Reset the dirty flag, so that this object is no longer seen as dirty
      this.thumbnail.forceDirtyFlag( false );
      // Both the thumbnail and this wrapper end up clean, even though the setters above set dirty
      // through operatorDataChanged.
      dirty = false;

      // Restore the listener list of the object
      if ( tempList.size() > 0 ) {
        // listeners cannot be null here, because tempList has entries only when listeners existed.
        // The saved listeners are appended after any that were registered during the copy.
        listeners.addAll(tempList);
        tempList.clear();
      }


    }

  }

public String getToothNumbers() {
	return toothNumbers;
}

public void setToothNumbers(String toothNumbers) {
	// Changing the tooth numbers marks the wrapper dirty. The blank-image and modified-image flags
	// below are set without touching the dirty flag.
	this.toothNumbers = toothNumbers;
	dirty = true;
}
public boolean isBlankImage() {
	return blankImage;
}

public void setBlankImage(boolean blankImage) {
	this.blankImage = blankImage;
}

public boolean isModImage() {
	return isModifiedImageAvailable;
}

public void setModImage(boolean isModImage) {
	this.isModifiedImageAvailable = isModImage;
}
public void enableSlowTreatments(boolean isSlowTreatment) throws ApplicationException {
	// Only the pre-treatment and treatment stacks receive this setting, and a stack that is absent
	// is skipped.
	if (preTreatmentStack != null) {
		preTreatmentStack.enableSlowTreatments(isSlowTreatment);
	} 
    if (treatmentStack != null) {
      treatmentStack.enableSlowTreatments(isSlowTreatment);
    }
		
}
}
