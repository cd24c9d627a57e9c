/*
 * Stores and loads serialized ImageIcon thumbnails through the ORM service, keyed by the id of the
 * series they belong to. initialize looks up the debugger and orm modules and registers
 * ThumbnailEntity. It must run first, because every other method uses those two references. Each
 * data method opens its own labelled OrmContext and runs one find, merge or persist. It closes the
 * context with true on success, or with false before rethrowing a wrapped OrmException.
 */
package com.renreria.lisa.modules.data.thumbnail;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.persistence.PersistenceException;
import javax.swing.ImageIcon;

public class ThumbnailDAOModule extends Module implements ThumbnailDAO {
	
	private DebuggerService bug;
	private OrmService ormService;
	
	@Override
	public List<String> moduleDependencies() {

		// These names must match the getModule lookups in initialize.
		return Arrays.asList("debugger", "orm");
	}

	@Override
	public void initialize(final Properties props) throws ApplicationException {

		final ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		this.bug = (DebuggerService) moduleManager.getModule("debugger");
		this.ormService = (OrmService) moduleManager.getModule("orm");
		bug.logMessage(this, "ThumbnailDAOModule module initializing...");
		// Registers the entity mapping, which is needed before find, merge or persist can handle
		// ThumbnailEntity.
		ormService.registerEntityClass(new EntityRegistrationWrapper(
				ThumbnailEntity.class, this));
	}	

	@Override
	public void destroy() throws ApplicationException {
		// Deliberately blank
	}
	
	@Override
	public ImageIcon getImageThumbnail(Long objectID) throws ApplicationException, OrmException {
		
		// A null id is only logged and yields null, whereas retrieveThumbnailEntity throws for the
		// same input.
		if (objectID == null) {
			bug.logMessage(this, "ID passed was Null");
			return null;
		}
		
		final OrmContext context = ormService.getOrmContext("ThumbnailDAOModule.getImageThumbnail");
		ThumbnailEntity imageThumbnailEntity = null;
		
		try {
			// TODO: Change this to a native query.
			imageThumbnailEntity = 
			context.getEntityManager().find(ThumbnailEntity.class, objectID);
		} catch (Exception e) {
			// Closes the context with false before wrapping the cause, so the failed lookup is not
			// committed as a success.
			context.close(false);
			throw new OrmException("Error 249: " + e.getMessage(), e);
		}
		context.close(true);
		// A missing row gives the same null result as a null id, so callers cannot tell these two
		// cases apart.
		if (imageThumbnailEntity == null) {
			return null;
		}
		

		final ImageIcon imageIcon = imageThumbnailEntity.getImageThumbnail();
		
		imageThumbnailEntity = null;

		return imageIcon;
	}

	@Override
	public void updateImageThumbnail(ThumbnailEntity thumbnailEntity, ImageIcon icon)
			throws ApplicationException, OrmException {

		// Validation runs before any context is opened, so nothing needs closing when it throws.
		if (thumbnailEntity == null || icon == null) {
			throw new ApplicationException("Error 42: "
					+ "One or more parameters for updateImageThumbnail are null.");
		}
		// The icon is set on the caller's own object, so the caller's entity carries the new
		// image.
		thumbnailEntity.setImageThumbnail(icon);
		final OrmContext context = ormService
				.getOrmContext("ThumbnailDAOModule.updateImageThumbnail");
		
		// merge copies the state of the passed, possibly detached, entity into the managed one.
		// The managed copy it returns is not kept.
		context.getEntityManager().merge(thumbnailEntity);
		
		context.close(true);
		return;
	}

	@Override
	public ThumbnailEntity createImageThumbnail(Long objectID)
			throws ApplicationException, OrmException {

		if ((objectID == null)) {
			throw new ApplicationException("Error 42: parameter for createImageThumbnail is null.");
		}

		final OrmContext context = ormService
				.getOrmContext("ThumbnailDAOModule.createImageThumbnail");

		// Check to see if the series actually exists.
		SeriesEntity seriesDbEntity = null;

		try {
			// A thumbnail id is a series id, so the series with the same id must exist first.
			seriesDbEntity = 
			context.getEntityManager().find(SeriesEntity.class, objectID);
		} catch (Exception e) {
			context.close(false);
			throw new OrmException("Error 249: " + e.getMessage(), e);
		}

		// When no series exists, no thumbnail row is created and the context is closed
		// unsuccessfully.
		if (seriesDbEntity == null) {
			context.close(false);
			throw new ApplicationException(
					"Error 42: Series does not exist.");
		}

		ThumbnailEntity newImageEntry = new ThumbnailEntity();

		// The new row reuses the series id and has no icon yet. The icon can be stored later with
		// updateImageThumbnail.
		newImageEntry.setId(objectID);
		
		try {
			context.getEntityManager().persist(newImageEntry);
		} catch (PersistenceException e) {
			context.close(false);
			throw new OrmException("Error 249: " + e.getMessage(), e);
		}
		context.close(true);
		
		return newImageEntry;
	}

	@Override
	public ThumbnailEntity retrieveThumbnailEntity(Long objectID)
			throws ApplicationException, OrmException {

		if (objectID == null) { 
			throw new ApplicationException("Error 42: parameter is null.");
		}
		
		final OrmContext context = ormService.getOrmContext("ThumbnailDAOModule.retrieveThumbnailEntity");
		ThumbnailEntity imageThumbnailEntity = null;
		
		try {
			// TODO: Change this to a native query.
			imageThumbnailEntity = 
			context.getEntityManager().find(ThumbnailEntity.class, objectID);
		} catch (Exception e) {
			context.close(false);
			throw new OrmException("Error 249: " + e.getMessage(), e);
		}
		context.close(true);
				
		// Null when no row exists. A non-null result can be passed straight to
		// updateImageThumbnail.
		return imageThumbnailEntity;
	}
}
