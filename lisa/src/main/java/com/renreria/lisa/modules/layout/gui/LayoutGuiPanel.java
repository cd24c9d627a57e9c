/*
 * Builds a fixed Swing screen for viewing image layouts. The screen has a central display area
 * with a strip of layout tabs, a black content panel and a footer. Above it sits a header with
 * toolbar buttons, a study picker, a status box and a toggle button, and a side panel on the right
 * shows patient text. The constructor runs initComponents once to create, configure and nest every
 * widget. The widgets are public fields, and this class registers no listeners, so other code must
 * wire behaviour and fill content after construction.
 */
package com.renreria.lisa.modules.layout.gui;

import org.jdesktop.swingx.JXDatePicker;

/**
 * JPanel is Serializable through its Swing ancestors, so without this annotation the compiler
 * warns that the class declares no serialVersionUID.
 */
@SuppressWarnings("serial")
public class LayoutGuiPanel extends javax.swing.JPanel  {
    
    /** Creates new form LayoutGuiPanel */
    public LayoutGuiPanel() {
        // Builds the whole component tree before returning, so callers can add listeners and
        // content to the public fields right after construction.
        initComponents();
    }
    
    // Variables declaration - do not modify                     
    public JXDatePicker endDatePicker;
    public JXDatePicker startDatePicker;
    public javax.swing.JButton addLayoutButton;
    public javax.swing.JButton filmstripHideShowButton;
    public javax.swing.JPanel imageHeaderPanel;
    public javax.swing.JLabel jLabel1;
    /**
     * Black BorderLayout panel in the centre of the display area, where layout content is meant to
     * be placed.
     */
    public javax.swing.JPanel layoutDisplayPanelInner;
    public javax.swing.JPanel layoutDisplayPanelOuter;
    public javax.swing.JPanel layoutFooter;
    public javax.swing.JPanel layoutTab1;
    public javax.swing.JPanel layoutTab2;
    public javax.swing.JPanel layoutTab3;
    /**
     * Three placeholder tabs are added here, and the strip is kept only 36 pixels tall.
     */
    public javax.swing.JTabbedPane layoutTabPane;
    public javax.swing.JPanel mainPanel;
    public javax.swing.JButton mirrorButton;
    public javax.swing.JPanel patientInfoPanel;
    /**
     * Shown through patientScrollPane, so long patient text scrolls instead of growing the side
     * panel.
     */
    public javax.swing.JTextPane patientInfoTextPane;
    public javax.swing.JScrollPane patientScrollPane;
    public javax.swing.JButton printLayoutButton;
    public javax.swing.JButton reloadLayoutButton;
    public javax.swing.JButton removeLayoutButton;
    public javax.swing.JLabel rollOverLabel;
    public javax.swing.JButton rotateLeft;
    public javax.swing.JButton rotateRight;
    public javax.swing.JPanel sidePanel;
    public javax.swing.JButton stackHideShowButton;
    public javax.swing.JButton statusButton;
    public javax.swing.JPanel statusPanel;
    /**
     * Read-only, word-wrapped status text in the header, one point smaller than the default font.
     */
    public javax.swing.JTextArea statusTextArea;
    public javax.swing.JButton studyGoButton;
    public javax.swing.JLabel studyInfoLabel;
    /**
     * Raw combo box that starts with four placeholder strings; code that loads studies has to
     * replace its model.
     */
    public javax.swing.JComboBox studySelectionComboBox;
    public javax.swing.JPanel studySelectionPanel;
    public javax.swing.JPanel toolbarButtonsPanel;
    public javax.swing.JLabel topLabel;
    // End of variables declaration
    
    
    private void initComponents() {//GEN-BEGIN:initComponents
        // Every component is constructed before any of them is configured or nested, so none of
        // the add calls below can receive a null field.
        mainPanel = new javax.swing.JPanel();
        layoutDisplayPanelOuter = new javax.swing.JPanel();
        layoutTabPane = new javax.swing.JTabbedPane();
        layoutTab1 = new javax.swing.JPanel();
        layoutTab2 = new javax.swing.JPanel();
        layoutTab3 = new javax.swing.JPanel();
        layoutDisplayPanelInner = new javax.swing.JPanel();
        layoutFooter = new javax.swing.JPanel();
        rollOverLabel = new javax.swing.JLabel();
        filmstripHideShowButton = new javax.swing.JButton();
        imageHeaderPanel = new javax.swing.JPanel();
        toolbarButtonsPanel = new javax.swing.JPanel();
        addLayoutButton = new javax.swing.JButton();
        removeLayoutButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        reloadLayoutButton = new javax.swing.JButton();
        printLayoutButton = new javax.swing.JButton();
        rotateLeft = new javax.swing.JButton();
        rotateRight = new javax.swing.JButton();
        mirrorButton = new javax.swing.JButton();
        studySelectionPanel = new javax.swing.JPanel();
        studyInfoLabel = new javax.swing.JLabel();
        studySelectionComboBox = new javax.swing.JComboBox();
        studyGoButton = new javax.swing.JButton();
        statusPanel = new javax.swing.JPanel();
        statusTextArea = new javax.swing.JTextArea();
        statusButton = new javax.swing.JButton();
        stackHideShowButton = new javax.swing.JButton();
        sidePanel = new javax.swing.JPanel();
        topLabel = new javax.swing.JLabel();
        patientInfoPanel = new javax.swing.JPanel();
        patientScrollPane = new javax.swing.JScrollPane();
        patientInfoTextPane = new javax.swing.JTextPane();

        // The panel's own BorderLayout puts mainPanel in CENTER and sidePanel in EAST. EAST keeps
        // its preferred width of 300 and CENTER takes the rest.
        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.BorderLayout());

        layoutDisplayPanelOuter.setLayout(new java.awt.BorderLayout());

        // Scroll layout keeps all tabs on one row with arrow buttons instead of wrapping onto more
        // rows. The 38 by 36 minimum and preferred size keeps the strip short at the top of the
        // display area.
        layoutTabPane.setTabLayoutPolicy(javax.swing.JTabbedPane.SCROLL_TAB_LAYOUT);
        layoutTabPane.setMinimumSize(new java.awt.Dimension(38, 36));
        layoutTabPane.setPreferredSize(new java.awt.Dimension(38, 36));

        // Each tab body is an empty GroupLayout holding one gap: 0 minimum, 2789 preferred and
        // unbounded maximum across, 8 preferred down. The tabs therefore carry no content of their
        // own, and the visible content lives in layoutDisplayPanelInner.
        javax.swing.GroupLayout layoutTab1Layout = new javax.swing.GroupLayout(layoutTab1);
        layoutTab1.setLayout(layoutTab1Layout);
        layoutTab1Layout.setHorizontalGroup(
            layoutTab1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 2789, Short.MAX_VALUE)
        );
        layoutTab1Layout.setVerticalGroup(
            layoutTab1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );
        // Tab titles are fixed strings, and add order sets tab order, so index 0 is "layout tab
        // 1".
        layoutTabPane.addTab("layout tab 1", layoutTab1);

        javax.swing.GroupLayout layoutTab2Layout = new javax.swing.GroupLayout(layoutTab2);
        layoutTab2.setLayout(layoutTab2Layout);
        layoutTab2Layout.setHorizontalGroup(
            layoutTab2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 2789, Short.MAX_VALUE)
        );
        layoutTab2Layout.setVerticalGroup(
            layoutTab2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );
        layoutTabPane.addTab("layout tab 2", layoutTab2);

        javax.swing.GroupLayout layoutTab3Layout = new javax.swing.GroupLayout(layoutTab3);
        layoutTab3.setLayout(layoutTab3Layout);
        layoutTab3Layout.setHorizontalGroup(
            layoutTab3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 2789, Short.MAX_VALUE)
        );
        layoutTab3Layout.setVerticalGroup(
            layoutTab3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 8, Short.MAX_VALUE)
        );
        layoutTabPane.addTab("layout tab 3", layoutTab3);

        // The outer display panel stacks the tab strip at PAGE_START, the inner display in CENTER
        // and the footer at PAGE_END, so only the centre grows when the window height changes.
        layoutDisplayPanelOuter.add(layoutTabPane, java.awt.BorderLayout.PAGE_START);

        // Sets the accessible name of the whole tab pane, not of the first tab, even though the
        // text matches the first tab's title.
        layoutTabPane.getAccessibleContext().setAccessibleName("layout tab 1");

        layoutDisplayPanelInner.setBackground(new java.awt.Color(0, 0, 0));
        // The display asks for 842 by 595 pixels at least. Because it sits in CENTER, BorderLayout
        // can still stretch it past that.
        layoutDisplayPanelInner.setMinimumSize(new java.awt.Dimension(842, 595));
        layoutDisplayPanelInner.setPreferredSize(new java.awt.Dimension(842, 595));
        // BorderLayout here means a single component added later to CENTER fills the whole black
        // area.
        layoutDisplayPanelInner.setLayout(new java.awt.BorderLayout());
        layoutDisplayPanelOuter.add(layoutDisplayPanelInner, java.awt.BorderLayout.CENTER);

        layoutFooter.setLayout(new java.awt.GridBagLayout());

        rollOverLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        rollOverLabel.setText("We can use this label for roll over status text (anotomical position, etc.)");
        // One variable is reused, but a new GridBagConstraints is created before each add.
        // GridBagLayout also keeps its own copy on add, so settings from one component never carry
        // over to the next.
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        // With horizontal fill and weightx 1 the label takes all spare footer width, while the
        // button keeps its 75 by 25 size.
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        layoutFooter.add(rollOverLabel, gridBagConstraints);

        filmstripHideShowButton.setText("vvv^^^");
        filmstripHideShowButton.setFocusable(false);
        filmstripHideShowButton.setMinimumSize(new java.awt.Dimension(75, 25));
        filmstripHideShowButton.setPreferredSize(new java.awt.Dimension(75, 25));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the footer row after this button, and WEST anchors it to the left of its
        // cell.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        layoutFooter.add(filmstripHideShowButton, gridBagConstraints);

        layoutDisplayPanelOuter.add(layoutFooter, java.awt.BorderLayout.PAGE_END);

        mainPanel.add(layoutDisplayPanelOuter, java.awt.BorderLayout.CENTER);

        // As PAGE_START of mainPanel, only the preferred height of 60 counts, and BorderLayout
        // stretches the header to the full width.
        imageHeaderPanel.setPreferredSize(new java.awt.Dimension(60, 60));
        imageHeaderPanel.setLayout(new java.awt.GridBagLayout());

        toolbarButtonsPanel.setLayout(new java.awt.GridBagLayout());

        // Each toolbar button follows the same pattern: a fixed 56 by 56 size, no margin, not
        // focusable so a click leaves keyboard focus where it was, and a 5 pixel left inset.
        // Default RELATIVE grid positions make the order of the add calls the left-to-right order
        // on screen.
        addLayoutButton.setText("add");
        addLayoutButton.setFocusable(false);
        addLayoutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addLayoutButton.setMaximumSize(new java.awt.Dimension(56, 56));
        addLayoutButton.setMinimumSize(new java.awt.Dimension(56, 56));
        addLayoutButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(addLayoutButton, gridBagConstraints);

        removeLayoutButton.setText("remove");
        removeLayoutButton.setFocusable(false);
        removeLayoutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        removeLayoutButton.setMaximumSize(new java.awt.Dimension(56, 56));
        removeLayoutButton.setMinimumSize(new java.awt.Dimension(56, 56));
        removeLayoutButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(removeLayoutButton, gridBagConstraints);

        // A plain "|" label that visually separates the add and remove buttons from the reload,
        // print, rotate and mirror buttons.
        jLabel1.setText("|");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(jLabel1, gridBagConstraints);

        reloadLayoutButton.setText("reload");
        reloadLayoutButton.setFocusable(false);
        reloadLayoutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        reloadLayoutButton.setMaximumSize(new java.awt.Dimension(56, 56));
        reloadLayoutButton.setMinimumSize(new java.awt.Dimension(56, 56));
        reloadLayoutButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(reloadLayoutButton, gridBagConstraints);

        printLayoutButton.setText("print");
        printLayoutButton.setFocusable(false);
        printLayoutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        printLayoutButton.setMaximumSize(new java.awt.Dimension(56, 56));
        printLayoutButton.setMinimumSize(new java.awt.Dimension(56, 56));
        printLayoutButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(printLayoutButton, gridBagConstraints);

        rotateLeft.setText("left");
        rotateLeft.setFocusable(false);
        rotateLeft.setMargin(new java.awt.Insets(0, 0, 0, 0));
        rotateLeft.setMaximumSize(new java.awt.Dimension(56, 56));
        rotateLeft.setMinimumSize(new java.awt.Dimension(56, 56));
        rotateLeft.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(rotateLeft, gridBagConstraints);

        rotateRight.setText("right");
        rotateRight.setFocusable(false);
        rotateRight.setMargin(new java.awt.Insets(0, 0, 0, 0));
        rotateRight.setMaximumSize(new java.awt.Dimension(56, 56));
        rotateRight.setMinimumSize(new java.awt.Dimension(56, 56));
        rotateRight.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(rotateRight, gridBagConstraints);

        mirrorButton.setText("mirror");
        mirrorButton.setFocusable(false);
        mirrorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        mirrorButton.setMaximumSize(new java.awt.Dimension(56, 56));
        mirrorButton.setMinimumSize(new java.awt.Dimension(56, 56));
        mirrorButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(mirrorButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // The toolbar fills the header height but has no horizontal weight, so it keeps its
        // natural width and spare width goes to the study and status panels.
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        imageHeaderPanel.add(toolbarButtonsPanel, gridBagConstraints);

        // An empty-titled border draws only a frame around the study controls. The 250 by 95 size
        // is used as both minimum and preferred.
        studySelectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        studySelectionPanel.setMinimumSize(new java.awt.Dimension(250, 95));
        studySelectionPanel.setPreferredSize(new java.awt.Dimension(250, 95));
        studySelectionPanel.setLayout(new java.awt.GridBagLayout());

        studyInfoLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        studyInfoLabel.setText("study selection help label...");
        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the first row after the help label, so the combo box and go button share
        // the second row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        studySelectionPanel.add(studyInfoLabel, gridBagConstraints);

        studySelectionComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The combo box takes all spare row width and leaves a 5 pixel gap under the label.
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        studySelectionPanel.add(studySelectionComboBox, gridBagConstraints);

        studyGoButton.setText("go button");
        studyGoButton.setFocusable(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Default constraints with no fill or weight keep the go button at its natural size, right
        // of the combo box with 5 pixel gaps on its left and top.
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        studySelectionPanel.add(studyGoButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The study panel has weight 1 and the status panel below has weight 2, so extra header
        // space is split 1 to 2. For example, 300 spare pixels give 100 to study selection and 200
        // to status.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 10, 5, 5);
        imageHeaderPanel.add(studySelectionPanel, gridBagConstraints);

        statusPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        statusPanel.setLayout(new java.awt.GridBagLayout());

        // Twenty columns and five rows set the text area's preferred size. It is added directly,
        // with no scroll pane, and fills its cell.
        statusTextArea.setColumns(20);
        statusTextArea.setEditable(false);
        // deriveFont receives a float, so this overload changes the size (default size minus one
        // point). An int argument would pick the style overload instead.
        statusTextArea.setFont(statusTextArea.getFont().deriveFont(statusTextArea.getFont().getSize()-1f));
        statusTextArea.setLineWrap(true);
        statusTextArea.setRows(5);
        statusTextArea.setWrapStyleWord(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        statusPanel.add(statusTextArea, gridBagConstraints);

        // HTML text centres the "?" inside the small 40 by 40 button, whose margin is only 1
        // pixel.
        statusButton.setText("<html><center>?</center></html>");
        statusButton.setFocusable(false);
        statusButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        statusButton.setMaximumSize(new java.awt.Dimension(40, 40));
        statusButton.setMinimumSize(new java.awt.Dimension(40, 40));
        statusButton.setPreferredSize(new java.awt.Dimension(40, 40));
        // Fresh default constraints give no fill and no weight, so the status button stays 40 by
        // 40 to the right of the text area.
        statusPanel.add(statusButton, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 2.0;
        // Same insets as the study panel, with weight 2 on both axes so it takes the larger share
        // of spare header space.
        gridBagConstraints.insets = new java.awt.Insets(2, 10, 5, 5);
        imageHeaderPanel.add(statusPanel, gridBagConstraints);

        stackHideShowButton.setText(">");
        stackHideShowButton.setFocusable(false);
        stackHideShowButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        stackHideShowButton.setMinimumSize(new java.awt.Dimension(25, 40));
        stackHideShowButton.setPreferredSize(new java.awt.Dimension(25, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The earlier header children fall at columns 0 to 2 of row 0 (toolbar, study, status).
        // The explicit gridx 3 and gridy 0 put this button in the rightmost column, and vertical
        // fill stretches it to the header height.
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        imageHeaderPanel.add(stackHideShowButton, gridBagConstraints);

        mainPanel.add(imageHeaderPanel, java.awt.BorderLayout.PAGE_START);

        add(mainPanel, java.awt.BorderLayout.CENTER);

        // In the EAST slot only the preferred width of 300 counts, and the height follows the
        // window.
        sidePanel.setPreferredSize(new java.awt.Dimension(300, 300));
        sidePanel.setLayout(new java.awt.GridBagLayout());

        topLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        topLabel.setText("Right Side Panel Title");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // REMAINDER puts the title alone on its row with a 15 pixel top gap, so the patient panel
        // goes below it.
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
        sidePanel.add(topLabel, gridBagConstraints);

        patientInfoPanel.setLayout(new java.awt.GridBagLayout());

        // The text pane is the viewport view, so the scroll pane provides scrolling for long
        // patient text.
        patientScrollPane.setViewportView(patientInfoTextPane);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The scroll pane fills patientInfoPanel in both directions.
        patientInfoPanel.add(patientScrollPane, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // Full weights on both axes give the patient panel all side-panel space left below the
        // title, inset 5 pixels from the left, right and bottom edges.
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(patientInfoPanel, gridBagConstraints);

        // Adding the side panel last places it in EAST. mainPanel already occupies CENTER, so the
        // two regions do not overlap.
        add(sidePanel, java.awt.BorderLayout.EAST);

    }//GEN-END:initComponents
      
}
