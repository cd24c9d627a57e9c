/*
 * Holds the display state for one image in a scroll pane: the media source, selection and debug
 * flags, justification, border and scale settings, and a drag-and-drop index with an optional
 * callback. The constructor binds Swing's property-based TransferHandler to the "dragAndDropIndex"
 * bean property, so a completed drop reaches setDragAndDropIndex, which stores the index and then
 * runs the handler. Setting a new media source triggers a repaint; the other setters only store
 * their values.
 */
package com.renreria.lisa.modules.image;

import com.renreria.lisa.modules.debugger.Debug;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBilinear;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

public class ImageScrollPane extends JScrollPane
{
   private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

   /**
    * These constants are the values meant for the justification fields; the setters do not check
    * that a value is one of them.
    */
   public static final int NORTH = 1;
   public static final int SOUTH = 2;
   public static final int EAST = 3;
   public static final int WEST = 4;
   public static final int CENTER = 5;

   private static final Color BORDER_COLOR = Color.BLUE;

   public static final Color CHECKMARK_FILL_COLOR = Color.GREEN;
   public static final Color CHECKMARK_OUTLINE_COLOR = Color.BLACK;

   /**
    * Bilinear interpolation with 8 bits of subsample precision, shared by all instances.
    */
   private static final Interpolation INTERPOLATION = new InterpolationBilinear(8);

   private int previousWidth = 0;
   private int previousHeight = 0;

   private MediaSourceWrapper mediaSourceWrapper;
   private BufferedImage bufferedImage = null;
   private boolean selected;
   private boolean debug;

   /**
    * Both justifications default to CENTER until a setter changes them.
    */
   private int horizonalJustification = CENTER;
   private int verticalJustification = CENTER;

   private boolean drawOutsideBorder = true;



   /**
    * Stays null until the first drop, or until a caller sets it directly.
    */
   private Integer dragAndDropIndex;
   /**
    * Optional callback; while it is null, a drop only records the index.
    */
   private Runnable dragAndDropHandler = null;


   private boolean useThumbnailInsteadOfFullImage = false;

   private float scaleValue = 1.0f;

   private ImageDisplayPanel displayPanel;

   public ImageScrollPane()
   {
      // The transfer handler reads and writes the named property through getDragAndDropIndex and
      // setDragAndDropIndex, so those accessors must keep their names and the Integer type.
      this.setTransferHandler(new TransferHandler("dragAndDropIndex"));
   }


   public MediaSourceWrapper getMediaSourceWrapper()
   {
      return mediaSourceWrapper;

   }


   public void setMediaSourceWrapper(final MediaSourceWrapper mediaSourceWrapper)
   {
      this.mediaSourceWrapper = mediaSourceWrapper;
      Debug.write("ImageDisplay Panel - setMediaSourceWrapper called, now calling repaint...");
      // Repaint so the component redraws with the new source.
      this.repaint();
   }


   public boolean isSelected()
   {
      return selected;
   }


   public void setSelected(final boolean selected)
   {
      this.selected = selected;
   }


   public boolean isDebug()
   {
      return debug;
   }


   public void setDebug(final boolean debug)
   {
      this.debug = debug;
   }


   public int getHorizonalJustification()
   {
      return horizonalJustification;
   }


   public void setHorizonalJustification(final int horizonalJustification)
   {
      this.horizonalJustification = horizonalJustification;
   }


   public int getVerticalJustification()
   {
      return verticalJustification;
   }


   public void setVerticalJustification(final int verticalJustification)
   {
      this.verticalJustification = verticalJustification;
   }


   public boolean isDrawOutsideBorder()
   {
      return drawOutsideBorder;
   }


   public void setDrawOutsideBorder(final boolean drawOutsideBorder)
   {
      this.drawOutsideBorder = drawOutsideBorder;
   }


   public void setDragAndDropIndex(final Integer dragAndDropIndex)
   {

      // set through the TransferHandler property once a drag and drop has finished
      this.dragAndDropIndex = dragAndDropIndex;
      System.out.println("Drag and drop for ImageDisplayPanel triggered, index = " + dragAndDropIndex);
      // The handler runs on the same thread after the index is stored, so it can read
      // getDragAndDropIndex to get the new value.
      if (dragAndDropHandler != null)
      {
         dragAndDropHandler.run();
      }
   }


   public Integer getDragAndDropIndex()
   {
      return dragAndDropIndex;
   }


   public Runnable getDragAndDropHandler()
   {
      return dragAndDropHandler;
   }


   public void setDragAndDropHandler(final Runnable dragAndDropHandler)
   {
      this.dragAndDropHandler = dragAndDropHandler;
   }


   public void useThumbnailInsteadOfFullImage(final boolean trueForThumbnailFalseForFullImage)
   {
      this.useThumbnailInsteadOfFullImage = trueForThumbnailFalseForFullImage;
   }


   /**
    * Any float is accepted, including zero or negative; the default is 1.0.
    */
   public void setScaleValue(final float scale)
   {
      this.scaleValue = scale;
   }


   public float getScaleValue()
   {
      return this.scaleValue;
   }


   public void setDisplayPanel(final ImageDisplayPanel imagePanel)
   {
      this.displayPanel = imagePanel;
   }


   public ImageDisplayPanel getDisplayPanel()
   {
      return this.displayPanel;
   }
}
