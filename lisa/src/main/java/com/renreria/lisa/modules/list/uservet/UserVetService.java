package com.renreria.lisa.modules.list.uservet;

/**
 * Declares only adding and removing UserVetListener instances.
 */
public interface UserVetService
{
	/**
	 * Add a listener to the service.  This listener will be notified any time the vet list data changes.
	 */
	public void addUserVetListener(UserVetListener listener);

	/**
	 * Remove a listener from the service.
	 */
	public void removeUserVetListener(UserVetListener listener);
}
