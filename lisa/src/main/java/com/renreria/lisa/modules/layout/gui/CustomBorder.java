package com.renreria.lisa.modules.layout.gui;

import java.awt.Color;

import javax.swing.border.LineBorder;

/**
 * The line drawn around each placeholder of the layout view.
 */
public class CustomBorder extends LineBorder {

    public CustomBorder(Color color, int thickness, boolean roundedCorners) {
        super(color, thickness, roundedCorners);
    }
}
