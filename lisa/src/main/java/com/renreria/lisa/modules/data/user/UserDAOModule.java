package com.renreria.lisa.modules.data.user;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Module that serves UserDAO through the shared ORM service. Each method opens its own OrmContext
 * and closes it before returning, so no entity manager outlives a call.
 */
public class UserDAOModule extends Module implements UserDAO {
	/**
	 * Only id and username are selected. retrieveAllUsers reads column 0 as a Long id and column 1
	 * as a String username, so this column order must match that loop.
	 */
	private static final String QUERY_SELECT_ALL_USERS = "select u.id,u.username from UserEntity as u order by u.username";
	private static final String QUERY_SELECT_NON_HIDDEN_USERS = "select u.id,u.username from UserEntity as u where u.hidden=false order by u.username ";
	/**
	 * The ":uname" parameter is bound by name in retrieveUserByUsername, so renaming it here means
	 * renaming it there too.
	 */
	private static final String QUERY_SELECT_USER_BY_USERNAME = "select u from UserEntity as u where u.username=:uname ";

	private DebuggerService bug;
	private OrmService ormService;

	@Override
	public List<String> moduleDependencies() {
		// initialize fetches both modules by exactly these names.
		return Arrays.asList(new String[]{"debugger", "orm"});
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException {
		final ModuleManager mm = Application.getUtilities()
				.getModuleManager();
		bug = (DebuggerService) mm
				.getModule("debugger");
		ormService = (OrmService) mm.getModule("orm");
		bug.logMessage(this,
				"UserDAOModule initializing...");
		// Registers UserEntity with the ORM service, passing this module alongside the class.
		ormService
				.registerEntityClass(new EntityRegistrationWrapper(
						UserEntity.class, this));
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	/**
	 * Creates a minimal user and returns the result.
	 *
	 * @return The newly created user entity.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public UserEntity createUser() throws ApplicationException, OrmException {
		final UserEntity newUser = new UserEntity();
		// The key comes from the ORM service's UID generator rather than the database, so it is
		// set before persist.
		newUser.setId(ormService.getUID());
		// Username and password start as empty strings, not null.
		newUser.setUsername("");
		newUser.setPassword("");
		newUser.setAdminFlag(false); // non-admin mode
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.createUser");
		try {
			ctx.getEntityManager().persist(newUser);
		} catch (PersistenceException e) {
			// On a failed persist the context is closed with false before the error is rethrown as
			// OrmException. The success path closes it with true.
			ctx.close(false);
			throw new OrmException("Error 251: " + e.getMessage(), e);
		}
		ctx.close(true);
		return newUser;
	}

	/**
	 * Merges the user argument to the existing system.
	 *
	 * @param user
	 *            The user parameter to the DAO.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager problems.
	 */
	public void updateUser(UserEntity user) throws ApplicationException,
			OrmException {
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.updateUser");
		// merge returns a managed copy, which is discarded here. The argument itself stays
		// detached.
		try {
			ctx.getEntityManager().merge(user);
		} catch (PersistenceException e) {
			ctx.close(false);
			throw new OrmException(e.getMessage(), e);
		}
		ctx.close(true);
	}

	/**
	 * Remove a user for a given user primary key.
	 *
	 * @param userID
	 *            The primary key for the matching user.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public void deleteUser(Long userID) throws ApplicationException,
			OrmException {
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.deleteUser");
		// find returns null when no user has this id.
		final UserEntity entity = ctx.getEntityManager().find(UserEntity.class,
				userID);
		if (entity != null) {
			ctx.getEntityManager().remove(entity);
		}
		ctx.close(true);
	}

	/**
	 * Retrieve a user by its primary key.
	 *
	 * @param userID Primary key for the user.
	 * @throws com.renreria.lisa.core.ApplicationException Thrown
	 *             on application specific exception cases.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException This exception can be thrown on entity manager problems.
	 */
	public UserEntity retrieveUser(Long userID) throws ApplicationException,
			OrmException {
		// A null id is rejected before any context is opened.
		if (userID == null) {
			throw new ApplicationException("Error 45: parameter is null.");
		}
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.retrieveUser");
		final UserEntity user = ctx.getEntityManager().find(UserEntity.class,
				userID);
		ctx.close(true);
		return user;
	}

	/**
	 * Retrieve a user by its username attribute.
	 *
	 * @param username The username attribute for the user.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public UserEntity retrieveUserByUsername(String username)
			throws ApplicationException, OrmException {
		if (username == null) {
			throw new ApplicationException("Error 45: parameter is null.");
		}
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.retrieveUserByUsername");
		final Query q = ctx.getEntityManager().createQuery(
				QUERY_SELECT_USER_BY_USERNAME);
		q.setParameter("uname", username);
		// Only the first match is returned, and the result is null when no user has this username.
		final Iterator it;
		try {
			it = q.getResultList().iterator();
		} catch (PersistenceException e) {
			ctx.close(false);
			throw new OrmException(e.getMessage(), e);
		}
		UserEntity user = null;
		if (it.hasNext()) {
			user = (UserEntity) it.next();
		}
		ctx.close(true);
		return user;
	}

	/**
	 * Retrieve all users in the database and return a list of UserListDTO
	 * objects.
	 *
	 * @param includeHidden
	 *            Flag set to false if only non-hidden users are requested.
	 * @return Collection of UserListDTO.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public List<UserListDTO> retrieveAllUsers(boolean includeHidden)
			throws ApplicationException, OrmException {
		final OrmContext ctx = ormService
				.getOrmContext("UserDAOModule.retrieveAllUsers");
		Query q = null;
		if (includeHidden) {
			q = ctx.getEntityManager().createQuery(QUERY_SELECT_ALL_USERS);
		} else {
			q = ctx.getEntityManager().createQuery(QUERY_SELECT_NON_HIDDEN_USERS);
		}
		final Iterator it;
		try {
			it = q.getResultList().iterator();
		} catch (PersistenceException e) {
			ctx.close(false);
			throw new OrmException(e.getMessage(), e);
		}
		final List<UserListDTO> userList = new ArrayList();
		while (it.hasNext()) {
			final Object[] ret = (Object[]) it.next();
			// UserListDTO takes the username first and the id second, the reverse of the query's
			// column order.
			userList.add(new UserListDTO((String) ret[1], (Long) ret[0]));
		}
		ctx.close(true);
		return userList;
	}
}
