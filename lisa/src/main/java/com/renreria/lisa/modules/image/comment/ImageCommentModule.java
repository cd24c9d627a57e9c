/*
 * Lets the user edit the comment of a media item's series in a CommentEditor window and saves it.
 * The public displaySeriesCommentEditor rejects items the series store marks as not updatable,
 * then fills the editor from the item's "image.comment" metadata and wires the close box and both
 * buttons. Update writes the comment to the series record and the media item, rewrites the series
 * image file as DICOM with rebuilt metadata, and then updates the media item through the series
 * store. initialize must run first, since it fetches every service and the resource bundle used
 * here. In the Swing callbacks ORM errors go to the ORM service and ApplicationExceptions become
 * shutdown requests.
 */
package com.renreria.lisa.modules.image.comment;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.RenderedOp;
import javax.swing.JOptionPane;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

/** Image comment module.
 */
public class ImageCommentModule extends Module implements ImageCommentService {
	/**
	 * These services stay null until initialize runs and fetches them from the module manager.
	 */
	private DebuggerService bug;
	private SeriesDAO seriesDAO;
	private ResourceBundle myBundle = null;
	private OrmService ormService;
	private MetaDataTransferService metaDataTransferService;
	private DistributedFileSystemService dfsService = null;

	@Override
	public List<String> moduleDependencies() {
		// Each getModule call in initialize uses one of these names.
		return Arrays.asList("seriesdao", "debugger", "orm",
				"metadatatransfer", "dfs", "i18n");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities()
				.getModuleManager();
		bug = (DebuggerService) moduleManager.getModule("debugger");
		seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
		ormService = (OrmService) moduleManager.getModule("orm");
		metaDataTransferService = (MetaDataTransferService) moduleManager
				.getModule("metadatatransfer");
		dfsService = (DistributedFileSystemService) moduleManager
				.getModule("dfs");
		I18NService i18nModule = (I18NService) moduleManager.getModule("i18n");
		// The bundle is registered for this module and then fetched under the same name; its keys
		// supply the title, button labels and messages below.
		i18nModule.registerDefaultRB(this,
				"com.renreria.lisa.modules.image.comment.commentText");
		myBundle = i18nModule
				.getBundle("com.renreria.lisa.modules.image.comment.commentText");
		bug.logMessage(this, "Image Comment Module initializing...");
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public void displaySeriesCommentEditor(MediaItem mi)
			throws ApplicationException, OrmException {
		if (mi == null) {
			throw new ApplicationException("Error 130: null parameter.");
		}

		// For an item that cannot be updated, only a message dialog is shown and no editor opens.
		if (!seriesDAO.isMediaItemUpdatable(mi)) {
			// media item is not updateable
			// display error message
			JOptionPane
					.showMessageDialog(null, myBundle
							.getString("comment.display.error.message"));
			return;
		} else {
			// media item is updateable
			final Long seriesId = mi.getSeriesId();

			// The item's series id can be null; the private overload rejects that with error 130.
			displaySeriesCommentEditor(seriesId, mi);
		}

	}

	/** Displays image comment editor. 
	 * @param seriesId the seriesId 
	 * @param mi any media item
	 *@throws com.renreria.lisa.core.ApplicationException the exception
	 */
	private void displaySeriesCommentEditor(Long seriesId, MediaItem mi)
			throws ApplicationException, OrmException {
		if (seriesId == null) {
			throw new ApplicationException("Error 130: null parameter.");
		}
		// A missing comment becomes an empty string, so the editor opens blank rather than with
		// null text.
		String comment = mi.getMetaDataValue("image.comment");
		if (comment == null) {
			comment = "";
		}
		final CommentEditor commentEditor = new CommentEditor();
		commentEditor.setTitle(myBundle.getString("Comment.title"));
		commentEditor.updateButton
				.setText(myBundle.getString("comment.update.button.label"));
		commentEditor.closeButton
				.setText(myBundle.getString("comment.close.button.label"));
		commentEditor.textArea.setText(comment);
		// Moves the caret to the start so a long comment opens scrolled to its first line and not
		// its end.
		commentEditor.textArea.setCaretPosition(0);
		// Required because CommentEditor ignores the close box; closing this way discards edits,
		// just as the close button does.
		commentEditor.addWindowListener(new WindowListener() {
			@Override
			public void windowActivated(WindowEvent e) {
			}

			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				try {
					commandClose(commentEditor);
				} catch (ApplicationException ex) {
					// A checked exception cannot leave a Swing callback, so it becomes a shutdown
					// request.
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowOpened(WindowEvent e) {
			}
		});

		commentEditor.closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					commandClose(commentEditor);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}
		});

		commentEditor.updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				try {
					// An OrmException goes to the ORM service. An ApplicationException from
					// commandUpdate or from that handler reaches the outer catch and requests
					// shutdown.
					try {
						commandUpdate(commentEditor, seriesId, mi);
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}

			}
		});

		commentEditor.setVisible(true);
	}

	private void commandClose(CommentEditor commentEditor)
			throws ApplicationException {
		// Hides and releases the frame without saving the text area.
		commentEditor.setVisible(false);
		commentEditor.dispose();
	}

	private void commandUpdate(CommentEditor commentEditor, Long seriesId,
			MediaItem mi) throws ApplicationException, OrmException {
		final String comment = commentEditor.textArea.getText();

		// The series record is updated first, then the in-memory item, then the image file. If a
		// later step throws, the record already holds the new comment and the window stays open.
		seriesDAO.updateSeriesComment(seriesId, comment);
		mi.setMetaDataValue("image.comment", comment);
		SingleImageSeriesEntity entity = null;
		if (seriesId != null) {
			// The retrieved series is cast to SingleImageSeriesEntity because the image file is
			// located through its DFS id.
			entity = (SingleImageSeriesEntity) seriesDAO
					.retrieveSeries(seriesId);
		}
		Long imageDfsId = entity.getImageDfsId();
		try {
			// An IOException here is only logged at SEVERE level, and the window below still
			// closes as if the save had worked.
			saveDicomTags(mi, dfsService.retrieveFile(imageDfsId, false));
		} catch (IOException ex) {
			Logger.getLogger(ImageCommentModule.class.getName()).log(
					Level.SEVERE, null, ex);
		}
		commentEditor.setVisible(false);
		commentEditor.dispose();
	}

	/**
	 * Saves the image of the media item, with its metadata, to a DFS file.
	 * 
	 * @param mi
	 *            the media item
	 * @param dicomFile
	 *            The DFS file to write to
	 * @throws ApplicationException
	 *             the exception
	 */

	public void saveDicomTags(MediaItem mi, File dicomFile)
			throws ApplicationException {
		// The item must be an ImageWrapper, because the pixels come from its original image
		// operation.
		ImageWrapper iw = (ImageWrapper) mi;
		final RenderedOp imageAsLoadedOp = iw.getOriginalImage(); 

		if (imageAsLoadedOp == null) {
			throw new ApplicationException(
					"Error 147: getOriginalImage returned null from image wrapper.");
		}
		// createInstance renders the JAI operation, and getAsBufferedImage supplies the raster
		// passed to the DICOM writer.
		final BufferedImage originalImage = imageAsLoadedOp.createInstance()
				.getAsBufferedImage();

		if (originalImage == null) {
			throw new ApplicationException(
					"Error 147: getOriginalImage().createInstance().getAsBufferedImage() returned null from image wrapper!");
		}
		// Metadata is rebuilt in a fresh object in this order: attributes copied from the item,
		// attributes taken from the pixels, then the application attributes.
		final DicomObject newMetaData = new BasicDicomObject();
		DicomCodec.copyMetaData((ImageWrapper) mi, newMetaData);
		DicomCodec.setImageAttributes(originalImage, newMetaData);
		DicomCodec.setApplicationAttributes(newMetaData);
		final Date date = new Date();

		// StudyDescription gets the localized save message with the current Date.toString()
		// appended, so each save leaves its own timestamp.
		newMetaData.putString(Tag.StudyDescription, VR.LO, myBundle
				.getString("comment.save.message")
				+ date.toString());
		// Writes the rebuilt metadata and the original pixels to the given file.
		DicomCodec.sendToFile(newMetaData, originalImage, dicomFile);

		// after the DICOM write, update the media item

		try {
			// Each failure here is handled locally, so saveDicomTags still returns normally after
			// the file write. An IOException is only logged, an OrmException goes to the ORM
			// service, and an ApplicationException requests shutdown.
			seriesDAO.updateMediaItem(mi, true, false);
		} catch (IOException ex) {
			bug.logMessage(this,
					"ImageInfo- saveDicomTags()- udpateMediaItem()-IOException");
		} catch (OrmException ex) {
			ormService.handleOrmException(ex);
		} catch (ApplicationException ex) {
			Application.getInstance().requestApplicationShutdown(ex);
		}

	}

}
