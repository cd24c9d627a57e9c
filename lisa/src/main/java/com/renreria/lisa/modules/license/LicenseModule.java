/*
 * Handles licensing for the application in three parts: a Swing registration window, a check run
 * at login, and two peer-to-peer services that answer queries from other nodes. In the window the
 * user enters a serial number, gets a challenge code worked out from that serial and the hard
 * drive's serial number, then enters a matching activation code. The login check sorts the install
 * into registered, sales or dealer mode, or a thirty-day trial, and may open a trial window or the
 * registration form. Values are kept encrypted in the properties service under SNO, CDCODE, CC,
 * HNO and LCODE, and the trial start date is kept encrypted across four files under modules/.
 * initialize must run before anything else, because it looks up every service and the resource
 * bundle. The verification methods read the open form's text fields directly, so they need a live
 * registerFrame unless calculateActivationCode takes its stored-value path.
 */
package com.renreria.lisa.modules.license;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.browser.BrowserService;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.NodeDialog;
import com.renreria.lisa.modules.p2pserver.NodeService;
import com.renreria.lisa.modules.p2pserver.P2PService;
import com.renreria.lisa.modules.printing.PrintingService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.version.AppVersion;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * One object serves as the module, as the listener that reacts to user logins, and as the handler
 * for the two node service names it registers in initialize.
 */
public class LicenseModule extends Module implements LicenseService,
    UserChangeListener, NodeService {

  /**
   * Registration base address, used when the properties passed to initialize lack URL_BASE_KEY.
   * The website button appends the query string to it.
   */
  private static final String DEFAULT_ONLINE_HELP_URL_BASE = "http://www.license-registration.example";

  private DebuggerService bug;
  private GuiService guiService;
  /**
   * The open registration window, or null when none is open. The menu action and the trial
   * window's register button check for null so that only one form exists at a time. windowClosed,
   * justHidden and closeLicenseWindow reset it to null.
   */
  private LicenseModuleFrame registerFrame = null;

  private LicenseTrialFrame trialFrame = null;

  private OrmService ormService;

  private I18NService i18n;

  private PropertiesService propertiesService = null;

  private PatientDAO patientDAO;

  private BrowserService browserService;

  private FormatService formatService;

  private UserService userService;

  private ResourceBundle myBundle = null;

  private PrintingService printService;

  private ModeService mode;

  private P2PService p2pService;

  /**
   * Hard drive serial number parsed as a double. calculateChallengeCodeOutSide sets it to 0.0 when
   * parsing fails, and that value then blocks the modulo step.
   */
  private double hardwareSerialNumber;

  /**
   * Last challenge code worked out as hardware number modulo serial number. Both calculation
   * methods overwrite it only when both inputs are nonzero, so an earlier value can survive a
   * failed calculation. The website button sends it, and getChallengeCode also overwrites it from
   * the CC property.
   */
  private double challengeCode;

  /**
   * Written by calculateActivationCode with the computed code, and also by isSalesMode with
   * whatever is stored under LCODE, so its meaning depends on which of the two ran last.
   */
  private String activationCode;

  /**
   * Normalised serial text captured by reportNumberGenerator, with the V-/E- prefix and dashes
   * removed. The website button sends it as Serial_No. It stays null until a non-dealer challenge
   * code has been requested.
   */
  private String serialNumberEntered;

  /**
   * Shared encrypter built once in the constructor. Every stored property value passes through it,
   * so a value written by one method decrypts in another. Some methods build their own local
   * instance with the same passphrase.
   */
  StringEncrypter stringEncrypter = null;

  public boolean softwareValid;

  /**
   * Activation code that, when entered, is stored as-is under LCODE. isSalesMode then reports
   * true, which caps use by patient count instead of checking registration.
   */
  public final String SALES_ACTIVATION_CODE = "AEJXFJKGDEMPHFBA";

  /**
   * Both dealer spellings are accepted as input and compared case-insensitively, but
   * activationCodeVerify stores only this one. That is why isSalesMode tests only DEALER_CODE.
   */
  public final String DEALER_CODE = "DEALERCODE";

  public final String DEALER_CODE_2 = "DEALER CODE";

  /**
   * Number of files the encrypted trial start date is split across. File i is named
   * winDriver(i*2).ini, so the names are winDriver2, winDriver4, winDriver6 and winDriver8.
   */
  public final int NUM_OF_FILES = 4;

  /**
   * Sales-mode patient cap. isSoftwareValid returns Pass for 0 to 9 patients and Sales_Max from 10
   * up.
   */
  public final int MAX_PATIENT_SALES = 10;

  /**
   * Trial length in days, compared in isThirtyTrialMode against the whole days elapsed since the
   * stored start date.
   */
  public final long TRIAL_PERIOD = 30;

  /**
   * When true, the next calculateActivationCode uses the stored SNO serial rather than the form
   * field, then clears this flag. userLoginEvent sets it, and generateRegistrationForm sets it
   * when a CDCODE value is stored.
   */
  public static boolean startUp = false;

  /**
   * Property key read in initialize to override the default registration address.
   */
  private static final String URL_BASE_KEY = "license.registration.baseurl";

  private Icon myIcon;

  /**
   * Node service names registered with the p2p service. handleService chooses its reply by
   * comparing the incoming name with these two constants.
   */
  private static final String CHECK_REGISTRATION = "check.registration";

  private boolean isHostRegistered = false;

  private static final String CHECK_BUILD_NUMBER = "check.build.number";

  /**
   * The three popup menus are built on the first form only and reused by every later form. Their
   * actions read the registerFrame field at click time, so they always act on the current window.
   */
  private JPopupMenu serialPopupMenu = null;

  private JPopupMenu challengePopupMenu = null;

  private JPopupMenu activatePopupMenu = null;

  /**
   * Set by isThirtyTrialMode to the whole days elapsed since the trial start. decodeStatusMessage
   * subtracts it from TRIAL_PERIOD; with 10 elapsed days the message shows 20.
   */
  private long remainingDays;

  private String licenseRegistrationUrl = null;

  private String reportStatus = null;

  /**
   * Decrypted serial number as a double, shared by reportNumberGenerator and both challenge
   * calculations. A value of 0.0 marks it as missing or unparseable.
   */
  double cdSerialNumber;

  /**
   * Status string from isSoftwareValid, recorded each time the registration form is built.
   */
  private String softwareCondition;

  /**
   * Copy String used to store the string when user clicks Copy from the
   * RightClick popup menu.
   */
  private String copyString = null;

  /**
   * Cut String used to store the string when user clicks Cut from the RightClick
   * popup menu.
   */
  private String cutString = null;

  public LicenseModule() {

    // The encrypter is created here, before initialize, so every later method that stores or reads
    // encrypted properties can rely on it being present.
    stringEncrypter = new StringEncrypter("ENCRYPTION_PASSPHRASE");
    softwareValid = false;

  }

  @Override
  public List<String> moduleDependencies() {
    // Module names that must be loaded before this one. initialize fetches most of them by these
    // same names and casts each result to its service type.
    String[] dependencies = new String[] { "debugger", "gui", "guiconfig", "windowview",
      "orm", "i18n", "properties", "patientdao", "browser", "version",
      "format", "user", "printing", "mode", "p2p" };
    return Arrays.asList(dependencies);
  }

  @Override
  public void initialize(Properties properties) throws ApplicationException {
    // Fetches its collaborators by name, registers the node services, loads the text bundle, picks
    // the registration address, listens for logins and adds a Help menu entry. Every later method
    // depends on the fields filled here.
    ModuleManager moduleManager = Application.getUtilities()
        .getModuleManager();
    // Look up the services this module depends on
    bug = (DebuggerService) moduleManager.getModule("debugger");
    browserService = (BrowserService) moduleManager.getModule("browser");
    this.guiService = (GuiService) moduleManager.getModule("gui");
    this.ormService = (OrmService) moduleManager.getModule("orm");
    this.i18n = (I18NService) moduleManager.getModule("i18n");
    this.propertiesService = (PropertiesService) moduleManager
        .getModule("properties");
    this.patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
    formatService = (FormatService) moduleManager.getModule("format");
    userService = (UserService) moduleManager.getModule("user");
    printService = (PrintingService) moduleManager.getModule("printing");
    mode = (ModeService) moduleManager.getModule("mode");
    p2pService = (P2PService) moduleManager.getModule("p2p");
    // After these calls, incoming p2p requests for either name reach handleService on this object.
    p2pService.registerNodeService(CHECK_REGISTRATION, this);
    p2pService.registerNodeService(CHECK_BUILD_NUMBER, this);
    // The bundle is registered as the module's default before being fetched. Every label and
    // message shown later comes from myBundle, so a missing key fails at the moment its text is
    // needed.
    this.i18n.registerDefaultRB(this,
        "com.renreria.lisa.modules.license.LicenseModuleText");
    this.myBundle = this.i18n
        .getBundle("com.renreria.lisa.modules.license.LicenseModuleText");


    // The override wins only when the key is present. An empty string still counts as present and
    // is used as-is.
    if (properties.getProperty(URL_BASE_KEY) != null) {
      licenseRegistrationUrl = properties.getProperty(URL_BASE_KEY);
    } else {
      licenseRegistrationUrl = DEFAULT_ONLINE_HELP_URL_BASE;
    }
    // Set up a user listener
    userService.addUserChangeListener(this);

    // Register a menu item
    MenuItemWrapper menuItem = new MenuItemWrapper();
    // Try and put the item in the help label
    menuItem.setMenuPath("help");
    // There should be a translation file with the text with the following
    // key
    menuItem.setText(myBundle.getString("license.menupath.text"));
    // The name identifies this view
    menuItem.setName("license registration");
    // This is the weight for this view, the
    // gui service handling menus will use this
    // to order the items
    menuItem.setWeight(3);

    // This is the action code to launch the window
    // right now no arguments are passed to the window
    menuItem.addActionListener(new ActionListener() {

      // Only open the registration form if it is not already open
      public void actionPerformed(ActionEvent ae) {
        // A second click while a form is open does nothing, which keeps a single registerFrame and
        // a single set of field listeners in play.
        try {
          if (registerFrame != null) {

          } else {
            generateRegistrationForm();

          }
        } catch (ApplicationException ex) {
          // ApplicationException from building the form is escalated to a shutdown request rather
          // than shown to the user.
          com.renreria.lisa.core.Application.getInstance()
              .requestApplicationShutdown(ex);

        }
      }
    });
    // Register the menu item with the menu manager
    guiService.getMenuManager().registerMenuHelper(menuItem);
  }

  @Override
  public void destroy() throws ApplicationException {

  }

  // These are things we dont care about for this service
  public void aboutToShow() throws ApplicationException {

  }

  /**
   * Always builds and shows a new form, replacing any earlier registerFrame reference, and returns
   * that new frame.
   */
  public javax.swing.JFrame getJFrame() throws ApplicationException {
    generateRegistrationForm();
    return (JFrame) registerFrame;
  }

  public void requestUpdate() throws ApplicationException {

  }

  public boolean okayToHide() throws ApplicationException {
    return true;
  }

  // Once hidden we can cleanup any resources
  // that we dont want to persist state wise
  public void justHidden() throws ApplicationException {
    // Dropping the reference lets the menu action build a fresh form next time.
    registerFrame = null;
  }

  public String getViewName() throws ApplicationException {

    // Same string the menu item uses as its name in initialize.
    return "license registration";
  }

  public String getViewLabel() throws ApplicationException {

    return myBundle.getString("license.menupath.text");
  }

  public Icon getViewIcon() throws ApplicationException {

    return null;
  }

  public int getViewWeight() {

    return 0;
  }

  /**
   * Main Method to generate and display Registration Mode Graphical User
   * Interface The User Interface contains :- Serial Number Text Field -
   * Challenge Code Text Field Activation Code Text Field Print button Close
   * Button
   */
  private void generateRegistrationForm() throws ApplicationException {

    // Every call builds a new frame and attaches new field and button listeners to it. The popup
    // menus further down are created only on the first call. The frame ends visible and centred,
    // with DISPOSE_ON_CLOSE.
    registerFrame = new LicenseModuleFrame();

    // An icon is set only for the dental or vet format. Otherwise the frame keeps the default icon
    // and myIcon keeps its previous value.
    if (this.formatService.isDentalFormat()) {
      registerFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("EVASoft32.png")));
      myIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("EVASoft32.png")));
    } else if (this.formatService.isVetFormat()) {
      registerFrame.setIconImage(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("ViewAll Icon.png")));
      myIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("ViewAll Icon.png")));
    }

    try {
      // CDCODE holds the encrypted serial text as normalised by reportNumberGenerator, so a stored
      // serial can refill the field below.
      String serialNumber = propertiesService.getProperty(this, "CDCODE");
      // isSoftwareValid can create the trial files on a first run and query the patient count, so
      // opening the form has those side effects.
      softwareCondition = isSoftwareValid();
      // A case-insensitive compare, so it matches the "Pass" that isSoftwareValid returns.
      if (softwareCondition.equalsIgnoreCase("pass")) {
        registerFrame.softwareValidLabel.setText(myBundle
            .getString("license.module.already.registered"));
      }

      else if (serialNumber != null) {
        // Restores the earlier serial into the field. startUp is set so that the next activation
        // calculation uses the stored SNO serial and the hard drive instead of re-reading the
        // field.
        serialNumber = stringEncrypter.decrypt(serialNumber);
        if (!serialNumber.equals("")) {
          registerFrame.cdSerialNumberText.setText(serialNumber);
          registerFrame.softwareValidLabel.setText(myBundle
              .getString("license.module.already.registered"));
        }
        startUp = true;

      }

      else {
        registerFrame.softwareValidLabel.setText("");
      }
    } catch (OrmException e) {
      // An OrmException from the patient count is only logged, and the rest of the form is still
      // built and shown.
      Logger.getLogger(LicenseModule.class.getName()).log(Level.SEVERE, null,
          e);
    }
    registerFrame.jLabel1
        .setText(myBundle.getString("license.menupath.text"));
    registerFrame.cdSerialNumberLabel.setText(myBundle
        .getString("cdSerialNumber.label.name"));
    registerFrame.reportNumberLabel.setText(myBundle
        .getString("challengeCode.label.name"));
    registerFrame.activationCodeLabel.setText(myBundle
        .getString("activationCode.label.name"));
    registerFrame.generateReportNumberButton.setText(myBundle
        .getString("generateChallengeCode.button.name"));
    registerFrame.checkActivationCodeButton.setText(myBundle
        .getString("register.button.name"));
    registerFrame.launchWebsiteButton.setText(myBundle
        .getString("gotoWebsite.button.name"));
    registerFrame.closeButton.setText(myBundle
        .getString("close.button.name"));
    registerFrame.printButton.setText(myBundle
        .getString("print.button.name"));
    registerFrame.step1Label.setText(myBundle
        .getString("step1.label.text"));
    registerFrame.step2Label.setText(myBundle
        .getString("step2.label.text"));
    registerFrame.step3Label.setText(myBundle
        .getString("step3.label.text"));

    registerFrame.step1MessageLabel.setText(myBundle
        .getString("step1.label.usermessage"));
    registerFrame.step2MessageLabel.setText(myBundle
        .getString("step2.label.usermessage"));
    registerFrame.step3MessageLabel.setText(myBundle
        .getString("step3.label.usermessage"));

    // reportNumberGenerator fills the challenge field itself. Any status other than Pass, such as
    // BLANK_SNO for a serial under 16 characters, is turned into a bundle message by
    // decodeStatusMessage.
    registerFrame.generateReportNumberButton
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            try {
              reportStatus = reportNumberGenerator();
              if (!reportStatus.equals("Pass")) {
                JOptionPane.showMessageDialog(registerFrame,
                    decodeStatusMessage(reportStatus));
              }
            } catch (com.renreria.lisa.core.ApplicationException e) {
              com.renreria.lisa.core.Application.getInstance()
                  .requestApplicationShutdown(e);
            }
          }
        });

    registerFrame.closeButton
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            try {
              try {
                closeLicenseWindow();
              } catch (OrmException e) {
                ormService.handleOrmException(e);
              }
            } catch (com.renreria.lisa.core.ApplicationException e) {
              com.renreria.lisa.core.Application.getInstance()
                  .requestApplicationShutdown(e);
            }
          }
        });

    // Both print failures are logged and nothing is shown to the user.
    registerFrame.printButton
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            try {

              printLicenseWindow();
            } catch (java.awt.AWTException awtExp) {
              bug.logMessage(this, "AWT exception printing the license module.");
            } catch (PrinterException printExp) {
              bug.logMessage(this, "Error Printing License module.");
            }

          }
        });

    // Dealer codes skip the length rule. Any other code must be at least 16 characters, so a
    // 15-character entry gets the enter-code message without verification. A passing code shows
    // the success text and closes the form.
    registerFrame.checkActivationCodeButton
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            try {

              if (registerFrame.activationCodeText.getText()
                  .equalsIgnoreCase(DEALER_CODE)
                  || registerFrame.activationCodeText.getText()
                      .equalsIgnoreCase(DEALER_CODE_2)) {

                if (activationCodeVerify().equals("Pass")) {
                  JOptionPane.showMessageDialog(registerFrame,
                      myBundle.getString("regPass.user.message"));
                  try {
                    closeLicenseWindow();
                  } catch (OrmException ex) {
                    ormService.handleOrmException(ex);
                  }
                }

              }

              else if (registerFrame.activationCodeText.getText().length() < 16) {
                JOptionPane.showMessageDialog(registerFrame,
                    myBundle.getString("enterActivationCode.user.message"));
              } else {
                String registerStatus = activationCodeVerify();
                if (registerStatus.equals("Pass")) {
                  JOptionPane.showMessageDialog(registerFrame,
                      myBundle.getString("regPass.user.message"));
                  try {
                    closeLicenseWindow();
                  } catch (OrmException ex) {
                    ormService.handleOrmException(ex);
                  }
                } else {
                  JOptionPane.showMessageDialog(registerFrame,
                      decodeStatusMessage(registerStatus));
                }
              }

            } catch (com.renreria.lisa.core.ApplicationException e) {
              com.renreria.lisa.core.Application.getInstance()
                  .requestApplicationShutdown(e);
            }
          }
        });

    // Builds base + "?Serial_No=" + serial + "&Chal_Code=" + code. The challenge code is a double,
    // so it appears in a form such as 304050.0.
    registerFrame.launchWebsiteButton
        .addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
            try {
              String serialNumberString = "?" + "Serial_No" + "="
                  + serialNumberEntered;
              String challengeNumbString = "&" + "Chal_Code" + "="
                  + challengeCode;
              String urlString = licenseRegistrationUrl + serialNumberString
                  + challengeNumbString;
              boolean result = browserService.showUrl(urlString);

              if (!result) {
                String main = myBundle
                    .getString("errorLaunchDefaultBrowser.user.message");
                String sub = myBundle.getString("manualLoad.user.message")
                    + licenseRegistrationUrl;

                // When the browser cannot be launched, the message holds only the base address,
                // without the query string.
                JOptionPane.showMessageDialog(null, "<html>" + main + "<br/>"
                    + sub + "</html>");
              }
            } catch (com.renreria.lisa.core.ApplicationException e) {
              com.renreria.lisa.core.Application.getInstance()
                  .requestApplicationShutdown(e);
            }
          }
        });

    // Pressing Enter in the serial field runs the same generation and error handling as the
    // generate button.
    registerFrame.cdSerialNumberText.addKeyListener(new KeyListener() {

      public void keyPressed(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.VK_ENTER) {

          try {
            reportStatus = reportNumberGenerator();
            if (!reportStatus.equals("Pass")) {
              JOptionPane.showMessageDialog(registerFrame,
                  decodeStatusMessage(reportStatus));
            }
          } catch (com.renreria.lisa.core.ApplicationException e) {
            com.renreria.lisa.core.Application.getInstance()
                .requestApplicationShutdown(e);
          }

        }
      }

      public void keyReleased(KeyEvent e) {

      }

      public void keyTyped(KeyEvent e) {

      }

    });

    // Pressing Enter in the activation field applies the same dealer, length and verification
    // rules as the register button.
    registerFrame.activationCodeText.addKeyListener(new KeyListener() {

      public void keyPressed(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
          try {

            if (registerFrame.activationCodeText.getText()
                .equalsIgnoreCase(DEALER_CODE)
                || registerFrame.activationCodeText.getText()
                    .equalsIgnoreCase(DEALER_CODE_2)) {

              if (activationCodeVerify().equals("Pass")) {
                JOptionPane.showMessageDialog(registerFrame,
                    myBundle.getString("regPass.user.message"));
                try {
                  closeLicenseWindow();
                } catch (OrmException e) {
                  ormService.handleOrmException(e);
                }
              }

            }

            else if (registerFrame.activationCodeText.getText().length() < 16) {
              JOptionPane.showMessageDialog(registerFrame,
                  myBundle.getString("enterActivationCode.user.message"));
            } else {
              String registerStatus = activationCodeVerify();
              if (registerStatus.equals("Pass")) {
                JOptionPane.showMessageDialog(registerFrame,
                    myBundle.getString("regPass.user.message"));
                try {
                  closeLicenseWindow();
                } catch (OrmException e) {
                  ormService.handleOrmException(e);
                }
              } else {
                JOptionPane.showMessageDialog(registerFrame,
                    decodeStatusMessage(registerStatus));
              }
            }

          } catch (com.renreria.lisa.core.ApplicationException e) {
            com.renreria.lisa.core.Application.getInstance()
                .requestApplicationShutdown(e);
          }
        }
      }

      public void keyReleased(KeyEvent e) {

      }

      public void keyTyped(KeyEvent e) {

      }

    });

    // Cut trims the selected text into cutString and then clears the whole field, not only the
    // selection.
    if (serialPopupMenu == null) {
      serialPopupMenu = new JPopupMenu("PopupMenu");

      JMenuItem cutItem = new JMenuItem();
      cutItem.setText(myBundle.getString("cut.menu.text"));

      cutItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Getting text into the cutString variable
          cutString = registerFrame.cdSerialNumberText.getSelectedText()
              .trim();

          // Removing the text from the TextField
          registerFrame.cdSerialNumberText.setText("");

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          // The Transferable returns the shared cutString at the moment a paste asks for it, so a
          // later cut from any of the three menus changes what this clipboard entry delivers.
          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              // Compared by identity with the stringFlavor constant, so only that exact instance
              // is accepted and an equal DataFlavor object is rejected.
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return cutString;
            }
          };

          try {
            // No clipboard owner is passed, so no callback follows when another program replaces
            // the contents.
            systemClipboard.setContents(transferContents, null);
          } catch (Exception e1) {
            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      serialPopupMenu.add(cutItem);

      JMenuItem copyItem = new JMenuItem();
      copyItem.setText(myBundle.getString("copy.menu.text"));

      copyItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Getting text into the copyString variable
          copyString = registerFrame.cdSerialNumberText.getSelectedText()
              .trim();

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return copyString;
            }
          };

          try {
            systemClipboard.setContents(transferContents, null);
          }

          catch (Exception e1) {
            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      serialPopupMenu.add(copyItem);

      JMenuItem pasteItem = new JMenuItem();
      pasteItem.setText(myBundle.getString("paste.menu.text"));

      pasteItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          try {
            // Put the clipboard text into the TextField
            String retrievedText = (String) systemClipboard
                .getData(DataFlavor.stringFlavor);
            retrievedText = retrievedText.trim();
            registerFrame.cdSerialNumberText.setText(retrievedText);
          } catch (Exception e1) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      serialPopupMenu.add(pasteItem);
    }

    // A right click opens the shared serial popup over the field. A new listener is attached for
    // each new frame.
    registerFrame.cdSerialNumberText.addMouseListener(new MouseListener() {

      public void mouseClicked(MouseEvent event) {

        if (SwingUtilities.isRightMouseButton(event)) {
          serialPopupMenu.show(registerFrame.cdSerialNumberText,
              registerFrame.cdSerialNumberText.getCaretPosition(),
              registerFrame.cdSerialNumberText.getCaretPosition());
        }

      }

      public void mouseEntered(MouseEvent e) {

      }

      public void mouseExited(MouseEvent e) {

      }

      public void mousePressed(MouseEvent e) {

      }

      public void mouseReleased(MouseEvent e) {

      }

    });

    // Same cut, copy and paste behaviour as the serial menu, applied to the challenge field.
    if (challengePopupMenu == null) {
      challengePopupMenu = new JPopupMenu("PopupMenu");

      JMenuItem cutItem = new JMenuItem();
      cutItem.setText(myBundle.getString("cut.menu.text"));

      cutItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent event) {

          // Getting text into the cutString variable
          cutString = registerFrame.reportNumberText.getSelectedText()
              .trim();

          // Removing the text from the TextField
          registerFrame.reportNumberText.setText("");

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return cutString;
            }
          };

          try {
            systemClipboard.setContents(transferContents, null);
          } catch (Exception e) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      challengePopupMenu.add(cutItem);

      JMenuItem copyItem = new JMenuItem();
      copyItem.setText(myBundle.getString("copy.menu.text"));

      copyItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Getting text into the copyString variable
          copyString = registerFrame.reportNumberText.getSelectedText()
              .trim();

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return copyString;
            }
          };

          try {
            systemClipboard.setContents(transferContents, null);
          }

          catch (Exception e1) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      challengePopupMenu.add(copyItem);

      JMenuItem pasteItem = new JMenuItem();
      pasteItem.setText(myBundle.getString("paste.menu.text"));

      pasteItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent event) {
          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          try {
            // Put the clipboard text into the TextField
            String retrievedText = (String) systemClipboard
                .getData(DataFlavor.stringFlavor);
            retrievedText = retrievedText.trim();
            registerFrame.reportNumberText.setText(retrievedText);
          } catch (Exception e) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      challengePopupMenu.add(pasteItem);
    }

    registerFrame.reportNumberText.addMouseListener(new MouseListener() {

      public void mouseClicked(MouseEvent event) {
        if (SwingUtilities.isRightMouseButton(event)) {

          challengePopupMenu.show(registerFrame.reportNumberText,
              registerFrame.reportNumberText.getCaretPosition(),
              registerFrame.reportNumberText.getCaretPosition());
        }

      }

      public void mouseEntered(MouseEvent e) {

      }

      public void mouseExited(MouseEvent e) {

      }

      public void mousePressed(MouseEvent e) {

      }

      public void mouseReleased(MouseEvent e) {

      }

    });

    // Same cut, copy and paste behaviour again, applied to the activation field.
    if (activatePopupMenu == null) {
      activatePopupMenu = new JPopupMenu("PopupMenu");

      JMenuItem cutItem = new JMenuItem();
      cutItem.setText(myBundle.getString("cut.menu.text"));

      cutItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Getting text into the cutString variable
          cutString = registerFrame.activationCodeText.getSelectedText().trim();

          // Removing the text from the TextField
          registerFrame.activationCodeText.setText("");

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return cutString;
            }
          };

          try {
            systemClipboard.setContents(transferContents, null);
          } catch (Exception e1) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      activatePopupMenu.add(cutItem);

      JMenuItem copyItem = new JMenuItem();
      copyItem.setText(myBundle.getString("copy.menu.text"));

      copyItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {

          // Getting text into the copyString variable
          copyString = registerFrame.activationCodeText.getSelectedText()
              .trim();

          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          Transferable transferContents = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] { DataFlavor.stringFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
              if (flavor == DataFlavor.stringFlavor) {
                return true;
              }
              return false;
            }

            public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
              if (flavor != DataFlavor.stringFlavor) {
                throw new UnsupportedFlavorException(flavor);
              }
              return copyString;
            }
          };

          try {
            systemClipboard.setContents(transferContents, null);
          }

          catch (Exception e1) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      activatePopupMenu.add(copyItem);

      JMenuItem pasteItem = new JMenuItem();
      pasteItem.setText(myBundle.getString("paste.menu.text"));

      pasteItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          Clipboard systemClipboard = Toolkit.getDefaultToolkit()
              .getSystemClipboard();

          try {
            // Put the clipboard text into the TextField
            String retrievedText = (String) systemClipboard
                .getData(DataFlavor.stringFlavor);
            retrievedText = retrievedText.trim();
            registerFrame.activationCodeText.setText(retrievedText);
          } catch (Exception e1) {

            JOptionPane.showMessageDialog(Application.getJFrame(),
                "Unable to transfer to clipboard");
          }
        }
      });
      activatePopupMenu.add(pasteItem);
    }

    registerFrame.activationCodeText.addMouseListener(new MouseListener() {

      public void mouseClicked(MouseEvent event) {
        if (SwingUtilities.isRightMouseButton(event)) {

          activatePopupMenu.show(registerFrame.activationCodeText,
              registerFrame.activationCodeText.getCaretPosition(),
              registerFrame.activationCodeText.getCaretPosition());
        }

      }

      public void mouseEntered(MouseEvent e) {

      }

      public void mouseExited(MouseEvent e) {

      }

      public void mousePressed(MouseEvent e) {

      }

      public void mouseReleased(MouseEvent e) {

      }

    });

    registerFrame.addWindowListener(new WindowListener() {

      public void windowActivated(WindowEvent arg0) {

      }

      // With DISPOSE_ON_CLOSE, closing from the title bar disposes the frame and fires this
      // method, so registerFrame returns to null just as it does through closeLicenseWindow.
      public void windowClosed(WindowEvent arg0) {
        registerFrame = null;
      }

      public void windowClosing(WindowEvent arg0) {

      }

      public void windowDeactivated(WindowEvent arg0) {

      }

      public void windowDeiconified(WindowEvent arg0) {

      }

      public void windowIconified(WindowEvent arg0) {

      }

      public void windowOpened(WindowEvent arg0) {

      }

    });

    // Centred on screen, fixed size and packed before being shown, so the layout is computed from
    // the localised label texts set above.
    registerFrame.setLocationRelativeTo(null);
    registerFrame.setTitle(myBundle.getString("license.menupath.text"));
    registerFrame.setResizable(false);

    registerFrame
        .setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    registerFrame.pack();
    registerFrame.validate();
    registerFrame.repaint();
    registerFrame.setVisible(true);

  }

  /**
   * Method to Generate the Challenge Code using the Hard Drive and CD Serial
   * Numbers.
   *
   * @throws ApplicationException
   * @return String code indicating the error status.
   */
  private String reportNumberGenerator() throws ApplicationException {

    // Normalise the entered serial number and check whether it is a
    // dealer code.
    String cdNumber = registerFrame.cdSerialNumberText.getText().trim()
        .toUpperCase();
    // Normalisation example: " v-ab12-cd34 " becomes "V-AB12-CD34" after trim and upper case,
    // "AB12-CD34" after the first prefix is removed, and "AB12CD34" after the dashes are removed.
    // At most one of V- or E- is stripped.
    if (cdNumber.startsWith("V-")) {
      cdNumber = cdNumber.replaceFirst("V-", "");
    } else if (cdNumber.startsWith("E-")) {
      cdNumber = cdNumber.replaceFirst("E-", "");
    }
    if (cdNumber.contains("-")) {
      cdNumber = cdNumber.replace("-", "");
    }

    // Dealer codes get the fixed challenge text 1234.0 and Pass. Nothing is stored, and
    // serialNumberEntered is left unchanged.
    if ((cdNumber.equalsIgnoreCase(DEALER_CODE))
        || (cdNumber.equalsIgnoreCase(DEALER_CODE_2))) {
      registerFrame.reportNumberText.setText("1234.0");
      registerFrame.repaint();
      return "Pass";
    }

    else {
      // Serial Number from the CD.
      serialNumberEntered = cdNumber;

      // Serials shorter than 16 characters after normalisation are reported as blank.
      if (!(cdNumber.length() >= 16)) {

        return "BLANK_SNO";
      }

      try {
        // The serial must decrypt to numeric text. Decryption returning null gives INVALID_SNO,
        // and non-numeric plaintext leaves cdSerialNumber at 0.0.
        StringEncrypter stringEncrypter = new StringEncrypter(
            "ENCRYPTION_PASSPHRASE");
        String plainCDStr = stringEncrypter.decrypt(cdNumber);

        if (plainCDStr == null) {
          return "INVALID_SNO";
        }

        cdSerialNumber = Double.parseDouble(plainCDStr);
      } catch (NumberFormatException e) {
        cdSerialNumber = 0.0;
      }

      if (!(cdSerialNumber == 0.0)) {

        // The double overload stores the numeric serial under SNO, which
        // calculateChallengeCodeOutSide later reads at startup.
        setSerialNumber(cdSerialNumber);
      }

      else {
        // On a zero serial this only warns. Execution still goes on to store CDCODE and try the
        // challenge calculation, which then yields 0.0 and GEN_CC_ERR.
        JOptionPane.showMessageDialog(Application.getInstance(),
            myBundle.getString("errSerialNumber.user.message"));
      }

    }

    // The String overload stores the normalised text under CDCODE so the next form can refill the
    // serial field.
    setSerialNumber(cdNumber); // Write it to the properties
    // The calculation re-reads and re-decrypts the serial field on its own and combines it with
    // the hard drive number. It returns 0.0 on any failure.
    Double returnChallengeCode = calculateChallengeCode();

    challengeCode = returnChallengeCode;
    if (!(returnChallengeCode == 0.0)) {
      // Double.toString gives text such as 304050.0, which is put in the challenge field and must
      // be passed on unchanged to whoever issues the activation code.
      String challengeCodeStr = Double.toString(returnChallengeCode);

      if (!challengeCodeStr.equals("")) {

        // Set the Challenge Code Text Box String
        registerFrame.reportNumberText.setText(challengeCodeStr);
        registerFrame.repaint();

        return "Pass";

      }

    } else { // Error !
      bug.logMessage(this, "returnChallengeCode=0" + returnChallengeCode);
      return "GEN_CC_ERR";
    }

    return "GEN_CC_ERR";
  }

  /**
   * Function to get the Hard Drive Serial Number. This function uses Windows
   * based System commands.
   *
   * @return String indicating the Hard Drive Serial Number is returned.
   */
  public String getHardDriveSerialNumber(String drvName)
      throws ApplicationException {
    String hardDrvSerialNo = null;
    bug.logMessage(this, "Entered getHardDriveSerialNumber- Checking for Drive"
        + drvName);
    try {
      // Writes a temporary VBScript that asks the scripting FileSystemObject for the named drive's
      // SerialNumber, then runs it with cscript. Where cscript is unavailable, exec throws and the
      // fallback below is used.
      String filename = "tmp";
      String extension = ".vbs";
      final File tempScriptFile = File.createTempFile(filename, extension);
      tempScriptFile.deleteOnExit();
      Writer out = new BufferedWriter(new FileWriter(tempScriptFile));

      // drvName goes into the script as the drive key, for example the first root returned by
      // File.listRoots(), such as C:\ on Windows.
      out.write("Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\nSet colDrives = objFSO.Drives\nSet objDrive = colDrives.item(\""
          + drvName
          + "\")\n"
          + "Wscript.Echo objDrive.SerialNumber");
      out.close();

      final Process p = Runtime.getRuntime().exec(
          "cscript //NoLogo " + tempScriptFile.getPath());

      final BufferedReader input = new BufferedReader(
          new InputStreamReader(p.getInputStream()));

      String line = null;

      // Every output line is joined with no separator, so the normal result is the single echoed
      // line.
      while ((line = input.readLine()) != null) {

        if (hardDrvSerialNo == null) {
          hardDrvSerialNo = line;
          bug.logMessage(this,
              "getHardDriveSerialNumber(): FirstTime");
        } else {
          hardDrvSerialNo = hardDrvSerialNo + line;
        }

      }
      input.close();
    }

    catch (Exception e) {
      // Any failure while writing the script, running it or reading its output switches to the
      // stored fallback value from hardDriveReadFail.
      hardDrvSerialNo = hardDriveReadFail();
      bug
          .logMessage(this,
          "getHardDriveSerialNumber: Exception Caught-"
          + hardDrvSerialNo);
    }

    // The script ran but printed nothing, so the fallback is used here too.
    if (hardDrvSerialNo == null) {
      bug.logMessage(this,
          "hardDriveSerialNumberStr is null, calling hardDriveReadFail"
          + hardDrvSerialNo);
      hardDrvSerialNo = hardDriveReadFail();
      bug
          .logMessage(this,
          "hardDriveSerialNumberStr value after calling hardDriveReadFail"
          + hardDrvSerialNo);

    }

    // Output containing the text Error, blank output and a literal 0 are all replaced by the fixed
    // default number. Every one of these cases still yields a number that calculateChallengeCode
    // can parse.
    if (hardDrvSerialNo.contains("Error")) {
      bug.logMessage(this,
          "Did not obtain valid Harddrive number. Using Default number.");
      hardDrvSerialNo = "1020304050";
      return hardDrvSerialNo;
    } else {
      if (((hardDrvSerialNo.trim().length() < 1)) || hardDrvSerialNo.equals("0")) {
        bug.logMessage(this,
            "Did not obtain valid Harddrive number. Using Default number.");
        hardDrvSerialNo = "1020304050";
        return hardDrvSerialNo;
      }
    }

    bug.logMessage(this, "Got the HDD Serial number: " + hardDrvSerialNo);
    // Trimmed only on the success path, since the fixed default has no surrounding spaces.
    hardDrvSerialNo = hardDrvSerialNo.trim();

    return hardDrvSerialNo;
  }

  /**
   * Function Called by getHardDriveSerialNumber when there is a failure in
   * reading the Hard Drive Serial Number. Returns the stored fallback value;
   * on first use this is the current time in milliseconds since January 1,
   * 1970, which is then stored encrypted in the properties.
   *
   * @return String indicating Time in milliseconds
   */
  private String hardDriveReadFail() throws ApplicationException {
    String hardDrivePropFailTime = null, encryptHardDrivePropFailTime = null;

    long hardDrivePropFailTimeLong = 0;
    bug.logMessage(this, "Entered -hardDriveReadFail");
    // HNO holds the encrypted fallback. The first failure stores the current epoch milliseconds,
    // and later failures return that same value, so the challenge code stays stable across runs on
    // a machine whose drive cannot be read.
    encryptHardDrivePropFailTime = propertiesService.getProperty(this,
        "HNO");

    if (encryptHardDrivePropFailTime == null) {

      Date date2 = new Date();
      hardDrivePropFailTimeLong = date2.getTime();
      hardDrivePropFailTime = Long.toString(hardDrivePropFailTimeLong);
      encryptHardDrivePropFailTime = stringEncrypter
          .encrypt(hardDrivePropFailTime);
      propertiesService.setProperty(this, "HNO",
          encryptHardDrivePropFailTime);

      bug.logMessage(this, "hardDriveReadFail:First Time"
          + hardDrivePropFailTime);
    } else {
      hardDrivePropFailTime = stringEncrypter
          .decrypt(encryptHardDrivePropFailTime);
      bug.logMessage(this, "hardDriveReadFail:decrypt"
          + hardDrivePropFailTime);
    }
    bug.logMessage(this, "hardDriveReadFail:Exit" + hardDrivePropFailTime);
    return hardDrivePropFailTime;

  }

  /**
   * Function to calculate the Challenge Code from the stored Serial Number
   * and the Hard Drive Serial Number: Challenge Code = Hard Drive Number % CD
   * Serial Number.
   */

  public double calculateChallengeCodeOutSide() throws ApplicationException {

    File modulesFile = new File("modules.txt");
    // Uses the first filesystem root as the drive to query, matching calculateChallengeCode so
    // that both paths produce the same hardware number.
    String root = (File.listRoots()[0].toString());

    // Serial Number from the properties
    cdSerialNumber = this.getSerialNumber();

    // A missing or unreadable SNO property yields 0.0, which is returned at once without reaching
    // the drive query.
    if (cdSerialNumber == 0.0) {
      bug.logMessage(this, "Error extracting the Serial number from file");
      return 0.0;
    }

    // Obtaining the HardDriveSerialNumber
    try {

      // Parsing can fail on non-numeric drive output. That case is logged and becomes 0.0, which
      // skips the modulo step below.
      hardwareSerialNumber = Double.parseDouble(getHardDriveSerialNumber(root).trim());
    } catch (NumberFormatException e) {
      bug.logMessage(this,
          "calculateChallengeCodeOutSide: hardwareSerialNumber getHardDriveSerialNumber() Failed"
          + hardwareSerialNumber);
      hardwareSerialNumber = 0.0;
    }

    // Calculate the Challenge Code only if neither number is zero.
    if ((!(hardwareSerialNumber == 0.0)) && (!(cdSerialNumber == 0.0)))
    {
      // Worked example: a hardware number of 1020304050 and a serial of 1000000.0 give 304050.0.
      // If either input is zero, the earlier challengeCode value is returned unchanged.
      challengeCode = (hardwareSerialNumber % cdSerialNumber);

    }
    bug.logMessage(this, "calculateChallengeCodeOutSide: challengeCode"
        + challengeCode);
    return challengeCode;
  }

  /**
   * Function to calculate the Challenge Code from the Serial Number entered in
   * the form and the Hard Drive Serial Number: Challenge Code = Hard Drive
   * Number % CD Serial Number.
   */
  public double calculateChallengeCode() throws ApplicationException {

    File modulesFile = null;
    String root = null;
    String cdSerialNumberTmpStr = null;
    modulesFile = new File("modules.txt");
    root = (File.listRoots()[0].toString());
    StringEncrypter stringEncrypter = new StringEncrypter("ENCRYPTION_PASSPHRASE");
    // Reads the serial straight from the open form, so registerFrame must not be null on this
    // path.
    cdSerialNumberTmpStr = registerFrame.cdSerialNumberText.getText().trim()
        .toUpperCase();

    if (cdSerialNumberTmpStr.startsWith("V-")) {
      cdSerialNumberTmpStr = cdSerialNumberTmpStr.replace("V-", "");
    }

    if (cdSerialNumberTmpStr.startsWith("E-")) {
      cdSerialNumberTmpStr = cdSerialNumberTmpStr.replace("E-", "");
    }

    if (cdSerialNumberTmpStr.contains("-")) {
      cdSerialNumberTmpStr = cdSerialNumberTmpStr.replace("-", "");
    }
    String plainCDStr = cdSerialNumberTmpStr;
    plainCDStr = stringEncrypter.decrypt(plainCDStr);

    // The decrypted serial must be numeric text. A null or non-numeric result returns 0.0 without
    // touching challengeCode.
    if (plainCDStr == null) {
      return 0.0;
    }
    try {
      cdSerialNumber = Double.parseDouble(plainCDStr);
    } catch (NumberFormatException e) {
      bug.logMessage(this, "Error in converting the Serial Number String"
          + " to Double");
      return 0.0;
    }

    // The hardware number comes from the same drive query as the startup path, including its fixed
    // default and HNO fallback.
    String hardDriveSerialNumberStr = getHardDriveSerialNumber(root).trim();

    if (hardDriveSerialNumberStr.equals("")) {
      return 0.0;
    }

    try {
      hardwareSerialNumber = Double.parseDouble(hardDriveSerialNumberStr);
    } catch (NumberFormatException e) {
      bug.logMessage(this,
          "Error in converting the HardDrive Number String to Double"
          + hardDriveSerialNumberStr);
      return 0.0;
    }

    // Calculate the Challenge Code only if neither number is zero.
    if ((!(cdSerialNumber == 0.0)) && (!(hardwareSerialNumber == 0.0)))
    {
      // Same formula as calculateChallengeCodeOutSide. Because the form path and the stored path
      // should give the same value, the activation code the user entered stays valid at later
      // logins.
      challengeCode = (hardwareSerialNumber % cdSerialNumber);

    }

    return challengeCode;
  }

  /**
   * Function invoked when the user clicks the close Button, closes down the GUI
   */
  public void closeLicenseWindow() throws ApplicationException, OrmException {
    // Hides and disposes the window, then drops the reference. Calling this with no open form
    // throws a NullPointerException.
    registerFrame.setVisible(false);
    registerFrame.dispose();
    registerFrame = null;
  }

  /**
   * Function to get the CD Serial Number from the properties.
   *
   * @return Double that is the CD Serial Number.
   */
  public double getSerialNumber() throws ApplicationException {
    Double serialNumber = null;

    // SNO is written by setSerialNumber(double), so it decrypts to text such as 12345.0. A missing
    // value or an unparseable one gives 0.0.
    String strCdPropertyCode = propertiesService.getProperty(this, "SNO");

    serialNumber = Double.valueOf(0.0);

    if (strCdPropertyCode == null) {

      serialNumber = 0.0;

      bug
          .logMessage(this,
          "No serial value obtained- Setting SerialNumber =0.0");
    } else {
      try {
        String myTText = stringEncrypter.decrypt(strCdPropertyCode);
        serialNumber = Double.parseDouble(myTText);
        bug.logMessage(this,
            "getSerialNumber(): Extracted Serial Number" + myTText);
      } catch (NumberFormatException e) {

        bug.logMessage(this,
            "Error in converting SerialNumbeString to SerialNumberDouble");
        return 0.0;
      }
    }
    return serialNumber;
  }

  /**
   * Function to set the Serial Number in the properties.
   *
   * @param inSerialNumber,
   *            the serial number to be stored.
   */
  public void setSerialNumber(double inSerialNumber)
      throws ApplicationException {
    // Overload chosen by argument type: the double form stores Double.toString text under SNO,
    // while the String form below stores raw text under CDCODE.
    String valueStr = Double.toString(inSerialNumber);

    String encrypedTText = stringEncrypter.encrypt(valueStr);

    propertiesService.setProperty(this, "SNO", encrypedTText);
  }

  /**
   * Function to set the CD Serial Number in the properties.
   *
   * @param inSerialNumber
   *            the serial number to be stored.
   */
  public void setSerialNumber(String inSerialNumber)
      throws ApplicationException {
    String valueStr = inSerialNumber;

    String encrypedTText = stringEncrypter.encrypt(valueStr);

    propertiesService.setProperty(this, "CDCODE", encrypedTText);
  }

  /**
   * Function to set the Challenge Code to the properties.
   *
   * @param challengeCode,
   *            the challenge code to be stored.
   */
  public void setChallengeCode(double challengeCode)
      throws ApplicationException {
    // Stores the challenge code under CC in the same encrypted text form that getChallengeCode
    // reads back.
    String valueStr = Double.toString(challengeCode);

    String encrypedTText = stringEncrypter.encrypt(valueStr);

    propertiesService.setProperty(this, "CC", encrypedTText);
  }

  /**
   * Function to get the Challenge Code from the Properties.
   *
   * @return double nmber indicating the Challenge Code.
   */
  public double getChallengeCode() {

    // Reading CC also overwrites the challengeCode field. Missing or non-numeric values give 0.0.
    String strCCProperty = propertiesService.getProperty(this, "CC");

    if (strCCProperty == null) {
      challengeCode = 0.0;
    } else {
      try {

        String myTText = stringEncrypter.decrypt(strCCProperty);

        challengeCode = Double.parseDouble(myTText);

      } catch (NumberFormatException e) {

        bug.logMessage(this,
            "Error in converting ChallengeCodeString to ChallengeCode double");
        return 0.0;
      }
    }
    return challengeCode;
  }

  /**
   * This Function either uses the Text Fields in the GUI or the stored Serial
   * Number to calculate the Activation Code
   *
   * @return String indicating the Activation Code.
   */
  public String calculateActivationCode() throws ApplicationException {
    String activationCodeStr;
    Double c;
    c = Double.valueOf(0.0);

    // The stored path runs at login, when startUp is true, or whenever no form is open. Otherwise
    // the form's serial field is used. Either way startUp ends up false if the stored path ran.
    if ((startUp == true) || (registerFrame == null)) {
      c = calculateChallengeCodeOutSide();// used during startUpCheck
      startUp = false;
    } else {
      c = calculateChallengeCode();
    }

    // A zero challenge code gives null, which activationCodeVerify turns into an empty string and
    // isRegistered treats as not registered.
    if (c == 0.0) {
      return null;
    }

    // The activation code is the encryption of the challenge code's text. For a challenge of
    // 304050.0 it is the encrypted form of "304050.0", so the same serial and drive always give
    // the same code.
    activationCodeStr = stringEncrypter.encrypt(Double.toString(c));
    activationCode = activationCodeStr;
    return activationCodeStr;
  }

  private void writeActivationCodeToFile(String value)
      throws ApplicationException {
    // Stores the accepted code under LCODE. isSalesMode and isRegistered read it back from there.
    propertiesService.setProperty(this, "LCODE", value);
  }

  /**
   * Function to verify the validity of the Activation Code, if valid, stores
   * it in the properties.
   *
   * @return String indicating the status of the registration.
   */
  public String activationCodeVerify() throws ApplicationException {
    File textFile = null;
    // Blank serial and blank challenge fields are rejected first, in that order, with BLANK_SNO or
    // BLANK_CC.
    if ((registerFrame.cdSerialNumberText.getText().trim()).equals("")) {
      return "BLANK_SNO";
    }

    if ((registerFrame.reportNumberText.getText().trim()).equals("")) {
      return "BLANK_CC";

    }

    if (!((registerFrame.activationCodeText.getText()).trim()).equals("")) {
      // The sales code and either dealer spelling are accepted without calculation. The dealer
      // case is stored as DEALER_CODE so that isSalesMode recognises it.
      if (registerFrame.activationCodeText.getText().trim().equalsIgnoreCase(
          SALES_ACTIVATION_CODE)) {
        writeActivationCodeToFile(SALES_ACTIVATION_CODE);
        return "Pass";
      }
      if (registerFrame.activationCodeText.getText().trim()
          .equalsIgnoreCase(DEALER_CODE)
          || registerFrame.activationCodeText.getText().equalsIgnoreCase(
          DEALER_CODE_2)) {
        writeActivationCodeToFile(DEALER_CODE);
        return "Pass";
      }

    }
    String activationCodeStr2 = "";
    if (textFile == null) {
      // If the form was opened with a stored CDCODE, startUp is true, so this calculation uses the
      // stored SNO serial rather than the field.
      activationCodeStr2 = calculateActivationCode();
      if (activationCodeStr2 == null) {
        activationCodeStr2 = "";
      }
    }

    // The comparison ignores case and surrounding spaces in the user's entry. On a match the
    // computed code itself is stored, not the typed text.
    if (activationCodeStr2.equalsIgnoreCase(registerFrame.activationCodeText
        .getText().trim())) {
      writeActivationCodeToFile(activationCodeStr2);
      return "Pass";
    } else {

      return "INVALID_AC";
    }
  }

  /**
   * Function to return the Software Status, either of the values of
   * Pass, Sales_Max, ThirtyPass (Valid Thirty Day Trial) or ThirtyExpired.
   *
   * @return String indicating the Software Status.
   */
  public String isSoftwareValid() throws ApplicationException, OrmException {
    String fullVersionModeStatus = "Fail";
    String thirtyDayTrialModeStatus = "Fail";
    String yearTrialModeStatus = "Fail";
    String fullVersionExpiredStatus = "Fail";

    // Heirarchial steps for Sales-Mode
    if (isSalesMode()) {
      int patientCount = tempCountPatientDatabase();

      if (patientCount < MAX_PATIENT_SALES) {
        return "Pass";
      }
      return "Sales_Max";
    } else {
      // Heirarchial steps for Evaluation Mode

      if (isThirtyTrialMode()) {
        thirtyDayTrialModeStatus = "ThirtyPass";
      }
      // Check if the trial period for a version has expired
      else {
        thirtyDayTrialModeStatus = "ThirtyExpired";
      }

      // Check if the current registration is for a full version.
      if (isFullVersionMode()) {
        // Example: with no LCODE, day 12 of the trial and no registration, the result is
        // ThirtyPass. On a registered host the result is Pass whatever the trial state.
        return "Pass";
      }

      else {
        fullVersionExpiredStatus = "NotRegistered";
      }

      if (fullVersionExpiredStatus.equals("NotRegistered")) {
        return thirtyDayTrialModeStatus;
      }

      return fullVersionExpiredStatus;
    }

  }

  /**
   * Function to return Sales Mode Status, true/false.
   *
   * @return boolean indicating whether the stored activation code is the
   *         sales or dealer code.
   */
  public boolean isSalesMode() {

    // Reloads LCODE into the activationCode field as a side effect. Only the sales code and the
    // stored dealer spelling count as sales mode.
    activationCode = propertiesService.getProperty(this, "LCODE");

    if (activationCode == null) {
      return false;
    }

    if (activationCode.equalsIgnoreCase(SALES_ACTIVATION_CODE)) {
      return true;
    } else if (activationCode.equalsIgnoreCase(DEALER_CODE)) {
      return true;
    }

    else {
      return false;
    }

  }

  /**
   * Function to return the number of whole days between the two dates.
   *
   * @return long number of days from d2 to d1.
   */
  public static long getDaysDiff(Date d1, Date d2) {
    long date1 = d1.getTime();
    long date2 = d2.getTime();

    // Each timestamp is cut down to whole UTC days before subtracting, so the result counts day
    // boundaries crossed. Two instants two seconds apart on either side of midnight UTC differ by
    // 1, while times 23 hours apart on the same UTC day give 0.
    long differenceInSeconds = ((date1 / 1000 / 60 / 60 / 24) - (date2 / 1000 / 60 / 60 / 24));
    return differenceInSeconds;
  }

  /**
   * Function to determine if the system is still within the trail period.
   *
   * @return boolean indicating the within trail period
   */
  public boolean isThirtyTrialMode() {
    String thirtydayTrialDateRead = null;

    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
    Date currentDate = null;
    Date expiryDate = null;

    String fileName = "winDriver";

    String content = null;
    String extension = ".ini";
    String modules = "modules/";
    File modulesFile = null;
    modulesFile = new File(modules);

    // The modules directory is created if missing. If it cannot be created, the trial counts as
    // over.
    if (!modulesFile.exists()) {

      if (!modulesFile.mkdir()) {
        return false;
      }
    }

    // Whether winDriver2.ini exists decides between reading the stored start date and treating
    // this as a first run that records today.
    File fullPathFile = new File(modules + fileName + "2" + extension);

    if (fullPathFile.exists()) {
      File root = File.listRoots()[0];
      String fullPathname = fullPathFile.getAbsolutePath();

      // Reads the first line of files 2, 4, 6 and 8 in that order and joins them back into one
      // encrypted string. Any missing file ends the trial check with false.
      for (int i = 1; i <= NUM_OF_FILES; i++) {
        thirtydayTrialDateRead = readFileJoinString((modules + fileName
            + (i * 2) + extension));

        if (thirtydayTrialDateRead == null) {
          return false;
        }
        if (content == null) {
          content = thirtydayTrialDateRead;
        } else {
          content += thirtydayTrialDateRead;
        }

      }

      try {
        if (content != null) {

          currentDate = new Date();

          // The joined text must decrypt to a date in MM/dd/yyyy form. The elapsed days are then
          // today minus that start date.
          expiryDate = formatter.parse(stringEncrypter.decrypt(content));

        }
      } catch (ParseException px) {
        px.printStackTrace();
      }
      long daysDiff = getDaysDiff(currentDate, expiryDate);

      // A value of exactly 30 still passes. Example: a start 10 days ago gives daysDiff 10,
      // returns true and sets remainingDays to 10.
      if (daysDiff > TRIAL_PERIOD) {
        return false;
      }

      this.remainingDays = daysDiff;

      return true;
    }
    else {

      // First run: store today's date, encrypted and split over the files
      SimpleDateFormat birthdayFormat = new SimpleDateFormat("MM/dd/yyyy");
      // First run: today's date is formatted, encrypted and split into four consecutive pieces of
      // length/4 characters each, one per file. A 24-character string, for example, gives four
      // 6-character pieces. remainingDays stays 0, so the message shows the full 30 days.
      String birthdayStrFormatted = birthdayFormat.format(new Date());
      String encryptedTrialDate = stringEncrypter
          .encrypt(birthdayStrFormatted);

      int startIndex = 0;
      int index = encryptedTrialDate.length();
      int num = index / NUM_OF_FILES;
      int end = num;

      for (int i = 1; i <= NUM_OF_FILES; i++) {

        // Any file that cannot be written makes the trial check fail.
        if (!createFile((modules + fileName + (i * 2) + extension),
            encryptedTrialDate.substring(startIndex, end))) {
          return false;
        }
        startIndex = end;
        end += num;
      }

      return true;
    }

  }

  /**
   * Function to read the thirty day trial files
   *
   * @return String holding the first line of the file, or null if it cannot
   *         be read.
   */
  public String readFileJoinString(String fileName) {
    // Returns only the first line. A missing file or a read error gives null, which
    // isThirtyTrialMode treats as an ended trial.
    BufferedReader in = null;

    try {
      in = new BufferedReader(new FileReader(fileName));
    } catch (java.io.FileNotFoundException f) {
      return null;
    }
    String fileValue = null;
    try {
      fileValue = in.readLine();
    }

    catch (java.io.IOException e) {
      return null;
    }
    return fileValue;
  }

  /**
   * Function to verify that the number of patients in the database is within
   * the sales mode limit
   *
   * @return boolean indicating if the patient count is within the limit
   */
  public boolean checkSalesPassCriteria(int patientCount) {
    // Returns true for counts up to and including MAX_PATIENT_SALES.
    if (patientCount > MAX_PATIENT_SALES) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Method to perform the start up check.
   */
  public void startupSoftwareLicenseCheck() {

    try {

      // Runs the full status check. This can create trial files, reads LCODE, and may work out the
      // activation code from the stored serial and the drive.
      String status = isSoftwareValid();

      // Show the trial frame unless the software is registered or in sales mode
      if (!status.equals("Pass") && !status.equals("Sales_Max")) {
        // The trial window appears for ThirtyPass, ThirtyExpired and NotRegistered, with the
        // decoded message, for example how many days remain.
        trialFrame = new LicenseTrialFrame();
        trialFrame.messageLabel.setText(decodeStatusMessage(status));
        trialFrame
            .registerButton.setText(myBundle
            .getString("license.register.now"));
        trialFrame.trialButton
            .setText(myBundle.getString("license.continue.trial"));
        trialFrame.registerButton
            .addActionListener(new java.awt.event.ActionListener() {
              public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                  // Register hides the trial window and opens the form, unless a form is already
                  // open, in which case the click does nothing.
                  if (registerFrame != null) {

                  } else {
                    trialFrame.setVisible(false);
                    trialFrame = null;
                    generateRegistrationForm();

                  }
                } catch (ApplicationException ex) {
                  com.renreria.lisa.core.Application.getInstance()
                      .requestApplicationShutdown(ex);

                }
              }
            });

        trialFrame.trialButton
            .addActionListener(new java.awt.event.ActionListener() {
              public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (trialFrame != null) {
                  trialFrame.setVisible(false);
                  trialFrame = null;
                }
              }
            });

        if (this.formatService.isDentalFormat()) {
          trialFrame.setIconImage(Toolkit.getDefaultToolkit()
              .createImage(
                  Application.class.getResource("EVASoft32.png")));
        } else if (this.formatService.isVetFormat()) {
          trialFrame.setIconImage(Toolkit.getDefaultToolkit()
              .createImage(
                  Application.class
                      .getResource("ViewAll Icon.png")));
        }

        trialFrame.setLocationRelativeTo(null);
        trialFrame.setTitle(myBundle.getString("license.menupath.text"));
        trialFrame.setResizable(false);
        trialFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        trialFrame.pack();
        trialFrame.validate();
        trialFrame.repaint();
        trialFrame.setVisible(true);
      }

      /*
       * If we are a client, compare our build number with the database host's
       */
      if (!mode.isDatabaseHost()) {
        List<Node> activeNodes = p2pService.getActiveNodes();
        Node host = null;
        for (Node node : activeNodes) {
          if (node.isDBHost()) {
            host = node;
            break;
          }
        }

        // If host is not null, then start up the connection to the remote
        // program
        if (host != null) {
          try {
            // Start a Node Dialog with the host
            NodeDialog dialog = p2pService.startNodeDialog(host, CHECK_BUILD_NUMBER);

            // If we did not get a Node Dialog then leave
            if (dialog == null) {
              bug.logMessage("LicenseRegistration", "Error during TCP messaging with Host: " + host);
            } else {

              // Ask the DB host for its build number
              dialog.getObjectSendStream().writeObject("");
              dialog.getObjectSendStream().flush();

              // Get back the DB host's build number
              ObjectInputStream receiveStream = dialog.getObjectReceiveStream();
              // The filter accepts only java.lang.String and rejects every other class, so the
              // reply is refused unless it is a plain string. It must be set before readObject.
              receiveStream.setObjectInputFilter(
                  ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
              String receivedString = ((String) receiveStream.readObject());

              // Equal revision strings end the check. Otherwise both are parsed as numbers: a host
              // at 120 against a local 118 asks the user to update this client, and the reverse
              // asks for a host update.
              if (receivedString.equals(AppVersion.highestRevision)) {
                return;
              }
              else {
                bug.logMessage("LicenseRegistration", "DB Host returned False");

                Long receivedRevision = Long.parseLong(receivedString);
                Long localRevision = Long.parseLong(AppVersion.highestRevision);
                if (receivedRevision > localRevision) {
                	JOptionPane.showMessageDialog(null,myBundle.getString("update.client.software.message"));
                } else if (localRevision > receivedRevision) {
                	JOptionPane.showMessageDialog(null,myBundle.getString("update.host.software.message"));
                }
                return;
              }
            }
          } catch (Exception e) {
            // Any failure in the exchange, including a revision that is not numeric, is only
            // logged, and the login carries on.
            bug.logMessage("LicenseRegistration", "Error creating Node Dialog with Host: " + host);
          }
        } else {
          bug.logMessage("LicenseRegistration", "Cannot find DB host");

        }
      } // end of if databasehost
    } // end of try
    catch (ApplicationException e) {
      // ApplicationException from the status check requests shutdown. OrmException is printed and
      // otherwise ignored.
      com.renreria.lisa.core.Application.getInstance().requestApplicationShutdown(
          e);
    } catch (OrmException e) {
      e.printStackTrace();
    }

  }

  /**
   * Function to convert the status String to user understandable information
   *
   * @return String indicating the user understandable message
   */
  public String decodeStatusMessage(String statusMessage) {
    // Maps each status code to its bundle message. Codes not listed here, including Pass, give
    // null.
    String message = null;
    if (statusMessage.equals("Sales_Max")) {
      message = myBundle.getString("salesModeLimit.user.message");
    } else if (statusMessage.equals("ThirtyExpired")) {
      message = myBundle.getString("validThirtyTrial.user.message");
    }

    else if (statusMessage.equals("NotRegistered")) {
      message = myBundle.getString("softwareNotRegistered.user.message");
    }

    else if (statusMessage.equals("INVALID_SNO")) {
      message = myBundle.getString("invalidSerialNumber.user.message");
    }

    else if (statusMessage.equals("BLANK_SNO")) {
      message = myBundle.getString("enterSerialNumber.user.message");
    }

    else if (statusMessage.equals("BLANK_AC")) {
      message = myBundle.getString("enterActivationCode.user.message");
    }

    else if (statusMessage.equals("ThirtyPass")) {
      // Shows TRIAL_PERIOD minus the elapsed days, so remainingDays must already have been set by
      // isThirtyTrialMode.
      message = myBundle.getString("thirtyDayTrialMode.user.message") + " "
          + myBundle.getString("youhave.user.message") + " " + (TRIAL_PERIOD - remainingDays)
          + " " + " " + myBundle.getString("daysRemaining.user.message");
    }

    else if (statusMessage.equals("GEN_CC_ERR")) {
      message = myBundle
          .getString("challegeCodeFailTechSupport.user.message");
    }

    else if (statusMessage.equals("BLANK_CC")) {
      message = myBundle.getString("enterChallengeCode.user.message");
    }

    else if (statusMessage.equals("INVALID_AC")) {
      message = myBundle.getString("invalidCodeTryAgain.user.message");
    }

    return message;

  }

  /**
   * Function to create any file
   *
   * @return boolen true on sucessful creation and false if failed.
   */
  public boolean createFile(String fileName, String content) {
    // Writes the content plus a line separator, then marks the file read-only. If the file already
    // exists read-only, opening it for writing throws FileNotFoundException and this returns
    // false.
    File file = new File(fileName);
    FileOutputStream fStream;
    try {
      fStream = new FileOutputStream(file);
      PrintStream pStream = new PrintStream(fStream);
      pStream.println(content);
      pStream.close();
      file.setReadOnly();
    } catch (FileNotFoundException e) {
      return false;
    }
    return true;

  }

  /**
   * Function to return whether the software runs as a full version.
   *
   * @return boolean true if registered, or always true on a client.
   */

  public boolean isFullVersionMode() {
    // Only the database host checks its own registration. Clients return true, so on a client
    // isSoftwareValid returns Pass unless sales mode applies.
    if (this.mode.isDatabaseHost()) {
      return isRegistered();
    } else {
      // Registration is checked on the database host; clients report
      // themselves as registered
      return true;
    }
  }

  private boolean isRegistered() {
    // Calculate Activation Code and compare it with Registered
    String calculatedActivationCode = null;
    try {
      // If the calculation throws, shutdown is requested and the method continues with a null
      // code, which then gives false.
      calculatedActivationCode = calculateActivationCode();
    } catch (ApplicationException e) {
      bug.logMessage(Application.getInstance(),"CalculateActivationCode function failed");
      Application.getInstance().requestApplicationShutdown(
          e);
    }


    if(calculatedActivationCode==null)
      return false;
    
    String registeredCode = this.propertiesService.getProperty(this, "LCODE");
    
    if(registeredCode == null){
      return false;
    }
    
    // Exact, case-sensitive match between the stored LCODE and the code worked out now. A stored
    // sales or dealer code takes effect through isSalesMode instead.
    if(registeredCode.equals(calculatedActivationCode)){
      return true;
    }

    return false;
  }

  /**
   * Function to return the number of patients in the database.
   *
   * @return int indicating the number of patients in the database.
   */
  public int tempCountPatientDatabase() throws ApplicationException,
      OrmException {
    int numOfSamples = 0;

    // Loads every patient record just to count them, so the cost grows with the size of the
    // database.
    numOfSamples = patientDAO.retrieveAllPatients().size();
    return numOfSamples;
  }

  public void userLoginEvent(String username) throws ApplicationException {
    // Setting startUp makes the activation calculation during this check use the stored serial
    // rather than the form. The check runs at every login.
    startUp = true;
    if (this.formatService.isDentalFormat()) {
      myIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("EVASoft32.png")));
    } else if (this.formatService.isVetFormat()) {
      myIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
          Application.class.getResource("ViewAll Icon.png")));
    }
    startupSoftwareLicenseCheck();

  }

  /**
   * Function to return whether the user may log out.
   *
   * @return boolean always true
   */
  public boolean okayToLogout(String username) throws ApplicationException {
    return true;
  }

  public void userLogoutEvent(String username) throws ApplicationException {
  }

  /**
   * Function that captures the current screen contents and calls the Print
   * Service
   */
  private void printLicenseWindow() throws AWTException, PrinterException {
    // Captures the screen area under the frame's bounds, so the window must be visible and on top
    // for the printout to show its contents.
    Robot robotObj = new Robot();
    BufferedImage licenseScreen = robotObj.createScreenCapture(registerFrame
        .getBounds());
    printService.printImage(licenseScreen, "");
  }


  /**
   * Each branch wraps the output in a new ObjectOutputStream and writes a single String. The
   * registration reply is "true" or "false", and the build reply is the local highest revision
   * that the client compares against its own. The incoming stream is not read.
   */
  public void handleService(String service, ObjectInputStream stream,
      OutputStream output) throws IOException, ApplicationException {
    if (service.equals(CHECK_REGISTRATION)) {
      ObjectOutputStream oos = new ObjectOutputStream(output);

      // Check if the version is registered
      boolean isRegistered = isFullVersionMode();

      // Send the response back to the client
      oos.writeObject("" + isRegistered);
      oos.flush();
    }
    if (service.equals(CHECK_BUILD_NUMBER)) {
      ObjectOutputStream oos = new ObjectOutputStream(output);
      
      // Send the response back to the client
      oos.writeObject(AppVersion.highestRevision);
      oos.flush();
    }
  }
}
