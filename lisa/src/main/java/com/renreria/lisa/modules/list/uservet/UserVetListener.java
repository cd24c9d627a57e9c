/*
 * Callback interface whose single method reports changed vet list data.
 */
package com.renreria.lisa.modules.list.uservet;

public interface UserVetListener
{
	public void vetListDataChanged();
}
