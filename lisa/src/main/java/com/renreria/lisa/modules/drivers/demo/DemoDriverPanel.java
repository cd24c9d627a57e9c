/*
 * Lays out a demo driver's control panel: a title label, an auto-expose checkbox that starts
 * checked, two buttons and six radio buttons in one ButtonGroup, so at most one of them is
 * selected. Every control is a public field, so state is read and listeners are attached from
 * outside. The panel itself wires only empty handlers on four of the radio buttons. All controls
 * go in grid column 1, one per row from 0 to 9, anchored west, inside a fixed preferred size.
 */
package com.renreria.lisa.modules.drivers.demo;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class DemoDriverPanel extends javax.swing.JPanel {

	/**
	 * Set selected in initComponents; nothing in the panel reads it afterwards.
	 */
	public JCheckBox autoExposeCheckBox;
	public JButton largeImageTestButton;
	public JButton simulateExposureButton;
	/**
	 * Field names do not always match the visible text: SmallAnimalImages is shown as "fullBody",
	 * and the teeth sets only as "cat" and "dog".
	 */
	public JRadioButton CatTeethImages;
	public JRadioButton DogTeethImages;
	public JRadioButton PanImages;
    /**
     * Holds all six radio buttons; none is set selected here, so the group has no choice until the
     * user clicks one.
     */
    public javax.swing.ButtonGroup buttonGroup1;
    public JRadioButton EquineImages;
    public JRadioButton AdultImages;
    public JRadioButton SmallAnimalImages;
    public JLabel titleLabel;

    public DemoDriverPanel() {
        initComponents();
    }

    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        largeImageTestButton = new javax.swing.JButton();
        simulateExposureButton = new javax.swing.JButton();
        CatTeethImages = new javax.swing.JRadioButton();
        DogTeethImages = new javax.swing.JRadioButton();
        SmallAnimalImages = new javax.swing.JRadioButton();
        EquineImages = new javax.swing.JRadioButton();
        autoExposeCheckBox = new javax.swing.JCheckBox();
        titleLabel = new javax.swing.JLabel();
        PanImages = new javax.swing.JRadioButton();
        AdultImages = new javax.swing.JRadioButton();

        // The preferred size is fixed at 255 by 115 pixels instead of being computed from the ten
        // rows of controls.
        setPreferredSize(new java.awt.Dimension(255, 115));
        setLayout(new java.awt.GridBagLayout());

        // Placeholder text "title"; the public titleLabel field lets the owner replace it.
        titleLabel.setText("title");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // Every control uses gridx 1; column 0 stays empty and GridBagLayout gives it no width, so
        // the controls form a single left-aligned column.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        add(titleLabel, gridBagConstraints);

        autoExposeCheckBox.setSelected(true);
        autoExposeCheckBox.setText("auto expose");
        // An empty border and zero margin strip the checkbox's default padding to keep rows
        // compact; each radio button gets the same treatment.
        autoExposeCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        autoExposeCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
        gridBagConstraints_6.gridx = 1;
        gridBagConstraints_6.gridy = 1;
        // ipady 3 makes the component at least its minimum height plus 3 pixels; every row below
        // the title uses it.
        gridBagConstraints_6.ipady = 3;
        gridBagConstraints_6.anchor = java.awt.GridBagConstraints.WEST;
        add(autoExposeCheckBox, gridBagConstraints_6);

        simulateExposureButton.setText("sim exposure");
        java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
        gridBagConstraints_5.gridx = 1;
        gridBagConstraints_5.gridy = 2;
        gridBagConstraints_5.ipady = 3;
        gridBagConstraints_5.anchor = java.awt.GridBagConstraints.WEST;
        add(simulateExposureButton, gridBagConstraints_5);

        largeImageTestButton.setText("large image");
        java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
        gridBagConstraints_7.gridx = 1;
        gridBagConstraints_7.gridy = 3;
        gridBagConstraints_7.ipady = 3;
        gridBagConstraints_7.anchor = java.awt.GridBagConstraints.WEST;
        add(largeImageTestButton, gridBagConstraints_7);

        // Joining the ButtonGroup makes selecting this radio button deselect whichever one was
        // selected before.
        buttonGroup1.add(CatTeethImages);
        CatTeethImages.setText("cat");
        CatTeethImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        CatTeethImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Cat and fullBody, unlike the other four radio buttons, get no action listener.
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.gridx = 1;
        gridBagConstraints_1.gridy = 4;
        gridBagConstraints_1.ipady = 3;
        gridBagConstraints_1.anchor = java.awt.GridBagConstraints.WEST;
        add(CatTeethImages, gridBagConstraints_1);

        buttonGroup1.add(DogTeethImages);
        DogTeethImages.setText("dog");
        DogTeethImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        DogTeethImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // The anonymous listener forwards to a private handler further down, which is empty.
        DogTeethImages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                DogTeethImagesActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 1;
        gridBagConstraints_4.gridy = 5;
        gridBagConstraints_4.ipady = 3;
        gridBagConstraints_4.anchor = java.awt.GridBagConstraints.WEST;
        add(DogTeethImages, gridBagConstraints_4);

        buttonGroup1.add(SmallAnimalImages);
        SmallAnimalImages.setText("fullBody");
        SmallAnimalImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        SmallAnimalImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 1;
        gridBagConstraints_3.gridy = 6;
        gridBagConstraints_3.ipady = 3;
        gridBagConstraints_3.anchor = java.awt.GridBagConstraints.WEST;
        add(SmallAnimalImages, gridBagConstraints_3);

        buttonGroup1.add(EquineImages);
        EquineImages.setText("equine");
        EquineImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        EquineImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        EquineImages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                EquineImagesActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.gridx = 1;
        gridBagConstraints_2.gridy = 7;
        gridBagConstraints_2.ipady = 3;
        gridBagConstraints_2.anchor = java.awt.GridBagConstraints.WEST;
        add(EquineImages, gridBagConstraints_2);

        buttonGroup1.add(PanImages);
        PanImages.setText("pan");
        PanImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        PanImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        PanImages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                PanImagesActionPerformed(evt);
            }
        });
        // Pan is added before Adult but takes row 9 while Adult takes row 8; gridy, not the order
        // of adding, sets the vertical position, so adult shows above pan.
        java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
        gridBagConstraints_9.gridx = 1;
        gridBagConstraints_9.gridy = 9;
        gridBagConstraints_9.ipady = 3;
        gridBagConstraints_9.anchor = java.awt.GridBagConstraints.WEST;
        add(PanImages, gridBagConstraints_9);

        buttonGroup1.add(AdultImages);
        AdultImages.setText("adult");
        AdultImages.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        AdultImages.setMargin(new java.awt.Insets(0, 0, 0, 0));
        AdultImages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                AdultImagesActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
        gridBagConstraints_8.gridx = 1;
        gridBagConstraints_8.gridy = 8;
        gridBagConstraints_8.ipady = 3;
        gridBagConstraints_8.anchor = java.awt.GridBagConstraints.WEST;
        add(AdultImages, gridBagConstraints_8);

    }

    /**
     * Empty handlers: clicking these buttons only changes the group's selection, which can be read
     * through the public fields' isSelected.
     */
    private void EquineImagesActionPerformed(final java.awt.event.ActionEvent evt) {
    }

    private void PanImagesActionPerformed(final java.awt.event.ActionEvent evt) {
    }

    private void AdultImagesActionPerformed(final java.awt.event.ActionEvent evt) {
    }

    private void DogTeethImagesActionPerformed(final java.awt.event.ActionEvent evt) {
    }

}
