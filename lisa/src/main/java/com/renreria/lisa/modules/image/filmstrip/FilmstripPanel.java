/*
 * Lays out a Swing filmstrip: a horizontally scrolling row of thumbnails between a "<" button and
 * a ">" button. FilmstripImpl reaches into its public fields directly. It removes both buttons,
 * fills thumbnailPanel, and moves the scroll bar of filmstripScrollPane.
 */
package com.renreria.lisa.modules.image.filmstrip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FilmstripPanel extends JPanel {
	
    
	/**
	 * These are public because FilmstripImpl removes the buttons and fills and scrolls the panes
	 * from outside this class.
	 */
	public JButton scrollLeftButton;
    public JButton scrollRightButton;
    public JPanel thumbnailPanel;
    public JScrollPane filmstripScrollPane;
    
    //basic Filmstrip object constructor...
    public FilmstripPanel() {
    	initComponents();
    }

    private void initComponents() {
        scrollLeftButton = new JButton();
        scrollRightButton = new JButton();
        filmstripScrollPane = new JScrollPane();
        thumbnailPanel = new JPanel();

        setLayout(new BorderLayout());

        scrollLeftButton.setText("<");
        scrollLeftButton.setMargin(new Insets(1, 1, 1, 1));
        scrollLeftButton.setMaximumSize(new Dimension(20, 500));
        scrollLeftButton.setMinimumSize(new Dimension(20, 20));
        scrollLeftButton.setPreferredSize(new Dimension(20, 20));
        add(scrollLeftButton, BorderLayout.WEST);

        scrollRightButton.setText(">");
        scrollRightButton.setMargin(new Insets(1, 1, 1, 1));
        scrollRightButton.setMaximumSize(new Dimension(20, 500));
        scrollRightButton.setMinimumSize(new Dimension(20, 20));
        scrollRightButton.setPreferredSize(new Dimension(20, 20));
        add(scrollRightButton, BorderLayout.EAST);

        // The strip stays a single row, so only a horizontal scroll bar is shown, and it is shown
        // even when every thumbnail fits.
        filmstripScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        filmstripScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        // Thumbnails are added with default GridBagConstraints, which put each one to the right of
        // the previous one in one row.
        thumbnailPanel.setLayout(new GridBagLayout());

        filmstripScrollPane.setViewportView(thumbnailPanel);

        add(filmstripScrollPane, BorderLayout.CENTER);

    }

}
