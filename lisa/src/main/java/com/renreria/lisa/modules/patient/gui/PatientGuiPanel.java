/*
 * Builds a Swing panel with two regions: a main area in the center and a column of search controls
 * on the right. The main area has a header strip on top and, below it, a two-tab pane with an
 * empty display panel under it. The header strip holds a row of square toolbar buttons, a
 * read-only status text area with a small button, and a narrow ">" button. The right column stacks
 * a title, a set of quick-search buttons, and several search sections, each pairing an input with
 * a "GO" button. Every component is kept in a public field, so other code can reach into the form
 * to attach behavior and read inputs. Inside this class, only the print and worklist buttons have
 * action listeners, and each one forwards to a private handler method.
 */
package com.renreria.lisa.modules.patient.gui;

import com.toedter.calendar.JDateChooser;
import javax.swing.JPanel;

/**
 * Extends JPanel so the whole form can be placed into any Swing container as a single component;
 * the form itself has no logic beyond building the component tree in initComponents.
 */
public class PatientGuiPanel extends JPanel {

    /**
     * Creates new form PatientGuiPanel
     */
    public PatientGuiPanel() {
        // All public fields are null until this call runs, so anything that touches them must
        // happen after construction.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every component is created before any layout code runs, because the later steps add
        // children to parent panels that must already exist; the same order lets each section be
        // configured without regard to where its parent is built.
        mainPanel = new javax.swing.JPanel();
        infoDisplayPanelOuter = new javax.swing.JPanel();
        infoTabPane = new javax.swing.JTabbedPane();
        patientTab = new javax.swing.JPanel();
        searchResultsTab = new javax.swing.JPanel();
        infoDisplayPanelInner = new javax.swing.JPanel();
        imageHeaderPanel = new javax.swing.JPanel();
        toolbarButtonsPanel = new javax.swing.JPanel();
        newPatientButton = new javax.swing.JButton();
        emergencyPatientButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        clearPatientButton = new javax.swing.JButton();
        printPatientButton = new javax.swing.JButton();
        statusPanel = new javax.swing.JPanel();
        statusTextArea = new javax.swing.JTextArea();
        statusButton = new javax.swing.JButton();
        stackHideShowButton = new javax.swing.JButton();
        sidePanel = new javax.swing.JPanel();
        topLabel = new javax.swing.JLabel();
        quickSearchPanel = new javax.swing.JPanel();
        worklistQSButton = new javax.swing.JButton();
        deletedPatientsQSButton = new javax.swing.JButton();
        flaggedPatientsQSButton = new javax.swing.JButton();
        statPatientsQSButton = new javax.swing.JButton();
        lastMonthQSButton = new javax.swing.JButton();
        todayYesterdayQSButton = new javax.swing.JButton();
        showAllPatientsQSButton = new javax.swing.JButton();
        nameSearchPanel = new javax.swing.JPanel();
        nameSearchTextField = new javax.swing.JTextField();
        nameSearchGoButton = new javax.swing.JButton();
        exactNameCheckBox = new javax.swing.JCheckBox();
        ownerSearchPanel = new javax.swing.JPanel();
        ownerSearchTextField = new javax.swing.JTextField();
        ownerSearchGoButton = new javax.swing.JButton();
        idSearchPanel = new javax.swing.JPanel();
        idSearchTextField = new javax.swing.JTextField();
        idSearchGoButton = new javax.swing.JButton();
        seriesCommentSearchPanel = new javax.swing.JPanel();
        seriesCommentSearchTextField = new javax.swing.JTextField();
        seriesCommentSearchGoButton = new javax.swing.JButton();
        toothNumberSearchPanel = new javax.swing.JPanel();
        toothNumberSearchTextField = new javax.swing.JTextField();
        toothNumberSearchGoButton = new javax.swing.JButton();
        dateSearchPanel = new javax.swing.JPanel();
        startDateLabel = new javax.swing.JLabel();
        startDateTextField = new javax.swing.JTextField();
        endDateLabel = new javax.swing.JLabel();
        endDateTextField = new javax.swing.JTextField();
        dateSearchGoButton = new javax.swing.JButton();
        providerSearchPanel = new javax.swing.JPanel();
        providerSearchComboBox = new javax.swing.JComboBox<>();
        providerSearchGoButton = new javax.swing.JButton();
        breedSearchPanel = new javax.swing.JPanel();
        breedSearchComboBox = new javax.swing.JComboBox<>();
        breedSearchGoButton = new javax.swing.JButton();

        // With BorderLayout, mainPanel at CENTER receives whatever space is left after sidePanel
        // at EAST takes its preferred width of 300.
        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.BorderLayout());

        infoDisplayPanelOuter.setLayout(new java.awt.BorderLayout());

        // deriveFont(float) keeps the family and style and changes only the size, so a base font
        // of 12pt becomes 15pt for the tab titles.
        infoTabPane.setFont(infoTabPane.getFont().deriveFont(infoTabPane.getFont().getSize()+3f));
        // Because the tab pane sits in the NORTH slot of infoDisplayPanelOuter, BorderLayout
        // honors only its preferred height (38); its width stretches to the full width of the
        // panel.
        infoTabPane.setMinimumSize(new java.awt.Dimension(38, 38));
        infoTabPane.setPreferredSize(new java.awt.Dimension(38, 38));

        javax.swing.GroupLayout patientTabLayout = new javax.swing.GroupLayout(patientTab);
        patientTab.setLayout(patientTabLayout);
        // A single gap with a minimum of 0, a preferred size of 702 and a maximum of
        // Short.MAX_VALUE leaves the tab empty but lets it shrink to nothing or grow without
        // limit.
        patientTabLayout.setHorizontalGroup(
            patientTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 702, Short.MAX_VALUE)
        );
        // The preferred height of 7 is small next to the 38-pixel tab pane, so most of the pane's
        // height goes to the tab headers.
        patientTabLayout.setVerticalGroup(
            patientTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        // Added first, so this tab sits at index 0 and is the one selected when the pane is first
        // shown.
        infoTabPane.addTab("Owner/Patient Tab Name", patientTab);

        // Same empty, freely resizable GroupLayout as the patient tab, with a preferred size of
        // 702 by 7.
        javax.swing.GroupLayout searchResultsTabLayout = new javax.swing.GroupLayout(searchResultsTab);
        searchResultsTab.setLayout(searchResultsTabLayout);
        searchResultsTabLayout.setHorizontalGroup(
            searchResultsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 702, Short.MAX_VALUE)
        );
        searchResultsTabLayout.setVerticalGroup(
            searchResultsTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 7, Short.MAX_VALUE)
        );

        // Added second, so this tab sits at index 1.
        infoTabPane.addTab("Search Results Tab Name", searchResultsTab);

        // In the NORTH slot only the tab strip's height is used, while infoDisplayPanelInner in
        // CENTER takes all the remaining vertical space; the tabs' own content areas therefore
        // stay thin.
        infoDisplayPanelOuter.add(infoTabPane, java.awt.BorderLayout.NORTH);

        // Starts with no children; anything added to its CENTER fills the display area below the
        // tabs.
        infoDisplayPanelInner.setLayout(new java.awt.BorderLayout());
        infoDisplayPanelOuter.add(infoDisplayPanelInner, java.awt.BorderLayout.CENTER);

        // The display area goes to CENTER and the header strip to NORTH (added further down), so
        // the header keeps its fixed height and the display area absorbs any resizing.
        mainPanel.add(infoDisplayPanelOuter, java.awt.BorderLayout.CENTER);

        // A preferred height of 60 fixes the header strip's height when it sits in mainPanel's
        // NORTH slot; the 56-pixel toolbar buttons fit inside it with 4 pixels to spare.
        imageHeaderPanel.setPreferredSize(new java.awt.Dimension(60, 60));
        imageHeaderPanel.setLayout(new java.awt.GridBagLayout());

        // Every toolbar child is added with default gridx (RELATIVE), so the buttons and the
        // separator line up left to right in a single row, in the order they are added.
        toolbarButtonsPanel.setLayout(new java.awt.GridBagLayout());

        newPatientButton.setText("new");
        // Not focusable, so clicking a toolbar button leaves keyboard focus where it was, for
        // example in a search field.
        newPatientButton.setFocusable(false);
        // A zero margin plus equal minimum, preferred and maximum sizes pins each button to
        // exactly 56 by 56, whatever the length of its text.
        newPatientButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        newPatientButton.setMaximumSize(new java.awt.Dimension(56, 56));
        newPatientButton.setMinimumSize(new java.awt.Dimension(56, 56));
        newPatientButton.setPreferredSize(new java.awt.Dimension(56, 56));
        // Each component gets its own constraints object; GridBagLayout copies the constraints
        // when a component is added, so a later change to one object does not affect components
        // that were already placed.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The 5-pixel left inset is the only spacing between toolbar items; each one repeats it,
        // so the gaps between items are even.
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(newPatientButton, gridBagConstraints);

        emergencyPatientButton.setText("stat");
        emergencyPatientButton.setFocusable(false);
        emergencyPatientButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        emergencyPatientButton.setMaximumSize(new java.awt.Dimension(56, 56));
        emergencyPatientButton.setMinimumSize(new java.awt.Dimension(56, 56));
        emergencyPatientButton.setPreferredSize(new java.awt.Dimension(56, 56));
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(emergencyPatientButton, gridBagConstraints1);

        // A plain text bar that visually splits the first two buttons from the last two; it uses
        // the same 5-pixel left inset as the buttons.
        jLabel1.setText("|");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(jLabel1, gridBagConstraints2);

        clearPatientButton.setText("clear");
        clearPatientButton.setFocusable(false);
        clearPatientButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        clearPatientButton.setMaximumSize(new java.awt.Dimension(56, 56));
        clearPatientButton.setMinimumSize(new java.awt.Dimension(56, 56));
        clearPatientButton.setPreferredSize(new java.awt.Dimension(56, 56));
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(clearPatientButton, gridBagConstraints3);

        printPatientButton.setText("print");
        printPatientButton.setFocusable(false);
        printPatientButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        printPatientButton.setMaximumSize(new java.awt.Dimension(56, 56));
        printPatientButton.setMinimumSize(new java.awt.Dimension(56, 56));
        printPatientButton.setPreferredSize(new java.awt.Dimension(56, 56));
        // The anonymous listener only forwards the event to a private method, so the button's
        // behavior lives in printPatientButtonActionPerformed.
        printPatientButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printPatientButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.insets = new java.awt.Insets(0, 5, 0, 0);
        toolbarButtonsPanel.add(printPatientButton, gridBagConstraints4);

        // fill VERTICAL with weighty 1 stretches the toolbar to the full header height; its
        // weightx stays 0, so any extra width goes to the status panel, which has weightx 1.
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints5.weighty = 1.0;
        imageHeaderPanel.add(toolbarButtonsPanel, gridBagConstraints5);

        // A titled border with an empty title draws a frame around the status area, and the frame
        // takes up some of the strip's height.
        statusPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        statusPanel.setLayout(new java.awt.GridBagLayout());

        // The 20 columns and 5 rows only set the preferred size; the fill BOTH and weights below
        // then stretch or shrink the area to fit the cell.
        statusTextArea.setColumns(20);
        // Not editable, so its text can only be set in code; word wrapping keeps long messages
        // inside the fixed-height strip instead of scrolling sideways.
        statusTextArea.setEditable(false);
        // One point smaller than the default, so a 12pt base font becomes 11pt, which fits more
        // status text into the short area.
        statusTextArea.setFont(statusTextArea.getFont().deriveFont(statusTextArea.getFont().getSize()-1f));
        statusTextArea.setLineWrap(true);
        statusTextArea.setRows(5);
        statusTextArea.setWrapStyleWord(true);
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.weighty = 1.0;
        // The right inset of 5 keeps the text area away from the "?" button that follows it in the
        // same row.
        gridBagConstraints6.insets = new java.awt.Insets(0, 0, 0, 5);
        statusPanel.add(statusTextArea, gridBagConstraints6);

        // Wrapping the label in HTML with a center tag keeps the glyph centered inside the
        // 40-by-40 button.
        statusButton.setText("<html><center>?</center></html>");
        statusButton.setFocusable(false);
        statusButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        statusButton.setMaximumSize(new java.awt.Dimension(40, 40));
        statusButton.setMinimumSize(new java.awt.Dimension(40, 40));
        statusButton.setPreferredSize(new java.awt.Dimension(40, 40));
        // Default constraints with no fill and zero weights keep the button at its fixed 40 by 40,
        // while the text area takes all the extra width.
        statusPanel.add(statusButton, new java.awt.GridBagConstraints());

        // gridwidth RELATIVE makes the status panel the next-to-last cell in the header row, and
        // the REMAINDER below closes the row with the ">" button; weightx 1 gives the status panel
        // all the extra width, and the 10-pixel left inset separates it from the toolbar.
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(2, 10, 5, 5);
        imageHeaderPanel.add(statusPanel, gridBagConstraints7);

        // Width is fixed at 25 by both its minimum and preferred size, while fill VERTICAL
        // stretches its height to match the header row.
        stackHideShowButton.setText(">");
        stackHideShowButton.setFocusable(false);
        stackHideShowButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        stackHideShowButton.setMinimumSize(new java.awt.Dimension(25, 40));
        stackHideShowButton.setPreferredSize(new java.awt.Dimension(25, 40));
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.VERTICAL;
        imageHeaderPanel.add(stackHideShowButton, gridBagConstraints8);

        // Placed in NORTH, so the header's preferred height of 60 is kept and its width follows
        // mainPanel.
        mainPanel.add(imageHeaderPanel, java.awt.BorderLayout.NORTH);

        add(mainPanel, java.awt.BorderLayout.CENTER);

        // Only the width of 300 matters in the EAST slot; BorderLayout stretches the height to
        // fill the panel.
        sidePanel.setPreferredSize(new java.awt.Dimension(300, 300));
        sidePanel.setLayout(new java.awt.GridBagLayout());

        // REMAINDER ends the row at this label, so each sidePanel child that follows also starts a
        // new row at column 0, and the sections stack into one column; the 15-pixel top inset
        // spaces the title from the panel's top edge.
        topLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        topLabel.setText("Right Side Panel Title");
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.insets = new java.awt.Insets(15, 5, 5, 5);
        sidePanel.add(topLabel, gridBagConstraints9);

        quickSearchPanel.setLayout(new java.awt.GridBagLayout());

        // Each quick-search button uses REMAINDER with horizontal fill and weightx 1, so the
        // buttons form a vertical list in which every button matches the panel's width.
        worklistQSButton.setText("worklist qs");
        worklistQSButton.setFocusable(false);
        worklistQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        // Same forwarding pattern as the print button: the event goes to
        // worklistQSButtonActionPerformed.
        worklistQSButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                worklistQSButtonActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(worklistQSButton, gridBagConstraints10);

        deletedPatientsQSButton.setText("deleted patients qs");
        deletedPatientsQSButton.setFocusable(false);
        deletedPatientsQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(deletedPatientsQSButton, gridBagConstraints11);

        flaggedPatientsQSButton.setText("flagged qs");
        flaggedPatientsQSButton.setFocusable(false);
        flaggedPatientsQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints12.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(flaggedPatientsQSButton, gridBagConstraints12);

        statPatientsQSButton.setText("stat qs");
        statPatientsQSButton.setFocusable(false);
        statPatientsQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(statPatientsQSButton, gridBagConstraints13);

        lastMonthQSButton.setText("last month qs");
        lastMonthQSButton.setFocusable(false);
        lastMonthQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(lastMonthQSButton, gridBagConstraints14);

        // An explicit bold 11pt Tahoma font replaces the look-and-feel default on this button
        // only, so it stands out from its siblings.
        todayYesterdayQSButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); // NOI18N
        todayYesterdayQSButton.setText("today yesterday qs");
        todayYesterdayQSButton.setFocusable(false);
        todayYesterdayQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.insets = new java.awt.Insets(0, 5, 5, 5);
        quickSearchPanel.add(todayYesterdayQSButton, gridBagConstraints15);

        showAllPatientsQSButton.setText("all qs");
        showAllPatientsQSButton.setFocusable(false);
        showAllPatientsQSButton.setMargin(new java.awt.Insets(5, 10, 5, 10));
        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints16.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.weightx = 1.0;
        // The top inset of 5, where the other buttons use 0, adds an extra 5-pixel gap between
        // this button and the one above it.
        gridBagConstraints16.insets = new java.awt.Insets(5, 5, 5, 5);
        quickSearchPanel.add(showAllPatientsQSButton, gridBagConstraints16);

        // Within sidePanel, nine section rows have weighty 1 and the title row has 0, so
        // GridBagLayout splits extra height equally among those nine; for example, 90 spare pixels
        // give each row 10.
        java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints17.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints17.weighty = 1.0;
        gridBagConstraints17.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(quickSearchPanel, gridBagConstraints17);

        nameSearchPanel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); // NOI18N
        nameSearchPanel.setLayout(new java.awt.GridBagLayout());

        // The text field has weightx 1 and the GO button has none, so widening the panel grows
        // only the field while the button stays at 40 by 32.
        java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
        gridBagConstraints18.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints18.weightx = 1.0;
        gridBagConstraints18.insets = new java.awt.Insets(5, 5, 5, 5);
        nameSearchPanel.add(nameSearchTextField, gridBagConstraints18);

        nameSearchGoButton.setText("GO");
        nameSearchGoButton.setFocusable(false);
        nameSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        nameSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        nameSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        nameSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        // The left inset is 0 because the text field's own 5-pixel right inset already leaves the
        // gap.
        gridBagConstraints19.insets = new java.awt.Insets(5, 0, 5, 5);
        nameSearchPanel.add(nameSearchGoButton, gridBagConstraints19);

        exactNameCheckBox.setText("jCheckBox1");
        java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
        // The explicit gridx 0 and gridy 1 place the checkbox in the second row, under the text
        // field; with the default CENTER anchor and no fill, it is centered within column 0.
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 1;
        nameSearchPanel.add(exactNameCheckBox, gridBagConstraints20);

        // This section and the owner section set weightx 1; since every sidePanel child is in
        // column 0, that column takes all the extra width, and the fill setting decides whether
        // each section actually stretches into it.
        java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
        gridBagConstraints21.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints21.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints21.weightx = 1.0;
        gridBagConstraints21.weighty = 1.0;
        gridBagConstraints21.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(nameSearchPanel, gridBagConstraints21);

        ownerSearchPanel.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
        gridBagConstraints22.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints22.weightx = 1.0;
        gridBagConstraints22.insets = new java.awt.Insets(5, 5, 5, 5);
        ownerSearchPanel.add(ownerSearchTextField, gridBagConstraints22);

        ownerSearchGoButton.setText("GO");
        ownerSearchGoButton.setFocusable(false);
        ownerSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        ownerSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        ownerSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        ownerSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
        gridBagConstraints23.insets = new java.awt.Insets(5, 0, 5, 5);
        ownerSearchPanel.add(ownerSearchGoButton, gridBagConstraints23);

        // Unlike the other sections, this one fills only horizontally, so its row still receives
        // its share of extra height but the panel keeps its natural height and is centered
        // vertically within that row.
        java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
        gridBagConstraints24.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints24.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints24.weightx = 1.0;
        gridBagConstraints24.weighty = 1.0;
        gridBagConstraints24.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(ownerSearchPanel, gridBagConstraints24);

        idSearchPanel.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints25 = new java.awt.GridBagConstraints();
        gridBagConstraints25.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints25.weightx = 1.0;
        gridBagConstraints25.insets = new java.awt.Insets(5, 5, 5, 5);
        idSearchPanel.add(idSearchTextField, gridBagConstraints25);

        idSearchGoButton.setText("GO");
        idSearchGoButton.setFocusable(false);
        idSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        idSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        idSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        idSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints26 = new java.awt.GridBagConstraints();
        gridBagConstraints26.insets = new java.awt.Insets(5, 0, 5, 5);
        idSearchPanel.add(idSearchGoButton, gridBagConstraints26);

        // Fill BOTH with weighty 1 lets this section grow in both directions when sidePanel has
        // spare room, like most of the other sections.
        java.awt.GridBagConstraints gridBagConstraints27 = new java.awt.GridBagConstraints();
        gridBagConstraints27.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints27.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints27.weighty = 1.0;
        gridBagConstraints27.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(idSearchPanel, gridBagConstraints27);

        seriesCommentSearchPanel.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints28 = new java.awt.GridBagConstraints();
        gridBagConstraints28.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints28.weightx = 1.0;
        gridBagConstraints28.insets = new java.awt.Insets(5, 5, 5, 5);
        seriesCommentSearchPanel.add(seriesCommentSearchTextField, gridBagConstraints28);

        seriesCommentSearchGoButton.setText("GO");
        seriesCommentSearchGoButton.setFocusable(false);
        seriesCommentSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        seriesCommentSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        seriesCommentSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        seriesCommentSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints29 = new java.awt.GridBagConstraints();
        gridBagConstraints29.insets = new java.awt.Insets(5, 0, 5, 5);
        seriesCommentSearchPanel.add(seriesCommentSearchGoButton, gridBagConstraints29);

        java.awt.GridBagConstraints gridBagConstraints30 = new java.awt.GridBagConstraints();
        gridBagConstraints30.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints30.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints30.weighty = 1.0;
        gridBagConstraints30.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(seriesCommentSearchPanel, gridBagConstraints30);

        toothNumberSearchPanel.setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints gridBagConstraints31 = new java.awt.GridBagConstraints();
        gridBagConstraints31.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints31.weightx = 1.0;
        gridBagConstraints31.insets = new java.awt.Insets(5, 5, 5, 5);
        toothNumberSearchPanel.add(toothNumberSearchTextField, gridBagConstraints31);

        toothNumberSearchGoButton.setText("GO");
        toothNumberSearchGoButton.setFocusable(false);
        toothNumberSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        toothNumberSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        toothNumberSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        toothNumberSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints32 = new java.awt.GridBagConstraints();
        gridBagConstraints32.insets = new java.awt.Insets(5, 0, 5, 5);
        toothNumberSearchPanel.add(toothNumberSearchGoButton, gridBagConstraints32);

        java.awt.GridBagConstraints gridBagConstraints33 = new java.awt.GridBagConstraints();
        gridBagConstraints33.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints33.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints33.weighty = 1.0;
        gridBagConstraints33.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(toothNumberSearchPanel, gridBagConstraints33);

        // The panel forms a two-column grid: each label sits in column 0, and each field ends its
        // row with REMAINDER, so the start and end fields fall in rows 0 and 1.
        dateSearchPanel.setLayout(new java.awt.GridBagLayout());

        startDateLabel.setText("start label text");
        java.awt.GridBagConstraints gridBagConstraints34 = new java.awt.GridBagConstraints();
        gridBagConstraints34.insets = new java.awt.Insets(5, 5, 5, 5);
        dateSearchPanel.add(startDateLabel, gridBagConstraints34);

        startDateTextField.setText("will be replaced by a date picker");
        // REMAINDER with horizontal fill and weightx 1 lets the field take the rest of the row's
        // width, while the label to its left keeps its natural width.
        java.awt.GridBagConstraints gridBagConstraints35 = new java.awt.GridBagConstraints();
        gridBagConstraints35.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints35.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints35.weightx = 1.0;
        gridBagConstraints35.insets = new java.awt.Insets(5, 0, 5, 5);
        dateSearchPanel.add(startDateTextField, gridBagConstraints35);

        endDateLabel.setText("end label text");
        java.awt.GridBagConstraints gridBagConstraints36 = new java.awt.GridBagConstraints();
        gridBagConstraints36.insets = new java.awt.Insets(5, 5, 5, 5);
        dateSearchPanel.add(endDateLabel, gridBagConstraints36);

        java.awt.GridBagConstraints gridBagConstraints37 = new java.awt.GridBagConstraints();
        gridBagConstraints37.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints37.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints37.weightx = 1.0;
        gridBagConstraints37.insets = new java.awt.Insets(5, 0, 5, 5);
        dateSearchPanel.add(endDateTextField, gridBagConstraints37);

        dateSearchGoButton.setText("GO");
        dateSearchGoButton.setFocusable(false);
        dateSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        dateSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        dateSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        dateSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        // After the end field closes row 1, this button starts row 2 at column 0; gridwidth 2
        // spans both columns, and the default CENTER anchor centers it beneath the two fields.
        java.awt.GridBagConstraints gridBagConstraints38 = new java.awt.GridBagConstraints();
        gridBagConstraints38.gridwidth = 2;
        gridBagConstraints38.insets = new java.awt.Insets(0, 5, 5, 5);
        dateSearchPanel.add(dateSearchGoButton, gridBagConstraints38);

        java.awt.GridBagConstraints gridBagConstraints39 = new java.awt.GridBagConstraints();
        gridBagConstraints39.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints39.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints39.weighty = 1.0;
        gridBagConstraints39.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(dateSearchPanel, gridBagConstraints39);

        providerSearchPanel.setLayout(new java.awt.GridBagLayout());

        // The model starts with four fixed strings, so the combo box shows those entries until
        // other code replaces the model.
        providerSearchComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        java.awt.GridBagConstraints gridBagConstraints40 = new java.awt.GridBagConstraints();
        gridBagConstraints40.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints40.weightx = 1.0;
        gridBagConstraints40.insets = new java.awt.Insets(5, 5, 5, 5);
        providerSearchPanel.add(providerSearchComboBox, gridBagConstraints40);

        providerSearchGoButton.setText("GO");
        providerSearchGoButton.setFocusable(false);
        providerSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        providerSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        providerSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        providerSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints41 = new java.awt.GridBagConstraints();
        // The combo box takes column 0 and this button starts at column 1 and spans two cells; no
        // other component uses the extra column.
        gridBagConstraints41.gridwidth = 2;
        gridBagConstraints41.insets = new java.awt.Insets(5, 0, 5, 5);
        providerSearchPanel.add(providerSearchGoButton, gridBagConstraints41);

        java.awt.GridBagConstraints gridBagConstraints42 = new java.awt.GridBagConstraints();
        gridBagConstraints42.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints42.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints42.weighty = 1.0;
        gridBagConstraints42.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(providerSearchPanel, gridBagConstraints42);

        breedSearchPanel.setLayout(new java.awt.GridBagLayout());

        // Same fixed four-entry model and layout as the provider section; the selection is read
        // from the public field.
        breedSearchComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        java.awt.GridBagConstraints gridBagConstraints43 = new java.awt.GridBagConstraints();
        gridBagConstraints43.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints43.weightx = 1.0;
        gridBagConstraints43.insets = new java.awt.Insets(5, 5, 5, 5);
        breedSearchPanel.add(breedSearchComboBox, gridBagConstraints43);

        breedSearchGoButton.setText("GO");
        breedSearchGoButton.setFocusable(false);
        breedSearchGoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        breedSearchGoButton.setMaximumSize(new java.awt.Dimension(40, 32));
        breedSearchGoButton.setMinimumSize(new java.awt.Dimension(40, 32));
        breedSearchGoButton.setPreferredSize(new java.awt.Dimension(40, 32));
        java.awt.GridBagConstraints gridBagConstraints44 = new java.awt.GridBagConstraints();
        gridBagConstraints44.gridwidth = 2;
        gridBagConstraints44.insets = new java.awt.Insets(5, 0, 5, 5);
        breedSearchPanel.add(breedSearchGoButton, gridBagConstraints44);

        java.awt.GridBagConstraints gridBagConstraints45 = new java.awt.GridBagConstraints();
        gridBagConstraints45.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints45.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints45.weighty = 1.0;
        gridBagConstraints45.insets = new java.awt.Insets(0, 5, 5, 5);
        sidePanel.add(breedSearchPanel, gridBagConstraints45);

        // Added last, at EAST, so the search column sits to the right of mainPanel and keeps its
        // preferred width of 300.
        add(sidePanel, java.awt.BorderLayout.EAST);
    }// </editor-fold>//GEN-END:initComponents

    private void printPatientButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printPatientButtonActionPerformed

    }//GEN-LAST:event_printPatientButtonActionPerformed

    private void worklistQSButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_worklistQSButtonActionPerformed

    }//GEN-LAST:event_worklistQSButtonActionPerformed

    private void providerSearchComboBoxMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_providerSearchComboBoxMouseClicked

    }//GEN-LAST:event_providerSearchComboBoxMouseClicked

    /**
     * initComponents neither creates nor adds these two fields, so both stay null after
     * construction unless other code assigns them.
     */
    public JDateChooser endJCalendar;
    public JDateChooser startJCalendar;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton breedSearchGoButton;
    /**
     * Declared as a raw JComboBox while initComponents builds it with a diamond, so
     * getSelectedItem returns a plain Object, and the unchecked calls are the ones silenced by the
     * annotation on initComponents.
     */
    public javax.swing.JComboBox breedSearchComboBox;
    public javax.swing.JPanel breedSearchPanel;
    public javax.swing.JButton clearPatientButton;
    public javax.swing.JButton dateSearchGoButton;
    public javax.swing.JPanel dateSearchPanel;
    public javax.swing.JButton deletedPatientsQSButton;
    public javax.swing.JButton emergencyPatientButton;
    public javax.swing.JLabel endDateLabel;
    public javax.swing.JTextField endDateTextField;
    /**
     * Sits under the name field; other code can read its selected state through this public field.
     */
    public javax.swing.JCheckBox exactNameCheckBox;
    public javax.swing.JButton flaggedPatientsQSButton;
    public javax.swing.JButton idSearchGoButton;
    public javax.swing.JPanel idSearchPanel;
    public javax.swing.JTextField idSearchTextField;
    public javax.swing.JPanel imageHeaderPanel;
    /**
     * Kept public so other code can place content into the display area below the tabs.
     */
    public javax.swing.JPanel infoDisplayPanelInner;
    public javax.swing.JPanel infoDisplayPanelOuter;
    public javax.swing.JTabbedPane infoTabPane;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JButton lastMonthQSButton;
    public javax.swing.JPanel mainPanel;
    public javax.swing.JButton nameSearchGoButton;
    public javax.swing.JPanel nameSearchPanel;
    public javax.swing.JTextField nameSearchTextField;
    public javax.swing.JButton newPatientButton;
    public javax.swing.JButton ownerSearchGoButton;
    public javax.swing.JPanel ownerSearchPanel;
    public javax.swing.JTextField ownerSearchTextField;
    public javax.swing.JPanel patientTab;
    public javax.swing.JButton printPatientButton;
    public javax.swing.JComboBox providerSearchComboBox;
    public javax.swing.JButton providerSearchGoButton;
    public javax.swing.JPanel providerSearchPanel;
    public javax.swing.JPanel quickSearchPanel;
    public javax.swing.JPanel searchResultsTab;
    public javax.swing.JButton seriesCommentSearchGoButton;
    public javax.swing.JPanel seriesCommentSearchPanel;
    public javax.swing.JTextField seriesCommentSearchTextField;
    public javax.swing.JButton showAllPatientsQSButton;
    public javax.swing.JPanel sidePanel;
    /**
     * The only control at the far right of the header, fixed at 25 pixels wide; this class adds no
     * listener to it.
     */
    public javax.swing.JButton stackHideShowButton;
    public javax.swing.JLabel startDateLabel;
    public javax.swing.JTextField startDateTextField;
    public javax.swing.JButton statPatientsQSButton;
    public javax.swing.JButton statusButton;
    public javax.swing.JPanel statusPanel;
    /**
     * Read-only to the user; other code sets its text through this public field, and word wrap
     * plus the smaller font decide how much of that text fits.
     */
    public javax.swing.JTextArea statusTextArea;
    public javax.swing.JButton todayYesterdayQSButton;
    public javax.swing.JPanel toolbarButtonsPanel;
    public javax.swing.JButton toothNumberSearchGoButton;
    public javax.swing.JPanel toothNumberSearchPanel;
    public javax.swing.JTextField toothNumberSearchTextField;
    public javax.swing.JLabel topLabel;
    public javax.swing.JButton worklistQSButton;
    // End of variables declaration//GEN-END:variables
}
