package com.renreria.lisa.modules.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A JComponent which contains a spinning clock.  A clock is a useful component 
 * to have around when we want to indicate progress.
 *
 */
public class Spinner extends JPanel implements ActionListener
{
    /**
     * Created lazily by start() and reused afterwards, so repeated start() calls never add a
     * second timer.
     */
    private javax.swing.Timer timer = null;

    /**
     * At 200 ms per tick and a 10000 ms revolution, the hand moves in 50 steps per turn of 7.2
     * degrees each.
     */
    private int updatePeriod = 200; // in msec

    // The SPIN_PERIOD indicates the duration of one complete revolution
    // in milliseconds.
    //
    private long SPIN_PERIOD = 10000;


    // The interior colors
    //
    private Color CLOCK_FACE = Color.WHITE;
    private Color CLOCK_RING_COLOR = Color.GRAY;
    private Color CLOCK_HAND_COLOR = Color.RED;
    private Color CLOCK_BACKGROUND = Color.BLACK;

    public Spinner()
    {
        super();
        setOpaque(false);
    }


    // Start the spinning process
    //
    public void start()
    {
        // A stopped timer is restarted rather than replaced.
        if(timer == null) timer = new javax.swing.Timer(updatePeriod, this);
        timer.start();
    }


    // Handle timer events
    //
    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            // Swing timers fire on the event dispatch thread, so painting synchronously here is
            // allowed. The hand position comes from the system clock, not a tick count, so late
            // ticks don't slow the rotation.
            paintImmediately(0, 0, getWidth(), getHeight());
        } catch (Exception e) {}
    }


    // Stop the spinning process but leave the spinner in what ever state
    // it was when the spinning process stopped.
    //
    public void stop()
    {
        if(timer != null) timer.stop();
    }


    // We override the paint method for the parent class so we have
    // a way of getting control at the right moment.  This gives
    // us a way to draw the required circles and lines to give an
    // indication an application is progressing.
    //
    public void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        // If we are not supposed to be visible, don't draw anything.
        //
        if(!isVisible()) return;


        // We need a graphics object that can do more than the default.
        // So let's promote the graphics parameter to Graphics2D
        //
        Graphics2D g = (Graphics2D) graphics;

        // Let's initialize some local variables to make it easier to
        // do the computations required.
        //
        int w = getWidth();                      // width of the panel
        int h = getHeight();                     // height of the panel
        // Derived from the width only; a 150 px wide panel gives r = 10.
        int r = (int)Math.round(w/15.0);         // The border width and ring thickness


        // Request custom rendering modes. And turn on the modes that
        // will result in a better look.
        //
        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHints(hints);


        // Start off by clearing the graphical region, to do this
        // we will fill it with a rectangle so it becomes a background.
        //
        g.setColor(CLOCK_BACKGROUND);
        g.fillRect(0, 0, w, h);

        // Set the line thickness to the thinest possible to allow for
        // nice lines at any zoom size and set the color used.
        //
        g.setStroke(new BasicStroke(1));

        // Fill in the center part of the clock, this is a circle that
        // is colored in with little borders at each edge (r is border size).
        //
        g.setColor(CLOCK_FACE);
        g.fillOval(r, r, w-(2*r), h-(2*r));

        // Draw a frame around the region
        //
        g.setColor(CLOCK_HAND_COLOR);
        // drawRect covers width+1 pixels, so w-1 keeps the outer frame inside the panel; the inner
        // frame below is inset by one pixel on each side.
        g.drawRect(0, 0, w-1, h-1);
        g.setColor(CLOCK_FACE);
        g.drawRect(1, 1, w-3, h-3);
        
        // Draw a circle around edge
        //
        g.setStroke(new BasicStroke(r));
        g.setColor(CLOCK_RING_COLOR);
        // The stroke is centred on the oval outline, so with r = 10 the ring spans 5 to 15 px in
        // from the edge, half of it lying over the face.
        g.drawOval(r, r, w-(2*r), h-(2*r));


        // Now we need to determine where to draw the clock hand to indicate
        // the current status
        //
        double ang = ((System.currentTimeMillis()%SPIN_PERIOD)/(SPIN_PERIOD * 1.0)) * 2 * Math.PI;
        // Example: 2500 ms into the 10000 ms period gives a quarter turn (pi/2). Angle 0 points to
        // 3 o'clock, and since screen y grows downward the hand turns clockwise. The tip lies on
        // the ring's centre line.
        int x1 = (int)Math.round(w/2.0 + Math.cos(ang) * ((w-(2*r))/2.0));
        int y1 = (int)Math.round(h/2.0 + Math.sin(ang) * ((h-(2*r))/2.0));


        // Draw the clock hand
        //
        g.setStroke(new BasicStroke(r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        g.setColor(CLOCK_HAND_COLOR);
        // Round caps extend r/2 past both ends, so the tip reaches into the ring.
        g.drawLine(w/2, h/2, x1, y1);

    }


}
