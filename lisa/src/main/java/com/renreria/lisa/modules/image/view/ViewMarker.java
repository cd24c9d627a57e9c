/*
 * Holds one marker as mutable data: a label, a floating-point position, a drawing radius and an
 * index, with plain getters and setters. getCoordinates gives the position as an integer Point.
 */
package com.renreria.lisa.modules.image.view;

import java.awt.Point;

public class ViewMarker {
    private float x;
    private float y;
    private String label;
    private int markerRadius;
    /**
     * The constructor does not set this, so it reads 0 until setIndex is called.
     */
    private int index;
    
    public ViewMarker(String label, float x, float y, int markerRadius) {
        this.label=label;
        this.x=x;
        this.y=y;
        this.markerRadius=markerRadius;
    }
    
    public float getX() {
        return x;
    }
    
    public void setX(float x) {
        this.x=x;
    }
    
    public float getY() {
        return y;
    }
    
    public void setY(float y) {
        this.y=y;
    }    
    
    /**
     * Point.setLocation(double, double) rounds each coordinate to the nearest integer, so (2.5,
     * 3.4) becomes (3, 3); every call returns a new Point.
     */
    public Point getCoordinates(){
        Point p = new Point();
        p.setLocation(x,y);
        return p;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label=label;
    }
    
    public int getMarkerRadius() {
        return markerRadius;
    }
    
    public void setMarkerRadius(int markerRadius) {
        this.markerRadius=markerRadius;
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index=index;
    }
}
