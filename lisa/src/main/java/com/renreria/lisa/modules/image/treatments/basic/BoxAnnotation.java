/*
 * Draws a box annotation onto the annotation's image and keeps its region in two coordinate
 * systems: roiRectangle in original-image coordinates and localROIRectangle in the current
 * source's coordinates. The lifecycle hooks re-derive the local rectangle from the original one
 * and redraw, but only while enabled. Stroke-slider drags and edit-rectangle drags share the
 * transient startDataChange flag, so a whole drag becomes one undoable Command sent to myInvoker
 * when it ends. Setters convert the local rectangle back to original coordinates and then ask for
 * a re-render through updateRenderedGraph.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.utils.DeepCopyMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class BoxAnnotation extends Annotation implements Serializable {

	/**
	 * Created only by getAuxiliaryPanel and null until then, so setGuiEnabled and setStrokeSize
	 * check it before use.
	 */
	private transient GuiParameterSlider strokeSizeParameter;

	/**
	 * True when the next change event begins a new drag; the slider listener and setEditRectangle
	 * both set and clear it.
	 */
	private transient boolean startDataChange = true;
	/**
	 * Stroke size captured at the first event of a slider drag.
	 */
	private transient float strokeSizeStart;
	/**
	 * Stroke width at output scale 1; the slider limits it to the range 1 to 50.
	 */
	private float strokeSize = 1;

	private Color strokeColor = Color.YELLOW;
	/**
	 * roiRectangle holds the region in original-image coordinates and is serialized.
	 * localROIRectangle is recomputed from it by convertOriginalToLocallROI whenever the source
	 * geometry may have changed.
	 */
	private Rectangle roiRectangle = null, localROIRectangle = null;
	private transient Rectangle startRectangle;

	public BoxAnnotation() {
		strokeSizeParameter = null;
		strokeSizeStart = 0;
	}

	/**
	 * A local ROI already supplied by initData or copySettings is kept. Converting it to original
	 * coordinates here gives the later hooks, which convert the other way, a non-null
	 * roiRectangle.
	 */
	protected void initAnnotation() throws ApplicationException {
		if (localROIRectangle == null) {
			localROIRectangle = getDefaultLocalROI();
		}
		convertLocalToOriginalROI();
		drawGraphics(false, false);
	}

	/**
	 * While disabled, nothing is redrawn, but roiRectangle is kept, so processEnableChange can
	 * rebuild the local box later.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) {
			convertOriginalToLocallROI();
			drawGraphics(false, false);
		}
	}

	protected void processSourceChange() throws ApplicationException {
		if (enabled) {
			convertOriginalToLocallROI();
			drawGraphics(false, false);
		}
	}

	protected void processEnableChange() throws ApplicationException {
		if (enabled) {
			convertOriginalToLocallROI();
			drawGraphics(false, false);
		}
	}

	protected void processDefault() throws ApplicationException {
		if (enabled) {
			convertOriginalToLocallROI();
			drawGraphics(false, false);
		}
	}

	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	public String getIconName() throws ApplicationException {
		return "square_48.png";
	}

	/**
	 * Nothing is added to this set; the stroke slider is built only in getAuxiliaryPanel.
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		GuiParameterSet set;
		GuiParameterService parameters;
		parameters = (GuiParameterService) Application.getUtilities()
				.getModuleManager().getModule("parameters");
		set = (GuiParameterSet) parameters.GUIParameterFactory(
				"GuiParameterSet",
				myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"), 
				0,
				true);
		setGuiEnabled(isGuiEnabled()); // for parameters
		return (set);
	}

	/**
	 * A locked annotation is left unchanged. With a command, ResetCommand records the current ROI
	 * and calls back here with false, which makes the reset undoable.
	 */
	public void resetToDefault(boolean withCommand) throws ApplicationException {
		if (!isLocked()) {
			if (withCommand) {
				myInvoker.invoke(new ResetCommand());
			} else {
				setROIRectangle(getDefaultLocalROI(), true, false);
			}
		}
	}

	protected void setGuiEnabled(boolean b) throws ApplicationException {
		if (strokeSizeParameter != null) {
			strokeSizeParameter.setEnabled(b);
		}
	}

	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel gui, jPanel;
		GuiParameterService parameters;
		GuiParameterSet set;

		gui = new JPanel();
		gui.setLayout(new BoxLayout(gui, BoxLayout.Y_AXIS));
		gui.setBackground(Color.GRAY);

		parameters = (GuiParameterService) Application.getUtilities()
				.getModuleManager().getModule("parameters");
		set = (GuiParameterSet) parameters
				.GUIParameterFactory("GuiParameterSet", myBundle
						.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"), 0, true);

		strokeSizeParameter = (GuiParameterSlider) parameters
				.GUIParameterFactory("GuiParameterSlider", myBundle
						.getString("control.stroke.size.label"), myBundle
						.getString("control.stroke.size.tooltip"),
						-1, false);
		strokeSizeParameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		strokeSizeParameter.setValueDisplayFormat("%.1f");
		// The slider covers 1 to 50 in steps of 0.1 and starts at the stored strokeSize, so a
		// rebuilt panel shows the current value.
		strokeSizeParameter.setMinValue(1F);
		strokeSizeParameter.setMaxValue(50F);
		strokeSizeParameter.setIncrement(0.1F);
		strokeSizeParameter.setTickCount(5);
		strokeSizeParameter.setLabelCount(5);
		strokeSizeParameter.setInitialValue(strokeSize);
		strokeSizeParameter
				.addGUIParameterChangeListener(new GuiParameterChangeListener() {
					public void dataChanged(GuiParameterData source,
							boolean renderingIsAdjusting)
							throws ApplicationException {
						// While the slider is adjusting, only the first event does anything: it
						// clears startDataChange. The stroke size is not applied during the drag.
						// The release event re-arms the flag and invokes exactly one command.
						if (startDataChange) { 
							strokeSizeStart = getStrokeSize();
						}
						if (!renderingIsAdjusting) {
							startDataChange = true;
							myInvoker.invoke(new Command() {
								// Undo swaps the current value with old, so redo only has to swap
								// again. Example: size 2 is set to 5, and execute stores old=2.
								// Undo sets 2 and stores old=5. Redo sets 5 and stores old=2.
								float old;

								public void execute()
										throws ApplicationException {
									old = (getStrokeSize());
									// The slider already shows the new value, so updatePanel is
									// false here; undo passes true to move the slider back.
									setStrokeSize(
											strokeSizeParameter
													.getValue().floatValue(),
											false, false);
								}

								public boolean canUndo() {
									return (true);
								}

								public void undo() throws ApplicationException {
									final float myValue = old;
									old = (getStrokeSize());
									setStrokeSize(myValue, true, false);
								}

								public boolean canRedo() {
									return (true);
								}

								public void redo() throws ApplicationException {
									undo();
								}

								public String getName() {
									return (myBundle
											.getString("stroke.size.command.label"));
								}
							});
						} else {
							if (startDataChange) {
								startDataChange = false;
							}
						}
					}
				});
		set.add(strokeSizeParameter);

		jPanel = set.getJPanel();
		jPanel.setMinimumSize(new Dimension(250, 250));
		jPanel.setPreferredSize(new Dimension(250, 250));
		gui.add(jPanel);
		setGuiEnabled(isGuiEnabled()); // for parameters
		return (gui);
	}

	/**
	 * Every call in this class passes false for graphChanged, so none of them reaches
	 * processOperatorDataChanged from here.
	 */
	private void drawGraphics(boolean graphChanged, boolean renderingIsAdjusting)
			throws ApplicationException {
		// The local ROI is refreshed first so that the box matches the current source geometry
		// before it is drawn.
		convertOriginalToLocallROI();
		float scaling = getAnnotationChainSourceTreatment().getOutputScale();

		Graphics2D g = image.createGraphics();
		getSourcePlanarImage().getColorModel().getColorSpace()
				.getNumComponents();
		RenderingHints hints = new RenderingHints(null);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHints(hints);

		// the stroke shrinks with the output, but never grows
		float lineScale = strokeSize;
		// Example: strokeSize 4 at scaling 0.5 draws 2; at scaling 2 it stays 4.
		if (scaling < 1) {
			lineScale = strokeSize * scaling;
		}
		g.setStroke(new BasicStroke(lineScale));

		double x, y;
		x = localROIRectangle.getX();
		y = localROIRectangle.getY();
		double width, height;
		width = localROIRectangle.getWidth();
		height = localROIRectangle.getHeight();

		Rectangle2D r = new Rectangle2D.Double();
		g.setColor(Color.DARK_GRAY);

		// Four dark-gray copies offset one pixel diagonally are drawn first, and the light-gray
		// box goes on top, leaving a dark fringe around it.
		r.setRect(x + 1., y + 1., width, height);
		g.draw(r);
		r.setRect(x - 1., y + 1., width, height);
		g.draw(r);
		r.setRect(x + 1., y - 1., width, height);
		g.draw(r);
		r.setRect(x - 1., y - 1., width, height);
		g.draw(r);

		g.setColor(Color.LIGHT_GRAY);
		r.setRect(x, y, width, height);
		g.draw(r);
		g.dispose();

		if (graphChanged) {
			processOperatorDataChanged(renderingIsAdjusting);
		}
	}

	/**
	 * Does nothing while opEnable is null; otherwise it marks the annotation changed and
	 * propagates the change.
	 */
	private void updateRenderedGraph(boolean renderingIsAdjusting)
			throws ApplicationException {
		if (opEnable == null) { 
			return;
		}
		setChanged(true);
		processOperatorDataChanged(renderingIsAdjusting);
	}

	/**
	 * The overridden signature declares no ApplicationException, so a failure here requests an
	 * application shutdown instead of being rethrown.
	 */
	public void setEditMode(boolean editing) {
		super.setEditMode(editing);
		try {
			setGuiEnabled(isGuiEnabled()); 
		} catch (ApplicationException e) {
			Application.getUtilities().requestApplicationShutdown(e);
		}
	}

	public float getStrokeSize() {
		return strokeSize;
	}

	public void setStrokeSize(float t, boolean updatePanel,
			boolean renderingIsAdjusting) throws ApplicationException {
		// Exact float equality; an unchanged value causes neither a re-render nor a slider update.
		if (strokeSize == t) {
			return;
		}
		strokeSize = t;
		updateRenderedGraph(renderingIsAdjusting);
		if (updatePanel && strokeSizeParameter != null) {
			strokeSizeParameter.setValue(t, false, false);
		}
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color c, boolean updatePanel,
			boolean renderingIsAdjusting) throws ApplicationException {
		strokeColor = (Color) DeepCopyMaker.makeDeepCopy(c);
		updateRenderedGraph(renderingIsAdjusting);
	}

	/**
	 * Gives a 40x40 box centred on the source image, for example (80, 30, 40, 40) for a 200x100
	 * image. Without a source image it is 20x20 at the origin.
	 */
	public Rectangle getDefaultLocalROI() throws ApplicationException {
		Rectangle r;
		r = new Rectangle(0, 0, 20, 20);
		if (getSourcePlanarImage() != null) {
			r = new Rectangle(getSourcePlanarImage().getWidth() / 2 - 20,
					getSourcePlanarImage().getHeight() / 2 - 20, 20 * 2, 20 * 2);
		}
		return (r);
	}

	/**
	 * Returns the field itself rather than a copy, so the commands wrap it in a new Rectangle
	 * before keeping it.
	 */
	public Rectangle getROIRectangle() throws ApplicationException {
		convertOriginalToLocallROI();
		return (localROIRectangle);
	}

	public void setROIRectangle(Rectangle r, boolean updatePanel,
			boolean renderingIsAdjusting) throws ApplicationException {
		// The argument is copied, so later changes to the caller's rectangle cannot alter the ROI;
		// roiRectangle is then recomputed from the copy.
		localROIRectangle = new Rectangle(r);
		convertLocalToOriginalROI();
		updateRenderedGraph(renderingIsAdjusting);
	}

	public boolean usesEditRectangle() {
		return (true);
	}

	/**
	 * At an edit-mode scale below 1, the local ROI is converted through the source treatment. If
	 * that fails, the stack trace is printed and null is returned.
	 */
	public Rectangle getEditRectangle() {
		Rectangle r = null;
		try {
			convertOriginalToLocallROI();
			if (editModeScale < 1) {
				Treatment source = getAnnotationChainSourceTreatment();
				r = source.convertLocalToSource(localROIRectangle,
						source);
			} else {
				r = new Rectangle(localROIRectangle);
			}
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		return (r);
	}

	/**
	 * The converted rectangle is stored in editRectangle, which ROIEditCommand.execute later
	 * applies as the new ROI.
	 */
	public void setEditRectangle(Rectangle r, boolean renderingIsAdjusting) {
		try {
			if (editModeScale < 1) {
				Treatment source = getAnnotationChainSourceTreatment();
				editRectangle = source.convertSourceToLocal(r,
						source);
			} else {
				editRectangle = new Rectangle(r);
			}
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		// Records the ROI as it was before the first event of a drag. ROIEditCommand uses it as
		// its undo value.
		if (startDataChange) {
			startRectangle = new Rectangle(localROIRectangle);
		}
		// Only the non-adjusting event that ends a drag creates a command, so a drag yields one
		// undo step.
		if (!renderingIsAdjusting) {
			myInvoker.invoke(new ROIEditCommand());
			startDataChange = true;
		} else {
			if (startDataChange) {
				startDataChange = false;
			}
		}
	}

	public String getEditRectangleLocalizedLabel() {
		return ("");
	}

	/**
	 * Clamps the local ROI to the source image per axis. Example with width 100: x=90, w=30
	 * becomes w=10; x=-5, w=20 becomes x=0, w=15. A box lying entirely outside is expanded to the
	 * full extent. A width below 1 becomes 1, placed at the right edge.
	 */
	private void trimROIRectangle() throws ApplicationException {
		if (localROIRectangle.x + localROIRectangle.width <= 0
				|| localROIRectangle.x >= getSourcePlanarImage().getWidth()) {
			localROIRectangle.x = 0;
			localROIRectangle.width = getSourcePlanarImage().getWidth();
		}
		if ((localROIRectangle.x + localROIRectangle.width) > getSourcePlanarImage()
				.getWidth()) {
			localROIRectangle.width = getSourcePlanarImage().getWidth()
					- localROIRectangle.x;
		}
		if (localROIRectangle.width < 1) {
			localROIRectangle.width = 1;
			localROIRectangle.x = getSourcePlanarImage().getWidth()
					- localROIRectangle.width;
		}
		if (localROIRectangle.x < 0) {
			localROIRectangle.width = localROIRectangle.width
					+ localROIRectangle.x;
			localROIRectangle.x = 0;
		}

		if (localROIRectangle.y + localROIRectangle.height <= 0
				|| localROIRectangle.y >= getSourcePlanarImage().getHeight()) {
			localROIRectangle.y = 0;
			localROIRectangle.height = getSourcePlanarImage().getHeight();
		}
		if ((localROIRectangle.y + localROIRectangle.height) > getSourcePlanarImage()
				.getHeight()) {
			localROIRectangle.height = getSourcePlanarImage().getHeight()
					- localROIRectangle.y;
		}
		if (localROIRectangle.height < 1) {
			localROIRectangle.height = 1;
			localROIRectangle.y = getSourcePlanarImage().getHeight()
					- localROIRectangle.height;
		}
		if (localROIRectangle.y < 0) {
			localROIRectangle.height = localROIRectangle.height
					+ localROIRectangle.y;
			localROIRectangle.y = 0;
		}
	}

	/**
	 * Width and height are corner differences taken without the min/abs normalisation of the
	 * reverse conversion, so a mirroring mapping would give negative sizes here.
	 */
	private void convertLocalToOriginalROI() throws ApplicationException {
		Point p1 = new Point(localROIRectangle.x, localROIRectangle.y);
		Point p2 = new Point(p1.x + localROIRectangle.width, p1.y
				+ localROIRectangle.height);
		Point p4, p5;
		p4 = getSourceOperator().convertToOriginal(p1);
		p5 = getSourceOperator().convertToOriginal(p2);
		roiRectangle = new Rectangle(p4.x, p4.y, p5.x - p4.x, p5.y - p4.y);
	}

	private void convertOriginalToLocallROI() throws ApplicationException {
		Point p1 = new Point(roiRectangle.x, roiRectangle.y);
		Point p2 = new Point(p1.x + roiRectangle.width, p1.y
				+ roiRectangle.height);
		Point p4, p5;
		p4 = getSourceOperator().convertFromOriginal(p1);
		p5 = getSourceOperator().convertFromOriginal(p2);
		Rectangle r = new Rectangle();
		// Normalises mirrored corners. Example: p4=(50,10) and p5=(20,40) give (20,10,30,30).
		r.x = Math.min(p4.x, p5.x);
		r.y = Math.min(p4.y, p5.y);
		r.width = Math.abs(p5.x - p4.x);
		r.height = Math.abs(p5.y - p4.y);
		localROIRectangle = r;
	}

	/**
	 * Takes the other box's stroke size and independent copies of both ROI rectangles.
	 */
	public void copySettings(Operator f) throws ApplicationException {
		super.copySettings(f);
		if (f instanceof BoxAnnotation) {
			strokeColor = Color.YELLOW;
			strokeSize = ((BoxAnnotation) f).strokeSize;
			localROIRectangle = new Rectangle(
					((BoxAnnotation) f).localROIRectangle);
			roiRectangle = new Rectangle(((BoxAnnotation) f).roiRectangle);
		}
	}

	/**
	 * Sets only the local ROI; initAnnotation keeps it because it is non-null and derives
	 * roiRectangle from it.
	 */
	public void initData(Rectangle r, Color c, float s) {
		strokeColor = c;
		strokeSize = s;
		localROIRectangle = new Rectangle(r);
	}

	/**
	 * Execute takes the pre-drag startRectangle as its undo value and applies editRectangle. Undo
	 * and redo swap the current ROI with old, like the stroke-size command.
	 */
	private class ROIEditCommand implements Command {

		Rectangle old;

		public void execute() throws ApplicationException {
			old = new Rectangle(startRectangle);
			setROIRectangle(editRectangle, true, false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			Rectangle r = new Rectangle(old);
			old = new Rectangle(getROIRectangle());
			setROIRectangle(r, true, false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			undo();
		}

		public String getName() {
			return myBundle.getString("roi.edit.command.name");
		}
	};

	/**
	 * Redo re-runs execute, which records the current ROI again and recomputes the default box
	 * from the current source image size.
	 */
	private class ResetCommand implements Command {

		Rectangle old;

		public ResetCommand() {
		}

		public void execute() throws ApplicationException {
			old = new Rectangle(getROIRectangle());
			resetToDefault(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			Rectangle r = new Rectangle(old);
			old = new Rectangle(getROIRectangle());
			setROIRectangle(r, true, false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			execute();
		}

		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	};

}
