package com.renreria.lisa.modules.gui.iconhelpers;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Icon Helper Services Module. This module offers several 
 * utilities for general purpose development of icons. Users
 * should be utilized for simplifing Icon handling in a generic
 * way.
 */
public class IconHelperModule extends Module implements IconHelperService {
	// ********** ATTRIBUTES **********
	IconGeneratorService iconService = null;

	// ********** METHODS **********
	/**
	 * Defines which other modules must be initialized before this module can be 
	 * initialized
	 *
	 * @return The list of modules names
	 */
	public List <String> moduleDependencies() {
		// The "icon" module must be initialized first, because initialize looks it up by that name
		// and keeps it as iconService.
		return Arrays.asList("icon");
	}

	/**
	 * Initializes the module
	 *
	 * @param config Configuration 
	 * @throws ApplicationException 
	 */
	public void initialize(Properties config) throws ApplicationException {
		// Retrieve a handler for the IconService
		iconService = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");
	}

	/**
	 * Destroys the module
	 * 
	 * @throws ApplicationException 
	 */
	public void destroy() throws ApplicationException {
	}

	/**
	 * Takes three icons and draws them on top of each other. If a icon is null 
	 * is considered transparent. The final dimensions are the same as those 
	 * from the middle icon. If there are possitioning issues it is recommended 
	 * to use the other form of this method.
	 *
	 * @param middleIcon MiddleIcon for the sandwich.
	 * @param backIcon BackIcon for the sandwich.
	 * @param frontIcon FrontIcon for the sandwich.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the middle icon is null.
	 * @return The resulting icon sandwich
	 */
	public Icon generateSandwich(Icon middleIcon, Icon backIcon, Icon frontIcon) throws ApplicationException {
		// The result takes the middle icon's own width and height, so back and front icons of
		// another size are stretched to fit it.
		if(middleIcon == null) {
			throw new ApplicationException("Error 101: The middle icon parameter is null, a middle icon must be provided in order to generate an Icon Sandwich.");
		}
		return generateSandwich(middleIcon.getIconWidth(), middleIcon.getIconHeight(), middleIcon, backIcon, frontIcon);
	}

	/**
	 * Takes three icons and draws them on top of each other. If a icon is null 
	 * is considered transparent. The final dimensions will be: finalWidth = widthPixels,
	 * and finalHeight = heightPixels
	 *
	 * @param middleIcon MiddleIcon for the sandwich.
	 * @param backIcon BackIcon for the sandwich.
	 * @param frontIcon FrontIcon for the sandwich.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the middle icon is null.
	 * @return The resulting icon sandwich
	 */
	public Icon generateSandwich(int widthPixels, int heightPixels, Icon middleIcon, Icon backIcon, Icon frontIcon) throws ApplicationException {
		// Check input parameters
		if(middleIcon == null) {
			throw new ApplicationException("Error 101: The middle icon parameter is null, a middle icon must be provided in order to generate an Icon Sandwich.");
		}
		
		// Create a transparent image of the requested size
		BufferedImage resultImage = new BufferedImage(widthPixels, heightPixels, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)resultImage.getGraphics();
		Color actualColor = g.getColor();
		g.setColor(new Color(0, 0, 0, 0));
		g.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
		
		// Draw each icon if it's not null
		if(backIcon != null) {g.drawImage(Icon2BufferedImage(backIcon), 0, 0, widthPixels, heightPixels, null);}
		g.drawImage(Icon2BufferedImage(middleIcon), 0, 0, widthPixels, heightPixels, null);
		if(frontIcon != null) {g.drawImage(Icon2BufferedImage(frontIcon), 0, 0, widthPixels, heightPixels, null);}
		return new ImageIcon(resultImage);
	}

	/**
	 * Rescale a given icon to have a certain size given by height and width.
	 * Warning: this can produce very bad icons.
	 *
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 * @return Produces a scaled icon.
	 */
	public Icon scaleIcon(Icon icon, int iconWidth, int iconHeight) throws ApplicationException {
		// A width or height of zero or less makes the BufferedImage constructor throw
		// IllegalArgumentException.
		BufferedImage image = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setColor(new Color(0, 0, 0, 0));
		g.drawRect(0, 0, iconWidth, iconHeight);
		// The icon is rasterized at its native size first, and drawImage then stretches it to the
		// requested size.
		g.drawImage(Icon2BufferedImage(icon), 0, 0, iconWidth, iconHeight, null);
		return new ImageIcon(image);
	}

	/**
	 * Updates a button created with the no parameter Constructor with a given 
	 * icon's name.
	 *
	 * @param button The button.
	 * @param iconName The given icon's name.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 */
	public void updateButton(AbstractButton button, String iconName) throws ApplicationException {
		// Requires initialize to have run, since iconService is only assigned there.
		updateButton(button, iconService.getIcon(iconName));
	}

	/**
	 * Updates a button created with the no parameter Constructor with a given icon.
	 *
	 * @param button The button.
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 */
	public void updateButton(AbstractButton button, Icon icon) throws ApplicationException {
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		// GrayFilter takes a gray percentage from 0 to 100; with brighter set to true this gives a
		// light, washed-out disabled image.
		int transparence = 80;
		// The pressed image keeps the icon's size, so the shift crops the far edges: for a 48x48
		// icon, source pixels 0-44 land at 3-47 and the last 3 columns and rows are lost.
		int pressedOffset = 3;

		// Create the disabled icon
		BufferedImage bImage = Icon2BufferedImage(icon);
		Image dImage = java.awt.Toolkit.getDefaultToolkit().createImage(
						new FilteredImageSource(bImage.getSource(), new GrayFilter(true, transparence)));
		button.setDisabledIcon(new ImageIcon(dImage));

		// Create the rollover icon
		Image rImage = java.awt.Toolkit.getDefaultToolkit().createImage(
						new FilteredImageSource(bImage.getSource(), new BrightenFilter()));
		button.setRolloverIcon(new ImageIcon(rImage));

		// Set the default icon
		button.setIcon(new ImageIcon(bImage));

		// Create the pushed icon (rollover image shifted down and right)
		BufferedImage pImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)pImage.getGraphics();
		g.setColor(new Color(0, 0, 0, 0));
		g.drawRect(0, 0, width, height);
		// rImage comes from an asynchronous image producer. Wrapping it in an ImageIcon above
		// waits for it to load, which is why the rollover icon is built before this draw with a
		// null observer.
		g.drawImage(rImage, pressedOffset, pressedOffset, null);
		button.setPressedIcon(new ImageIcon(pImage));
	}

	/**
	 * Creates a common property button from the specified icon.
	 *
	 * @param icon The given icon.
	 * @throws com.renreria.lisa.core.ApplicationException Throws an exception if the sign specifies an "obligatory" paramater as null.
	 * @return A button with a specified icon.
	 */
	public JButton buildButton(Icon icon) throws ApplicationException{
		 JButton button = new JButton();
		 updateButton(button, icon);
		 return button;
	}
		
	/**
	 * Rasterizes any Icon into an ARGB image of the icon's own size, painted at the origin with no
	 * component. A zero-width or zero-height icon makes the constructor throw
	 * IllegalArgumentException.
	 */
	private BufferedImage Icon2BufferedImage(Icon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setColor(new Color(0, 0, 0, 0));
		g.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
		icon.paintIcon(null, g, 0, 0);
		return image;
	}

	//********** CLASS FILTERS **********
 
	class BrightenFilter extends RGBImageFilter {
		public BrightenFilter() {
			// filterRGB ignores x and y, so the filter may be applied once to an IndexColorModel's
			// palette instead of to each pixel.
			canFilterIndexColorModel = true;
		}
	
		/**
		 * Color.brighter divides each channel by 0.7 and caps it at 255, e.g. 100 becomes 142. A
		 * channel of 0 becomes 3, so black turns into (3,3,3). The source alpha is put back so
		 * transparent areas stay transparent.
		 */
		public int filterRGB(int x, int y, int rgb) {
			Color c = new Color(rgb, true);
			Color b = c.brighter();
			return new Color(b.getRed(),
					   b.getGreen(),
					   b.getBlue(),
					   c.getAlpha()).getRGB();
		}
	}

}
