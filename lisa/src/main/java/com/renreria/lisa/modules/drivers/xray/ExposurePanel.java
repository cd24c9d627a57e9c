/*
 * Builds a fixed Swing form with a heading row followed by ten labelled inputs, six text fields
 * and four combo boxes, arranged by GridBagLayout into a label column and a stretchable input
 * column. The constructor runs initComponents once. That method creates every component, sets the
 * panel's size hints and adds each component with its own fresh constraints. Nothing here attaches
 * listeners, items or starting text, so filling and reading the controls happens through the
 * public fields.
 */
package com.renreria.lisa.modules.drivers.xray;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * EXPOSURE PANEL
 *
 */

public class ExposurePanel extends JPanel
{
	/**
	 * Every component is public and is non-null once the constructor returns. Each label except
	 * topLabel sits in the same row as the control it names.
	 */
	public JLabel 				bodyPartLabel;
	public JComboBox			bodyPartComboBox;
	public JLabel 				exposureLabel;
    public JTextField 			exposureTextField;
    public JComboBox			imageLateralityComboBox;
    public JLabel 				imageLateralityLabel;
    public JComboBox			lateralityComboBox;
    public JLabel 				lateralityLabel;
    public JLabel 				masExposureLabel;
    public JTextField 			masExposureTextField;
    public JComboBox			patientOrientationComboBox;
    public JLabel 				patientOrientationLabel;
    public JLabel 				projectionLabel;
    public JTextField 			projectionTextField;
    public JLabel 				sidLabel;
    public JTextField 			sidTextField;
    public JLabel 				timeLabel;
    public JTextField 			timeTextField;
    public JLabel 				topLabel;
    public JLabel 				voltsLabel;
    public JTextField 			voltsTextField;

    /** Creates new form ExposurePanel */
    public ExposurePanel()
    {
        // Until this call returns, every component field is still null.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // All components are created before any layout work, so creation order has no effect on
        // where they appear; only the constraints used in add do.
        topLabel = new JLabel();
        voltsLabel = new JLabel();
        voltsTextField = new JTextField();
        exposureLabel = new JLabel();
        exposureTextField = new JTextField();
        timeLabel = new JLabel();
        timeTextField = new JTextField();
        masExposureLabel = new JLabel();
        masExposureTextField = new JTextField();
        sidLabel = new JLabel();
        sidTextField = new JTextField();
        imageLateralityLabel = new JLabel();
        imageLateralityComboBox = new JComboBox<>();
        patientOrientationLabel = new JLabel();
        patientOrientationComboBox = new JComboBox<>();
        projectionLabel = new JLabel();
        projectionTextField = new JTextField();
        lateralityLabel = new JLabel();
        lateralityComboBox = new JComboBox<>();
        bodyPartLabel = new JLabel();
        bodyPartComboBox = new JComboBox<>();

        // Size hints for this panel in its parent: the width may shrink from 132 to 127 pixels,
        // while the height stays at 300 in both.
        setMinimumSize(new java.awt.Dimension(127, 300));
        setPreferredSize(new java.awt.Dimension(132, 300));
        setLayout(new GridBagLayout());

        topLabel.setText("top label");
        // Each add below gets a new GridBagConstraints, so no setting leaks from one component to
        // the next. gridwidth REMAINDER makes this heading fill row 0 by itself and ends that row.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(topLabel, gridBagConstraints);

        // gridx and gridy are left RELATIVE, so after a REMAINDER component this label starts the
        // next row (row 1) in column 0. LINE_END pushes it against the input column.
        voltsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        voltsLabel.setText("volts");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(voltsLabel, gridBagConstraints);

        // REMAINDER closes the row, and weightx 1.0 gives this column all spare width because no
        // label carries weight. The left inset is 0 because the label's right inset of 5 already
        // separates the two.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // Only this first input row keeps a top inset of 5. Later rows use 0, so the gap between
        // rows comes from the bottom inset of 5 alone instead of 5 + 5.
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        add(voltsTextField, gridBagConstraints);

        // The same relative pattern puts exposure on row 2, time on row 3, mas exposure on row 4
        // and sid on row 5.
        exposureLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        exposureLabel.setText("exposure");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(exposureLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(exposureTextField, gridBagConstraints);

        // Row 3 by relative placement; moving this block moves the row.
        timeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        timeLabel.setText("time");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(timeLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(timeTextField, gridBagConstraints);

        // Row 4 by relative placement.
        masExposureLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        masExposureLabel.setText("mas exposure");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(masExposureLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(masExposureTextField, gridBagConstraints);

        // Row 5, the last relatively placed row; the explicit rows below begin at 6 right after
        // it.
        sidLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        sidLabel.setText("sid");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(sidLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(sidTextField, gridBagConstraints);

        // From here on, cells are set explicitly, so the add order (8, 7, 6, 9, 10) does not
        // affect the display order, which runs projection, patient orientation, image lat,
        // laterality, body part. If another relative row is added above, it lands on row 6 and
        // overlaps projection unless these gridy values are shifted by hand.
        imageLateralityLabel.setText("image lat");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(imageLateralityLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // Starting at column 1 with REMAINDER spans from the input column to the end of the row,
        // matching the relatively placed fields above.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(imageLateralityComboBox, gridBagConstraints);

        // Row 7 puts this pair above image lat even though image lat was added first.
        patientOrientationLabel.setText("patient orientation");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(patientOrientationLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(patientOrientationComboBox, gridBagConstraints);

        // Row 6 follows sid directly.
        projectionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        projectionLabel.setText("projection");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(projectionLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(projectionTextField, gridBagConstraints);

        // Row 9.
        lateralityLabel.setText("laterality");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(lateralityLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(lateralityComboBox, gridBagConstraints);

        // Row 10 is the bottom row; only the 5-pixel bottom inset sits below it.
        bodyPartLabel.setText("body part");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(bodyPartLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        add(bodyPartComboBox, gridBagConstraints);
    }
}
