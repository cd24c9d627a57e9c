/*
 * Draws a resizable, selectable placeholder box for a layout editor, showing a label, an acquire
 * order and the names of a custom enhancement and overlay. Position and size live in the panel's
 * own fields, which the getters return, and each move or resize pushes them to Swing through
 * setLocation and setSize. The setters for label, order, enhancement name and overlay name rebuild
 * every child label, resolving those names through the application's module manager. Edge drags
 * never shrink width or height below ten pixels, and panels sort by label text.
 */
package com.renreria.lisa.modules.layout.editor;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatment;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PlaceholderPanel extends JPanel implements Comparable {

	/**
	 * Smallest width or height the four edge setters allow.
	 */
	private static final int MIN_DIMENSION = 10;
	private static final int INITIAL_WIDTH = 200;
	private static final int INITIAL_HEIGHT = 200;
	
	private String label;
	/**
	 * Tracked so setSelected only restyles the border on an actual change.
	 */
	private boolean selected = false;
	/**
	 * These position and size fields override what the Swing getters report, so they must stay in
	 * step with setLocation and setSize.
	 */
	private int x = 0;
	private int y = 0;
	private int width;
	private int height;
	private String name;
	private int acquireOrder;
	private String regionName;
	private double schematicLocationX;
	private double schematicLocationY;
	private String demographicOverlayName;
	private String metaTreatmentName;
	private String toothNumbers;
	
	public PlaceholderPanel() {
		this("");
	}
	
	/**
	 * No child labels exist until a setter that calls updateAllLabels runs.
	 */
	public PlaceholderPanel(String name) {
		setLayout(new BorderLayout());
		setName(name);
		setWidthHeight(INITIAL_WIDTH, INITIAL_HEIGHT);

		// Starts with the thin one-pixel border because selected is false here.
		setBorderStyle(selected);    	

}
	
	public void setLabel(String label) throws ApplicationException {
		this.label = label;
		updateAllLabels();
	}
	
	public void setSelected(boolean selected) {
		if(this.selected != selected) {
			setBorderStyle(selected);
		}
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	private void setBorderStyle(boolean selected) {
		
		if(selected) {			
			setBorder(BorderFactory.createLineBorder(Color.BLACK, 6));
		}
		else {
			setBorder(BorderFactory.createLineBorder(Color.BLACK,1));
		}
		this.revalidate();
		this.repaint();
		
	}
	
	public String getLabel() {
		return label;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	/**
	 * Keeps the stored y and moves only horizontally.
	 */
	public void setX(int x) {
		this.x = x;
		setLocation(this.x, this.y);
	}
	public void setY(int y) {
		this.y = y;
		setLocation(this.x, this.y);
	}
	
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
		setLocation(this.x, this.y);
	}
	
	/**
	 * Moves the left edge while the right edge stays fixed. With x 50 and width 200 the right edge
	 * is 250, so setLeft(300) is clamped to 240, giving width 10 and x 240.
	 */
	public void setLeft(int x) {
		if(x > this.x + width - MIN_DIMENSION) {
			x = this.x + width - MIN_DIMENSION;
		}
		width = this.x + width - x;
		this.x = x;		
		setLocation(this.x, this.y);
		setSize(width, height);
		revalidate();
		repaint();
	}
	
	/**
	 * Only width changes; the left edge stays put. With x 50, setRight(55) is raised to 60, giving
	 * width 10.
	 */
	public void setRight(int x) {
		if(x < this.x + MIN_DIMENSION) {
			x = this.x + MIN_DIMENSION;
		}
		width = x - this.x;
		setSize(width, height);
		revalidate();
		repaint();
	}
	
	/**
	 * Same as setLeft on the vertical axis, with the bottom edge held fixed.
	 */
	public void setTop(int y) {
		if(y > this.y + height - MIN_DIMENSION) {
			y = this.y + height - MIN_DIMENSION;
		}
		height = this.y + height - y;
		this.y = y;		
		setLocation(this.x, this.y);
		setSize(width, height);
		revalidate();
		repaint();
	}
	
	/**
	 * Clamped so the height is at least MIN_DIMENSION.
	 */
	public void setBottom(int y) {
		if(y < this.y + MIN_DIMENSION) {
			y = this.y + MIN_DIMENSION;
		}
		height = y - this.y;		
		setSize(width, height);
		revalidate();
		repaint();
	}
	
	/**
	 * Sets size without any minimum check, unlike the edge setters.
	 */
	public void setWidthHeight(int width, int height) {
		this.width = width;
		this.height = height;
		setSize(width,height);
		revalidate();
		repaint();
	}

	/**
	 * Orders by label text, so the labels of this panel and the other one must be set before
	 * sorting, and the argument must be a PlaceholderPanel.
	 */
	public int compareTo(Object o) {
		return label.compareTo(((PlaceholderPanel)o).getLabel());
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Stores the name in this class's own field, which the overridden getName returns.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	public int getAcquireOrder() {
		return acquireOrder;
	}

	public void setAcquireOrder(int acquireOrder) throws ApplicationException {
		this.acquireOrder = acquireOrder;
		updateAllLabels();
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public double getSchematicLocationX() {
		return schematicLocationX;
	}

	public void setSchematicLocationX(double schematicLocationX) {
		this.schematicLocationX = schematicLocationX;
	}

	public double getSchematicLocationY() {
		return schematicLocationY;
	}

	public void setSchematicLocationY(double schematicLocationY) {
		this.schematicLocationY = schematicLocationY;
	}

	public String getDemographicOverlayName() {
		return demographicOverlayName;
	}
	
	public void setDemographicOverlayName(String demographicOverlayName) throws ApplicationException {
		this.demographicOverlayName = demographicOverlayName;
		updateAllLabels();
	}

	public String getMetaTreatmentName() {
		return metaTreatmentName;
	}

	public void setMetaTreatmentName(String metaTreatmentName) throws ApplicationException {
		this.metaTreatmentName = metaTreatmentName;
		updateAllLabels();
	}
	
	/**
	 * Clears all children and builds them again, so each call shows only the current state: label
	 * in the centre, order at the top, enhancement and overlay lines at the bottom.
	 */
	private void updateAllLabels() throws ApplicationException {
		 
		removeAll();
		
		JLabel label = new JLabel(this.label);
		label.setHorizontalAlignment(JLabel.CENTER);
		add(label,BorderLayout.CENTER);
		
		// An order of zero or less shows no order line.
		if(acquireOrder > 0) {
			
			JLabel orderLabel = new JLabel("Order: " + acquireOrder);
			orderLabel.setHorizontalAlignment(JLabel.RIGHT);
			add(orderLabel,BorderLayout.NORTH);
		}
		
		JPanel southPanel = new JPanel(new BorderLayout());
		// A line appears only when the name is set and the metatreatment module finds a treatment
		// with that name.
		if(metaTreatmentName != null) {
			MetaTreatment metaTreatment = ((MetaTreatmentService)Application.getUtilities().getModuleManager().getModule("metatreatment")).getMetaTreatment(metaTreatmentName);
			if(metaTreatment != null) {
				// the localized label is looked up but the treatment name is shown
				metaTreatment.getLocalizedLabel();
				JLabel enhancementLabel = new JLabel("Custom Enhancement: " + metaTreatmentName);
				enhancementLabel.setHorizontalAlignment(JLabel.LEFT);
				southPanel.add(enhancementLabel,BorderLayout.NORTH);
			}
		}
		
		// Resolved through the metadatatemplate module; a name with no matching template shows no
		// line.
		if(demographicOverlayName != null) {
			MetaDataTemplate metaDataTemplate = ((MetaDataTemplateService)Application.getUtilities().getModuleManager().getModule("metadatatemplate")).getMetaDataTemplate(demographicOverlayName);
			if(metaDataTemplate != null) {
				// the localized label is looked up but the overlay name is shown
				metaDataTemplate.getLocalizedLabel();
				JLabel overlayLabel = new JLabel("Custom Overlay: " + demographicOverlayName);
				overlayLabel.setHorizontalAlignment(JLabel.LEFT);
				// This label sits below the enhancement label in the shared south panel, so both
				// lines are shown when both names resolve.
				southPanel.add(overlayLabel,BorderLayout.SOUTH);
			}
		}
		// Added even when empty, so the south area is always present.
		add(southPanel,BorderLayout.SOUTH);
		
		revalidate();
		repaint();
	}

	public String getToothNumbers() {
		return toothNumbers;
	}

	/**
	 * Stores the value only; unlike the other setters it does not rebuild the labels.
	 */
	public void setToothNumbers(String toothNumbers) throws ApplicationException {
		this.toothNumbers = toothNumbers;
	}
	
}
