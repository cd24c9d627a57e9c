/*
 * Shows JVM memory figures in a single always-on-top window that a background thread rewrites once
 * per second. startMonitor creates and shows the window only when none is open, wires the
 * garbage-collection button and starts the thread. Closing the window sets the shared stop flag,
 * disposes the frame and clears the instance, which ends the thread. The static fields are
 * volatile because the event thread and the refresh thread both read and write them.
 */
package com.renreria.lisa.modules.debugger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * <p>Debug tool for dumping memory usage information. Note that there is only one instance of this class available
 * at a time.</p>
 *
 */
@SuppressWarnings("serial")
public class RealtimeMonitor extends JFrame {

	private static volatile RealtimeMonitor theInstance = null;
	private static volatile boolean stopBackgroundTasks = false;
	private static final int BACKGROUND_PERIOD = 1000; //milliseconds
	
	/**
	 * Returns null while no monitor window is open.
	 */
	public static RealtimeMonitor getInstance() {
		return theInstance;
	}

	private RealtimeMonitor() {
		initComponents();
	}

	public static void startMonitor() {

		// A call while a monitor is already open does nothing, so repeated menu selections do not
		// stack windows.
		if (theInstance != null)
			return;

		theInstance = new RealtimeMonitor();
		theInstance.setVisible(true);
		
		theInstance.addWindowListener(new WindowListener() {

			public void windowActivated(WindowEvent e) {			
			}

			public void windowClosed(WindowEvent e) {
			}

			// The frame is set to DO_NOTHING_ON_CLOSE, so this handler does all the closing work
			// itself.
			public void windowClosing(WindowEvent e) {
				stopBackgroundTasks = true;
				theInstance.dispose();
				theInstance = null;
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

		});

		theInstance.gcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only asks the VM to collect; the refreshed figures show any effect within a
				// second.
				System.gc();
			}
		});

		// Reset so that a monitor opened after a previous one was closed keeps running. An older
		// thread still sleeping then exits anyway, because theInstance no longer equals the
		// monitor it captured.
		stopBackgroundTasks = false;
		// The thread writes only to this captured frame, not to theInstance, which may be cleared
		// or replaced while it runs.
		final RealtimeMonitor monitor = theInstance;
		
		new Thread() {
			public void run() {
				// Refreshes the text every BACKGROUND_PERIOD ms until the flag is set or this monitor is closed.
				while (!stopBackgroundTasks && theInstance == monitor) {
					Runtime rt = Runtime.getRuntime();

					long freeMem = rt.freeMemory();
					long maxMem = rt.maxMemory();
					long totalMem = rt.totalMemory();

					StringBuffer sb = new StringBuffer();

					sb.append("Num processors: ");
					sb.append(rt.availableProcessors());
					sb.append("\n");

					sb.append("Free memory in Java VM: ");
					sb.append(freeMem);
					sb.append(" (bytes)\n");

					sb.append("Amount of total memory currently available to the VM: ");
					sb.append(totalMem);
					sb.append(" (bytes)\n");

					sb.append("Maximum memory that VM will allocate from system: ");
					sb.append(maxMem);
					sb.append(" (bytes)\n");

					sb.append("Free/Total/Max (MB): ");
					// Megabytes with one decimal: 52428800 free bytes give 10 * 52428800 / 1048576
					// = 500, which rounds to 500 and divides to 50.0.
					sb.append(Math.round(10.0 * freeMem / 1048576.0) / 10.0);
					sb.append(" / ");
					sb.append(Math.round(10.0 * totalMem / 1048576.0) / 10.0);
					sb.append(" / ");
					sb.append(Math.round(10.0 * maxMem / 1048576.0) / 10.0);
					sb.append("\n");

					sb.append("Used (MB): ");
					sb.append(Math.round(10.0 * (totalMem - freeMem) / 1048576.0) / 10.0);
					sb.append("\n");

					sb.append("Used/Total Percent: ");
					// Percent with one decimal: 100 MB total and 25 MB free give 1000 * 75 / 100 =
					// 750, shown as 75.0.
					sb.append(Math.round(1000.0 * (totalMem - freeMem) / totalMem) / 10.0);
					sb.append(" %\n");

					monitor.infoTextArea.setText(sb.toString());

					try {
						Thread.sleep(BACKGROUND_PERIOD);
					} catch (Exception ex) {
						// Any exception from the sleep, such as an interruption, ends the loop by
						// setting the shared flag.
						stopBackgroundTasks = true;
					}
				}
			}
		}.start();
	}

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		infoTextArea = new JTextArea();
		gcButton = new JButton();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("System Monitor");
		setAlwaysOnTop(true);
		Container contentPane = getContentPane();

		//---- infoTextArea ----
		infoTextArea.setColumns(50);
		infoTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
		infoTextArea.setRows(8);
		infoTextArea.setText("Realtime status information\nwill be dumped to this text\narea.");
		contentPane.add(infoTextArea, BorderLayout.CENTER);

		//---- gcButton ----
		gcButton.setText("Request  VM Garbage Collection");
		contentPane.add(gcButton, BorderLayout.SOUTH);
		// pack sizes the frame to the 50-column, 8-row text area plus the button, since no
		// explicit size is set.
		pack();
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	public JTextArea infoTextArea;
	public JButton gcButton;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
