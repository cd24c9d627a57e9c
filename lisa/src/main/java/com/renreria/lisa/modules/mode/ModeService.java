/*
 * Read-only flags describing how the application was started; TrayModule queries them to decide
 * between tray icon and window.
 */
package com.renreria.lisa.modules.mode;

public interface ModeService {
	public abstract boolean isSafeMode();
	public abstract boolean isViewerOnlyMode();
	public abstract boolean isNetworkMode();
	public abstract boolean isStandaloneMode();
	public abstract boolean isDatabaseHost();
	public abstract boolean isPmMode();
	public abstract boolean isTrayMode();
	public abstract boolean isDdeMode();
}
