package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.OpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JComponent;

/**
 * Paints an enlarged copy of the parent's image region that lies under this component. The
 * magnified view stays centred on this component's centre.
 */
public class Magnifier extends JComponent {

  private PlanarImage image;
  private JComponent parent = null;

  private float magnification = (float)2.0;

  DebuggerService debugger;

  public Magnifier() {
    setOpaque( true ) ;
    try{
      debugger = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
    }catch(ApplicationException ae){
      // The debugger is used for logging in setSource and reloadImage.
      Application.getInstance().requestApplicationShutdown(ae);
    }
  }

  public void setSource(JComponent jc){
    parent = jc;
    // Only MyDisplayJAI parents supply an image. Any other parent leaves image at its previous
    // value.
    if(jc instanceof MyDisplayJAI){
      debugger.logMessage(this,"parent is a display jai, getting source.");
      image = (PlanarImage) (((MyDisplayJAI) jc).getSource());
    }
  }

  public void reloadImage(){
    if(parent instanceof MyDisplayJAI){
      debugger.logMessage(this,"parent is a display jai, getting source.");
      image = (PlanarImage) (((MyDisplayJAI) parent).getSource());
    }
  }

  public void setMagnification( float magn ) {
    // The floor keeps magnification positive for the divisions in paintComponent. At 0.005, a 100
    // px width reads a 20001 px source span.
    if ( magn < 0.005 )
      magnification = (float)0.005;
    else
      magnification = magn;
    repaint();
  }

  /**
   * I paint myself. Really!
   * @param g	The graphics context to which I paint.
   */
  public synchronized void paintComponent( Graphics g ) {
    Graphics2D g2d = (Graphics2D)g;
    // fill my background - restore it
    g2d.setColor( getBackground() );
    g2d.fillRect( 0, 0, getWidth(), getHeight() ) ;

    // With no image, only the background is painted and no border is drawn.
    if ( image == null ) {
      return;
    }

    Dimension mysize = getSize();
    Point myposition = getLocation();
    // Requires parent whenever image is set. unhook clears both together.
    Insets insets = parent.getInsets();

    // size of the source image part to be magnified
    int w = (int)((float)mysize.width / magnification + 0.5F) + 1;
    // The +0.5 rounds and the +1 covers the fraction. At width 100 and magnification 2: 50 + 1 =
    // 51 source pixels.
    int h = (int)((float)mysize.height / magnification + 0.5F) + 1;

    // where the source image part will start
    int x = myposition.x + (mysize.width - w) / 2 - insets.left;
    // This centres the source region under this component, in the parent's content coordinates. At
    // width 100 and w 51, the offset is 24.
    int y = myposition.y + (mysize.height - h) / 2 - insets.top;

    // magnified	to the right and	bottom from	the	rect.
    int dx = 0;
    int dy = 0;

    // clip the rect and move right and down to compensate
    // (dx,	dy)	must be	positioned correctly for the magnified image	to be centered.
    if	( x	< 0	) {
      // Clips the left edge and shifts the drawing right by the lost pixels times magnification.
      // At x = -10 and magnification 2, dx = 20.
      dx = Math.round( -x * magnification );
      x	= 0;
    }
    if	( y	< 0	) {
      dy = Math.round( -y * magnification );
      y	= 0;
    }

    // clip bottom and right
    if	( x + w >	image.getWidth() ) {
      w	= image.getWidth() - x;
    }
    if	( y + h >	image.getHeight() ) {
      h	= image.getHeight() - y;
    }
    if ( w <= 0 || h <= 0 ) {
      return;
    }

    /** take the subimage */
    ParameterBlock pb = new ParameterBlock() ;
    pb.addSource(image);
    pb.add((float) x);
    pb.add((float) y);
    pb.add((float) w);
    pb.add((float) h);
    RenderedOp subImage = JAI.create("crop", pb, null);

    /** draw the scaled subimage */
    pb = new ParameterBlock() ;
    pb.addSource( subImage ) ;
    pb.add( magnification ) ;
    pb.add( magnification ) ;
    // crop keeps the region's original image coordinates, so translating by -x*magnification moves
    // it back to the origin.
    pb.add( -x * magnification ) ;
    pb.add( -y * magnification ) ;

    pb.add(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));

    RenderedOp scaled = JAI.create("scale", pb, null);
    ((OpImage)scaled.getRendering()).setTileCache( null );
    g2d.drawRenderedImage( scaled, AffineTransform.getTranslateInstance(dx, dy));

    // draw a border around	me
    g2d.setColor( Color.BLACK );
    // The black outer and white inner lines make a 2 px border.
    g2d.drawRect( 0, 0, getWidth() - 1, getHeight() - 1 );
    g2d.setColor( Color.WHITE );
    g2d.drawRect( 1, 1, getWidth() - 3, getHeight() - 3 );
  }

  /**
   * Position me according	to given location in	my	parent's frame.
   * @param loc the point to move to.
   */
  public final void moveit( Point loc	) {
    moveit( loc.x, loc.y );
  }

  /**
   * Position me according	to given x and y in my	parent's frame.
   * @param x x coordinate to set my origin to.
   * @param y y coordinate to set my origin to.
   */
  public final void moveit( int x, int y ) {
    // Requires a parent. unhook sets it to null.
    Insets insets = parent.getInsets();
    Dimension mysize = getSize();
    Dimension parsize = parent.getSize();

    // position me so that my center follows the cursor location
    int width2	= mysize.width	/ 2;
    int height2 = mysize.height / 2;
    int newx = x - width2;
    int newy = y - height2;

    // keep my center inside my parent's insets
    if ( x < insets.left ) {
      newx = -width2 + insets.left;
    }
    if ( y < insets.top ) {
      newy = -height2 + insets.top;
    }
    if ( x >= parsize.width - insets.right ) {
      newx = parsize.width - width2 - insets.right;
    }
    if ( y >= parsize.height	- insets.bottom ) {
      newy = parsize.height	- height2 - insets.bottom;
    }

    setLocation( newx, newy );
  }

  public void unhook(){
    parent=null;
    image = null;
  }

}
