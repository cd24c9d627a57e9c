package com.renreria.lisa.modules.p2pserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This contains the streams used to communicate with a node. Make sure to
 * always call close() when done.
 * 
 */
public interface NodeDialog {
	public ObjectOutputStream getObjectSendStream();

	public InputStream getReceieveStream();

	public ObjectInputStream getObjectReceiveStream() throws IOException;

	public void close() throws IOException;

}
