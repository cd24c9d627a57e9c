/*
 * Provides a window for typing SQL against one JDBC connection and reading the results as text.
 * setConnection must be called before any action is used. Both input fields and the Meta and Help
 * buttons write into one scrolling text area through appendText, which carries results, errors and
 * timings. The form owns the connection it is given, and closing the window closes it. Query
 * output is laid out in padded columns by padString, with at most 1000 rows per statement.
 */
package com.renreria.lisa.modules.database.debugger;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JFrame;

public class DatabaseDebuggerForm extends JFrame {
	private static final String HEADER_LINE = "----------------------------------------------------------------";
	private static final String COL_SEPARATOR_STRING = " | ";
	
	/** 
	 * Creates new form DatabaseDebuggerForm 
	 */
	public DatabaseDebuggerForm() {
		initComponents();
		
        addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {}
			public void windowClosed(WindowEvent e) { }
			// With DO_NOTHING_ON_CLOSE set, this handler is what closes the window: it closes the
			// connection first, then hides and disposes the frame. These steps run only when a
			// connection is set, and an exception from close skips the hiding and disposing.
			public void windowClosing(WindowEvent e) { 
				if ( connection != null) {
					try { 
						connection.close(); 
						setVisible(false);
						dispose();
					}
					catch (Exception ex) {}
				}
			}
			public void windowDeactivated(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
        });        
        this.inputTextField.grabFocus();
	}
	
	/** 
	 * This method is called from within the constructor to initialize the form. 
	 */
	private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        resultTextArea = new javax.swing.JTextArea();
        controlsPanel = new javax.swing.JPanel();
        sqlLabel = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        inputTextField = new javax.swing.JTextField();
        input2TextField = new javax.swing.JTextField();
        metaButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing is left to the windowClosing handler installed in the constructor, so the
        // connection is closed before the frame goes away.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Database SQL Tool");
        resultTextArea.setColumns(20);
        resultTextArea.setRows(5);
        jScrollPane1.setViewportView(resultTextArea);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // REMAINDER gives the output area the whole first row, and the weights give it all extra
        // space when the window is resized.
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(jScrollPane1, gridBagConstraints1);

        controlsPanel.setLayout(new java.awt.GridBagLayout());

        sqlLabel.setText("SQL:");
        controlsPanel.add(sqlLabel, new java.awt.GridBagConstraints());

        jPanel1.setLayout(new java.awt.GridBagLayout());
        
        // Main input area
        inputTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                inputTextFieldActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after the main field, which places the secondary field beneath it
        // in jPanel1.
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        jPanel1.add(inputTextField, gridBagConstraints2);

        // Secondary input area
        input2TextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                input2TextFieldActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 1.0;        
        gridBagConstraints3.insets = new java.awt.Insets(10, 0, 0, 0);
        jPanel1.add(input2TextField, gridBagConstraints3);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new java.awt.Insets(0, 10, 0, 0);
        controlsPanel.add(jPanel1, gridBagConstraints4);

        metaButton.setText("Meta");
        metaButton.setToolTipText("Displays Meta data about the entire primary database.");
        metaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                metaButtonActionPerformed(evt);
            }
        });
        
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.insets = new java.awt.Insets(0, 10, 0, 0);
        controlsPanel.add(metaButton, gridBagConstraints5);

        clearButton.setText("Clear");
        clearButton.setToolTipText("Clears the Display area.");
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.insets = new java.awt.Insets(0, 10, 0, 0);
        controlsPanel.add(clearButton, gridBagConstraints6);

        helpButton.setText("Help");
        helpButton.setToolTipText("Displays Meta data about the entire primary database.");
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.insets = new java.awt.Insets(0, 10, 0, 0);
        controlsPanel.add(helpButton, gridBagConstraints7);

        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.insets = new java.awt.Insets(0, 10, 10, 10);
        getContentPane().add(controlsPanel, gridBagConstraints8);

        // Center this window on the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension d = toolkit.getScreenSize();
        // The 706 by 495 window is centred by halving the leftover screen space: on a 1920 by 1080
        // screen it starts at x = (1920-706)/2 = 607 and y = (1080-495)/2 = 292, where integer
        // division drops the half pixel.
        setBounds((d.width - 706) / 2, (d.height - 495) / 2, 706, 495);
    }

    private void helpButtonActionPerformed(ActionEvent evt) {
    	// Prints sample statements as plain text to copy into an input field; none of them is
    	// executed.
    	appendText("INSERT INTO my_table (field1, field2, field3) VALUES ('test', 'N', NULL)");
    	appendText("UPDATE my_table SET field1 = 'updated value' WHERE field2 = 'N'");
    	appendText("DELETE FROM my_table WHERE field2 = 'N'");
    	appendText("SELECT isbn, title, price, price * 0.06 AS sales_tax FROM books WHERE price > 100.00 ORDER BY title");
    	appendText("SELECT * FROM table");
    	appendText("BEGIN WORK; COMMIT; ROLLBACK");
    	appendText("CREATE TABLE my_table ( my_field1 INT, my_field2 VARCHAR (50), my_field3 DATE NOT NULL, PRIMARY KEY (my_field1, my_field2) )");
    	appendText("DROP TABLE tablename");
    	appendText("SELECT COUNT(*) FROM test1");
    	appendText(HEADER_LINE);
	}

	
	private void input2TextFieldActionPerformed(java.awt.event.ActionEvent evt) {
		// The statement stays in the field after it runs, so it can be edited and run again; both
		// fields go through the same executeSQL.
		executeSQL(input2TextField.getText());
		input2TextField.grabFocus();
	}


	/** 
	 * This event fires after the user hits ENTER 
	 */
	private void inputTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
		executeSQL(inputTextField.getText());
		inputTextField.grabFocus();
	}


	private void metaButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	displayMetaData();
    	inputTextField.grabFocus();
	}

	
	/** 
	 * Clears the status area 
	 */
	private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {
		resultTextArea.setText("");
	}

    
	public Connection getConnection() {
    	return this.connection;
    }


	/**
	 * Must be set before SQL or Meta is used; DatabaseDebugModule passes in a new connection right
	 * after constructing the form, and windowClosing closes it.
	 */
	public void setConnection(Connection con) {
    	this.connection = con;
    }

	/**
	 * Appends text to the text area and moves the caret to the bottom.
	 * @param s
	 */
	private void appendText(String s) {
		resultTextArea.append(s);
		resultTextArea.append("\n");
		// Moving the caret to the end makes the scroll pane follow the newest output.
		resultTextArea.setCaretPosition(resultTextArea.getText().length());
	}
	
	
	/**
	 * Executes the actual SQL passed into the window
	 * @param s
	 */
	private void executeSQL(String s) {
		try {
			appendText("Executing: " + s);
			
			// Start timer
			long time1 = new Date().getTime();
			
        	// Any text is prepared as a statement, so queries, updates and DDL all take this one
        	// path; a SQLException from preparing or running it is caught at the end and printed,
        	// and then no execution time is written.
        	PreparedStatement ps = this.connection.prepareStatement(s);
        	try {

        	// Result sets are limited to 1000 rows, and any rows beyond that are dropped without
        	// notice.
        	ps.setMaxRows(1000);
         
        	// execute returns true only when the first result is a result set; otherwise the
        	// branch below reports the update count.
        	if (ps.execute()) {
        		ResultSet rs = ps.getResultSet();
        		try {
        		ResultSetMetaData rsmd = rs.getMetaData();
        		 
        		appendText(" Number of columns in result: " + rsmd.getColumnCount());
        		 
        		// Write out data
        		// First write out headers
        		StringBuffer sb = new StringBuffer();
        		// The header starts with a " # " column for the row number, then adds each column
        		// label padded to its display size, with " | " after every cell; for example,
        		// label ID with display size 5 prints as ID plus three spaces.
        		sb.append(COL_SEPARATOR_STRING);
       			sb.append(" # ");
       			sb.append(COL_SEPARATOR_STRING);
        		for (int i=1; i<=rsmd.getColumnCount(); i++) {
        			String s2 = rsmd.getColumnLabel(i);
        			// The 255 cap limits only the padding: padString never truncates, so a longer
        			// value still prints in full and widens its line.
        			int colSize = rsmd.getColumnDisplaySize(i);
        			
        			// Cap the column width at 255 chars
        			if (colSize > 255) colSize=255;
        			sb.append( padString(s2, colSize) ); 
        			sb.append(COL_SEPARATOR_STRING);
        		}
        		appendText(sb.toString());
        		
        		// Then the rows
        		while (rs.next()) {
        			StringBuffer sb2 = new StringBuffer();
        			sb2.append(COL_SEPARATOR_STRING);
        			// The current row number is right-aligned in three characters, and numbers
        			// above 999 widen the column.
        			sb2.append( String.format("%3s", rs.getRow() ));
        			sb2.append(COL_SEPARATOR_STRING);
        			for (int i=1; i<=rsmd.getColumnCount(); i++) {
        				Object obj = rs.getObject(i);

        				int colSize = rsmd.getColumnDisplaySize(i);
        				
        			     // Cap the column width at 255 chars
        			     if (colSize > 255) colSize=255;

                		if (obj == null) 
                			sb2.append( padString("<null>",colSize) ); 
                		else {
                			// Handle clobs differently
                			if (rsmd.getColumnCount() == 1 && obj instanceof java.sql.Clob) {
                				// A CLOB is read in full only when it is the only column in the
                				// result: its ASCII stream is copied 1024 bytes at a time and
                				// appended without padding. A CLOB among several columns falls
                				// through to the toString branch.
                				int bufSize = 1024;
                	            Clob c = (Clob)obj;
                	            InputStream in = new BufferedInputStream(c.getAsciiStream());
                	            byte[] buffer = new byte[bufSize];
                	            StringBuffer sb3 = new StringBuffer();
                	            try {
                	            	int n;
	                	            // read returns -1 at end of stream, so every chunk from 0
	                	            // bytes upward is appended; the bytes become text through the
	                	            // platform default charset.
	                	            while ((n = in.read(buffer)) > -1) {
	                	            	// The stream has reached the end when exactly -1 is returned.
	    	                    		sb3.append( new String(buffer,0,n) );
	                	            }
                	            } catch (IOException e) {
									// Read failures are rethrown as SQLException so the outer
									// handler prints them as an ordinary error.
									throw new SQLException("Error 254: Cannot read stream from CLOB", e);
								} finally {
									try { in.close(); } catch (IOException e) {}
								}
                				sb2.append( sb3.toString() );
                			}
                			else
                				sb2.append( padString( obj.toString(), colSize ) );
                		}
                		sb2.append(COL_SEPARATOR_STRING);
        			}
        			appendText(sb2.toString());
        		}        		
        		appendText(HEADER_LINE);
        		
        		} finally {
        			// The nested finally blocks close the result set and then the statement, even
        			// when formatting or reading throws.
        			rs.close();
        		}
        	}
        	else {
        		int result = ps.getUpdateCount();
        		// getUpdateCount is -1 when the statement produced neither a result set nor a
        		// count.
        		if (result >= 0) appendText("Resulting update count: " + result);
        		else appendText("No result returned.");
        	}
        	} finally {
        		ps.close();
        	}
        	
        	// Stop timer and write out time
        	long time2 = new Date().getTime();
    		// The time is wall-clock milliseconds from just before prepare to after the statement
    		// closes, including the time spent formatting output.
    		appendText("Execution time: " + (time2-time1) + " ms");
        	
        }
        catch (SQLException e) {
			appendText("Error: " + e.getMessage());
			appendText(HEADER_LINE);
        }
	}
	

	/**
         * Displays database meta data from the Connection.
         */
	private void displayMetaData() {
		try {
			// Writes driver and product details, then lists catalogs, schemas and user tables,
			// ending each list with its own count; count is reset before each list.
			DatabaseMetaData dmd = this.connection.getMetaData();
			
			appendText("URL: " + dmd.getURL());
			appendText("Username: " + dmd.getUserName());
			appendText("Maximum number of concurrent connections: " + dmd.getMaxConnections());
			appendText("Database Name: " + dmd.getDatabaseProductName());
			appendText("Database Version: " + dmd.getDatabaseProductVersion());
			appendText("Driver Name: " + dmd.getDriverName());
			appendText("Driver Version: " + dmd.getDriverVersion());
			
			int count=0;
			
			// Only one column allowed, catalog name
			count=0;
			ResultSet rsmetacat = dmd.getCatalogs();
			appendText("Catalogs:");
			while (rsmetacat.next()) {
				String catalog = rsmetacat.getString(1);
				appendText(" " + catalog);
				count++;
			}
			rsmetacat.close();
			appendText(" Catalog Count: " + count );

			// Special: 2 columns allowed, schema name, catalog name
			count=0;
			ResultSet rsmetaschema = dmd.getSchemas();
			appendText("Schemas:");
			while (rsmetaschema.next()) {
				// getSchemas returns the schema name in column 1 and its catalog in column 2.
				String schema = rsmetaschema.getString(1);
				String catalog = rsmetaschema.getString(2);
				appendText(" " + schema + ", Cat: " + catalog);
				count++;
			}
			rsmetaschema.close();
			appendText(" Schema Count: " + count );
			
			// Table summary
			// Only return tables that are actual user tables
			count=0;
			// Null catalog, schema and name patterns match everything, and the type filter keeps
			// only ordinary tables, leaving out views and system tables.
			ResultSet rsmetatab = dmd.getTables(null, null, null, new String[] { "TABLE" });
			appendText("All User Tables:");
			while (rsmetatab.next()) {
				String catalog = rsmetatab.getString(1);
				String schema = rsmetatab.getString(2);
				String tableName = rsmetatab.getString(3);
     	        // Column 4 is the table type, which is always TABLE under this filter, so it is
     	        // read and discarded; column 5 holds the remarks.
     	        rsmetatab.getString(4);
     	        String remarks = rsmetatab.getString(5);
				appendText(" Name: " + tableName + ", Cat: " + catalog + ", Schema: " + schema + ", Rem: " + remarks);
				count++;
			}
			rsmetatab.close();
			appendText(" Table Count: " + count );

			// Close out data
			appendText(HEADER_LINE);
		}
		catch (SQLException e) {
			// A metadata failure stops the listing at that point and prints the error and a
			// separator.
			appendText("Error: " + e.getMessage());
			appendText(HEADER_LINE);
		}
	}

	private String padString(String s, int minSize) {
		// Builds a format such as %1$-5s, which left-justifies and pads with spaces to at least
		// minSize: padString("ID", 5) gives ID plus three spaces, and longer strings are kept
		// whole.
		return String.format("%1$-" + minSize+ "s", s);
	}
	
    // Variables declaration
    public javax.swing.JButton clearButton;
    /**
     * The Swing components are built by initComponents and are public, so code holding the form
     * can reach them directly.
     */
    public javax.swing.JPanel controlsPanel;
    public javax.swing.JButton helpButton;
    public javax.swing.JTextField input2TextField;
    public javax.swing.JTextField inputTextField;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JButton metaButton;
    public javax.swing.JTextArea resultTextArea;
    public javax.swing.JLabel sqlLabel;
    // End of variables declaration
    
    private Connection connection = null;

}
