package com.renreria.lisa.modules.p2pserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Socket based NodeDialog. Make sure to always call close() when done.
 * 
 */
public class NodeDialogImpl implements NodeDialog {

	private Socket connection;
	private ObjectOutputStream oout  = null;
	private InputStream in = null;
	private ObjectInputStream oin = null;

	public NodeDialogImpl(Socket connection, InputStream in, ObjectOutputStream oout)
	{
		this.connection=connection;
		this.in = in;
		this.oout=oout;
	}
	
	@Override 
	public ObjectOutputStream getObjectSendStream() {
		return this.oout;
	}

	@Override
	public InputStream getReceieveStream() {
		return in;
	}

	// the object stream is created lazily on first use
	@Override
	public ObjectInputStream getObjectReceiveStream() throws IOException {
		if(oin == null) {
			oin = new ObjectInputStream(in);
		}
		return oin;
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}

}
