/*
 * Makes a deep copy by serializing an object into an in-memory byte array and reading it back, so
 * every object in the graph must be serializable. Failures surface as ApplicationException, and
 * the private constructor keeps the class from being instantiated.
 */
package com.renreria.lisa.utils;

import com.renreria.lisa.core.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DeepCopyMaker {

	private DeepCopyMaker() {
	}

	public static Object makeDeepCopy(Object obj) throws ApplicationException {
		ObjectOutputStream outputStream = null;
		ObjectInputStream inputStream = null;
		Object returnObj;
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			outputStream = new ObjectOutputStream(bytesOut);
			outputStream.writeObject(obj);
			// Flushing before toByteArray makes sure buffered object data has reached bytesOut;
			// otherwise the reader could see a truncated stream.
			outputStream.flush();
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytesOut.toByteArray());
			inputStream = new ObjectInputStream(bytesIn);
			returnObj = inputStream.readObject();
		} catch (Exception e) {
			// Catching Exception wraps serialization errors, such as NotSerializableException and
			// ClassNotFoundException, in one ApplicationException.
			throw new ApplicationException("A system error has occured.", "DeepCopyMaker.makeDeepCopy", e);
		} finally {
			// Each stream is closed in its own try, so a failure closing the output stream is
			// reported before the input stream is tried.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				throw new ApplicationException("A system error has occured.", "DeepCopyMaker.makeDeepCopy: error closing outStream.", e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				throw new ApplicationException("A system error has occured.", "DeepCopyMaker.makeDeepCopy: error closing inStream.", e);
			}
		}
		return returnObj;
	}
}
