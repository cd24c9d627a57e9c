/*
 * Adds a Drivers menu to the application menu bar with one radio item per hardware handle of every
 * registered driver, plus a final item that clears the current hardware. Picking an item switches
 * the driver service's current hardware through a command run by the default invoker, then stores
 * the driver and handle names as properties. initialize resolves the services, registers the empty
 * top-level menu and registers this module as a device listener and a go listener. processGoVisual
 * then builds the items and restores the stored pair. Device events keep a capture flag that
 * blocks the menu while a capture runs, and keep the radio selection in step through
 * updateMenuItems, which finds items by their text. A separate modal dialog path
 * (generateMainDriverDialog, updateMainDisplay, configureCurrentDriver) lists the same handles
 * next to a status area and a configure button.
 */
package com.renreria.lisa.modules.drivers.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.menu.MenuGroup;
import com.renreria.lisa.modules.gui.menu.MenuWrapper;
import com.renreria.lisa.modules.gui.menu.RadioButtonMenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.invoker.NoUorRCommand;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Module to handle GUI aspects of device selection.
 * This module registers to handle device related events.
 */
public class DeviceDriverGuiModule extends Module implements ApplicationGoListener, DeviceDriverListener
{
   /**
    * Property keys under which selectDriverHardware stores the chosen pair and from which
    * processGoVisual reads it back; both hold getName values, not localized labels.
    */
   private static final String DEFAULT_DRIVER_KEY = "defaultDriver";
   private static final String DEFAULT_HANDLE_KEY = "defaultHandle";
   /**
    * The device dialog's width is always forced to 500, and its height is the packed height capped
    * at 600.
    */
   private static final Dimension MAX_DIALOG_WINDOW_SIZE = new Dimension(500, 600);

   private DebuggerService bug;
   private DriverService driverService;
   private GuiService guiService;
   private InvokerService invokerService;
   private PropertiesService propertiesService;
   private PreferenceService preferenceService;
   private ResourceBundle myBundle;
   private IconGeneratorService iconGeneratorService;
   /**
    * Non-null only while the device dialog is open; both close paths reset it, and
    * updateMainDisplay does nothing while it is null.
    */
   private DriverManagerPanel driverManagerPanel = null;
   private JDialog mainDialogWindow = null;
   /**
    * Holds every menu radio item, so at most one is selected at a time; updateMenuItems searches
    * this group by button text.
    */
   public ButtonGroup buttonGroup = new ButtonGroup();
   /**
    * Collects the same items as buttonGroup so they can be registered together under the "drivers"
    * menu path.
    */
   public MenuGroup menuGroup  = new MenuGroup();
   
   /**
    * Set to true when a capture is about to start or has started, and back to false on complete,
    * abort, error, not-ready, selection and deselection events; the menu listener reads it to
    * decide whether the menu may stay open.
    */
   private boolean isDeviceCaptureActive = false;

   @Override
   public List<String> moduleDependencies()
   {
      return Arrays.asList("debugger", "drivers", "gui", "guiconfig", "user", "invoker", "properties", "preferences", "i18n", "icon");
   }

   @Override
   public void initialize(Properties p) throws ApplicationException
   {
      // Each service is fetched by a name from moduleDependencies and cast to its interface, so a
      // module registered under the wrong name fails here with a ClassCastException.
      ModuleManager mm = Application.getUtilities().getModuleManager();
      bug = (DebuggerService)mm.getModule("debugger");
      driverService = (DriverService)mm.getModule("drivers");
      guiService = (GuiService)mm.getModule("gui");
      invokerService = (InvokerService)mm.getModule("invoker");
      propertiesService = (PropertiesService)mm.getModule("properties");
      preferenceService = (PreferenceService)mm.getModule("preferences");
      iconGeneratorService = (IconGeneratorService)mm.getModule("icon");
      I18NService i18n = (I18NService)mm.getModule("i18n");
      
      // The default bundle is registered before getBundle so the lookup can resolve this module's
      // resource name; every label and message in the class comes from myBundle.
      i18n.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.gui.DeviceDriverGuiModule");
      myBundle = i18n.getBundle("com.renreria.lisa.modules.drivers.gui.DeviceDriverGuiModule");
      
      bug.logMessage(this, "DeviceDriverGuiModule init entered!");

      /*
       * Register this module to receive device message and events.
       */
      driverService.registerDeviceDriverListener(this);

      // The top-level menu sits at the empty path with weight 10; its name "drivers" is the path
      // that generateDeviceMenuItems later gives the item group, which places the items inside
      // this menu.
      MenuWrapper mg = new MenuWrapper();
      mg.setText(myBundle.getString("Drivers.Menu.Label"));
      mg.setName("drivers");
      mg.setWeight(10);
      mg.setMenuPath("");
      
      // add the listener to the menu bar
      mg.addMenuListener(new MenuListener()
      {
         /*
          * (non-Javadoc)
          *
          * @see javax.swing.event.MenuListener#menuSelected(javax.swing.event.MenuEvent)
          */
         @Override
         public void menuSelected(MenuEvent e)
         {
            // Deselect the menu
            bug.logMessage(this, "Device menu selected. isDeviceCaptureActive: " + isDeviceCaptureActive);
            System.out.print("Device menu selected. isDeviceCaptureActive: " + isDeviceCaptureActive);

            // While a capture is running the menu must not open: clearing the selected path closes
            // it, and the message box is queued with invokeLater so it opens after the menu event
            // has been handled, not inside it.
            if(isDeviceCaptureActive)
            {
               MenuSelectionManager.defaultManager().clearSelectedPath();
               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     JOptionPane.showMessageDialog(null, myBundle.getString("drivers.menu.activeCaptureMessage"), myBundle.getString("drivers.menu.activeCaptureTitle"), JOptionPane.INFORMATION_MESSAGE);
                  }
               });
            }
         }

         /*
          * (non-Javadoc)
          *
          * @see javax.swing.event.MenuListener#menuDeselected(javax.swing.event.MenuEvent)
          */
         @Override
         public void menuDeselected(MenuEvent e)
         {

         }

         /*
          * (non-Javadoc)
          *
          * @see javax.swing.event.MenuListener#menuCanceled(javax.swing.event.MenuEvent)
          */
         @Override
         public void menuCanceled(MenuEvent e)
         {

         }
      });

      // Registered during initialize while still empty; the items are added only in
      // processGoVisual.
      guiService.getMenuManager().registerMenuHelper(mg);

      // The go callbacks fire after initialization; processGoVisual is where the menu items are
      // built and the stored selection is restored.
      mm.registerApplicationGoListener(this);
   }

   @Override
   public void destroy() throws ApplicationException
   {
   }

   /**
    * Create and show device manager
    */
   @SuppressWarnings("unchecked")
   private void generateMainDriverDialog() throws ApplicationException
   {
      // Read once here and used only to preselect the radio button whose driver and handle are the
      // same objects (==) as the current pair.
      DeviceDriver currentDD = driverService.getCurrentDeviceDriver();
      DeviceHardwareHandle currentDH = driverService.getCurrentHardware();

      // A new panel is built on every call; both close paths set the field back to null, which is
      // what updateMainDisplay checks.
      driverManagerPanel = new DriverManagerPanel();

      // menu items localized
      driverManagerPanel.configureButton.setText(myBundle.getString("Configure.button.label"));
      driverManagerPanel.closeButton.setText(myBundle.getString("Close.Button.Label"));
      driverManagerPanel.statusTextArea.setToolTipText(myBundle.getString("Status.Area.Tooltip"));
      driverManagerPanel.configureButton.setToolTipText(myBundle.getString("configure.button.tooltip"));
      driverManagerPanel.selectedDriverLabel.setText(myBundle.getString("Select.device.label"));

      // Modal and owned by the application frame, so the setVisible call at the end blocks the
      // caller until the dialog closes.
      mainDialogWindow = new JDialog(Application.getJFrame(), myBundle.getString("Driver.window.title"));
      mainDialogWindow.getContentPane().setLayout(new BorderLayout());
      mainDialogWindow.setModal(true);
      mainDialogWindow.setAlwaysOnTop(true);

      mainDialogWindow.getContentPane().add(driverManagerPanel, BorderLayout.CENTER);
      // The system close box does nothing by itself; windowClosing below runs the same teardown as
      // the Close button, so both paths clear the two fields.
      mainDialogWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      mainDialogWindow.addWindowListener(new WindowListener()
      {
         @Override
         public void windowActivated(WindowEvent e)
         {

         }

         @Override
         public void windowClosed(WindowEvent e)
         {

         }

         @Override
         public void windowClosing(WindowEvent e)
         {
            driverManagerPanel = null;
            mainDialogWindow.dispose();
            mainDialogWindow = null;
         }

         @Override
         public void windowDeactivated(WindowEvent e)
         {

         }

         @Override
         public void windowDeiconified(WindowEvent e)
         {

         }

         @Override
         public void windowIconified(WindowEvent e)
         {

         }

         @Override
         public void windowOpened(WindowEvent e)
         {

         }
      });

      driverManagerPanel.closeButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            driverManagerPanel = null;
            mainDialogWindow.dispose();
            mainDialogWindow = null;
         }
      });

      // Drivers are listed in set iteration order here, without sortFunction and without the TWAIN
      // prefix that the menu uses.
      Set<String> availableDrivers = driverService.getRegisteredDriverNames();
      bug.logMessage(this, "Found " + availableDrivers.size() + " driver(s).");
      // A local group, separate from the buttonGroup field, so choices in the dialog do not touch
      // the menu items directly; the menu follows only through the updateMenuItems call in
      // selectDriverHardware.
      ButtonGroup bg = new ButtonGroup();
      for (String driverName : availableDrivers)
      {
         final DeviceDriver driver = driverService.getDriverByName(driverName);
         final List<DeviceHardwareHandle> handles = driver.getHardwareHandles();
         bug.logMessage(this, "Driver: " + driverName + ", num handles = " + handles.size() + ", local = " + driver.getLocalizedLabel());
         for (final DeviceHardwareHandle handle : handles)
         {
            String handleName = handle.getLocalizedLabel();
            bug.logMessage(this, "Localized handle name: " + handleName);

            // Handles that are not installed appear disabled with a two-line HTML tooltip and get
            // no action listener, so they can never be chosen.
            boolean isEnabled = handle.isInstalled();

            JRadioButton jRadioButton = new JRadioButton();
            jRadioButton.setText(handleName);
            jRadioButton.setEnabled(isEnabled);
            jRadioButton.setHorizontalAlignment(SwingConstants.LEFT);
            if (!isEnabled)
            {
               jRadioButton.setToolTipText(
                  "<html>" +
                  myBundle.getString("Disabled.devices.tooltip1") +
                  "<br/>" +
                  myBundle.getString("Disabled.devices.tooltip2") +
                  "</html>");
            }

            // REMAINDER gives each button a whole row, and the WEST anchor aligns it to the left.
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            driverManagerPanel.hardwareListPanel.add(jRadioButton, c);

            bg.add(jRadioButton);

            // Identity comparison with the pair read at the top, so only the handle object
            // currently in use is preselected.
            if ((driver == currentDD) && (handle == currentDH))
               bg.setSelected(jRadioButton.getModel(), true);

            /*
             * Only install the action listener if the radiobutton is interactable.
             */
            if(isEnabled)
            {
               // The listener keeps the final driver and handle of this iteration; an
               // ApplicationException from the switch requests application shutdown and is not
               // shown to the user.
               jRadioButton.addActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     bug.logMessage(this, "Radiobutton action listener called.");
                     try
                     {
                        selectDriverHardware(driver, handle);
                     }
                     catch (ApplicationException e1)
                     {
                        Application.getInstance().requestApplicationShutdown(e1);
                     }
                  }
               });
            }
         }
      }

      // Configure acts on whatever driver is current when it is clicked, not on the one that was
      // selected when the dialog was built.
      driverManagerPanel.configureButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               configureCurrentDriver();
            }
            catch (ApplicationException e1)
            {
               Application.getInstance().requestApplicationShutdown(e1);
            }
         }
      });

      // Fills the status text and enables or disables Configure before pack, so the packed size
      // already includes the status text.
      updateMainDisplay();

      // Pack first to learn the natural height. A packed height of 720 gives 500x600; a packed
      // height of 300 gives 500x300. The dialog is then placed at (10, 10).
      mainDialogWindow.pack();
      if (mainDialogWindow.getHeight() > MAX_DIALOG_WINDOW_SIZE.height)
         mainDialogWindow.setSize(new Dimension(MAX_DIALOG_WINDOW_SIZE.width, MAX_DIALOG_WINDOW_SIZE.height));
      else
         mainDialogWindow.setSize(new Dimension(MAX_DIALOG_WINDOW_SIZE.width, mainDialogWindow.getHeight()));
      mainDialogWindow.setLocation(10, 10);

      mainDialogWindow.setVisible(true);
   }
   
   private void generateDeviceMenuItems() throws ApplicationException
   {
      // As in the dialog, the preselected item is the one whose driver and handle are identical to
      // the current pair.
      DeviceDriver currentDD = driverService.getCurrentDeviceDriver();
      DeviceHardwareHandle currentDH = driverService.getCurrentHardware();

      Set<String> availableDrivers = driverService.getRegisteredDriverNames();
      RadioButtonMenuItemWrapper menuItem = null;
      String sortedDriverNames[] = null;
      
      // Menu items follow the order produced by sortFunction, not the set's own order.
      sortedDriverNames = sortFunction(availableDrivers);
      
      bug.logMessage(this, "Found " + availableDrivers.size() + " driver(s).");
      for (String driverName : sortedDriverNames)
      {
         
         final DeviceDriver driver = driverService.getDriverByName(driverName);
         final List<DeviceHardwareHandle> handles = driver.getHardwareHandles();
         bug.logMessage(this, "Driver: " + driverName + ", num handles = " + handles.size() + ", local = " + driver.getLocalizedLabel());
         for (final DeviceHardwareHandle handle : handles)
         {
            String handleName = handle.getLocalizedLabel();
            
            // Handles of drivers whose localized label contains "TwainDriver" show a "TWAIN - "
            // prefix; selectDriverHardware, processGoVisual and newDeviceSelected build the same
            // prefix, because updateMenuItems matches on the full text.
            if (driver.getLocalizedLabel().contains("TwainDriver"))
            {
               handleName = "TWAIN - " + handleName;
            }
            
            bug.logMessage(this, "Localized handle name: " + handleName);

            boolean isEnabled = handle.isInstalled();

            menuItem = new RadioButtonMenuItemWrapper();
            menuItem.setText(handleName);
            menuItem.setEnabled(isEnabled);
            menuItem.setHorizontalAlignment(SwingConstants.LEFT);
            // A handle whose label equals this literal (in any case) gets weight 5 and every other
            // handle gets 50; the same test picks its own tooltip below.
            if(handleName.equalsIgnoreCase("EVA"))
               menuItem.setWeight(5);  
            else
               menuItem.setWeight(50);  
            if (!isEnabled)
            {
               if(handleName.equalsIgnoreCase("EVA"))
               {               
                  menuItem.setToolTipText(myBundle.getString("eva.no.drivers.tooltip"));
               }
               else
               {                  
                  menuItem.setToolTipText(
                     "<html>" +
                     myBundle.getString("Disabled.devices.tooltip1") +
                     "<br/>" +
                     myBundle.getString("Disabled.devices.tooltip2") +
                     "</html>");
               }
            }

            // Each item goes into both groups: buttonGroup keeps the selection exclusive and lets
            // updateMenuItems find it, and menuGroup carries it into the menu.
            buttonGroup.add(menuItem);                  
            menuGroup.add(menuItem);

            // Preselects the item for the current pair, compared by identity.
            if ((driver == currentDD) && (handle == currentDH))
            {
               buttonGroup.setSelected(menuItem.getModel(), true);
            }

            /*
             * Only install the action listener if the radiobutton is interactable.
             */
            if(isEnabled)
            {
               menuItem.addActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent e)
                  {
                     bug.logMessage(this, "Radiobutton action listener called.");
                     try
                     {
                        selectDriverHardware(driver, handle);
                     }
                     catch (ApplicationException e1)
                     {
                        Application.getInstance().requestApplicationShutdown(e1);
                     }
                  }
               });
            }                       
         }
      }
      
      /*Add the view station option at the bottom of the menu*/
      menuItem = new RadioButtonMenuItemWrapper();
      // The view-station item is added after every driver item and is always enabled; its text is
      // the same bundle string that deviceDeselected passes to updateMenuItems, so deselection
      // selects it.
      menuItem.setText(myBundle.getString("Driver.device.view.station"));
      menuItem.setEnabled(true);
      menuItem.setHorizontalAlignment(SwingConstants.LEFT);
      
      buttonGroup.add(menuItem);
      menuGroup.add(menuItem);
                        
      menuItem.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            bug.logMessage(this, "Radiobutton action listener called.");
            try
            {
               // Only clears the current hardware; the stored driver and handle properties are
               // left unchanged.
               driverService.clearCurrentHardware();
            }
            catch (ApplicationException e1)
            {
               Application.getInstance().requestApplicationShutdown(e1);
            }
         }
      });
      
      // The path equals the name of the top-level menu created in initialize, so this group lands
      // inside the Drivers menu.
      menuGroup.setMenuPath("drivers");
      guiService.getMenuManager().registerMenuHelper(menuGroup);
   }
   
   /**
    * Copies the set into an array in iteration order and reorders it in place with swaps. Three
    * fixed names, compared case-insensitively, are moved in turn to the next front slot
    * (placeHolder), and a fourth is swapped into the last slot. Swaps can change the order of the
    * remaining names: [a, b, evadriver] becomes [evadriver, b, a].
    */
   private String[] sortFunction(Set<String> e) throws ApplicationException
   {
      String list[] = new String[e.size()];
      int i = 0;
      for (Iterator iterator = e.iterator(); iterator.hasNext();)
      {
         list[i] = (String) iterator.next();
         i++;
      }
      
      // A single name is returned as it is; an empty set gives an empty array, because every loop
      // below runs zero times.
      if(list.length == 1)
         return list;
      
      // lastSpot equals the array length, so lastSpot - 1 is the index of the last element.
      int lastSpot = list.length;
      int placeHolder = 0;
      
      /* Sort the list of available drivers with EVA driver at the top of the list */
      for( int j = 0; j < list.length; j++)
      {
         // Each match is swapped with the element at placeHolder, which then advances; the later
         // passes for the other front names continue from the same placeHolder, so their matches
         // land right after this one.
         if(list[j].equalsIgnoreCase("evadriver"))
         {
            String temp = list[placeHolder];
            list[placeHolder] = list[j];
            list[j] = temp;
            placeHolder++;
         }
      }
      
      for( int k = 0; k< list.length; k++)
      {
         if(list[k].equalsIgnoreCase("owandydriver"))
         {
            String temp = list[placeHolder];
            list[placeHolder] = list[k];
            list[k] = temp;
            placeHolder++;
         }
      }
      
      /* Move the Thales driver up, after the drivers placed above */
      for( int l = 0; l < list.length; l++)
      {
         if(list[l].equalsIgnoreCase("thalesdriver"))
         {
            String temp = list[placeHolder];
            list[placeHolder] = list[l];
            list[l] = temp;
            placeHolder++;
            
         }
      }
      
      // Shift demo driver to the end of the list
      for( int m = 0; m < list.length; m++)     
      {
         if(list[m].equalsIgnoreCase("demodriver"))
         {
            // m is always below lastSpot, so every match is swapped with the last element. [a,
            // demodriver, b] becomes [a, b, demodriver], and a match already in the last slot
            // swaps with itself.
            if(m != lastSpot)
            {
               String temp = list[lastSpot - 1];
               list[lastSpot - 1] = list[m];
               list[m] = temp;
            }
            
         }     
      }
      
      if(list != null)
        return list;
      else 
         return null;
   }

   /**
    * Change the currently selected device.
    *
    * @param driver
    * @param handle
    * @throws ApplicationException
    */
   private void selectDriverHardware(final DeviceDriver driver, final DeviceHardwareHandle handle) throws ApplicationException
   {
      // Compared by identity; choosing the pair that is already current does nothing: no command,
      // no property write and no menu update.
      DeviceDriver currentDD = driverService.getCurrentDeviceDriver();
      DeviceHardwareHandle currentDH = driverService.getCurrentHardware();

      if ((driver != currentDD) || (handle != currentDH))
      {
         NoUorRCommand cmd = new NoUorRCommand()
         {
            @Override
            public void execute() throws ApplicationException
            {
               /*
                * Select and activate the device.
                */
               driverService.setCurrentHardware(driver, handle);
            }

            @Override
            public String getName()
            {
               return myBundle.getString("Set.current.driver");
            }
         };

         // The switch runs as a command through the default invoker, with a name taken from the
         // bundle; the property writes and the menu update run only if invoke returns without
         // throwing.
         invokerService.getDefaultInvoker().invoke(cmd);

         // Stored by getName, the same value processGoVisual compares against each handle's
         // getName.
         propertiesService.setProperty(this, DEFAULT_DRIVER_KEY, driver.getName());
         propertiesService.setProperty(this, DEFAULT_HANDLE_KEY, handle.getName());

         // Re-selects the menu item by its shown text, including the TWAIN prefix, so a choice
         // made in the dialog also updates the menu.
         updateMenuItems((driver.getLocalizedLabel().contains("TwainDriver") ? "TWAIN - " : "")
               + handle.getLocalizedLabel());
      }
   }

   /**
    * Update the status display in the main device selection dialog window.
    *
    * @throws ApplicationException
    */
   private void updateMainDisplay() throws ApplicationException
   {
      bug.logMessage(this, "updateMainDisplay() called...");

      // The field is null whenever the device dialog is not open; status updates are then dropped.
      if (driverManagerPanel == null)
      {
         bug.logMessage(this, "exiting updateMainDisplay, driverManagerPanel is null.");
         return;
      }

      DeviceDriver currentDD = driverService.getCurrentDeviceDriver();
      DeviceHardwareHandle currentDH = driverService.getCurrentHardware();

      if (currentDD != null)
      {
         bug.logMessage(this, "updateMainDisplay - refreshing display - there is a driver selected.");
         // The driver builds the about text for the current handle and also receives the text area
         // itself.
         String aboutInfo = currentDD.getDeviceAboutInfo(currentDH, driverManagerPanel.statusTextArea);
         driverManagerPanel.statusTextArea.setText(aboutInfo);
         // Moving the caret to 0 scrolls the area back to the start of the new text.
         driverManagerPanel.statusTextArea.setCaretPosition(0);

         // Enable the configure button since a driver is selected.
         driverManagerPanel.configureButton.setEnabled(true);
      }
      else
      {
         bug.logMessage(this, "updateMainDisplay - no driver selected, clearing about box.");
         driverManagerPanel.statusTextArea.setText("");
         // Disable the configure button since no driver is selected
         driverManagerPanel.configureButton.setEnabled(false);
      }

      driverManagerPanel.repaint();
   }

   /**
    * Allows new device configurations to be set.
    * but first ask the current driver for an auxilary panel to insert into
    * a dialog window owned by this module.
    *
    * @throws ApplicationException
    */
   private void configureCurrentDriver() throws ApplicationException
   {
      DeviceDriver currentDD = driverService.getCurrentDeviceDriver();
      DeviceHardwareHandle currentDH = driverService.getCurrentHardware();

      // With no current driver there is nothing to configure; the Configure button is also
      // disabled in that state by updateMainDisplay.
      if (currentDD == null) return;

      // The assert is checked only when assertions are enabled; otherwise the returned panel goes
      // straight into the scroll pane.
      JPanel aux = currentDD.getAuxilaryPanel(currentDH);
      assert aux != null;

      final DeviceAuxPanel deviceAuxPanel = new DeviceAuxPanel();
      deviceAuxPanel.scrollPane.setViewportView(aux);

      deviceAuxPanel.closeButton.setText(myBundle.getString("Close.Button.Label"));
      deviceAuxPanel.infoLabel.setText(currentDH.getLocalizedLabel());

      // Owned by mainDialogWindow, which is the open device dialog when this runs from its
      // Configure button; being modal, it blocks until closed.
      final JDialog auxDialog = new JDialog(mainDialogWindow, myBundle.getString("Configure.button.label"));
      auxDialog.setAlwaysOnTop(true);
      auxDialog.setModal(true);
      auxDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      auxDialog.getContentPane().setLayout(new BorderLayout());
      auxDialog.getContentPane().add(deviceAuxPanel, BorderLayout.CENTER);
      // Packed before the height cap below, so getHeight already reflects the driver's panel.
      auxDialog.pack();
      auxDialog.addWindowListener(new WindowListener()
      {
         @Override
         public void windowActivated(WindowEvent e)
         {

         }

         @Override
         public void windowClosed(WindowEvent e)
         {

         }

         @Override
         public void windowClosing(WindowEvent e)
         {
            // The close box and the Close button only dispose this auxiliary dialog; the main
            // device dialog stays open.
            auxDialog.dispose();
         }

         @Override
         public void windowDeactivated(WindowEvent e)
         {

         }

         @Override
         public void windowDeiconified(WindowEvent e)
         {

         }

         @Override
         public void windowIconified(WindowEvent e)
         {

         }

         @Override
         public void windowOpened(WindowEvent e)
         {

         }
      });

      deviceAuxPanel.closeButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            auxDialog.dispose();
         }
      });

      // Caps the height at 600 and keeps the packed width: an 800-pixel-high dialog becomes 600
      // high.
      if (auxDialog.getHeight() > 600)
         auxDialog.setSize(new Dimension(auxDialog.getWidth(), 600));

      // Center the dialog on the screen.
      Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
      // Centers on the screen: on a 1920x1080 screen a 400x600 dialog is placed at (760, 240).
      auxDialog.setLocation((ss.width - auxDialog.getWidth()) / 2, (ss.height - auxDialog.getHeight()) / 2);

      auxDialog.setVisible(true);
   }

   /**
    * Returns the bug.
    * @return the debugger service
    */
   public DebuggerService getBug()
   {
      return bug;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGo()
    */
   @Override
   public void processGo() throws ApplicationException
   {
   }

   /*
    * (non-Javadoc)
    *
    * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGoVisual()
    */
   @Override
   public void processGoVisual() throws ApplicationException
   {
      // Builds the menu first so that updateMenuItems below has buttons to select.
      generateDeviceMenuItems();

      /*
       * Look for a driver/handle pair in the user database.
       */
      String driverName = propertiesService.getProperty(this, DEFAULT_DRIVER_KEY);
      // With no stored driver name nothing is restored, and the menu keeps the preselection made
      // in generateDeviceMenuItems.
      if (driverName != null)
      {
         bug.logMessage(this, "Searching for previous driver... " + driverName);

         DeviceDriver driver = null;
         try
         {
            // A lookup failure is only logged; driver stays null and the restore is skipped.
            driver = driverService.getDriverByName(driverName);
         }
         catch (ApplicationException e)
         {
            bug.logMessage(this, "Error loading driver: " + e);
         }

         if (driver != null)
         {
            bug.logMessage(this, "found driver: " + driverName);

            // A missing handle property gives null, which matches no handle name, so the
            // first-handle fallback below is used.
            String handleName = propertiesService.getProperty(this, DEFAULT_HANDLE_KEY);

            boolean handleNameFound = false;
            for (DeviceHardwareHandle handle : driver.getHardwareHandles())
            {
               // The saved handle value is compared against each handle's name, as it was saved.
               if (handle.getName().equals(handleName))
               {
                  bug.logMessage(this, "found handle: " + handleName);
                  // Set directly on the driver service, not through the invoker, and the
                  // properties are not written again.
                  driverService.setCurrentHardware(driver, handle);
                  handleNameFound = true;
                  // Menu items of TWAIN handles carry the "TWAIN - " prefix (see generateDeviceMenuItems).
                  updateMenuItems((driver.getLocalizedLabel().contains("TwainDriver") ? "TWAIN - " : "")
                        + handle.getLocalizedLabel());
                  // Stops at the first handle whose name matches.
                  break;
               }
            }

            // Found the driver but not the handle, set the current hardware
            // to the first handle in the driver (if it has any left).
            if (!handleNameFound && !driver.getHardwareHandles().isEmpty())
            {
               // Falls back to the first handle without updating the stored handle name; a driver
               // with no handles leaves nothing selected.
               driverService.setCurrentHardware(driver, driver.getHardwareHandles().get(0));
               // Menu items of TWAIN handles carry the "TWAIN - " prefix (see generateDeviceMenuItems).
               updateMenuItems((driver.getLocalizedLabel().contains("TwainDriver") ? "TWAIN - " : "")
                     + driver.getHardwareHandles().get(0).getLocalizedLabel());
            }
         }
      }
   }
   
   /**
    * Scans every button in buttonGroup and selects each one whose text equals the argument,
    * ignoring case; with duplicate texts the last match stays selected, and if nothing matches the
    * selection does not change. Callers must pass the shown text, including any "TWAIN - " prefix.
    */
   public void updateMenuItems(String selectedButton)
   {
      Enumeration<AbstractButton> buttons = buttonGroup.getElements();
      
      while(buttons.hasMoreElements())
      {
         AbstractButton abstractbtn= buttons.nextElement();
         
         if(abstractbtn.getText().equalsIgnoreCase(selectedButton))
         {
            buttonGroup.setSelected(abstractbtn.getModel(), true);
         }
         
      }
      
   }

   @Override
   public void deviceError(DeviceDriver driver, DeviceHardwareHandle handle, String errorMessage) throws ApplicationException
   {
      bug.logMessage(this, "deviceError event");

      // Clears the capture flag so the Drivers menu can be opened again after an error.
      isDeviceCaptureActive = false;
   }

   @Override
   public void deviceReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceReady event");
   }

   @Override
   public void deviceNotReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceNotReady event");

      isDeviceCaptureActive = false;
   }

   @Override
   public void deviceCaptureWillStart(DeviceDriver driver, DeviceHardwareHandle handle)
   {
      bug.logMessage(this, "deviceCaptureWillStart event");
      // Set before the capture begins, so the menu is already blocked during its start-up.
      isDeviceCaptureActive = true;
   }

   @Override
   public void deviceCaptureStarted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceCaptureStarted event");
      isDeviceCaptureActive = true;
   }

   @Override
   public void deviceCaptureFrame(DeviceDriver driver, DeviceHardwareHandle handle, int frameCount) throws ApplicationException
   {
      // Frame events leave the capture flag unchanged.
      bug.logMessage(this, "deviceCaptureFrame event");
   }

   @Override
   public void deviceCaptureComplete(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceCaptureComplete event");

      // A completed capture lets the menu open again.
      isDeviceCaptureActive = false;
   }

   @Override
   public void deviceCaptureAborted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceCaptureAborted event");
      isDeviceCaptureActive = false;
   }

   @Override
   public void newDeviceSelected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "newDeviceSelected event");
      // Keeps the menu selection matched to devices chosen elsewhere, looked up by localized
      // label, with the "TWAIN - " prefix of TWAIN menu items.
      updateMenuItems((driver.getLocalizedLabel().contains("TwainDriver") ? "TWAIN - " : "")
            + handle.getLocalizedLabel());
      // A selection made elsewhere also ends any capture state and moves the menu selection to the
      // new device's item.
      isDeviceCaptureActive = false;
   }

   @Override
   public void deviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
   {
      bug.logMessage(this, "deviceDeselected event");
      // Selects the view-station item by its bundle text, the same string used as that item's
      // label.
      updateMenuItems(myBundle.getString("Driver.device.view.station"));
      isDeviceCaptureActive = false;
   }
}
