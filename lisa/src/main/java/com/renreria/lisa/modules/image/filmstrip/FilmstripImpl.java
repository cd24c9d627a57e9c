package com.renreria.lisa.modules.image.filmstrip;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.gui.IconWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Thumbnail state lives only in the IconWrapper components, which are rebuilt from mediaList on
 * each update. Selection queries always read the embedded panel, never the floating window.
 */
public class FilmstripImpl implements Filmstrip {

	/**
	 * Pixels the pointer must move on either axis from the press point before a drag starts. A
	 * press at (10,10) dragged to (45,12) gives dragX 35 > 30, so the drag is exported.
	 */
	private static final int DRAG_DISTANCE = 30;
	private static final Color STRIP_BACKGROUND_COLOR = new Color(80, 80, 80);
	private static final Color STRIP_HISTORY_BG_COLOR = new Color(0, 102, 204); 	//#0066CC

	/**
	 * Used both as the icon size and to widen the right inset of the last thumbnail.
	 */
	Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	Dimension FILMSTRIP_PANEL = new Dimension(900, 200);
	private boolean dragAndDropEnabled;

	private FilmstripPanel ourJPanel; //the first filmstrip panel that appears embedded in the region passed to it
	private DoubleClickService doubleClickService;			//module reference
	private MediaPushPullGuiService pushPullGuiService;		//module reference
	@SuppressWarnings("unused")
	private GuiService guiService;						//module reference

	private List<MediaSourceWrapper> mediaList = null;
	/**
	 * Shared by all thumbnails and cleared once a drag has been exported, so one press yields at
	 * most one export.
	 */
	private MouseEvent firstMouseEvent = null;
	private MediaSource source;
	private ResourceBundle myBundle; 

	/**
	 * Guarded by synchronized on this; the fire method iterates over a copy.
	 */
	private transient ArrayList thumbnailClickedListenerList;

	private List<JMenuItem> additionalMenuItems = null;   //a list of menuitems which will be added to the rightmouse menu
	private MediaSourceWrapper lastClickedMSW = null; 	  //last clicked MediaSourceWrapper
	private boolean popupShownOnPress = false;	  //true right after a popup trigger arrived with the press

	private JFrame ourFilmstripWindowFrame = null;  //the Window frame if there is one...
	/**
	 * Non-null only while a floating window exists; setMediaList and updateFilmStrip refresh it
	 * too.
	 */
	private FilmstripPanel windowPanel;  //a reference to the JPanel that is within the window frame


	public FilmstripImpl(boolean dragAndDropEnabled) throws ApplicationException {

		this.dragAndDropEnabled = dragAndDropEnabled;

		ourJPanel = new FilmstripPanel();

		//setup the default background...
		ourJPanel.thumbnailPanel.setBackground(STRIP_BACKGROUND_COLOR);
		//strip out the scroll buttons...
		ourJPanel.remove(ourJPanel.scrollLeftButton);
		// Without the buttons, scrolling is left to the scroll pane's horizontal bar.
		ourJPanel.remove(ourJPanel.scrollRightButton);

		//grab module references
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		doubleClickService = (DoubleClickService) moduleManager.getModule("doubleclick");
		pushPullGuiService = (MediaPushPullGuiService) moduleManager.getModule("imagepushpullgui");
		guiService = (GuiService) moduleManager.getModule("gui");

		//this handles the mouse events that have to happen on the area of the filmstrip that is NOT on a thumbnail.
		//only has one method that does anything
		ourJPanel.thumbnailPanel.addMouseListener(new MouseListener()
		{
			public void mouseReleased(MouseEvent e)
			{
		  	  try {
					iconWrapperMouseReleasedHandler(e);
		  	  }
		  	  catch (ApplicationException ae) {
		  		  Application.getInstance().requestApplicationShutdown(ae);
		  	  }
		    }
		    
		    public void mouseExited(MouseEvent e) {}

		    public void mouseEntered(MouseEvent e) {}

		    public void mouseClicked(MouseEvent e) {}

		    // Under X11 the popup trigger comes with the press.
		    public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) mouseReleased(e); }

		  });

	}


	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getJPanel()
	 */
	public JPanel getJPanel() throws ApplicationException {
		return ourJPanel;
	}


	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getMediaList()
	 */
	public List<MediaSourceWrapper> getMediaList() {
		return mediaList;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setMediaList(java.util.List)
	 */
	public void setMediaList(List<MediaSourceWrapper> mediaList)
	throws ApplicationException {
		
		this.mediaList = mediaList;

		//setup the thumbnails on the filmstrips panels if needed
		setupThumbnails(ourJPanel);
		if( windowPanel != null ) {
			setupThumbnails(windowPanel);
		}
		
	}



	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#updateFilmStrip()
	 */
	public void updateFilmStrip() throws ApplicationException {
		
		//we need to recreate the filmstrip at this point since the thumbnails have been replaced with 
		//different media sourcewrapper icons and so on...
		setupThumbnails(ourJPanel);
		
		//if there is a window active, also update it...
		if( windowPanel != null ) {
			setupThumbnails(windowPanel);
		}

	}
	

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setHistoryBKColor(boolean)
	 */
	public void setHistoryBKColor(boolean historyBkColor) {

		if(historyBkColor) {
			ourJPanel.thumbnailPanel.setBackground(STRIP_HISTORY_BG_COLOR);
		}
		else {
			ourJPanel.thumbnailPanel.setBackground(STRIP_BACKGROUND_COLOR);
		}
	}


	/**
	 * Sets up the Thumbnails on a FilmstripPanel given a reference to the FilmstripPanel designated...
	 * <p><p>
	 * It receives the directive to act on this mediaList from several places...
	 * 
	 * @param panel a reference to the instantiation of the filmstrip panel that the thumbnails will be added to...
	 */
	private void setupThumbnails(final FilmstripPanel panel)
			throws ApplicationException {


		// Cleared first so that a rebuild never duplicates thumbnails; with a null list the panel
		// stays empty.
		panel.thumbnailPanel.removeAll();

		if (mediaList == null)
			return;

		for (int i = 0; i < mediaList.size(); i++) {
		
			MediaSourceWrapper msw = mediaList.get(i);
			
			final MediaItem mi = msw.getMedia();
			String comment = mi.getMetaDataValue("image.comment");

			String tip = msw.getLocalizedLabel();
			Icon thumbnailIcon = mi.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

			IconWrapper aIconWrapper = new IconWrapper();
			aIconWrapper.setMediaSourceWrapper(msw);
			aIconWrapper.setIcon(thumbnailIcon);
			aIconWrapper.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}

				public void mousePressed(MouseEvent e) {
					// Only media with a series id record a drag origin.
					if (dragAndDropEnabled && mi.getSeriesId() != null) {
						firstMouseEvent = e;
					} else {
						firstMouseEvent = null;
					}
					if (e.isPopupTrigger()) mouseReleased(e);
				}

				public void mouseReleased(MouseEvent e)
				{
			  	  try {
						iconWrapperMouseReleasedHandler(e);
			  	  }
			  	  catch (ApplicationException ae) {
			  		  Application.getInstance().requestApplicationShutdown(ae);
			  	  }
			    }

			});
			aIconWrapper.addMouseMotionListener(new MouseMotionListener() {
				public void mouseMoved(MouseEvent e) {}
				public void mouseDragged(MouseEvent e) {
					if (dragAndDropEnabled && firstMouseEvent != null){
						int dragX = Math.abs(e.getX()
								- firstMouseEvent.getX());
						int dragY = Math.abs(e.getY()
								- firstMouseEvent.getY());
						if (dragX > DRAG_DISTANCE
								|| dragY > DRAG_DISTANCE) {
							JComponent c = ((JComponent) e
									.getSource());
							TransferHandler handler = c
							.getTransferHandler();
							if (handler != null) {
								handler.exportAsDrag(c,
										firstMouseEvent,
										TransferHandler.COPY);
								// Cleared only when an export happened; further drag events from
								// the same press then do nothing.
								firstMouseEvent = null;
							}
						}
					}
				}
			});

			if (dragAndDropEnabled) {
				// The handler exports the "dragAndDropIndex" property, which holds this
				// thumbnail's position in mediaList.
				aIconWrapper.setTransferHandler(new MyTransferHandler(
						"dragAndDropIndex"));
				aIconWrapper.setDragAndDropIndex(new Integer(i));
			}
			// A non-empty image comment takes precedence over the localized label as the tooltip.
			if (comment != null && !comment.isEmpty())
				aIconWrapper.setToolTipText(comment);
			else
				aIconWrapper.setToolTipText(tip);

			GridBagConstraints c = new GridBagConstraints();
			// The last thumbnail gets a right inset of 20 + 96 = 116 px, leaving space after it
			// when the strip is scrolled fully right.
			if (i == mediaList.size() - 1)
				c.insets = new Insets(10, 10, 10, 20 + THUMBNAIL_SIZE.width);
			else
				c.insets = new Insets(10, 10, 10, 10);

			
			panel.thumbnailPanel.add(aIconWrapper, c);

		}
		panel.revalidate();
		panel.repaint();
		
		// Deferred so the scroll runs after the layout requested by revalidate has updated the
		// scrollbar maximum; done at once, it would use the old maximum.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				//scroll all the way to the right so the newest thumbnails are visible...
				panel.filmstripScrollPane.getHorizontalScrollBar().setValue(panel.filmstripScrollPane.getHorizontalScrollBar().getMaximum());

			}
		});

		
		//if this is a floating window, it does need some further work...
		if( ourFilmstripWindowFrame != null ) {		
			ourFilmstripWindowFrame.validate();
			ourFilmstripWindowFrame.repaint();
		}
		
	}

	
	
	
	/*
	 * handles the iconwrappers that have just been released...
	 */
	private void iconWrapperMouseReleasedHandler(MouseEvent e) throws ApplicationException {
		

		IconWrapper aIconWrapper = null;
		// For releases on the background the source is the thumbnail panel, so aIconWrapper stays
		// null and lastClickedMSW keeps its previous value.
		if (e.getSource() instanceof IconWrapper) {

			aIconWrapper = (IconWrapper) e.getSource();

			//get a pointer to the appended media source wrapper
			lastClickedMSW = aIconWrapper.getMediaSourceWrapper();
		}
			
		// The popup trigger (on the press or the release, by platform) takes priority over the
		// click-count branches.
		if (e.isPopupTrigger()) {

			//create a list of MediaSourceWrappers of aIconWrappers that are selected
			List<MediaSourceWrapper> wrapperList = new ArrayList<MediaSourceWrapper>();
			// Selections are always taken from the embedded panel, even when the click came from
			// the floating window.
			for (Component c : ourJPanel.thumbnailPanel.getComponents()) {
				if (c instanceof IconWrapper) {
					IconWrapper iw = (IconWrapper) c;
					if (iw.isSelected())
						wrapperList.add(iw.getMediaSourceWrapper());
				}
			}
			
			//if no selections, then create a wrapper list containing only the current one...
			if( wrapperList.size() == 0 ) {
				//there are no selections in the list currently; make sure the one we just clicked on is on the list...
				if( aIconWrapper != null)
					wrapperList.add( aIconWrapper.getMediaSourceWrapper() );
				else if( mediaList != null )
					//0 selections and not clicked on a single icon...add the complete list of items to this new wrapper list...
					wrapperList = mediaList;
			}

			
			//there may be no clicked thumbnail, so no single item is passed to the popup
			JPopupMenu popupMenu = pushPullGuiService.generatePopup(source, null, null, wrapperList);
			
			//check to see if some thumbnails have been loaded and if so create a select all menu item...
			if( mediaList != null && mediaList.size() > 0 ) {
				
				JMenuItem selectAllMI = new JMenuItem();
				// myBundle must be set before any popup; FilmstripModule sets it when the
				// filmstrip is generated.
				selectAllMI.setText( myBundle.getString("menu.selectall.text") );
				selectAllMI.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						//select all thumbnails on the filmstrip
						selectAllThumbnails(true);
					}
				});
				
				popupMenu.add(selectAllMI);
			}
			

			//check to see if some thumbnails have been loaded and if so create a clear all menu item...
			if( mediaList != null && mediaList.size() > 0 ) {
				
				JMenuItem deSelectAllMI = new JMenuItem();
				deSelectAllMI.setText( myBundle.getString("menu.clearall.text") );
				deSelectAllMI.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						//clear all thumbnails on the filmstrip
						selectAllThumbnails(false);
					}
				});
				
				popupMenu.add(deSelectAllMI);
			}

			//add an option for making a window on the screen with all these thumbnails on it...
			JMenuItem createWindowMenuItem = new JMenuItem();
			createWindowMenuItem.setText( myBundle.getString("menu.createwindow.text") );
			createWindowMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					//create the window and setup its thumbnails
					try {
						// Errors from createWindow are dropped here; they do not request shutdown
						// as the mouse handlers do.
						createWindow();
					} catch (ApplicationException e1) {
					}


				}
			});
			
			popupMenu.add(createWindowMenuItem);



			// look for an additionalMenuItem array addressing the mediaInfo on the list...
			if( aIconWrapper != null )
				if (additionalMenuItems != null) {
					// add them if not null....
					for (JMenuItem mi2 : additionalMenuItems) {
						popupMenu.add(mi2);
					}
				}
			
			// The 10 px offset places the menu's corner slightly above and left of the pointer.
			if( aIconWrapper != null )
				popupMenu.show(aIconWrapper, e.getX() - 10, e.getY() - 10);
			else
				//show the menu instead under the panel that was clicked...
				popupMenu.show(e.getComponent(), e.getX() - 10, e.getY() - 10);	

		} 
		
		else if (e.getClickCount() == 2) {
			if( aIconWrapper != null) {
				// The exception reaches the mouse listener, which turns it into an application
				// shutdown request.
				if( source == null ) {
					throw new ApplicationException("Error 132: The MediaSource was not set for the filmstrip object.");
				}

				MediaSourceWrapper clickedMSW = aIconWrapper.getMediaSourceWrapper();
				List<MediaSourceWrapper> mswList = getSelectionList();

				doubleClickService.setSourceClicked("Film");
				doubleClickService.handleMediaDoubleClicked(source, clickedMSW, mswList);
			}
		} 
		else {
			// on the single click; a release following a popup shown on the press is not a click
			if( aIconWrapper != null && !popupShownOnPress) {
				// The selection is toggled before listeners are notified, so they see the new
				// state.
				aIconWrapper.setSelected(!aIconWrapper.isSelected());
				
				//fire an event
				fireThumbnailClickedListenerFilmstripThumbnailClicked(aIconWrapper.getMediaSourceWrapper());
			}
		}
		popupShownOnPress = e.isPopupTrigger() && e.getID() == MouseEvent.MOUSE_PRESSED;

	}
	
	

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#isMediaSourceWrapperSelected(com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper)
	 */
	public boolean isMediaSourceWrapperSelected(MediaSourceWrapper msw) {
		
		boolean isSelected = false;

		for (Component c : ourJPanel.thumbnailPanel.getComponents()) {
			if (c instanceof IconWrapper) {
				IconWrapper iw = (IconWrapper) c;
				// Matches by MediaItem equality and stops at the first match; a second thumbnail
				// of the same media is never consulted.
				if (iw.getMediaSourceWrapper().getMedia().equals( msw.getMedia() ) ) {
					if (iw.isSelected())
						isSelected = true;
					break;
				}
			}
		}
		return isSelected;
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setSelectionState(com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper, boolean)
	 */
	public void setSelectionState(MediaSourceWrapper msw, boolean newState) {
		
		for (Component c : ourJPanel.thumbnailPanel.getComponents()) {
			if (c instanceof IconWrapper) {
				IconWrapper iw = (IconWrapper) c;
				// Only the first thumbnail whose media equals msw's media is changed.
				if (iw.getMediaSourceWrapper().getMedia().equals( msw.getMedia() ) ) {
					iw.setSelected(newState);
					break;
				}
			}
		}
		
	}
	

	
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#selectAllThumbnails(boolean)
	 */
	public void selectAllThumbnails(boolean selectState) {
		
		// Affects only the embedded panel, not the floating window.
		for( Component c : ourJPanel.thumbnailPanel.getComponents() ) {
			if( c instanceof IconWrapper ) {
				((IconWrapper)c).setSelected(selectState);
			}
		}
		
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getSource()
	 */
	public MediaSource getSource() {
		return source;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setSource(com.renreria.lisa.modules.image.pushpull.MediaSource)
	 */
	public void setSource(MediaSource source) {
		this.source = source;
	}


	//exports drags only; nothing can be dropped onto a thumbnail
	@SuppressWarnings("serial")
	public class MyTransferHandler extends TransferHandler {
		public MyTransferHandler(String property) {
			super(property);
		}
		/**
		 * Both canImport overloads refuse, so nothing can be dropped on a thumbnail, whatever the
		 * flavor.
		 */
		public boolean canImport(JComponent comp, DataFlavor[] flavors) {
			return false;
		}
		public boolean canImport(TransferHandler.TransferSupport support) {
			return false;
		}
	}



	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setResourceBundle(java.util.ResourceBundle)
	 */
	public void setResourceBundle(ResourceBundle myBundle) {
		this.myBundle = myBundle;
	}



	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#addThumbnailClickedListener(com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener)
	 */
	public synchronized void addThumbnailClickedListener(ThumbnailClickedListener ctl) {
		if (thumbnailClickedListenerList == null) {
			thumbnailClickedListenerList = new ArrayList();
		}
		thumbnailClickedListenerList.add(ctl);
	}

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#removeThumbnailClickedListener(com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener)
	 */
	public synchronized void removeThumbnailClickedListener(ThumbnailClickedListener ctl) {
		if (thumbnailClickedListenerList != null) {
			thumbnailClickedListenerList.remove(ctl);
		}
	}

	private void fireThumbnailClickedListenerFilmstripThumbnailClicked(MediaSourceWrapper msw) throws ApplicationException {
		ArrayList list;

		synchronized (this) {
			if (thumbnailClickedListenerList == null) {
				return;
			}
			// The copy is taken under the lock, so listeners may add or remove listeners while
			// being notified. A listener that throws stops the remaining ones.
			list = (ArrayList) thumbnailClickedListenerList.clone();
		}

		for (int i = 0; i < list.size(); i++) {
			((ThumbnailClickedListener) list.get(i)).filmstripThumbnailClicked(msw);
		}
	}




	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#setAdditionalMenuItems(java.util.List)
	 */
	public void setAdditionalMenuItems(List<JMenuItem> mil) {
		additionalMenuItems = mil;
	}




	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getLastClickedMSW()
	 */
	public MediaSourceWrapper getLastClickedMSW() {
		return lastClickedMSW;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getSelectionCount()
	 */
	public int getSelectionCount() {
		
		int selCount = 0;
		
		for( Component c : ourJPanel.thumbnailPanel.getComponents() ) {
			if( c instanceof IconWrapper ) {
				IconWrapper iw = (IconWrapper)c;
				if(iw.isSelected())
					selCount++;
			}
		}
		
		return selCount;
	}


	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.Filmstrip#getSelectionList()
	 */
	public List<MediaSourceWrapper> getSelectionList() {
		
		List<MediaSourceWrapper> mswList = new ArrayList<MediaSourceWrapper>();
		
		for( Component c : ourJPanel.thumbnailPanel.getComponents() ) {
			if( c instanceof IconWrapper ) {
				IconWrapper iw = (IconWrapper)c;
				if(iw.isSelected())
					mswList.add(iw.getMediaSourceWrapper());
			}
		}

		return mswList;
	}
	
	

	/**
	 * Sets up a floating frame to display the filmstrip...
	 * 
	 * @throws ApplicationException
	 */
	private void createWindow() throws ApplicationException {

		
		//setup the panel first...
		windowPanel = new FilmstripPanel();
		// The window panel repeats the embedded panel's setup so that both behave alike.
		windowPanel.setSize(FILMSTRIP_PANEL);

		//setup the default background...
		windowPanel.thumbnailPanel.setBackground(STRIP_BACKGROUND_COLOR);
		//strip out the scroll buttons...
		windowPanel.remove(windowPanel.scrollLeftButton);
		windowPanel.remove(windowPanel.scrollRightButton);

		//this handles the mouse events that have to happen on the area of the filmstrip that is NOT on a thumbnail.
		//only has one method that does anything
		windowPanel.thumbnailPanel.addMouseListener(new MouseListener()
		{
			public void mouseReleased(MouseEvent e)
			{
		  	  try {
					iconWrapperMouseReleasedHandler(e);
		  	  }
		  	  catch (ApplicationException ae) {
		  		  Application.getInstance().requestApplicationShutdown(ae);
		  	  }
		    }
		    
		    public void mouseExited(MouseEvent e) {}

		    public void mouseEntered(MouseEvent e) {}

		    public void mouseClicked(MouseEvent e) {}

		    // Under X11 the popup trigger comes with the press.
		    public void mousePressed(MouseEvent e) { if (e.isPopupTrigger()) mouseReleased(e); }

		  });


		//setup the thumbnails on the filmstrips if needed
		setupThumbnails(windowPanel);

		//check to see if we already have made one of these...
		if( ourFilmstripWindowFrame != null ) {
			//destroy it, by disposing it and then clearing the ourFilmstripWindowFrame field for when
			//its time to recreate
			ourFilmstripWindowFrame.dispose();
			// The previous frame is disposed; its panel reference is replaced below by the new
			// windowPanel.
			ourFilmstripWindowFrame = null;
		}

		ourFilmstripWindowFrame = new JFrame();
		ourFilmstripWindowFrame.setSize(FILMSTRIP_PANEL);
		ourFilmstripWindowFrame.setTitle( myBundle.getString("menu.createwindow.title") );
		// Kept above the main window so it is not lost behind it.
		ourFilmstripWindowFrame.setAlwaysOnTop(true);
		ourFilmstripWindowFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ourFilmstripWindowFrame.add(windowPanel);
		
		ourFilmstripWindowFrame.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
				
			//this assumes there can only be ONE JFrame floating of thumbnails around at any one time...
			//if there are multiple windows floating, this may not work...
			public void windowClosed(WindowEvent e) {
				// Clearing these stops setMediaList and updateFilmStrip from refreshing a closed
				// window. A replaced frame's close event leaves the current one alone.
				if( e.getWindow() == ourFilmstripWindowFrame ) {
					ourFilmstripWindowFrame = null;
					windowPanel = null;
				}
			}

		});
		
		
		ourFilmstripWindowFrame.validate();
		ourFilmstripWindowFrame.repaint();
		
		ourFilmstripWindowFrame.setVisible(true);
	
		//now get the embedded filmstrip panel repainted...
		ourJPanel.repaint();
		
	}

	
	
}
