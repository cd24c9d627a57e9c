package com.renreria.lisa.modules.gui.tabs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A very simple class that emulates a tab.
 */
@SuppressWarnings("serial")
public class CustomTab extends JComponent {
	
	
	private final static Color TAB_SELECTED_COLOR = new Color(0,180,0); // Color of the top of the selected tabs.
	private final static Color TAB_UNSELECTED_COLOR = new Color(21,138,255); // Color of the top of unselected tabs.
	private final static Color TAB_MIDDLE_GRADIENT_COLOR = new Color(255,255,255); // Color of the middle of the tab to create a 3d effect.
	/**
	 * TAB_LEAN is the radius of the two top corner arcs. It also sets the inset of the flat middle
	 * part, which is the room the label is measured against.
	 */
	private static int TAB_LEAN = 20;  // The amount that the tabs lean over.
	private static int TAB_OUTLINE_WIDTH = 1; // The width of the tab lines.
	
	private static Font labelFont = new Font("SanSerif", Font.BOLD, 16); 
	private static Font smallLabelFont = new Font("SanSerif", Font.PLAIN, 12); 
	
	private static BasicStroke lineStroke = new BasicStroke(TAB_OUTLINE_WIDTH);
	
	
	private static Color defaultTabColor = new Color(200, 255, 200);
	
	private boolean tabSelected = false; // State of the tab.  
	private String tabLabel; // Label of the tab.
	
	
	private Color tabFillColor = defaultTabColor; // Fill color of the tab.  Deprecated since we no longer fill in the tab but rather always paint it with a gradient.

	private Icon tabIcon = null; // Icon to use as part of the tab if any.
	
	
	/**
	 * Typical constructor.
	 */
	public CustomTab() {
		super();
		
		// The hand cursor shows the tab can be clicked. Clicks are handled by listeners that the
		// owner adds.
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
	}
	

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Color fgColor = getForeground();
		Color bgColor = getBackground();
		Font currentFont = getFont();
		// Work on a copy so the paint, stroke and hints set below do not leak into the caller's
		// Graphics. The copy is disposed at the end.
		Graphics2D g2d = (Graphics2D)g.create();
		
		int w = super.getWidth();
		int h = super.getHeight();

		// Fill in the background if the component is opaque.
		if (isOpaque()) {
			g2d.setColor(bgColor);
			g2d.fillRect(0,0,w,h);
		}

		// Set up nice rendering hints. 
		RenderingHints rh = new RenderingHints(null);
		rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(rh);
		
		// Paint a nice gradient for the tab fill.
		if (tabSelected) {
			// The vertical gradient goes from the top colour at y=0 to white at three quarters of
			// the height. It is not cyclic, so everything below that stays white. With h=50 the
			// white stop is at 150/4 = 37.
			g2d.setPaint(new GradientPaint(0, 0, TAB_SELECTED_COLOR, 0, h*3/4, TAB_MIDDLE_GRADIENT_COLOR, false));
		}
		else {
			g2d.setPaint(new GradientPaint(0, 0, TAB_UNSELECTED_COLOR, 0, h*3/4, TAB_MIDDLE_GRADIENT_COLOR, false));
		}
		
		// Draw the fill for the tab.
		g2d.fillArc(TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, 2*TAB_LEAN, 2*h, 180, -90);
		// The corner arcs use a box 2*TAB_LEAN wide and 2*h tall, so only the top quarter of each
		// ellipse lands inside the component. This rectangle fills the flat middle between them.
		// With w=200 its width is 200-2*(20+1) = 158.
		g2d.fillRect(TAB_LEAN+TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, w-2*(TAB_LEAN+TAB_OUTLINE_WIDTH), h-TAB_OUTLINE_WIDTH);
		// The right corner's box starts 2*TAB_LEAN+1 in from the right edge. It sweeps 0 to 90
		// degrees to mirror the left corner.
		g2d.fillArc(w-2*TAB_LEAN-TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, 2*TAB_LEAN, 2*h, 0, 90);
			
		// Draw the outline for the tab.
		g2d.setColor(fgColor);
		g2d.setStroke(lineStroke);
		g2d.drawArc(TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, 2*TAB_LEAN, 2*h, 180, -90);
		// The top edge joins the inner ends of the two arcs.
		g2d.drawLine(TAB_LEAN+TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, w-TAB_LEAN-TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH);
		g2d.drawArc(w-2*TAB_LEAN-TAB_OUTLINE_WIDTH, TAB_OUTLINE_WIDTH, 2*TAB_LEAN, 2*h, 0, 90);
		
		// If the tab is de-selected, put a line under it, else make sure that part of the line under the tab is missing.
		if (!tabSelected) {
			// An unselected tab gets a full baseline. A selected tab leaves it open so it merges
			// with the content below.
			g2d.drawLine(0, h-TAB_OUTLINE_WIDTH, w, h-TAB_OUTLINE_WIDTH);
		}
		else {
			// Draw a line under the tab from the initial start of the view on the left to the left side of the tab.
			g2d.drawLine(0,h-TAB_OUTLINE_WIDTH,TAB_OUTLINE_WIDTH,h-TAB_OUTLINE_WIDTH);
			
			// Draw the remaining part of the line from the right side of the tab to the end of the view width.
			g2d.drawLine(w-TAB_OUTLINE_WIDTH,h-TAB_OUTLINE_WIDTH,w,h-TAB_OUTLINE_WIDTH);
		}
		
		int iconWidthPlusMargin = 0; // Room occupied by the icon and a margin.
		int iconHeight = 0; // Height of the icon.
		if (tabIcon != null) {
			// Three pixels separate the icon from the label text.
			iconWidthPlusMargin = tabIcon.getIconWidth() + 3; // Room occupied by an image.
			iconHeight = tabIcon.getIconHeight();
		}
		
		String line1;
		String line2;
		// tabLabel must be set before the first paint. Only the first two newline-separated lines
		// are drawn, and any further lines are dropped.
		String[] splitLabel = tabLabel.split("\n");
		if (splitLabel.length > 1) {
			// Split up the label to be two lines.
			line1 = splitLabel[0];
			line2 = splitLabel[1];
		}
		else {
			// Only one line to deal with.
			line1 = tabLabel;
			line2 = null;
		}
		
		g2d.setFont(labelFont);
		FontMetrics f1 = g2d.getFontMetrics();
		int ll = f1.stringWidth(line1);
		int hei = f1.getAscent();
		
		// Only the first line is measured against the flat middle width. The second line always
		// uses the small font.
		if (ll + iconWidthPlusMargin >= w - 2*(TAB_LEAN + TAB_OUTLINE_WIDTH)) {
			// Label is wider than the space we have so scale down to the smaller font size.
			g2d.setFont(smallLabelFont);
			f1 = g2d.getFontMetrics();
			ll = f1.stringWidth(line1);
			hei = f1.getAscent();
		}
		
		// Paint the icon, if any, and the first line of the label.
		if(tabIcon != null) {
			// Icon and text are centred together as one group. The vertical offset is pushed 20%
			// below centre: with h=50 and a 16px icon, round(1.2*34/2) = 20 instead of 17.
			tabIcon.paintIcon(this, g, (w-(ll+iconWidthPlusMargin))/2, (int)Math.round(1.2*(h-iconHeight)/2.0));
		}
		// The baseline sits above centre to leave room for a second line. With h=50 and ascent 15,
		// y = 50-1.2*35/2 = 29.
		g2d.drawString(line1,(w-(ll+iconWidthPlusMargin))/2+iconWidthPlusMargin, Math.round(h-1.2*(h-hei)/2));
		
		if (line2 != null) {
			g2d.setFont(smallLabelFont);
			f1 = g2d.getFontMetrics();
			ll = f1.stringWidth(line2);
			hei = f1.getAscent();
			// The second line sits near the bottom. With h=50 and ascent 11, y =
			// round(50-0.4*39/2) = 42.
			g2d.drawString(line2,(w-(ll+iconWidthPlusMargin))/2+iconWidthPlusMargin, Math.round(h-0.4*(h-hei)/2));
		}
		
		// Draw a small circle on the tab to indicate that it is selected.
		if (tabSelected)	{			
			// The marker is a fixed 10x10 circle at (20,10), whatever the tab width.
			g2d.drawArc(20,10,10, 10, 0, 360);
		}

		g2d.dispose();
	}

	
	/**
	 * @return the tabSelected
	 */
	public boolean isTabSelected() {
		return tabSelected;
	}


	/**
	 * @param tabSelected the tabSelected to set
	 */
	public void setTabSelected(boolean tabSelected) {
		// This does not repaint. The caller must repaint, as updateTabStatus does.
		this.tabSelected = tabSelected;
	}

	/**
	 * @return the tabLabel
	 */
	public String getTabLabel() {
		return tabLabel;
	}


	/**
	 * @param tabLabel the tabLabel to set
	 */
	public void setTabLabel(String tabLabel) {
		this.tabLabel = tabLabel;
	}


	/**
	 * Deprecated method since we always draw nice gradient-filled tabs.
	 * 
	 * @return the tabFillColor
	 */
	@Deprecated
	public Color getTabFillColor() {
		return tabFillColor;
	}


	/**
	 * Method to set the fill color of the tab.
	 * @param tabFillColor the tabFillColor to set
	 */
	@Deprecated
	public void setTabFillColor(Color tabFillColor) {
		this.tabFillColor = tabFillColor;
	}


	/**
	 * @return the tabIcon
	 */
	public Icon getTabIcon() {
		return tabIcon;
	}


	/**
	 * @param tabIcon the tabIcon to set
	 */
	public void setTabIcon(Icon tabIcon) {
		this.tabIcon = tabIcon;
	}


}
