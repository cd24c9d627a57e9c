package com.renreria.lisa.modules.gui.preview;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.ImageWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Renders the list panels used for preview sources and targets.
 * <br><br>
 * This class is required to render cells of the preview list panels.
 *  
 */

public class PreviewListCellRenderer 
extends JPanel
implements ListCellRenderer {  

	/** Size of thumbnail icon */
    private static final int LIST_CELL_ICON_SIZE = 64;

    
    /**
     * A single renderer instance serves every list cell; these labels are overwritten on each
     * call.
     */
    private JLabel imageName;
    private JLabel imageLabel;
    private JLabel imageCaption;


    /**
     * Constructor
     */
    public PreviewListCellRenderer() {
        
    	super();

    	// The single space gives the labels a text height even before real text is set, so the
    	// first layout is not collapsed.
    	imageCaption = new JLabel(" ");
        imageName = new JLabel(" ");
        imageLabel = new JLabel();
        imageLabel.setOpaque(true);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        imageLabel.setBackground(Color.WHITE);
        // The icon is 64 pixels; the 1 pixel line plus the 1 pixel empty border add 2 on each
        // side, giving a 68 pixel box.
        int iconSize = LIST_CELL_ICON_SIZE + 4;
        imageLabel.setBorder(new CompoundBorder(new LineBorder(Color.BLACK,1),
        		new EmptyBorder(1,1,1,1)));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
 
        GroupLayout.SequentialGroup sGroup;
        
        sGroup = layout.createSequentialGroup();
        layout.setHorizontalGroup(sGroup);
  
		// Horizontally, a fixed 68 pixel icon column is followed by name and caption, which
		// stretch from 10 pixels to any width.
		sGroup.addComponent(imageLabel, iconSize,iconSize,iconSize)
        .addGroup(layout.createParallelGroup()
        		.addComponent(imageName,10,10,Integer.MAX_VALUE)
        		.addComponent(imageCaption,10,10,Integer.MAX_VALUE)
		);
		 
      
		GroupLayout.ParallelGroup pGroup;
        pGroup = layout.createParallelGroup();
        layout.setVerticalGroup(pGroup);

        // Vertically, the fixed 68 pixel icon sits centred beside the name stacked over the
        // caption.
        pGroup.addComponent(imageLabel,GroupLayout.Alignment.CENTER,iconSize,iconSize,iconSize)
 		.addGroup(
 				layout.createSequentialGroup()
 				.addComponent(imageName)
 				.addComponent(imageCaption));
        
        layout.linkSize(SwingConstants.VERTICAL,imageLabel);

        // Must be opaque, or the selection background set in adjustColors would not be painted.
        this.setOpaque(true);
    }
    
    
    /**
     * Get list cell renederer component
     * @param list the list of preview images
     * @param value the ImageWrapper of the list entry
     * @param index the selected index
     * @param isSelected the selected state of the list entry
     * @param cellHasFocus the cell has focus
     * @return the list of images component created by the getListCellRenderComponent method
     */
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
  
        // The list must hold ImageWrapper values; anything else throws ClassCastException.
        ImageWrapper mediaWrapper = (ImageWrapper)value;
        String name = "no name meta data";
        String caption = "will include a caption from meta data when available";
        
        if (name == null) {
        	name = " ";
        }
        imageName.setText(name);

        if (caption == null) {
        	caption = " ";
        }
        imageCaption.setText(caption);

        /* Generate thumbnail icon */
        try {
        	// A 64x64 thumbnail is requested for each rendered cell; a failure requests
        	// application shutdown.
        	imageLabel.setIcon(mediaWrapper.getThumbnail().getThumbnailIcon(new Dimension(LIST_CELL_ICON_SIZE,LIST_CELL_ICON_SIZE)));
        }
        catch (ApplicationException aex) {
        	Application.getUtilities().requestApplicationShutdown(
			     		  new ApplicationException("Could not get the thumbnail",aex));
        }

        /* Set colors for cell */
        if (isSelected) {
            // Only the panel and the name label take the list colours. The caption keeps its own
            // colours, and the thumbnail label keeps its white background.
            adjustColors(list.getSelectionBackground(),list.getSelectionForeground(),this,imageName);
        } else {
            adjustColors(list.getBackground(),list.getForeground(),this,imageName);
        }

        return this;
    }

    private void adjustColors(Color bg, Color fg, Component... comp) {
         for (Component cp : comp) {
                cp.setForeground(fg);
                cp.setBackground(bg);
            }
        }

        

} /* public class PreviewListCellRenderer extends JPanel implements ListCellRenderer */
