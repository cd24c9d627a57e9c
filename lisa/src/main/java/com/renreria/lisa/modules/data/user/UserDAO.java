package com.renreria.lisa.modules.data.user;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

/**
 * This is the external interface for the DAO (Data Access Object) module.
 */
public interface UserDAO {
	/**
	 * Creates a minimal user and returns the result.
	 *
	 * @return The newly created user entity.
	 * @throws OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public UserEntity createUser() throws ApplicationException, OrmException;

	/**
	 * Merges the user argument to the existing system.
	 *
	 * @param user
	 *            The user parameter to the DAO.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public void updateUser(UserEntity user) throws ApplicationException, OrmException;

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
	public void deleteUser(Long userID) throws ApplicationException, OrmException;

	/**
	 * Retrieve a user by its primary key.
	 *
	 * @param userID Primary key for the user.
	 * @throws com.renreria.lisa.modules.database.orm.OrmException
	 *             This exception can be thrown on entity manager
	 *             problems.
	 * @throws com.renreria.lisa.core.ApplicationException
	 *             on application specific exception cases.
	 */
	public UserEntity retrieveUser(Long userID) throws ApplicationException, OrmException;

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
	public UserEntity retrieveUserByUsername(String username) throws ApplicationException, OrmException;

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
	public List<UserListDTO> retrieveAllUsers(boolean includeHidden) throws ApplicationException, OrmException;
}
