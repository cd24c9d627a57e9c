package com.renreria.lisa.modules.p2pserver;

import java.io.Serializable;

public class Node implements Serializable {
	// Kept fixed, so peers keep reading each other's serialized nodes.
	private static final long serialVersionUID = -1854509625869597394L;

	private String hostName;
	private String port;
	private int consecutiveFailures = 0;

	private boolean databaseHost;

	// nodes are equal when host name (case-insensitive) and port match
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Node)) {
			return false;
		}
		Node that = (Node)obj;
		if(that.getHostName().equalsIgnoreCase(this.hostName) && that.getPort().equals(this.port)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 0;
		if(hostName != null) {
			for(int i = 0; i < hostName.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(hostName.charAt(i)));
			}
		}
		return 31 * h + (port == null ? 0 : port.hashCode());
	}
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public synchronized int getConsecutiveFailures() {
		return consecutiveFailures;
	}

	public synchronized void resetConsecutiveFailures() {
		consecutiveFailures = 0;
	}

	public synchronized void incrementConsecutiveFailures() {
		consecutiveFailures += 1;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the databaseHost
	 */
	public boolean isDBHost() {
		return databaseHost;
	}

	/**
	 * @param databaseHost
	 *            the databaseHost to set
	 */
	public void setDBHost(boolean databaseHost) {
		this.databaseHost = databaseHost;
	}

	@Override
	public String toString() {
		return "Node: hostName=" + hostName + " port=" + port + " databaseHost=" + databaseHost;
	}
}
