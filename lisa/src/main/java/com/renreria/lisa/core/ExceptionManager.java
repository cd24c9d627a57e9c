/*
 * ExceptionManager keeps an ordered list of listeners. For each reported exception it notifies
 * every listener in registration order, then shows a modal Yes/No dialog over the Application
 * frame; answering Yes shows the exception's message. Application and the default
 * uncaught-exception handler send their errors here. An uncaught Throwable is first wrapped in an
 * UncaughtApplicationException so that listeners receive one common type.
 */
package com.renreria.lisa.core;

import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.JOptionPane;

public class ExceptionManager{

	/**
	 * An ArrayList allows duplicates, so a listener registered twice is notified twice. Removing a
	 * listener deletes only its first occurrence.
	 */
	private ArrayList<ApplicationExceptionListener> applicationExceptionListeners;

	/**
	 * Default constructor for the exception manager.
	 * 
	 */
	public ExceptionManager(){
		super();
		applicationExceptionListeners = new ArrayList<ApplicationExceptionListener>();
	}

	/**
	 * Register a class to process an ApplicationException.
	 * 
	 * @param applicationExceptionListener
	 */
	public void registerApplicationExceptionListener(ApplicationExceptionListener applicationExceptionListener)
	{
		applicationExceptionListeners.add(applicationExceptionListener);
	}

	/**
	 * Remove a listener.
	 * 
	 * @param applicationExceptionListener
	 */
	public void removeApplicationExceptionListener(ApplicationExceptionListener applicationExceptionListener)
	{
		applicationExceptionListeners.remove(applicationExceptionListener);
	}

	/**
	 * Publish a particular ApplicationException to all registered exception listeners.
	 * 
	 * @param applicationException
	 */
	public void processApplicationException(ApplicationException applicationException){
		// If a listener registers or removes a listener during this loop, the iterator fails with
		// ConcurrentModificationException.
		ListIterator li = applicationExceptionListeners.listIterator();
		while(li.hasNext()){
			ApplicationExceptionListener l = (ApplicationExceptionListener) li.next();
			l.processException(applicationException);
		}
		// The dialog blocks the calling thread until it is answered. It includes the exception's
		// user message.
		if(JOptionPane.showConfirmDialog(
				Application.getJFrame(), "An exception has been encountered.\n" + 
				applicationException.getUserMessage() + "\n" +
				"Show more details?",
				"Application Exception",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE
		)==JOptionPane.YES_OPTION){
			JOptionPane.showMessageDialog(
					Application.getJFrame(), 
					applicationException.getMessage());
		}
	}

	/**
	 * Process an uncaught exception. It is wrapped in an
	 * UncaughtApplicationException and passed to all registered listeners.
	 * 
	 * @param e
	 */
	public void processUncaughtException(Throwable e){
		// The wrapper takes the original message as its message and a fixed text as its user
		// message.
		UncaughtApplicationException uncaughtApplicationException = new UncaughtApplicationException(
				e.getMessage(), "An unhandled exception has been thrown.", e);
		ListIterator li = applicationExceptionListeners.listIterator();
		while(li.hasNext()){
			ApplicationExceptionListener l = (ApplicationExceptionListener) li.next();
			l.processUncaughtException(uncaughtApplicationException);
		}
		// Unlike processApplicationException(), this prompt shows no user message; Yes shows only
		// the original message.
		if(JOptionPane.showConfirmDialog(
				Application.getJFrame(), "An exception has been encountered.\n" + 
				"Show more details?",
				"Uncaught Exception",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE
		)==JOptionPane.YES_OPTION){
			JOptionPane.showMessageDialog(
					Application.getJFrame(),
					e.getMessage());
		};
	}
}
