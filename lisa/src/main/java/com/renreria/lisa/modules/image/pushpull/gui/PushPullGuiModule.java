package com.renreria.lisa.modules.image.pushpull.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.Debug;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.P2PService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 
 * PushPullGuiModule provides the implementation of the MediaPushPullGuiService interface.
 */

public class PushPullGuiModule extends Module implements MediaPushPullGuiService
{

   // local constants
   private static final int                   VERTICAL_SCROLL_MULIPLIER = 32;            // how many lines (of pixels) to
                                        // change on each "click" of the
                                        // mousewheel
   private static final int                   AUTO_SCROLL_THRESHOLD     = 40;            // how close to the edge of the
                                        // icon panel before the automatic
                                        // scrolling operation kicks in
   private static final int                   SCROLL_WAIT_DELAY         = 100;           // milliseconds to wait after each
                                        // scroll of the image selection panel
   private static final Dimension             DIALOG_SIZE               = new Dimension(500, 400);
   final int                                  INSETS                    = 4;
   Dimension                                  THUMBNAIL_SIZE            = new Dimension(96, 96);

   // service objects
   private MediaPushPullService      imagePushPullService;
   private DebuggerService                    bug;
   private P2PService                         p2pService;
   private IconGeneratorService               iconService;
   private InvokerService                     invokerService;
   private GuiService                         guiService;

   // misc
   private ResourceBundle                     myBundle;
   /**
    * Kept across openings so the get tab reopens on the last chosen source. It is set in
    * setupSourceIconPanel.
    */
   private String                             previousSourceSymbolicName         = null;    // remembers the last selected source between dialog openings
   private JToggleButton                      currentlySelectedButton            = null;
   private boolean                            dragSelectionHappened              = false;
   private boolean                            okayToScroll                       = true;

   // gui objects
   private PushPullDialogPanel       ppdp;
   private JDialog                            dialog;
   private MediaSource                        currentSourceBeingDisplayed        = null;


   /**
    * Returns a list of the names of the services that this service depends on.
    * 
    * @return List containing the name of the services that this service depends on
    */

   @Override public List<String> moduleDependencies()
   {
      return Arrays.asList(new String[] { "debugger", "invoker", "i18n", "imagepushpull", "icon", "gui", "p2p" });
   }


   /**
    * Initializes the module. The initialize method will be called by the module manager and is where module specific configuration and
    * initialization should take place.
    * 
    * @param prop
    *            a Property object containing properties specific to this service.
    * @throws ApplicationException
    *             when a problem is encountered during the initialization of the module
    */

   @Override public void initialize(Properties prop) throws ApplicationException
   {
      I18NService i18nService = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
      // The default bundle is registered before it is fetched.
      i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.gui.PushPullGuiModuleText");
      myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.pushpull.gui.PushPullGuiModuleText");

      ModuleManager mm = Application.getUtilities().getModuleManager();
      bug = (DebuggerService) mm.getModule("debugger");
      p2pService = (P2PService) mm.getModule("p2p");
      iconService = (IconGeneratorService) mm.getModule("icon");
      invokerService = (InvokerService) mm.getModule("invoker");
      imagePushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
      guiService = (GuiService) mm.getModule("gui");
   }


   @Override public void destroy() throws ApplicationException
   {
   }

   public DebuggerService getBug()
   {
      return bug;
   }

   @Override public void showPushPullDialog(final MediaSource originatingSource, final MediaSink originatingSink,
         final Object selector, final List<MediaSourceWrapper> media, boolean selectSendTab) throws ApplicationException
   {
      // validate parameters
      if (originatingSource != null && media == null)
         throw new ApplicationException("Error 143: No images provided for source. "
               + " When specifying an ImageSource, one or more images must be provided for the push operation.");

      // Source and media must be given together: a source without media and media without a source
      // are both rejected.
      if (originatingSource == null && media != null)
         throw new ApplicationException("Error 143: Image provided but no source is specified." + "  This may indicate an error.");

      // At least one of source or sink is required, which guarantees at least one tab survives.
      if (originatingSource == null && originatingSink == null)
         throw new ApplicationException("Error 143: Both the source and sink are null." + "  One or both must be specified.");

      // create frame and setup panel
      ppdp = new PushPullDialogPanel();
      // The dialog is modal with no owner, so setVisible(true) at the end blocks until the dialog
      // is disposed. All setup must come before that call.
      dialog = new JDialog((Frame) null, true);
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      dialog.getContentPane().setLayout(new BorderLayout());

      dialog.getContentPane().add(ppdp, BorderLayout.CENTER);
      dialog.setSize(DIALOG_SIZE);
      dialog.setAlwaysOnTop(true);

      // get the screen and mouse coordinates
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      // With true, the position also counts when the pointer is over a child component. The value
      // is null when the pointer is outside the frame, and it is in frame coordinates until
      // converted below.
      Point p = Application.getJFrame().getMousePosition(true);
      if (p != null)
      {
         // set dialog location to be near the mouse
         SwingUtilities.convertPointToScreen(p, Application.getJFrame());

         // dim comes from getScreenSize, so clamping is against the default screen only.
         int MIN_OFFSET = 50; // minimum allowed distance between the dialog
                     // edge and the edge of the "default" monitor
         int dialogWidth = dialog.getWidth();
         int dialogHeight = dialog.getHeight();
         // Centre on the pointer, then clamp to MIN_OFFSET from the screen edges. Example on
         // 1920x1080 with the 500x400 dialog: pointer x 1800 gives 1550, and 1550+500 > 1870, so x
         // becomes 1370. Pointer x 100 gives -150, which is clamped to 50. The left clamp runs
         // last, so it wins when the screen is too narrow for both.
         int x = p.x - (dialogWidth / 2); // try and position dialog
                           // box so the mouse is at the center
         if (x + dialogWidth > dim.width - MIN_OFFSET)
            x = dim.width - dialogWidth - MIN_OFFSET;
         if (x < MIN_OFFSET)
            x = MIN_OFFSET;

         // Same rule vertically. Example: pointer y 1000 gives 800, and 800+400 > 1030, so y
         // becomes 630.
         int y = p.y - (dialogHeight / 2); // try and position dialog
                           // box so the mouse is at the center
         if (y + dialogHeight > dim.height - MIN_OFFSET)
            y = dim.height - dialogHeight - MIN_OFFSET;
         if (y < MIN_OFFSET)
            y = MIN_OFFSET;

         // setup location
         dialog.setLocation(x, y);
      }
      else
      {
         // couldn't location mouse, just center the dialog on the
         // "default" screen
         int x = ((dim.width) - dialog.getWidth()) / 2;
         // Example: (1920-500)/2 = 710 and (1080-400)/2 = 340.
         int y = ((dim.height) - dialog.getHeight()) / 2;
         dialog.setLocation(x, y);
      }

      dialog.setTitle(myBundle.getString("pushpull.dialog.title"));

      // setup the source label in the "send" tab
      ppdp.sendFromLabel.setText(myBundle.getString("pushpull.dialog.sendfromlabel.text") + ":");
      if (originatingSource != null)
         ppdp.sendSourceLabel.setText("<html><b>" + originatingSource.getLocalizedSourceLabel(originatingSource) + "</b></html>");
      ppdp.sendToLabel.setText(myBundle.getString("pushpull.dialog.sendtolabel.text") + ":");

      // setup the tabs
      ppdp.outerTabbedPane.setTitleAt(0, myBundle.getString("pushpull.dialog.sendtab.label"));
      ppdp.outerTabbedPane.setTitleAt(1, myBundle.getString("pushpull.dialog.gettab.label"));

      ppdp.getImagesButton.setText(myBundle.getString("pushpull.dialog.getimagesbutton.text"));
      ppdp.initialImagesPanelLabel.setText(myBundle.getString("pushpull.dialog.source.initialmessage"));
      ppdp.imagesPanel.setToolTipText(myBundle.getString("pushpull.dialog.iconhelp.tooltip"));
      ppdp.selAllButton.setText(myBundle.getString("pushpull.dialog.selallbutton.text"));
      ppdp.selAllButton.setToolTipText(myBundle.getString("pushpull.dialog.selallbutton.tooltip"));
      ppdp.clearSelButton.setText(myBundle.getString("pushpull.dialog.clearselbutton.text"));
      ppdp.clearSelButton.setToolTipText(myBundle.getString("pushpull.dialog.clearselbutton.tooltip"));

      //
      // setup the "send" tab (push images)
      //
      if (originatingSource != null)
      {
         // setup the image preview panel
         ppdp.pushIconPanel.removeAll();
         // 5 px struts separate the push thumbnails and pad both ends.
         ppdp.pushIconPanel.add(Box.createHorizontalStrut(5));
         if (media.size() > 0)
         {
            for (MediaSourceWrapper item : media)
            {
               // Thumbnails are requested at THUMBNAIL_SIZE, 96x96.
               Icon mediaIcon = item.getMedia().getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
               IconWrapper w = new IconWrapper();
               w.setIcon(mediaIcon);
               ppdp.pushIconPanel.add(w);
               ppdp.pushIconPanel.add(Box.createHorizontalStrut(5));
            }
         }
         else
         {
            // add a "no images available" message
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(INSETS, INSETS, INSETS, INSETS);
            ppdp.pushIconPanel.add(new JLabel(myBundle.getString("pushpull.dialog.noimages.message")), gbc);
         }

         // add the buttons
         ppdp.destinationButtonPanel.removeAll();
         Set<String> sinkNames = imagePushPullService.getSinkNames();
         // The slot index fixes the button order independent of the set's iteration order. Names
         // not listed take the slots after the listed ones.
         String[] sinkAry = new String[11 + sinkNames.size()];
         int otherSlot = 11;

         for (final String sinkName : sinkNames)
         {
            if (sinkName.equalsIgnoreCase("print"))
               sinkAry[0] = sinkName;
            else if (sinkName.equalsIgnoreCase("imagetransfer"))
               sinkAry[1] = sinkName;
            else if (sinkName.equalsIgnoreCase("Clipboard"))
               sinkAry[2] = sinkName;
            else if (sinkName.equalsIgnoreCase("metatreatment"))
               sinkAry[3] = sinkName;
            else if (sinkName.equalsIgnoreCase("Preview"))
               sinkAry[4] = sinkName;
            else if (sinkName.equalsIgnoreCase("MetaDataTemplate"))
               sinkAry[5] = sinkName;
            else if (sinkName.equalsIgnoreCase("ViewEdit"))
               sinkAry[6] = sinkName;
            else if (sinkName.equalsIgnoreCase("DicomSend"))
               sinkAry[7] = sinkName;
            else if (sinkName.equalsIgnoreCase("Email"))
               sinkAry[8] = sinkName;
            else if (sinkName.equalsIgnoreCase("info"))
               sinkAry[9] = sinkName;
            else if (sinkName.equalsIgnoreCase("FileExport"))
               sinkAry[10] = sinkName;
            else
               sinkAry[otherSlot++] = sinkName;

         } // for

         // Walk the slots in order so buttons appear in the fixed order; empty slots are skipped.
         for (String sinkName : sinkAry)
         {

            // skip slots for which no sink was found
            if (sinkName == null)
               continue;

            final MediaSink dest = imagePushPullService.getSink(sinkName);
            final String destination = imagePushPullService.getLocalizedSinkLabel(sinkName);
            final MediaSource viewEditSource = imagePushPullService.getSource("ViewEdit");
            final MediaSource fileImportSource = imagePushPullService.getSource("fileImport");
            final JButton button = new JButton();
            button.setText(destination);
            button.setName(sinkName);

            final List selectorList = dest.getSelectorList();

            // the Info button is only available when this node is the
            // primary server
            Node tcpIpServerNode = p2pService.getTcpipPrimaryServerNode();
            Node ourNode = p2pService.getOurNode();

            // Runs for every sink button, so a missing primary server node aborts the whole dialog
            // before it is shown.
            if (tcpIpServerNode == null)
               throw new ApplicationException("Error 64: null value found for Primary Server Node");

            // The checks in this chain run in order and the first match disables the button; a
            // listener is attached only when none matches. The info sink is allowed only on the
            // primary server node. A sink with an empty selector list is disabled. The originating
            // sink needs at least two selectors, because its popup leaves out the selector that
            // opened the dialog. Any sink is disabled when there is no media. The metadata sinks
            // need media from the ViewEdit source. Info, email and print are off for the
            // fileImport source. originatingSource and media are non-null here because of the
            // checks at the top of the method.
            if (sinkName.equalsIgnoreCase("info") && !ourNode.equals(tcpIpServerNode))
            {
               button.setEnabled(false);
               button.setToolTipText("Disabled because we are not the server.");
            }
            // disable if the sink has an empty selector list
            else if (selectorList != null && selectorList.size() == 0)
               button.setEnabled(false);
            // disable if this is the originating sink and there is
            // no selectorList or at most one selector
            else if (dest == originatingSink && (selectorList == null || selectorList != null && selectorList.size() <= 1))

               button.setEnabled(false);
            else if (media.size() == 0)
               button.setEnabled(false);
            else if ((sinkName.equals("MetaDataTemplate") || sinkName.equals("metatreatment"))
                  && !originatingSource.equals(viewEditSource))
               button.setEnabled(false);
            // disables info, e-mail and printing for media from the file import source
            else if (originatingSource.equals(fileImportSource)
                  && (sinkName.equalsIgnoreCase("info") || sinkName.equalsIgnoreCase("email")
                        || sinkName.equalsIgnoreCase("print")))
               button.setEnabled(false);
            else
            {
               // add the action listener
               button.addActionListener(new ActionListener()
               {
                  @Override public void actionPerformed(ActionEvent ae)
                  {
                     final JButton button = (JButton) ae.getSource();
                     try
                     {
                        // check to see if this button
                        // displays a menu depending on the
                        // selector list
                        String destination = button.getName();

                        final MediaSink sink = imagePushPullService.getSink(destination);
                        // A null selector list means a direct transfer. Otherwise the user picks a
                        // selector from a popup.
                        List l = sink.getSelectorList();
                        // no selector list, transfer the media
                        // directly
                        if (l == null)
                        {
                           // The dialog is disposed and the field cleared before the transfer, so
                           // the modal call returns. The ViewEdit view is shown only after the
                           // transfer call.
                           dialog.dispose();
                           dialog = null;
                           imagePushPullService.transferMedia(originatingSource, sink, selector, media);
                           if (destination.equals("ViewEdit"))
                           {
                              guiService.getMainViewManager().showView("imageviewedit");
                           }

                        }
                        else
                        {
                           // selectorList exists, build
                           // a popup and let the user
                           // choose which selection
                           // they actually want
                           JPopupMenu popup = new JPopupMenu();
                           Iterator it = l.iterator();
                           while (it.hasNext())
                           {
                              // The selector that opened the dialog is skipped by identity (==),
                              // not by equals.
                              Object sel = it.next();
                              // skip the selector
                              // used to create this
                              // button
                              if (sel == selector)
                                 continue;
                              // generate a menu
                              // item and place it in
                              // the popup
                              String menuItemLabel = sel.toString();
                              JMenuItem popupEntry = new JMenuItem();
                              popupEntry.setText(menuItemLabel);
                              popupEntry.addActionListener(new ActionListener()
                              {
                                 @Override public void actionPerformed(ActionEvent ae)
                                 {
                                    try
                                    {
                                       // Same ordering as the direct path: dispose first, then
                                       // transfer with the chosen selector.
                                       dialog.dispose();
                                       dialog = null;
                                       bug.logMessage(this, "calling transferMedia for sink selector.");
                                       imagePushPullService.transferMedia(originatingSource, sink, sel, media);
                                    }
                                    catch (ApplicationException e1)
                                    {
                                       // Any transfer failure requests an application shutdown
                                       // instead of returning to the dialog.
                                       Application.getInstance().requestApplicationShutdown(e1);
                                    }
                                 }
                              });
                              popup.add(popupEntry);
                           }
                           // show the popup after the
                           // user clicks the button
                           Point p = button.getMousePosition();
                           // p is null when the pointer is not over the button, for example with
                           // keyboard activation. The menu then opens just below the button;
                           // otherwise it opens 10 px up and left of the pointer so it appears
                           // under it.
                           if (p != null)
                              popup.show(button, p.x - 10, p.y - 10);
                           else
                              popup.show(button, 0, button.getHeight());
                        }
                     }
                     catch (ApplicationException e)
                     {
                        Application.getInstance().requestApplicationShutdown(e);
                     }
                  }
               });
            }
            // add the button to the panel
            ppdp.destinationButtonPanel.add(button);
         }
      }
      else
      {
         // Removing the send tab shifts the get tab to index 0. The remove(1) below runs only when
         // originatingSink is null, and then originatingSource is non-null because both null is
         // rejected above. So index 1 still exists when it is used.
         ppdp.outerTabbedPane.remove(0);
      }

      //
      // setup "get" tab (pull images)
      //
      if (originatingSink != null)
      {
         // clear any stuff currently in the images panel and
         // add in the new images
         ppdp.pullSourcePanel.removeAll();

         // iterate over all sources creating a button for each
         for (String sourceSymbolicName : imagePushPullService.getSourceNames())
         {

            // get an image source object and display name
            final MediaSource source = imagePushPullService.getSource(sourceSymbolicName);
            final String sourceDisplayName = imagePushPullService.getLocalizedSourceLabel(sourceSymbolicName);

            // generate the JToggleButton
            final JToggleButton button = new JToggleButton();
            button.setText(sourceDisplayName);
            button.setName(sourceSymbolicName);

            // is this button the "previously selected" source
            // - remember to use the symbolic name when
            // remembering the previously selected button
            if (previousSourceSymbolicName != null && sourceSymbolicName.equals(previousSourceSymbolicName))
            {
               button.setSelected(true);
               currentlySelectedButton = button;
            }
            // test for images
            if (source.getSourceImageCount(source) == 0)
               button.setEnabled(false);

            // Makes the toggle buttons act like a radio group. Selecting one clears the previous
            // one, and clicking the current one again re-selects it, so a selection can never be
            // cleared.
            button.addActionListener(new ActionListener()
            {
               @Override public void actionPerformed(ActionEvent ae)
               {
                  JToggleButton button = (JToggleButton) ae.getSource();
                  // code to prevent de-selection of buttons
                  if (button.isSelected())
                  {
                     bug.logMessage(this, "Button toggled on.");
                     if (currentlySelectedButton != null)
                        currentlySelectedButton.setSelected(false);
                     currentlySelectedButton = button;

                     String sourceSymbolicName = button.getName();
                     try
                     {
                        setupSourceIconPanel(sourceSymbolicName, originatingSink, selector);
                     }
                     catch (ApplicationException e)
                     {
                        Application.getInstance().requestApplicationShutdown(e);
                     }
                  }
                  else if (button == currentlySelectedButton)
                  {
                     // Undo the de-selection of the current button.
                     button.setSelected(true);
                  }
               }
            });

            // add the button to the panel
            ppdp.pullSourcePanel.add(button);
         } // for

         // if we have a previously selected button, go ahead and
         // setup the source panel
         if (previousSourceSymbolicName != null)
            setupSourceIconPanel(previousSourceSymbolicName, originatingSink, selector);

         // add the listener for the "Get Selected Images button"
         ppdp.getImagesButton.addActionListener(new ActionListener()
         {
            @Override public void actionPerformed(ActionEvent ae)
            {
               try
               {
                  getMedia(currentSourceBeingDisplayed, originatingSink, selector);
               }
               catch (ApplicationException e)
               {
                  Application.getInstance().requestApplicationShutdown(e);
               }
            }
         });


         // setup the SelAll listener
         ppdp.selAllButton.addActionListener(new ActionListener()
         {
            @Override public void actionPerformed(ActionEvent arg0)
            {
               Component[] sAry = ppdp.imagesPanel.getComponents();
               for (Component comp : sAry)
               {
                  if (comp instanceof IconWrapper)
                  {
                     ((IconWrapper) comp).setSelected(true);
                  }
               }
               ppdp.imagesPanel.repaint();
            }
         });
         ppdp.clearSelButton.addActionListener(new ActionListener()
         {
            @Override public void actionPerformed(ActionEvent arg0)
            {
               Component[] sAry = ppdp.imagesPanel.getComponents();
               for (Component comp : sAry)
               {
                  if (comp instanceof IconWrapper)
                  {
                     ((IconWrapper) comp).setSelected(false);
                  }
               }
               ppdp.imagesPanel.repaint();
            }
         });

         // add the mouse wheel listener so we can "overload" the
         // scrolling to accelerate the scroll speed
         ppdp.imagesScrollPane.setWheelScrollingEnabled(false);
         // Built-in wheel scrolling is turned off just above so only this listener moves the bar,
         // by 32 px per notch. Example: value 100 with rotation 2 gives 164; rotation -5 gives
         // -60, which is clamped to the minimum.
         ppdp.imagesScrollPane.addMouseWheelListener(new MouseWheelListener()
         {
            @Override public void mouseWheelMoved(MouseWheelEvent e)
            {
               // "scroll" the scrollbar
               JScrollBar bar = ppdp.imagesScrollPane.getVerticalScrollBar();
               if (bar.isEnabled()) // scrolling is enabled
               {
                  int wheelRotation = e.getWheelRotation();
                  int newValue = bar.getValue() + (VERTICAL_SCROLL_MULIPLIER * wheelRotation);
                  if (newValue < bar.getMinimum())
                     newValue = bar.getMinimum();
                  if (newValue > bar.getMaximum())
                     newValue = bar.getMaximum();
                  bar.setValue(newValue);
               }
            }
         });
      }
      else
      {
         // Reached only when the send tab was kept, so index 1 is still the get tab.
         ppdp.outerTabbedPane.remove(1);
      }

      // set the selected tab to our best guess as to what the user wants
      // to do
      if (originatingSource != null && originatingSink != null)
      {
         if (selectSendTab)
            ppdp.outerTabbedPane.setSelectedIndex(0);
         else
            ppdp.outerTabbedPane.setSelectedIndex(1);
      }

      // Blocks here until one of the transfer paths or the window close disposes the dialog.
      dialog.setVisible(true);

   } // showPushPullDialog


   /*
    * This method handles the heavy lifting in setting up the icon panel: it fills the images panel with the media of the
    * given source and sets the enabled status of the selection buttons.
    */

   private void setupSourceIconPanel(final String sourceSymbolicName, final MediaSink originatingSink, final Object selector)
         throws ApplicationException
   {

      // remember the source and set the enabled status for the
      // get images button (only enable if an image can be selected)
      previousSourceSymbolicName = sourceSymbolicName;
      currentSourceBeingDisplayed = imagePushPullService.getSource(sourceSymbolicName);

      // clear any stuff currently in the images panel and add in the new
      // images
      ppdp.imagesPanel.removeAll();

      String imageTypeTitle = myBundle.getString("pushpull.dialog.source.title.prefix") + ":" + imagePushPullService.getLocalizedSourceLabel(sourceSymbolicName);
      JLabel title = new JLabel("<html><b>" + imageTypeTitle + "</b></html>");

      GridBagConstraints gbc = new GridBagConstraints();
      // The title spans the whole first row.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(INSETS, INSETS, 0, INSETS);
      ppdp.imagesPanel.add(title, gbc);


      // Decides both the enabling of the three selection buttons and whether a click imports
      // immediately.
      final boolean allowMultiple = originatingSink.sinkSupportsMultipleImages(originatingSink);
      int index = 0;

      final List<MediaSourceWrapper> images = imagePushPullService.getSourceMediaList(sourceSymbolicName);

      // A null list is an error; an empty list instead shows the no-images message below.
      if (images == null)
         throw new ApplicationException("Error 144: Source returned a null media list.  " + "Source: " + sourceSymbolicName);

      // iterate over the target images
      for (final MediaSourceWrapper item : images)
      {
         // get a thumbnail to display / image info
         MediaItem media = item.getMedia();
         String label = item.getLocalizedLabel();
         Icon mediaIcon = media.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
         // test for null
         if (mediaIcon == null)
            throw new ApplicationException("Error 144: media item returned a null thumbnail.");

         IconWrapper w = new IconWrapper();
         w.setIcon(mediaIcon);
         w.setSelected(false);
         w.setMediaSourceWrapper(item);

         // add the image to the display panel
         gbc = new GridBagConstraints();
         // RELATIVE puts the icon next to last in the row and the label's REMAINDER ends the row,
         // so each media item takes one row: icon, then label.
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets = new Insets(INSETS, INSETS, 0, INSETS);

         ppdp.imagesPanel.add(w, gbc);

         JLabel filename = new JLabel(label);
         gbc = new GridBagConstraints();
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1;
         gbc.anchor = GridBagConstraints.WEST;
         gbc.insets = new Insets(INSETS, INSETS, 0, INSETS);
         ppdp.imagesPanel.add(filename, gbc);

         index++;

         w.addMouseListener(new MouseListener()
         {
            @Override public void mouseClicked(MouseEvent arg0)
            {}

            @Override public void mouseEntered(MouseEvent arg0)
            {
               // While the button is held after a press on an icon, every icon the pointer enters
               // or leaves is selected. Drag selection only ever selects, never clears.
               if (selectionInProgress)
               {
                  IconWrapper w = (IconWrapper) arg0.getSource();
                  w.setSelected(true);
                  w.repaint();
                  dragSelectionHappened = true;
               }
            }

            @Override public void mouseExited(MouseEvent arg0)
            {
               if (selectionInProgress)
               {
                  IconWrapper w = (IconWrapper) arg0.getSource();
                  w.setSelected(true);
                  w.repaint();
                  dragSelectionHappened = true;
               }
            }

            @Override public void mousePressed(MouseEvent arg0)
            {
               // Every press starts a new gesture and clears the drag flag.
               selectionInProgress = true;
               dragSelectionHappened = false; // reset drag flag
            }

            @Override public void mouseReleased(MouseEvent evt)
            {
               // After a drag, the icon where the drag ended stays selected. A plain click toggles
               // it.
               selectionInProgress = false;
               IconWrapper w = (IconWrapper) evt.getSource();
               if (dragSelectionHappened)
               {
                  w.setSelected(true);
                  dragSelectionHappened = false; // reset flag
               }
               else
               {
                  w.setSelected(!w.isSelected());
               }

               // In multi-select mode with more than one item, a single click only changes
               // selection and a double-click imports. Otherwise any release imports at once.
               if (allowMultiple && images.size() > 1)
               {
                  // need to determine if a double-click
                  // happened - if so immediately import the
                  // image
                  // otherwise, just set the selection
                  // status of the image and let the user
                  // import them later
                  if (evt.getClickCount() == 2) // double
                  // click
                  {
                     // A double-click delivers two releases: the first toggled the icon on and the
                     // second toggled it off again, so it is forced back to selected before
                     // getMedia collects the selection.
                     w.setSelected(true); // make sure it is
                     // selected for the
                     // repaint
                     w.repaint();
                     try
                     {
                        getMedia(currentSourceBeingDisplayed, originatingSink, selector);
                     }
                     catch (ApplicationException e)
                     {
                        Application.getInstance().requestApplicationShutdown(e);
                     }
                  }
                  else
                  // single click, just redraw the image
                  {
                     w.repaint();
                  }
               } // allowMultiple
               else
               {
                  // only one image or multi-import
                  // isn't allowed. Force import for the
                  // current item and close the dialog.
                  // The image selection status will be
                  // handled in the getMedia() call

                  try
                  {
                     getMedia(currentSourceBeingDisplayed, originatingSink, selector);
                  }
                  catch (ApplicationException e)
                  {
                     Application.getInstance().requestApplicationShutdown(e);
                  }
               }
            }
         });
         // add a mouse motion listener to force auto-scrolling
         w.addMouseMotionListener(new MouseMotionListener()
         {

            @Override public void mouseDragged(MouseEvent e)
            {
               // Auto-scroll starts only after a drag has selected something, and only when no
               // timer is pending.
               if (dragSelectionHappened)
                  if (okayToScroll)
                  {
                     fireScrollTimer();
                  }
            }

            @Override public void mouseMoved(MouseEvent e)
            {
            }
         });

      } // for


      // did we find any images? Only display when no image is available
      if (index == 0) // use a counter here to make sure we are keeping up
            // with the images
      {
         // add a "no images available" message
         String message = myBundle.getString("pushpull.dialog.source.noimagesavailable.message");

         // use html to get text wrapped around the display panel
         JLabel noImagesMessage = new JLabel("<html>" + message + "</html>");
         // The html wrapper lets the text wrap to the panel width.
         noImagesMessage.setHorizontalAlignment(JLabel.CENTER);

         gbc = new GridBagConstraints();
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1;
         gbc.anchor = GridBagConstraints.CENTER;
         gbc.insets = new Insets(8, INSETS, 0, INSETS);

         ppdp.imagesPanel.add(noImagesMessage, gbc);
      }

      // setup the get images button - only enable it when there are
      // images and the sink accepts multiple images
      if (index > 0 && allowMultiple)
      {
         // These buttons are enabled only when there is at least one item and the sink accepts
         // several. Otherwise a click on an icon imports directly.
         ppdp.getImagesButton.setEnabled(true);
         ppdp.selAllButton.setEnabled(true);
         ppdp.clearSelButton.setEnabled(true);
      }
      else
      {
         ppdp.getImagesButton.setEnabled(false);
         ppdp.selAllButton.setEnabled(false);
         ppdp.clearSelButton.setEnabled(false);
      }

      // refresh the panel
      ppdp.revalidate();
      // revalidate is needed because components were removed and added, not just repainted.
      ppdp.repaint();

   } // setupSourceIconPanel

   // slightly confusing variable names - Selection in progress is true until the
   // mouse button is released. Drag selection happened indicates if the mouse
   // entered an item as opposed to just moving with the button released.
   private boolean selectionInProgress = false;

   /**
    * Starts a one-shot timer that scrolls the images panel while a drag selection is near its top or bottom edge.
    */
   private void fireScrollTimer()
   {
      Debug.write("fireScrollTimer called.");
      if (okayToScroll == false)
         return;
      Debug.write("fireScrollTimer - starting a new timer.");
      // turn off autoscroll - allows timer process at the end to re-enable
      // it
      okayToScroll = false;

      Timer t = new Timer(SCROLL_WAIT_DELAY, new ActionListener()
      {
         @Override public void actionPerformed(ActionEvent arg0)
         {
            // timer expired - check to see if scrolling is still
            // needed
            Debug.write("timer expired.");
            // The flag is re-enabled before the recursive call below, otherwise the okayToScroll
            // guard would stop the chain. While dragSelectionHappened stays true, a new one-shot
            // timer is started every SCROLL_WAIT_DELAY (100 ms). The chain ends on the first tick
            // after a release or press clears the flag.
            okayToScroll = true;
            if (dragSelectionHappened)
            {
               // perform scroll
               // figure out if we need to scroll up or down based on
               // mouse position
               JViewport viewPort = ppdp.imagesScrollPane.getViewport();
               int amount = 0;
               // up triggered when mouse is near top of image
               // panel
               Point p = viewPort.getMousePosition(true);
               // p is relative to the viewport and is null when the pointer is outside it. In that
               // case this tick does not scroll, but the chain still continues. Example: with a
               // viewport 300 px high, y below 40 scrolls up 16 px and y above 260 scrolls down 16
               // px.
               if (p != null && p.y < AUTO_SCROLL_THRESHOLD)
                  amount = -16;
                  // down triggered when mouse is near bottom of image
                  // panel
               else if (p != null && p.y > viewPort.getHeight() - AUTO_SCROLL_THRESHOLD)
               {
                  amount = 16;
               }
               // "scroll" the scrollbar
               if (amount != 0)
               {

                  JScrollBar bar = ppdp.imagesScrollPane.getVerticalScrollBar();
                  if (bar.isEnabled()) // scrolling is enabled
                  {
                     int newValue = bar.getValue() + amount;
                     if (newValue < bar.getMinimum())
                        newValue = bar.getMinimum();
                     if (newValue > bar.getMaximum())
                        newValue = bar.getMaximum();
                     bar.setValue(newValue);
                  }
               }
               fireScrollTimer();
            }
         }
      });
      // The timer is one-shot; repetition comes only from the call to fireScrollTimer inside its
      // own handler.
      t.setRepeats(false);
      t.start();
   }

   /**
    * Retrieves the images selected by the user from the display panel, closes the dialog and calls the transferMedia() method. When
    * nothing is selected, a message is shown instead.
    * 
    * @param source
    *           MediaSource providing the images
    * @param dest
    *           MediaSink destination for the images
    * @param selector
    *           selected sink selector
    */

   private void getMedia(MediaSource source, MediaSink dest, Object selector) throws ApplicationException
   {
      // go through the components of the image panel looking for
      // IconWrappers
      List<MediaSourceWrapper> selectedImages = new ArrayList<MediaSourceWrapper>();
      // Selected items are collected in panel order, which matches the display order.
      for (Component comp : ppdp.imagesPanel.getComponents())
      {
         if (comp instanceof IconWrapper)
         {
            IconWrapper iw = (IconWrapper) comp;
            if (iw.isSelected())
            {
               selectedImages.add(iw.getMediaSourceWrapper());
            }
         }
      }

      // make sure at least 1 image has been selected
      if (selectedImages.size() > 0)
      {
         // Same order as the push paths: close the dialog, then transfer.
         dialog.dispose();
         dialog = null;
         imagePushPullService.transferMedia(source, dest, selector, selectedImages);
      }
      else
      {
         // With nothing selected the dialog stays open and only the message is shown.
         JOptionPane.showMessageDialog(dialog, myBundle.getString("pushpull.nothingselected.message"));
      }
   }


   @Override public JMenuItem generatePushMenuItem(boolean plural) throws ApplicationException
   {
      JMenuItem menuItem = new JMenuItem();
      menuItem.setIcon(iconService.getIcon("options"));
      if (plural)
         menuItem.setText(myBundle.getString("push.menuitem.text.plural"));
      else
         menuItem.setText(myBundle.getString("push.menuitem.text.singular"));
      return menuItem;
   }

   @Override public JMenuItem generatePullMenuItem(boolean plural) throws ApplicationException
   {
      JMenuItem menuItem = new JMenuItem();

      menuItem.setIcon(iconService.getIcon("options"));
      if (plural)
         menuItem.setText(myBundle.getString("pull.menuitem.text.plural"));
      else
         menuItem.setText(myBundle.getString("pull.menuitem.text.singular"));
      return menuItem;
   }


   @Override public JMenuItem generatePushMenuItem(final MediaSource originatingSource, final List<MediaSourceWrapper> media,
         final MediaSink originatingSink, final Object selector) throws ApplicationException
   {
      if (originatingSource == null || media == null)
         throw new ApplicationException("Error 145: Parameters originatingSource and images are required and can not be null.");

      // Plural text when more than one item is pushed.
      JMenuItem menuItem = generatePushMenuItem((media.size() > 1));

      menuItem.addActionListener(new ActionListener()
      {
         @Override public void actionPerformed(ActionEvent ae)
         {
            try
            {
               showPushPullDialog(originatingSource, originatingSink, selector, media, true);
            }
            catch (ApplicationException e)
            {
               Application.getInstance().requestApplicationShutdown(e);
            }
         }
      });

      return menuItem;
   }


   @Override public JMenuItem generatePullMenuItem(final MediaSink originatingSink, final Object selector, final MediaSource originatingSource,
         final List<MediaSourceWrapper> media) throws ApplicationException
   {
      if (originatingSink == null)
         throw new ApplicationException("Error 145: originatingSink parameter is required and can not be null.");
      // can't specify an originatingSource but no images
      if (originatingSource != null && media == null)
         throw new ApplicationException("Error 145: If originatingSource parameter is provided then the images parameter can not be null.");

      // Plural text when the sink accepts several items.
      JMenuItem menuItem = generatePullMenuItem(originatingSink.sinkSupportsMultipleImages(originatingSink));

      menuItem.addActionListener(new ActionListener()
      {
         @Override public void actionPerformed(ActionEvent ae)
         {
            try
            {
               showPushPullDialog(originatingSource, originatingSink, selector, media, false);
            }
            catch (ApplicationException e)
            {
               Application.getInstance().requestApplicationShutdown(e);
            }
         }
      });

      return menuItem;
   }

   @Override public JPopupMenu generatePopup(MediaSource source, MediaSink sink, Object selector, List<MediaSourceWrapper> images)
         throws ApplicationException
   {
      // test for both push and pull being disabled - this would not make
      // any sense at all....
      if (sink == null && source == null)
         throw new ApplicationException("Error 146: Both the source and sink are null - one must be non-null.");


      JPopupMenu popup = new JPopupMenu();
      // The push item, if any, always comes before the pull item.
      if (source != null)
         popup.add(generatePushMenuItem(source, images, sink, selector));
      if (sink != null)
         popup.add(generatePullMenuItem(sink, selector, source, images));
      return popup;
   }


   @Override public MouseListener generateMouseListener(final MediaSource originatingSource, final MediaSink originatingSink, final Object selector,
         final MediaSourceWrapper media) throws ApplicationException
   {
      // validate parameters
      if (originatingSource == null && originatingSink == null)
         throw new ApplicationException("Error 146: Both originatingSource and originatingSink are null, one must be non-null.");
      if (originatingSource != null && media == null)
         throw new ApplicationException("Error 146: image parameter is null - not image for specified source.");

      // build the mouse listener
      return new MouseListener()
      {
         @Override public void mouseClicked(MouseEvent e)
         {}

         @Override public void mousePressed(MouseEvent e)
         {
            if (e.isPopupTrigger()) mouseReleased(e); // X11 reports the trigger on the press
         }

         @Override public void mouseReleased(MouseEvent e)
         {
            if (e.isPopupTrigger())
            {
               List<MediaSourceWrapper> list = media == null ? null : new ArrayList<MediaSourceWrapper>();
               if (list != null)
                  list.add(media);
               JPopupMenu popupMenu = null;
               try
               {
                  popupMenu = generatePopup(originatingSource, originatingSink, selector, list);
               }
               catch (ApplicationException e1)
               {
                  Application.getInstance().requestApplicationShutdown(e1);
               }
               // get the current mouse position over the main frame
               Point p = Application.getJFrame().getMousePosition(true);
               if (p != null)
                  popupMenu.show(Application.getJFrame(), p.x - 10, p.y - 10);
            }
         }

         @Override public void mouseEntered(MouseEvent e)
         {}

         @Override public void mouseExited(MouseEvent e)
         {}
      };

   }

} // PushPullGuiModule
