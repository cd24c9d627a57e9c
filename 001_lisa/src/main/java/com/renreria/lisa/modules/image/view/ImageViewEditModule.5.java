package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Presents the user's view of the image that has been requested.
 * 
 */
public class ImageViewEditModule extends Module implements View, 
                                                           MouseListener, MouseMotionListener, MouseWheelListener, 
                                                           OperatorListener, 
                                                           PreferenceListener,
                                                           MediaSink,  MediaSource, 
                                                           InvokerListener,
                                                           ThumbnailClickedListener,
                                                           PatientListener,
                                                           PropertiesListener
{
   // Basic services needed 
   private DebuggerService bug;
   private ResourceBundle myBundle;
   private IconGeneratorService iconService;
   
   // Class data
   private JScrollPane selectedScrollPane;
   /**
    * Many methods dereference this panel. Only calculateFitZoomLevel and
    * calculateOneToOneZoomLevel check it for null.
    */
   private ImageViewEditPanel ourPanel = null; // The panel we present GUI to the user
   private ImageWrapper currentImage = null;   // The currently selected image
   /**
    * While true, the status line shows a prompt to select an image instead of the built message.
    */
   public boolean currentlyViewingInitialImage = true;
   private int originalImageWidth;
   private int originalImageHeight;
   
   /**
    * Index of the combo entry that zoomToRegion overwrites with each computed zoom.
    */
   int customZoomIndex;
   /**
    * Index of the combo entry used whenever actual size zoom cannot be applied.
    */
   int zoomFitIndex;
   
   // The custom viewer displays to the user
   private MyDisplayJAI panelWrappedImage;

   // *************** ZOOM
   
   // This struct will hold zoom information
   private class ZoomInfo
   {
      public String zoomLabel;
      /**
       * The constructor sets zoomValue and actualZoomValue to the same value, and only zoomValue
       * is changed by the zoom code here.
       */
      public Float  zoomValue = 1.0f;
      public Float  actualZoomValue = 1.0f;
      public boolean actualSizeFlag = false;
      public boolean zoomToFitFlag = false;
      public boolean customFlag = false;
      
      public ZoomInfo(String zoomLabel, 
                      Float zoomValue,
                      boolean actualSizeFlag, 
                      boolean zoomToFitFlag, 
                      boolean customFlag)
      {
         this.zoomLabel = zoomLabel;
         this.zoomValue = zoomValue;
         this.actualZoomValue = zoomValue;
         this.actualSizeFlag = actualSizeFlag;
         this.zoomToFitFlag = zoomToFitFlag;
         this.customFlag = customFlag;
      }
      
      public String toString()
      {
         return zoomLabel;
      }
   }
   
   private ZoomInfo currentZoomLevel = null;
   private boolean rubberBandZoomMode = false;
   /**
    * Millimeters per screen pixel, used as the divisor in calculateOneToOneZoomLevel.
    */
   private double mmPerPixelScreen = 0.300;  // screen calibration default
   
   // ************** Magnifying glass
   private Magnifier ourMag = null;
   
   // ************** Spot light
   private Spotlight ourSpotLight = null;

   // The message currently showing on the status line.
   // This has been separated to allow the other parts of the
   // status message to change independently.
   private String mainStatusMessage = "";
   
   // ************** Current Calibration Point set
   // Operators and Tools may place markers on the image.   
   List<ViewMarker> viewMarkers = null;
   
   // if the currently selected operator or tool uses a region, these values
   // will represent the location of the region (in original image coordinates)
   private int regionTop;
   private int regionBottom;
   private int regionLeft;
   private int regionRight;
   /**
    * True only while the selected operator or tool has an edit rectangle displayed.
    */
   private boolean enableRegionEdit = false;
   
   
   // Marker and region information is related to it's Operator
   private Operator currentMarkersAndRegionOperator = null;
   
   // ************** Selected Operator
   private OperatorPanel selectedOperatorPanel = null;
 
   // ************** Selected Analysis Tool
   private Treatment currentlySelectedAnalysisTool = null;
   
   

   
   /**
    * An image has changed.  We need to determine if the zoom level
    * needs adjustment or anything else (like markers) need cleared.
    */
   private void eventImageSizeHasChanged() throws ApplicationException 
   {
      // Overlays are removed because their contents and placement belong to the previous image
      // size.
      if (isMagnifierActive()) 
      {
         clearMagnifier();
      }
      if (isSpotlightActive()) 
      {
         clearSpotlight();
      }
            
      // if the zoom is currently set to fit, we need to recalculate zoom level on a new image.
      assert (currentZoomLevel != null);
      // The fit value depends on the viewport size after the window and scrollbars have settled,
      // so it is computed later on the event thread rather than here.
      if (currentZoomLevel.zoomToFitFlag) 
      {
         // recalculate zoom level.  Use a new thread because this call may
         // be due to a resize.  We will want to give the window the chance
         // to resize and deal with the scrollbars before calculating the
         // zoom level that we need.
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               try 
               {
                  assert (currentZoomLevel != null);
                  // Checked again because the user may pick another zoom entry before this
                  // deferred task runs; without the check a fit would overwrite that choice.
                  if ( currentZoomLevel.zoomToFitFlag )
                  {
                     currentZoomLevel.zoomValue = calculateFitZoomLevel();
                     setZoomLevel(currentZoomLevel, true);
                  }
               } 
               catch (ApplicationException e) 
               {
                  // An exception cannot leave the Runnable, so a failure here ends the application
                  // instead of being reported to the caller.
                  Application.getInstance().requestApplicationShutdown(e);                  
               }                 
            }
         });
      }
      
   }
   
   /**
    * Determines the amount of the image that the user can see in the viewport
    * on the JScrollpane on the JScrollpanel.
    * 
    * This routine accepts x, y location (in viewport coordinates) 
    * and clips it so that it is inside the visible portion of the image.
    * This routine is to handle the case were the original image is smaller
    * than the viewport.  It does not return values that extend past the
    * outside edge of the image.
    * 
    * @param x Coordinate on viewport
    * @param y Coordinate on viewport
    * @return Point Coordinate clipped to the image bounds
    */
   private Point clip2Viewport(int x, int y)
   {
      Point viewPos = selectedScrollPane.getViewport().getViewPosition();

      // Return point must be inside the original image
      
      // if x or y is smaller than the start, use the start values
      if ( x < viewPos.x )
         x = viewPos.x;
      if ( y < viewPos.y )
         y = viewPos.y;
      
      // determine how much of the image is inside this view then adjust
      // to draw only the part that is there.
      int stopX = panelWrappedImage.getSource().getWidth()  - viewPos.x;
      int stopY = panelWrappedImage.getSource().getHeight() - viewPos.y;
      int vpWidth  = selectedScrollPane.getViewport().getWidth();
      int vpHeight = selectedScrollPane.getViewport().getHeight();
      if ( stopX > vpWidth )  stopX = vpWidth;
      if ( stopY > vpHeight ) stopY = vpHeight;
      
      if ( x > (viewPos.x + stopX) )
         x = viewPos.x + stopX;
      if ( y > (viewPos.y + stopY) )
         y = viewPos.y + stopY;
      
      return new Point(x, y);
   }
   
   /**
    * Automatically calculate the zoom level to fit the original image to the viewport.
    * <p>
    * The aspect ratios of the image and the viewport decide whether the
    * viewport height or the viewport width is the limiting factor.
    * 
    * @return float the zoom level to display the image to fill the viewport.
    * @throws ApplicationException
    */
   private float calculateFitZoomLevel() throws ApplicationException
   {  
      // Unlike calculateOneToOneZoomLevel, a missing panel or image is logged and 1.0 is returned
      // instead of throwing.
      if ( ourPanel == null )
      {
         bug.logMessage(this, "Error 170: calculate zoom fit value called while the GUI is not currently displayed.");
         return 1.0f;         
      }
      if ( currentImage == null )
      {
         bug.logMessage(this, "Error 172: There is no currently selected image.  Can not compute zoom fit value.");
         return 1.0f;         
      }

      Rectangle theViewportRect = selectedScrollPane.getViewport().getVisibleRect();
      
      float screenAspectRatio = (float)(theViewportRect.height)/(float)(theViewportRect.width);
      float imageAspectRatio = (float)originalImageHeight/(float)originalImageWidth;
      float zoomFitValue;
      
      // Worked example: a viewport of 800x600 has ratio 0.75 and an image of 1000x1000 has ratio
      // 1.0. Height is the limit, so the zoom is 600/1000 = 0.6. Float division means a zero-width
      // viewport or image yields Infinity or NaN, not an exception.
      if (imageAspectRatio > screenAspectRatio)
      {  
         // Viewport height will be the limiting factor.
         zoomFitValue = (float)(theViewportRect.height)/(float)originalImageHeight;
      }
      else
      {
         // Image width will be the limiting factor. 
         zoomFitValue = (float)theViewportRect.width/(float)originalImageWidth;
      }

      return zoomFitValue;
   }
   
   /**
    * Automatically calculate the zoom level to allow the scanned image to be
    * displayed at its real size on screen.
    * Use the following idea.
    *    1 image pixel = n original pixels
    *    1 screen pixel = mmPerPixelScreen millimeters on the screen
    *    n * mmPerPixelImage = mmPerPixelScreen
    *    n = mmPerPixelScreen/mmPerPixelImage
    *    
    * @return float the actual size zoom level, or -1 if the image is not calibrated.
    * @throws ApplicationException
    */
   private float calculateOneToOneZoomLevel() throws ApplicationException
   {
      if ( ourPanel == null )
      {
         throw new ApplicationException("Error 170: calculate zoom to actual size value called while the GUI is not currently displayed.");      
      }
      if ( currentImage == null )
      {
         throw new ApplicationException("Error 172: There is no currently selected image.  Can not compute zoom value.");       
      }

      // Find the calibration treatment (if there is one.)
      // Search back up the stack until we hit the original image
      Treatment finalTreatment = currentImage.getTreatmentStack().getFinalTreatment();
      PhysicalCalibrationTreatment calibrationTreatment = null;
      boolean searching = true;
      Operator pipelineOperator = finalTreatment;
      while (searching)
      {
         // The walk starts at the source of the final treatment, so the final treatment itself is
         // never tested for calibration. It stops at the first calibration treatment found, even
         // if that one is disabled.
         pipelineOperator = pipelineOperator.getSourceOperator(); 
         if(pipelineOperator == null )
            searching = false;
         else if ( pipelineOperator instanceof PhysicalCalibrationTreatment )
         {
            // We found calibration
            calibrationTreatment = (PhysicalCalibrationTreatment) pipelineOperator;
            searching = false;
            // A disabled calibration counts as no calibration; earlier calibration treatments
            // further up the stack are not consulted.
            if ( ! calibrationTreatment.isEnabled() )
               calibrationTreatment = null;
         }
      }
      
      // Check if this image is not calibrated
      if ( calibrationTreatment == null )
      {
         return -1.0f;  // Invalid Zoom level
      }
      
      // Calculate the distance between points in mm
      // This gives a pixel to mm value for the image.
      // If the image has been resized, the distance between points 
      // on the screen should reflect this also.
      Point point1 = calibrationTreatment.getOriginalPoint1(); 
      Point point2 = calibrationTreatment.getOriginalPoint2(); 
      
      // The calibration points are mapped through the whole pipeline, so a resize treatment
      // changes the pixel distance. For example, halving the image halves the distance and doubles
      // mm per pixel.
      Point point1a = finalTreatment.convertFromOriginal(point1); 
      Point point2a = finalTreatment.convertFromOriginal(point2);
      
      double distInImagePixels = Math.sqrt((point1a.x-point2a.x)*(point1a.x-point2a.x) +
                                 (point1a.y-point2a.y)*(point1a.y-point2a.y));
     
      // Worked example: 50 mm between points 250 pixels apart gives 0.2 mm per pixel. With 0.3 mm
      // per screen pixel the zoom is 0.2/0.3 = 0.667, so 250 pixels show as 167 screen pixels, or
      // 50 mm. Coincident points make the distance zero and the result infinite or NaN.
      double mmPerPixelImage = calibrationTreatment.getDistance()/distInImagePixels; 
      
      bug.logMessage(this, "mmPerPixelImage = " + mmPerPixelImage);
      bug.logMessage(this, "mmPerPixelScreen = " + mmPerPixelScreen);
      
      
      float actualZoom = (float)(mmPerPixelImage/mmPerPixelScreen);
      
      return actualZoom;
   }   

    
   /**
    * Change the zoom level of the image by the indicated fraction.
    * 
    * @param fraction        between 0.0 and 1.0 that indicates % to zoom in or out
    * @param zoomOutFlag    true if it should zoom out false to zoom in.
    * 
    */
   private void zoomInOut(float fraction, boolean zoomOutFlag)
   {  
      // get the corners and size of currently viewed image.
      Rectangle viewableRegion = selectedScrollPane.getViewport().getViewRect();
      
      // Dividing by the zoom converts the visible rectangle to original image coordinates. For
      // example, at zoom 2.0 a view x of 200 and width of 800 become 100 and 400, with the center
      // at 300.
      float regionX      = viewableRegion.x / currentZoomLevel.zoomValue;
      float regionY      = viewableRegion.y / currentZoomLevel.zoomValue;
      float regionWidth  = viewableRegion.width / currentZoomLevel.zoomValue;
      float regionHeight = viewableRegion.height / currentZoomLevel.zoomValue;
      
      float centerX = regionX + regionWidth/2.0f;
      float centerY = regionY + regionHeight/2.0f;
      
      float negativeOne = 1.0f;
      if ( zoomOutFlag )
         negativeOne = -1.0f;
      
      // With fraction 0.25 a 400 wide region becomes 500 when the flag is false and 300 when it is
      // true, centered on the same point. A larger region gives a smaller zoom in zoomToRegion.
      float newWidth  = (regionWidth  + negativeOne * (fraction*regionWidth));
      float newHeight = (regionHeight + negativeOne * (fraction*regionHeight));
 
      zoomToRegion( new Rectangle( 
            Math.round(centerX-newWidth/2.0f),
            Math.round(centerY-newHeight/2.0f), 
            Math.round(newWidth), 
            Math.round(newHeight) 
             ));
   }
   
   /**
    * Zoom the image to its actual physical size, using the calibration treatment
    * of the current image.  If the image is not calibrated, or the required zoom
    * is out of range, the user is warned and the zoom is set to fit.
    */
   private void zoomToActualSize(ZoomInfo saveCustomZoomLevel) throws ApplicationException
   {
      float oneToOneZoomLevel = calculateOneToOneZoomLevel();

      // if image is not calibrated, warn user then set to fit
      if ( !(oneToOneZoomLevel > 0) )
      {
         saveCustomZoomLevel.zoomValue = calculateFitZoomLevel();
         // Warn user the image is not calibrated 
         JOptionPane.showMessageDialog(ourPanel.zoomComboBox, 
               myBundle.getString("image.zoom.not.calibrated.warning.message"),
                      myBundle.getString("image.zoom.actual.size.warning.title"),
               JOptionPane.WARNING_MESSAGE );
         ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);         
         // From here saveCustomZoomLevel refers to the fit entry held by the combo box, not to the
         // object passed in.
         saveCustomZoomLevel = (ZoomInfo)ourPanel.zoomComboBox.getItemAt(zoomFitIndex);
      }
      else
      {
         // if the required actual zoom is less than 10% or more than 600% warn the user 
         if ( oneToOneZoomLevel < 0.1f || oneToOneZoomLevel > 6.0f)
         {
            // Warn user image too small or too large 
            JOptionPane.showMessageDialog(ourPanel.zoomComboBox, 
                  myBundle.getString("image.zoom.actual.size.warning.message"),
                         myBundle.getString("image.zoom.actual.size.warning.title"),
                  JOptionPane.WARNING_MESSAGE );            
             ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);         
             // In this branch the passed object is left unchanged and the fit entry's stored
             // zoomValue is what gets applied.
             saveCustomZoomLevel = (ZoomInfo)ourPanel.zoomComboBox.getItemAt(zoomFitIndex);
         }
         else // if no error, set zoom level to one to one
            saveCustomZoomLevel.zoomValue = oneToOneZoomLevel;
      }
      
      // Note saveCustomZoomLevel.zoomValue  must be set correctly above:      
      setZoomLevel(saveCustomZoomLevel, true);   
   }

   /*
    * Zoom using a rubber band.  Center the indicated region in the view once zoom is complete.
    */
   private void zoomToRegion(Rectangle region)
   {
      bug.logMessage(this, "Input region to zoom: " + region.toString());

      // Given the region to zoom to and the view components determine how much zoom is needed.
      
      // get the size of the current viewport
      Rectangle theViewportRect = selectedScrollPane.getViewport().getVisibleRect();
      
      float screenAspectRatio = (float)(theViewportRect.height)/(float)(theViewportRect.width);
      float regionAspectRatio = (float)region.height/(float)region.width;
      float zoomFactor;
      
      // Worked example: a viewport of 800x600 has ratio 0.75 and a region of 400x200 has ratio
      // 0.5. Width is the limit, so the factor is 800/400 = 2.0.
      if ( regionAspectRatio > screenAspectRatio )
      {
         // region height is the limiting factor.
         zoomFactor = (float)theViewportRect.height/(float)region.height; 
      }
      else
      {
         // region width is the limiting factor.
         zoomFactor = (float)theViewportRect.width/(float)region.width; 
      }
      
      // If the zoom level is too close, limit
      // If the zoom is too far out, limit
      int zoomedRegionHeight;
      int zoomedRegionWidth;
      int zoomUlxPosition;
      int zoomUlyPosition;
      
      // The zoom is kept within 0.1 to 6.0, the same range zoomToActualSize accepts.
      if ( zoomFactor > 6.0f )
      {
         bug.logMessage(this, "zoom to large, clipping...");
         
         // using the 6.0 zoom, determine the selected region
         zoomedRegionHeight = Math.round( region.width * zoomFactor / 6.0f);
         // When the factor exceeds 6.0, the region is rebuilt around the same center so that 6.0
         // covers the viewport.
         zoomedRegionWidth = Math.round( region.height * zoomFactor / 6.0f);
         // Center the adjusted value on the same point the first was zoomed in on.
         zoomUlxPosition = (int)Math.round(region.x+region.width/2.0-zoomedRegionHeight/2.0);
         zoomUlyPosition = (int)Math.round(region.y+region.height/2.0-zoomedRegionWidth/2.0);
         
         region = new Rectangle(zoomUlxPosition, zoomUlyPosition, zoomedRegionWidth, zoomedRegionHeight);
         bug.logMessage(this, "adjusted region: " + region.toString());
         zoomFactor = 6.0f;  // limit the zoom to 600%
      }
      if ( zoomFactor < 0.1f )
      {
         bug.logMessage(this, "zoom to small, clipping...");
         // using the 0.1 zoom, determine the selected region
         zoomedRegionHeight = Math.round( region.width * zoomFactor / 0.1f);
         zoomedRegionWidth = Math.round( region.height * zoomFactor / 0.1f);
         // Center the adjusted value on the same point the first was zoomed in on.
         zoomUlxPosition = (int)Math.round(region.x+region.width/2.0-zoomedRegionHeight/2.0);
         zoomUlyPosition = (int)Math.round(region.y+region.height/2.0-zoomedRegionWidth/2.0);
         region = new Rectangle(zoomUlxPosition, zoomUlyPosition, zoomedRegionWidth, zoomedRegionHeight);
         zoomFactor = 0.1f;  // limit the zoom to 10%
      }
      
      // The region is in original image coordinates, so scaling by the final factor gives the view
      // position in the newly scaled image. For example, x = 150 at zoom 2.0 gives 300.
      zoomUlxPosition = Math.round(region.x * zoomFactor);
      zoomUlyPosition = Math.round(region.y * zoomFactor);

      bug.logMessage(this, "ul position = " + zoomUlxPosition + ", " + zoomUlyPosition);
      
      ZoomInfo zoomInfo = (ZoomInfo)ourPanel.zoomComboBox.getItemAt( customZoomIndex );
      // The custom combo entry is reused and its value overwritten, so it always holds the most
      // recent region zoom.
      zoomInfo.zoomValue = zoomFactor;
      ourPanel.zoomComboBox.setSelectedIndex( customZoomIndex );

      try
      {
         setZoomLevel(zoomInfo, true);
         // Move viewport
         selectedScrollPane.getViewport().setViewPosition(new Point(zoomUlxPosition, zoomUlyPosition));
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }
      
   }
   
   /**
    * Given a point inside the viewport, calculate the
    * corresponding point on the currently displayed image (scalled)
    * not the original image.
    * 
    * @param point
    * @return Point
    */
   private Point view2scalled(Point point)
   {
      Point vpos = selectedScrollPane.getViewport().getViewPosition();
      int x = point.x + vpos.x;
      int y = point.y + vpos.y;
      return new Point(x, y);
   }

   /**
    * Given a point inside the viewport, calculate the
    * corresponding point on the original image.
    * 
    * @param point
    * @return Point
    */
   private Point view2original(Point point)
   {
      Point p = view2scalled(point);
      // Worked example: a viewport point (10,20) with view position (190,80) becomes (200,100)
      // scaled, and (100,50) at zoom 2.0. The result is rounded to the nearest original pixel.
      int x = Math.round(p.x/currentZoomLevel.zoomValue.floatValue());
      int y = Math.round(p.y/currentZoomLevel.zoomValue.floatValue());
      return new Point(x,y);
   }
   
   // ************* Magnifier
   /**
    * If the magnifier is active, return true else false.
    * @return
    */
   private boolean isMagnifierActive()
   {
      if (ourMag == null)
      {
         return false;
      }
      else
      {
         return true;
      }
   }
   
   /**
    * Create the magnifier shape so that the magnifier's center is 
    * located at the point x, y in the viewport.
    */
   private void buildMagnifier(int x, int y)
   {  
      try
      {
         // A magnifier that already exists is neither rebuilt nor moved by later calls.
         if (ourMag == null)
         {  // new magnifying glass
            ourMag = new Magnifier();
            ourMag.setSize(200, 200);
            ourMag.setMagnification(2.0f);
            ourMag.setSource(panelWrappedImage);
            
            // Add a button to allow the user to clear the magnifier
            final JButton button = new JButton();
            button.setIcon(iconService.getIcon("close"));
            button.setMargin(new Insets(1, 1, 1, 1));
            Dimension d = new Dimension(20, 20);
            button.setPreferredSize(d);
            button.setMinimumSize(d);
            button.setMaximumSize(d);
            button.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e)
               {
                  if (isMagnifierActive())
                     clearMagnifier();
               }
            });
            // A null layout is required so the fixed setLocation of the close button is kept. For
            // a 200 wide magnifier the 20 pixel button sits at x = 178, 2 pixels in from the top
            // right corner.
            ourMag.setLayout(null);
            button.setSize(button.getPreferredSize());
            button.setLocation(ourMag.getWidth() - button.getWidth() - 2, 2);
            ourMag.add(button);
            
            panelWrappedImage.add(ourMag);
            ourMag.moveit(x, y);
            panelWrappedImage.revalidate();
            panelWrappedImage.repaint();
            ourPanel.magnifierToggleButton.setSelected(true);
     
            updateStatusPanelMessage(myBundle.getString("image.status.message.magnification"));
         }
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }
   }
   
   /**
    * If the magnifier is active, close it.
    */
   private void clearMagnifier()
   {
      if (ourMag != null)
      {
         panelWrappedImage.remove(ourMag);
         // Unhooked and its reference dropped only after it is removed from the panel, so
         // isMagnifierActive reports false from here on.
         ourMag.unhook();
         ourMag = null;
         panelWrappedImage.repaint();
         ourPanel.magnifierToggleButton.setSelected(false);
         updateStatusPanelMessage("");
      }
   }

   
   
   // ************* Spotlight
   /**
    * If the spotlight is active, return true else false.
    * @return
    */
   private boolean isSpotlightActive()
   {
      if (ourSpotLight == null)
      {
         return false;
      }
      else
      {
         return true;
      }
   }
   
   /**
    * Create the spotlight shape so that the spotlight's center is 
    * located at the point x, y in the viewport.
    */
   private void buildSpotlight(int x, int y)
   {
      try
      {
         // As with the magnifier, only the first call builds it; later calls leave the existing
         // spotlight where it is.
         if (ourSpotLight == null)
         {  // new spotlight
            ourSpotLight = new Spotlight();
            ourSpotLight.setSize(200, 200);
            ourSpotLight.setSource(panelWrappedImage);
     
            // Add a button to allow the user to clear the spotlight
            final JButton button = new JButton();
            button.setIcon(iconService.getIcon("close"));
            button.setMargin(new Insets(1, 1, 1, 1));
            Dimension d = new Dimension(20, 20);
            button.setPreferredSize(d);
            button.setMinimumSize(d);
            button.setMaximumSize(d);
            button.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e)
               {
                  if (isSpotlightActive())
                     clearSpotlight();
               }
            });
            // A null layout keeps the close button at its fixed top right position.
            ourSpotLight.setLayout(null);
            button.setSize(button.getPreferredSize());
            button.setLocation(ourSpotLight.getWidth() - button.getWidth() - 2, 2);
            ourSpotLight.add(button);
            
            panelWrappedImage.add(ourSpotLight);
            ourSpotLight.moveit(x, y);
            panelWrappedImage.revalidate();
            panelWrappedImage.repaint();
            ourPanel.spotLightToggleButton.setSelected(true);

            updateStatusPanelMessage(myBundle.getString("image.status.message.magnification"));
         }
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }      
   }
   
   /**
    * If the spotlight is active, close it.
    */
   private void clearSpotlight()
   {
      if (ourSpotLight != null)
      {
         panelWrappedImage.remove(ourSpotLight);
         ourSpotLight.unhook();
         ourSpotLight = null;
         panelWrappedImage.repaint();
         ourPanel.spotLightToggleButton.setSelected(false);
         updateStatusPanelMessage("");
      }
   }
   
   
   
   /**
    * Manage the status line at the bottom of the window.
    * There are three different items that can be changed.
    * <p>
    * 1) <b>mainStatusMessage</b> The first portion of the message will be a string that
    *    indicates the status of the image view: i.e. ready, etc.
    * <p>
    * 2) <b>selectedOperatorPanel</b> The second portion of the message indicates if there is
    *    an operator selected for _editing_.
    * <p>
    * 3) <b>currentZoomLevel</b> The last portion of the message indicates the current zoom 
    *    level
    * 
    * @param statusMessage  This will be displayed as the first portion of the string.
    *                       If null, the previous main status message is kept.
    */
   private void updateStatusPanelMessage(String statusMessage)
   {
      // We will not add a status message when the indicator is closed.
      if (! ourPanel.statusPanel.isVisible() )
         return;

      // Manage Item 1 of the overall status message
      if (statusMessage != null)
      {
         // A non-empty message gets two trailing spaces as a separator, while an empty string
         // clears the first part without spaces. When the status panel is hidden the early return
         // leaves mainStatusMessage unchanged.
         mainStatusMessage = statusMessage;
         if ( mainStatusMessage.length() > 0 )
            mainStatusMessage += "  ";
      }

      String operatorStatusMessage="";
      
      if (selectedOperatorPanel != null)
      {
         selectedOperatorPanel.getOperator().getLocalizedLabel();
         String statusMessageAddition = myBundle.getString("editmode.statusmessage");
         operatorStatusMessage = statusMessageAddition+"  ";
      }
      
      String zoomStatusMessage="";
      // Add zoom information to the mainStatusMessage if
      // the zoom level is not 1:1
      if (currentZoomLevel.zoomValue.floatValue() != 1.0) // zoom level is not 100%
      {
         String staticText;
         
         // prepare message to display zoom level
         if (currentZoomLevel.zoomValue.floatValue() < 1.0)   // zoom level is out
         {
            staticText = myBundle.getString("zoom.statusmessage.whenzoomedout");
         }
         else // zoom level is in
         {
            staticText = myBundle.getString("zoom.statusmessage.whenzoomedin");
         }
      
         // Rounds to one decimal place. For example, 0.6667 becomes round(666.7) / 10 = 66.7%.
         float zoomPercentage = Math.round( currentZoomLevel.zoomValue.floatValue() * 1000.0f) / 10.0f; 
         zoomStatusMessage = staticText + "  " +
                      myBundle.getString("image.status.message.zoom") + 
                      zoomPercentage +
                      "%";
         zoomStatusMessage += "  ";
      }
      
      // set the message.
      ourPanel.statusTextArea.setText(mainStatusMessage + operatorStatusMessage + zoomStatusMessage);
      
      // Set the tool tip with each part on its own line
      ourPanel.statusTextArea.setToolTipText("<html>"+ mainStatusMessage + "<br/>" + operatorStatusMessage + "<br/>" + zoomStatusMessage + "</html>" );

      // Until an image is selected, prompt the user to select one (the tool tip is kept)
      if (currentlyViewingInitialImage)
         ourPanel.statusTextArea.setText("Please Select an Image");
      
   }
   
   // ************* Markers and Regions
   // Markers and region information
   private void performCancelOverride() throws ApplicationException
   {  
      if (rubberBandZoomMode)
         rubberBandZoomMode = false;

      if (selectedOperatorPanel != null)
         clearOperatorSelection();
      
      clearAnalysisTool();
      
      if (isMagnifierActive())
         clearMagnifier();
      
      updateStatusPanelMessage("");
   }
   
   /**
    * Remove all currently displayed markers and clears the
    * display of any region information.
    */
   private void clearMarkersAndRegion()
   {
      bug.logMessage(this, "clearMarkersAndRegion() called.");
      
      // clean-up data structures
      viewMarkers.clear();
      
      // Clear all of the markers from the panel
      panelWrappedImage.setConnectMarkers(false);

      // Reset the region edit stuff
      enableRegionEdit = false;
      panelWrappedImage.clearRegion();
      
      // Reset here and set again at the end of buildMarkersAndRegion, so updateMarkersAndRegion
      // runs while this field is still null.
      currentMarkersAndRegionOperator = null;
      bug.logMessage(this, "clearMarkersAndRegion:  Markers after clear: " + viewMarkers.size() );
      
   }
   
   /**
    * Build the markers on the panelWrappedImage so that they represent the markers
    * and selected region of the selected operator, or else of the selected analysis tool.
    */
   private void buildMarkersAndRegion() throws ApplicationException
   {
      bug.logMessage(this, "buildMarkersAndRegion() called.");
      
      clearMarkersAndRegion();

      Operator selectedIconOperator = null;

      // prepare for marker display
      int pointCount = 0;
      
      // An operator selected for editing takes precedence over a selected analysis tool.
      if (selectedOperatorPanel != null)
      {
         bug.logMessage(this, "buildMarkersAndRegion:  Detected a selected operator: " 
               + selectedOperatorPanel.getOperator().getLocalizedLabel() );
         selectedIconOperator = selectedOperatorPanel.getOperator();
      }
      else if (isAnalysisToolSelected())
      {
         bug.logMessage(this, "buildMarkersAndRegion:  Detected a selected tool: " 
               + currentlySelectedAnalysisTool.getLocalizedLabel() );
         selectedIconOperator = currentlySelectedAnalysisTool;
      }
  
      if ( selectedIconOperator != null )
      {         
         // prepare for region edit
         if ( selectedIconOperator.usesEditRectangle() )
         {
            Rectangle backBySource = selectedIconOperator.getEditRectangle();
            String label = selectedIconOperator.getEditRectangleLocalizedLabel();
            panelWrappedImage.setRegionLabel( label );
            regionLeft = (int)Math.round( backBySource.getX() );
            regionTop = (int)Math.round( backBySource.getY() );
            // Right and bottom are left plus width and top plus height, each rounded. For example,
            // x 10.4 and width 20.3 give left 10 and right 30.
            regionRight = (int)Math.round( regionLeft + backBySource.getWidth() );
            regionBottom = (int)Math.round( regionTop + backBySource.getHeight() );
            enableRegionEdit = true;
            panelWrappedImage.setRegion( backBySource );
            panelWrappedImage.setRegionToRectangularType(); 
         }
         
         // Add constraints markers
         pointCount = selectedIconOperator.getEditPointCount();
         for (int i=0; i < pointCount; i++)
         {
            String label     = selectedIconOperator.getEditPointLocalizedLabel(i);
            Point backBySource = selectedIconOperator.getEditPoint(i);
            
            // Null edit points get no marker, but the loop index is still stored on each marker so
            // it keeps matching the operator's point index.
            if (backBySource != null)
            { 
               ViewMarker marker = new ViewMarker(label, backBySource.x, backBySource.y, 10);
               marker.setIndex(i);
               panelWrappedImage.addMarker(marker); 
               bug.logMessage(this, "buildMarkersAndRegion: Added marker #" + i + " for " + selectedIconOperator.getLocalizedLabel());
            }
         }

         // Connect the markers if the object requests it
         boolean connectMarkers = selectedIconOperator.connectEditPointsWithLine();
         panelWrappedImage.setConnectMarkers(connectMarkers);
         
         // Call the method in this class that manages the user's
         // interactions with the markers and region.
         bug.logMessage(this, "buildMarkersAndRegion:  Calling updateMarkersAndRegion().");
         updateMarkersAndRegion(selectedIconOperator);
      }
      // Becomes null when neither an operator nor a tool is selected.
      currentMarkersAndRegionOperator = selectedIconOperator;
   }

}
