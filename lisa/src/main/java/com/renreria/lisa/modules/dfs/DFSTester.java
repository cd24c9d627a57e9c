/*
 * Adds a debug menu for trying out the distributed file system service by hand. Initialize looks
 * up the debugger and dfs modules, then wires three menu items to the write, delete and read
 * tests. Each test prompts or reports through Swing dialogs. Any ApplicationException that escapes
 * a test goes to requestApplicationShutdown from the menu item's listener.
 */
package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * 
 * An app tester for the Distributed File System Module
 */
public class DFSTester extends Module  {

	private DebuggerService bug;
	private DistributedFileSystemService dfsService;

	/**
	 * Names the two modules that initialize fetches from the module manager and casts to their
	 * service types.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList(	"debugger", 
								"dfs" );
	}

	public void initialize(Properties props) throws ApplicationException {

		//How about some test wiring
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)moduleManager.getModule("debugger");
		dfsService = (DistributedFileSystemService)moduleManager.getModule("dfs");
		
		//Debug menu with the test actions
		JMenu localMenu = new JMenu("DFS Tester");
		
		JMenuItem itemWriteTest = new JMenuItem("Write Some Files");
		itemWriteTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					doWriteTest();	
				} catch (ApplicationException x) {
					Application.getInstance().requestApplicationShutdown(x);
				}
			}
		});
		localMenu.add(itemWriteTest);

		JMenuItem itemDelTest = new JMenuItem("Delete File");
		itemDelTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					doDelTest();	
				} catch (ApplicationException x) {
					Application.getInstance().requestApplicationShutdown(x);
				}
			}
		});
		localMenu.add(itemDelTest);

		JMenuItem itemReadTest = new JMenuItem("Read File");
		itemReadTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					doReadTest();	
				} catch (ApplicationException x) {
					Application.getInstance().requestApplicationShutdown(x);
				}
			}
		});
		localMenu.add(itemReadTest);
		
		// The menu is handed to the debugger module to install rather than being added to a window
		// here.
		bug.installDebugMenu(localMenu);
	}

	public void destroy() throws ApplicationException {
	}
	
	private void doWriteTest() throws ApplicationException {
		try {
			// Creates five files in turn; if createFile returns null partway, the files already
			// written stay and the rest are skipped.
			for (int i = 0; i < 5; i++) {
				DFSWriter dfsWriter = dfsService.createFile(null, "txt");
				if (dfsWriter == null) {
					JOptionPane.showMessageDialog(null, "The disk volumes are full!");		
					return;
				}
				File destFile = dfsWriter.getFile();
				Long idLong = dfsWriter.getId();
				
				// The stream is closed in finally before dfsWriter.close(), so the content is on
				// disk before the writer clears the being-written flag and queues the id for
				// copying; for id 42 the file holds the text "id: 42".
				FileOutputStream fos = new FileOutputStream(destFile);
				try {
					fos.write(("id: " + idLong.longValue()).getBytes());
				} finally {
					fos.close();
				}
				
				dfsWriter.close();			
			}
		} catch (IOException iox) {
			JOptionPane.showMessageDialog(null, "Error: " + iox.getMessage());			
		}
	}
	
	private void doDelTest() throws ApplicationException {
		try {
			String strDfsId = JOptionPane.showInputDialog("Please input id of file in DFS to delete:");
			// A null answer means the dialog was cancelled, so nothing is deleted; a non-numeric
			// answer ends in the NumberFormatException branch below.
			if (strDfsId == null) return;
			
			Long dfsId = new Long(Long.parseLong(strDfsId));
			boolean result = dfsService.deleteFile(dfsId);
			
			JOptionPane.showMessageDialog(null, "Result was: " + result);
			
		} catch (IOException iox) {
			JOptionPane.showMessageDialog(null, "Error: " + iox.getMessage());			
		} catch (NumberFormatException nfx) {
			JOptionPane.showMessageDialog(null, "Error: " + nfx.getMessage());
		}
	}
	private void doReadTest() throws ApplicationException {
		try {
			String strDfsId = JOptionPane.showInputDialog("Please input id of file in DFS to read:");
			if (strDfsId == null) return;
			
			Long dfsId = new Long(Long.parseLong(strDfsId));
			// The false flag is passed straight to retrieveFile; a null result is reported as the
			// file not being found.
			File srcFile = dfsService.retrieveFile(dfsId, false);
			if (srcFile == null) {
				JOptionPane.showMessageDialog(null, "Did not find the file!");		
				return;
			}
			
			InputStream fis = new BufferedInputStream(new FileInputStream(srcFile));
			// Only one read of at most 1024 bytes is shown, so a longer file appears cut off; the
			// write test's files are far smaller than that.
			byte[] buff = new byte[1024];
			int l;
			try {
				l = fis.read(buff, 0, buff.length);
			} finally {
				fis.close();
			}
			JOptionPane.showMessageDialog(null, new String(buff, 0, l));			

		} catch (IOException iox) {
			JOptionPane.showMessageDialog(null, "Error: " + iox.getMessage());			
			// Unlike the other tests, an I/O failure here is both shown and rethrown, so the menu
			// listener then requests an application shutdown.
			throw new ApplicationException("Trapped exception.", "", iox);
		} catch (NumberFormatException nfx) {
			JOptionPane.showMessageDialog(null, "Error: " + nfx.getMessage());
		}
	}
	
}
