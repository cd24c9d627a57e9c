/*
 * Publishes build revision details as static constants.
 */
package com.renreria.lisa.version;

public class AppVersion {

	private static int rev = 3850;
	
	/**
	 * Copied from rev once, at class initialization.
	 */
	public static final String highestRevision = "" + rev;
	public static final String revisionDate = "2017/07/24 17:31";
	public static final boolean localModificationsFound = true;

}
