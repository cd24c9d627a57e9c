/*
 * Exposes one method returning the application's build string as text.
 */
package com.renreria.lisa.modules.version;

public interface VersionService {
	public String getBuildString();
}
