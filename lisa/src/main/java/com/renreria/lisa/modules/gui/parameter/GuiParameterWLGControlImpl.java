package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A widget showing an area divided into regions, the location of which in the area indicates some useful property.
 * The widget has a movable marker which when selected, will pick up the x and y range of the marker and convert them into useful numeric values.   
 */
public class GuiParameterWLGControlImpl implements GuiParameterWLGControl, GuiParameter, Cloneable,
									ActionListener, GuiParameterChangeListener, MouseListener, MouseMotionListener {

    public double RANGE_BUFFER = 20.0;
    DebuggerService bug;
    
	// initial level, window and gamma values
	private double levelValue = 0.0;
	private double windowValue = 0.0;
	private double gammaValue = 1.0;

	// Event Listener list
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;
	
	private boolean markerClicked = false;		// true if user clicked on the marker

	// GUI components
	private JPanel ourPanel = null;
	private CenterPanel ourCenterPanel = null;
	private GuiParameterSlider levelSlider = null;
	private GuiParameterSlider windowSlider = null;
	private GuiParameterSlider gammaSlider = null;
	
	// GUI parameters
	private int weight = 0;							// The relative weight of containers in the parameters panel 

	String labelText = "";							// label text
	String toolTipText = "";						// mouse over tool tip text
	private boolean borderVisible = true;
	private boolean enabled = true;					// true = enabled, false = disabled
	private boolean visible = true;					// true = visible, false = hidden

	// GUI slider parameters
	private String gammaSliderLabelText = "Gamma";
	private String gammaSliderToolTipText;
	private String levelSliderLabelText = "Level";
	private String levelSliderToolTipText;
	private String windowSliderLabelText = "Window";
	private String windowSliderToolTipText;
	private String gammaMinLabel = null;
	private String gammaMaxLabel = null;

	// Min and Max values for the Level slider and Window slider
	private double levelSliderMinValue = -100.0;
	private double levelSliderMaxValue =  100.0;
	private double windowSliderMinValue =  0.0;
	private double windowSliderMaxValue =  200.0;

	/**
	 * Construct the GuiParameterWLGControl.
	 * Initialize the Debugger
	 */
    public GuiParameterWLGControlImpl() {
		// set up debugger
		try 
		{
			// If the debugger module cannot be found, shutdown is requested and bug stays null,
			// although the painting and mouse code log through it.
			bug = (DebuggerService) Application.getUtilities().
										   getModuleManager().
										   getModule("debugger");
		} catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(
				new ApplicationException("Unable to get debugger!", e));
		}
    }

    /**
     * Set the Level location of the marker as a starting value when launching the gui parameter.
     *
     * @param levelValue the initial location along the x dimension for the marker
     */
    @Override
    public void setInitialLevelValue(double levelValue) {
    	this.levelValue = levelValue;
    }
    
    /**
     * Set the Window location of the marker as a starting value when launching the gui parameter.
     *
     * @param windowValue the initial location of the marker along the y dimension
     */
    @Override
    public void setInitialWindowValue(double windowValue) {
    	this.windowValue = windowValue;
    }
    
    /**
     * Set the Gamma  slider as a starting value when launching the gui parameter.
     *
     * @param gammaValue the initial slider value for gamma
     */
    @Override
    public void setInitialGammaValue(double gammaValue) {
    	this.gammaValue = gammaValue;
    }
    
    
    /**
     * Sets the x-dimensional location of the marker in the widget.
     * 
     * @param levelValue the x-dimensional location of the marker in the widget
     * @param notify true ==> fire the GUI parameter change event, false ==> don't fire the GUI parameter change event
     * @param adjusting  true ==> the slider value is adjusting, false ==> the slider value is no longer adjusting
     *
     * @throws ApplicationException if the slider or a listener reports an error
     */
    @Override
    public void setLevelValue(final double levelValue, final boolean notify, final boolean adjusting) throws ApplicationException {
    	// Requires getJPanel to have run, since ourCenterPanel and the sliders are only created
    	// there. The marker is moved first and the value is then read back from it, so the stored
    	// level is the one the marker's whole-pixel position gives, not the exact argument.
    	ourCenterPanel.setMarkerX(levelToMarker(levelValue));	// convert the xValue to marker coordinates
		ourCenterPanel.repaint();

		// Set the level slider value
		double newLevelValue = markerToLevel(ourCenterPanel.getMarker().getX());
		// The slider is set with both flags false. This method fires its own event below, and only
		// once, if notify is set.
		levelSlider.setValue(newLevelValue, false, false);
		this.levelValue = newLevelValue;

		// Fire the GUI parameter change event if told to
		if (notify) fireGUIParameterChangeListenerDataChanged(this, adjusting);
    }

    /**
     * Sets the y-dimensional location of the marker in the widget.
     * 
     * @param windowValue the y-dimensional location of the marker in the widget
     * @param notify true ==> fire the GUI parameter change event, false ==> don't fire the GUI parameter change event
     * @param adjusting  true ==> the slider value is adjusting, false ==> the slider value is no longer adjusting
     *
     * @throws ApplicationException if the slider or a listener reports an error
     */
    @Override
    public void setWindowValue(final double windowValue, final boolean notify, final boolean adjusting) throws ApplicationException {    	
    	// Same order as setLevelValue: move the marker, then read the window back from its
    	// truncated y, so getWindowValue matches what is drawn.
    	ourCenterPanel.setMarkerY(windowToMarker(windowValue));	// convert the yValue to marker coordinates 
		ourCenterPanel.repaint();

		// Set the Window slider value
		double newWindowValue = markerToWindow(ourCenterPanel.getMarker().getY());
		windowSlider.setValue(newWindowValue, false, false);
		this.windowValue = newWindowValue;

		// Fire the GUI parameter change event if told to
		if (notify) fireGUIParameterChangeListenerDataChanged(this, adjusting);
    }

    /**
     * Sets the Gamma slider value.
     * 
     * @param gammaValue the value of the Gamma slider
     * @param notify true ==> fire the GUI parameter change event, false ==> don't fire the GUI parameter change event
     * @param adjusting  true ==> the slider value is adjusting, false ==> the slider value is no longer adjusting
     *  
     * @throws ApplicationException if the slider or a listener reports an error
     */
    @Override
    public void setGammaValue(final double gammaValue, final boolean notify, final boolean adjusting) throws ApplicationException {

		// Set the Gamma slider value
		gammaSlider.setValue(gammaValue, false, false);
		this.gammaValue = gammaValue;

		// Fire the GUI parameter change event if told to
		if (notify) fireGUIParameterChangeListenerDataChanged(this, adjusting);
    }

    
    /**
     * Returns the level (x-dimensional location) of the marker in the widget.
     * @return the x-dimensional location of the marker in the widget 
     */
    @Override
    public double getLevelValue() { 
    	return levelValue;

    }
    
    /**
     * Returns the window (y-dimensional location) of the marker in the widget.
     */
    @Override
    public double getWindowValue() { 
    	return windowValue;
    }
    
    /**
     * Returns the Gamma slider value.
     */
    @Override
    public double getGammaValue() { 
    	
    	return gammaValue;
    }

    /**
     * Adds the specified GUI parameter change event listener to receive GUI parameter change events from this component.
     * @param listener the listener for GUI parameter change events.
     */
    @Override
    public synchronized void addGUIParameterChangeListener( GuiParameterChangeListener listener ) {
    	// The list is created lazily. Adding the same listener twice makes it be called twice;
    	// remove drops one occurrence.
    	if( GUIParameterChangeListenerList == null ) GUIParameterChangeListenerList = new ArrayList< GuiParameterChangeListener >();
        GUIParameterChangeListenerList.add( listener );
    }
    
    /**
     * Removes the specified GUI parameter change event listener so that it no longer receives GUI parameter change events from this component
     * @param listener the listener for GUI parameter change events.
     */
    @Override
    public synchronized void removeGUIParameterChangeListener( GuiParameterChangeListener listener ) {
       if( GUIParameterChangeListenerList != null ) GUIParameterChangeListenerList.remove( listener );
    }
    
    // Fires a DataChanged event
    private void fireGUIParameterChangeListenerDataChanged( GuiParameterData obj, boolean adjusting ) throws ApplicationException{
    	ArrayList< GuiParameterChangeListener > list;
        
         synchronized( this ){
        	 // If no listener was ever added, nothing is fired.
        	 if( GUIParameterChangeListenerList == null ) return;
        	 // The list is copied under the lock, and listeners are called outside it on the copy.
        	 // A listener may add or remove listeners during dispatch without disturbing this
        	 // loop.
        	 list = ( ArrayList< GuiParameterChangeListener > ) ( this.GUIParameterChangeListenerList.clone() );
        }
         
		for( int i = 0; i < list.size(); i++ ){
			list.get(i).dataChanged( obj, adjusting );
		}
    }

	@Override
	public void mouseClicked(MouseEvent e) { }		// Never used

	// Called when the user presses down the mouse button
	@Override
	public void mousePressed(MouseEvent e) {		
		if(!enabled) return;
		// Only want the left button to move the crosshairs
		if(e.getButton() != MouseEvent.BUTTON1){
			// Other buttons are ignored, so only the left button can start a drag.
			bug.logMessage(this, "Not left mouse button, exiting...");
			return;
		}

		// If the mouse is pressed over the marker , set the flag to look for mouse drags
		if(ourCenterPanel.getMarker().contains( e.getX(), e.getY() ))
				markerClicked = true;
	}

	// Called when the user releases the mouse button
	@Override
	public void mouseReleased(MouseEvent e) {
		// Only a press that started on the marker ends in slider updates; the flag is cleared
		// first.
		if(markerClicked){
			markerClicked = false;

			try {
				// Set the level slider and window slider values
				levelSlider.setValue(markerToLevel(ourCenterPanel.getMarker().getX()), true, false);								
				windowSlider.setValue(markerToWindow(ourCenterPanel.getMarker().getY()), true, false);								

			} catch (ApplicationException e1) {
				// A slider or listener error here requests application shutdown.
				Application.getInstance().requestApplicationShutdown(e1);
			}

		}
	}

	@Override
	public void mouseEntered(MouseEvent e) { }		// Never used

	@Override
	public void mouseExited(MouseEvent e) { }		// Never used

	@Override
	public void mouseDragged(MouseEvent e) {
		// If the mouse was dragged while the mouse button was pressed
		if(markerClicked){
						
			// The marker centre follows the mouse point directly.
			ourCenterPanel.setMarkerPosition(e.getPoint());

			ourCenterPanel.repaint();

			try {
				// Set the level slider and window slider values
				levelSlider.setValue(markerToLevel(ourCenterPanel.getMarker().getX()), true, true);								
				windowSlider.setValue(markerToWindow(ourCenterPanel.getMarker().getY()), true, true);								
				

			} catch (ApplicationException e1) {
				Application.getInstance().requestApplicationShutdown(e1);
			}
		}
	}

	
	// Called each time the mouse is moved over the center panel
	@Override
	public void mouseMoved(MouseEvent e) {
		// If the mouse is over the marker, change the cursor to a crosshair
		if(ourCenterPanel.getMarker().contains( e.getX(), e.getY() ))
			ourCenterPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		else
			ourCenterPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	// Convert from a level value to a marker x-coordinate
    private double levelToMarker(double levelValue) {
    	Insets insets = ourCenterPanel.getInsets();
    	double markerSize = ourCenterPanel.getMarker().getWidth();
		double levelRange = levelSlider.getMaxValue().doubleValue() - levelSlider.getMinValue().doubleValue();
		double centerPanelRange = ourCenterPanel.getWidth() - markerSize - insets.left - insets.right;
		// Linear map from the slider's min..max onto the drawable width, which is the panel width
		// less the marker width and the left and right insets. Example: width 200, insets 2,
		// marker 10 gives a usable range of 186 over a level range of 200. Level -100 maps to x 7,
		// level 0 to x 100 and level 100 to x 193. The marker centre never sits closer than half a
		// marker to an edge.
		return (((levelValue - levelSlider.getMinValue().doubleValue()) * centerPanelRange ) /
		 	      levelRange) + (markerSize/2.0) + insets.left;
    }


    // Convert from a marker x-coordinate to a level value
    private double markerToLevel(double xValue) {
    	Insets insets = ourCenterPanel.getInsets();
    	double markerSize = ourCenterPanel.getMarker().getWidth();
		double levelRange = levelSlider.getMaxValue().doubleValue() - levelSlider.getMinValue().doubleValue();
		double centerPanelRange = ourCenterPanel.getWidth() - markerSize - insets.left - insets.right;
		// Inverse of levelToMarker, using the same slider bounds and panel size. x 100 gives
		// (100-5-2)*200/186 - 100 = 0. The panel size must not change between the two calls.
		return (((xValue - (markerSize/2.0) -
	 		      insets.left)*levelRange) / centerPanelRange ) + levelSlider.getMinValue().doubleValue();
    }

    // Convert from a window value to a marker y-coordinate
    private double windowToMarker(double windowValue) {
    	Insets insets = ourCenterPanel.getInsets();
    	double markerSize = ourCenterPanel.getMarker().getHeight();
		double windowRange = windowSlider.getMaxValue().doubleValue() - windowSlider.getMinValue().doubleValue();
		// The range is negative so that larger window values move up the screen, since y grows
		// downward.
		double centerPanelRange = -(ourCenterPanel.getHeight() - markerSize - insets.top - insets.bottom);
		// Example: height 150, insets 2, marker height 7.5. The range is -138.5, so window 0 maps
		// to y 144.25 (bottom) and window 200 maps to y 5.75 (top).
		return (((windowValue - windowSlider.getMinValue().doubleValue()) * centerPanelRange ) /
		 	      windowRange) + ourCenterPanel.getHeight() - (markerSize/2.0) - insets.bottom;
    }

    // Convert from a marker y-coordinate to a window value
    private double markerToWindow(double yValue) {
    	Insets insets = ourCenterPanel.getInsets();
    	double markerSize = ourCenterPanel.getMarker().getHeight();
		double windowRange = windowSlider.getMaxValue().doubleValue() - windowSlider.getMinValue().doubleValue();
		double centerPanelRange = -(ourCenterPanel.getHeight() - markerSize - insets.top - insets.bottom);
		// Inverse of windowToMarker. It subtracts the same bottom offset and divides by the same
		// negative range, so y 144.25 gives window 0 again.
		return( ( ( yValue + ( markerSize / 2.0 ) + insets.bottom - ourCenterPanel.getHeight() ) * windowRange ) /
				centerPanelRange ) + windowSlider.getMinValue().doubleValue();
    }
    /**
     * Returns the levelSlider GUI parameter
     */
    @Override
    public GuiParameterSlider getLevelSlider() { 
    	return levelSlider;
    }
    
    /**
     * Returns the windowSlider GUI parameter
     */
    @Override
    public GuiParameterSlider getWindowSlider() { 
    	return windowSlider;
    }

    
    /**
     * Returns the gammaSlider GUI parameter
     */
    @Override
    public GuiParameterSlider getGammaSlider() { 
    	return gammaSlider;
    }

	/**
	 * Returns the JPanel on which everything else is mounted 
	 *       and throws an ApplicationException if a module can't be constructed
	 * @return The panel which contains all the widget functionality, including sliders
	 * @throws ApplicationException if a module can't be constructed
	 */
	@Override
	public JPanel getJPanel() throws ApplicationException {

		// If the panel has already been created, return a pointer to the panel
		if(ourPanel != null) return (ourPanel);

		// Get a pointer to the parameter service
        GuiParameterService GUIParameterService = 
        					(GuiParameterService)
        					Application.getUtilities().
        					getModuleManager().
        					getModule("parameters");

		// Create the side panel slider for gamma
		gammaSlider = (GuiParameterSlider)
				GUIParameterService.GUIParameterFactory("GuiParameterSlider", 
														 gammaSliderLabelText, 
													     gammaSliderToolTipText, 
												         0, true);
		gammaSlider.setOrientation(JSlider.HORIZONTAL);
		gammaSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
		gammaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		// 1/6 and 6 are reciprocals, so the gamma range is symmetric in ratio about 1.
		gammaSlider.setMinValue(1.0/6.0);
		gammaSlider.setMaxValue(6.0);
		gammaSlider.setIncrement(.01);	
		gammaSlider.setTickCount(5);
		gammaSlider.setLabelCount(5);
		gammaSlider.setValueDisplayFormat("%.2f");
		gammaSlider.setInitialValue(this.gammaValue);
 		gammaSlider.addGUIParameterChangeListener(this);
 		gammaSlider.setMinLabel(gammaMinLabel);
 		gammaSlider.setMaxLabel(gammaMaxLabel);

 		// Create the side panel slider for level
		levelSlider = 	(GuiParameterSlider)
						GUIParameterService.GUIParameterFactory("GuiParameterSlider", 
																levelSliderLabelText, 
																levelSliderToolTipText, 
																0, true);
		levelSlider.setOrientation(JSlider.HORIZONTAL);
		levelSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		// levelToMarker and markerToLevel read these bounds back from the slider, so changing them
		// rescales the marker mapping.
		levelSlider.setMinValue(levelSliderMinValue);
		levelSlider.setMaxValue(levelSliderMaxValue);
		levelSlider.setIncrement(.01);
		levelSlider.setTickCount(5);
		levelSlider.setLabelCount(5);
		levelSlider.setValueDisplayFormat("%.2f");
		levelSlider.setInitialValue(this.levelValue);
		levelSlider.addGUIParameterChangeListener(this);

		// Create the side panel slider for window
		windowSlider = 	(GuiParameterSlider)
						GUIParameterService.GUIParameterFactory("GuiParameterSlider", 
																windowSliderLabelText, 
																windowSliderToolTipText, 
														         0, true);
		windowSlider.setOrientation(JSlider.VERTICAL);
		windowSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		// windowToMarker, markerToWindow and the axis at window 100 depend on these bounds.
		windowSlider.setMinValue(windowSliderMinValue);
		windowSlider.setMaxValue(windowSliderMaxValue);
		windowSlider.setIncrement(.01);
		windowSlider.setTickCount(5);
		windowSlider.setLabelCount(5);
		windowSlider.setValueDisplayFormat("%.2f");
		windowSlider.setInitialValue(this.windowValue);
		windowSlider.addGUIParameterChangeListener(this);

		// Layout: gamma slider on row 0 across both columns, window slider in column 0 of row 1,
		// center panel in column 1 of row 1, and level slider on row 2 across both columns.
		GridBagLayout thisLayout = new GridBagLayout();
		GridBagConstraints thisConstraints = new GridBagConstraints();
		ourPanel = new JPanel();
		ourPanel.setLayout(thisLayout);
		thisConstraints.insets = new Insets( 1, 1, 1, 1 );

		// Add the gamma slider to the overall panel
		JPanel gammaSliderJPanel = ((GuiParameter)gammaSlider).getJPanel();							
        // thisConstraints is reused for every component, so any field not set again keeps its
        // value from the previous add. The later adds rely on this for gridheight.
        thisConstraints.fill = GridBagConstraints.HORIZONTAL;
        thisConstraints.weighty = 0.0;
        thisConstraints.weightx = 1.0;
		thisConstraints.gridx = 0;
        thisConstraints.gridy = 0;
        thisConstraints.gridwidth = 2;
        thisConstraints.gridheight = 1;
        thisConstraints.anchor = GridBagConstraints.WEST;
		thisLayout.setConstraints(gammaSliderJPanel, thisConstraints);
        ourPanel.add(gammaSliderJPanel);

		// Add the window slider to the overall panel
        JPanel windowSliderJPanel = ((GuiParameter)windowSlider).getJPanel();							
        thisConstraints.fill = GridBagConstraints.VERTICAL;
        thisConstraints.weighty = 1.0;
        thisConstraints.weightx = 0.0;
		thisConstraints.gridx = 0;
        thisConstraints.gridy = 1;
        thisConstraints.gridwidth = 1;
        thisConstraints.anchor = GridBagConstraints.WEST;
		thisLayout.setConstraints(windowSliderJPanel, thisConstraints);
        ourPanel.add(windowSliderJPanel);

     	// Create the center panel which holds the marker
     	ourCenterPanel = new CenterPanel();     
		ourCenterPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// Add a mouse listener to the center panel
		ourCenterPanel.addMouseListener( this );
		ourCenterPanel.addMouseMotionListener( this );

       	// Add the center panel to the overall panel
        thisConstraints.fill = GridBagConstraints.BOTH;
        thisConstraints.weighty = 1.0;
        thisConstraints.weightx = 1.0;
		thisConstraints.gridx = 1;
        thisConstraints.gridy = 1;
        thisConstraints.gridwidth = 1;
        thisConstraints.anchor = GridBagConstraints.CENTER;
		thisLayout.setConstraints(ourCenterPanel, thisConstraints);
        ourPanel.add(ourCenterPanel);

        // Add the level slider to the overall panel
 		JPanel levelSliderJPanel = ((GuiParameter)levelSlider).getJPanel();							
        thisConstraints.fill = GridBagConstraints.HORIZONTAL;
        thisConstraints.weighty = 0.0;
        thisConstraints.weightx = 1.0;
		thisConstraints.gridx = 0;
        thisConstraints.gridy = 2;
        thisConstraints.gridwidth = 2;
        thisConstraints.gridheight = 1;
        thisConstraints.anchor = GridBagConstraints.WEST;
		thisLayout.setConstraints(levelSliderJPanel, thisConstraints);
        ourPanel.add(levelSliderJPanel);

		if (borderVisible) {
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		}
		else
			ourPanel.setBorder(BorderFactory.createEmptyBorder());

		ourPanel.setVisible(visible);
		return(ourPanel);

	} // end of getJPanel

	// Does nothing
	@Override
	public void actionPerformed(ActionEvent e) { }

	// Pick up changes to the sliders
	@Override
	public void dataChanged(GuiParameterData obj, boolean adjusting) throws ApplicationException {

		// if the source is the level Slider, 
		if (obj == levelSlider){
			// A slider change moves the marker, but the value is not read back from the marker, so
			// it keeps the slider's exact value.
			levelValue = levelSlider.getValue().doubleValue();							// just set the level value to the new level slider value
			ourCenterPanel.setMarkerX(levelToMarker(levelValue));			// convert levelValue to x-coordinate
			ourCenterPanel.repaint();
		}
		else
			if (obj == windowSlider){
				windowValue = windowSlider.getValue().doubleValue();						// just set the window value to the new window slider value
				ourCenterPanel.setMarkerY(windowToMarker(windowValue));		// convert windowValue to y-coordinate				
				ourCenterPanel.repaint();		
			}
			else
				if (obj == gammaSlider){
					gammaValue = gammaSlider.getValue().doubleValue();					// just set the gamma value to the new gamma slider value
				}
		// Every slider change is forwarded with the slider itself as the source, not this control,
		// and with the slider's adjusting flag. This also happens for a source that matches none
		// of the three sliders.
		fireGUIParameterChangeListenerDataChanged(obj, adjusting);			// reports the change to the listeners
	}

	/**
	 * Sets the weight for this GUI parameter.
	 * @param weight the weight for this GUI parameter
	 */
	@Override
	public void setWeight( int weight ) { 
		this.weight = weight;
	}

	/**
	 * Returns the weight for this GUI parameter.
	 * @return the weight for this GUI parameter
	 */
	@Override
	public int getWeight() {
		return weight;
	}

	/** 
	 * Sets the label text for this GUI parameter 
	 * @param labelText the label to be attached to the GUI parameter
	 */
	@Override
	public void setLabelText( String labelText ) {
		this.labelText = labelText;    	
	}
	
	/** 
	 * Returns the label text for this GUI parameter. 
	 * @return the label text for this GUI parameter.
	 */
	@Override
	public String getLabelText() {
		return labelText;     
	}
	
	/** 
	 * Sets the mouse over tool tip text for this GUI parameter.
	 * @param toolTipText tool tip text to be set for the GUI parameter
	 */
	@Override
	public void setToolTipText( String toolTipText ) {
		this.toolTipText = toolTipText;
	}
	
	/** 
	 * Returns the mouse over tool tip text for this GUI parameter.
	 */
	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * Returns an instance of an exact duplicate of this GUI parameter
	 * @returns an instance of an exact duplicate of this GUI parameter
	 */
	@Override
	public Object cloneMe() throws CloneNotSupportedException{
		// Object.clone is shallow, so the copy shares the sliders, panels and listener list with
		// this instance.
		return super.clone(); 
	}

	/**
	 * Set the side panel border visibility
	 * @param borderVisible visibility of the border. 
	 *        True - draw a titled border, false - empty border.
	 */
	@Override
	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;		
	}

	/**
	 * Return whether the side panel border is visible or not
	 * @return whether the side panel border is visible or not
	 */
	@Override
	public boolean isBorderVisible() {
		return borderVisible;
	}

	/**
	 * Returns true if the GUI parameter is enabled
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets this GUI parameter as enabled or grayed out
	 * @param enabled true = enabled, false = disabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		// The sliders and center panel exist only after getJPanel, so setEnabled may be called
		// before or after the panel is built.
		if(levelSlider != null) levelSlider.setEnabled(enabled);
		if(windowSlider != null) windowSlider.setEnabled(enabled);
		if(gammaSlider != null) gammaSlider.setEnabled(enabled);
		if(ourCenterPanel != null) ourCenterPanel.setEnabled(enabled);
	}
	
	/**
	 * Return whether this GUI parameter is visible or hidden
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets this GUI parameter as visible or hidden
	 * @param visible true = visible, false = hidden
	 */
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Before getJPanel, only the flag is recorded.
		if(ourPanel != null)	ourPanel.setVisible(this.visible);
	}

	/**
	 * Returns the gammaSlider text
	 */
	public String getGammaSliderLabelText() {
		return gammaSliderLabelText;
	}

	/** 
	 * Sets the gammaSlider text
	 * @param gammaSliderLabelText the label to be attached to this gammaSlider GUI parameter
	 */
	public void setGammaSliderLabelText(String gammaSliderLabelText) {
		this.gammaSliderLabelText = gammaSliderLabelText;
	}

	/**
	 * Returns the gammaSlider mouse over tool tip GUI parameter
	 */
	public String getGammaSliderToolTipText() {
		return gammaSliderToolTipText;
	}

	/** 
	 * Sets the gammaSlider mouse over tool tip GUI parameter
	 * @param gammaSliderToolTipText the gammaSlider mouse over tool tip text
	 */
	public void setGammaSliderToolTipText(String gammaSliderToolTipText) {
		this.gammaSliderToolTipText = gammaSliderToolTipText;
	}

	/**
	 * Returns the level slider label text
	 */
	public String getLevelSliderLabelText() {
		return levelSliderLabelText;
	}

	/** 
	 * Sets the level slider label text
	 * @param levelSliderLabelText the label to be attached to this levelSlider GUI parameter
	 */
	public void setLevelSliderLabelText(String levelSliderLabelText) {
		this.levelSliderLabelText = levelSliderLabelText;
	}

	/**
	 * Returns the level slider mouse over tool tip GUI parameter
	 */
	public String getLevelSliderToolTipText() {
		return levelSliderToolTipText;
	}

	/** 
	 * Sets the level slider mouse over tool tip GUI parameter
	 * @param levelSliderToolTipText the levelSlider mouse over tool tip text
	 */
	public void setLevelSliderToolTipText(String levelSliderToolTipText) {
		this.levelSliderToolTipText = levelSliderToolTipText;
	}

	/**
	 * Returns the window slider label text
	 */
	public String getWindowSliderLabelText() {
		return windowSliderLabelText;
	}

	/** 
	 * Sets the window slider label text
	 * @param windowSliderLabelText the label to be attached to this windowSlider GUI parameter
	 */
	public void setWindowSliderLabelText(String windowSliderLabelText) {
		this.windowSliderLabelText = windowSliderLabelText;
	}

	/**
	 * Returns the window slider mouse over tool tip GUI parameter
	 */
	public String getWindowSliderToolTipText() {
		return windowSliderToolTipText;
	}

	/** 
	 * Sets the windowSlider mouse over tool tip GUI parameter
	 * @param windowSliderToolTipText the window slider mouse over tool tip text
	 */
	public void setWindowSliderToolTipText(String windowSliderToolTipText) {
		this.windowSliderToolTipText = windowSliderToolTipText;
	}

	/**
	 * Sets the gammaSlider min label text.
	 * @param gammaMinLabel the gammaSlider min label text
	 */
	@Override
	public void setGammaMinLabel(String gammaMinLabel) {
		this.gammaMinLabel = gammaMinLabel;
	}

	/**
	 * Sets the gammaSlider max label text.
	 * @param gammaMaxLabel the gammaSlider max label text
	 */
	@Override
	public void setGammaMaxLabel(String gammaMaxLabel) {
		this.gammaMaxLabel = gammaMaxLabel;
	}

	/**
	 * Set the points of the good region polygon
	 *
	 * @param goodRegion an array of points in level/window values
	 */
	@Override
	public void setGoodRegion(Point[] goodRegion){
		// Requires getJPanel to have run. Points are in level and window values and are converted
		// to pixels at paint time.
		ourCenterPanel.setGoodRegion(goodRegion);
	}

	/**
	 * Sets the minimum level value in the widget in the x-direction.
	 * 
	 * @param minValue the minimum level value in the widget in the x-direction
	 */
	@Override
	public void setLevelSliderMinValue(double minValue) {
		// rounds up to the nearest multiple of 50
		this.levelSliderMinValue = 50*Math.ceil(minValue/50);
	}
	
	/**
	 * Sets the maximum level value in the widget in the x-direction.
	 * 
	 * @param maxValue the maximum level value in the widget in the x-direction
	 */
	@Override
	public void setLevelSliderMaxValue(double maxValue) {
		// rounds the slider up to the nearest multiple of 50
		this.levelSliderMaxValue = 50*Math.ceil(maxValue/50);
	}
	
	/**
	 * Sets the minimum window value in the widget in the y-direction.
	 * 
	 * @param minValue the minimum window value in the widget in the y-direction
	 */
	@Override
	public void setWindowSliderMinValue(double minValue) {
		// rounds up to the nearest multiple of 50
		this.windowSliderMinValue = 50*Math.ceil(minValue/50);
	}
	
	/**
	 * Sets the maximum window value in the widget in the y-direction.
	 * 
	 * @param maxValue the maximum window value for the widget in the y-direction
	 */
	@Override
	public void setWindowSliderMaxValue(double maxValue) {
		// rounds the slider up to the nearest multiple of 50
		this.windowSliderMaxValue = 50*Math.ceil(maxValue/50);
	}
	
	/************************************************************************
	 * The panel that holds the marker.
	 ************************************************************************/
    private class CenterPanel  extends JComponent {
    private boolean firstTime = true;
    private Marker marker = new Marker();
    private int markerWidth = 10;
    /**
     * Copied from RANGE_BUFFER when the panel is created; a later change to RANGE_BUFFER does not
     * reach an existing panel.
     */
    private double triangleBuffer = RANGE_BUFFER;  // buffer around the triangle

    private double xGoodRegion [];  // container for x coordinates of good region points
    private double yGoodRegion [];  // container for y coordinates of good region points
    
    /**
     * Size seen at the last paint, used to detect resizes.
     */
    private int ourWidth = 0;
    private int ourHeight = 0;

    	// Constructor
        CenterPanel() {
        	setOpaque( true );
        }

        /**
         * Return the marker
         * @return The marker.
         */
        public Marker getMarker() { return marker; }

        /**
         * Set the marker width
         * @param markerWidth The width of the marker.
         */
        public void setMarkerWidth(int markerWidth) { this.markerWidth = markerWidth;
        }

        /**
         * Returns the markerWidth.
         * @return The width of the marker.
         */
        public int getMarkerWidth() {
            return markerWidth;
        }
        
        /**
         * Returns the triangle's buffer.
         * @return the triangleBuffer
         */
        public double getTriangleBuffer() { return triangleBuffer; }

        /**
         * Sets the triangle's buffer.
         * @param triangleBuffer The triangleBuffer to set
         */
        public void setTriangleBuffer(double triangleBuffer) { this.triangleBuffer = triangleBuffer; }

	    /**
	     * Sets the points used to define the good region.
	     *
	     * @param goodRegion a set of points defining the good region polygon
	     */
	    public void setGoodRegion( Point [] goodRegion ) {
	    	bug.logMessage(this, "setGoodRegion");
	    	// Replaces any earlier region. Each Point is split into level and window values.
	    	xGoodRegion = new double [goodRegion.length];
	    	yGoodRegion = new double [goodRegion.length];

	    	// convert points to x and y suitable for plotting
	    	for (int i=0; i<goodRegion.length; i++){
		    	xGoodRegion[i] = goodRegion[i].getX();
		    	yGoodRegion[i] = goodRegion[i].getY();
		    	bug.logMessage(this, "x = " + xGoodRegion[i] + ", y = " + yGoodRegion[i]);
	    	}
	    }


        /**
         * Paints the good region, the axes and the marker
         * @param g - the graphics context
         */
         
         @Override
         public synchronized void paintComponent(Graphics g) {
         	bug.logMessage(this, "paintComponent");
            Graphics2D g2 = (Graphics2D) g;

            // The panel is opaque, so it must paint every pixel itself; this fill clears the
            // previous frame.
            g2.setColor(getBackground());
            // Paint main window
            g2.fillRect(0,0, getWidth(), getHeight() );
            
      		RenderingHints renderHints = new RenderingHints(null);
      		renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      		renderHints.put(RenderingHints.KEY_ANTIALIASING, 
      						RenderingHints.VALUE_ANTIALIAS_ON);
  			g2.setRenderingHints(renderHints);
        	g2.setStroke( new BasicStroke( (float) 1.0 ) );              

			
        	// setGoodRegion must have been called before the first paint, with at least one point,
        	// because both arrays and x[0] are read here.
        	int x [] = new int [xGoodRegion.length];
        	int y [] = new int [yGoodRegion.length];
        	for (int i=0; i<xGoodRegion.length; i++){
        		x[i] = (int)levelToMarker(xGoodRegion[i]);		// convert from level in x range to marker widget coordinates
        		y[i] = (int)windowToMarker(yGoodRegion[i]);		// convert from window in y range to marker widget coordinates
        	}

        	// Paint the good region polygon
        	GradientPaint grad = null;
        	// The gradient runs from black at the first vertex to white at the last vertex.
        	grad = new GradientPaint(x[0], y[0], Color.BLACK, x[x.length-1], y[y.length-1], Color.WHITE);
        	g2.setPaint(grad);
        	g2.fillPolygon(x, y, x.length);
            
        	// Paint the L and W axes
            g2.setColor(Color.BLACK);
            // Vertical axis at level 0, spanning the full window range.
            g2.drawLine((int)levelToMarker(0.0), (int)windowToMarker(windowSlider.getMinValue().doubleValue()),
            			(int)levelToMarker(0.0), (int)windowToMarker(windowSlider.getMaxValue().doubleValue()));
            // Horizontal axis at window 100, which is the midpoint of the default 0 to 200 window
            // range.
            g2.drawLine((int)levelToMarker(levelSlider.getMinValue().doubleValue()), (int)windowToMarker(100),
            			(int)levelToMarker(levelSlider.getMaxValue().doubleValue()), (int)windowToMarker(100));
        	
            
            // Paint the marker
            marker.setWidth(markerWidth);
            // The marker height follows the panel's aspect ratio. A 10-wide marker in a 200x150
            // panel is 7.5 high.
            double markerHeight = marker.getWidth() * getHeight()/getWidth();
            marker.setHeight(markerHeight);
            
            // If initializing the center panel, set the marker position and window size
            if(firstTime) {
            	firstTime = false;
	            marker.setX(levelToMarker(levelValue));
	            marker.setY(windowToMarker(windowValue));
	            ourWidth = getWidth();
	            ourHeight = getHeight();
            }
            // If the size of the center panel has changed by dragging the screen, 
            //    properly relocate the marker based on the change in width
            if(ourWidth != getWidth()) {
	            // A resize scales the marker position by the same ratio as the panel. x 100 in a
	            // width of 200 becomes 150 at width 300, truncated to an int.
	            int newPosX = (int)((marker.getX() * getWidth()) / ourWidth); 
	            marker.setX(newPosX);
				ourWidth = getWidth();
            }
            if(ourHeight != getHeight()) {
	            int newPosY = (int)((marker.getY() * getHeight()) / ourHeight);
	            marker.setY(newPosY);
  				ourHeight = getHeight();
            }
            marker.draw(g2);

          }

        /**
         * Set the marker position
         * @param p The point to set the marker.
         */
        public void setMarkerPosition(Point p) { marker.setPosition(p); 
        }

        /**
         * Sets the x location of the marker.
         * @param xValue the x-coordinate of the marker.
         */
        public void setMarkerX(double xValue) { 
        	// Truncates to a whole pixel and keeps the current y.
        	Point p = new Point((int)xValue, (int)marker.getY());
        	marker.setPosition(p);
        }

        /**
         * Sets the y location of the marker.
         * @param yValue the y-coordinate of the marker.
         */
        public void setMarkerY(double yValue) { 
        	// Truncates to a whole pixel and keeps the current x.
        	Point p = new Point((int)marker.getX(), (int)yValue);
        	marker.setPosition(p);
        }
      } // End of CenterPanel class

    /************************************************************************
     * The marker, a yellow triangle with a light gray outline
     ************************************************************************/
    private class Marker {
        private double x;
        private double xPrev;
        private double y;
        private double yPrev;
        private double width;
        private double height;

        public double getX() { return x; }
        public double getXPrev() { return xPrev; }
        public void setX(double x) { 
        	this.xPrev = this.x;
        	this.x = x; 
        }    	
        public double getY() { return y; }
        public double getYPrev() { return yPrev; }
        public void setY(double y) { 
        	this.yPrev = this.y;
        	this.y = y; 
        }    	
        /**
         * Records the previous position before moving, as setX and setY do for one axis.
         */
        public void setPosition(Point p) {
        	xPrev = x;
        	yPrev = y;
            x = p.getX();
            y = p.getY();
        }
        public double getWidth() { return width; }
        public void setWidth(double width) { this.width = width; }
        public double getHeight() { return height; }
        public void setHeight(double height) { this.height = height; }

        void draw(Graphics g) {
        	Graphics2D g2 = (Graphics2D) g;
    		double dx = width  / 2.0;
    		double dy = height / 2.0;
			int h [] = new int [3];
			int k [] = new int [3];
			
			// (x, y) is the centre. The outer light gray triangle, apex up, is half a marker plus
			// one pixel out each way. Example: x 100, y 50, width 10, height 7.5 gives h =
			// 94,100,106 and k = 54,45,54.
			h[0] = (int)(x-dx-1);
			h[1] = (int)x;
			h[2] = (int)(x+dx+1);
			k[0] = (int)(y+dy+1);
			k[1] = (int)(y-dy-1);
			k[2] = (int)(y+dy+1);
			g2.setPaint(Color.LIGHT_GRAY);
			g2.fillPolygon(h, k, 3);

			// The yellow fill is pulled one pixel inward at the base corners and the apex height,
			// leaving a one-pixel gray outline. With the numbers above, h = 95,100,105 and k =
			// 53,46,53.
			h[0] = h[0]+1;
			h[2] = h[2]-1;
			k[0] = k[0]-1;
			k[1] = k[1]+1;
			k[2] = k[2]-1;
			g2.setPaint(Color.YELLOW);	
			g2.fillPolygon(h, k, 3);
    	}
       /**
         * Checks to see if the point p is in the marker.
         * @param x the mouse click x coordinate
         * @param y the mouse click y coordinate
         * @return true if the mouse point (x, y) is in the marker
         */
        public boolean contains( int x, int y ) {
        	// Calculate the radius from the center of the marker to the mouse point (x, y)
    	    double r = Math.sqrt( (this.x - x) * (this.x - x) + (this.y - y) * (this.y - y));
    	    
    	    // Multiply the maximum of width and height by 1.5 to come up with a new marker radius
    	    //    which is bigger than the height or width but is a circle
    	    if ( r < 1.5 * Math.max( width, height ) )
    	    		return true;
    	    else
    	    	return false;
        }
   } // end of Marker class
 }
