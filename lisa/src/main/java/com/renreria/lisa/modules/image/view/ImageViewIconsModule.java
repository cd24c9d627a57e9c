/*
 * Draws small icons and one cursor in code and registers them with the module named "icon".
 * initialize looks that module up through the module manager and registers this object as the
 * generator for six icon names and for the cursor name "magnifier", so those names can be turned
 * into images through generateIcon and generateCursor. Each drawn image starts as a transparent
 * ARGB buffer with antialiasing on, receives black shapes, and is wrapped in an ImageIcon or a
 * custom cursor. "preference" instead loads an image file stored beside this class, and any name
 * without a branch throws ApplicationException.
 */
package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.icongenerator.IconGenerator;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/*
    This is a generator for icons that will  be used in the imageview window.
*/

public class ImageViewIconsModule extends Module implements IconGenerator {


    public ImageViewIconsModule() {
    }

    // depends on the icon generator service
    public List<String> moduleDependencies(){
	// This matches the name initialize passes to getModule, so the module it casts and registers
	// with is declared as a dependency.
	return Arrays.asList("icon");
    }

    // register the icons and cursors we will generate
    public void initialize(Properties props) throws ApplicationException {
	// Each name here has its own branch in generateIcon; a registered name without a branch would
	// reach the exception at the end of that method.
	List l = new ArrayList();
	l.add("expanded");
	l.add("collapsed");
	l.add("options");
	l.add("close");
	l.add("slideright");
	l.add("preference");

	// The cast requires the "icon" module to implement IconGeneratorService; an
	// ApplicationException from the lookup leaves initialize before anything is registered.
	IconGeneratorService module = (IconGeneratorService) Application.getUtilities().getModuleManager().getModule("icon");
	module.registerIconGenerator(l,this);


	// A new list is built so that only "magnifier", the one name generateCursor handles, is
	// registered as a cursor.
	l = new ArrayList();
	l.add("magnifier");
	module.registerCursorGenerator(l,this);
    }

    public void destroy()throws ApplicationException {
    }



    public Icon generateIcon(String name,Object desc) throws ApplicationException{
	// The four code-drawn square icons use this 16-pixel size; "slideright" creates its own 10x30
	// buffer.
	int size = 16;
	if(name.equals("collapsed")){ // ->
            BufferedImage paintIt = new BufferedImage(size, size,
                                                      BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            // A new TYPE_INT_ARGB buffer starts fully transparent, and filling with alpha 0 keeps
            // the icon background clear.
            g2d.setColor(new Color(0,0,0,0));
            g2d.fillRect(0,0,size,size);
            g2d.setColor(Color.BLACK);
            // With size 16, x is {4,13,13,4} and y is {0,7,8,15}: a triangle pointing right, with
            // its tip two pixels tall at rows 7 and 8.
            int x[] = {size/4,size-3,size-3,size/4};
            int y[] = {0,size/2-1,size/2,size-1};
	    g2d.fillPolygon(x,y,4);
            return new ImageIcon(paintIt);
	}else if(name.equals("expanded")){ // down arrow
            BufferedImage paintIt = new BufferedImage(size, size,
                                                      BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            g2d.setColor(new Color(0,0,0,0));
            g2d.fillRect(0,0,size,size);
            g2d.setColor(Color.BLACK);
            // With size 16, x is {0,15,8,7} and y is {4,4,13,13}: a triangle pointing down, with
            // its flat tip at row 13.
            int x[] = {0,size-1,size/2,size/2-1};
            int y[] = {size/4,size/4,size-3,size-3};
	    g2d.fillPolygon(x,y,4);
            return new ImageIcon(paintIt);
	}else if(name.equals("options")){
            BufferedImage paintIt = new BufferedImage(size, size,
                                                      BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            g2d.setColor(new Color(0,0,0,0));
            g2d.fillRect(0,0,size,size);
            g2d.setColor(Color.BLACK);

	    // y takes 3, 7 and 11. This draws three 12x2 bars starting at x = 2.
	    for(int y= 3; y<=size-5; y+=4)
		g2d.fillRect(2,y,size-4,2);

            return new ImageIcon(paintIt);
	}else if (name.equals("close")){
            BufferedImage paintIt = new BufferedImage(size, size,
                                                      BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            g2d.setColor(new Color(0,0,0,0));
            g2d.fillRect(0,0,size,size);
            g2d.setColor(Color.BLACK);
	    // A 2-pixel stroke with round caps keeps the ends of the X soft at this small size.
	    g2d.setStroke(new BasicStroke(2,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));

	    int border = 2;
	    // With border 2 the strokes run from (2,2) to (13,13) and from (2,13) to (13,2); the -1
	    // keeps the ends inside pixel range 0 to 15.
	    g2d.drawLine(border,border,size-border-1,size-border-1);
	    g2d.drawLine(border,size-border-1,size-border-1,border);
            return new ImageIcon(paintIt);
	}else if(name.equals("slideright")){
            // The buffer is 10 wide and 30 tall, so the 16-pixel fill below covers only part of
            // it, but the rest is already transparent.
            BufferedImage paintIt = new BufferedImage(10, 30,
                                                      BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            g2d.setColor(new Color(0,0,0,0));
            g2d.fillRect(0,0,size,size);
            g2d.setColor(Color.BLACK);
	    g2d.setStroke(new BasicStroke(2,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));

	    int border = 2;

	    // Three chevrons are stacked, each running from the left edge out to x=10 and back over 10
	    // rows: 0 to 10, 10 to 20 and 20 to 30.
	    g2d.drawLine(0,0,10,5);
	    g2d.drawLine(10,5,0,10);

	    g2d.drawLine(0,10,10,15);
	    g2d.drawLine(10,15,0,20);

	    g2d.drawLine(0,20,10,25);
	    g2d.drawLine(10,25,0,30);

            return new ImageIcon(paintIt);
	}else if(name.equals("preference")){
	    // getResource resolves "pref.png" relative to this class's package.
	    return new ImageIcon(com.renreria.lisa.modules.image.view.ImageViewIconsModule.class.getResource("pref.png"));
        }else {
            throw new ApplicationException("Error 178: Icon Generator asked to create "+
                                           "an icon that it does not know about.  name: "+name);
        }
    }

    // magnifying glass cursor
    public Cursor generateCursor(String name,Object desc) throws ApplicationException{
	// The platform picks the supported cursor size nearest 32x32, so every coordinate below is a
	// fraction of that size; a 0x0 answer would make the BufferedImage constructor throw.
	Toolkit t = Toolkit.getDefaultToolkit();
	Dimension d = t.getBestCursorSize(32,32);

        if (name.equals("magnifier")){
            BufferedImage paintIt = new BufferedImage(d.width , d.height ,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D)paintIt.getGraphics();
            RenderingHints rh = new RenderingHints(null);
            rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHints(rh);
            g2d.setColor(new Color(0,0,0,0));

	    // Example at 32x32: the handle runs from (round(12.8), round(19.2)) = (13,19) to
	    // (round(3.2), round(28.8)) = (3,29).
	    int w = paintIt.getWidth();
	    int h = paintIt.getHeight();

            g2d.fillRect(0,0,paintIt.getWidth(),paintIt.getHeight());
            g2d.setColor(Color.BLACK);

            // Each shape is drawn twice, first in black with a wide stroke and then in white with
            // a narrower one on top: 5 then 3 for the handle, 3 then 1 for the plus and lens. This
            // gives white lines with a black outline.
            g2d.setStroke(new BasicStroke(5));
	    g2d.drawLine((int)Math.round(0.40*w),(int)Math.round(0.60*h),
			 (int)Math.round(0.10*w),(int)Math.round(0.90*h));
            g2d.setStroke(new BasicStroke(3));
	    // The two short lines form a plus centred at (0.60w, 0.40h); at 32x32 they run from
	    // (19,10) to (19,16) and from (16,13) to (22,13).
	    g2d.drawLine((int)Math.round(0.60*w),(int)Math.round(0.30*h),(int)Math.round(0.60*w),(int)Math.round(0.50*h));
	    g2d.drawLine((int)Math.round(0.50*w),(int)Math.round(0.40*h),(int)Math.round(0.70*w),(int)Math.round(0.40*h));
	    // The oval's box starts at (0.30w, 0.10h) and is 0.60w by 0.60h, so its centre is also
	    // (0.60w, 0.40h); at 32x32 that box is (10,3) with size 19x19.
	    g2d.drawOval((int)Math.round(0.30*w),(int)Math.round(0.10*h),(int)Math.round(0.60*w),(int)Math.round(0.60*h));

            g2d.setColor(Color.WHITE);
            g2d.setStroke(new BasicStroke(3));
	    g2d.drawLine((int)Math.round(0.40*w),(int)Math.round(0.60*h),
			 (int)Math.round(0.10*w),(int)Math.round(0.90*h));


            g2d.setStroke(new BasicStroke(1));
	    g2d.drawLine((int)Math.round(0.60*w),(int)Math.round(0.30*h),(int)Math.round(0.60*w),(int)Math.round(0.50*h));
	    g2d.drawLine((int)Math.round(0.50*w),(int)Math.round(0.40*h),(int)Math.round(0.70*w),(int)Math.round(0.40*h));
	    g2d.drawOval((int)Math.round(0.30*w),(int)Math.round(0.10*h),(int)Math.round(0.60*w),(int)Math.round(0.60*h));

            // The hotspot is the lens centre, (19,13) at 32x32, so the cursor's active point is
            // the middle of the plus rather than the tip of the handle.
            return t.createCustomCursor(paintIt, new Point((int)Math.round(0.60*w),(int)Math.round(0.40*h)),
                                        "Magnifier");

        } else {
            throw new ApplicationException("Error 178: Icon Generator asked to create "+
                                           "a cursor that it does not know about.  name: "+name);
        }
    }
}
