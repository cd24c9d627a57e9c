package com.renreria.lisa.core;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * @Description: This class displays the company logo during application startup. The program is aware of changes in logo size
 * @files: EVASoft32.png
 */
public class ApplicationLogoFrame extends JFrame {

	/**
	 * The frame constructor.
	 */
	public ApplicationLogoFrame() {
		initComponents();
	}

	/**
	 * Notes: bar size, position, and content may be
	 * changed. and will follow new frame size
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {//GEN-BEGIN:initComponents
		// Declare Swing components
		logoProgressBar = new JProgressBar();
		logoLabel = new JLabel();

		// Setup frame properties
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Not focusable, so the splash never takes keyboard focus from other windows.
		this.setFocusableWindowState(false);
		this.setName("ApplicationLogoFrame");
		this.setResizable(false);
		// Must run before the frame becomes displayable, which is why it stays in the constructor.
		this.setUndecorated(true);
		this.getContentPane().setLayout(new GridBagLayout());
		logoProgressBar.setForeground(new Color(0, 51, 204));
		GridBagConstraints gridBagConstraints = null;
		// Place the dark blue progress bar below the logo, filling the
		// width of the frame
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;

		this.getContentPane().add(logoProgressBar, gridBagConstraints);

		// Add the logo to the frame
		logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/renreria/lisa/core/EVASoft32.png")));

		this.getContentPane().add(logoLabel, new GridBagConstraints());

		// Center the frame in the screen
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		final int HEIGHT = 592;
		final int WIDTH = 722;
		// Centred for 722x592, e.g. on 1920x1080 the corner is at (599, 244); a later setSize
		// keeps this corner, so other sizes are not re-centred.
		this.setBounds((dim.width - WIDTH) / 2, (dim.height - HEIGHT) / 2,
				WIDTH, HEIGHT);
	}//GEN-END:initComponents

	/**
	 * Defines the components to display the logo and progress bar
	 */
	public JLabel logoLabel;
	/**
	 * Public so Application can set the icon, the sizes and the progress directly.
	 */
	public JProgressBar logoProgressBar;
}
