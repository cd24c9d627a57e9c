/*
 * Implements a combined brightness, contrast and gamma control: two sliders and a draggable marker
 * inside a triangle edit brightness and contrast together, and a third slider edits gamma. The
 * marker's x maps linearly to brightness and its y to contrast, using the bounds of the outer
 * triangle that CenterPanel computes on each paint. Every change path keeps three things in step:
 * the sliders, the marker position and the cached double values. These paths are marker drags,
 * slider edits and the programmatic setters. Registered listeners are then notified. getJPanel
 * must run before the setters, conversions or mouse handlers, because it creates the sliders and
 * the centre panel they dereference.
 */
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
import java.awt.Polygon;
import java.awt.Rectangle;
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
 * Listens to its own three sliders and to mouse events on the centre panel, and re-publishes every
 * change to its own listeners.
 */
public class GuiParameterBCGControlImpl
	implements GuiParameterBCGControl, GuiParameter, Cloneable, ActionListener, GuiParameterChangeListener, MouseListener, MouseMotionListener {

	/**
	 * Stays null if the debugger module lookup in the constructor throws; mousePressed and
	 * Marker.contains log through it.
	 */
	DebuggerService bug;

	/**
	 * Brightness and contrast start at 0, the low end of the inner 0..100 range; gamma starts at
	 * 1.0, inside the slider's logarithmic 0.1..10 range.
	 */
	private double brightnessValue = 0.0;
	private double contrastValue = 0.0;
	private double gammaValue = 1.0;
	/**
	 * Created lazily by the first addGUIParameterChangeListener; guarded by this object's monitor
	 * and skipped by serialization.
	 */
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;
	/**
	 * Set only by a left-button press that lands on the marker; it gates both drag handling and
	 * the final event on release.
	 */
	private boolean markerClicked = false;

	/**
	 * Built once by getJPanel and reused; a non-null value means the sliders and centre panel
	 * exist.
	 */
	private JPanel ourPanel = null;

	private CenterPanel ourCenterPanel = null;

	private GuiParameterSlider brightnessSlider = null;
	private GuiParameterSlider contrastSlider = null;
	private GuiParameterSlider gammaSlider = null;

	private int weight = 0;
	String labelText = "";
	String toolTipText = "";
	private boolean borderVisible = true;

	private boolean enabled = true;
	private boolean visible = true;

	/**
	 * These label and tooltip texts are read only when getJPanel creates the sliders, so changes
	 * made later do not reach the sliders.
	 */
	private String gammaSliderLabelText = "Gamma";
	private String gammaSliderToolTipText;
	private String brightnessSliderLabelText = "Brightness";
	private String brightnessSliderToolTipText;
	private String contrastSliderLabelText = "Contrast";
	private String contrastSliderToolTipText;

	/**
	 * Passed to the gamma slider when it is built; null by default.
	 */
	private String gammaMinLabel = null;
	private String gammaMaxLabel = null;

	/**
	 * If the module manager throws, shutdown is requested but construction still completes with
	 * bug left null.
	 */
	public GuiParameterBCGControlImpl() {
		try {
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException ae) {
			Application.getInstance().requestApplicationShutdown(new ApplicationException("Unable to get debugger!", ae));
		}
	}

	// ////////////////////////////////////////////////////////////////
	// public methods //
	// ////////////////////////////////////////////////////////////////

	public void setInitialBrightnessValue(double brightnessValue) {
		// Only stores the value. getJPanel uses it as the slider's initial value and the first
		// paint uses it to place the marker; no event is fired.
		this.brightnessValue = brightnessValue;
	}

	public void setInitialContrastValue(double contrastValue) {
		this.contrastValue = contrastValue;
	}

	public void setInitialGammaValue(double gammaValue) {
		this.gammaValue = gammaValue;
	}

	/**
	 * Places the marker first so that it is clamped into the triangle, then derives the stored
	 * brightness back from the clamped marker x.
	 */
	public void setBrightnessValue(double brightness, boolean fireEvent, boolean adjusting) throws ApplicationException {
		ourCenterPanel.setMarkerX(brightnessToMarker(brightness));
		ourCenterPanel.repaint();
		// The round trip through an int pixel position means the stored value can differ from the
		// argument. For example, a value outside the triangle ends up on its edge.
		double markerBackToBrightness = markerToBrightness(ourCenterPanel.getMarker().getX());
		brightnessSlider.setValue(markerBackToBrightness, false, false); // do not fire event
		brightnessValue = markerBackToBrightness;

		// Listeners receive this control itself as the data source on this path, unlike
		// dataChanged, which passes the slider.
		if (fireEvent) {
			fireGUIParameterChangeListenerDataChanged(this, adjusting);
		}
	}

	/**
	 * Same round trip as setBrightnessValue, along the marker's y axis.
	 */
	public void setContrastValue(double contrast, boolean fireEvent, boolean adjusting) throws ApplicationException {
		ourCenterPanel.setMarkerY(contrastToMarker(contrast));
		ourCenterPanel.repaint();
		double markerBackToContrast = markerToContrast(ourCenterPanel.getMarker().getY());
		contrastSlider.setValue(markerBackToContrast, false, false); // do not fire
		contrastValue = markerBackToContrast;

		if (fireEvent) {
			fireGUIParameterChangeListenerDataChanged(this, adjusting);
		}
	}

	/**
	 * Gamma has no marker, so the value goes straight to the slider and the field without clamping
	 * here.
	 */
	public void setGammaValue(double gammaValue, boolean fireEvent, boolean adjusting) throws ApplicationException {
		gammaSlider.setValue(gammaValue, false, false); // do not fire
		this.gammaValue = gammaValue;

		if (fireEvent) {
			fireGUIParameterChangeListenerDataChanged(this, adjusting);
		}
	}

	public double getBrightnessValue() {
		return brightnessValue;
	}

	public double getContrastValue() {
		return contrastValue;
	}

	public double getGammaValue() {
		return gammaValue;
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice; removal drops one
	 * occurrence per call.
	 */
	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener gpl) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		GUIParameterChangeListenerList.add(gpl);
	}

	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener gpl) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(gpl);
		}
	}

	/**
	 * Copies the list under the lock and dispatches outside it, so a listener may add or remove
	 * listeners during dispatch without disturbing the loop. It returns quietly when no listener
	 * was ever added.
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData gpd, boolean adjusting) throws ApplicationException {
		ArrayList listenerList;
		synchronized (this) { // synchronized for clone
			if (GUIParameterChangeListenerList == null) { return; }
			listenerList = (ArrayList)GUIParameterChangeListenerList.clone();
		}
		// fire outside of synchronized
		for (int i = 0; i < listenerList.size(); i++) {
			((GuiParameterChangeListener)listenerList.get(i)).dataChanged(gpd, adjusting);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// MouseListener interface //
	// ////////////////////////////////////////////////////////////////

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Presses are ignored when the control is disabled or the button is not the left one; a press
	 * off the marker leaves markerClicked false, so the following drag does nothing.
	 */
	public void mousePressed(MouseEvent e) {
		if (!enabled) { return; }
		if (e.getButton() != MouseEvent.BUTTON1) {
			bug.logMessage(this, "Not left mouse button, exiting...");
			return;
		}

		if (ourCenterPanel.getMarker().contains(e.getX(), e.getY())) {
			markerClicked = true;
		}
	}

	/**
	 * Ends a marker drag by pushing the final marker position to both sliders with adjusting
	 * false. This follows the adjusting=true updates sent while dragging.
	 */
	public void mouseReleased(MouseEvent e) {
		if (markerClicked) {
			markerClicked = false;

			// fire events
			try {
				// The sliders receive fireEvent true here and their listeners include this object,
				// so dataChanged re-places the marker and forwards the change.
				brightnessSlider.setValue(markerToBrightness(ourCenterPanel.getMarker().getX()), true, false);
				contrastSlider.setValue(markerToContrast(ourCenterPanel.getMarker().getY()), true, false);
			} catch (ApplicationException ae) {
				Application.getInstance().requestApplicationShutdown(ae);
			}
		}

	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Moves the marker toward the mouse, clamped to the triangle by setMarkerPosition, then
	 * converts its position to slider values flagged as still adjusting.
	 */
	public void mouseDragged(MouseEvent e) {
		// fire events
		if (markerClicked) {
			ourCenterPanel.setMarkerPosition(e.getPoint());
			ourCenterPanel.repaint();
			try {
				brightnessSlider.setValue(markerToBrightness(ourCenterPanel.getMarker().getX()), true, true);
				contrastSlider.setValue(markerToContrast(ourCenterPanel.getMarker().getY()), true, true);
			} catch (ApplicationException ae) {
				Application.getInstance().requestApplicationShutdown(ae);
			}
		}

	}

	/**
	 * Shows a crosshair only while the pointer is over the marker, as a cue that it can be
	 * grabbed.
	 */
	public void mouseMoved(MouseEvent e) {
		if (ourCenterPanel.getMarker().contains(e.getX(), e.getY())) {
			ourCenterPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		} else {
			ourCenterPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Maps the full slider range linearly onto the triangle's width. With bounds x=2 and width 280
	 * and a range of -20..120, brightness 0 gives 20*280/140+2 = 42 and brightness 100 gives 242.
	 */
	private double brightnessToMarker(double brightness) {
		Rectangle r = ourCenterPanel.getTriangleBounds();
		double bsmax = brightnessSlider.getMaxValue().doubleValue();
		double bsmin = brightnessSlider.getMinValue().doubleValue();
		double denominator = bsmax - bsmin;
		double width = r.getWidth();
		return (brightness - bsmin) * width / denominator + r.getX();
	}

	/**
	 * Inverse of brightnessToMarker: marker x 42 with the same bounds gives (40)*140/280-20 = 0. A
	 * zero-width bounds, as before the first paint, divides by zero.
	 */
	private double markerToBrightness(double markerX) {
		Rectangle r = ourCenterPanel.getTriangleBounds();
		double bsmax = brightnessSlider.getMaxValue().doubleValue();
		double bsmin = brightnessSlider.getMinValue().doubleValue();
		double numerator = bsmax - bsmin;
		double width = r.getWidth();
		return (markerX - r.getX()) * numerator / width + bsmin;
	}

	/**
	 * The height is negated so that larger contrast sits higher on screen. With bounds y=2 and
	 * height 140, contrast 0 gives 20*(-140)/140+2+140 = 122, and contrast 100 gives 22.
	 */
	private double contrastToMarker(double contrast) {
		Rectangle r = ourCenterPanel.getTriangleBounds();
		double csmax = contrastSlider.getMaxValue().doubleValue();
		double csmin = contrastSlider.getMinValue().doubleValue();
		double denominator = csmax - csmin;
		double height = -r.getHeight();
		return (contrast - csmin) * height / denominator + r.getY() + r.getHeight();
	}

	/**
	 * Inverse of contrastToMarker: marker y 22 with the same bounds gives (22-142)*140/(-140)-20 =
	 * 100.
	 */
	private double markerToContrast(double markerY) {
		Rectangle r = ourCenterPanel.getTriangleBounds();
		double csmax = contrastSlider.getMaxValue().doubleValue();
		double csmin = contrastSlider.getMinValue().doubleValue();
		double numerator = csmax - csmin;
		double height = -r.getHeight();
		return (markerY - r.getY() - r.getHeight()) * numerator / height + csmin;
	}

	/**
	 * These getters return null until getJPanel has built the sliders.
	 */
	public GuiParameterSlider getBrightnessSlider() {
		return brightnessSlider;
	}

	public GuiParameterSlider getContrastSlider() {
		return contrastSlider;
	}

	public GuiParameterSlider getGammaSlider() {
		return gammaSlider;
	}

	// ////////////////////////////////////////////////////////////////
	// GuiParameter interface //
	// ////////////////////////////////////////////////////////////////

	public javax.swing.JPanel getJPanel() throws ApplicationException {
		// Later calls return the same panel without rebuilding, so configuration setters only take
		// effect when called before the first call.
		if (ourPanel != null) { return ourPanel; }
		/////////////////////////////////////////
		// Sliders
		/////////////////////////////////////////
		GuiParameterService gps = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");
		// Each slider comes from the parameters module's factory, which receives the stored label
		// and tooltip text.
		gammaSlider = (GuiParameterSlider)gps.GUIParameterFactory("GuiParameterSlider", gammaSliderLabelText, gammaSliderToolTipText, 0, true);
		gammaSlider.setOrientation(JSlider.HORIZONTAL);
		// The logarithmic scale gives equal slider travel to 0.1..1 and 1..10, around the neutral
		// gamma of 1.0.
		gammaSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
		gammaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		gammaSlider.setMinValue(0.1);
		gammaSlider.setMaxValue(10.0);
		gammaSlider.setIncrementCount(100);
		gammaSlider.setTickCount(5);
		gammaSlider.setLabelCount(5);
		gammaSlider.setValueDisplayFormat("%.1f");
		gammaSlider.setInitialValue(gammaValue);
		gammaSlider.addGUIParameterChangeListener(this);
		gammaSlider.setMinLabel(gammaMinLabel);
		gammaSlider.setMaxLabel(gammaMaxLabel);

		brightnessSlider = (GuiParameterSlider)gps.GUIParameterFactory("GuiParameterSlider", brightnessSliderLabelText, brightnessSliderToolTipText, 0, true);
		brightnessSlider.setOrientation(JSlider.HORIZONTAL);
		brightnessSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		// The range extends RANGE_BUFFER beyond 0..100 on each side. With the default of 20 this
		// gives -20..120, matching the outer triangle whose inner gradient triangle covers 0..100.
		brightnessSlider.setMinValue(0.0 - RANGE_BUFFER);
		brightnessSlider.setMaxValue(100.0 + RANGE_BUFFER);
		brightnessSlider.setIncrement(0.1);
		brightnessSlider.setTickCount(8);
		brightnessSlider.setLabelCount(8);
		brightnessSlider.setValueDisplayFormat("%.1f");
		brightnessSlider.setInitialValue(brightnessValue);
		brightnessSlider.addGUIParameterChangeListener(this);

		contrastSlider = (GuiParameterSlider)gps.GUIParameterFactory("GuiParameterSlider", contrastSliderLabelText, contrastSliderToolTipText, 0, true);
		// The contrast slider is vertical so it sits beside the triangle and lines up with the
		// marker's y axis.
		contrastSlider.setOrientation(JSlider.VERTICAL);
		contrastSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		contrastSlider.setMinValue(0.0 - RANGE_BUFFER);
		contrastSlider.setMaxValue(100.0 + RANGE_BUFFER);
		contrastSlider.setIncrement(0.1);
		contrastSlider.setTickCount(8);
		contrastSlider.setLabelCount(8);
		contrastSlider.setValueDisplayFormat("%.1f");
		contrastSlider.setInitialValue(contrastValue);
		contrastSlider.addGUIParameterChangeListener(this);

		/////////////////////////////////////////
		// JPanel layout
		/////////////////////////////////////////
		GridBagLayout g = new GridBagLayout();
		// One constraints object is reused for every child; each block resets the fields it relies
		// on before calling setConstraints, which records the values at that moment.
		GridBagConstraints c = new GridBagConstraints();
		ourPanel = new JPanel();
		ourPanel.setLayout(g);
		c.insets = new java.awt.Insets(1, 1, 1, 1);
		/////////////////////////////////
		// gammaSlider
		/////////////////////////////////
		JPanel gammaSliderPanel = ((GuiParameter)gammaSlider).getJPanel();
		// Gamma occupies row 0 across both columns and stretches horizontally only.
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.weighty = 0.0;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		g.setConstraints(gammaSliderPanel, c);
		ourPanel.add(gammaSliderPanel);
		/////////////////////////////////
		// contrastSlider
		/////////////////////////////////
		JPanel contrastSliderPanel = ((GuiParameter)contrastSlider).getJPanel();
		// Contrast occupies column 0 of row 1 and takes all the vertical slack next to the
		// triangle.
		c.fill = java.awt.GridBagConstraints.VERTICAL;
		c.weighty = 1.0;
		c.weightx = 0.0;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		g.setConstraints(contrastSliderPanel, c);
		ourPanel.add(contrastSliderPanel);
		/////////////////////////////////
		// CenterPanel
		/////////////////////////////////
		ourCenterPanel = new CenterPanel();
		// A border is required because paintComponent reads its insets to place the triangle.
		ourCenterPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// Register Mouse Listener & Motion Listener
		ourCenterPanel.addMouseListener(this);
		// Presses, releases, drags and moves on the triangle area all go to this object's
		// handlers.
		ourCenterPanel.addMouseMotionListener(this);
		c.fill = java.awt.GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.anchor = java.awt.GridBagConstraints.CENTER;
		g.setConstraints(ourCenterPanel, c);
		ourPanel.add(ourCenterPanel);
		/////////////////////////////////
		// brightnessSlider
		/////////////////////////////////
		JPanel brightnessSliderPanel = ((GuiParameter)brightnessSlider).getJPanel();
		// Brightness takes row 2 across both columns, under the triangle whose width it maps to.
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		c.weighty = 0.0;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.anchor = java.awt.GridBagConstraints.WEST;
		g.setConstraints(brightnessSliderPanel, c);
		ourPanel.add(brightnessSliderPanel);

		/////////////////////////////////////////
		// JPanel border
		/////////////////////////////////////////
		if (borderVisible) {
			// A titled border with empty text draws the frame and shows no caption.
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}

		// Applies any visibility set before the panel existed.
		ourPanel.setVisible(visible);
		return ourPanel;
	}

	// ////////////////////////////////////////////////////////////////
	// ActionListener interface //
	// ////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ae) {
	}

	// ////////////////////////////////////////////////////////////////
	// GuiParameterChangeListener interface //
	// ////////////////////////////////////////////////////////////////

	public void dataChanged(GuiParameterData gpd, boolean adjusting) throws ApplicationException {
		// The source is compared by identity to find which slider changed. A brightness or
		// contrast change moves the marker along its axis and stores the slider's value as given,
		// without the clamped round trip.
		if (gpd == brightnessSlider) {
			double newBrightness = brightnessSlider.getValue().doubleValue();
			ourCenterPanel.setMarkerX(brightnessToMarker(newBrightness));
			ourCenterPanel.repaint();
			brightnessValue = newBrightness;

		} else if (gpd == contrastSlider) {
			double newContrast = contrastSlider.getValue().doubleValue();
			ourCenterPanel.setMarkerY(contrastToMarker(newContrast));
			ourCenterPanel.repaint();
			contrastValue = newContrast;

		} else if (gpd == gammaSlider) {
			gammaValue = gammaSlider.getValue().doubleValue();
		}
		// Every change is forwarded to this control's listeners with the originating slider as the
		// data source, including sources that match no slider.
		fireGUIParameterChangeListenerDataChanged(gpd, adjusting);

	}

	// ////////////////////////////////////////////////////////////////
	// GuiParameterData interface //
	// ////////////////////////////////////////////////////////////////

	public void setWeight(int weight) {
		// Only stored and returned here; nothing in this class reads it.
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the listener list, sliders, panel and
	 * debugger reference with the original.
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;
	}

	public boolean isBorderVisible() {
		return borderVisible;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Propagates only to children that already exist; mousePressed also checks the flag, so a
	 * disabled control ignores marker grabs.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (brightnessSlider != null) {
			brightnessSlider.setEnabled(enabled);
		}
		if (contrastSlider != null) {
			contrastSlider.setEnabled(enabled);
		}
		if (gammaSlider != null) {
			gammaSlider.setEnabled(enabled);
		}
		if (ourCenterPanel != null) {
			ourCenterPanel.setEnabled(enabled);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Applied to the panel immediately if it exists, otherwise when getJPanel builds it.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// methods //
	// ////////////////////////////////////////////////////////////////

	public String getGammaSliderLabelText() {
		return gammaSliderLabelText;
	}

	/**
	 * Like the other slider label and tooltip setters, this must be called before getJPanel to
	 * have any effect.
	 */
	public void setGammaSliderLabelText(String gammaSliderLabelText) {
		this.gammaSliderLabelText = gammaSliderLabelText;
	}

	public String getGammaSliderToolTipText() {
		return gammaSliderToolTipText;
	}

	public void setGammaSliderToolTipText(String gammaSliderToolTipText) {
		this.gammaSliderToolTipText = gammaSliderToolTipText;
	}

	public String getBrightnessSliderLabelText() {
		return brightnessSliderLabelText;
	}

	public void setBrightnessSliderLabelText(String brightnessSliderLabelText) {
		this.brightnessSliderLabelText = brightnessSliderLabelText;
	}

	public String getBrightnessSliderToolTipText() {
		return brightnessSliderToolTipText;
	}

	public void setBrightnessSliderToolTipText(String brightnessSliderToolTipText) {
		this.brightnessSliderToolTipText = brightnessSliderToolTipText;
	}

	public String getContrastSliderLabelText() {
		return contrastSliderLabelText;
	}

	public void setContrastSliderLabelText(String contrastSliderLabelText) {
		this.contrastSliderLabelText = contrastSliderLabelText;
	}

	public String getContrastSliderToolTipText() {
		return contrastSliderToolTipText;
	}

	public void setContrastSliderToolTipText(String contrastSliderToolTipText) {
		this.contrastSliderToolTipText = contrastSliderToolTipText;
	}

	/**
	 * Must be set before getJPanel, which hands both labels to the gamma slider.
	 */
	public void setGammaMinLabel(String gammaMinLabel) {
		this.gammaMinLabel = gammaMinLabel;
	}

	public void setGammaMaxLabel(String gammaMaxLabel) {
		this.gammaMaxLabel = gammaMaxLabel;
	}

	/**
	 * A public mutable instance field: getJPanel reads it for the slider ranges, and each
	 * CenterPanel copies it at construction. Changing it later affects only sliders and panels
	 * built afterwards.
	 */
	public double RANGE_BUFFER = 20.0;

	// ////////////////////////////////////////////////////////////////
	// CenterPanel //
	// ////////////////////////////////////////////////////////////////
	private class CenterPanel extends JComponent {

		/**
		 * Makes the first paint place the marker from the stored values, after the triangle
		 * vertices exist for the conversions.
		 */
		private boolean firstTime = true;

		private Marker marker = new Marker();

		/**
		 * Marker width in pixels; the height is derived from it on every paint.
		 */
		private int markerWidth = 10;

		/**
		 * Copied from RANGE_BUFFER at construction; it sets how far the inner gradient triangle is
		 * inset from the outer one.
		 */
		private double triangleBuffer = RANGE_BUFFER;
		/**
		 * Outer triangle vertices in the order bottom-left, apex, bottom-right, refreshed on every
		 * paint. The clamping methods and getTriangleBounds all read these last-painted values.
		 */
		private double xOutside[] = new double[3];
		private double yOutside[] = new double[3];
		/**
		 * The inner triangle is the same shape scaled by 100/(100+2*triangleBuffer) about the
		 * outer triangle's centre.
		 */
		private double xInside[] = new double[3];
		private double yInside[] = new double[3];

		/**
		 * Panel size at the previous paint, used to detect resizes.
		 */
		private int ourWidth = 0;
		private int ourHeight = 0;

		/**
		 * Selects how a point outside the triangle is brought back onto the crossed edge; true by
		 * default.
		 */
		private boolean borderSticky = true;

		/**
		 * Opaque because paintComponent fills its whole area itself.
		 */
		CenterPanel() {
			super();
			setOpaque(true);
		}

		public Marker getMarker() {
			return marker;
		}

		public void setMarkerWidth(int markerWidth) {
			this.markerWidth = markerWidth;
		}

		public int getMarkerWidth() {
			return markerWidth;
		}

		public double getTriangleBuffer() {
			return triangleBuffer;
		}

		public void setTriangleBuffer(double triangleBuffer) {
			this.triangleBuffer = triangleBuffer;
		}

		/**
		 * Returns the bounding box of the outer triangle as last painted; before the first paint
		 * every vertex is zero, so the box is empty.
		 */
		public Rectangle getTriangleBounds() {
			int x = (int)xOutside[0];
			int y = (int)yOutside[1];
			int width = (int)(xOutside[2] - xOutside[0]);
			int height = (int)(yOutside[0] - yOutside[1]);
			return new Rectangle(x, y, width, height);
		}

		/**
		 * Recomputes the triangle geometry from the current size and border insets on every paint,
		 * before anything that depends on it.
		 */
		public synchronized void paintComponent(Graphics g_) {
			Graphics2D g = (Graphics2D)g_;

			// ////////////////////////////////////////////////////////////////
			// prepare graphics //
			// ////////////////////////////////////////////////////////////////
			g.setColor(this.getBackground());

			// The background is cleared by hand because the component is declared opaque.
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			RenderingHints rh = new RenderingHints(null);
			// TEXT_ANTIALIAS_OFF, TEXT_ANTIALIAS_ON
			rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// ANTIALIAS_OFF, ANTIALIAS_ON
			rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g.setRenderingHints(rh);

			BasicStroke bs = new BasicStroke((float)1.0);
			g.setStroke(bs);
			// ////////////////////////////////////////////////////////////////
			// draw inside //
			// ////////////////////////////////////////////////////////////////
			Insets insets = getBorder().getBorderInsets(this);

			// With a width of 284 and insets of 2, the base runs from x=2 to x=282 and the apex
			// sits at x=142; y runs from the top inset down to height minus the bottom inset.
			xOutside[0] = insets.left;
			xOutside[2] = getWidth() - insets.right;
			xOutside[1] = (xOutside[0] + xOutside[2]) / 2;
			yOutside[0] = getHeight() - insets.bottom;
			yOutside[1] = insets.top;
			yOutside[2] = yOutside[0];

			// Scale factor example: with an outer width of 280 and a buffer of 20, the inner width
			// is 28000/140 = 200, centred at 142. That gives 42..242, exactly where brightness 0
			// and 100 map.
			double numeratorX = 100.0 * (xOutside[2] - xOutside[0]);
			double denominatorX = 100.0 + 2.0 * triangleBuffer;
			double numeratorY = 100.0 * (yOutside[2] - yOutside[1]);
			double denominatorY = 100.0 + 2.0 * triangleBuffer;

			double xOffset = (xOutside[0] + xOutside[2]) / 2.0;
			double yOffset = (yOutside[0] + yOutside[1]) / 2.0;

			xInside[0] = xOffset - numeratorX / denominatorX / 2.0;
			xInside[1] = xOffset;
			xInside[2] = xOffset + numeratorX / denominatorX / 2.0;
			yInside[0] = yOffset + numeratorY / denominatorY / 2.0;
			yInside[1] = yOffset - numeratorY / denominatorY / 2.0;
			yInside[2] = yOffset + numeratorY / denominatorY / 2.0;

			int xin[] = new int[3];
			int yin[] = new int[3];
			// Polygon filling needs int coordinates, so the vertices are truncated.
			xin[0] = (int)xOutside[0];
			xin[1] = (int)xOutside[1];
			xin[2] = (int)xOutside[2];

			yin[0] = (int)yOutside[0];
			yin[1] = (int)yOutside[1];
			yin[2] = (int)yOutside[2];

			// The red outer triangle marks the range reachable through the buffer zone beyond
			// 0..100.
			g.setPaint(Color.RED);
			g.fillPolygon(xin, yin, 3);

			int xpts[] = new int[3];
			int ypts[] = new int[3];
			xpts[0] = (int)xInside[0];
			xpts[1] = (int)xInside[1];
			xpts[2] = (int)xInside[2];

			ypts[0] = (int)yInside[0];
			ypts[1] = (int)yInside[1];
			ypts[2] = (int)yInside[2];

			// The inner triangle is filled with a black-to-white gradient running from its left
			// base corner to its right base corner.
			g.setPaint(new GradientPaint((float)xInside[0], (float)yInside[0], Color.BLACK, (float)xInside[2], (float)yInside[2], Color.WHITE));
			g.fillPolygon(xpts, ypts, 3);

			// ////////////////////////////////////////////////////////////////
			// draw marker //
			// ////////////////////////////////////////////////////////////////
			marker.setWidth(markerWidth);
			// The marker's aspect follows the panel's. For example, width 10 on a 284 by 144 panel
			// gives height 10*144/284, about 5.07.
			double markerHeight = (marker.getWidth() * getHeight()) / getWidth(); // keeps the marker in
			// proportion
			// regardless of
			// panel size
			marker.setHeight(markerHeight);

			// The first paint only records the size, so the resize checks below do not fire on it.
			if (firstTime) {
				firstTime = false;
				marker.setX(brightnessToMarker(brightnessValue));
				marker.setY(contrastToMarker(contrastValue));
				ourWidth = getWidth();
				ourHeight = getHeight();
			}

			// Scales the marker position proportionally on a resize. For example, x 142 at width
			// 284 becomes 284 at width 568; the result is truncated to an int.
			if (ourWidth != getWidth()) {
				// width of panel changed
				int newPosX = (int)(marker.getX() * getWidth() / ourWidth);
				marker.setX(newPosX);
				ourWidth = getWidth();
			}

			if (ourHeight != getHeight()) {
				// height of panel changed
				int newPosY = (int)(marker.getY() * getHeight() / ourHeight);
				marker.setY(newPosY);
				ourHeight = getHeight();
			}

			// Drawn last so that it sits on top of both triangles.
			marker.draw(g);
		}

		/**
		 * Stores the mouse point unless it lies outside the triangle; in that case it is moved
		 * onto the first edge found to be crossed.
		 */
		public void setMarkerPosition(Point p) {
			// ////////////////////////////////////////////////////////////////
			// Keeps the marker inside the triangle. The red background (outside triangle) visually defines the
			// limits the marker can move.
			// ////////////////////////////////////////////////////////////////
			Point v1v2 = new Point();
			Point v1v3 = new Point();
			Point newPos = new Point(p);

			int j = 1;

			// j runs 1,2,0, so the edges are 0→1, 1→2 and 2→0. In screen coordinates, the cross
			// product of edge and point vectors falling below zero means the point lies outside
			// that edge.
			for (int i = 0; i < 3; i++, j++) {
				if (j > 2) {
					j = j - 3;
				}
				/*
				 * Compute the vector representing each edge of the polygon v1v2 = (V2 - V1)
				 */
				v1v2.x = (int)xOutside[j] - (int)xOutside[i];
				v1v2.y = (int)yOutside[j] - (int)yOutside[i];
				/*
				 * Compute the vector from the start vertex of each edge to the point which is to be tested
				 * v1v3 = P - V1
				 */
				v1v3.x = p.x - (int)xOutside[i];
				v1v3.y = p.y - (int)yOutside[i];

				/*
				 * If the point falls to the outside of the polygon, compute the closest point on that edge
				 */
				if (v1v2.getX() * v1v3.getY() < v1v2.getY() * v1v3.getX()) {
					// In sticky mode the result depends on where the marker already is, not on
					// where the mouse went past the edge.
					if (borderSticky) {
						// movement of the mouse position relative to the marker
						double deltaX = p.getX() - marker.getX();
						double deltaY = p.getY() - marker.getY();
						// t denotes the distance along the edge ( Point0 + t*(Point1 - Point0) )
						double t;

						if (deltaX == 0.0) {
							// vertical movement, use marker x since it is inside the triangle facet
							t = (marker.getX() - xOutside[i]) / v1v2.getX();
						} else if (deltaY == 0.0) {
							// horizontal movement, use marker y since it is inside the triangle facet
							t = (marker.getY() - yOutside[i]) / v1v2.getY();
						} else {
							// slope of the mouse movement
							double slopeMove = deltaY / deltaX;
							// Edge (polygon) slope
							double slopeEdge = v1v2.getY() / v1v2.getX();

							t = (slopeMove * ((p.getX() - xOutside[i]) / v1v2.getX()) + (yOutside[i] - p.getY()) / v1v2.getX())
									/ (slopeMove - slopeEdge);
						}

						// point on the edge hit by the movement
						double pSticky1x = (1.0 - t) * xOutside[i] + (t) * xOutside[j];
						double pSticky1y = (1.0 - t) * yOutside[j] + (t) * yOutside[j];

						newPos.x = (int)pSticky1x;
						newPos.y = (int)pSticky1y;

						// drop perpendicular from the marker onto the edge
						v1v3.x = (int)(marker.getX() - xOutside[i]);
						v1v3.y = (int)(marker.getY() - yOutside[i]);
						// t projects the marker's offset from the edge start onto the edge,
						// dividing by its squared length. The position becomes the foot of the
						// perpendicular from the marker to the edge.
						t = ((v1v2.getX()) * (v1v3.getX()) + (v1v2.getY()) * (v1v3.getY()))
								/ ((v1v2.getX()) * (v1v2.getX()) + (v1v2.getY()) * (v1v2.getY()));
						newPos.x = (int)(t * (v1v2.getX()) + xOutside[i]);
						newPos.y = (int)(t * (v1v2.getY()) + yOutside[i]);

						// final check, is the new position too close to the marker?
						// If so, keep the marker where it is
						double dx2 = newPos.getX() - marker.getX();
						double dy2 = newPos.getY() - marker.getY();

						// If that foot lies within about 3.16 pixels (squared distance under 10),
						// the marker stays put, which avoids jitter along the edge.
						if (dx2 * dx2 + dy2 * dy2 < 10) {
							newPos.x = (int)marker.getX();
							newPos.y = (int)marker.getY();
						}

					} else {
						// strictly bounded triangle facets: project the point onto the edge
						double lengthBase = (v1v2.getX()) * (v1v2.getX()) + (v1v2.getY()) * (v1v2.getY());
						// Non-sticky mode projects the mouse point itself onto the crossed edge's
						// line.
						double parametricFactor = v1v2.getX() * v1v3.getX() + v1v2.getY() * v1v3.getY();
						parametricFactor = parametricFactor / lengthBase;
						newPos.x = (int)(parametricFactor * v1v2.getX() + xOutside[i]);
						newPos.y = (int)(parametricFactor * v1v2.getY() + yOutside[i]);
					}
					// Only the first crossed edge is handled; a point beyond two edges is
					// corrected against one only.
					break;
				}
			}
			// Records the old position as the previous one before storing the new one.
			marker.setPosition(newPos);
		}

		/**
		 * Moves the marker horizontally to x, keeping its current y, and clamps against the
		 * triangle with the same edge test as setMarkerPosition.
		 */
		public void setMarkerX(double x) {
			// ////////////////////////////////////////////////////////////////
			// Keeps the marker inside the triangle. The red background (outside triangle) visually defines the
			// limits the marker can move.
			// ////////////////////////////////////////////////////////////////
			Point v1v2 = new Point();
			Point v1v3 = new Point();
			Point target = new Point((int)x, (int)marker.getY());
			Point newPos = new Point(target);
			int j = 1;
			for (int i = 0; i < 3; i++, j++) {
				if (j > 2) {
					j = j - 3;
				}
				/*
				 * Compute the vector representing each edge of the polygon v1v2 = (V2 - V1)
				 */
				v1v2.x = (int)xOutside[j] - (int)xOutside[i];
				v1v2.y = (int)yOutside[j] - (int)yOutside[i];
				/*
				 * Compute the vector from the start vertex of each edge to the point which is to be tested
				 * v1v3 = P - V1
				 */
				v1v3.x = target.x - (int)xOutside[i];
				v1v3.y = target.y - (int)yOutside[i];

				/*
				 * If the point falls to the outside of the polygon, move it onto that edge
				 */
				if (v1v2.getX() * v1v3.getY() < v1v2.getY() * v1v3.getX()) {
					if (borderSticky) {
						// find x along v1v2 at the marker's y
						double t = (marker.getY() - yOutside[i]) / (yOutside[j] - yOutside[i]);
						// Sticky mode finds the edge's x at the marker's y. For example, on the
						// left edge from (2,142) to (142,2) with y 72, t = (72-142)/(2-142) = 0.5
						// and x = 72.
						newPos.x = (int)((1.0 - t) * xOutside[i] + (t) * xOutside[j]);
					} else {
						// Non-sticky mode keeps the target x and sets y to the crossed edge's line
						// at that x.
						newPos.y = (int)(((v1v2.getY()) * (v1v3.getX())) / v1v2.getX() + yOutside[i]);
					}
					break;
				}
			}
			marker.setPosition(newPos);
		}

		/**
		 * Moves the marker vertically to y, keeping its current x, and clamps against the triangle
		 * with the same edge test.
		 */
		public void setMarkerY(double y) {
			// ////////////////////////////////////////////////////////////////
			// Keeps the marker inside the triangle. The red background (outside triangle) visually defines the
			// limits the marker can move.
			// ////////////////////////////////////////////////////////////////
			Point v1v2 = new Point();
			Point v1v3 = new Point();
			Point target = new Point((int)marker.getX(), (int)y);
			Point newPos = new Point(target);
			int j = 1;
			for (int i = 0; i < 3; i++, j++) {
				if (j > 2) {
					j = j - 3;
				}
				/*
				 * Compute the vector representing each edge of the polygon v1v2 = (V2 - V1)
				 */
				v1v2.x = (int)xOutside[j] - (int)xOutside[i];
				v1v2.y = (int)yOutside[j] - (int)yOutside[i];
				/*
				 * Compute the vector from the start vertex of each edge to the point which is to be tested
				 * v1v3 = P - V1
				 */
				v1v3.x = target.x - (int)xOutside[i];
				v1v3.y = target.y - (int)yOutside[i];

				/*
				 * If the point falls to the outside of the polygon, move it onto that edge
				 */
				if (v1v2.getX() * v1v3.getY() < v1v2.getY() * v1v3.getX()) {
					if (borderSticky) {
						// find y along v1v2 at the marker's x
						double t = (marker.getX() - xOutside[i]) / (xOutside[j] - xOutside[i]);
						// Sticky mode finds the edge's y at the marker's x. For example, on the
						// left edge from (2,142) to (142,2) with x 72, t = 0.5 and y = 72.
						newPos.y = (int)((1.0 - t) * yOutside[i] + (t) * yOutside[j]);
					} else {
						// Non-sticky mode keeps the target y and sets x to the crossed edge's line
						// at that y.
						newPos.x = (int)(((v1v2.getX()) * (v1v3.getY())) / v1v2.getY() + xOutside[i]);
					}
					break;
				}
			}
			marker.setPosition(newPos);
		}

		public boolean isBorderSticky() {
			return borderSticky;
		}

		public void setBorderSticky(boolean borderSticky) {
			this.borderSticky = borderSticky;
		}

	}

	// ////////////////////////////////////////////////////////////////
	// Marker //
	// ////////////////////////////////////////////////////////////////
	private class Marker {
		/**
		 * x and y are the marker's centre in panel pixels; the previous values are recorded by
		 * every setter.
		 */
		private double x;
		private double xPrev;
		private double y;
		private double yPrev;

		private double width;
		private double height;

		public double getX() {
			return x;
		}

		public double getXPrev() {
			return xPrev;
		}

		public void setX(double x) {
			// Keeps the prior x before overwriting it.
			xPrev = this.x;
			this.x = x;
		}

		public double getY() {
			return y;
		}

		public double getYPrev() {
			return yPrev;
		}

		public void setY(double y) {
			yPrev = this.y;
			this.y = y;
		}

		/**
		 * Replaces both coordinates at once and records both previous values.
		 */
		public void setPosition(Point p) {
			xPrev = x;
			yPrev = y;
			x = p.getX();
			y = p.getY();
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
		}

		public double getHeight() {
			return height;
		}

		public void setHeight(double height) {
			this.height = height;
		}

		/**
		 * Draws an upward triangle centred on the marker: a light gray outline triangle one pixel
		 * larger on each side, then a yellow fill inside it.
		 */
		void draw(Graphics g_) {
			Graphics2D g = (Graphics2D)g_;

			// ////////////////////////////////////////////////////////////////
			// prepare path //
			// ////////////////////////////////////////////////////////////////

			double halfWidth = width / 2.0;
			double halfHeight = height / 2.0;

			// draw the boundary of triangle first

			int xin[] = new int[3];
			int yin[] = new int[3];

			// The base sits halfHeight+1 below the centre and the apex halfHeight+1 above it, so
			// the shape is one pixel larger than width by height.
			xin[0] = (int)(x - halfWidth - 1.0);
			xin[1] = (int)x;
			xin[2] = (int)(x + halfWidth + 1.0);

			yin[0] = (int)(y + halfHeight + 1.0);
			yin[1] = (int)(y - halfHeight - 1.0);
			yin[2] = (int)(y + halfHeight + 1.0);

			g.setPaint(Color.LIGHT_GRAY);
			g.fillPolygon(xin, yin, 3);

			// shrink the inner triangle by one pixel
			xin[0] += 1.0;
			// The ints are shrunk by one pixel so the gray triangle remains visible as a one-pixel
			// border.
			xin[2] -= 1.0;
			yin[0] -= 1.0;
			yin[1] += 1.0;
			yin[2] -= 1.0;

			g.setPaint(Color.YELLOW);
			g.fillPolygon(xin, yin, 3);
		}

		/**
		 * Hit test on the same enlarged triangle that draw outlines, so the whole visible marker,
		 * border included, can be grabbed.
		 */
		public boolean contains(int xx, int yy) {
			double halfWidth = width / 2.0;
			double halfHeight = height / 2.0;

			int xin[] = new int[3];
			int yin[] = new int[3];

			xin[0] = (int)(x - halfWidth - 1.0);
			xin[1] = (int)x;
			xin[2] = (int)(x + halfWidth + 1.0);

			yin[0] = (int)(y + halfHeight + 1.0);
			yin[1] = (int)(y - halfHeight - 1.0);
			yin[2] = (int)(y + halfHeight + 1.0);

			Polygon p = new Polygon(xin, yin, xin.length);

			// Logs every tested point; mouseMoved calls this on each pointer move over the panel.
			bug.logMessage(this, "(" + xx + "," + yy + ")");

			return p.contains(xx, yy);

		}
	}

}
