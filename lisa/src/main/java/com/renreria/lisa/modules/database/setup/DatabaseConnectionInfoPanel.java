/*
 * Lays out a form for database connection details. It has five rows of a right-aligned caption and
 * an input (address, port, user, password and a server check box), then a read-only wrapping help
 * area that absorbs spare height, then an ok and cancel button row. Each row adds a caption in the
 * first column and closes with a REMAINDER component, which gives a two-column grid. Every
 * component is a public field for other code to read and fill; this class attaches no listeners
 * and does no validation.
 */
package com.renreria.lisa.modules.database.setup;

public class DatabaseConnectionInfoPanel extends javax.swing.JPanel {
    
    /** Creates new form DatabaseConnectionInfoPanel */
    public DatabaseConnectionInfoPanel() {
        initComponents();
    }

 
    private void initComponents() {

        addressLabel = new javax.swing.JLabel();
        addressTextField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portTextField = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userTextField = new javax.swing.JTextField();
        passwordLabel = new javax.swing.JLabel();
        // The component is a JPasswordField but its field is typed JTextField, so callers must
        // cast to reach getPassword.
        passwordTextField = new javax.swing.JPasswordField();
        serverLabel = new javax.swing.JLabel();
        serverCheckBox = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        helpTextArea = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        okayButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        addressLabel.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // Captions have no weight, so the first column stays at the widest caption's preferred
        // width and each caption sits against its input.
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
        // Insets of 5 on every side put 10 pixels between neighbouring components, e.g. between a
        // caption and its field.
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        add(addressLabel, gridBagConstraints1);

        addressTextField.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        // REMAINDER closes the row, and weightx 1.0 with HORIZONTAL fill gives the input column
        // all extra width. A panel 100 pixels wider than its preferred size gives all 100 to the
        // inputs.
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
        add(addressTextField, gridBagConstraints2);

        portLabel.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
        add(portLabel, gridBagConstraints3);

        portTextField.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
        add(portTextField, gridBagConstraints4);

        userLabel.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints5.insets = new java.awt.Insets(5, 5, 5, 5);
        add(userLabel, gridBagConstraints5);

        userTextField.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
        add(userTextField, gridBagConstraints6);

        passwordLabel.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints7.insets = new java.awt.Insets(5, 5, 5, 5);
        add(passwordLabel, gridBagConstraints7);

        passwordTextField.setText("jTextField1");
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.insets = new java.awt.Insets(5, 5, 5, 5);
        add(passwordTextField, gridBagConstraints8);

        serverLabel.setText("jLabel1");
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints9.insets = new java.awt.Insets(5, 5, 5, 5);
        add(serverLabel, gridBagConstraints9);

        serverCheckBox.setText("jCheckBox1");
        // With the border and margin cleared, the box sits flush at the west edge of its cell,
        // inside the same 5-pixel insets as the text fields.
        serverCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        serverCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // There is no fill here, so the check box keeps its preferred size at the left of the
        // input column.
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints10.insets = new java.awt.Insets(5, 5, 5, 5);
        add(serverCheckBox, gridBagConstraints10);

        // Line wrap plus a scroll bar that is always vertical means long text wraps and scrolls
        // down, never sideways.
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // 20 columns by 5 rows sets the preferred size; text beyond that scrolls inside the pane.
        helpTextArea.setColumns(20);
        helpTextArea.setEditable(false);
        helpTextArea.setLineWrap(true);
        helpTextArea.setRows(5);
        jScrollPane1.setViewportView(helpTextArea);

        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints11.weightx = 1.0;
        // This is the only nonzero weighty in the panel, so the help row takes all extra height
        // while the others keep their preferred height.
        gridBagConstraints11.weighty = 1.0;
        // The top inset is 0 because the check box row above already leaves a 5-pixel bottom
        // inset.
        gridBagConstraints11.insets = new java.awt.Insets(0, 5, 5, 5);
        add(jScrollPane1, gridBagConstraints11);

        // A nested panel keeps the two buttons in their own row, unaffected by the widths of the
        // caption and input columns.
        jPanel1.setLayout(new java.awt.GridBagLayout());

        okayButton.setText("ok");
        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        // Both buttons have zero weights in the inner grid, so the pair is centred as a group. OK
        // is anchored east and cancel west, facing each other.
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints12.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanel1.add(okayButton, gridBagConstraints12);

        cancelButton.setText("cancel");
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
        // Cancel's left inset is 0, so the gap between the buttons is only OK's 5-pixel right
        // inset.
        gridBagConstraints13.insets = new java.awt.Insets(0, 0, 5, 5);
        jPanel1.add(cancelButton, gridBagConstraints13);

        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // The button panel spans both columns and fills horizontally, but with no weighty it keeps
        // its preferred height.
        gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jPanel1, gridBagConstraints14);

    }


    
    /**
     * All components are public, so code outside the panel reads input and sets captions through
     * these fields directly.
     */
    public javax.swing.JLabel addressLabel;
    public javax.swing.JTextField addressTextField;
    public javax.swing.JButton cancelButton;
    public javax.swing.JTextArea helpTextArea;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JButton okayButton;
    public javax.swing.JLabel passwordLabel;
    public javax.swing.JTextField passwordTextField;
    public javax.swing.JLabel portLabel;
    public javax.swing.JTextField portTextField;
    public javax.swing.JCheckBox serverCheckBox;
    public javax.swing.JLabel serverLabel;
    public javax.swing.JLabel userLabel;
    public javax.swing.JTextField userTextField;
    
    

    
}
