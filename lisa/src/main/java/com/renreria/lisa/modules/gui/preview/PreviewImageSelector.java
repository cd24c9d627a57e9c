package com.renreria.lisa.modules.gui.preview;

/**
 * PreviewImageSelector
 *
 * Placeholder for choosing the preview window an image goes to. PreviewModule only keeps a field
 * of this type; the choice is made through the push/pull selector (the window title).
 */
public class PreviewImageSelector {
}
