/*
 * Adds a tools menu item that, when chosen, walks every series ID and asks each series to draw its
 * thumbnail at 256 by 256 while showing progress in the GUI. initialize resolves the four
 * dependent modules, loads the text bundle and registers the menu item. Any failure during a run
 * leads to an application shutdown request.
 */
package com.renreria.lisa.modules.data.thumbnail;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This processes updates the thumbnail entities for existing thumbnails.
 */
public class ThumbnailUpdateModule extends Module {

	/**
	 * The target size passed to getThumbnailIcon for every series.
	 */
	private static final Dimension THUMBNAIL_SIZE = new Dimension(256, 256);

	private DebuggerService bug;
	private I18NService i18n;
	
	private GuiService guiService;
	private SeriesDAO seriesDAO;

	@Override
	public List<String> moduleDependencies() {

		// These names match the getModule lookups in initialize.
		return Arrays.asList("debugger", "seriesdao", "i18n", "gui");
	}

	private ResourceBundle myBundle = null;

	@Override
	public void initialize(final Properties props) throws ApplicationException {

		final ModuleManager moduleManager = Application.getUtilities()
				.getModuleManager();

		this.bug = (DebuggerService) moduleManager.getModule("debugger");
		this.i18n = (I18NService) moduleManager.getModule("i18n");
		this.guiService = (GuiService) moduleManager.getModule("gui");
		this.seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");

		// Registering the default bundle first lets getBundle return it, which the menu text
		// lookup below depends on.
		i18n.registerDefaultRB(this,
				"com.renreria.lisa.modules.data.thumbnail.thumbnailText");
		myBundle = i18n
				.getBundle("com.renreria.lisa.modules.data.thumbnail.thumbnailText");

		bug.logMessage(this, "Initializing the Thumbnail Module.");

		// Register with Menu Manager: Update all Large Thumbnails
		final MenuItemWrapper updateThumbnailsMenu = new MenuItemWrapper();
		updateThumbnailsMenu.setMenuPath("tools");
		updateThumbnailsMenu.setWeight(5);
		updateThumbnailsMenu.setText(myBundle.getString("Update.Thumbnail.Menu.Text"));
		updateThumbnailsMenu.setName("purgedfs");
		
		// The listener is attached before the item is registered, so it is in place when the item
		// becomes available. An ApplicationException is passed on to the shutdown request.
		// OrmException and IOException request shutdown without a cause.
		updateThumbnailsMenu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

				try {
					updateThumbnails();
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				} catch (OrmException e2) {
					Application.getInstance().requestApplicationShutdown();
				} catch (IOException e2) {
					Application.getInstance().requestApplicationShutdown();
				}
			}
		});

		guiService.getMenuManager().registerMenuHelper(updateThumbnailsMenu);

	}

	@Override
	public void destroy() throws ApplicationException {

		// Deliberately Blank
	}

	/**
	 * UI function for starting the creation of large thumbnails.
	 * 
	 * @throws OrmException
	 * @throws ApplicationException
	 */
	private void updateThumbnails() throws ApplicationException, OrmException,
			IOException {
		
		bug.logMessage(this, "Start creating large thumbnails...");

		// With an empty list, progress is reported once as 0 of 0, the loop is skipped and the
		// wait state is cleared.
		List <Long> seriesList = seriesDAO.getAllSeriesEntities();
		int numProcessed = 0;
		final int seriesListSize = seriesList.size();

		// Reports 0 of N before any series is processed.
		guiService.setGuiWaitProgress(numProcessed, seriesListSize);
		for (Long seriesId : seriesList) {
			// Drawing the thumbnail icon at the target size regenerates it.
			seriesDAO.retrieveSeriesAsMediaItem(seriesId, false).getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
			// The pre-increment reports the count including this series. With 3 series the reported
			// values are 1, 2 and 3.
			guiService.setGuiWaitProgress(++numProcessed, seriesListSize);
		}
		// Ends the GUI wait state once every series has been visited.
		guiService.setGuiWait(false);
		
	}
}
