/*
 * Builds the acquire view's Swing component tree in the constructor and attaches no listeners or
 * icons. Every component is a public field, so owning code can wire actions, set texts and fill
 * the empty device and image areas afterwards. The two private helpers place toolbar buttons and
 * side rows in call order, so reordering the calls reorders the view.
 */
package com.renreria.lisa.modules.acquire;

import javax.swing.JPanel;

/**
 * This is a Swing panel with a BorderLayout. mainPanel is in CENTER and sidePanel in EAST.
 * mainPanel holds a header row (capture toolbar, status area, hide/show button) in NORTH and the
 * image display in CENTER; the module adds the filmstrip in SOUTH. sidePanel stacks a title, the
 * template combo box, the anatomical schematic, the patient information and the device panel.
 */
public class AcquireGuiPanel extends JPanel {

    /**
     * Creates new form AcquireGuiPanel
     */
    public AcquireGuiPanel() {
        // All construction happens here, so an instance is fully built once the constructor
        // returns.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        // Every field is created before any layout step, because the helpers add to
        // toolbarButtonsPanel and sidePanel and would otherwise be adding to null.
        mainPanel = new javax.swing.JPanel();
        imageDisplayPanelOuter = new javax.swing.JPanel();
        imageHeaderPanel = new javax.swing.JPanel();
        toolbarButtonsPanel = new javax.swing.JPanel();
        beginSingleGrabButton = new javax.swing.JButton();
        beginContinuousGrabButton = new javax.swing.JButton();
        stopButton = new javax.swing.JButton();
        skipButton = new javax.swing.JButton();
        retakeButton = new javax.swing.JButton();
        wakeupButton = new javax.swing.JButton();
        sleepButton = new javax.swing.JButton();
        emergencyPatientButton = new javax.swing.JButton();
        rotateLeft = new javax.swing.JButton();
        rotateRight = new javax.swing.JButton();
        mirrorButton = new javax.swing.JButton();
        signalToggleButton = new javax.swing.JToggleButton();
        statusPanel = new javax.swing.JPanel();
        statusTextArea = new javax.swing.JTextArea();
        statusButton = new javax.swing.JButton();
        stackHideShowButton = new javax.swing.JButton();
        sidePanel = new javax.swing.JPanel();
        topLabel = new javax.swing.JLabel();
        templateComboBox = new javax.swing.JComboBox();
        regionViewLabel = new javax.swing.JLabel();
        anatomicalHeaderPanel = new javax.swing.JPanel();
        anatomicalHeaderLabel = new javax.swing.JLabel();
        anatomicalSchematicPanel = new javax.swing.JPanel();
        patientHeaderPanel = new javax.swing.JPanel();
        expandPatientToggleButton = new javax.swing.JToggleButton();
        patientHeaderLabel = new javax.swing.JLabel();
        patientScrollPane = new javax.swing.JScrollPane();
        patientInfoTextPane = new javax.swing.JTextPane();
        deviceHeaderPanel = new javax.swing.JPanel();
        expandDeviceToggleButton = new javax.swing.JToggleButton();
        deviceHeaderLabel = new javax.swing.JLabel();
        deviceScrollPane = new javax.swing.JScrollPane();

        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.BorderLayout());

        // The outer image panel sits in the CENTER of mainPanel, so it takes all the space left
        // after the header and whatever is added to SOUTH.
        imageDisplayPanelOuter.setLayout(new java.awt.BorderLayout());
        mainPanel.add(imageDisplayPanelOuter, java.awt.BorderLayout.CENTER);

        // BorderLayout NORTH uses only the preferred height, so the header is 60 px tall and
        // stretches to full width. That is 4 px more than the 56 px buttons.
        imageHeaderPanel.setPreferredSize(new java.awt.Dimension(60, 60));
        imageHeaderPanel.setLayout(new java.awt.GridBagLayout());

        toolbarButtonsPanel.setLayout(new java.awt.GridBagLayout());
        // Default constraints place each button one cell to the right of the previous one, so this
        // call order is the left-to-right order on screen.
        setupToolbarButton(beginSingleGrabButton, "single");
        setupToolbarButton(beginContinuousGrabButton, "seq");
        setupToolbarButton(stopButton, "stop");
        setupToolbarButton(skipButton, "skip");
        setupToolbarButton(retakeButton, "retake");
        setupToolbarButton(wakeupButton, "reload");
        setupToolbarButton(sleepButton, "sleep");
        setupToolbarButton(emergencyPatientButton, "stat");
        setupToolbarButton(rotateLeft, "ccw");
        setupToolbarButton(rotateRight, "cw");
        setupToolbarButton(mirrorButton, "mirror");
        // The helper takes AbstractButton, so the toggle button is laid out exactly like the plain
        // buttons.
        setupToolbarButton(signalToggleButton, "signal");

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // Vertical fill and weighty 1 give the toolbar the full header height, while weightx 0
        // keeps it at its natural width.
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        imageHeaderPanel.add(toolbarButtonsPanel, gridBagConstraints);

        // An empty-titled border only draws a frame around the status area.
        statusPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        statusPanel.setLayout(new java.awt.GridBagLayout());

        statusTextArea.setColumns(20);
        statusTextArea.setEditable(false);
        // Derives a font one point smaller than the default, keeping its style.
        statusTextArea.setFont(statusTextArea.getFont().deriveFont(statusTextArea.getFont().getSize()-1f));
        statusTextArea.setLineWrap(true);
        // Twenty columns by five rows set the preferred size, and word wrapping keeps long
        // messages inside it.
        statusTextArea.setRows(5);
        statusTextArea.setWrapStyleWord(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        statusPanel.add(statusTextArea, gridBagConstraints);

        statusButton.setText("<html><center>?</center></html>");
        statusButton.setFocusable(false);
        statusButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        statusButton.setPreferredSize(new java.awt.Dimension(40, 40));
        // With plain default constraints, the button keeps its 40x40 size in the next cell and
        // takes no extra space.
        statusPanel.add(statusButton, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE makes the status panel the next-to-last cell of the row, and weightx 1 lets it
        // absorb spare width. The hide/show button, added with REMAINDER, therefore closes the row
        // at the right edge.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 10, 5, 5);
        imageHeaderPanel.add(statusPanel, gridBagConstraints);

        stackHideShowButton.setText(">");
        stackHideShowButton.setFocusable(false);
        stackHideShowButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        // Minimum equals preferred, so the narrow button is not squeezed below 25x40. Vertical
        // fill then stretches it to the header height.
        stackHideShowButton.setMinimumSize(new java.awt.Dimension(25, 40));
        stackHideShowButton.setPreferredSize(new java.awt.Dimension(25, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        imageHeaderPanel.add(stackHideShowButton, gridBagConstraints);

        mainPanel.add(imageHeaderPanel, java.awt.BorderLayout.NORTH);

        add(mainPanel, java.awt.BorderLayout.CENTER);

        sidePanel.setLayout(new java.awt.GridBagLayout());

        // Adds bold to the existing style instead of replacing it, and enlarges the size by 3
        // points.
        topLabel.setFont(topLabel.getFont().deriveFont(topLabel.getFont().getStyle() | java.awt.Font.BOLD, topLabel.getFont().getSize()+3f));
        topLabel.setText("Acquire");
        // Side rows stack top to bottom in call order with 5 px side margins. Headers and the
        // schematic have no bottom inset, so they sit flush on the row below.
        addSideRow(topLabel, 0.0, new java.awt.Insets(5, 5, 5, 5));
        addSideRow(templateComboBox, 0.0, new java.awt.Insets(0, 5, 5, 5));

        anatomicalHeaderPanel.setLayout(new java.awt.BorderLayout());
        anatomicalHeaderLabel.setText("Anatomical");
        anatomicalHeaderPanel.add(anatomicalHeaderLabel, java.awt.BorderLayout.CENTER);
        addSideRow(anatomicalHeaderPanel, 0.0, new java.awt.Insets(0, 5, 0, 5));

        anatomicalSchematicPanel.setLayout(new java.awt.BorderLayout());
        // weighty 0 keeps the schematic row at its preferred height. Only the two scroll panes
        // below receive spare height.
        addSideRow(anatomicalSchematicPanel, 0.0, new java.awt.Insets(0, 5, 0, 5));

        regionViewLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        addSideRow(regionViewLabel, 0.0, new java.awt.Insets(0, 5, 5, 5));

        patientHeaderPanel.setLayout(new java.awt.BorderLayout());
        // With no border or content area painted, the toggle shows only its icon, and no icon is
        // set here.
        expandPatientToggleButton.setFocusable(false);
        expandPatientToggleButton.setBorderPainted(false);
        expandPatientToggleButton.setContentAreaFilled(false);
        patientHeaderPanel.add(expandPatientToggleButton, java.awt.BorderLayout.WEST);
        patientHeaderLabel.setText("Patient");
        patientHeaderPanel.add(patientHeaderLabel, java.awt.BorderLayout.CENTER);
        addSideRow(patientHeaderPanel, 0.0, new java.awt.Insets(0, 5, 0, 5));

        patientInfoTextPane.setEditable(false);
        patientScrollPane.setViewportView(patientInfoTextPane);
        // Spare height is split by weight, 0.5 to this pane and 1.0 to the device pane. With 300
        // px spare, about 100 px go here and 200 px to the device pane.
        addSideRow(patientScrollPane, 0.5, new java.awt.Insets(0, 5, 5, 5));

        deviceHeaderPanel.setLayout(new java.awt.BorderLayout());
        expandDeviceToggleButton.setFocusable(false);
        expandDeviceToggleButton.setBorderPainted(false);
        expandDeviceToggleButton.setContentAreaFilled(false);
        deviceHeaderPanel.add(expandDeviceToggleButton, java.awt.BorderLayout.WEST);
        deviceHeaderLabel.setText("Device");
        deviceHeaderPanel.add(deviceHeaderLabel, java.awt.BorderLayout.CENTER);
        addSideRow(deviceHeaderPanel, 0.0, new java.awt.Insets(0, 5, 0, 5));

        // The device pane is created empty, because no viewport view is set here.
        addSideRow(deviceScrollPane, 1.0, new java.awt.Insets(0, 5, 5, 5));

        // EAST keeps the side panel at its preferred width and the full panel height, and
        // mainPanel in CENTER gets the remaining width.
        add(sidePanel, java.awt.BorderLayout.EAST);
    }

    /** A 56x56 toolbar button, laid out left to right, 5 px apart. */
    private void setupToolbarButton(javax.swing.AbstractButton button, String text) {
        button.setText(text);
        button.setFocusable(false);
        // A zero margin lets the text or icon use the whole button face.
        button.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Equal minimum, preferred and maximum sizes pin the button at 56x56 whatever space
        // GridBag offers.
        button.setMaximumSize(new java.awt.Dimension(56, 56));
        button.setMinimumSize(new java.awt.Dimension(56, 56));
        button.setPreferredSize(new java.awt.Dimension(56, 56));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The 5 px left inset also applies to the first button, so the row starts 5 px in from the
        // panel edge.
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(button, gridBagConstraints);
    }

    /** One full-width row of the side panel. */
    private void addSideRow(java.awt.Component component, double weighty, java.awt.Insets insets) {
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after this component, so each call starts a new row below the
        // previous one.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // weightx 1 with BOTH fill stretches every row to the side panel's full width, and the
        // caller's weighty decides which rows get spare height.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.insets = insets;
        sidePanel.add(component, gridBagConstraints);
    }

    // Variables declaration
    public javax.swing.JLabel anatomicalHeaderLabel;
    /**
     * Public so code outside the panel can set texts, icons, listeners and visibility directly,
     * since the panel wires none itself.
     */
    public javax.swing.JPanel anatomicalHeaderPanel;
    public javax.swing.JPanel anatomicalSchematicPanel;
    public javax.swing.JButton beginContinuousGrabButton;
    public javax.swing.JButton beginSingleGrabButton;
    public javax.swing.JLabel deviceHeaderLabel;
    public javax.swing.JPanel deviceHeaderPanel;
    public javax.swing.JScrollPane deviceScrollPane;
    public javax.swing.JButton emergencyPatientButton;
    public javax.swing.JToggleButton expandDeviceToggleButton;
    public javax.swing.JToggleButton expandPatientToggleButton;
    public javax.swing.JPanel imageDisplayPanelOuter;
    public javax.swing.JPanel imageHeaderPanel;
    public javax.swing.JPanel mainPanel;
    public javax.swing.JButton mirrorButton;
    public javax.swing.JLabel patientHeaderLabel;
    public javax.swing.JPanel patientHeaderPanel;
    public javax.swing.JTextPane patientInfoTextPane;
    public javax.swing.JScrollPane patientScrollPane;
    public javax.swing.JLabel regionViewLabel;
    public javax.swing.JButton retakeButton;
    public javax.swing.JButton rotateLeft;
    public javax.swing.JButton rotateRight;
    public javax.swing.JPanel sidePanel;
    public javax.swing.JToggleButton signalToggleButton;
    public javax.swing.JButton skipButton;
    public javax.swing.JButton sleepButton;
    public javax.swing.JButton stackHideShowButton;
    public javax.swing.JButton statusButton;
    public javax.swing.JPanel statusPanel;
    public javax.swing.JTextArea statusTextArea;
    public javax.swing.JButton stopButton;
    public javax.swing.JButton wakeupButton;
    /**
     * Raw JComboBox type, so items are plain Objects and readers must cast them.
     */
    public javax.swing.JComboBox templateComboBox;
    public javax.swing.JPanel toolbarButtonsPanel;
    public javax.swing.JLabel topLabel;
    // End of variables declaration
}
