package com.renreria.lisa.core;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Helps ensure that only one instance of the program can run at a time.
 */
public class AppInstanceLocator {
	
	private static final int TEST_SOCKET = 12355;
	/**
	 * Kept referenced and never closed here, so the port stays bound for the life of the process.
	 */
	private static ServerSocket dummyServer = null;

	/**
	 * Returns true if another instance of this app is currently running, false
	 * otherwise. The implementation of this
	 * method works by trying to open a ServerSocket on port 12355. This only
	 * works across virtual machines because the operating system enforces that
	 * only one process may connect to a given TCP/IP port at a time.
	 */
	public static boolean isAnotherInstanceCurrentlyRunning() {
		// Once this process holds the port, later calls report no other instance, so only the
		// first call really tests the port.
		if (dummyServer != null)
			return false;

		try {
			// Try and obtain the port.
			dummyServer = new ServerSocket(TEST_SOCKET);
			return false;
		} catch (IOException exception) {
			// If the IOException is thrown, the port cannot be locked.
			// Another process must be locking it, so another instance of
			// this program must be running.
			return true;
		} catch (Exception exception) {
			// Any failure other than an IOException is reported as no other instance running.
			return false;
		}
	}
}
