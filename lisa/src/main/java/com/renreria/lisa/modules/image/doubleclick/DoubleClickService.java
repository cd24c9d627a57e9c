/*
 * Contract for sending double-clicked media to a registered view/edit sink and switching to its
 * tab. The remaining methods expose state left by the last double click: a flag, the selected
 * wrapper list and a source-name string.
 */
package com.renreria.lisa.modules.image.doubleclick;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.util.List;

/** This interface defines methods for viewing and editing media items that
 * have been double clicked.
 */
public interface DoubleClickService {

    public void handleMediaDoubleClicked(final MediaSource source, final MediaSourceWrapper wrapper) throws ApplicationException;

    public void handleMediaDoubleClicked(final MediaSource source, final MediaSourceWrapper wrapper, final List<MediaSourceWrapper> selectedArray) throws ApplicationException;

    /**
     * In DoubleClickModule both handle methods throw error 131 until this has set a sink name and
     * a tab name.
     */
    public void registerMediaDoubleClickHandler(final String sink, final String tab) throws ApplicationException;

    public boolean isDoubleClicked();

    public void setDoubleClicked(boolean doubleClicked);

    public List<MediaSourceWrapper> getSelectedList();

    public void clearSelectedList();

    public String getSourceClicked();

    public void setSourceClicked(String source);
}
