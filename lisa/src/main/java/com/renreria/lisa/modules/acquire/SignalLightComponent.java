/*
 * Swing component that paints a three-lamp signal light, with red, orange and green lamps from top
 * to bottom, where only the lamp matching the current state is lit and the others are dark gray.
 * All geometry is recomputed from the component's current size on each paint, so it scales with
 * resizing. setState stores the new state and calls repaint, which makes Swing call paintComponent
 * later to draw the change.
 */
package com.renreria.lisa.modules.acquire;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public class SignalLightComponent extends JComponent {

    public static enum State {
        READY, WAIT, NOTREADY
    }

    /**
     * Starts as NOTREADY, so the red lamp is lit before any setState call.
     */
    private State state = State.NOTREADY;

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Draws on a copy of the Graphics so the hints and strokes set here do not leak back to
        // the caller; the copy is released by dispose at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        // setup rendering hints for smooth look
        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHints(hints);
        int actualWidth = this.getWidth();
        int actualHeight = this.getHeight();
        g2d.setColor(new Color(200, 200, 200, 100)); //background color
        g2d.fillRect(0, 0, actualWidth, actualHeight);
        int radious, topMargin;
        // fit the three lights to whichever dimension is limiting
        if((float)actualHeight/actualWidth < 8f/3f) {
            radious = actualHeight/8;
            topMargin = radious/2;
        } else {
            radious = actualWidth/3;
            topMargin = radious/2;
        }
        int leftMargin = (actualWidth-(2*radious))/2;
        g2d.setColor(Color.WHITE);
        // White outer border with a black border one pixel inside it.
        g2d.drawRect(0, 0, actualWidth, actualHeight);
        g2d.setColor(Color.BLACK);
        g2d.drawRect(1, 1, actualWidth-2, actualHeight-2);
        //Not Ready - Red
        g2d.setStroke(new BasicStroke(2.0f));
        if(state == State.NOTREADY) {
            g2d.setColor(Color.RED);
        } else {
            g2d.setColor(Color.DARK_GRAY);
        }
        g2d.fillOval(leftMargin, topMargin, 2*radious, 2*radious);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.drawOval(leftMargin, topMargin, 2*radious, 2*radious);
        // Integer division sets the arc thickness, so a radius under 5 gives width 0, which Java2D
        // draws as the thinnest possible line; the arc thickens the upper half of the lamp's
        // outline.
        g2d.setStroke(new BasicStroke(radious/5));
        g2d.drawArc(leftMargin, topMargin, 2*radious, 2*radious, 0, 180);
        //Wait - Orange
        if(state == State.WAIT) {
            g2d.setColor(Color.ORANGE);
        } else {
            g2d.setColor(Color.DARK_GRAY);
        }
        g2d.fillOval(leftMargin, 2*(topMargin+radious), 2*radious, 2*radious);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.drawOval(leftMargin, 2*(topMargin+radious), 2*radious, 2*radious);
        g2d.setStroke(new BasicStroke(radious/5));
        g2d.drawArc(leftMargin, 2*(topMargin+radious), 2*radious, 2*radious, 0, 180);
        //Ready - Green
        if(state == State.READY) {
            g2d.setColor(Color.GREEN);
        } else {
            g2d.setColor(Color.DARK_GRAY);
        }
        g2d.fillOval(leftMargin, 4*(topMargin+radious)-topMargin, 2*radious, 2*radious);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.drawOval(leftMargin, 4*(topMargin+radious)-topMargin, 2*radious, 2*radious);
        g2d.setStroke(new BasicStroke(radious/5));
        g2d.drawArc(leftMargin, 4*(topMargin+radious)-topMargin, 2*radious, 2*radious, 0, 180);
        g2d.dispose();
    }

    /**
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(State state) {
        // Calls repaint so the lamp change shows without the caller having to redraw the
        // component.
        this.state = state;
        repaint();
    }

}
