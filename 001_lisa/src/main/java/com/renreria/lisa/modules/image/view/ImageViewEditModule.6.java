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
import com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class ImageViewEditModule extends Module 
		implements View, MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener 
{
	private DebuggerService bug;
	
	private IconGeneratorService iconService;
	
	private ImageViewEditPanel ourPanel 	= null;
	
	private ImageWrapper currentImage 	= null;
	private List<ImageWrapper> currentImageList	= new ArrayList<>();
	int currentImageIndex = 0;

	private int originalImageWidth;

	private int originalImageHeight;

	private MyDisplayJAI panelWrappedImage;
	List<MyDisplayJAI> panelWrappedImageList = new ArrayList<>();
	int panelWrappedImageIndex = 0;

	private ZoomInfo currentZoomLevel 	= null;
	List<ZoomInfo> currentZoomList = new ArrayList<>();

	private boolean rubberBandZoomMode = false;

	private JScrollPane selectedScrollPane;
	
	private Magnifier ourMag = null;

	private Spotlight ourSpotLight = null;

	List<ViewMarker> viewMarkers = null;

	/**
	 * Region bounds are in image pixels. Drag code clamps them against originalImageWidth and
	 * originalImageHeight.
	 */
	private int regionTop; 
	private int regionBottom; 
	private int regionLeft;
	private int regionRight;

	// Markers and Region stuff
	private boolean enableRegionEdit = false;
	
	private boolean enableRegionAndMarkerManipulation = true;
	
	private Operator currentMarkersAndRegionOperator = null;	


	
	/**
	 * Holds a mode-dependent offset: marker or region grab offset in zoomed pixels, last pan
	 * anchor, or screen point relative to the panel centre for brightness/contrast.
	 */
	private Point clickPoint = null;
	private boolean panMode = false;
	
	private boolean bcMode = false;

	/**
	 * Non-null only while a marker is being dragged.
	 */
	private ViewMarker markerMoveMode = null;
	private boolean regionMoveModeCenter = false;
	private boolean regionMoveModeTop = false;
	private boolean regionMoveModeBottom = false;
	private boolean regionMoveModeLeft = false;
	private boolean regionMoveModeRight = false;
	
	// Used to indicate that a user has selected an operator for adjustment.
	private OperatorPanel selectedOperatorPanel = null;
	
	private Treatment currentlySelectedAnalysisTool = null;

	private ResourceBundle myBundle;


	private void updateMarkersAndRegion(Operator rh) throws ApplicationException
	{
		bug.logMessage(this, "updateMarkersAndRegion() called for " + rh.getLocalizedLabel());
		
		// Only update if the operator that called this is selected
		// or a currentlySelectedAnalysisTool.
		if (((selectedOperatorPanel != null && selectedOperatorPanel.getOperator() == rh) ||
			 (isAnalysisToolSelected() && currentlySelectedAnalysisTool == rh && selectedOperatorPanel == null))) 
		{
			// Read-only, locked or disabled operators grey out the drawing and block manipulation.
			// The status text checks disabled first, then read-only, then locked.
			if (rh.isReadOnly() || rh.isLocked() || !rh.isEnabled())
			{
				enableRegionAndMarkerManipulation = false;
				panelWrappedImage.setGreyOutDrawing(true);
				if (!rh.isEnabled())
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.disabled.enhancement"));
				}
				else if (rh.isReadOnly())
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.readonly.enhancement"));
				}
				else
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.locked.enhancement"));
				}
			}
			else 
			{
				enableRegionAndMarkerManipulation = true;
				panelWrappedImage.setGreyOutDrawing(false);
				updateStatusPanelMessage("");
			}
			
			if (rh.usesEditRectangle())
			{
				// Without region editing, or when the marker count differs from the operator's
				// point count, everything is rebuilt rather than updated in place.
				if (!enableRegionEdit)
				{
					buildMarkersAndRegion();
					return;
				}
				
				Rectangle r = rh.getEditRectangle();			

				regionLeft = (int)Math.round(r.getX());
				regionTop = (int)Math.round(r.getY());
				// Right and bottom are stored as exclusive bounds (left + width), matching the
				// Rectangle built in mouseDragged.
				regionRight = (int)Math.round(regionLeft +r.getWidth());
				regionBottom = (int)Math.round(regionTop + r.getHeight());
				panelWrappedImage.setRegion(r);
			}

			if (rh.getEditPointCount() > 0)
			{
				if (viewMarkers.size() == 0 || (rh.getEditPointCount()  != viewMarkers.size()))
				{
					buildMarkersAndRegion();
					return;
				}
				else
				{
					for (int i = 0; i < rh.getEditPointCount() ; i++)
					{
						bug.logMessage(this, "Updating Marker: " + i + ", for " + rh.getLocalizedLabel());
						Point p = rh.getEditPoint(i);
						// A null edit point leaves that marker where it was.
						if (p != null)
						{
							String l = rh.getEditPointLocalizedLabel(i);
							ViewMarker rm = (ViewMarker)viewMarkers.get(i);
							rm.setX((float)p.getX());
							rm.setY((float)p.getY());
							rm.setLabel(l);
						}
					}
				}
			}
			panelWrappedImage.revalidate();
			panelWrappedImage.repaint();
		}
		else
		{
			bug.logMessage(this, "updateMarkersAndRegion() ending (operator is not selected).");
		}
	}

	/**
	 * Brightness/contrast dragging takes priority over panning.
	 */
	private boolean shouldPan()
	{
		return panMode && !bcMode;
	}
	
	public void	mouseEntered(MouseEvent mevent)
	{
		
	}
	
	public void	mouseExited(MouseEvent mevent)
	{
		
	}
	
	public void	mouseMoved(MouseEvent mevent)
	{
		try
		{
			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(), mevent.getXOnScreen(), mevent.getYOnScreen());
			
			if (isMagnifierActive() && omh.overImage)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (isSpotlightActive() && omh.overImage)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (rubberBandZoomMode)
			{
				selectedScrollPane.getViewport().setCursor(iconService.getCursor("magnifier"));
			}
			else if (omh.overMarker != null)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (omh.panningPossible)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			
			// Use special cursors only if there is no marker and no rubberbanding is being done.
			if (omh.overMarker == null && !rubberBandZoomMode && enableRegionEdit)
			{
				// The order of the cursors is important
				// The test for left should happen before that for
				// right, etc..
				if (omh.overRegionCenter)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
				else if (omh.overRegionTop && omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));			
				}
				else if (omh.overRegionTop && omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));			
				}
				else if (omh.overRegionBottom && omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));			
				}
				else if (omh.overRegionBottom && omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));			
				}
				else if (omh.overRegionTop)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				}
				else if (omh.overRegionBottom)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				}
				else if (omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				}
				else if (omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}

		}
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}
	
	public void	mouseClicked(MouseEvent mevent)
	{
		
	}
	
	public void	mousePressed(MouseEvent mevent)
	{
		try
		{
			// Only the first button starts any drag mode.
			if (mevent.getButton() != MouseEvent.BUTTON1)
			{
				return;
			}
			
			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(),mevent.getXOnScreen(), mevent.getYOnScreen());
			
			// The order sets precedence: magnifier, spotlight, rubber band, marker, region,
			// brightness/contrast, pan. The first four return early and never reach
			// updateScrollPane.
			if (isMagnifierActive())
			{
				if (omh.overImage)
				{
					ourMag.moveit(clip2Viewport(omh.x2,  omh.y2));
				}
				return;
			}
			else if (isSpotlightActive())
			{
				if (omh.overImage)
				{
					ourSpotLight.moveit(clip2Viewport(omh.x2,  omh.y2));
				}
				return;
			}
			else if (rubberBandZoomMode)
			{
				panelWrappedImage.setRubberBandPoint1(omh.x2, omh.y2);
				panelWrappedImage.setRubberbanding(true);
				return;
			}
			else if (omh.overMarker != null)
			{
				markerMoveMode = omh.overMarker;
				// Stores the offset between the cursor and the marker in zoomed pixels. A drag
				// then keeps the marker at the same distance from the cursor instead of jumping
				// onto it.
				clickPoint = new Point(omh.x2 - (int)(currentZoomLevel.zoomValue * markerMoveMode.getX()), omh.y2 - (int)(currentZoomLevel.zoomValue * markerMoveMode.getY()));
				return;
			}
			else if (enableRegionEdit && ((omh.overRegionCenter) || (omh.overRegionLeft) || (omh.overRegionRight) || (omh.overRegionTop)  || (omh.overRegionBottom)))
			{
				regionMoveModeCenter = omh.overRegionCenter;
				regionMoveModeLeft = omh.overRegionLeft;
				regionMoveModeRight = omh.overRegionRight;
				regionMoveModeTop = omh.overRegionTop;
				regionMoveModeBottom = omh.overRegionBottom;
				int offsetX = 0;
				// A left-edge or centre grab measures the offset from regionLeft, a right-edge
				// grab from regionRight. The same split applies vertically, so a drag moves only
				// the grabbed edges.
				if (regionMoveModeLeft || regionMoveModeCenter)
				{
					offsetX = omh.x2 - (int)(currentZoomLevel.zoomValue * regionLeft); 
				}
				else if (regionMoveModeRight)
				{
					offsetX = omh.x2 - (int)(currentZoomLevel.zoomValue * regionRight);
				}
				int offsetY = 0;
				if (regionMoveModeTop || regionMoveModeCenter)
				{
					offsetY = omh.y2 - (int)(currentZoomLevel.zoomValue * regionTop);
				}
				else if (regionMoveModeBottom)
				{
					offsetY = omh.y2 - (int)(currentZoomLevel.zoomValue * regionBottom);
				}				
				clickPoint = new Point(offsetX, offsetY);
				return;
			}
			else if (bcMode)
			{
				Treatment bct = currentImage.getBrightnessContrastTreatment();
				
				if (bct != null && bct instanceof BrightnessContrastTreatment)
				{
					BrightnessContrastTreatment bc = (BrightnessContrastTreatment)bct;
					
					int width = ourPanel.getWidth();
					int height = ourPanel.getHeight();
					 
					// The press point is stored on screen relative to the panel centre. Drag
					// deltas use the same frame, so only cursor movement counts.
					int cX = mevent.getXOnScreen() - (width / 2);
					int cY = mevent.getYOnScreen() - (height / 2);
					
					clickPoint = new Point(cX, cY);

					bc.updateBrightnessContrast(bc.getBrightness(), bc.getContrast(), true);					
				}
			}
			else if (omh.panningPossible)
			{
				clickPoint = new Point(omh.x2, omh.y2);
				panMode = true;
			}

			if (mevent.getSource() instanceof JViewport)
			{
				updateScrollPane((JViewport)mevent.getSource());
			}				
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}
	
	private void setCurrentPanel(int index) 
			throws ApplicationException
	{
		// The pending-save prompt runs before any state switches to the new image.
		testAndPromptForSave(false); 
	
		// Stores the outgoing image's zoom level at the old index. This must happen before
		// currentImageIndex is overwritten below.
		if (currentZoomList.isEmpty() || index >= currentZoomList.size())
		{
			currentZoomList.add(currentImageIndex, currentZoomLevel);
		}
		else
		{
			currentZoomList.set(currentImageIndex, currentZoomLevel);
		}

		// Restore from our lists
			this.panelWrappedImageIndex = index;
			this.currentImageIndex = index;
		
			// The viewMarkers list is shared with the new panel before markers are rebuilt.
			panelWrappedImage = panelWrappedImageList.get(index);
			panelWrappedImage.setMarkers(viewMarkers);
		
			// Build markers and regions
			buildMarkersAndRegion();


		if (!currentImageList.isEmpty() && currentImageList.get(index) != null)
		{
			 setNewImage(currentImageList.get(index));
		}	
		 updateZoomLevel(false);
	}
	
	public void	mouseDragged(MouseEvent mevent)
	{
		try
		{

			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(), mevent.getXOnScreen(), mevent.getYOnScreen());
			
			if (isMagnifierActive() && omh.overImage)
			{
				ourMag.moveit(clip2Viewport(omh.x2,  omh.y2));
			}
			else if (isSpotlightActive() && omh.overImage)
			{
				ourSpotLight.moveit(clip2Viewport(omh.x2,  omh.y2));
			}
			else if (rubberBandZoomMode && panelWrappedImage.isRubberbanding())
			{
				panelWrappedImage.setRubberBandPoint2(omh.x2, omh.y2);
			}
			else if (regionMoveModeCenter || regionMoveModeTop || regionMoveModeBottom || regionMoveModeLeft || regionMoveModeRight)
			{
				if (regionMoveModeCenter)
				{
					// Moving the whole region keeps its width and height. The new top-left is the
					// cursor's image position minus the grab offset taken at press time, converted
					// back by dividing by the zoom. Example: at zoom 2 with an offset of 5, a
					// cursor at image x 150 gives regionLeft = 150 - round(2.5) = 147.
					int w = regionRight - regionLeft;
					int h = regionBottom - regionTop;					
					regionLeft = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
					regionTop = omh.y1 - Math.round((float)clickPoint.y / currentZoomLevel.zoomValue);
					regionRight = regionLeft + w;
					regionBottom = regionTop + h;					
					// If the moved region crosses an image border, it is pushed back inside while
					// its size is kept. Example: w = 80, width 500 and regionRight 520 give right
					// 500 and left 420.
					if (regionLeft < 0)
					{
						regionLeft = 0;
						regionRight = w;
					}
					else if (regionRight > originalImageWidth)
					{
						regionRight = originalImageWidth;
						regionLeft = regionRight - w;
					}
					if (regionTop < 0)
					{
						regionTop = 0;
						regionBottom = h;
					}
					else if (regionBottom > originalImageHeight)
					{
						regionBottom = originalImageHeight;
						regionTop = regionBottom - h;
					}
				}
				else
				{
				
					if (regionMoveModeLeft)
					{
						regionLeft = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
						// A dragged edge never comes closer than 5 pixels to the opposite edge.
						// The clamp to the image border runs after that, so the border wins when
						// both apply.
						if (regionLeft > regionRight - 5)
						{
							regionLeft = regionRight - 5;
						}
						if (regionLeft < 0)
						{
							regionLeft = 0;
						}
					}
					else if (regionMoveModeRight)
					{
						regionRight = omh.x1- Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
						if (regionRight < regionLeft + 5)
						{
							regionRight = regionLeft + 5;
						}
						// Right and bottom edges stop at the last pixel (size - 1). A whole-region
						// move may reach the full size.
						if (regionRight >= originalImageWidth)
						{
							regionRight = originalImageWidth - 1;
						}
					}
					
					if (regionMoveModeTop)
					{
						regionTop = omh.y1 - Math.round ((float)clickPoint.y / currentZoomLevel.zoomValue);
						if (regionTop > regionBottom - 5)
						{
							regionTop = regionBottom - 5;
						}
						if (regionTop < 0)
						{
							regionTop = 0;
						}
					}
					else if (regionMoveModeBottom)
					{
						regionBottom = omh.y1 - Math.round ((float)clickPoint.y / currentZoomLevel.zoomValue);
						if (regionBottom < regionTop + 5)
						{
							regionBottom = regionTop + 5;
						}
						if (regionBottom >= originalImageHeight)
						{
							regionBottom = originalImageHeight - 1;
						}
					}
				
				}
				Rectangle er = new Rectangle(regionLeft, regionTop, (regionRight-regionLeft),(regionBottom - regionTop));
				panelWrappedImage.setRegion(er);
				
				assert currentMarkersAndRegionOperator != null;
				{
					currentMarkersAndRegionOperator.setEditRectangle(er, true);
				}
				panelWrappedImage.repaint();
				
			}
			else if (markerMoveMode != null)
			{
				int mx = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
				int my = omh.y1 - Math.round(((float)clickPoint.y / currentZoomLevel.zoomValue));
				if (mx < 0)
				{
					mx = 0;
				}
				else if (mx >= originalImageWidth)
				{
					mx = originalImageWidth - 1;
				}
				if (my < 0)
				{
					my= 0;
				}
				else if (my >= originalImageHeight)
				{
					my = originalImageHeight - 1;
				}
				markerMoveMode.setX(mx);
				markerMoveMode.setY(my);
				int index = markerMoveMode.getIndex();
				
				assert currentMarkersAndRegionOperator != null;
				{		
					currentMarkersAndRegionOperator.setEditPoint(index, new Point(mx, my), true);					
				} 
				panelWrappedImage.repaint();
				
			}
			else if (shouldPan())
			{
				
				int x = clickPoint.x - mevent.getX();
				int y = clickPoint.y - mevent.getY();
				
				Rectangle r = selectedScrollPane.getViewport().getVisibleRect();
				
				int dx = panelWrappedImage.getWidth() - r.width;
				int dy = panelWrappedImage.getHeight() - r.height;
				
				// The view position is held between 0 and the scrollable range (dx, dy).
				// clickPoint is moved by the overshoot so that reversing the drag scrolls back at
				// once. Example: dx = 300 and x = 350 lower clickPoint.x by 50 and pin x at 300.
				if (x < 0)
				{
					clickPoint = new Point(clickPoint.x - x, clickPoint.y);
					x = 0;
				}
				else if (x > dx)
				{
					clickPoint = new Point(clickPoint.x + (dx - x), clickPoint.y);
					x = dx;
				}
				if (y < 0)
				{
					clickPoint = new Point(clickPoint.x, clickPoint.y - y);
					y = 0;
				}
				else if (y > dy)
				{
					clickPoint = new Point(clickPoint.x, clickPoint.y + (dy - y));					
					y = dy;
				}

				
				selectedScrollPane.getViewport().setViewPosition(new Point(x, y));
			} 
			else if (bcMode)
			{
				Treatment bct = currentImage.getBrightnessContrastTreatment();
				
				if (bct != null && bct instanceof BrightnessContrastTreatment)
				{
					BrightnessContrastTreatment bc = (BrightnessContrastTreatment)bct;
					double width = ourPanel.getWidth();
					double height = ourPanel.getHeight();
					
					double deltaX = (mevent.getXOnScreen() - (width / 2) - clickPoint.getX());
					double deltaY = (mevent.getYOnScreen() - (height / 2) - clickPoint.getY());
					
					
					// sideLength is half the smaller panel side. Dragging that far sweeps the
					// whole brightness or contrast range. Example: a 800x600 panel gives 300, so
					// with brightness 0..200 a 150-pixel vertical drag changes brightness by 100.
					double sideLength = Math.min(width,height) / 2;
					double quadrantLength = sideLength / 2;
					
					
					double xMinRC = clickPoint.getX() - quadrantLength;
					double xMaxRC = clickPoint.getX() + quadrantLength;
					
					double yMinRC = clickPoint.getY() - quadrantLength;
					double yMaxRC = clickPoint.getY() + quadrantLength;
					
					
					double brightnessMin = bc.getBrightnessMin();
					double brightnessMax = bc.getBrightnessMax();
					double brightnessDelta = ((brightnessMax - brightnessMin) / sideLength) * deltaY;
					// Dragging down lowers brightness and dragging right raises contrast. Both
					// start from the treatment's start values and are clamped to their ranges.
					double brightness = Math.min(brightnessMax, Math.max(brightnessMin, bc.getStartBrightness() - brightnessDelta)); 

					double contrastMin = bc.getContrastMin();
					double contrastMax =  bc.getContrastMax();			
					double contrastDelta = ((contrastMax - contrastMin) / sideLength) * deltaX;
					double contrast = Math.min(contrastMax, Math.max(contrastMin, bc.getStartContrast() + contrastDelta));

					System.out.println("b: " + brightness + ", c: " + contrast);
					bc.updateBrightnessContrast(brightness, contrast, true);
				}
			}
			else if (panelWrappedImage.isRubberbanding())
			{
				
			}
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}
	
	
}
