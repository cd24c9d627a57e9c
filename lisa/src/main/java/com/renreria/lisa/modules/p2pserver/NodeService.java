package com.renreria.lisa.modules.p2pserver;

import com.renreria.lisa.core.ApplicationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * Allows modules to implement node services. Based on the command, the
 * handleService method implements the protocol.
 * 
 */
public interface NodeService {
	public void handleService(String command, ObjectInputStream in, OutputStream out) throws IOException, ApplicationException;

}
