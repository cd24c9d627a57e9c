/*
 * Adds a Database menu to the debugger once the database service reports that it is online. The
 * menu opens an interactive SQL window, starts and stops the server, and runs load tests against a
 * test1 table. initialize must run first: it looks up the debugger and database modules, stores
 * them in the fields every menu handler uses, and registers this object as a database listener.
 * Each menu action turns an ApplicationException into an application shutdown request, while SQL
 * errors inside the tests are only logged.
 */
package com.renreria.lisa.modules.database.debugger;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseListener;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class DatabaseDebugModule extends Module implements DatabaseListener {
	private DebuggerService bug;
	private DatabaseService databaseService;
	
	public DatabaseDebugModule() {

	}	

	/**
	 * These names must match the keys initialize passes to getModule.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "database");
	}
	
	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager mm = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)mm.getModule("debugger");
		databaseService = (DatabaseService)mm.getModule("database");
		bug.logMessage(this, "Derby Database Test module initializing...");
		
		// Add listener for any database events (primarily when database goes online)
		databaseService.addDatabaseListener(this);
	}	

    public void destroy() throws ApplicationException {

    }

	/**
	 * Reached through the listener registration made in initialize; the menu is built only here,
	 * after the database is online.
	 */
	public void databaseOnlineEvent() throws ApplicationException {
		JMenu m = new JMenu("Database");

		JMenuItem m1 = new JMenuItem("Launch SQL Debugger");
		m1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try { 
					DatabaseDebuggerForm frm = new DatabaseDebuggerForm();
					// Each form gets its own new connection from the primary database system, and
					// the form closes that connection when its window closes.
					frm.setConnection( databaseService.getPrimaryDatabaseSystem().connectionFactory() );
					frm.setVisible(true);					
				} 
				catch (SQLException se) {
					// A connection failure is shown to the user and the application keeps running,
					// unlike the ApplicationException branch below.
					JOptionPane.showMessageDialog(null, "Unable to get a connection to the database: " + se.getMessage());
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}
		});
		m.add(m1);
		
		JMenuItem m2 = new JMenuItem("Stop Derby Server");
		m2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					databaseService.getPrimaryDatabaseSystem().stopServer();
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}
		});
		m.add(m2);
	
		JMenuItem m3 = new JMenuItem("Start Derby Server");
		m3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					databaseService.getPrimaryDatabaseSystem().startServer();
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}

		});
		m.add(m3);

		JMenuItem m4 = new JMenuItem("Test 1 - create table");
		m4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					tests(1);
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}

		});
		m.add(m4);

		JMenuItem m5 = new JMenuItem("Test 2 - insert 1K data entries");
		m5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					tests(2);
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}
		});
		m.add(m5);
		
		JMenuItem m6 = new JMenuItem("Test 3 - insert 100K data entries");
		m6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					// One hundred runs of test 2 at 1,000 rows each give the 100K rows in the
					// label; each run opens and closes its own connection, and an SQL error in one
					// run is logged without stopping the later runs.
					for(int i=0;i<100;i++) tests(2);
				}
				// Something serious has happened, signal for a shut down
				catch (ApplicationException ae2) { Application.getInstance().requestApplicationShutdown(ae2); }
			}
		});
		m.add(m6);

		bug.installDebugMenu(m);
	}

	/**
	 * Test 1 creates table test1 with ID as its primary key, and test 2 inserts 1,000 rows into
	 * it, so test1 must already exist before test 2 can succeed.
	 */
	private void tests(int i) throws ApplicationException {
		// Create a new test table
		if (i==1) {
			bug.logMessage(this, "Running Derby test #1 (Create Table) ...");

			Connection conn = null;
			try {
				conn = databaseService.getPrimaryDatabaseSystem().connectionFactory();
				bug.logMessage(this, "Creating a new table ...");
				conn.prepareStatement("CREATE TABLE test1 ( "+
				"ID bigint, "+
				"EVENTDATE timestamp, "+
				"TITLE varchar(255), "+
				"PRIMARY KEY (ID) "+
				")"
				).execute();
				bug.logMessage(this, "Closing connection to DB...");
				conn.close();
			}
			catch (SQLException e) {
				// Running test 1 when test1 already exists ends here as a logged SQL error, not as
				// an exception to the caller.
				bug.logMessage(this, "SQL Error: " + e.getMessage());
			}
			finally {
				if (conn != null) try { conn.close(); } catch (SQLException e) { }
			}
		}
		// Insert 1K records
		else if (i==2) {
			bug.logMessage(this, "Running Derby test #2 (Inserting data into table) ...");
			
			Connection conn = null;
			PreparedStatement ps = null;
			try {
				conn = databaseService.getPrimaryDatabaseSystem().connectionFactory();
				bug.logMessage(this, "Inserting records (be patient) ...");

				ps = conn.prepareStatement("insert into test1 (ID, EVENTDATE, TITLE) VALUES (?, ?, ?)");
					
				// The loop reuses the parameter i as its counter; the test number is not read
				// again once the branch is chosen.
				for(i=0;i<1000;i++) {
					// ID is the primary key, so a repeated value from getUID fails that insert;
					// any SQLException skips the remaining rows of this run and is logged.
					ps.setLong(1, databaseService.getUID());
					ps.setDate(2, new java.sql.Date( new java.util.Date().getTime() ));
					ps.setString(3, "Here is some data to be inserted into the database, etc.  Can we search on this?  Add something else to this: "+new java.util.Date().getTime());
					ps.execute();
				}
				bug.logMessage(this, "Closing connection to DB...");
				ps.close();
				conn.close();
			}
			catch (SQLException e) {
				bug.logMessage(this, "SQL Error: " + e.getMessage());
			}
			finally {
				// These closes cover the error path, and failures while closing are ignored.
				if (ps != null) try { ps.close(); } catch (SQLException e) { }
				if (conn != null) try { conn.close(); } catch (SQLException e) { }
			}
		}
		else if (i==3) {
			bug.logMessage(this, "Running Derby test #3 (???) ...");
			
			
		}
	}
}
