/*
 * Checked exception for ORM failures; each constructor passes its message and cause unchanged to
 * Exception.
 */
package com.renreria.lisa.modules.database.orm;

public class OrmException extends Exception {
	public OrmException()
	{
		super();
	}
	public OrmException(Throwable t)
	{
		super(t);
	}
	public OrmException(String m)
	{
		super(m);
	}
	public OrmException(String m, Throwable t)
	{
		super(m, t);
	}
}
