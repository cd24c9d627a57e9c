package com.renreria.lisa.modules.database.derby.standalone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the output of a child process (the DerbyBootStrapper JVM) until it ends, so that the
 * child never blocks on a full pipe. Each line goes to standard output, prefixed by the label.
 * 
 */
public class SubprocessStreamSink implements Runnable {

	private final String label;
	private final InputStream inputStream;

	public SubprocessStreamSink(String label, InputStream inputStream) {
		this.label = label;
		this.inputStream = inputStream;
	}

	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(label + "> " + line);
			}
		} catch (IOException e) {
			System.out.println(label + "> " + e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
	}

}
