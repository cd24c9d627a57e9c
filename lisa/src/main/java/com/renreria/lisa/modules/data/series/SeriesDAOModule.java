/*
 * Stores and loads image series for studies and patients through the ORM service. The pixels of
 * each single-image series are kept as a DICOM file in the distributed file system, and the
 * settings of its ImageWrapper are kept as XStream XML inside the entity. initialize looks up the
 * debugger, orm, dfs, gui and i18n modules and registers the two entity classes, so it must run
 * before any other method. Saving goes updateMediaItem, then retrieveSeries, encodeMediaItem and
 * updateSeries. Loading goes through generateMediaItem, which rebuilds a wrapper from the stored
 * file and XML or draws a placeholder. Database methods open a named OrmContext per call and close
 * it with true when they finish normally and with false on their caught failure paths.
 */
package com.renreria.lisa.modules.data.series;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DFSWriter;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.sun.media.jai.codec.FileSeekableStream;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.RenderedOp;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.dcm4che2.data.BasicDicomObject;

/**
 * Module that serves the SeriesDAO contract; all service fields below stay null until initialize
 * has run.
 */
public class SeriesDAOModule extends Module implements SeriesDAO {

	// Variables...

	private static final boolean USE_DICOM_FOR_DFS = true;
	private static final boolean USE_PRETTY_XML_MODE = false;
	/**
	 * JPQL returning only ids of series flagged deleted, with the most recently modified first.
	 */
	private static final String SELECT_ALL_DELETED_SERIES = "select s.id from SeriesEntity as s where s.deleted=true order by s.modifiedTimestamp DESC";
	/**
	 * Substring match on the stored tooth-number text of non-deleted series; the caller's value is
	 * wrapped in % signs before binding to :NUMBER.
	 */
	private static final String SELECT_SERIES_TOOTH_NUMBER_SEARCH = "select s.id from SeriesEntity as s where s.deleted=false and s.toothNumbers like :NUMBER order by s.modifiedTimestamp DESC";
	/**
	 * Case-insensitive comment search: the stored comment is lowered here, and the search text is
	 * lowered in retrieveSeriesBySeriesComment.
	 */
	private static final String SELECT_SERIES_BY_SERIES_COMMENT = "select s.id from SeriesEntity as s where (s.deleted=false) and (lower(s.comment) like :stext) order by s.modifiedTimestamp DESC";
	/**
	 * Ids of every non-deleted series, with no ORDER BY, so the row order is whatever the database
	 * returns.
	 */
	private static final String SELECT_ALL_SERIES = "select s.id from SeriesEntity as s where (s.deleted=false) ";
	/**
	 * Prepended as text to a series id to form the DFS id of a modified image; see
	 * createModifiedImage.
	 */
	private static final String   MODIFIED_IMAGE_PREFIX = "55";	


	/**
	 * Logger used for progress and corruption messages; some calls pass the service itself rather
	 * than this module as the source.
	 */
	private DebuggerService bug;
	
	/**
	 * ORM, DFS, GUI and i18n services, each resolved by module name in initialize.
	 */
	private OrmService ormService;
	private DistributedFileSystemService dfsService;
	private GuiService guiService;
	private I18NService i18n;
	
	/**
	 * Text bundle loaded in initialize; createMissingMediaItem reads its label from it, so
	 * placeholders need initialize to have run.
	 */
	private ResourceBundle myBundle = null;
    
	// Methods..

	@SuppressWarnings("unchecked")
	public List<String> moduleDependencies() {
		// These names must match the names passed to getModule in initialize, or the casts there
		// get the wrong module or none.
		return Arrays.asList(new String[] { "debugger", "orm", "dfs", "gui", "i18n" });
	}

	public void initialize(Properties props) throws ApplicationException {
		// Each service is fetched by name and cast; a module registered under one of these names
		// with another type fails with ClassCastException here.
		ModuleManager mm = Application.getUtilities().getModuleManager();
		this.bug = (DebuggerService) mm.getModule("debugger");
		this.ormService = (OrmService) mm.getModule("orm");
		this.dfsService = (DistributedFileSystemService) mm.getModule("dfs");
		this.guiService = (GuiService) mm.getModule("gui");
		this.i18n = (I18NService) mm.getModule("i18n");
		
		// The default bundle is registered before getBundle asks for the same base name.
		this.i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.series.seriesDAOModuleText");
		myBundle = this.i18n.getBundle("com.renreria.lisa.modules.data.series.seriesDAOModuleText");
		

		bug.logMessage(this, "SeriesDAO module initializing...");

		// Register the entity classes with the orm service...
		ormService.registerEntityClass(new EntityRegistrationWrapper(SeriesEntity.class, this));
		// Both entity classes are registered so that the ORM layer can handle the SeriesEntity
		// base type and the SingleImageSeriesEntity subtype used throughout this class.
		ormService.registerEntityClass(new EntityRegistrationWrapper(SingleImageSeriesEntity.class, this));
	}

	public void destroy() throws ApplicationException {
	}

	
	/**
	 * Only SingleImageSeriesEntity is supported; any other subtype throws. Missing XML, a failed
	 * file lookup or a null file each log a message and return the placeholder from
	 * createMissingMediaItem instead of throwing. The forceUpdate argument is not read in this
	 * method.
	 */
	public MediaItem generateMediaItem(SeriesEntity se, boolean forceUpdate) throws ApplicationException, IOException {

		if (se == null) {
			throw new ApplicationException("Error 42: null passed to generateMediaItem.");
		}

		if (se instanceof SingleImageSeriesEntity) {
			SingleImageSeriesEntity sise = (SingleImageSeriesEntity)se;
			String xml = sise.getImageWrapperXml();
			Long dfsId = sise.getImageDfsId();
			// A missing DFS id is replaced by 0, and the file lookup below goes on with that id;
			// the placeholder is returned if no file comes back.
			if (dfsId == null) {
				dfsId = new Long(0L);
			}
			// An empty XML string counts as missing, the same as null.
			if ((xml == null) || (xml.length() == 0) || (dfsId == null)) {
				bug.logMessage(bug, "Database series corruption detected (xml or dfs id is null), id: " + se.getId());
				return createMissingMediaItem(Long.toString(se.getId()));
			}
			File srcFile = null;
			// An IOException from the DFS is logged and turned into a placeholder, so callers that
			// load a whole study still get one item per series.
			try {
				srcFile = dfsService.retrieveFile(dfsId, false);	
			} catch (IOException iox) {
				bug.logMessage(bug, "Database series corruption (unable to find the base file), id: " + se.getId() + " Caught IOException: " + iox.getMessage());
				return createMissingMediaItem(Long.toString(se.getId()));
			}
			if (srcFile == null) {
				bug.logMessage(bug, "Database series corruption (unable to find the base file), id: " + se.getId());
				return createMissingMediaItem(Long.toString(se.getId()));
			}
			XStream xstream = new XStream();
			// XStream builds only types matching these patterns from the XML; a type outside them
			// makes fromXML throw.
			xstream.allowTypesByWildcard(new String[] { "com.renreria.lisa.**", "java.awt.**", "javax.swing.ImageIcon" });
			ImageWrapper savedImageWrapper = (ImageWrapper)xstream.fromXML(xml);
			FileSeekableStream fssSrc = new FileSeekableStream(srcFile);
			// A fresh wrapper is built to read the DFS file as a DICOM source; the deserialized
			// wrapper only supplies settings.
			ImageWrapper out = new ImageWrapper();
			out.setDicomSourceStream(true);
			out.setImageSourceStream(fssSrc);
			out.setImageSourcePath(srcFile);
			// Settings are copied after the source stream and path are set, so they apply to the
			// image just read from the DFS file.
			out.copySettings(savedImageWrapper);
			// The item has just been loaded and matches the store, so it is marked clean;
			// updateMediaItem then skips it unless asked to write anyway.
			out.setDirtyFlag(false);

			return out;
		} else {
			throw new ApplicationException("Error 43: generateMediaItem passed a series entity that is not supported.");
		}
	}

	/**
	 * Writes an ImageWrapper into a SingleImageSeriesEntity in memory only; the caller persists
	 * the entity, as updateMediaItem does with updateSeries. The DICOM file is written only the
	 * first time, while the entity has no DFS id, and later calls only replace the XML and tooth
	 * numbers.
	 */
	@SuppressWarnings("deprecation")
	public void encodeMediaItem(SeriesEntity e, MediaItem m) throws ApplicationException, IOException {

		if ((e == null) || (m == null)) {
			throw new ApplicationException("Error 42: One or more parameters for encodeMediaItem are null.");
		}

		// A media item with no series id is accepted and takes the entity's id at the
		// serialization step below; an item carrying a different id is refused.
		if ((m.getSeriesId() != null) && (m.getSeriesId().equals(e.getId()) == false)) {
			throw new ApplicationException("Error 43: Media item id does not match the id of the series it is being encoded into. MediaItem id " + m.getSeriesId() + ", Series id " + e.getId());
		}
		
		// The dicom save...
		if (m instanceof ImageWrapper) {

			if (e instanceof SingleImageSeriesEntity) {

				bug.logMessage(this, "Encoding Media Item into Entity (" + e.getId() + ")...");
				
				
				
				// Cast the objects
				ImageWrapper iw = (ImageWrapper)m;
				SingleImageSeriesEntity sise = (SingleImageSeriesEntity)e;

				// A non-null DFS id means the pixels are already stored, so the file write is
				// skipped and later edits reach the entity only as XML settings.
				if (sise.getImageDfsId() == null) {

					// Save the image.

					bug.logMessage(this, "The image needs to be saved...");
					// The original image is rendered with output scale 1.0, and the caller's scale
					// is put back straight after. For example, a wrapper at 0.5 is set to 1.0,
					// rendered, then set back to 0.5.
					float originalScale = iw.getOutputScale();
					if (originalScale != 1.0f) {
						iw.setOutputScale(1.0f);
					}


					RenderedOp op = iw.getOriginalImage();
					if (op == null) {
						throw new ApplicationException("Error 42: getOriginalImage returned null from image wrapper.");
					}
					// createInstance renders the JAI operation chain, and the result is copied
					// into a BufferedImage that the DICOM writer can take.
					BufferedImage bi = op.createInstance().getAsBufferedImage();
					if (bi == null) {
						throw new ApplicationException("Error 42: getOriginalImage().createInstance().getAsBufferedImage() returned null from image wrapper!");
					}
					if (originalScale != 1.0f) {
						iw.setOutputScale(originalScale);
					}

					//Create a file and dfs id for the new image...
					Long imageId = sise.getId();
					String fileType = "dcm";
					// The DFS entry is created under the series id with type "dcm". A null writer
					// is reported as exceeded capacity.
					DFSWriter dfsWriter = dfsService.createFile(imageId, fileType);
					if (dfsWriter == null) {
						throw new IOException("Error 42: Unable to create file, disc capacity exceeded.");
					}

					File saveFile = dfsWriter.getFile();
					if (saveFile == null) {
						throw new ApplicationException("Error 42: save file from writer is null.");
					}
					bug.logMessage(this, "Writing image to dfs ... saveFile=" + saveFile.getAbsolutePath());
					
					// Do the save, with up to 2 tries.
					
					boolean complete = false;
					Exception lastException = null;
					// Two attempts at most. Each attempt builds a new DICOM object, so a
					// half-filled object from a failed attempt is never reused. The last exception
					// is kept and chained into the IOException thrown when both attempts fail.
					for (int i=1; i<=2; i++) {	
						try {
							//Write an image into file
							
							bug.logMessage(this, "saveFile: exists: " + saveFile.exists());
							bug.logMessage(this, "saveFile: canWrite: " + saveFile.canWrite());
							bug.logMessage(this, "saveFile: abs path: " + saveFile.getAbsolutePath());
							bug.logMessage(this, "saveFile: free space: " + saveFile.getFreeSpace());
							bug.logMessage(this, "saveFile: usable space: " + saveFile.getUsableSpace());
		 					

							// DICOM...
							BasicDicomObject dcmTest = new BasicDicomObject();
							// Order of steps: metadata from the wrapper, then size and pixel
							// attributes from the BufferedImage, then application attributes, then
							// the write of header and pixels to saveFile.
							DicomCodec.copyMetaData(iw, dcmTest);
							DicomCodec.setImageAttributes(bi, dcmTest);
							DicomCodec.setApplicationAttributes(dcmTest);
							DicomCodec.sendToFile(dcmTest, bi, saveFile);
														
							complete = true;
							break;
						} catch (Exception ex) {
							lastException = ex;
							bug.logMessage(this, "ImageIO write failed : " + ex.getMessage());
							bug.logMessage(this, "Could be error in writing into DICOM tag");
							Application.getUtilities().getLogManager().warning("ImageIO failed. ", ex);
						}
					}
					// If both attempts fail, the writer is not closed and the entity keeps a null
					// DFS id, so a later call tries the whole write again.
					if (complete == false) {
						throw new IOException("Error 42: Unable to write image to DFS.", lastException);
					}
					// The writer is closed before its id is stored and before the file is opened
					// again as a seekable stream, so the wrapper reads the finished file.
					dfsWriter.close();	
					//Set the image id into the single image series entity
					sise.setImageDfsId(dfsWriter.getId());
					
					// update the image wrapper source file stream and path (after the file is closed).
					iw.setImageSourceStream(new FileSeekableStream(saveFile));
					iw.setImageSourcePath(saveFile);
					iw.setDicomSourceStream(true);
				}

				// the rest of the data...

				bug.logMessage(this, "Serializing the ImageWrapper to xml...");
				// The series id is stamped on the wrapper before marshalling, so the stored XML
				// and the live item both carry the entity's id.
				iw.setSeriesId(sise.getId());
				XStream xstream = new XStream();

				String xml = null;
				StringWriter sw = new StringWriter();
				// CompactWriter writes the XML with no indentation or line breaks, which keeps the
				// stored string short.
				xstream.marshal(iw, new CompactWriter(sw));
				xml = sw.toString();
				bug.logMessage(this, "CompactWriter xml length = " + sw.toString().length());
				
				// Only logs: XML over 500000 characters is still stored as it is, and the full
				// text is written to the debugger log.
				if (xml.length() > 500000) {
					bug.logMessage(this, "XML serialization of image wrapper exceeded 500000 chars.  xml follows...");
					bug.logMessage(this, xml);
				}


				// Tooth numbers are copied onto the entity so that the tooth-number query can find
				// this series without parsing the XML.
				sise.setImageWrapperXml(xml);
				sise.setToothNumbers(iw.getToothNumbers());
				bug.logMessage(this, "Done updating entity.");
			} else {
				throw new ApplicationException("Error 43: The SeriesEntity sub-class is not correct for the MediaItem type.  Need a SingleImageSeriesEntity!");
			}

		} else {
			throw new ApplicationException("Error 43: Unrecognized implementation of MediaItem, unable to encode into Series Entity.");
		}
	}

	
	/**
	 * Like the first-write branch of encodeMediaItem, but renders the final image rather than the
	 * original one, and stores it under a DFS id derived from the series id. The DFS service is
	 * then told about the modified image.
	 */
	private void createModifiedImage(ImageWrapper iw, SingleImageSeriesEntity sise) throws ApplicationException, IOException {

		// Save the image.

		bug.logMessage(this, "The modified image needs to be saved...");
		float originalScale = iw.getOutputScale();
		if (originalScale != 1.0f) {
			iw.setOutputScale(1.0f);
		}

		RenderedOp op = null;
		// The final image is rendered at output scale 1.0 here too, and the caller's scale is put
		// back after rendering.
		op = iw.getFinalImage();
		if (op == null) {
			throw new ApplicationException("Error 42: getFinalImage returned null from image wrapper.");
		}
		BufferedImage bi = op.createInstance().getAsBufferedImage();
		if (bi == null) {
			throw new ApplicationException("Error 42: getFinalImage().createInstance().getAsBufferedImage() returned null from image wrapper!");
		}
		if (originalScale != 1.0f) {
			iw.setOutputScale(originalScale);
		}

		//Create a file and dfs id for the new image...
		Long imageId = null;
		imageId = sise.getId();
		
		// A null series id becomes 0. The DFS id is the text "55" followed by the id and parsed
		// back, so series 1234 gives 551234 and a null id gives 550. Ids of 18 or more digits push
		// the text past the Long range, and parseLong then throws NumberFormatException.
		if (imageId == null) {
			imageId = new Long(0L);
		}
		// The modified image id is the series id with a prefix
		Long imageIdL = Long.parseLong(MODIFIED_IMAGE_PREFIX + imageId);
		
		String fileType = "dcm";
		DFSWriter dfsWriter = null;
		// The file is created under the derived id, not the series id, so the modified image sits
		// beside the original stored in encodeMediaItem.
		dfsWriter = dfsService.createFile(imageIdL, fileType);

		if (dfsWriter == null) {
			throw new IOException("Error 42: Unable to create file, disc capacity exceeded.");
		}

		File saveFile = dfsWriter.getFile();
		if (saveFile == null) {
			throw new ApplicationException("Error 42: save file from writer is null.");
		}
		bug.logMessage(this, "Writing image to dfs ... saveFile=" + saveFile.getAbsolutePath());

		// Do the save, with up to 2 tries.

		boolean complete = false;
		Exception lastException = null;
		for (int i=1; i<=2; i++) {	
			try {
				//Write an image into file
				bug.logMessage(this, "saveFile: exists: " + saveFile.exists());
				bug.logMessage(this, "saveFile: canWrite: " + saveFile.canWrite());
				bug.logMessage(this, "saveFile: abs path: " + saveFile.getAbsolutePath());
				bug.logMessage(this, "saveFile: free space: " + saveFile.getFreeSpace());
				bug.logMessage(this, "saveFile: usable space: " + saveFile.getUsableSpace());

				// DICOM...
				BasicDicomObject dcmTemp = new BasicDicomObject();
				DicomCodec.copyMetaData(iw, dcmTemp);				
				DicomCodec.setImageAttributes(bi, dcmTemp);
				DicomCodec.setApplicationAttributes(dcmTemp);						
				DicomCodec.sendToFile(dcmTemp, bi, saveFile);
				complete = true;
				break;
			} catch (Exception ex) {
				lastException = ex;
				bug.logMessage(this, "ImageIO write failed : " + ex.getMessage());
				bug.logMessage(this, "Could be error in writing into DICOM tag");
				Application.getUtilities().getLogManager().warning("ImageIO failed. ", ex);
			}
		}
		if (complete == false) {
			throw new IOException("Error 42: Unable to write image to DFS.", lastException);
		}
		dfsWriter.close();	
		// Called only after the two-try write has succeeded and the writer is closed.
		dfsService.updateModifiedImage(imageIdL);
	}

	/*************************** ****************
	 * Update a series entity in the DB from a media item.
	 *
	 * @throws ApplicationException
	 * @throws IOException 
	 ************************************************************************/

	@SuppressWarnings("deprecation")
	public void updateMediaItem(MediaItem mi, boolean evenIfNotDirty, boolean ignoreIOException) throws ApplicationException, OrmException, IOException {

		// Both checks run before any database access, so a bad item never opens an OrmContext.
		if (mi == null) {
			throw new ApplicationException("Error 42: null parameter passed to updateMediaItem.");
		}
		if (mi.getSeriesId() == null) {
			throw new ApplicationException("Error 43: Media item does not have an id, unable to update database (don't know which series to use).");
		}
		// Clean items are skipped unless evenIfNotDirty is set. The entity is read again from the
		// database, filled by encodeMediaItem and merged by updateSeries.
		if ((evenIfNotDirty) || (mi.isDirty())) {
			SeriesEntity seriesEntity = retrieveSeries(mi.getSeriesId());
			if (seriesEntity == null) {
				throw new ApplicationException("Error 43: Could not find series associated with media item: id = " + mi.getSeriesId());
			}
			bug.logMessage(this, "updateMediaItem: calling encodeMediaItem...");
			encodeMediaItem(seriesEntity, mi);
			bug.logMessage(this, "updateMediaItem: calling updateSeries...");
			updateSeries(seriesEntity);
			bug.logMessage(this, "updateMediaItem: clearing dirty flag for media item.");
			// The dirty flag is cleared only after the merge returns; if any step throws, the item
			// stays dirty.
			mi.setDirtyFlag(false);
		}
	}

	/**
	 * True whenever the item carries a series id; an item without one cannot be routed to an
	 * entity by updateMediaItem.
	 */
	public boolean isMediaItemUpdatable(MediaItem m) throws ApplicationException {

		if (m == null) {
			throw new ApplicationException("Error 42: null parameter passed.");
		}

		if (m.getSeriesId() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Reloads the stored settings and DICOM source into the caller's own wrapper, discarding
	 * unsaved edits. mi must be an ImageWrapper, or the cast below fails. Unlike
	 * generateMediaItem, corruption here logs a message and returns with the item unchanged, and
	 * no placeholder is made.
	 */
	public void restoreMediaItem(MediaItem mi, boolean ignoreIOException) throws ApplicationException, OrmException, IOException {

		if (mi == null) {
			throw new ApplicationException("Error 42: null parameter passed to updateMediaItem.");
		}
		if (mi.getSeriesId() == null) {
			throw new ApplicationException("Error 43: Media item does not have an id, unable to update database (don't know which series to use).");
		}
		SeriesEntity seriesEntity = retrieveSeries(mi.getSeriesId());
		if (seriesEntity == null) {
			throw new ApplicationException("Error 43: Could not find series associated with media item: id = " + mi.getSeriesId());
		}
		
		if (seriesEntity instanceof SingleImageSeriesEntity) {
			// special code for restore original image
					SingleImageSeriesEntity sise = (SingleImageSeriesEntity)seriesEntity;
					String xml = sise.getImageWrapperXml();
					Long dfsId = sise.getImageDfsId();
					if (dfsId == null) {
						dfsId = new Long(0L);
					}
					// An early return leaves mi as it was, dirty flag included.
					if ((xml == null) || (xml.length() == 0) || (dfsId == null)) {
						bug.logMessage(bug, "Database series corruption detected (xml or dfs id is null), id: " + seriesEntity.getId());
						return;
					}
					File srcFile = null;
					try {
						srcFile = dfsService.retrieveFile(dfsId, false);	
					} catch (IOException iox) {
						bug.logMessage(bug, "Database series corruption (unable to find the base file), id: " + seriesEntity.getId() + " Caught IOException: " + iox.getMessage());
						return;
					}
					if (srcFile == null) {
						bug.logMessage(bug, "Database series corruption (unable to find the base file), id: " + seriesEntity.getId());
						return;
					}
					FileSeekableStream fssSrc = new FileSeekableStream(srcFile);
					XStream xstream = new XStream();
					xstream.allowTypesByWildcard(new String[] { "com.renreria.lisa.**", "java.awt.**", "javax.swing.ImageIcon" });
					ImageWrapper savedImageWrapper = (ImageWrapper)xstream.fromXML(xml);
					// The caller's object is changed in place, so every view holding this item
					// sees the restored settings.
					ImageWrapper out = (ImageWrapper)mi;
					out.setDicomSourceStream(true);
					out.setImageSourceStream(fssSrc);
					out.setImageSourcePath(srcFile);
					out.copySettings(savedImageWrapper);
					out.setDirtyFlag(false);
		} else {
			throw new ApplicationException("Error 43: generateMediaItem passed a series entity that is not supported.");
		}
	}


	/**
	 * Returns the ids of the study's series in the order of the study's series list, leaving out
	 * deleted ones unless includeDeletedSeries is set. A missing study throws after the context is
	 * closed with false.
	 */
	public List<Long> retrieveAllSeriesIdsFromStudy(Long studyId, boolean includeDeletedSeries) throws ApplicationException, OrmException {

		if (studyId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveAllSeriesIdsFromStudy");
		StudyEntity studyEntity = null;
		try {
			studyEntity = ormContext.getEntityManager().find(StudyEntity.class, studyId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (studyEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Study not found.");
		}
		// The list is read before close(true), while the context is still open.
		List<SeriesEntity> all = studyEntity.getSeries();
		List<Long> seriesIds = new ArrayList<Long>();
		for (SeriesEntity se : all) {
			if (se.isDeleted()) {
				if (includeDeletedSeries) {
					seriesIds.add(se.getId());
				}
			} else {
				seriesIds.add(se.getId());
			}
		}

		// Closed with true even though nothing was changed in this read-only path.
		ormContext.close(true);

		return seriesIds;
	}

	/**
	 * Same filter as retrieveAllSeriesIdsFromStudy, but returns the entity objects after the
	 * context has been closed.
	 */
	public List<SeriesEntity> retrieveAllSeriesFromStudy(Long studyId, boolean includeDeletedSeries) throws ApplicationException, OrmException {


		if (studyId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveAllSeriesFromStudy");
		StudyEntity studyEntity = null;
		try {
			studyEntity = ormContext.getEntityManager().find(StudyEntity.class, studyId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (studyEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Study not found.");
		}
		List<SeriesEntity> all = studyEntity.getSeries();
		List<SeriesEntity> series = new ArrayList<SeriesEntity>();
		for (SeriesEntity se : all) {
			if (se.isDeleted()) {
				if (includeDeletedSeries) {
					series.add(se);
				}
			} else {
				series.add(se);
			}
		}

		ormContext.close(true);

		return series;
	}

	/**
	 * Retrieve a series from the database based on it's id value.
	 *
	 * @throws ApplicationException
	 ************************************************************************/
	public SeriesEntity retrieveSeries(Long seriesId) throws ApplicationException, OrmException {

		// A missing row is not an error: find returns null, and that null goes back to the caller.
		if (seriesId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}
		SeriesEntity seriesEntity = null;
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveSeries");
		try {
			seriesEntity = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		ormContext.close(true);
		return seriesEntity;
	}

	/**
	 * Merges the series entity into the database and updates its modified timestamp.
	 * @param seriesEntity
	 * @throws ApplicationException
	 * @throws OrmException
	 *************************************************************************/
	public void updateSeries(SeriesEntity seriesEntity) throws ApplicationException, OrmException {

		if (seriesEntity == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		// The modified timestamp is set on the caller's object before the merge, so the merged
		// copy carries it as well. The study is merged and stamped only when it has an accession
		// number.
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.updateSeries");
		seriesEntity.setModifiedTimestamp(ormService.getEpocTimestamp());
		SeriesEntity se = ormContext.getEntityManager().merge(seriesEntity);
		StudyEntity study = se.getStudy();
		// The study comes from the merged series, so this reads the study linked to the state just
		// merged.
		if (study.getAccessionNumber() != null) {
			ormContext.getEntityManager().merge(study);
			study.setUpdateTimestamp(ormService.getEpocTimestamp());			
		}
		ormContext.close(true);
	}

	/*************************************************************************
	 * DeleteSeries also takes care of breaking the link between the
	 * study entity and the series entity and any related data that should be
	 * deleted.
	 *
	 * @param seriesId
	 * @throws ApplicationException
	 ************************************************************************/
	public void deleteSeries(Long seriesId) throws ApplicationException, OrmException, IOException {

		bug.logMessage(this, "deleteSeries called...");

		if (seriesId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.deleteSeries");
		SeriesEntity se = null;
		bug.logMessage(this, "locating series...");

		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		// An unknown id returns quietly, so deleting twice does not throw.
		if (se == null) {
			ormContext.close(false);
			return;
		}
		bug.logMessage(this, "getting study...");
		StudyEntity study = se.getStudy();

		// Break the link between the series and the study entity.
		bug.logMessage(this, "breaking study link to this series...");
		// The series is taken out of the study's list before removal. On the error paths below,
		// the context is closed with false after this change.
		study.getSeries().remove(se);

		// Only a single image series can be deleted...
		Long dfsId = null;

		if (se instanceof SingleImageSeriesEntity) {
			bug.logMessage(this, "working with sise...");
			SingleImageSeriesEntity sise = (SingleImageSeriesEntity) se;
			dfsId = sise.getImageDfsId();
			bug.logMessage(this, "dfsId = " + dfsId);
			// A single-image series without a DFS id is refused and nothing is removed.
			if (dfsId == null) {
				ormContext.close(false);
				throw new ApplicationException("Error 42: DFS entry id is null, unable to delete series entity.");
			}
			bug.logMessage(this, "deleting the series entity...");
			ormContext.getEntityManager().remove(sise);
			// The entity is removed and the context closed before the DFS file is deleted; if
			// deleteFile then throws, the database row is already gone.
			ormContext.close(true);
			bug.logMessage(this, "calling dfsService deleteFile()...");
			dfsService.deleteFile(dfsId);
			return;
		} else {
			ormContext.close(false);
			throw new ApplicationException("Error 43: Unable to delete unknown series type: " + se.getClass().getName());
		}
	}

	/**
	 * Creates a series entity with a unique id and stores it in the database.
	 *
	 * @throws ApplicationException
	 * @throws OrmException
	 ***************************** *******************************************/
	@SuppressWarnings("deprecation")
	public SingleImageSeriesEntity createSingleImageSeries(Long studyId) throws ApplicationException, OrmException {

		// The new series gets a UID from the ORM service, equal created and modified timestamps,
		// deleted set to false and a link to its study. It is persisted and then added to the
		// study's list.
		if (studyId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		// find the study to add the series to.
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.createSingleImageSeries");
		StudyEntity studyEntity;
		try {
			studyEntity = ormContext.getEntityManager().find(StudyEntity.class, studyId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (studyEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Study does not exist.");
		}

		SingleImageSeriesEntity sise = new SingleImageSeriesEntity();
		sise.setId(ormService.getUID());
		Long timeNow = ormService.getEpocTimestamp();
		sise.setCreatedTimestamp(timeNow);
		sise.setModifiedTimestamp(timeNow);
		// Acquisition station is the local host name
		String acqSt;
		// The acquisition station is the canonical local host name. If it cannot be resolved, the
		// message is logged and the field stays unset, and creation goes on.
		try {
			acqSt = InetAddress.getLocalHost().getCanonicalHostName();
			sise.setAcquisitionStation(acqSt);
		} catch (UnknownHostException iox) {
			bug.logMessage(this, "Error 211: Unable to get our host name: " + iox.getMessage());
		}
		sise.setDeleted(false);
		sise.setStudy(studyEntity);
		try {
			// Persisting first means a PersistenceException leaves the study's series list
			// untouched.
			ormContext.getEntityManager().persist(sise); //persist the new sise
		} catch (PersistenceException px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		studyEntity.getSeries().add(sise);
		// The study's update timestamp is set after the new series joins its list.
		studyEntity.setUpdateTimestamp(ormService.getEpocTimestamp());

		ormContext.close(true);

		return sise;
	}
	
	/**
	 * Creates a series entity with the seriesId (or a unique id if it is null) and stores it in the database.
	 *
	 * @throws ApplicationException
	 * @throws OrmException
	 ***************************** *******************************************/
	@SuppressWarnings("deprecation")
	public SingleImageSeriesEntity createSingleImageSeries(Long studyId, Long seriesId) throws ApplicationException, OrmException {

		if (studyId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		// find the study to add the series to.
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.createSingleImageSeries");
		StudyEntity studyEntity;
		try {
			studyEntity = ormContext.getEntityManager().find(StudyEntity.class, studyId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (studyEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Study does not exist.");
		}

		SingleImageSeriesEntity sise = new SingleImageSeriesEntity();
		// A caller-given id is used as it is, with no check that it is unused; a null id falls
		// back to a new UID, as in the one-argument overload.
		if(seriesId != null) {
			sise.setId(seriesId);
		}else {
			sise.setId(ormService.getUID());
		}
		Long timeNow = ormService.getEpocTimestamp();
		sise.setCreatedTimestamp(timeNow);
		sise.setModifiedTimestamp(timeNow);
		// Acquisition station is the local host name
		String acqSt;
		try {
			acqSt = InetAddress.getLocalHost().getCanonicalHostName();
			sise.setAcquisitionStation(acqSt);
		} catch (UnknownHostException iox) {
			bug.logMessage(this, "Error 211: Unable to get our host name: " + iox.getMessage());
		}
		sise.setDeleted(false);
		sise.setStudy(studyEntity);
		try {
			ormContext.getEntityManager().persist(sise); //persist the new sise
		} catch (PersistenceException px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		
		studyEntity.getSeries().add(sise);
		studyEntity.setUpdateTimestamp(ormService.getEpocTimestamp());

		ormContext.close(true);

		return sise;
	}

	
	/*******************************************************
	 * Retrieve a series and generate a media item from it.
	 *
	 * @param seriesId
	 * @param ignoreIOException
	 * @return MediaItem
	 ******************************************************/
	public MediaItem retrieveSeriesAsMediaItem(Long seriesId, boolean ignoreIOException) throws ApplicationException, OrmException, IOException {

		// retrieveSeries returns null for an unknown id, and generateMediaItem then throws its
		// null-argument error. ignoreIOException is passed on as generateMediaItem's forceUpdate
		// argument.
		SeriesEntity se = retrieveSeries(seriesId);
		return generateMediaItem(se, ignoreIOException);
	}

	
	/************************************************************
	 * Loop through the series of a study, and generate media items to return to the caller.
	 */
	public List<MediaItem> retrieveMediaItemsFromStudy(Long studyId, boolean includeDeletedSeries, boolean ignoreIOException) throws ApplicationException, OrmException, IOException {

		if (studyId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveMediaItemsFromStudy");
		StudyEntity studyEntity = null;
		try {
			studyEntity = ormContext.getEntityManager().find(StudyEntity.class, studyId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (studyEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Did not find study.");
		}

		// The GUI wait state at entry is saved so that only a wait started during this call is
		// turned off at the end.
		boolean guiWasWaiting = guiService.isGuiWait();

		List<SeriesEntity> all = studyEntity.getSeries();
		List<MediaItem> returnMediaItems = new ArrayList<MediaItem>();
		int count = 1;
		boolean listed = false;
		try {
		// Progress counts only the items created, but the total includes skipped deleted series.
		// With 5 series and 1 deleted one left out, progress reaches 4 of 5.
		for (SeriesEntity se : all) {
			boolean doCreate = true;
			if (se.isDeleted()) {
				if (!includeDeletedSeries) {
					doCreate = false;
				}
			}
			if (doCreate) {
				MediaItem mi = generateMediaItem(se, ignoreIOException);
				returnMediaItems.add(mi);
				guiService.setGuiWaitProgress(count++, all.size());
			}
		}
		listed = true;
		} finally {
			if (!listed) {
				ormContext.close(false);
			}
		}
		ormContext.close(true);

		// Reached only when every item was built, so the wait state is reset only on success.
		if (!guiWasWaiting) {
			guiService.setGuiWait(false);
		}
		return returnMediaItems;
	}


	
	/**
	 * Builds a 200 by 200 black image with a white cross from corner to corner, the bundle's
	 * not-found label at top and bottom, and the series id with ".dcm" in the middle. It is
	 * returned as a blank ImageWrapper with no series id set.
	 */
	private MediaItem createMissingMediaItem(String id) throws ApplicationException {

		int wide = 200;
		int tall = 200;

		BufferedImage bi = new BufferedImage(wide, tall, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = (Graphics2D)bi.getGraphics();

		// pretty it up
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// paint the whole thing black
		g2d.setColor(Color.BLACK);
		g2d.fillRect(0, 0, wide, tall);
		// draw a white cross
		g2d.setColor(Color.WHITE);
		g2d.drawLine(0, 0, wide, tall);
		g2d.drawLine(wide, 0, 0, tall);
		
		// getString throws MissingResourceException if the bundle has no such key.
		String str = myBundle.getString("Series.Media.Not.Found");
		String fileName = id + ".dcm";

		// paint the label text
		g2d.setFont(new Font(g2d.getFont().getFontName(), Font.BOLD, 16));

		FontMetrics fm = g2d.getFontMetrics();
		int fontWide = fm.stringWidth(str);
		int fontTall = fm.getAscent();
		int yspace = 5;

		// Both labels are centred on their own width. If the label is 120 pixels wide, x = (200 -
		// 120) / 2 = 40; the top baseline is ascent + 5 and the bottom one is 195. The file name
		// uses a quarter of the label's spare width, x = 80 / 4 = 20, at y = 100.
		g2d.drawString(str, (wide - fontWide) / 2, fontTall + yspace);
		g2d.drawString(fileName, (wide - fontWide) / 4, tall / 2);
		g2d.drawString(str, (wide - fontWide) / 2, tall - yspace);
	

		ImageWrapper iw = new ImageWrapper();
		iw.setSourceImage(bi);
		// Marked blank so that wrapper code can tell a placeholder from a real image.
		iw.setBlankImage(true);
		return iw;
	}

	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#setDeletedFlagForMediaItem(com.renreria.lisa.modules.image.MediaItem, boolean)
	 */
	@SuppressWarnings("deprecation")
	public void setDeletedFlagForMediaItem(MediaItem m, boolean deleted) throws ApplicationException, OrmException {

		// The item's series id must be set, because the flag is written to the series entity, not
		// to the item.
		if (m == null) {
			throw new ApplicationException("Error 42: null parameter passed for media item.");
		}
		if (m.getSeriesId() == null) {
			throw new ApplicationException("Error 42: Media item is not associated with a series entity, it can not be flagged as deleted.");
		}

		setDeletedFlagForSeries(m.getSeriesId(), deleted);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#setDeletedFlagForSeries(java.lang.Long, boolean)
	 */
	@SuppressWarnings("deprecation")
	public void setDeletedFlagForSeries(Long seriesId, boolean deleted) throws ApplicationException, OrmException {

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.setDeletedFlagForSeries");
		SeriesEntity se = null;
		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Series not found.");
		}
		// The entity is changed only when the flag really changes, so setting the same value again
		// keeps the old modified timestamp.
		if (se.isDeleted() != deleted) {
			se.setDeleted(deleted);
			se.setModifiedTimestamp(ormService.getEpocTimestamp());
			ormContext.getEntityManager().merge(se);
		}

		ormContext.close(true);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#getDeletedSeriesEntities()
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getDeletedSeriesEntities() throws ApplicationException, OrmException {

		// The query returns Long ids only; they are copied into a new list before the context
		// closes.
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.getDeletedSeriesEntities");
		Query query = ormContext.getEntityManager().createQuery(SELECT_ALL_DELETED_SERIES);
		Iterator<Long> it = null;
		try {
			it = query.getResultList().iterator();
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		List<Long> ids = new ArrayList<Long>();
		while (it.hasNext()) {
			ids.add(it.next());
		}
		ormContext.close(true);

		return ids;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#retrieveStudyForSeries(java.lang.Long)
	 */
	@SuppressWarnings("deprecation")
	public StudyEntity retrieveStudyForSeries(Long seriesId) throws ApplicationException, OrmException {

		StudyEntity studyEntity = null;

		// A missing series is not an error here: the context is closed with true and null is
		// returned.
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveStudyForSeries");
		SeriesEntity seriesEntity = null;
		try {
			seriesEntity = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (seriesEntity != null) {
			studyEntity = seriesEntity.getStudy();
			 // The patient is read while the context is still open; the returned value is not
			 // kept.
			 studyEntity.getPatient();
			ormContext.close(true);
			return studyEntity;
		} else {
			ormContext.close(true);
			return null;
		}
	}	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#retrieveSeriesComment(java.lang.Long)
	 */
	public String retrieveSeriesComment(Long seriesId) throws ApplicationException, OrmException {

		if (seriesId == null) {
			throw new ApplicationException("Error 42: null parameter");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveSeriesComment");
		SeriesEntity se = null;
		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		// A missing series and a series with no comment both give null.
		String comment = (se != null) ? se.getComment() : null;
		
		ormContext.close(true);
		return comment;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#updateSeriesComment(java.lang.Long, java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	public void updateSeriesComment(Long seriesId, String comment) throws ApplicationException, OrmException {

		if (seriesId == null) {
			throw new ApplicationException("Error 42: null parameter");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.updateSeriesComment");
		SeriesEntity se = null;
		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Series not found.");
		}
		// There is no explicit merge; the comment is set on the entity found in this context just
		// before close(true).
		se.setComment(comment);
		
		ormContext.close(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#getSeriesEntitiesforToothNumber(java.lang.String)
	 */
	@SuppressWarnings("unchecked")

	public List<Long> getSeriesEntitiesforToothNumber(String toothNumber) throws ApplicationException, OrmException {

				// A createQuery or setParameter failure is outside the try below and is not turned
				// into an OrmException.
				OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.getSeriesEntitiesforToothNumber");

		// get the ids of all non-deleted series with this tooth number.
		Query query = ormContext.getEntityManager().createQuery(SELECT_SERIES_TOOTH_NUMBER_SEARCH);
		// A substring pattern, so "1" also matches stored text such as "11" or "21". A null
		// argument becomes the text "%null%" through string concatenation, and any % or _ in the
		// argument also acts as a wildcard.
		query.setParameter("NUMBER", "%" + toothNumber + "%");
		Iterator<Long> it = null;
		try {
			it = query.getResultList().iterator();
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		List<Long> series = new ArrayList<Long>();
		while (it.hasNext()) {
			series.add(it.next());
		}
		ormContext.close(true);
		return series;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#updateSeriesToothNumbers(java.lang.Long, java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	public void updateSeriesToothNumbers(Long seriesId, String toothNumbers) throws ApplicationException, OrmException {

		if (seriesId == null) {
			throw new ApplicationException("Error 42: null parameter");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.updateSeriesToothNumbers");
		SeriesEntity se = null;
		try {
			se = ormContext.getEntityManager().find(SeriesEntity.class, seriesId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		if (se == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Series not found.");
		}
		// As with the comment, the new value is set on the entity found in this context and stored
		// through close(true), with no merge.
		se.setToothNumbers(toothNumbers);
		
		ormContext.close(true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.data.series.SeriesDAO#retrieveSeriesBySeriesComment(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public List<Long> retrieveSeriesBySeriesComment(String seriesComment) throws ApplicationException, OrmException {

		// input checking -- don't search on null values
		if (seriesComment == null) {
			// A null search text is refused, while an empty one becomes "%%" below and matches
			// every non-deleted series that has a comment.
			throw new ApplicationException("Error 38: null parameter.");
		}

		// setup
		StringBuilder sb = new StringBuilder();
		// The input is lowered and wrapped in wildcards, so "Crown" becomes "%crown%" and matches
		// stored comments such as "Old CROWN fitted".
		sb.append("%");
		sb.append(seriesComment.toLowerCase());
		sb.append("%");
		String stext = sb.toString();

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveSeriesBySeriesComment");
		

		// get the ids of all non-deleted series with a matching comment.
		Query query = ormContext.getEntityManager().createQuery(SELECT_SERIES_BY_SERIES_COMMENT);
		query.setParameter("stext", stext);
		Iterator<Long> it = null;
		try {
			it = query.getResultList().iterator();
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 247: " + px.getMessage(), px);
		}
		List<Long> series = new ArrayList<Long>();
		while (it.hasNext()) {
			series.add(it.next());
		}
		ormContext.close(true);
		return series;
	}

	/**
	 * Builds media items for every series of every study of the patient, wrapping each in a
	 * MediaSourceWrapper. Deleted series are left out unless includeDeletedSeries is set.
	 */
	public List<MediaSourceWrapper> retrieveAllSeriesFromPatient(Long patientId, boolean includeDeletedSeries, boolean ignoreIOException) throws ApplicationException,OrmException, IOException {
		if (patientId == null) {
			throw new ApplicationException("Error 42: parameter is null.");
		}

		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.retrieveAllSeriesFromPatient");
		PatientEntity patientEntity = null;
		try {
			patientEntity = ormContext.getEntityManager().find(PatientEntity.class, patientId);
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}

		if (patientEntity == null) {
			ormContext.close(false);
			throw new ApplicationException("Error 42: Patient not found.");
		}
		List<SeriesEntity> all = new ArrayList<SeriesEntity>();
		
		// Series are gathered study by study in the order of each list, so the output follows
		// study order first and then series order.
		for (StudyEntity studyEntity : patientEntity.getStudies()) {
			 all.addAll(studyEntity.getSeries());
		}
		 
		List<MediaSourceWrapper> mediaItemList = new ArrayList<MediaSourceWrapper>();
		int index = 0;
		boolean listed = false;
		try {
		for (SeriesEntity se : all) {
			if (se.isDeleted()) {
				if (includeDeletedSeries) {
					MediaItem mi = generateMediaItem(se, ignoreIOException);
					// The label counts only the items included. If the second of three series is
					// deleted and left out, the labels are "0" and "1".
					mediaItemList.add(new MediaSourceWrapper(mi, index+""));
					index++;
				}
			} else {
				MediaItem mi = generateMediaItem(se, ignoreIOException);
				mediaItemList.add(new MediaSourceWrapper(mi, index+""));
				index++;
			} 
		}
		listed = true;
		} finally {
			if (!listed) {
				ormContext.close(false);
			}
		}

		ormContext.close(true);

		return mediaItemList;
	}

	/**
	 * Returns the ids of all non-deleted series in whatever order the database gives; the context
	 * name passed here is the same one used by getDeletedSeriesEntities.
	 */
	public List<Long> getAllSeriesEntities() throws ApplicationException, OrmException {
		OrmContext ormContext = ormService.getOrmContext("SeriesDAOModule.getDeletedSeriesEntities");
		Query query = ormContext.getEntityManager().createQuery(SELECT_ALL_SERIES);
		Iterator<Long> it = null;
		try {
			it = query.getResultList().iterator();
		} catch (Exception px) {
			ormContext.close(false);
			throw new OrmException("Error 249: " + px.getMessage(), px);
		}
		List<Long> ids = new ArrayList<Long>();
		while (it.hasNext()) {
			ids.add(it.next());
		}
		ormContext.close(true);

		return ids;
	}	
}
