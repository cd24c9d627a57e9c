/*
 * Shows one media item in a frame whose only content is a PreviewImageComponent that fills the
 * window and grows with it. setMediaItem moves this window's change-listener registration from the
 * old item to the new one, so the item's updates trigger repaints. Pressing the window's close
 * button hides the frame rather than disposing it. A platform popup-trigger click opens a menu
 * from the "imagepushpullgui" module plus a clear entry, but only after setMediaSource and
 * setMediaSink have both been called and an item is shown.
 */
package com.renreria.lisa.modules.gui.preview;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.MediaItemChangeListener;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Preview descriptor.
 * <br><br>
 * Properties for a preview descriptor.
 * <br><br>
 */
public class PreviewWindow 
extends JFrame 
implements MediaItemChangeListener {

    /** Title of the preview window */
	private String previewTitle;
    
    /** Resource Boundle for I18N */
    ResourceBundle myBundle = null; 
	/**
	 * Looked up by module name "format" in initComponents; it decides which window icon is set.
	 */
	private FormatService formatService;

    /** Our media item to display */
    private MediaItem ourMediaItem = null;
    
    /**
     * Created once in initComponents and reused; setMediaItem hands it each new item.
     */
    private PreviewImageComponent imageComponent;
    /**
     * Set only through setMediaSink; a null sink keeps the popup from opening.
     */
    private MediaSink sink;
    private MediaSource source;
    

	/**
	 * Constructor
	 */
    public PreviewWindow(String title) {
    	// Kept for the push/pull popup; the frame's own title bar is not set from it here.
    	previewTitle = title;
    	
        initComponents ();
    }
    
    /**
     * Initilize the Preview Window Components in the 
     * Panel.
     */
    private void initComponents () {
    	
    	try {
    		// A failed lookup is caught and ignored, so no shutdown is requested at this step.
    		formatService = (FormatService)Application.getInstance().getModuleManager().getModule("format");
    	}
    	catch (ApplicationException aex) {
    		
    	}
    	
        imageComponent = new PreviewImageComponent();
 
        /* Get Resource Bundle for I18N */
        try {
        	// Supplies the text of the popup's clear item; a lookup failure requests application
        	// shutdown.
        	myBundle = ((I18NService)Application.getUtilities().getModuleManager().getModule("i18n")).getBundle("com.renreria.lisa.modules.gui.preview.PreviewText");
        } catch (ApplicationException ex){
        	Application.getInstance().requestApplicationShutdown(ex);
        }
                
        /* The window is only hidden, not closed, when the "X" button is pressed. */
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Only windowClosing acts, and with DO_NOTHING_ON_CLOSE this makes the close button hide
        // the frame, leaving the window free to be shown again with its item.
        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }
            public void windowIconified(WindowEvent e) {
            }
            public void windowDeiconified(WindowEvent e) {
            }
            public void windowDeactivated(WindowEvent e) {
            }
            public void windowClosing(WindowEvent e) {
            	setVisible(false);
            }
            public void windowClosed(WindowEvent e) {
            }
            public void windowActivated(WindowEvent e) {
            }
        });

        
        GridBagLayout gridbag = new GridBagLayout();
        getContentPane().setLayout(gridbag);
        // One cell spanning the row, with fill BOTH and both weights 1.0, so the image component
        // takes all spare space when the window is resized.
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(imageComponent,c);
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 441;
        int height = 371;
        // Centers the window, e.g. on a 1920x1080 screen x = (1920-441)/2 = 739 and y =
        // (1080-371)/2 = 354 after integer division.
        setBounds((screenSize.width - width) /2,(screenSize.height - height) /2, width, height);
        JFrame ourFrame = this;
 		// The icon is chosen by the active format; with neither format the frame keeps its default
 		// icon.
 		if (formatService.isDentalFormat())  {
			ourFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
 		}
 		else if (formatService.isVetFormat()) {
			ourFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));			
 		}

        addMouseListener(new java.awt.event.MouseListener() {
            public void mousePressed(MouseEvent e) {
            	if (e.isPopupTrigger()) mouseReleased(e); // X11 reports the trigger on the press
            }
            public void mouseClicked(MouseEvent e) {
            }
            public void mouseReleased(MouseEvent e) {
            	// The popup opens on the press or release that the platform reports as a popup
            	// trigger, and only when media, source and sink are all set.
            	if (e.isPopupTrigger() && ourMediaItem != null && source != null && sink != null) {
        			try {
        				// The module is fetched on every popup trigger, not cached.
        				MediaPushPullGuiService pushPullGuiService = (MediaPushPullGuiService)Application.getUtilities().getModuleManager().getModule("imagepushpullgui");

        				List<MediaSourceWrapper> mediaList = new ArrayList<MediaSourceWrapper>();
        				
        				if (ourMediaItem != null) {
        					// The list holds a single entry pairing the shown item with the
        					// source's localized label.
        					MediaSourceWrapper mediaWrapper = new MediaSourceWrapper(ourMediaItem,source.getLocalizedSourceLabel(source));
        					mediaList.add(mediaWrapper);
        				}
        				// The menu from the module is built first, and the clear item is then
        				// appended to its end.
        				JPopupMenu popupMenu = pushPullGuiService.generatePopup(source, sink, previewTitle,mediaList);
        				if (ourMediaItem != null) {
        					JMenuItem menuItem = new JMenuItem();
        					menuItem.setText(myBundle.getString("preview.popup.clear.text"));
        					popupMenu.add(menuItem);
        					menuItem.addActionListener(new ActionListener() {
        						public void actionPerformed (ActionEvent e) {
        							try {
        								// Clearing through setMediaItem also removes this window
        								// as the old item's listener.
        								setMediaItem(null);
        							}
        							catch (ApplicationException ex) {
        								Application.getInstance().requestApplicationShutdown(ex);
        							}
        				            imageComponent.setImage(null);
        				            repaint();
        						}
        					});                    		
        				}
        				Point location = ourFrame.getMousePosition();
        				// Opens the popup 10 pixels up and left of the pointer, in frame
        				// coordinates.
        				popupMenu.show(ourFrame,location.x - 10, location.y - 10); 
        			}
        			catch (ApplicationException aex) {
        				Application.getInstance().requestApplicationShutdown(aex);
        			}
            	}
            }
            public void mouseExited(MouseEvent e) {
            }
            public void mouseEntered(MouseEvent e) {
            }
        });
        
    } /* private void initComponents () */
    
    public PreviewImageComponent getImageComponent() {
    	return imageComponent;
    }
    
    public void mediaItemChangedEvent (MediaItem mediaItem, boolean complete) 
    throws ApplicationException {
    	// Only in-progress updates (complete false) repaint here; a completion notice does not
    	// repaint.
    	if (!complete) {
        	repaint();    		
    	}    	
    }
    
    public void setMediaItem (MediaItem mediaItem)
    throws ApplicationException {
    	// Unregistering first stops the previous item from repainting this window after it is
    	// replaced; passing null just clears the display.
    	if (ourMediaItem != null) {
    		ourMediaItem.removeMediaItemChangeListener(this);
    	}
    	ourMediaItem = mediaItem;
    	if (ourMediaItem != null) {
    		ourMediaItem.addMediaItemChangeListener(this);            		
    	}
        imageComponent.setImage(ourMediaItem);
        repaint();
    }
    
    public MediaItem getMediaItem () 
    throws ApplicationException {
        return ourMediaItem;
    }

    public void setMediaSink (MediaSink s) {
    	sink = s;
    }

    /**
     * Both source and sink must be non-null for the popup to open.
     */
    public void setMediaSource (MediaSource s) {
    	source = s;
    }

    
} /* public class PreviewWindow extends JFrame */
