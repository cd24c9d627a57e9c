package com.renreria.lisa.modules.gui.preferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * One instance paints every cell. getListCellRendererComponent reconfigures and returns this same
 * panel, so each call must reset everything it shows.
 */
public class PreferenceListCellRenderer extends JPanel implements ListCellRenderer
{
	/**
    * The size of the ListCell icons.
    */
   private static final int LIST_CELL_ICON_SIZE = 64;

   /**
    * The image component.
    */
   private JLabel imageLabel;

   /**
    * The image name component.
    */
   private JLabel imageName = new JLabel(" ");

   
   /**
    * Initializes the ListCellRenderer.
    */
   public PreferenceListCellRenderer()
   {
      super();
      
      imageName.setAlignmentX(CENTER_ALIGNMENT);

      // 74 pixels, which is 10 more than the longest side of the scaled icon, so the icon never
      // fills the label.
      int size = LIST_CELL_ICON_SIZE + 10;

      this.imageLabel = new JLabel();
      this.imageLabel.setOpaque(true);
      this.imageLabel.setAlignmentX(CENTER_ALIGNMENT);
      this.imageLabel.setBackground(Color.WHITE);
      this.imageLabel.setMinimumSize(new Dimension(size, size));
      this.imageLabel.setPreferredSize(new Dimension(size, size));
      
      this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
      this.add(Box.createVerticalStrut(5));
      this.add(imageLabel);
      this.add(imageName);
      this.add(Box.createVerticalStrut(5));
      
      setOpaque(true);
   }
   /* (non-Javadoc)
    * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
    */
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
   {
      // The list must hold only PreferenceSet objects, or this throws ClassCastException.
      PreferenceSet set = (PreferenceSet)value;
      
      String iconLabel = set.getIconLabel();
      // The placeholder makes a set without an icon label still show text under its icon.
      if( iconLabel == null ){
    	  iconLabel = "put a name here";
      }

      this.imageName.setText(iconLabel);
      // The icon is rescaled on every paint.
      this.imageLabel.setIcon(this.getImageIcon(set.getIcon(), LIST_CELL_ICON_SIZE));
      this.imageLabel.setToolTipText(set.getToolTipText());

      if (isSelected)
      {
    	  adjustColors(list.getSelectionBackground(), list.getSelectionForeground(), this, imageName, imageLabel);
      }
      else
      {
         adjustColors(list.getBackground(), list.getForeground(), this, imageName, imageLabel);
      }

      return this;
   }




   /**
    * Sets the foreground color and background color for this renderer and its labels.
    *
    * @param background the background color
    * @param foreground the foreground color
    */
   public void setColors(Color background, Color foreground)
   {
      adjustColors(background, foreground, this, this.imageName, this.imageLabel);
   }


   /**
    * Sets the foreground color and background color for a list of components.
    *
    * @param background the background color
    * @param foreground the foreground color
    * @param components a list of components
    */
   private void adjustColors(Color background, Color foreground, Component ... components)
   {
      for (Component component : components)
      {
         component.setForeground(foreground);
         component.setBackground(background);
      }
   }


   /**
    * Returns a scaled image icon.
    *
    * @param icon
    *           the icon to scale
    * @param size
    *           the size of the new ImageIcon
    * @return a scaled image icon
    */
   private Icon getImageIcon(Icon icon, int size)
   {
	  // The icon must be non-null with a positive width and height, because BufferedImage rejects
	  // a zero dimension. It is first painted at its own size onto a transparent image.
	  BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = (Graphics2D)image.getGraphics();    
      
      RenderingHints hints = new RenderingHints(null);
      hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      g.setRenderingHints(hints);
      g.setColor(new Color(0,0,0,0));
      g.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
      icon.paintIcon(null, g, 0,0);
      
      
      int imHeight = image.getHeight();
	  int imWidth = image.getWidth();
      
      
      

	  int width = size;
	  int height = size;
	  // Keeps the aspect ratio and makes the longer side equal to size, scaling up or down. With
	  // size 64, a 128x64 icon becomes 64x32, a 20x40 icon becomes 32x64, and a square icon
	  // becomes 64x64.
	  if (imHeight > imWidth)
	  {
	    // Height will be the constrained dimension
	    width = (int)((float)height / (float)imHeight * (float)imWidth);
	  }
	  else if (imWidth > imHeight)
	  {
	    // Width will be the constrained dimension
	    height = (int)((float)width / (float)imWidth * (float)imHeight);
	  }
      
      
      
      BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	  Graphics2D gn = (Graphics2D)resizedImage.getGraphics();    
      
	  
	  
	  gn.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
              RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	  gn.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
	  
	  gn.setColor(new Color(0,0,0,0));
	  gn.fillRect(0, 0, width, height);
      
      // Drawing into the target rectangle is what does the scaling.
      gn.drawImage(image, 0,0,width,height, null);  
      
      return new ImageIcon(resizedImage);

   }


}
