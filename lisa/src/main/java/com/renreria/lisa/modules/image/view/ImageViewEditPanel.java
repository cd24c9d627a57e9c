/*
 * Builds, entirely in code, a Swing screen for editing images. It has two side-by-side scroll
 * panes for images, a header strip of tool buttons beside a status text area, a footer with two
 * tool groups, and a side column holding a treatment stack with its own toolbar. The constructor
 * calls initComponents, which creates every component first and then sizes, constrains and nests
 * them from the innermost panel outward, so the order of the add calls decides placement. Each
 * component lives in a public field. Only a few buttons and the left scroll pane get listeners
 * here, and each forwards to a private handler at the bottom of the class.
 */
package com.renreria.lisa.modules.image.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * A JPanel whose own BorderLayout puts mainPanel in the center and sidePanel on the east edge. It
 * keeps no state beyond its child components.
 */
public class ImageViewEditPanel extends JPanel {

    /**
     * Creates new form ImageViewEditPanel
     */
    public ImageViewEditPanel() {
        // Every component field stays null until this call returns, so nothing may use them during
        // construction before this line.
        initComponents();
    }

    /**
     * Creates all components up front so that each later configure-and-add step finds its field
     * already set. Then it builds the header, image area and footer into mainPanel, and the
     * treatment column into sidePanel.
     */
    private void initComponents() {
        mainPanel = new JPanel();
        imagePanel = new JPanel();
        imageScrollPaneLeft = new JScrollPane();
        imageScrollPaneRight = new JScrollPane();
        imageHeaderPanel = new JPanel();
        imageHeaderButtons = new JPanel();
        clearImageButton = new JButton();
        saveButton = new JButton();
        printButton = new JButton();
        originalImageToggleButton = new JToggleButton();
        undoButton = new JButton();
        redoButton = new JButton();
        zoomLabel = new JLabel();
        zoomComboBox = new JComboBox<>();
        zoomModeButton = new JButton();
        zoomInButton = new JButton();
        zoomOutButton = new JButton();
        magnifierToggleButton = new JToggleButton();
        spotLightToggleButton = new JToggleButton();
        gammaAddButton = new JButton();
        gammaMinusButton = new JButton();
        bcgButton = new JButton();
        bcToggleButton = new JToggleButton();
        toolsButton = new JButton();
        metaButton = new JButton();
        metaDataButton = new JButton();
        infoButton = new JButton();
        hideAnnotationsToggleButton = new JToggleButton();
        editCommentButton = new JButton();
        quickViewButton = new JButton();
        measureButton = new JButton();
        invertButton = new JButton();
        statusPanel = new JPanel();
        statusTextArea = new JTextArea();
        stackHideShowButton = new JButton();
        imageFooterPanel = new JPanel();
        analysisToolsPanel = new JPanel();
        jButton4 = new JButton();
        jLabel3 = new JLabel();
        footerFillerPanel = new JPanel();
        fillerLabel = new JLabel();
        quickTreatmentPanel = new JPanel();
        jButton5 = new JButton();
        jLabel5 = new JLabel();
        sidePanel = new JPanel();
        treatmentStackScrollPane = new JScrollPane();
        stackSelectorPanel = new JPanel();
        stackSelectorTabbedPane = new JTabbedPane();
        tempPanel = new JPanel();
        treatmentStackToolbarPanel = new JPanel();
        addTreatmentButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        collapseAllButton = new JButton();
        expandAllbutton = new JButton();
        enableAllButton = new JButton();
        disableAllButton = new JButton();
        resetAllButton = new JButton();
        clearAllButton = new JButton();
        testButton = new JButton();
        filmstripHideShowButton = new JButton();

        // mainPanel goes to CENTER and gets whatever space is left after sidePanel claims its
        // preferred width on EAST.
        setLayout(new BorderLayout());

        mainPanel.setLayout(new BorderLayout());

        // Zero rows with two columns lets GridLayout add rows as needed. With the two scroll panes
        // added below, it forms one row of two equal cells, so a 1000-pixel-wide imagePanel gives
        // each pane 500 pixels.
        imagePanel.setLayout(new GridLayout(0, 2));

        // Showing both bars at all times keeps the viewport the same size whether the content is
        // smaller or larger than it.
        imageScrollPaneLeft.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        imageScrollPaneLeft.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // componentAdded fires for children added directly to the JScrollPane container, such as a
        // new viewport or scroll bar, not for a view set inside its viewport. The right pane gets
        // no such listener.
        imageScrollPaneLeft.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent evt) {
                imageScrollPaneLeftComponentAdded(evt);
            }
        });
        imagePanel.add(imageScrollPaneLeft);
        // The accessible names let accessibility tools or component lookups tell apart two panes
        // that are otherwise configured alike.
        imageScrollPaneLeft.getAccessibleContext().setAccessibleName("leftScrollPane");

        imageScrollPaneRight.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        imageScrollPaneRight.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
        );

        imagePanel.add(imageScrollPaneRight);
        imageScrollPaneRight.getAccessibleContext().setAccessibleName("rightScrollPane");

        // imagePanel fills mainPanel's center, while the header and footer added later take NORTH
        // and SOUTH at their preferred heights.
        mainPanel.add(imagePanel, java.awt.BorderLayout.CENTER);

        // BorderLayout.NORTH uses only the preferred height, so the header is 60 pixels tall and
        // stretched to full width. The preferred width of 60 has no effect there.
        imageHeaderPanel.setPreferredSize(new java.awt.Dimension(60, 60));
        imageHeaderPanel.setLayout(new java.awt.GridBagLayout());

        // In this grid each square button spans two rows. The undo/redo pair and the zoom
        // label/combo box each share a single column split across the two rows.
        imageHeaderButtons.setLayout(new java.awt.GridBagLayout());

        // The header buttons below repeat this setup: no focus, so a click never takes keyboard
        // focus from another component; zero margin, so the whole square holds the text; and a
        // 50/56/60 size range.
        clearImageButton.setText("clear Image");
        clearImageButton.setFocusable(false);
        clearImageButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        clearImageButton.setMaximumSize(new java.awt.Dimension(60, 60));
        clearImageButton.setMinimumSize(new java.awt.Dimension(50, 50));
        clearImageButton.setPreferredSize(new java.awt.Dimension(56, 56));
        clearImageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearImageButtonActionPerformed(evt);
            }
        });
        // A fresh GridBagConstraints per component means no field set for an earlier one, such as
        // gridx, gridheight or anchor, carries over to the next.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // gridx and gridy stay at their RELATIVE defaults, so this button goes into the next free
        // column after those already used. For such buttons the order of the add calls is their
        // left-to-right order.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(clearImageButton, gridBagConstraints);

        saveButton.setText("save");
        saveButton.setFocusable(false);
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setMaximumSize(new java.awt.Dimension(60, 60));
        saveButton.setMinimumSize(new java.awt.Dimension(50, 50));
        saveButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(saveButton, gridBagConstraints);

        printButton.setText("print");
        printButton.setFocusable(false);
        printButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        printButton.setMaximumSize(new java.awt.Dimension(60, 60));
        printButton.setMinimumSize(new java.awt.Dimension(50, 50));
        printButton.setPreferredSize(new java.awt.Dimension(56, 56));
        printButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(printButton, gridBagConstraints);

        originalImageToggleButton.setText("original");
        originalImageToggleButton.setFocusable(false);
        originalImageToggleButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        originalImageToggleButton.setMaximumSize(new java.awt.Dimension(60, 60));
        originalImageToggleButton.setMinimumSize(new java.awt.Dimension(50, 50));
        originalImageToggleButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Column 3 is given explicitly and matches what relative placement would pick after clear,
        // save and print in columns 0 to 2.
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(originalImageToggleButton, gridBagConstraints);

        // Undo and redo are half height, so 28 plus 28 stacked in column 4 equals the 56-pixel
        // height of the two-row buttons beside them.
        undoButton.setText("undo");
        undoButton.setFocusable(false);
        undoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        undoButton.setMaximumSize(new java.awt.Dimension(60, 30));
        undoButton.setMinimumSize(new java.awt.Dimension(50, 25));
        undoButton.setPreferredSize(new java.awt.Dimension(56, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Undo takes the lower row anchored SOUTH, and redo, added after it, takes the upper row
        // anchored NORTH. Because the cells are explicit, redo shows above undo regardless of add
        // order.
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(undoButton, gridBagConstraints);

        redoButton.setText("redo");
        redoButton.setFocusable(false);
        redoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        redoButton.setMaximumSize(new java.awt.Dimension(60, 30));
        redoButton.setMinimumSize(new java.awt.Dimension(50, 25));
        redoButton.setPreferredSize(new java.awt.Dimension(56, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(redoButton, gridBagConstraints);

        // The label and combo box share column 5. The label is anchored to the bottom of row 0 and
        // the combo box to the top of row 1, so they meet at the strip's middle.
        zoomLabel.setText("Image Size:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(zoomLabel, gridBagConstraints);

        // Up to 11 entries are shown in the open drop-down list before it needs a scroll bar.
        zoomComboBox.setMaximumRowCount(11);
        zoomComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Item 1",
                    "Item 2", "Item 3", "Item 4"}));
        // Passing null clears any explicit maximum, so the combo box reports its UI-computed
        // maximum again.
        zoomComboBox.setMaximumSize(null);
        zoomComboBox.setMinimumSize(new java.awt.Dimension(80, 20));
        zoomComboBox.setPreferredSize(new java.awt.Dimension(80, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(zoomComboBox, gridBagConstraints);

        // From here the constraints leave gridx and gridy relative. With columns 0 to 5 taken,
        // zoom lands in column 6 spanning rows 0 and 1, and each following button goes one column
        // further right.
        zoomModeButton.setText("zoom");
        zoomModeButton.setFocusable(false);
        zoomModeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        zoomModeButton.setMaximumSize(new java.awt.Dimension(60, 60));
        zoomModeButton.setMinimumSize(new java.awt.Dimension(50, 50));
        zoomModeButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(zoomModeButton, gridBagConstraints);

        zoomInButton.setText("Z+");
        zoomInButton.setFocusable(false);
        zoomInButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        zoomInButton.setMaximumSize(new java.awt.Dimension(60, 60));
        zoomInButton.setMinimumSize(new java.awt.Dimension(50, 50));
        zoomInButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(zoomInButton, gridBagConstraints);

        zoomOutButton.setText("Z-");
        zoomOutButton.setFocusable(false);
        zoomOutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        zoomOutButton.setMaximumSize(new java.awt.Dimension(60, 60));
        zoomOutButton.setMinimumSize(new java.awt.Dimension(50, 50));
        zoomOutButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(zoomOutButton, gridBagConstraints);

        magnifierToggleButton.setText("mag");
        magnifierToggleButton.setFocusable(false);
        magnifierToggleButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        magnifierToggleButton.setMaximumSize(new java.awt.Dimension(60, 60));
        magnifierToggleButton.setMinimumSize(new java.awt.Dimension(50, 50));
        magnifierToggleButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(magnifierToggleButton, gridBagConstraints);

        spotLightToggleButton.setText("spot");
        spotLightToggleButton.setFocusable(false);
        spotLightToggleButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        spotLightToggleButton.setMaximumSize(new java.awt.Dimension(60, 60));
        spotLightToggleButton.setMinimumSize(new java.awt.Dimension(50, 50));
        spotLightToggleButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(spotLightToggleButton, gridBagConstraints);

        gammaAddButton.setText("gamma+");
        gammaAddButton.setFocusable(false);
        gammaAddButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gammaAddButton.setMaximumSize(new java.awt.Dimension(60, 60));
        gammaAddButton.setMinimumSize(new java.awt.Dimension(50, 50));
        gammaAddButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(gammaAddButton, gridBagConstraints);

        gammaMinusButton.setText("gamma-");
        gammaMinusButton.setFocusable(false);
        gammaMinusButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        gammaMinusButton.setMaximumSize(new java.awt.Dimension(60, 60));
        gammaMinusButton.setMinimumSize(new java.awt.Dimension(50, 50));
        gammaMinusButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(gammaMinusButton, gridBagConstraints);

        bcgButton.setText("bcg");
        bcgButton.setFocusable(false);
        bcgButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        bcgButton.setMaximumSize(new java.awt.Dimension(60, 60));
        bcgButton.setMinimumSize(new java.awt.Dimension(50, 50));
        bcgButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(bcgButton, gridBagConstraints);

        // Unlike its neighbours, this toggle keeps a 4-pixel margin on every side, leaving 48 of
        // its 56 pixels for the text.
        bcToggleButton.setText("bc");
        bcToggleButton.setFocusable(false);
        bcToggleButton.setMargin(new java.awt.Insets(4, 4, 4, 4));
        bcToggleButton.setMaximumSize(new java.awt.Dimension(60, 60));
        bcToggleButton.setMinimumSize(new java.awt.Dimension(50, 50));
        bcToggleButton.setPreferredSize(new java.awt.Dimension(56, 56));
        // A toggle button fires an ActionEvent on each click, both when it turns on and when it
        // turns off.
        bcToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bcToggleButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(bcToggleButton, gridBagConstraints);

        toolsButton.setText("tool");
        toolsButton.setFocusable(false);
        toolsButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        toolsButton.setMaximumSize(new java.awt.Dimension(60, 60));
        toolsButton.setMinimumSize(new java.awt.Dimension(50, 50));
        toolsButton.setPreferredSize(new java.awt.Dimension(56, 56));
        toolsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toolsButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(toolsButton, gridBagConstraints);

        metaButton.setText("meta");
        metaButton.setFocusable(false);
        metaButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        metaButton.setMaximumSize(new java.awt.Dimension(60, 60));
        metaButton.setMinimumSize(new java.awt.Dimension(50, 50));
        metaButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(metaButton, gridBagConstraints);

        metaDataButton.setText("demog");
        metaDataButton.setFocusable(false);
        metaDataButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        metaDataButton.setMaximumSize(new java.awt.Dimension(60, 60));
        metaDataButton.setMinimumSize(new java.awt.Dimension(50, 50));
        metaDataButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(metaDataButton, gridBagConstraints);

        infoButton.setText("info");
        infoButton.setFocusable(false);
        infoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        infoButton.setMaximumSize(new java.awt.Dimension(60, 60));
        infoButton.setMinimumSize(new java.awt.Dimension(50, 50));
        infoButton.setPreferredSize(new java.awt.Dimension(56, 56));
        infoButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                infoButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(infoButton, gridBagConstraints);

        hideAnnotationsToggleButton.setText("hide");
        hideAnnotationsToggleButton.setFocusable(false);
        hideAnnotationsToggleButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        hideAnnotationsToggleButton.setMaximumSize(new java.awt.Dimension(60, 60));
        hideAnnotationsToggleButton.setMinimumSize(new java.awt.Dimension(50, 50));
        hideAnnotationsToggleButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(hideAnnotationsToggleButton, gridBagConstraints);

        editCommentButton.setText("comnt");
        editCommentButton.setFocusable(false);
        editCommentButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        editCommentButton.setMaximumSize(new java.awt.Dimension(60, 60));
        editCommentButton.setMinimumSize(new java.awt.Dimension(50, 50));
        editCommentButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(editCommentButton, gridBagConstraints);

        // The HTML text renders as two centered lines, so the two words fit within the 56-pixel
        // square.
        quickViewButton.setText("<html><center>Quick<br/>View</center></html>");
        quickViewButton.setFocusable(false);
        quickViewButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        quickViewButton.setMaximumSize(new java.awt.Dimension(60, 60));
        quickViewButton.setMinimumSize(new java.awt.Dimension(50, 50));
        quickViewButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(quickViewButton, gridBagConstraints);

        measureButton.setText("measure");
        measureButton.setFocusable(false);
        measureButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        measureButton.setMaximumSize(new java.awt.Dimension(60, 60));
        measureButton.setMinimumSize(new java.awt.Dimension(50, 50));
        measureButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(measureButton, gridBagConstraints);

        invertButton.setText("invert");
        invertButton.setFocusable(false);
        invertButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        invertButton.setMaximumSize(new java.awt.Dimension(60, 60));
        invertButton.setMinimumSize(new java.awt.Dimension(50, 50));
        invertButton.setPreferredSize(new java.awt.Dimension(56, 56));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 0);
        imageHeaderButtons.add(invertButton, gridBagConstraints);

        // With weightx 0 the button strip keeps its preferred width, and fill BOTH with weighty 1
        // gives it the full header height. That width is 22 square columns of 56+3 pixels, plus 59
        // for undo/redo and 83 for the combo box: 22×59+59+83 = 1440 pixels.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        imageHeaderPanel.add(imageHeaderButtons, gridBagConstraints);

        // The text area fills this panel, since fill BOTH with both weights at 1 passes all the
        // panel's space to its only child.
        statusPanel.setBorder(BorderFactory.createTitledBorder(""));
        statusPanel.setLayout(new java.awt.GridBagLayout());

        // Twenty columns and five rows of the 12-point font give a preferred height above what the
        // 60-pixel header can supply, so the header, not setRows, sets the height shown.
        statusTextArea.setColumns(20);
        // Not editable, so its text changes only through code. Line wrapping on word boundaries
        // keeps words whole instead of needing a horizontal scroll.
        statusTextArea.setEditable(false);
        statusTextArea.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
        statusTextArea.setLineWrap(true);
        statusTextArea.setRows(5);
        statusTextArea.setWrapStyleWord(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        statusPanel.add(statusTextArea, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // RELATIVE makes the status panel the next-to-last cell of the row, and weightx 1 gives it
        // all spare header width. REMAINDER on the following button then closes the row.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 10, 5, 5);
        imageHeaderPanel.add(statusPanel, gridBagConstraints);

        // Fill VERTICAL stretches this 25-pixel-wide button to the header's height without
        // widening it.
        stackHideShowButton.setText(">");
        stackHideShowButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        stackHideShowButton.setMinimumSize(new java.awt.Dimension(25, 40));
        stackHideShowButton.setPreferredSize(new java.awt.Dimension(25, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        imageHeaderPanel.add(stackHideShowButton, gridBagConstraints);

        mainPanel.add(imageHeaderPanel, java.awt.BorderLayout.NORTH);

        // In the footer row the two tool groups keep their preferred widths. The filler between
        // them, with weightx 1 and fill BOTH, takes all extra width and so pushes the groups to
        // the left and right edges.
        imageFooterPanel.setLayout(new java.awt.GridBagLayout());

        // LINE_AXIS lays the button and its label out in a row following the component
        // orientation, left to right by default.
        analysisToolsPanel.setLayout(new BoxLayout(analysisToolsPanel,
                BoxLayout.LINE_AXIS));

        // Equal minimum, preferred and maximum sizes of 64 keep the button square, since BoxLayout
        // may otherwise grow a component up to its maximum.
        jButton4.setText("A");
        jButton4.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jButton4.setMaximumSize(new java.awt.Dimension(64, 64));
        jButton4.setMinimumSize(new java.awt.Dimension(64, 64));
        jButton4.setPreferredSize(new java.awt.Dimension(64, 64));
        analysisToolsPanel.add(jButton4);

        jLabel3.setText("analysis tools");
        analysisToolsPanel.add(jLabel3);

        imageFooterPanel.add(analysisToolsPanel, new java.awt.GridBagConstraints());

        footerFillerPanel.setLayout(new java.awt.GridBagLayout());

        // The filler's own GridBagLayout centers this single label within whatever width the
        // filler receives.
        fillerLabel.setText("|");
        footerFillerPanel.add(fillerLabel, new java.awt.GridBagConstraints());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        imageFooterPanel.add(footerFillerPanel, gridBagConstraints);

        quickTreatmentPanel.setLayout(new BoxLayout(quickTreatmentPanel,
                BoxLayout.LINE_AXIS));

        jButton5.setText("QT");
        jButton5.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jButton5.setMaximumSize(new java.awt.Dimension(64, 64));
        jButton5.setMinimumSize(new java.awt.Dimension(64, 64));
        jButton5.setPreferredSize(new java.awt.Dimension(64, 64));
        quickTreatmentPanel.add(jButton5);

        jLabel5.setText("quick treatments");
        quickTreatmentPanel.add(jLabel5);

        imageFooterPanel.add(quickTreatmentPanel, new java.awt.GridBagConstraints());

        mainPanel.add(imageFooterPanel, java.awt.BorderLayout.SOUTH);

        add(mainPanel, java.awt.BorderLayout.CENTER);

        // BorderLayout.EAST uses only the preferred width, so the side column is 400 pixels wide
        // and as tall as the panel. Its minimum width of 300 feeds into this panel's minimum
        // layout size.
        sidePanel.setMaximumSize(new java.awt.Dimension(1000, 1000));
        sidePanel.setMinimumSize(new java.awt.Dimension(300, 107));
        sidePanel.setPreferredSize(new java.awt.Dimension(400, 400));
        sidePanel.setLayout(new java.awt.BorderLayout());

        // With no horizontal bar, the stack scrolls only vertically, so its content has to fit the
        // column's width.
        treatmentStackScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        treatmentStackScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
        );
        // As CENTER, the scroll pane gets the height left after stackSelectorPanel takes its
        // preferred height at NORTH and the SOUTH region takes its own.
        sidePanel.add(treatmentStackScrollPane, java.awt.BorderLayout.CENTER);

        stackSelectorPanel.setLayout(new BorderLayout());

        // The tabbed pane starts with one tab that holds tempPanel, and the last argument sets
        // that tab's tooltip.
        stackSelectorTabbedPane.addTab("Will be Replaced", null, tempPanel,
                "Tool Tip Test");

        stackSelectorPanel.add(stackSelectorTabbedPane, java.awt.BorderLayout.CENTER);

        // Nine 40-pixel buttons in a row need 9 × 40 = 360 pixels, which fits inside the side
        // column's 400-pixel preferred width.
        treatmentStackToolbarPanel.setLayout(new BoxLayout(treatmentStackToolbarPanel,
                BoxLayout.LINE_AXIS));

        // As with the footer buttons, equal minimum, preferred and maximum sizes stop BoxLayout
        // from stretching or shrinking these toolbar buttons.
        addTreatmentButton.setText("add");
        addTreatmentButton.setFocusable(false);
        addTreatmentButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addTreatmentButton.setMaximumSize(new java.awt.Dimension(40, 40));
        addTreatmentButton.setMinimumSize(new java.awt.Dimension(40, 40));
        addTreatmentButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(addTreatmentButton);

        moveUpButton.setText("Up");
        moveUpButton.setFocusable(false);
        moveUpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        moveUpButton.setMaximumSize(new java.awt.Dimension(40, 40));
        moveUpButton.setMinimumSize(new java.awt.Dimension(40, 40));
        moveUpButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(moveUpButton);

        moveDownButton.setText("Down");
        moveDownButton.setFocusable(false);
        moveDownButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        moveDownButton.setMaximumSize(new java.awt.Dimension(40, 40));
        moveDownButton.setMinimumSize(new java.awt.Dimension(40, 40));
        moveDownButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(moveDownButton);

        collapseAllButton.setText("[-]");
        collapseAllButton.setFocusable(false);
        collapseAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        collapseAllButton.setMaximumSize(new java.awt.Dimension(40, 40));
        collapseAllButton.setMinimumSize(new java.awt.Dimension(40, 40));
        collapseAllButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(collapseAllButton);

        expandAllbutton.setText("[+]");
        expandAllbutton.setFocusable(false);
        expandAllbutton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        expandAllbutton.setMaximumSize(new java.awt.Dimension(40, 40));
        expandAllbutton.setMinimumSize(new java.awt.Dimension(40, 40));
        expandAllbutton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(expandAllbutton);

        enableAllButton.setText("+Enbl");
        enableAllButton.setFocusable(false);
        enableAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        enableAllButton.setMaximumSize(new java.awt.Dimension(40, 40));
        enableAllButton.setMinimumSize(new java.awt.Dimension(40, 40));
        enableAllButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(enableAllButton);

        disableAllButton.setText("-Enbl");
        disableAllButton.setFocusable(false);
        disableAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        disableAllButton.setMaximumSize(new java.awt.Dimension(40, 40));
        disableAllButton.setMinimumSize(new java.awt.Dimension(40, 40));
        disableAllButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(disableAllButton);

        resetAllButton.setText("reset");
        resetAllButton.setFocusable(false);
        resetAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        resetAllButton.setMaximumSize(new java.awt.Dimension(40, 40));
        resetAllButton.setMinimumSize(new java.awt.Dimension(40, 40));
        resetAllButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(resetAllButton);

        clearAllButton.setText("clear");
        clearAllButton.setFocusable(false);
        clearAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        clearAllButton.setMaximumSize(new java.awt.Dimension(40, 40));
        clearAllButton.setMinimumSize(new java.awt.Dimension(40, 40));
        clearAllButton.setPreferredSize(new java.awt.Dimension(40, 40));
        treatmentStackToolbarPanel.add(clearAllButton);

        // The toolbar sits above the tabbed pane in stackSelectorPanel, which in turn sits above
        // the treatment stack scroll pane.
        stackSelectorPanel.add(treatmentStackToolbarPanel,
                java.awt.BorderLayout.NORTH);

        sidePanel.add(stackSelectorPanel, java.awt.BorderLayout.NORTH);

        testButton.setText("test");
        sidePanel.add(testButton, java.awt.BorderLayout.SOUTH);

        filmstripHideShowButton.setText("Filmstrip Hide/Show");
        sidePanel.add(filmstripHideShowButton, java.awt.BorderLayout.SOUTH);

        // The order relative to adding mainPanel does not matter, because BorderLayout places each
        // child by its region.
        add(sidePanel, java.awt.BorderLayout.EAST);
    }

    /**
     * Called on the event dispatch thread by clearImageButton's listener on each click. Slow work
     * placed here would hold up repainting of the whole window.
     */
    private void clearImageButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Reached only through the listener on infoButton. The event's source is that button.
     */
    private void infoButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Public fields let code outside the class reach every component directly, for example to
     * attach listeners or write to statusTextArea. Assigning a new component to a field after
     * construction does not change what is shown, because the panel still holds the one added in
     * initComponents.
     */
    public JButton addTreatmentButton;
    public JPanel analysisToolsPanel;
    public JToggleButton bcToggleButton;
    public JButton bcgButton;
    public JButton clearAllButton;
    public JButton clearImageButton;
    public JButton collapseAllButton;
    public JButton disableAllButton;
    public JButton editCommentButton;
    public JButton enableAllButton;
    public JButton expandAllbutton;
    public JLabel fillerLabel;
    public JButton filmstripHideShowButton;
    public JPanel footerFillerPanel;
    public JButton gammaAddButton;
    public JButton gammaMinusButton;
    public JToggleButton hideAnnotationsToggleButton;
    public JPanel imageFooterPanel;
    public JPanel imageHeaderButtons;
    public JPanel imageHeaderPanel;
    public JPanel imagePanel;
    public JScrollPane imageScrollPaneLeft;
    public JScrollPane imageScrollPaneRight;
    public JButton infoButton;
    public JButton invertButton;
    public JButton jButton4;
    public JButton jButton5;
    public JLabel jLabel3;
    public JLabel jLabel5;
    public JToggleButton magnifierToggleButton;
    public JPanel mainPanel;
    public JButton measureButton;
    public JButton metaButton;
    public JButton metaDataButton;
    public JButton moveDownButton;
    public JButton moveUpButton;
    public JToggleButton originalImageToggleButton;
    public JButton printButton;
    public JPanel quickTreatmentPanel;
    public JButton quickViewButton;
    public JButton redoButton;
    public JButton resetAllButton;
    public JButton saveButton;
    public JPanel sidePanel;
    public JToggleButton spotLightToggleButton;
    public JButton stackHideShowButton;
    public JPanel stackSelectorPanel;
    public JTabbedPane stackSelectorTabbedPane;
    public JPanel statusPanel;
    public JTextArea statusTextArea;
    public JPanel tempPanel;
    public JButton testButton;
    public JButton toolsButton;
    public JScrollPane treatmentStackScrollPane;
    public JPanel treatmentStackToolbarPanel;
    public JButton undoButton;
    /**
     * Declared with the raw type, so items read through getItemAt come back as Object.
     */
    public JComboBox zoomComboBox;
    public JButton zoomInButton;
    public JLabel zoomLabel;
    public JButton zoomModeButton;
    public JButton zoomOutButton;

    /**
     * The event's getChild() is the component just added directly to imageScrollPaneLeft.
     */
    private void imageScrollPaneLeftComponentAdded(ContainerEvent evt) {
    }

    /**
     * Bound to printButton in initComponents. Buttons such as save or undo get no listener in this
     * class, so clicks on them do nothing unless one is added through their public fields.
     */
    private void printButtonActionPerformed(ActionEvent evt) {
    }

    /**
     * Bound to toolsButton. It runs on the event dispatch thread, so it can update Swing
     * components directly.
     */
    private void toolsButtonActionPerformed(ActionEvent evt) {
    }

    /**
     * By the time this runs, the toggle model has already flipped the selected state, so
     * bcToggleButton.isSelected() gives the state after the click.
     */
    private void bcToggleButtonActionPerformed(ActionEvent evt) {
    }
}
