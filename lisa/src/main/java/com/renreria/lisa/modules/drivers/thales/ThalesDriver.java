/*
 * Connects an X-ray detector, reached through a native wrapper library via JInvoke, to the
 * application as a single-device DeviceDriver module. Most framework calls that take a handle
 * check it against the one current handle. Native work is queued as string-keyed commands on an
 * inner DriverThread. The native sequencer reports progress through actionCallback and
 * errorCallback. These update a status panel and, while a capture is armed, notify the registered
 * listeners from short-lived DriverThreads. An acquired frame is copied into a 16-bit grey image,
 * wrapped with treatment stacks, added to the media list and announced as capture complete. Shared
 * flags such as captureStarted, initialized, m_bStarted and dataReady coordinate the framework,
 * callback and command threads.
 */
package com.renreria.lisa.modules.drivers.thales;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.DicomCodec;
import com.renreria.lisa.modules.drivers.DeviceData;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DeviceMode;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.drivers.DriverThread;
import com.renreria.lisa.modules.drivers.xray.XRayExposureService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.utils.FileComparator;
import com.jinvoke.Callback;
import com.jinvoke.CallingConvention;
import com.jinvoke.JInvoke;
import com.jinvoke.NativeImport;
import com.jinvoke.Util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The module manager drives this class's lifecycle. The constructor probes the native bridge,
 * initialize looks up services and starts the command thread, and destroy queues the native
 * shutdown before terminating that thread. Only one hardware handle exists. Thirteen of the public
 * handle methods reject any handle object that is not currentHandle with an "Error 75" exception.
 * selectDevice and the eight config getters and setters do not make that check.
 */
public class ThalesDriver extends Module implements DeviceDriver
{

    /**
     * The pixel buffer and the raster are sized from the device's reported parameters and from the
     * w and h that IgetPixr writes into pixr, not from these two constants.
     */
    public final static int IMAGE_WIDTH = 1560;
    public final static int IMAGE_HEIGHT = 1560;
    /**
     * errorCallback switches on T_ERREUR values, not on these ERR_ constants. Of this group,
     * onButtonReadStatus reads ERR_MEM and STATUS_UNPLUG against the status word that
     * IgetStatusStatic returns.
     */
    public final static int ERR_NO = 0x0000;
    public final static int ERR_MEM_CORRECTION_LIB = 0x0100;
    public final static int ERR_READING_TIFF = 0x1000;																																			// L/-> impossible de lire les images TIFF (CorrectionLib)
    public final static int ERR_WRITING_TIFF = 0x1100;																																			// L/-> impossible d'écrire l'image TIFF  (CorrectionLib)
    public final static int ERR_NOREFIMAGE = 0x1200;																																			// L/-> aucune image de référence n'a été trouvée (GeneratePixrLib)
    public final static int ERR_NOCREATEPIXR = 0x1300;																																			// L/-> impossible de créer la structure PIXR (GeneratePixrLib)
    public final static int ERR_BADIMAGE = 0x1400;																																				// L/-> données NIVEAUX incorrectes (CorrectionLib)
    public final static int ERR_GAINNOTCALCULATED = 0x1500;																																		// L/-> le calcul du gain n'a pas été effectuée (CorrectionLib)
    public final static int ERR_NO_DARK_BAND = 0x1600;																																			// L/-> la plage des pixels 'dark' n'a pas été définie (CorrectionLib)
    public final static int ERR_BAD_ROI = 0x1700;																																				// L/-> ROI spécifiée incorrecte (CorrectionLib)
    public final static int ERR_WRONG_COR_LIB_PARAMS = 0x1800;																																	// L/-> paramètres de la fonction incorrectes (CorrectionLib)
    public final static int ERR_PARAMS_OUTOF_BOUND = 0x1900;																																	// L/-> paramètres incorrects (hors limite) (CorrectionLib)
    public final static int ERR_INVALID_FILE_NAME = 0x2600;																																		// L/-> le nom du fichier .csv est incorrect (LoadCsvDiffLib)
    public final static int ERR_NO_DEFECT_PIXELS_LIST = 0x2700;																																	// L/-> aucune liste de pixels défectueux n'a été définie (LoadCsvDiffLib)
    public final static int ERR_IMPOSSIBLE_TO_OPEN_CSV_FILE = 0x2800;																																// L/-> impossible d'ouvrir le fichier .csv (LoadCsvDiffLib)
    public final static int ERR_WRONG_HEADER_IN_CSV_FILE = 0x2900;																																// L/-> entête du fichier .csv incorrect (LoadCsvDiffLib)
    public final static int ERR_WRONG_DEFECT_DATA = 0x2A00;																																		// L/-> fichier .csv contenant une liste de pixels défectueux incorrect (LoadCsvDiffLib)
    public final static int ERR_INVERT = 0x3000;																																				// L/-> impossible d'inverser l'image  (CorrectionLib)
    public final static int ERR_COR_OFFSET_GAIN = 0x3100;																																		// L/-> impossible de faire l'algorithme "Offset/Gain"  (CorrectionLib)
    public final static int ERR_COR_BAD_PIXELS = 0x3200;																																		// L/-> impossible de faire l'algorithme "Bad Pixels"  (CorrectionLib)
    public final static int ERR_COR_ECHO_LINES = 0x3300;																																		// L/-> impossible de faire l'algorithme "Echo Lines"  (CorrectionLib)
    public final static int ERR_COR_COMETS = 0x3400;																																			// L/-> impossible de faire l'algorithme "Comets"  (CorrectionLib)
    public final static int ERR_SAVE_IN_REG = 0x4000;																																			// L/-> impossible de sauvegarder les données de config dans la base de registre
    public final static int ERR_GET_FROM_REG = 0x4100;																																			// L/-> impossible de récuperer les données de config de la base de registre
    public final static int ERR_OBSOLETE = 0xFF00;																																				// L/-> fonction obsolète
    /**
     * onButtonReadStatus tests this as a single bit. For example, a status of 0x0300 masked with
     * 0x100 gives 0x100, so the USB link is shown as down. A status of 0x0200 masked with 0x100
     * gives 0, so the link is shown as up.
     */
    public final static int STATUS_UNPLUG = 0x100;																																				// L/-> le détecteur est déconnecté
    public final static int MODE_USB_2_0 = 0x200;
    /**
     * onButtonReadStatus compares the whole status word with this value before testing bits.
     * 0x0500 contains the 0x100 bit, so without that comparison a 0x0500 status would be read as
     * an unplugged detector.
     */
    public final static int ERR_MEM = 0x0500;

    // Pour l'affichage des etats
    private ImageIcon usbLinkOK = null;
    /**
     * Each icon stays null until getMainPanelControls loads it from a resource beside this class.
     * Each place that shows one of these icons checks for null and sets bundle text on the label
     * instead.
     */
    private ImageIcon usbLinkKO = null;
    private ImageIcon xrayOn = null;
    private ImageIcon xrayOff = null;
    private ImageIcon prepGris = null;
    private ImageIcon prepOff = null;
    private ImageIcon prepOn = null;
    private ImageIcon statusStop = null;
    private ImageIcon statusProg = null;
    private ImageIcon statusReady = null;

    /** Size of the auxiliary (preference) dialog */
    static final Dimension AUX_WINDOW_SIZE = new Dimension(400, 400);

    /**
     * This flag is static, so every instance shares it, and the last constructor to run decides
     * its value. Every method that touches native code checks it first and either returns early or
     * reports a deviceError to listeners.
     */
    private static boolean nativeLibraryPresent = true;
    /**
     * Holds the UnsatisfiedLinkError text from the constructor. initialize logs it when it finds
     * that the library is absent.
     */
    private String nativeLibraryInitMessage;

    /**
     * startModule sets this to the bundle's "SN.Unavailable" text and replaces it only when
     * IreadSerialNumber succeeds. waitForMedia compares it with that same text to decide whether
     * to add a serial number to the image metadata.
     */
    private String serialNumberString;
    /**
     * The debugger service, looked up in initialize. Almost every method logs through it, so it
     * must be set before any driver method other than the constructor runs.
     */
    private DebuggerService bug;
    private DriverService driverService;
    private ImageService imageService = null;
    private TreatmentService treatmentService = null;
    private InvokerService invokerService = null;
    private GuiParameterService parameterService = null;
    private PropertiesService propertiesService = null;
    private PreferenceService preferenceService = null;
    private Invoker myInvoker = null;
    /**
     * Resource bundle that initialize registers for this module. All status, about and error texts
     * are read from it with getString.
     */
    private ResourceBundle myBundle = null;
    private GuiService guiService = null;

    private XRayExposureService exposureService;

    /* state information */
    private boolean thalesSelected = false;

    /* preferred parameters */
    private boolean demoMode;
    /**
     * When true, getJPanel and getAuxilaryPanel skip building their controls and return panels
     * without them. getProperties reads it with a default of false.
     */
    private boolean useDeviceGui;
    /**
     * Holds the images captured since the last captureMedia call. captureMedia replaces the list
     * instead of clearing it. The acquisition thread and waitForMedia append to whichever list is
     * current when they run.
     */
    private List<MediaItem> media = new ArrayList<MediaItem>();
    /**
     * After initialize this holds exactly one handle: currentHandle when the library is present,
     * otherwise a separate placeholder handle.
     */
    private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();
    /**
     * Indexed by handle index. initialize adds one mode, which serves the single handle at index
     * 0.
     */
    private List<DeviceMode> modes = new ArrayList<DeviceMode>();
    /**
     * The one device this driver serves. The identity checks compare passed handles against it,
     * and selectDevice reassigns it. It is null after a failed library probe until selectDevice
     * sets it.
     */
    private ThalesHandle currentHandle = null;
    /**
     * Set true by the GET_DEVICE_DATA command, and also as a side effect of getReadyStatus.
     * Cleared by selectDevice. The main-panel builder and getDeviceAboutInfo wait on it before
     * they read the device data.
     */
    private boolean dataReady = false;
    /**
     * getJPanel and getAuxilaryPanel replace these panels on each call, and deselectDevice drops
     * them. Controls are added to them later, on the Swing event thread.
     */
    private JPanel ourMainPanel;
    private JPanel ourAuxPanel;
    /**
     * Initialised to true. isReady combines it with getReadyStatus.
     */
    private boolean ready = true;

    /**
     * Created on the first listener registration. Additions and removals lock both this driver and
     * the list itself. The fire methods lock only the list, while they take a snapshot of it.
     */
    private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;

    // pour afficher dans la main panel la status du performance
    private MessagePanel messagePanel = null;
    /**
     * The command thread. It is null when the library probe fails, which is why destroy checks it
     * before calling terminate.
     */
    private ThalesThread thalesThread;
    /**
     * Keys under which the inner thread's constructor registers its commands. The values only need
     * to be distinct from one another.
     */
    public final static String THALES_THREAD_INIT_MODULE = "100";
    public final static String THALES_THREAD_SHUTDOWN_MODULE = "101";
    public final static String THALES_THREAD_INIT = "102";
    public final static String THALES_THREAD_DEINIT = "103";
    public final static String THALES_THREAD_GET_DEVICE_DATA = "104";
    public final static String THALES_THREAD_PENDANT_ENABLE = "105";
    public final static String THALES_THREAD_PENDANT_DISABLE = "106";
    /**
     * Frame buffer that initThalesDevice allocates and IgetPixr fills in place for each acquired
     * image. It is shared with the acquisition threads.
     */
    private PIXR pixr = null;
    /**
     * True from captureMedia until an abort, a deselect, an acquired image or a test failure
     * clears it. While it is true, the callbacks forward prep, x-ray, init and error states to the
     * listeners.
     */
    private boolean captureStarted = false;
    /**
     * Incremented for each acquired image and written to the log only.
     */
    private int counter = 0;
    /**
     * Set when the sequencer is stopped and cleared by startSequencer. The shown code does not
     * read it elsewhere.
     */
    private boolean m_bIsStopping = false;
    /**
     * Copied from the s_bRanContinue parameter each time parameters are read in startModule or
     * initThalesDevice.
     */
    private boolean m_RanContinue = false;
    private boolean m_bPrepAffiche = false;
    /**
     * True while the native sequencer is running, as reported by IstartSequencer and
     * IstopSequencer. stopModule and shutDownThalesDevice stop the sequencer only when this is
     * true.
     */
    private boolean m_bStarted = false;
    private int m_nLangue = 0;
    /**
     * Overwritten with s_eTypeDeDetector whenever parameters are read. Compared with
     * E_TypeDetector.E_FS35 to decide whether the post-power-on check runs and whether
     * FIN_DES_AUTOTESTS moves the panel to the ready state.
     */
    private int m_eDetector = 3;
    /**
     * Set after the first successful sequencer start. From then on initThalesDevice calls IpreInit
     * first, and captureMedia only re-enables the pendant when the device is still initialized.
     */
    private boolean startedAtLeastOnce = false;
    /**
     * Records the outcome of the last automatic or pattern test. startSequencer resets it to
     * false, and stopSequencer sets it again.
     */
    private boolean okToStop = false;
    /**
     * Tracks whether the native side is initialized. initSequencer and preInitSequencer set it,
     * and deInitSequencer clears it. captureMedia, stopModule and shutDownThalesDevice branch on
     * it.
     */
    private boolean initialized = false;
    private boolean isInitializing = false;

    /* Native entry points of the detector wrapper library */

    @NativeImport(library = "wrapperFS.dll", function = "?IexecutePhase@@YAXG@Z", convention = CallingConvention.STDCALL)
    private static native void IexecutePhase(short param);

    /**
     * stopSequencer treats a true return as a successful stop and stores its negation in
     * m_bStarted.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IstopSequencer@@YAHXZ", convention = CallingConvention.STDCALL)
    private static native boolean IstopSequencer();

    /**
     * startSequencer stores the return value directly in m_bStarted, so false means the sequencer
     * did not start.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IstartSequencer@@YAHXZ", convention = CallingConvention.STDCALL)
    private static native boolean IstartSequencer();

    @NativeImport(library = "wrapperFS.dll", function = "?ImodifyParamInt@@YAXKJ@Z", convention = CallingConvention.STDCALL)
    private static native void ImodifyParamInt(int param1, int param2);

    @NativeImport(library = "wrapperFS.dll", function = "?IsendEvent@@YAXHKKK@Z", convention = CallingConvention.STDCALL)
    private static native void IsendEvent(boolean param, int param2, int param3, int param4);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckTest@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetCheckTest(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckPostPowerOn@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetCheckPostPowerOn(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckCalibration@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetCheckCalibration(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckSnapXRay@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetCheckSnapXRay(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckSnapXRaySync@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetCheckSnapXRaySync(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetStop@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetStop(boolean param);

    /**
     * Unlike its neighbours, this import names no calling convention, so JInvoke's default
     * convention applies to this call.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IgetStatusStatic@@YAKXZ")
    private static native int IgetStatusStatic();

    @NativeImport(library = "wrapperFS.dll", function = "?IattacherObs@@YAXPAVCObservateur@@@Z", convention = CallingConvention.STDCALL)
    private static native void IattacherObs(CObservateur param);

    @NativeImport(library = "wrapperFS.dll", function = "?IdetacherObs@@YAXPAVCObservateur@@@Z", convention = CallingConvention.STDCALL)
    private static native void IdetacherObs(CObservateur param);

    /**
     * The driver does not call this by-value form. It uses IGetParametresByArg, which fills a
     * structure the caller already holds.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IGetParametres@@YA?AUT_PARAMETRES@@XZ", convention = CallingConvention.STDCALL)
    private static native T_PARAMETRES IGetParametres();

    /**
     * Writes the detector parameters into the structure passed in. startModule, initThalesDevice
     * and the GET_DEVICE_DATA command each pass the handle's m_tParametres.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IGetParametresByArg@@YAXPAUT_PARAMETRES@@@Z", convention = CallingConvention.STDCALL)
    private static native void IGetParametresByArg(T_PARAMETRES param);

    @NativeImport(library = "wrapperFS.dll", function = "?IgetUSBObject@@YAPAXXZ", convention = CallingConvention.STDCALL)
    private static native int IgetUSBObject();

    @NativeImport(library = "wrapperFS.dll", function = "?IgetUSBFirmwareRev@@YAKXZ", convention = CallingConvention.STDCALL)
    private static native short IgetUSBFirmwareRev();

    /**
     * Writes the serial number into the caller's byte array. startModule passes a 20-byte buffer
     * and treats a return of 0 as success.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IreadSerialNumber@@YAGPAG@Z", convention = CallingConvention.STDCALL)
    private static native short IreadSerialNumber(byte[] param);

    @NativeImport(library = "wrapperFS.dll", function = "?IdeleteInstanceAppInterface@@YAXXZ", convention = CallingConvention.STDCALL)
    private static native void IdeleteInstanceAppInterface();

    @NativeImport(library = "wrapperFS.dll", function = "?ISetNbImagePurgeRanOn@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetNbImagePurgeRanOn(int param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetNbImagePurgeRanOff@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetNbImagePurgeRanOff(int param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckDicom@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetCheckDicom(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?IsetCheckTiff@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetCheckTiff(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?Iinit@@YAXXZ", convention = CallingConvention.STDCALL)
    private static native void IInit();

    @NativeImport(library = "wrapperFS.dll", function = "?IDeInit@@YAXXZ", convention = CallingConvention.STDCALL)
    private static native void IDeInit();

    @NativeImport(library = "wrapperFS.dll", function = "?IPreInit@@YAXXZ", convention = CallingConvention.STDCALL)
    private static native void IpreInit();

    @NativeImport(library = "wrapperFS.dll", function = "?ISetParametresDicomByPtr@@YAXPAUT_PARAMETRES_DICOM@@@Z", convention = CallingConvention.STDCALL)
    private static native void ISetParametresDicomByPtr(T_PARAMETRES_DICOM param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetNiveauMidOk@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetNiveauMidOk(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetNiveauLightOk@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void ISetNiveauLightOk(boolean param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetHeaderTiffByCharArray@@YAXPBD@Z", convention = CallingConvention.STDCALL)
    private static native void ISetHeaderTiffByCharArray(String param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetAutoSaveDirByCharArray@@YAXPBD@Z", convention = CallingConvention.STDCALL)
    private static native void IsetAutoSaveDirByCharArray(String param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetRefImagesDirByCharArray@@YAXPBD@Z", convention = CallingConvention.STDCALL)
    private static native void ISetRefImagesDirByCharArray(String param);

    @NativeImport(library = "wrapperFS.dll", function = "?ISetAutoSave@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IsetAutoSave(boolean param);

    /**
     * startModule passes two JInvoke Callbacks bound by method name to actionCallback and
     * errorCallback. stopModule removes them with IdettacherExternalCallbacks.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IattacherExternalCallbacks@@YAXP6GHHH@ZP6GHH@Z@Z", convention = CallingConvention.STDCALL)
    private static native void IattacherExternalCallbacks(Callback param, Callback param2);

    @NativeImport(library = "wrapperFS.dll", function = "?IdettacherExternalCallbacks@@YAXXZ", convention = CallingConvention.STDCALL)
    private static native void IdettacherExternalCallbacks();

    /**
     * The driver does not call this. Actions arrive through actionCallback's arguments instead.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IgetAction@@YAKPAUT_ACTION_OBSERVATEURS@@@Z", convention = CallingConvention.STDCALL)
    private static native int IGetAction(T_ACTION_OBSERVATEURS param);

    /**
     * Fills the passed PIXR structure with the latest frame: width, height, depth and the pixel
     * array. The acquisition thread reads those fields right after the call.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IgetPixr@@YAXPAUPIXR@@@Z", convention = CallingConvention.STDCALL)
    private static native void IgetPixr(PIXR param);

    /**
     * Takes an int array that the native side can write into.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IgetUsbStatus@@YAKPAK@Z", convention = CallingConvention.STDCALL)
    private static native int IgetUsbStatus(int[] param);

    /**
     * The PENDANT_ENABLE and PENDANT_DISABLE commands call this with true or false on the command
     * thread.
     */
    @NativeImport(library = "wrapperFS.dll", function = "?IEnablePendant@@YAXH@Z", convention = CallingConvention.STDCALL)
    private static native void IenablePendant(boolean param);

    /**
     * These two imports come from a second native library and take a byte flag. The shown code
     * does not call them.
     */
    @NativeImport(library = "FlashScanLib.dll", function = "setErrorConsoleActive", convention = CallingConvention.STDCALL)
    private static native int setErrorConsoleActive(byte param);

    @NativeImport(library = "FlashScanLib.dll", function = "setErrorFileActive", convention = CallingConvention.STDCALL)
    private static native int setErrorFileActive(byte param);

    /**
     * If JInvoke.initialize throws UnsatisfiedLinkError, nativeLibraryPresent becomes false,
     * currentHandle and the thread stay null, and the message is kept for initialize to log. On
     * success, the single handle (label prefix, index 0, not yet installed) gets fresh device
     * data, and the command thread is created but not started. initialize starts it.
     */
    public ThalesDriver()
    {
        super();

        try
        {
            /*
             * This will throw UnsatisfiedLinkError if the native library has not been loaded.
             */
            JInvoke.initialize();
            // This assignment and the one in the catch block also change what any other instance
            // of the driver sees, because the field is static.
            nativeLibraryPresent = true;
            m_bIsStopping = false;
            m_RanContinue = false;
            m_bStarted = false;
            m_bPrepAffiche = false;
            initialized = false;
            isInitializing = false;
            // create the device handle
            currentHandle = new ThalesHandle(
                    false,
                    "CADR",
                    0);

            // create the device data
            currentHandle.deviceData = new ThalesDeviceData();
            // These DICOM defaults do not last long. startModule overwrites them before sending
            // them to the native side, and GET_DEVICE_DATA replaces the whole data object.
            currentHandle.deviceData.m_tParametresDicom.lSerieNumber = 1;
            currentHandle.deviceData.m_tParametresDicom.lStudyNumber = 1;
            currentHandle.deviceData.m_tParametresDicom.cPatientName = "Patient1";
            // start the device thread
            thalesThread = new ThalesThread();
        }
        catch (UnsatisfiedLinkError e)
        {
            // Kept so that initialize can log why the library was not detected, after the debugger
            // service is available.
            nativeLibraryInitMessage = e.getMessage();
            nativeLibraryPresent = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<String> moduleDependencies()
    {
        // Each key that initialize later passes to getModule appears in this list, along with
        // "driversgui".
        return Arrays.asList("debugger", "drivers", "treatment", "invoker", "parameters", "properties", "preferences", "driversgui", "i18n", "gui", "exposure", "image");
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(Properties props) throws ApplicationException
    {
        // The services are looked up by the keys listed in moduleDependencies. Most later methods
        // dereference these fields without checks, so initialize must run before the framework
        // calls anything else.
        ModuleManager mm = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) mm.getModule("debugger");
        driverService = (DriverService) mm.getModule("drivers");
        imageService = (ImageService) mm.getModule("image");
        treatmentService = (TreatmentService) mm.getModule("treatment");
        invokerService = (InvokerService) mm.getModule("invoker");
        parameterService = (GuiParameterService) mm.getModule("parameters");
        propertiesService = (PropertiesService) mm.getModule("properties");
        preferenceService = (PreferenceService) mm.getModule("preferences");
        guiService = (GuiService) mm.getModule("gui");
        exposureService = (XRayExposureService) mm.getModule("exposure");

        // register and retrieve the resource bundle and the default invoker
        I18NService is = (I18NService) mm.getModule("i18n");
        // Registers the default bundle under this class's name and then reads it back into
        // myBundle. A key missing from that bundle surfaces as a MissingResourceException from
        // ResourceBundle.getString.
        is.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.thales.ThalesDriver");
        myBundle = is.getBundle("com.renreria.lisa.modules.drivers.thales.ThalesDriver");
        myInvoker = invokerService.getDefaultInvoker();

        // restore the preferences (BEFORE registering with driver manager)
        getProperties();

        // handle external class initialization
        try
        {
            // The thread must be started before initModule queues INIT_MODULE, which attaches the
            // native callbacks, reads the parameters and the serial number, and marks the handle
            // installed. The live currentHandle is then published as the only hardware handle.
            if (nativeLibraryPresent)
            {
                bug.logMessage(this, "The driver was detected.");

                // start the thales thread
                thalesThread.start();
                thalesThread.initModule();
                handles.add(currentHandle);
            }
            else
            {
                bug.logMessage(this, "The driver was not detected. Message follows...");
                bug.logMessage(this, nativeLibraryInitMessage);
                // Without the library, a placeholder handle is published. It is not currentHandle,
                // which stays null here, so selectDevice must be called with it before the
                // identity checks can pass.
                handles.add(new ThalesHandle(
                        false,
                        "CADR",
                        0));
            }
            // A single mode matches the single handle. getMode and setMode reach it through the
            // handle's index 0.
            modes.add(new DeviceMode(false, 0, false, false, 0L));
        }
        finally
        {
            // This sits in the finally block, so the driver is registered even when the steps
            // above throw. A registration failure requests an application shutdown instead of
            // propagating.
            try
            {
                driverService.registerDriver(this);
            }
            catch (ApplicationException driverException)
            {
                Application.getUtilities().requestApplicationShutdown(driverException);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() throws ApplicationException
    {
        // With the library present, SHUTDOWN_MODULE is queued before terminate so that the
        // sequencer stop, deinit and callback detach are handed to the thread first. The null
        // check covers the case where the constructor failed before creating the thread.
        bug.logMessage(this, "entering destroy");
        if (nativeLibraryPresent)
        {
            bug.logMessage(this, "thalesThread.shutdownModule");
            thalesThread.shutdownModule();

        }
        if (thalesThread != null)
        {
            thalesThread.terminate();
        }
        bug.logMessage(this, "exiting destroy");
    }

    /**
     * {@inheritDoc}
     */
    public void commitPreferenceDialog() throws ApplicationException
    {

    }

    /**
     * {@inheritDoc}
     */
    public void closePreferenceDialog() throws ApplicationException
    {

    }

    /**
     * Write the current configuration to the preferences.
     */
    private void setProperties() throws ApplicationException
    {
        // Both preferences are stored as the strings "true" or "false", the form that
        // getProperties parses back with Boolean.parseBoolean.
        propertiesService.setProperty(
                this,
                "useDeviceGui",
                Boolean.toString(useDeviceGui));
        propertiesService.setProperty(
                this,
                "demoMode",
                Boolean.toString(demoMode));
    }

    /**
     * Read the current configuration from the preferences.
     */
    private void getProperties()
    {
        // When nothing is stored, the device GUI defaults to off and demo mode to on. Any stored
        // text other than "true" in any letter case parses as false.
        useDeviceGui = Boolean.parseBoolean(propertiesService.getProperty(
                this,
                "useDeviceGui",
                Boolean.toString(false)));
        demoMode = Boolean.parseBoolean(propertiesService.getProperty(
                this,
                "demoMode",
                Boolean.toString(true)));
    }

    /**
     * Extract the specific handle type from the base handle type.
     *
     * @param handle The base handle type
     * @return The thales handle.
     * @throws ApplicationException
     */
    private ThalesHandle getThalesHandle(DeviceHardwareHandle handle) throws ApplicationException
    {
        // The handle methods call this first, so a handle from another driver fails with "Error
        // 74" before the identity check against currentHandle.
        if (handle instanceof ThalesHandle)
        {
            return (ThalesHandle) handle;
        }
        else
        {
            throw new ApplicationException("Error 74: CADR Driver unable to process the given handle");
        }
    }

    /**
     * Get the current state of the device data flag. Used for preventing
     * data reference until the data is resident in the module.
     *
     * @return The state of the device data flag.
     */
    private synchronized boolean isDataReady()
    {
        // Synchronized because the command thread's GET_DEVICE_DATA task writes the flag while the
        // panel-builder thread, the about-info thread or a blocked caller poll it.
        return dataReady;
    }

    /**
     * Set the state of the device data flag.
     *
     * @param dataReady The state of the device data flag.
     */
    private synchronized void setDataReady(boolean dataReady)
    {
        this.dataReady = dataReady;
    }

    /**
     * Mark the device data as ready and report the ready status.
     *
     * @param handle Current thales handle.
     * @return The current state.
     */
    private synchronized boolean getReadyStatus(ThalesHandle handle)
    {
        boolean result = false;

        // Each call also marks the device data ready, so calling isReady releases any thread that
        // is waiting on dataReady.
        this.setDataReady(true);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public List<DeviceHardwareHandle> getHardwareHandles()
    {
        // Returns the live list itself, so callers see the same single handle object that the
        // identity checks compare against.
        return handles;
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getJPanel(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Entering getJPanel...");

        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);

        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            // The check compares object identity, not labels, so a different handle object
            // carrying the same label is still rejected.
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // clean the main panel
        ourMainPanel = new JPanel();
        // A fresh panel replaces ourMainPanel on every call. The messagePanel built earlier is
        // reused and moved into the new panel when the controls are built.
        BoxLayout layout = new BoxLayout(
                ourMainPanel,
                BoxLayout.Y_AXIS);
        ourMainPanel.setLayout(layout);

        // create the Swing GUI components async
        if (!useDeviceGui)
        {
            // The controls are built only when useDeviceGui is false. Otherwise the returned
            // wrapper holds an empty main panel.
            bug.logMessage("thalesdriver", "Starting thread to build main panel...");

            // The builder runs on its own thread because it may wait a long time. It polls
            // isDataReady every 100 ms, for up to 0xFFFFFF polls, and then hands control building
            // to the Swing event thread.
            new Thread(new Runnable()
            {

                public void run()
                {
                    bug.logMessage(this, "starting");
                    // This installs the JVM-wide default uncaught-exception handler. It affects
                    // every thread that has no handler of its own, not only this builder thread.
                    Thread.setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());

                    /*
                     * wait for the initialization task in the driver thread to fill in the device data
                     */
                    for (int dataWaitCount = 0; dataWaitCount < 0xFFFFFF; dataWaitCount++)
                    {
                        if (isDataReady())
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (Exception e)
                        {
                            Application.getInstance().requestApplicationShutdown();
                        }
                    }

                    // Queued on the event dispatch thread so that Swing components are created
                    // there. getMainPanelControls reads currentHandle and myBundle when it
                    // actually runs, not when it is queued.
                    SwingUtilities.invokeLater(new Runnable()
                    {

                        public void run()
                        {
                            try
                            {
                                getMainPanelControls(ourMainPanel);
                            }
                            catch (ApplicationException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    bug.logMessage(this, "ending");
                    bug.logMessage("thalesdriver", "Finished thread to build main panel...");
                }
            }).start();
        }

        // Let our sibling answer the call for the exposure panel.
        JPanel panelExposure = exposureService.getExposurePanel();

        // The main panel is wrapped together with the exposure panel, and callers receive the
        // wrapper. ourMainPanel is therefore filled in after this method has returned.
        JPanel panelBottom = exposureService.panelWrapperHelper(
                ourMainPanel,
                panelExposure);

        bug.logMessage(this, "Leaving getJPanel...");

        // the wrapper has the XRay exposure controls as well
        return panelBottom;
    }

    /**
     * {@inheritDoc}
     */
    public JPanel getAuxilaryPanel(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Entering getAuxilaryPanel...");
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);

        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // A new aux panel is made on each call, with its size fixed through size, preferred size
        // and minimum size.
        ourAuxPanel = new JPanel();
        BoxLayout layout = new BoxLayout(
                ourAuxPanel,
                BoxLayout.Y_AXIS);
        ourAuxPanel.setLayout(layout);
        ourAuxPanel.setSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);

        if (!useDeviceGui)
        {
            bug.logMessage("thalesdriver", "Starting thread to build aux panel...");

            // create the Swing GUI components
            SwingUtilities.invokeLater(new Runnable()
            {

                // Unlike the main panel, this build does not wait for device data. The demo-mode
                // control needs only demoMode and the bundle.
                public void run()
                {
                    bug.logMessage(this, "starting");
                    try
                    {
                        getAuxPanelControls(ourAuxPanel);
                    }
                    catch (ApplicationException e)
                    {
                        e.printStackTrace();
                    }
                    bug.logMessage(this, "ending");
                    bug.logMessage("thalesdriver", "Finished thread to build aux panel...");
                }
            });
        }
        bug.logMessage(this, "Leaving getAuxilaryPanel...");
        return ourAuxPanel;
    }

    /**
     * {@inheritDoc}
     */
    public String getLocalizedLabel()
    {
        // Fixed text for the driver as a whole, not read from the bundle. The per-device label,
        // which includes the serial number, lives on the handle.
        return "CADR Driver Localized Label";
    }

    /**
     * {@inheritDoc}
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle, JTextArea textArea) throws ApplicationException
    {
        bug.logMessage(this, "Entering getDeviceAboutInfo...");
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);

        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // This text is returned when a text area is given, because the real information is written
        // into the area later.
        String retval = "Collecting information...";
        // With no text area, the caller's own thread blocks, polling every 100 ms until the
        // GET_DEVICE_DATA task sets dataReady, and then builds and returns the full text.
        if (textArea == null)
        {
            /*
             * wait for the initialization task in the driver thread to fill in the device data
             */
            for (int dataWaitCount = 0; dataWaitCount < 0xFFFFFF; dataWaitCount++)
            {
                if (isDataReady())
                {
                    break;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
            retval = getAboutInfoString();
        }
        else
        {
            bug.logMessage("thalesdriver", "Starting thread to wait for device information...");

            // A one-off DriverThread. Both commands are queued before start, and executeThreadStop
            // then queues the stop, so the thread ends once "getinfo" has run.
            final DriverThread thread = new DriverThread();
            /*
             * wait for the initialization task in the driver thread to fill in the device data
             */
            thread.registerCommand(
                    "wait",
                    0xFFFFFF,
                    100,
                    new Runnable()
            {
                // Registered with a repeat count and a second number, so this body runs repeatedly
                // until it calls finishCommandLoop once the device data is ready.
                public void run()
                {
                    bug.logMessage(this, "Running: wait");
                    if (isDataReady())
                    {
                        thread.finishCommandLoop();
                    }
                }
            });

            thread.registerCommand("getinfo", new Runnable()
            {

                public void run()
                {
                    bug.logMessage(this, "Running: getinfo");
                    try
                    {
                        // removeAll clears any child components before setText replaces the
                        // contents. Setting the caret to 0 scrolls the area back to the first
                        // line.
                        textArea.removeAll();
                        textArea.setText(getAboutInfoString());
                        textArea.setCaretPosition(0);

                    }
                    catch (ApplicationException e)
                    {
                        Application.getUtilities().requestApplicationShutdown(e);
                    }
                    bug.logMessage("thalesdriver", "Finished thread to wait for device information...");
                }
            });
            // The order matters: "wait" must run before "getinfo" so that the text is built only
            // after dataReady is set.
            thread.executeCommand("wait");
            thread.executeCommand("getinfo");
            thread.executeThreadStop();
            thread.start();
        }
        bug.logMessage(this, "Leaving getDeviceAboutInfo...");
        return retval;
    }

    /**
     * Just calls getDeviceAboutInfo(handle, null)
     *
     * @param handle Current thales handle.
     * @return The about information.
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle) throws ApplicationException
    {
        // Passing null selects the blocking path, so this overload returns only after the device
        // data is ready.
        return getDeviceAboutInfo(
                handle,
                null);
    }

    /**
     * {@inheritDoc}
     */
    public DeviceMode getMode(DeviceHardwareHandle handle) throws ApplicationException
    {
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // do your work here
        if (handle instanceof ThalesHandle)
        {
            // The handle index doubles as the position in modes. The single handle has index 0,
            // which matches the one mode added in initialize.
            int handleNumber = thalesHandle.getIndex();
            return modes.get(handleNumber);
        }
        else
        {
            throw new ApplicationException("Error 76: Invalid handle passed into getMode.");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setMode(
            DeviceHardwareHandle handle,
            DeviceMode mode) throws ApplicationException
    {
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected Thales device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // do your work here
        int handleNumber = thalesHandle.getIndex();
        // Replaces the stored mode without sending anything to the hardware. The delayed
        // deviceReady below is the only notice listeners get.
        modes.set(
                handleNumber,
                mode);

        // report to listeners that we are done -- simple driver thread to introduce delay
        new DriverThread(new Runnable()
        {

            public void run()
            {
                bug.logMessage(this, "starting");
                try
                {
                    // The sleep runs on a new DriverThread, so setMode returns at once and
                    // listeners hear deviceReady about 2000 ms later. The handle comes from the
                    // method parameter.
                    Thread.sleep(2000);
                    // you need the handle because the interface can handle multiple devices
                    fireDeviceDriverListenerDeviceReady(
                            ThalesDriver.this,
                            handle);
                }
                catch (ApplicationException e)
                {
                    Application.getInstance().requestApplicationShutdown(e);
                }
                catch (Exception e)
                {
                    Application.getInstance().requestApplicationShutdown();
                }
                bug.logMessage(this, "ending");
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    public void captureMedia(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "captureMedia called for: " + handle.getLocalizedLabel());

        // detect duplicate triggers
        if (isCaptureStarted())
        {
            // A second trigger while captureStarted is true returns quietly: nothing is re-armed
            // and no event fires. The media list is also left untouched.
            return;
        }

        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // disable any previous media
        media = new ArrayList<MediaItem>();

        // do your work here
        if (!nativeLibraryPresent)
        {
            // Without the library, an error is reported and captureStarted stays false, so a later
            // trigger goes through the checks again.
            fireDeviceDriverListenerDeviceError(
                    this,
                    handle,
                    "The driver is missing or not installed properly.");
            return;
        }
        else
        {
            // re-enable the pendant once the device has been started, otherwise start it
            if (startedAtLeastOnce && initialized)
            {
                // After a first successful sequencer start, with the device still initialized,
                // re-enabling the pendant is enough. Otherwise the INIT command runs
                // initThalesDevice, which initializes and starts the sequencer.
                thalesThread.setPendantEnable(true);
            }
            else
            {
                thalesThread.startThalesDevice();
            }
            // Set as soon as the command is queued, before the device reacts, so callbacks
            // arriving from now on treat the capture as armed and forward their states to the
            // listeners.
            setCaptureStarted(true);
        }
        // Reached only on the native path, because the no-library branch returns before this
        // point.
        fireDeviceDriverListenerDeviceCaptureStarted(
                this,
                handle);
    }

    /**
     * {@inheritDoc}
     */
    public void captureAbort(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "captureAbort called for: " + handle.getLocalizedLabel());

        // detect duplicate aborts
        if (!isCaptureStarted())
        {
            // Aborting when no capture is armed does nothing, so repeated aborts fire no events
            // and send no commands.
            return;
        }

        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // do your work here
        if (!nativeLibraryPresent)
        {
            fireDeviceDriverListenerDeviceError(
                    this,
                    handle,
                    "The driver is missing or not installed properly.");
            return;
        }
        else
        {
            // The pendant disable is queued on the command thread. Clearing captureStarted right
            // after stops later PREP, XRAY and init callbacks from notifying the listeners.
            thalesThread.setPendantEnable(false);
            setCaptureStarted(false);
        }
        fireDeviceDriverListenerDeviceCaptureAborted(
                this,
                handle);
    }

    /**
     * {@inheritDoc}
     */
    public void captureStop(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "captureStop called for: " + handle.getLocalizedLabel());
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // Only validates the handle and logs. The sequencer, the pendant and captureStarted are
        // all left as they are.
        bug.logMessage(this, "CaptureStop-Sequence mode done");
    }

    /**
     * {@inheritDoc}
     */
    public List<MediaItem> getMediaItem(DeviceHardwareHandle handle) throws ApplicationException
    {
        // get all the handle code out of the way first
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // only one device -- current handle has already been initialized
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }

        // Returns null, not an empty list, when nothing has been captured. Otherwise it returns
        // the live media list, which captureMedia later replaces rather than clears, so a list
        // already handed out is not emptied.
        List<MediaItem> items = null;

        // do your work here -- basically check if you have media and return it
        if (media.size() > 0)
        {

            items = media;

        }

        return items;

    }

    /**
     * {@inheritDoc}
     */
    public void selectDevice(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Entering selectDevice...");

        // currentHandle is switched before the library check, so even without native support the
        // later identity checks accept this handle.
        currentHandle = getThalesHandle(handle);

        if (!nativeLibraryPresent)
        {
            fireDeviceDriverListenerDeviceError(
                    this,
                    handle,
                    "The driver is missing or not installed properly.");
            return;
        }

        // Clearing dataReady before the read is queued makes the panel builder and the about-info
        // wait for the fresh parameters instead of using the old ones.
        setDataReady(false);

        //use the driver thread to read the data of the currently selected device
        bug.logMessage(this, "Calling thalesThread.getThalesDeviceData");
        // The read runs as a command on the driver thread. Waiters key off dataReady, not off the
        // newDeviceSelected event fired next.
        thalesThread.getThalesDeviceData();

        bug.logMessage(this, "Calling fireDeviceDriverNewDeviceSelected");
        fireDeviceDriverNewDeviceSelected(
                this,
                handle);
    }

    /**
     * {@inheritDoc}
     */
    public void deselectDevice(DeviceHardwareHandle handle) throws ApplicationException
    {
        // get all the handle code out of the way first
        // only have one device -- current handle will be cleaned up in GC normally
        ThalesHandle thalesHandle = getThalesHandle(handle);
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }
        // do your work here -- simple counterpoint to selectDevice
        ourAuxPanel = null;
        // Dropping both panel references means the next getJPanel or getAuxilaryPanel call builds
        // new panels. messagePanel is kept and reused by the next main panel.
        ourMainPanel = null;

        // keep the device from going into ready state while it is deselected
        if (nativeLibraryPresent)
        {
            thalesThread.setPendantEnable(false);
        }
        // Cleared even when the library is absent, so no armed capture survives deselection and
        // the callbacks stop notifying listeners.
        setCaptureStarted(false);

        fireDeviceDriverDeviceDeselected(
                this,
                thalesHandle);
    }

    /**
     * {@inheritDoc}
     */
    public void wakeupDevice(DeviceHardwareHandle handle) throws ApplicationException
    {
        // only have one device -- current handle has already been initialized
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // Like sleepDevice, this validates the handle and fires deviceNotReady. Nothing is sent to
        // the hardware.
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }
        // do your work here -- counterpoint to sleepDevice
        fireDeviceDriverListenerDeviceNotReady(
                this,
                handle);
    }

    /**
     * {@inheritDoc}
     */
    public void sleepDevice(DeviceHardwareHandle handle) throws ApplicationException
    {
        // only have one device -- current handle has already been initialized
        ThalesHandle thalesHandle = getThalesHandle(handle);
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }
        // do your work here -- simple method to let the application know that the
        // device is going to a lower power mode if it is not actively in use
        fireDeviceDriverListenerDeviceNotReady(
                this,
                handle);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isReady(DeviceHardwareHandle handle) throws ApplicationException
    {
        // only have one device -- current handle has already been initialized
        ThalesHandle thalesHandle = getThalesHandle(handle);
        // Both the ready field and getReadyStatus must hold. The getReadyStatus call also sets
        // dataReady as a side effect.
        if (currentHandle != thalesHandle)
        {
            throw new ApplicationException("Error 75: Expected CADR device \""
                    + currentHandle.getLocalizedLabel()
                    + "\" but got \""
                    + thalesHandle.getLocalizedLabel()
                    + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different CADR device.");
        }
        // return true if ready, else false
        return (ready && getReadyStatus(getThalesHandle(handle)));
    }

    /**
     * {@inheritDoc}
     */
    public DeviceData getDeviceConfig(DeviceHardwareHandle handle) throws ApplicationException
    {
        // Returns a new data object with default structures on each call, not the handle's
        // deviceData, so its values are not the ones the device reported.
        bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- write into the data structure the current values
        return new ThalesDeviceData();
    }

    /**
     * {@inheritDoc}
     */
    public void setDeviceConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException
    {
        // The passed data is not read. Only the call is logged.
        bug.logMessage(this, "setDeviceConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- basically input the data and apply the settings
    }

    /**
     * {@inheritDoc}
     */
    public DeviceData getPreProcessConfig(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "getPreProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- write into the data structure the current values
        return new ThalesDeviceData();
    }

    /**
     * {@inheritDoc}
     */
    public void setPreProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException
    {
        // As with setDeviceConfig, nothing from the passed data is applied.
        bug.logMessage(this, "setPreProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- basically input the data and apply the settings
    }

    /**
     * {@inheritDoc}
     */
    public DeviceData getProcessConfig(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "getProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- write into the data structure the current values
        return new ThalesDeviceData();
    }

    /**
     * {@inheritDoc}
     */
    public void setProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException
    {
        bug.logMessage(this, "setProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- basically input the data and apply the settings
    }

    /**
     * {@inheritDoc}
     */
    public DeviceData getPostProcessConfig(DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "getPostProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- write into the data structure the current values
        return new ThalesDeviceData();
    }

    /**
     * {@inheritDoc}
     */
    public void setPostProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException
    {
        bug.logMessage(this, "setPostProcessConfig called for: " + handle.getLocalizedLabel());
        // do your work here -- basically input the data and apply the settings
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void registerDeviceDriverListener(DeviceDriverListener listener)
    {
        // Created lazily inside a synchronized method, so two first registrations cannot both
        // create a list. Duplicates are not filtered, so a listener registered twice is notified
        // twice.
        if (deviceDriverListenerList == null)
        {
            deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
        }
        synchronized (deviceDriverListenerList)
        {
            deviceDriverListenerList.add(listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void removeDeviceDriverListener(DeviceDriverListener listener)
    {
        // ArrayList.remove drops only the first matching entry, so a listener registered twice
        // needs two removals.
        if (deviceDriverListenerList != null)
        {
            synchronized (deviceDriverListenerList)
            {
                deviceDriverListenerList.remove(listener);
            }
        }
    }

    /**
     * All the fire methods follow this pattern. They return when no list exists, copy the list
     * under its lock, and call the listeners outside the lock, so a listener may add or remove
     * listeners during delivery without a ConcurrentModificationException. An ApplicationException
     * from one listener stops delivery to the rest and propagates to the caller.
     */
    private void fireDeviceDriverListenerDeviceError(DeviceDriver driver,
            DeviceHardwareHandle handle, String message) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceError");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                // The clone is shallow: the listeners are shared, and only the list holding them
                // is new.
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceError(
                    driver,
                    handle,
                    message);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceCaptureStarted");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceCaptureStarted(
                    driver,
                    handle);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver driver,
            DeviceHardwareHandle handle, int frameNumber) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceCaptureFrame");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceCaptureFrame(
                    driver,
                    handle,
                    frameNumber);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceCaptureComplete");
        // keep the device from going into ready state while waiting for media pickup
        bug.logMessage(this, "Capture mode complete, disable pendant");
        // The pendant disable is queued before the null check, so it happens even when no listener
        // is registered.
        thalesThread.setPendantEnable(false);
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceCaptureComplete(
                    driver,
                    handle);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceCaptureAborted");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceCaptureAborted(
                    driver,
                    handle);
        }
    }

    /**
     * deviceReady comes from setMode's delayed thread, and from the PREP and XRAY callbacks with
     * the ready flag set while a capture is armed.
     */
    private void fireDeviceDriverListenerDeviceReady(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceReady");
        bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
        bug.logMessage(this, "Number of registered listeners = "
                + (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
        bug.logMessage(this, "before sync block... (should see inside sync block message next).");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                bug.logMessage(this, "inside sync block...");
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            bug.logMessage(this, "Firing for listener: " + i);
            list.get(i).deviceReady(
                    driver,
                    handle);
        }
    }

    /**
     * deviceNotReady comes from wakeupDevice and sleepDevice, and from the DEBUT_INIT, PREP and
     * XRAY callbacks while a capture is armed.
     */
    private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceNotReady");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceNotReady(
                    driver,
                    handle);
        }
    }

    private void fireDeviceDriverNewDeviceSelected(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing NewDeviceSelected");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).newDeviceSelected(
                    driver,
                    handle);
        }
    }

    private void fireDeviceDriverDeviceDeselected(DeviceDriver driver,
            DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "Firing DeviceDeselected");
        ArrayList<DeviceDriverListener> list;
        if (deviceDriverListenerList == null)
        {
            return;
        }
        else
        {
            synchronized (deviceDriverListenerList)
            {
                list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
            }
        }
        for (int i = 0;
                i < list.size();
                i++)
        {
            list.get(i).deviceDeselected(
                    driver,
                    handle);
        }
    }

    /**
     * Build the information string to display about the device (for getDeviceAboutInfo)
     *
     * @return The device info.
     * @throws ApplicationException
     */
    private String getAboutInfoString() throws ApplicationException
    {
        StringBuffer buffer;

        bug.logMessage(this, "getAboutInfoString Entering: thread = " + Thread.currentThread().getId());
        buffer = new StringBuffer();
        if (currentHandle.deviceData == null)
        {
            this.fireDeviceDriverListenerDeviceError(
                    this,
                    currentHandle,
                    "There was an error collecting information from the " + "CADR device: "
                    + currentHandle.getLocalizedLabel());
        }
        buffer.append(currentHandle.getLocalizedLabel());
        buffer.append("\n");
        buffer.append(myBundle.getString("about.detector.type"));

        // Maps the detector type to a display name. A value other than the three known types shows
        // the bundle's unknown text, and the raw number is printed again further down.
        switch (currentHandle.deviceData.m_tParametres.s_eTypeDeDetector)
        {
            case E_TypeDetector.E_FS23:
                buffer.append("FS23");
                break;
            case E_TypeDetector.E_FS24:
                buffer.append("FS24");
                break;
            case E_TypeDetector.E_FS35:
                buffer.append("FS35");
                break;
            default:
                buffer.append(myBundle.getString("about.type.unknown"));
                break;
        }

        // CADR Settings for Exposure Time Delay, Exposure Time used for start and limit to time out.
        buffer.append("\n");
        buffer.append("s_iTAcq = " + currentHandle.deviceData.m_tParametres.s_iTAcq);
        buffer.append("\n");
        buffer.append("s_iTMaxXraySync = " + currentHandle.deviceData.m_tParametres.s_iTMaxXraySync);

        buffer.append("\n");
        buffer.append("s_iPurge = " + currentHandle.deviceData.m_tParametres.s_iPurge);

        buffer.append("\n");
        buffer.append("s_iNbrImagePurgeRanOn = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOn);
        buffer.append("\n");
        buffer.append("s_iNbrImagePurgeRanOff = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOff);

        buffer.append("\n");
        buffer.append("s_bRanContinue = " + currentHandle.deviceData.m_tParametres.s_bRanContinue);
        buffer.append("\n");
        buffer.append("s_iNbrImageCalib = " + currentHandle.deviceData.m_tParametres.s_iNbrImageCalib);

        buffer.append("\n");
        buffer.append("s_eTypeDeDetector = " + currentHandle.deviceData.m_tParametres.s_eTypeDeDetector);

        buffer.append("\n");
        // The native string fields are treated as NUL-terminated: splitting on NUL keeps the text
        // before the first NUL. For "EN\0\0", split returns ["EN"]. A buffer of only NULs splits
        // to an empty array, because trailing empty strings are dropped, and the default "" is
        // kept.
        String[] firstNull = currentHandle.deviceData.m_tParametres.s_szLangue.toString().split("\0");

        String langue = "";
        if (firstNull.length > 0)
        {
            langue = firstNull[0];
        }
        buffer.append(myBundle.getString("about.language") + langue);

        buffer.append("\n");
        // These lines take their labels from the bundle, while the earlier block prints raw field
        // names, so only part of the about text is localized.
        buffer.append(myBundle.getString("about.image.width") + currentHandle.deviceData.m_tParametres.s_iImageWidth);
        buffer.append("\n");
        buffer.append(myBundle.getString("about.Image.Height") + currentHandle.deviceData.m_tParametres.s_iImageHeight);
        buffer.append("\n");
        String pathJ = "";
        String[] ijPath = currentHandle.deviceData.m_tParametres.s_szImageJPath.toString().split("\0");
        if (ijPath.length > 0)
        {
            pathJ = ijPath[0];
        }
        buffer.append(myBundle.getString("about.ImageJ.Path") + pathJ);
        buffer.append("\n");
        String saveDir = "";
        String[] autoPath = currentHandle.deviceData.m_tParametres.s_szAutoSaveDir.toString().split("\0");

        if (autoPath.length > 0)
        {
            saveDir = autoPath[0];
        }
        buffer.append(myBundle.getString("about.Autosave.Dir") + saveDir);
        buffer.append("\n");
        String iniFilePath = "";
        String[] iniPath = currentHandle.deviceData.m_tParametres.s_szIniFilePath.toString().split("\0");

        if (iniPath.length > 0)
        {
            iniFilePath = iniPath[0];
        }
        buffer.append(myBundle.getString("about.IniFile") + iniFilePath);

        buffer.append("\n");
        String tiffHeader = "";
        String[] pathTiff = currentHandle.deviceData.m_tParametres.s_szHeaderTiff.toString().split("\0");
        if (pathTiff.length > 0)
        {
            tiffHeader = pathTiff[0];
        }
        buffer.append(myBundle.getString("about.Tiff.Header") + tiffHeader);

        buffer.append("\n");
        buffer.append("s_iSnapDelayTimeOut = " + currentHandle.deviceData.m_tParametres.s_iSnapDelayTimeOut);

        buffer.append("\n");
        buffer.append("s_iPrepDownCounter = " + currentHandle.deviceData.m_tParametres.s_iPrepDownCounter);

        buffer.append("\n");
        buffer.append("s_iCalibInitImagesNbre = " + currentHandle.deviceData.m_tParametres.s_iCalibInitImagesNbre);

        buffer.append("\n");
        buffer.append("s_iPostPowerOnTestNbre = " + currentHandle.deviceData.m_tParametres.s_iPostPowerOnTestNbre);
        buffer.append("\n");
        buffer.append("s_iUSBPacketSize = " + currentHandle.deviceData.m_tParametres.s_iUSBPacketSize);
        buffer.append("\n");
        bug.logMessage(this, "getAboutInfoString Leaving: thread = " + Thread.currentThread().getId());

        return buffer.toString();
    }

    private void setStatusMessage(String strMessage)
    {

        // Status text is dropped, not buffered, until getMainPanelControls builds messagePanel, so
        // messages from callbacks that arrive before then are lost.
        if (messagePanel == null)
        {
            return;
        }
        messagePanel.messageBox.append(strMessage);
        // Moving the caret to the end of the document makes the text area scroll to the newest
        // line after each append.
        messagePanel.messageBox.setCaretPosition(messagePanel.messageBox.getDocument().getLength());
    }

    private void getMainPanelControls(JPanel mainPanel) throws ApplicationException
    {

        // create all the Swing GUI controls
        // We will use (GuiParamterSet) to display the controls like icons and the message

        if (messagePanel == null)
        {
            // The message panel is built once and reused. Each later main panel adds the same
            // component, and Swing's add removes it from its previous parent first.
            messagePanel = new MessagePanel();

            // get the URLs for the images
            URL urlReady = ThalesDriver.class.getResource("fsReady.PNG");

            // Each icon is loaded with getResource relative to this class. A missing resource
            // returns null, which leaves the icon null and makes the status label fall back to
            // bundle text.
            if (urlReady != null)
            {
                statusReady = new ImageIcon(urlReady);
            }
            URL urlProg = ThalesDriver.class.getResource("fsProg.PNG");
            if (urlProg != null)
            {

                statusProg = new ImageIcon(urlProg);
            }
            URL urlStop = ThalesDriver.class.getResource("fsStop.PNG");
            if (urlStop != null)
            {
                statusStop = new ImageIcon(urlStop);
            }
            URL urlPrepGris = ThalesDriver.class.getResource("prepGris.PNG");
            if (urlPrepGris != null)
            {
                prepGris = new ImageIcon(urlPrepGris);
            }
            URL urlPrepOff = ThalesDriver.class.getResource("prepOff.PNG");
            if (urlPrepOff != null)
            {
                prepOff = new ImageIcon(urlPrepOff);
            }
            URL urlPrepOn = ThalesDriver.class.getResource("prepOn.PNG");
            if (urlPrepOn != null)
            {
                prepOn = new ImageIcon(urlPrepOn);
            }
            URL urlLinkOK = ThalesDriver.class.getResource("usbLinkOK.PNG");
            if (urlLinkOK != null)
            {
                usbLinkOK = new ImageIcon(urlLinkOK);
            }
            URL urlLinkKO = ThalesDriver.class.getResource("usbLinkKO.PNG");
            if (urlLinkKO != null)
            {
                usbLinkKO = new ImageIcon(urlLinkKO);

            }
            URL urlXrayOn = ThalesDriver.class.getResource("xrayOn.PNG");
            if (urlXrayOn != null)
            {
                xrayOn = new ImageIcon(urlXrayOn);
            }
            URL urlXrayOff = ThalesDriver.class.getResource("xrayOff.PNG");
            if (urlXrayOff != null)
            {
                xrayOff = new ImageIcon(urlXrayOff);
            }

            // Sets the initial display before any callback arrives: USB link down, prep grey,
            // status in progress and x-ray off.
            if (usbLinkKO != null)
            {
                messagePanel.usbLabel.setText("");
                messagePanel.usbLabel.setIcon(usbLinkKO);
            }
            else
            {
                messagePanel.usbLabel.setText(myBundle.getString("Message.Panel.usb.ok"));
            }

            if (prepGris != null)
            {
                messagePanel.prepLabel.setText("");
                messagePanel.prepLabel.setIcon(prepGris);
            }
            else
            {
                messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep"));
            }

            if (statusProg != null)
            {
                messagePanel.statusLabel.setText("");
                messagePanel.statusLabel.setIcon(statusProg);
            }
            else
            {
                messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status"));
            }

            if (xrayOff != null)
            {

                messagePanel.xrayLabel.setText("");
                messagePanel.xrayLabel.setIcon(xrayOff);
            }
            else
            {
                messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray"));
            }

            // not ready yet.
            messagePanel.startStopButton.setVisible(false);

        }

        // The reused message panel goes first, and the parameter set follows it in the vertical
        // box layout.
        mainPanel.add(messagePanel);
        GuiParameterSet parameterSet = null;
        // The title joins the bundle label with the current handle's label, which includes the
        // serial number once startModule has run.
        parameterSet = (GuiParameterSet) parameterService.GUIParameterFactory(
                "GuiParameterSet",
                myBundle.getString("main.control.set.label")
                + currentHandle.getLocalizedLabel(),
                myBundle.getString("main.control.set.tooltip"),
                0,
                true);

        // no controls yet, so show a placeholder label

        if (parameterSet.size() == 0)
        {
            GuiParameterLabel label = (GuiParameterLabel) parameterService.GUIParameterFactory(
                    "GuiParameterLabel",
                    myBundle.getString("control.none.label"),
                    myBundle.getString("control.none.tooltip"),
                    0,
                    false);
            label.setText(myBundle.getString("control.none.label"));
            parameterSet.add(label);
        }

        // add the parameter set to the panel
        mainPanel.add(parameterSet.getJPanel());
        // validate and repaint are needed because the controls are added on the event thread after
        // the panel may already be on screen.
        mainPanel.validate();
        mainPanel.repaint();
    }

    /**
     * Create the control widgets in the auxiliary panel.
     *
     * @param auxPanel
     * @throws ApplicationException
     */
    private void getAuxPanelControls(JPanel auxPanel) throws ApplicationException
    {
        // create all the Swing GUI controls
        GuiParameterSet parameterSet = null;
        parameterSet = (GuiParameterSet) parameterService.GUIParameterFactory(
                "GuiParameterSet",
                myBundle.getString("main.control.set.label")
                + currentHandle.getLocalizedLabel(),
                myBundle.getString("main.control.set.tooltip"),
                0,
                true);
        // The control starts from the current demoMode. Changes go through the preference
        // service's invoker as a Command, so they can be undone and redone.
        GuiParameterBoolean p_demoMode = (GuiParameterBoolean) parameterService.GUIParameterFactory(
                "GuiParameterBoolean",
                myBundle.getString("aux.parameter.demoMode.label"),
                myBundle.getString("aux.parameter.demoMode.tooltip"),
                0,
                false);
        p_demoMode.setInitialValue(demoMode);
        p_demoMode.addGUIParameterChangeListener(new GuiParameterChangeListener()
        {
            public void dataChanged(
                    GuiParameterData data,
                    boolean DefaultChanged) throws ApplicationException
            {
                // create the command and invoke it
                preferenceService.getInvoker().invoke(new Command()
                {
                    // Holds the value from before execute, and then whichever value undo swapped
                    // out, so undo and redo toggle between the same two values.
                    private boolean old;

                    public void execute() throws ApplicationException
                    {
                        old = demoMode;
                        demoMode = ((GuiParameterBoolean) data).getValue();
                    }

                    public boolean canUndo()
                    {
                        return true;
                    }

                    public void undo() throws ApplicationException
                    {
                        // Swaps old and demoMode, then updates the control. Example: execute
                        // changes false to true and leaves old as false. Undo makes demoMode false
                        // and old true. Redo swaps again, giving true and false.
                        boolean holder = this.old;
                        this.old = demoMode;
                        demoMode = holder;
                        // updated the gui after executing the undo
                        ((GuiParameterBoolean) data).setValue(
                                demoMode,
                                false,
                                false);
                    }

                    public boolean canRedo()
                    {
                        return true;
                    }

                    public void redo() throws ApplicationException
                    {
                        undo(); // swap back
                    }

                    public String getName()
                    {
                        return myBundle.getString("aux.parameter.demoMode.command");
                    }
                });
            }
        });
        parameterSet.add(p_demoMode);
        if (parameterSet.size() == 0)
        {
            GuiParameterLabel label = (GuiParameterLabel) parameterService.GUIParameterFactory(
                    "GuiParameterLabel",
                    myBundle.getString("control.none.label"),
                    myBundle.getString("control.none.tooltip"),
                    0,
                    false);
            label.setText(myBundle.getString("control.none.label"));
            parameterSet.add(label);
        }
        // add the parameter set to the panel
        auxPanel.add(parameterSet.getJPanel());
        // revalidate and repaint are needed because the controls are added on the event thread
        // after the panel was returned.
        auxPanel.revalidate();
        auxPanel.repaint();
    }

    /**
     * Cette fonction attache les callbacks, lit les paramètres du détecteur et son numéro de série.
     */
    private synchronized void startModule()
    {
        // Runs through INIT_MODULE on the command thread. Because it is synchronized on the
        // driver, it cannot overlap stopModule, initThalesDevice or shutDownThalesDevice.
        if (!nativeLibraryPresent)
        {
            return;
        }
        // The JInvoke Callback objects bind to actionCallback and errorCallback by name, so
        // renaming either method breaks native callbacks without any compile error.
        bug.logMessage(this, "startModule Entering: thread = " + Thread.currentThread().getId());
        // Add New Callback function...

        IattacherExternalCallbacks(
                new Callback(
                this,
                "actionCallback"),
                new Callback(
                this,
                "errorCallback"));

        // The native call fills the handle's existing parameter structure in place, and the log
        // lines below dump each of its fields.
        IGetParametresByArg(currentHandle.deviceData.m_tParametres);

        bug.logMessage(this, "s_iTAcq                   = " + currentHandle.deviceData.m_tParametres.s_iTAcq);
        bug.logMessage(this, "s_iTMaxXraySync           = " + currentHandle.deviceData.m_tParametres.s_iTMaxXraySync);
        bug.logMessage(this, "s_iPurge                  = " + currentHandle.deviceData.m_tParametres.s_iPurge);
        bug.logMessage(this, "s_iNbrImagePurgeRanOn     = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOn);
        bug.logMessage(this, "s_iNbrImagePurgeRanOff    = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOff);
        bug.logMessage(this, "s_iNbrImageCalib          = " + currentHandle.deviceData.m_tParametres.s_iNbrImageCalib);
        bug.logMessage(this, "s_eTypeDeDetector         = " + currentHandle.deviceData.m_tParametres.s_eTypeDeDetector);
        bug.logMessage(this, "s_szLangue                = " + currentHandle.deviceData.m_tParametres.s_szLangue.toString());
        bug.logMessage(this, "s_iImageWidth             = " + currentHandle.deviceData.m_tParametres.s_iImageWidth);
        bug.logMessage(this, "s_iImageHeight            = " + currentHandle.deviceData.m_tParametres.s_iImageHeight);
        bug.logMessage(this, "s_szImageJPath            = " + currentHandle.deviceData.m_tParametres.s_szImageJPath.toString());
        bug.logMessage(this, "s_szAutoSaveDir           = " + currentHandle.deviceData.m_tParametres.s_szAutoSaveDir.toString());
        bug.logMessage(this, "s_szIniFilePath           = " + currentHandle.deviceData.m_tParametres.s_szIniFilePath.toString());
        bug.logMessage(this, "s_szHeaderTiff            = " + currentHandle.deviceData.m_tParametres.s_szHeaderTiff.toString());
        bug.logMessage(this, "s_iSnapDelayTimeOut       = " + currentHandle.deviceData.m_tParametres.s_iSnapDelayTimeOut);
        bug.logMessage(this, "s_iPrepDownCounter        = " + currentHandle.deviceData.m_tParametres.s_iPrepDownCounter);
        bug.logMessage(this, "s_iCalibInitImagesNbre    = " + currentHandle.deviceData.m_tParametres.s_iCalibInitImagesNbre);
        bug.logMessage(this, "s_iPostPowerOnTestNbre    = " + currentHandle.deviceData.m_tParametres.s_iPostPowerOnTestNbre);
        bug.logMessage(this, "s_iUSBPacketSize          = " + currentHandle.deviceData.m_tParametres.s_iUSBPacketSize);
        // Only these two fields are copied into the driver. The rest stay in the structure and are
        // read where they are needed.
        m_RanContinue = currentHandle.deviceData.m_tParametres.s_bRanContinue;
        m_eDetector = currentHandle.deviceData.m_tParametres.s_eTypeDeDetector;

        // Fixed DICOM values, sent to the native side before any capture. initThalesDevice repeats
        // the same block, and displayUsbIcon re-sends the structure on reconnection.
        currentHandle.deviceData.m_tParametresDicom.cPatientBirthdate = "01012006";
        currentHandle.deviceData.m_tParametresDicom.cPatientName = "Patient1";
        currentHandle.deviceData.m_tParametresDicom.cPatientSex = 'M';
        currentHandle.deviceData.m_tParametresDicom.kV = 20;
        currentHandle.deviceData.m_tParametresDicom.lOrganisationNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.cPatientID = "nom1";
        currentHandle.deviceData.m_tParametresDicom.lSerieNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.lStudyNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.mAs = 0.0;

        bug.logMessage(this, "calling ISetParametresDicomByPtr");
        ISetParametresDicomByPtr(currentHandle.deviceData.m_tParametresDicom);

        // A 20-byte buffer receives the serial number. A return of 0 counts as success; any other
        // value keeps the bundle's unavailable text.
        byte[] byteSerial = new byte[20];
        serialNumberString = myBundle.getString("SN.Unavailable");
        short result = IreadSerialNumber(byteSerial);

        if (result == 0)
        {
            // we successfully got the Serial Number
            String ByteString = Util.ptrToString(Util.byteArrayToPtr(byteSerial));
            // Keeps the text before the first NUL. A buffer that holds only NULs gives an empty
            // array, so the unavailable text stays in place.
            String[] firstNull = ByteString.split("\0");
            if (firstNull.length > 0)
            {
                serialNumberString = firstNull[0];
            }
        }
        // The label becomes the fixed prefix with the serial number in parentheses, and the handle
        // is marked installed. getName and getLocalizedLabel both report the new label.
        currentHandle.localizedLabel = "CADR " + "(" + serialNumberString + ")";
        currentHandle.installed = true;

        bug.logMessage(this, "startModule Leaving: thread = " + Thread.currentThread().getId());
    }

    /**
     * Cette fonction arrête le sequenceur, dé-initialise le détecteur et enleve les callbacks.
     */
    private synchronized void stopModule()
    {

        // Stops the sequencer if it is running, and deinitializes and deletes the native interface
        // object if initialized. The external callbacks are detached in every case where the
        // library is present.
        if (!nativeLibraryPresent)
        {
            return;
        }
        if (m_bStarted)
        {
            bug.logMessage(this, "calling stopSequencer");
            stopSequencer();
            m_bStarted = false;
            m_bIsStopping = true;
        }
        if (initialized)
        {
            bug.logMessage(this, "calling IDeInit");
            deInitSequencer();
            try
            {
                // Any Throwable from the delete is printed and swallowed, so the callback detach
                // below still runs.
                IdeleteInstanceAppInterface();
            }
            catch (Throwable ex)
            {

                ex.printStackTrace();
            }
        }
        // Removing the external callbacks...
        bug.logMessage(this, "calling IdetacherObs");
        IdettacherExternalCallbacks();

    }

    /**
     * Cette fonction permet d'initialiser la classe principal du detecteur FlashScan en suite et de demaraé le
     * sequenceur
     */
    private synchronized void initThalesDevice()
    {
        if (!nativeLibraryPresent)
        {
            return;
        }
        bug.logMessage(this, "OnInitDialog Entering: thread = " + Thread.currentThread().getId());
        // After a previous run, IpreInit is called directly before the new init. It is skipped on
        // the first start and does not pass through preInitSequencer.
        if (startedAtLeastOnce)
        {
            bug.logMessage(this, "Calling IpreInit: thread = " + Thread.currentThread().getId());
            IpreInit();
        }
        setStatusMessage(myBundle.getString("Thales.Starting.capture.status.message"));
        setStatusMessage("\n");

        // The parameters are read again here, so the buffer size and the E_FS35 checks use the
        // device's current values, not those from startModule.
        IGetParametresByArg(currentHandle.deviceData.m_tParametres);
        bug.logMessage(this, "s_iTAcq                   = " + currentHandle.deviceData.m_tParametres.s_iTAcq);
        bug.logMessage(this, "s_iTMaxXraySync           = " + currentHandle.deviceData.m_tParametres.s_iTMaxXraySync);
        bug.logMessage(this, "s_iPurge                  = " + currentHandle.deviceData.m_tParametres.s_iPurge);
        bug.logMessage(this, "s_iNbrImagePurgeRanOn     = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOn);
        bug.logMessage(this, "s_iNbrImagePurgeRanOff    = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOff);
        bug.logMessage(this, "s_iNbrImageCalib          = " + currentHandle.deviceData.m_tParametres.s_iNbrImageCalib);
        bug.logMessage(this, "s_eTypeDeDetector         = " + currentHandle.deviceData.m_tParametres.s_eTypeDeDetector);
        bug.logMessage(this, "s_szLangue                = " + currentHandle.deviceData.m_tParametres.s_szLangue.toString());
        bug.logMessage(this, "s_iImageWidth             = " + currentHandle.deviceData.m_tParametres.s_iImageWidth);
        bug.logMessage(this, "s_iImageHeight            = " + currentHandle.deviceData.m_tParametres.s_iImageHeight);
        bug.logMessage(this, "s_szImageJPath            = " + currentHandle.deviceData.m_tParametres.s_szImageJPath.toString());
        bug.logMessage(this, "s_szAutoSaveDir           = " + currentHandle.deviceData.m_tParametres.s_szAutoSaveDir.toString());
        bug.logMessage(this, "s_szIniFilePath           = " + currentHandle.deviceData.m_tParametres.s_szIniFilePath.toString());
        bug.logMessage(this, "s_szHeaderTiff            = " + currentHandle.deviceData.m_tParametres.s_szHeaderTiff.toString());
        bug.logMessage(this, "s_iSnapDelayTimeOut       = " + currentHandle.deviceData.m_tParametres.s_iSnapDelayTimeOut);
        bug.logMessage(this, "s_iPrepDownCounter        = " + currentHandle.deviceData.m_tParametres.s_iPrepDownCounter);
        bug.logMessage(this, "s_iCalibInitImagesNbre    = " + currentHandle.deviceData.m_tParametres.s_iCalibInitImagesNbre);
        bug.logMessage(this, "s_iPostPowerOnTestNbre    = " + currentHandle.deviceData.m_tParametres.s_iPostPowerOnTestNbre);
        bug.logMessage(this, "s_iUSBPacketSize          = " + currentHandle.deviceData.m_tParametres.s_iUSBPacketSize);
        m_RanContinue = currentHandle.deviceData.m_tParametres.s_bRanContinue;
        m_eDetector = currentHandle.deviceData.m_tParametres.s_eTypeDeDetector;

        currentHandle.deviceData.m_tParametresDicom.cPatientBirthdate = "01012006";
        currentHandle.deviceData.m_tParametresDicom.cPatientName = "Patient1";
        currentHandle.deviceData.m_tParametresDicom.cPatientSex = 'M';
        currentHandle.deviceData.m_tParametresDicom.kV = 20;
        currentHandle.deviceData.m_tParametresDicom.lOrganisationNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.cPatientID = "nom1";
        currentHandle.deviceData.m_tParametresDicom.lSerieNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.lStudyNumber = 1;
        currentHandle.deviceData.m_tParametresDicom.mAs = 0.0;

        bug.logMessage(this, "calling ISetParametresDicomByPtr");
        ISetParametresDicomByPtr(currentHandle.deviceData.m_tParametresDicom);
        bug.logMessage(this, "OnInitDialog Leaving: thread = " + Thread.currentThread().getId());

        // From onFinInitDialog here
        pixr = new PIXR();
        // The pixel buffer is sized from the reported height times width, so 1560 by 1560 gives
        // 2,433,600 shorts. A new buffer replaces the old one on every init.
        int dimension = currentHandle.deviceData.m_tParametres.s_iImageHeight * currentHandle.deviceData.m_tParametres.s_iImageWidth;
        pixr.image = new short[dimension];

        // from OnButtonDialog
        bug.logMessage(this, "OnFinInitDialog Entering: thread = " + Thread.currentThread().getId());
        // initSequencer calls IInit only while initialized is false. The check flags and the
        // sequencer start below run only once initialized is true.
        initSequencer();
        if (initialized)
        {
            bug.logMessage(this, "calling ISetCheckTiff");
            ISetCheckDicom(true);
            bug.logMessage(this, "calling IsetCheckTest");
            IsetCheckTest(true);
            bug.logMessage(this, "calling IsetCheckPostPowerOn");
            // E_FS35 detectors skip the post-power-on check, and the other types run it.
            // displayUsbIcon applies the same rule on reconnection.
            if (m_eDetector == E_TypeDetector.E_FS35)
            {
                IsetCheckPostPowerOn(false);
            }
            else
            {
                IsetCheckPostPowerOn(true);
            }
            bug.logMessage(this, "calling IsetCheckCalibration");
            IsetCheckCalibration(false);
            bug.logMessage(this, "calling IsetCheckSnapXRay");
            IsetCheckSnapXRay(true);
            bug.logMessage(this, "calling IsetCheckSnapXRaySync");
            IsetCheckSnapXRaySync(false);

            bug.logMessage(this, "calling startSequencer");
            // A successful start sets startedAtLeastOnce, which sends later captureMedia calls
            // down the pendant-enable path.
            startSequencer();
        }
        bug.logMessage(this, "OnFinInitDialog Leaving: thread = " + Thread.currentThread().getId());
    }

    /**
     * Cette fonction permet de stopper le sequenceur et de dé-initialiser la classe principal du detecteur FlashScan.
     */
    private synchronized void shutDownThalesDevice()
    {
        if (!nativeLibraryPresent)
        {
            return;
        }
        bug.logMessage(this, "shutDownThalesDevice Entering: thread = " + Thread.currentThread().getId());
        // A running sequencer is stopped, and its panel icons are reset to prep grey, x-ray off
        // and status stop. Deinit follows whenever initialized is true, even if the sequencer was
        // not running.
        if (m_bStarted)
        {
            // OnButtonDialog
            setStatusMessage(myBundle.getString("Thales.Stopping.status.message"));
            setStatusMessage("\n");
            bug.logMessage(this, "calling stopSequencer");
            stopSequencer();
            m_bStarted = false;
            m_bIsStopping = true;
            if (messagePanel == null)
            {
                // do nothing
            }
            else
            {
                if (prepGris != null)
                {
                    messagePanel.prepLabel.setText("");
                    messagePanel.prepLabel.setIcon(prepGris);
                }
                else
                {
                    messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep"));
                }

                if (xrayOff != null)
                {

                    messagePanel.xrayLabel.setText("");
                    messagePanel.xrayLabel.setIcon(xrayOff);
                }
                else
                {
                    messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray"));
                }

                if (statusStop != null)
                {
                    messagePanel.statusLabel.setText("");
                    messagePanel.statusLabel.setIcon(statusStop);
                }
                else
                {
                    messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status.stop"));
                }
            }

        }
        // From OnFinInitDialog
        if (initialized)
        {
            bug.logMessage(this, "calling deInitSequencer");
            deInitSequencer();
        }
        setStatusMessage(myBundle.getString("Thales.Stopped.status.message."));
        setStatusMessage("\n");
        bug.logMessage(this, "shutDownThalesDevice Leaving: thread = " + Thread.currentThread().getId());
    }

    private boolean isCaptureStarted()
    {
        return captureStarted;
    }

    private void setCaptureStarted(boolean started)
    {
        captureStarted = started;
    }

    /**
     * Picks up a DICOM file that the native side saved to its auto-save directory, instead of
     * reading pixels from memory. It waits for a file, takes the last one after sorting, waits for
     * its size to settle, decodes and wraps it, deletes it, and announces capture complete. The
     * finally block clears captureStarted and the GUI wait on every exit.
     */
    private void waitForMedia()
    {
        bug.logMessage(this, "Starting waitForMedia");
        try
        {
            // Assumes you have the hardware handle for the Device already.
            setCaptureStarted(false);

            ThalesHandle thalHandle = currentHandle;
            guiService.setGuiWait(true);
            ThalesDriver driver = this;

            bug.logMessage(this, "waitForMedia: identify the autosave directory");
            // get the last directory for which we wrote
            String s_Directory = "";

            // The directory name is the text before the first NUL of the native buffer. An all-NUL
            // buffer leaves the initial "" in place.
            String[] firstNull = thalHandle.getDeviceData().m_tParametres.s_szAutoSaveDir.toString().split("\0");
            if (firstNull.length > 0)
            {
                s_Directory = firstNull[0];
            }

            File lastDirectory = new File(s_Directory); // obtain a handle to the last capture directory
            if (lastDirectory == null)
            {
                this.fireDeviceDriverListenerDeviceError(
                        driver,
                        thalHandle,
                        "An error occured while identifying the autosave directory" + s_Directory + ".");
                setCaptureStarted(false);
                guiService.setGuiWait(false);
                return;
            }
            bug.logMessage(this, "waitForMedia: waiting for the file to arrive....");
            File[] list = null;
            // Polls once a second, for up to 30 seconds, until the directory lists at least one
            // entry. listFiles returns null when the path is not a readable directory, and that
            // counts as empty.
            for (int i = 0;
                    i < 30;
                    i++)
            {

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                bug.logMessage(this, "waitForMedia: listing the files");
                list = lastDirectory.listFiles();
                if (list == null || list.length <= 0)
                {
                    continue;
                }
                else
                {
                    break;
                }
            }
            if (list == null || list.length == 0)
            {
                this.fireDeviceDriverListenerDeviceError(
                        driver,
                        thalHandle,
                        "File not found in the autosave directory: " + s_Directory + ".");
                setCaptureStarted(false);
                guiService.setGuiWait(false);
                return;
            }
            // With several files, the array is sorted with FileComparator and the last element is
            // taken as the file to load.
            if (list.length > 1)
            {
                bug.logMessage(this, "waitForMedia: sorting the filenames");
                // so we sort
                Arrays.sort(
                        list,
                        new FileComparator());
            }
            File lastFile = list[list.length - 1];
            // The size-settle loop ignores readings of 5000 bytes or less and stops when a reading
            // above 5000 equals the previous one. For example, readings of 3000, 12000, 24000 and
            // 24000 stop it at the fourth second. It takes at most 30 readings.
            long sdl = 0;
            long dl = 0;
            // wait until the file size stops changing
            for (int i = 0;
                    i < 30;
                    i++)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                sdl = lastFile.length();
                bug.logMessage(this, "File size was " + sdl + "(bytes)");
                if (sdl > 5000)
                {
                    long diff = Math.abs(sdl - dl);
                    if (diff != 0)
                    {
                        dl = sdl;
                        continue;
                    }
                    else
                    {
                        break; // ready to read
                    }
                }
            }
            // If the size was still changing after the last reading, the file is reported as not
            // lockable and the capture ends.
            if (Math.abs(sdl - dl) != 0)
            {
                this.fireDeviceDriverListenerDeviceError(
                        driver,
                        thalHandle,
                        "Could not obtain a file lock for: " + s_Directory + ".");
                setCaptureStarted(false);
                guiService.setGuiWait(false);
                return;
            }
            bug.logMessage(this, "File size was " + sdl + "(bytes)");
            try
            {
                // An extra half-second pause after the size has settled, before the file is read.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            bug.logMessage(this, "waitForMedia Capturing filename: " + lastFile.getPath());
            // we have a filename to capture
            if (!lastFile.getPath().toLowerCase().endsWith(".dcm"))
            {
                // Only a path ending in ".dcm", in any letter case, is decoded. Any other last
                // file is reported as an error.
                this.fireDeviceDriverListenerDeviceError(
                        driver,
                        thalHandle,
                        "Last saved file was non DICOM in: " + s_Directory + ".");
                setCaptureStarted(false);
                guiService.setGuiWait(false);
                return;
            }
            DicomCodec dcmCodec;
            dcmCodec = new DicomCodec();
            bug.logMessage(this, "waitForMedia: dcmCodec.readFile(file)");
            // DicomCodec decodes the file, and getReadImage yields the BufferedImage that becomes
            // the wrapper's source image.
            dcmCodec.readFile(lastFile);
            BufferedImage rawImage = dcmCodec.getReadImage();
            bug.logMessage(this, "waitForMedia: creating and initializing the image wrapper");

            // and wrap it
            ImageWrapper newImageWrapper = new ImageWrapper();
            // this can modify the image
            newImageWrapper.setSourceImage(rawImage);
            // The device, pre-treatment and treatment stacks are all taken from getTreatmentStack.
            // Whether they are one object or three depends on TreatmentService.
            newImageWrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
            newImageWrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
            newImageWrapper.setTreatmentStack(treatmentService.getTreatmentStack());
            newImageWrapper.setAnnotationStack(treatmentService.getAnnotationStack());
            newImageWrapper.setMetaDataStack(treatmentService.getMetaDataStack());

            // Following is a set of properties set irrespectively of any source image placed in ImageWrapper
            exposureService.setMetaDataKeys(newImageWrapper);

            // Fixed hardware and image metadata. The serial number is added only when it was read,
            // meaning it differs from the bundle's unavailable text.
            newImageWrapper.setMetaDataValue(
                    "hardware.manufacturer",
                    "Northwind Medical");
            newImageWrapper.setMetaDataValue(
                    "hardware.manufacturer.model.name",
                    "FLASHSCAN");
            if (serialNumberString != null && !serialNumberString.equals(myBundle.getString("SN.Unavailable")))
            {
                newImageWrapper.setMetaDataValue(
                        "hardware.device.sn",
                        this.serialNumberString);
            }
            newImageWrapper.setMetaDataValue(
                    "image.modality",
                    "DX");
            newImageWrapper.setMetaDataValue(
                    "image.type",
                    "ORIGINALPRIMARY");

            // hardware.type is chosen per detector type. For an unknown type, this code sets no
            // hardware.type at all.
            if (currentHandle.deviceData.m_tParametres.s_eTypeDeDetector == E_TypeDetector.E_FS23)
            {
                newImageWrapper.setMetaDataValue(
                        "hardware.type",
                        "THALES23");
            }
            else if (currentHandle.deviceData.m_tParametres.s_eTypeDeDetector == E_TypeDetector.E_FS24)
            {
                newImageWrapper.setMetaDataValue(
                        "hardware.type",
                        "THALES24");
            }
            else if (currentHandle.deviceData.m_tParametres.s_eTypeDeDetector == E_TypeDetector.E_FS35)
            {
                newImageWrapper.setMetaDataValue(
                        "hardware.type",
                        "THALES35");
            }
            // add the media to the available media
            media.add(newImageWrapper);

            setCaptureStarted(false);

            bug.logMessage(this, "waitForMedia: removing the file from the autosave directory");
            // The file is deleted after it has been decoded, so the next capture's directory
            // listing does not find it again.
            lastFile.delete();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            bug.logMessage(this, "fireDeviceDriverListenerDeviceCaptureComplete invoked from waitForMedia()");
            // Capture complete also queues a pendant disable before it notifies the listeners.
            this.fireDeviceDriverListenerDeviceCaptureComplete(
                    driver,
                    thalHandle);

            guiService.setGuiWait(false);
        }
        catch (UnsatisfiedLinkError ule)
        {
            // report this to the users as a fatal error
            Application.getUtilities().requestApplicationShutdown(
                    new ApplicationException("A severe error occured with the CADR hardware.", "The driver is missing or improperly installed.", ule));
        }
        catch (ApplicationException ae)
        {
            // A missing native library on this path is reported as a fatal error. An
            // ApplicationException from decoding or from a listener also requests a shutdown.
            Application.getUtilities().requestApplicationShutdown(ae);
        }
        finally
        {
            bug.logMessage(this, "Closing waitForMedia");
            setCaptureStarted(false);
            guiService.setGuiWait(false);
        }
    }

    /**
     * Callback invoked by the native sequencer for each action.
     *
     * @param action The main action code.
     * @param ready The ready flag reported with the action.
     * @return Always true.
     */
    public boolean actionCallback(int action, boolean ready)
    {
        // Called from native code through the Callback registered in startModule, on whichever
        // thread the library uses. Image conversion and listener calls are moved to new
        // DriverThreads. Panel and status updates run on the calling thread. It returns true for
        // every action.
        bug.logMessage(this, "actionCallback Entering: Thread = " + Thread.currentThread().getId());
        // final method argument used in callback methods below
        final ThalesDriver driver = this;

        // The two arguments are copied into a local structure that the switch reads. It is not
        // kept after the call.
        T_ACTION_OBSERVATEURS m_tEnvoieeDepuisSequenceur = new T_ACTION_OBSERVATEURS();
        m_tEnvoieeDepuisSequenceur.m_eActionPrincipale = action;
        m_tEnvoieeDepuisSequenceur.m_bReady = ready;

        switch (m_tEnvoieeDepuisSequenceur.m_eActionPrincipale)
        {
            // Initialization began: the status icon shows in progress. An armed capture tells the
            // listeners the device is not ready.
            case T_ACTION_PRINCIPALE.DEBUT_INIT:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") DEBUT_INIT");
                bug.logMessage(
                        "OnCommandInit",
                        "Entering: thread = " + Thread.currentThread().getId());

                if (messagePanel == null)
                {
                    // the main panel has not been built
                }
                else if (statusProg != null)
                {
                    messagePanel.statusLabel.setText("");
                    messagePanel.statusLabel.setIcon(statusProg);
                }
                else
                {
                    messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status"));
                }
                setStatusMessage(myBundle.getString("Message.box.Initailized"));
                setStatusMessage("\n");
                //Following if-statement added for updating the UI with capture status.
                if (this.isCaptureStarted())
                {
                    new DriverThread(new Runnable()
                    {

                        public void run()
                        {
                            try
                            {
                                fireDeviceDriverListenerDeviceNotReady(
                                        driver,
                                        currentHandle);
                            }
                            catch (ApplicationException e)
                            {
                                Application.getUtilities().requestApplicationShutdown(e);
                                return;
                            }
                        }
                    }).start();
                }
                bug.logMessage(
                        "OnCommandInit",
                        "Leaving: thread = "
                        + Thread.currentThread().getId());
                break;
            // On success, the status word is read to set the USB icon, which also re-arms the
            // check flags when the detector is connected. On failure, the status shows stop. If a
            // capture is armed, the listeners get an error and the capture is disarmed.
            case T_ACTION_PRINCIPALE.FIN_INIT:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") FIN_INIT");
                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {
                    setStatusMessage(myBundle.getString("Message.box.status.ok"));
                    setStatusMessage("\n");

                    this.onButtonReadStatus();
                }
                else
                {

                    setStatusMessage(myBundle.getString("Message.Panel.status.stop"));
                    setStatusMessage("\n");

                    if (messagePanel == null)
                    {
                        // the main panel has not been built
                    }
                    else if (statusStop != null)
                    {
                        messagePanel.statusLabel.setText("");
                        messagePanel.statusLabel.setIcon(statusStop);
                    }
                    else
                    {
                        messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status.stop"));
                    }

                    this.onButtonReadStatus();
                    //Following if-statement added for updating the UI with capture status.
                    if (this.isCaptureStarted())
                    {
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    fireDeviceDriverListenerDeviceError(
                                            driver,
                                            currentHandle,
                                            "Initialization failed.");
                                    // The capture is disarmed only after the error has been
                                    // delivered, and the pendant disable is queued on the command
                                    // thread.
                                    setCaptureStarted(false);
                                    thalesThread.setPendantEnable(false);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }

                break;
            // End of a phase: only a status line is written.
            case T_ACTION_PRINCIPALE.PHASE_TERMINER:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") PHASE_TERMINER");
                setStatusMessage(myBundle.getString("Status.message.end"));
                setStatusMessage("\n");
                break;
            // A frame is ready in native memory. A DriverThread copies it into an image, applies
            // the treatments, stores the result in media and fires capture complete.
            case T_ACTION_PRINCIPALE.ACQUISITION_DUNE_IMAGE:
            {
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") ACQUISITION_DUNE_IMAGE");
                DriverThread t1 = new DriverThread(new Runnable()
                {

                    public void run()
                    {
                        try
                        {
                            // The GUI wait is switched on for the conversion and switched off just
                            // before capture complete is fired.
                            guiService.setGuiWait(
                                    true);
                            // A plain int incremented from these acquisition threads and used only
                            // in the log.
                            counter++;
                            bug.logMessage(this, "actionCallBack()- Count Call for each acquire " + counter);
                            setStatusMessage(myBundle.getString("Thales.image.acq.status.message"));
                            setStatusMessage("\n");
                            // Cleared before the copy, so PREP and XRAY callbacks that arrive
                            // meanwhile no longer notify the listeners.
                            setCaptureStarted(false);
                            // Fills the shared pixr in place (w, h, d and image). pixr is
                            // allocated by initThalesDevice.
                            IgetPixr(pixr);

                            bug.logMessage(this, "pixr.w = " + pixr.w);
                            bug.logMessage(this, "pixr.h = " + pixr.h);
                            bug.logMessage(this, "pixr.d = " + pixr.d);
                            // TYPE_USHORT_GRAY stores 16-bit unsigned samples. Each short is
                            // widened to int for setSample and stored in 16 bits, so a short of -1
                            // reads back as 65535.
                            BufferedImage bi = new BufferedImage(
                                    pixr.w,
                                    pixr.h,
                                    BufferedImage.TYPE_USHORT_GRAY);
                            WritableRaster raster = bi.getRaster();

                            // A row-major copy: count always equals y times w plus x. With w equal
                            // to 1560, the pixel at x 2, y 1 comes from image[1562], so the array
                            // needs at least w times h values.
                            int count = 0;
                            for (int y = 0;
                                    y < pixr.h;
                                    y++)
                            {
                                for (int x = 0;
                                        x < pixr.w;
                                        x++)
                                {
                                    raster.setSample(
                                            x,
                                            y,
                                            0,
                                            pixr.image[count]);
                                    count++;
                                }
                            }
                            bug.logMessage(this, "creating and initializing the image wrapper");

                            ImageWrapper iw = new ImageWrapper();
                            // this can modify the image
                            iw.setSourceImage(bi);

                            iw.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
                            iw.setPreTreatmentStack(treatmentService.getTreatmentStack());
                            iw.setTreatmentStack(treatmentService.getTreatmentStack());
                            iw.setAnnotationStack(treatmentService.getAnnotationStack());
                            iw.setMetaDataStack(treatmentService.getMetaDataStack());

                            // Check if the thales.txt file exists in the current directory to apply the specified image processing
                            // treatments
                            File thalesConfigFile = new File("thales.txt");
                            // The treatments chosen below go onto the pre-treatment stack, either
                            // the default chain or the chain listed in the text file.
                            OperatorStack opStack = iw.getPreTreatmentStack();

                            // No thales file, so apply default treatments
                            if (!thalesConfigFile.exists())
                            {
                                // With no such file in the working directory, the default chain is
                                // used in this order: auto.crop, invert, window.level.gamma,
                                // unsharpen.
                                opStack.addOperator(treatmentService.getTreatment("auto.crop"));
                                opStack.addOperator(treatmentService.getTreatment("invert"));
                                opStack.addOperator(treatmentService.getTreatment("window.level.gamma"));
                                opStack.addOperator(treatmentService.getTreatment("unsharpen"));
                            }
                            // Applying treatments based on the treatments available in thales.txt
                            else
                            {
                                // Try-with-resources closes the reader. Each line names a
                                // treatment, added in file order. A line containing "//" is
                                // skipped, and a name that getTreatment rejects is logged and
                                // skipped, so one bad line does not stop the rest.
                                try (BufferedReader br = new BufferedReader(new FileReader(thalesConfigFile)))
                                {
                                    String newLine = "";
                                    int count2 = 0;
                                    int totalTreatNum = treatmentService.getRegisteredTreatmentNames().length;
                                    while ((newLine = br.readLine()) != null)
                                    {

                                        if (newLine.contains("//") && newLine.contains("/"))
                                        {
                                            continue;
                                        }
                                        
                                        
                                       try {
                                           opStack.addOperator(treatmentService.getTreatment(newLine));
                                         
                                       }
                                       catch (ApplicationException ae)
                                       {
                                          bug.logMessage(this, "Invalid Treatment name:" + newLine);
                                       }
                                       
                                    }
                                }

                                catch (FileNotFoundException e)
                                {

                                    // A read error prints a stack trace and keeps whatever
                                    // operators were added before it.
                                    e.printStackTrace();
                                }
                                catch (IOException e)
                                {

                                    e.printStackTrace();
                                }

                            }

                            iw.getFinalImage();

                            exposureService.setMetaDataKeys(iw);

                            media.add(iw);

                            bug.logMessage(this, "Media Size in CADR Driver- actionCallback function:" + media.size());
                            guiService.setGuiWait(false);

                            // Capture complete also queues a pendant disable, so the device stays
                            // disabled until captureMedia enables it again.
                            fireDeviceDriverListenerDeviceCaptureComplete(
                                    driver,
                                    currentHandle);
                        }
                        catch (ApplicationException e)
                        {
                            Application.getUtilities().requestApplicationShutdown(e);
                        }
                    }
                });
                t1.start();
            }
            break;
            case T_ACTION_PRINCIPALE.PREP:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") PREP");
                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {
                    // Prep state reaches listeners only while a capture is armed. The prep status
                    // line is written once per cycle, and m_bPrepAffiche is cleared again when a
                    // purge ends (PURGE with ready false).
                    if (this.isCaptureStarted())
                    {
                        //Following if-statement added for updating the UI with capture status.
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    if (messagePanel == null)
                                    {
                                        // the main panel has not been built
                                    }
                                    else if (prepOn != null)
                                    {
                                        messagePanel.prepLabel.setText("");
                                        messagePanel.prepLabel.setIcon(prepOn);
                                    }
                                    else
                                    {
                                        messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep.on"));
                                    }

                                    if (!m_bPrepAffiche)
                                    {
                                        setStatusMessage(myBundle.getString("Status.mssage.prep"));
                                        setStatusMessage("\n");
                                        m_bPrepAffiche = true;
                                    }
                                    fireDeviceDriverListenerDeviceReady(
                                            driver,
                                            currentHandle);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                else
                {
                    // Prep released while a capture is armed: the prep icon shows off and the
                    // listeners hear not ready. m_bPrepAffiche is left as it is.
                    if (this.isCaptureStarted())
                    {
                        //Following if-statement added for updating the UI with capture status.
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    if (messagePanel == null)
                                    {
                                        // the main panel has not been built
                                    }
                                    else if (prepOff != null)
                                    {
                                        messagePanel.prepLabel.setText("");
                                        messagePanel.prepLabel.setIcon(prepOff);
                                    }
                                    else
                                    {
                                        messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep.off"));
                                    }
                                    fireDeviceDriverListenerDeviceNotReady(
                                            driver,
                                            currentHandle);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                break;
            // Between prep and x-ray: only a wait message is written.
            case T_ACTION_PRINCIPALE.PREP_XRAY:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") PREP_XRAY");
                setStatusMessage(myBundle.getString("Status.message.wait"));
                setStatusMessage("\n");
                break;
            // With the ready flag set, the x-ray icon and the ready text are set on the callback
            // thread. The listeners are notified only while a capture is armed.
            case T_ACTION_PRINCIPALE.XRAY:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") XRAY");
                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {

                    if (messagePanel == null)
                    {
                        // the main panel has not been built
                    }
                    else if (xrayOn != null)
                    {
                        messagePanel.xrayLabel.setText("");
                        messagePanel.xrayLabel.setIcon(xrayOn);
                    }
                    else
                    {
                        messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray.on"));
                    }
                    setStatusMessage(myBundle.getString("Status.message.ready"));
                    setStatusMessage("\n");
                    //Following if-statement added for updating the UI with capture status.
                    if (this.isCaptureStarted())
                    {
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    fireDeviceDriverListenerDeviceReady(
                                            driver,
                                            currentHandle);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                else
                {
                    if (messagePanel == null)
                    {
                        // the main panel has not been built
                    }
                    else if (xrayOff != null)
                    {

                        messagePanel.xrayLabel.setText("");
                        messagePanel.xrayLabel.setIcon(xrayOff);
                    }
                    else
                    {
                        messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray"));
                    }
                    //Following if-statement added for updating the UI with capture status.
                    if (this.isCaptureStarted())
                    {
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    fireDeviceDriverListenerDeviceNotReady(
                                            driver,
                                            currentHandle);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                break;
            // A USB change from the sequencer uses the same update as onButtonReadStatus. A
            // reconnection also re-arms the check flags and re-sends the DICOM parameters.
            case T_ACTION_PRINCIPALE.USB:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") USB");
                displayUsbIcon(m_tEnvoieeDepuisSequenceur.m_bReady);
                break;
            case T_ACTION_PRINCIPALE.FIN_DES_AUTOTESTS:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") FIN_DES_AUTOTESTS");
                // okToStop records whether the automatic tests passed. Type 2 detectors run
                // without the post-power-on check, so their panel moves to the ready state here.
                // The other types reach it at FIN_DES_TESTS_PATTERNS, after the pattern tests.
                okToStop = m_tEnvoieeDepuisSequenceur.m_bReady;

                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {

                    setStatusMessage(myBundle.getString("Status.message.auto.test"));
                    setStatusMessage("\n");
                    this.onButtonReadStatus();
                    // In this branch, only the E_FS35 type moves the panel to prep off and status
                    // ready. For the other types, that update comes from FIN_DES_TESTS_PATTERNS.
                    if (m_eDetector == E_TypeDetector.E_FS35)
                    {
                        mettreAJourApresTest();
                    }
                }
                else
                {

                    setStatusMessage(myBundle.getString("Status.message.auto.test"));
                    setStatusMessage("\n");
                    if (messagePanel == null)
                    {
                        // the main panel has not been built
                    }
                    else if (statusStop != null)
                    {
                        messagePanel.statusLabel.setText("");
                        messagePanel.statusLabel.setIcon(statusStop);
                    }
                    else
                    {
                        messagePanel.statusLabel.setText(myBundle.getString("Mesasge.Panel.status.stop"));
                    }
                    //Following if-statement added for updating the UI with capture status.
                    if (this.isCaptureStarted())
                    {
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    fireDeviceDriverListenerDeviceError(
                                            driver,
                                            currentHandle,
                                            "Automatic tests failed.");
                                    setCaptureStarted(false);
                                    thalesThread.setPendantEnable(false);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                break;
            case T_ACTION_PRINCIPALE.FIN_DES_TESTS_PATTERNS:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") FIN_DES_TESTS_PATTERNS");

                // Records the pattern-test result. The test and post-power-on checks are switched
                // off on both outcomes, and only displayUsbIcon(true) switches them back on.
                okToStop = m_tEnvoieeDepuisSequenceur.m_bReady;
                IsetCheckTest(false);
                IsetCheckPostPowerOn(false);

                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {
                    setStatusMessage(myBundle.getString("Status.message.pattern.test"));
                    setStatusMessage("\n");
                    mettreAJourApresTest();
                }
                else
                {

                    setStatusMessage(myBundle.getString("Status.message.pattern.test"));
                    setStatusMessage("\n");
                    if (messagePanel == null)
                    {
                        // the main panel has not been built
                    }
                    else if (statusStop != null)
                    {
                        messagePanel.statusLabel.setText("");
                        messagePanel.statusLabel.setIcon(statusStop);
                    }
                    else
                    {
                        messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status.stop"));
                    }
                    //Following if-statement added for updating the UI with capture status.
                    if (this.isCaptureStarted())
                    {
                        new DriverThread(new Runnable()
                        {

                            public void run()
                            {
                                try
                                {
                                    fireDeviceDriverListenerDeviceError(
                                            driver,
                                            currentHandle,
                                            "Pattern test failed.");
                                    setCaptureStarted(false);
                                    thalesThread.setPendantEnable(false);
                                }
                                catch (ApplicationException e)
                                {
                                    Application.getUtilities().requestApplicationShutdown(e);
                                    return;
                                }
                            }
                        }).start();
                    }
                }
                break;
            case T_ACTION_PRINCIPALE.PURGE:
                bug.logMessage(this, "actionCallback (" + m_tEnvoieeDepuisSequenceur.m_eActionPrincipale + ") PURGE");
                // With the ready flag set, the start text is written. Otherwise the end and wait
                // texts are written and the prep flag is reset.
                if (m_tEnvoieeDepuisSequenceur.m_bReady)
                {
                    setStatusMessage(myBundle.getString("Message.box.status.init"));
                    setStatusMessage("\n");
                }
                else
                {
                    setStatusMessage(myBundle.getString("Message.box.status.end.init"));
                    setStatusMessage("\n");
                    setStatusMessage(myBundle.getString("Message.box.status.wait"));
                    setStatusMessage("\n");
                    m_bPrepAffiche = false;
                }
                break;
            default:
                break;
        }
        bug.logMessage(this, "actionCallback Leaving: thread = " + Thread.currentThread().getId());
        return (true);
    }

    /**
     * Called from native code with an error code. Without messagePanel it returns false and writes
     * nothing. Otherwise it returns true for every code, including unknown ones. Four codes are
     * only logged, and the three CSV loading codes share one message.
     */
    public boolean errorCallback(int nbrError)
    {
        bug.logMessage(this, "errorCallback: error = " + nbrError + " Thread = " + Thread.currentThread().getId());
        if (messagePanel == null)
        {
            return false;
        }
        // The cases switch on T_ERREUR values, not on the ERR_ constants this class declares.
        switch (nbrError)
        {
            case T_ERREUR.MEM_CORRECTION_LIB:
                bug.logMessage(this, "errorCallback (" + nbrError + ") MEM_CORRECTION_LIB");

                setStatusMessage(
                        myBundle.getString("thales.error.correctlib"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.READING_TIFF:
                bug.logMessage(this, "errorCallback (" + nbrError + ") READING_TIFF");

                setStatusMessage(
                        myBundle.getString("thales.error.reference.images"));
                setStatusMessage("\n");
                break;

            case T_ERREUR.WRITING_TIFF:
                bug.logMessage(this, "errorCallback (" + nbrError + ") WRITING_TIFF");

                setStatusMessage(
                        myBundle.getString("thales.error.save.image"));
                setStatusMessage("\n");
                break;

            case T_ERREUR.NOREFIMAGE:
                bug.logMessage(this, "errorCallback (" + nbrError + ") NOREFIMAGE");

                setStatusMessage(
                        myBundle.getString("thales.error.no.ref.image.found"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.NOCREATEPIXR:
                bug.logMessage(this, "errorCallback (" + nbrError + ") NOCREATEPIXR");
                setStatusMessage(
                        myBundle.getString("thales.error.NOCREATEPIXR"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.BADIMAGE:
                bug.logMessage(this, "errorCallback (" + nbrError + ") BADIMAGE");
                setStatusMessage(
                        myBundle.getString("thales.error.Invalid.image"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.GAINNOTCALCULATED:
                bug.logMessage(this, "errorCallback (" + nbrError + ") GAINNOTCALCULATED");
                setStatusMessage(
                        myBundle.getString("thales.error.gain"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.NO_DARK_BAND:
                bug.logMessage(this, "errorCallback (" + nbrError + ") NO_DARK_BAND");
                break;
            case T_ERREUR.BAD_ROI:
                bug.logMessage(this, "errorCallback (" + nbrError + ") BAD_ROI");
                setStatusMessage(
                        myBundle.getString("thales.error.roi"));
                setStatusMessage("\n");

                break;
            case T_ERREUR.WRONG_COR_LIB_PARAMS:
                bug.logMessage(this, "errorCallback (" + nbrError + ") WRONG_COR_LIB_PARAMS");
                setStatusMessage(
                        myBundle.getString("thales.error.correctlib.parameters"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.PARAMS_OUTOF_BOUND:
                bug.logMessage(this, "errorCallback (" + nbrError + ") PARAMS_OUTOF_BOUND");
                setStatusMessage(
                        myBundle.getString("thales.error.offset"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.INVALID_FILE_NAME:
                bug.logMessage(this, "errorCallback (" + nbrError + ") INVALID_FILE_NAME");
                setStatusMessage(
                        myBundle.getString("thales.error.csv"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.NO_DEFECT_PIXELS_LIST:
                bug.logMessage(this, "errorCallback (" + nbrError + ") NO_DEFECT_PIXELS_LIST");
                break;
            case T_ERREUR.IMPOSSIBLE_TO_OPEN_CSV_FILE:
                bug.logMessage(this, "errorCallback (" + nbrError + ") IMPOSSIBLE_TO_OPEN_CSV_FILE");
                setStatusMessage(
                        myBundle.getString("thales.error.csv.load"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.WRONG_HEADER_IN_CSV_FILE:
                bug.logMessage(this, "errorCallback (" + nbrError + ") WRONG_HEADER_IN_CSV_FILE");
                setStatusMessage(
                        myBundle.getString("thales.error.csv.load"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.WRONG_DEFECT_DATA:
                bug.logMessage(this, "errorCallback (" + nbrError + ") WRONG_DEFECT_DATA");
                setStatusMessage(
                        myBundle.getString("thales.error.csv.load"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.INVERT:
                bug.logMessage(this, "errorCallback (" + nbrError + ") INVERT");
                setStatusMessage(
                        myBundle.getString("thales.error.invert"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.COR_OFFSET_GAIN:
                bug.logMessage(this, "errorCallback (" + nbrError + ") COR_OFFSET_GAIN");
                setStatusMessage(
                        myBundle.getString("thales.error.correctlib.offset"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.COR_BAD_PIXELS:
                bug.logMessage(this, "errorCallback (" + nbrError + ") COR_BAD_PIXELS");
                setStatusMessage(
                        myBundle.getString("thales.error.pixel"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.COR_ECHO_LINES:
                bug.logMessage(this, "errorCallback (" + nbrError + ") COR_ECHO_LINES");
                setStatusMessage(
                        myBundle.getString("thales.error.echoline"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.COR_COMETS:
                bug.logMessage(this, "errorCallback (" + nbrError + ") COR_COMETS");
                setStatusMessage(
                        myBundle.getString("thales.error.comet"));
                setStatusMessage("\n");
                break;
            case T_ERREUR.SAVE_IN_REG:
                bug.logMessage(this, "errorCallback (" + nbrError + ") SAVE_IN_REG");
                break;
            case T_ERREUR.GET_FROM_REG:
                bug.logMessage(this, "errorCallback (" + nbrError + ") GET_FROM_REG");
                break;
            case T_ERREUR.OBSOLETE:
                bug.logMessage(this, "errorCallback (" + nbrError + ") OBSOLETE");
                setStatusMessage(
                        myBundle.getString("thales.error.obsolete.function.call"));
                setStatusMessage("\n");
                break;
            default:
                break;
        }

        return (true);
    }

    /**
     * Calls IInit only while initialized is false, so repeated calls do not initialize twice.
     * Returns the flag, which is true once the call succeeds.
     */
    private boolean initSequencer()
    {
        bug.logMessage(this, "initSequencer Entering: thread = " + Thread.currentThread().getId());
        if (!initialized)
        {

            bug.logMessage(this,
                    "Calling IInit: thread = "
                    + Thread.currentThread().getId());
            IInit();
            initialized = true;
        }

        bug.logMessage(this, "initSequencer Leaving: thread = " + Thread.currentThread().getId());
        return (initialized);
    }

    /**
     * Same guard as initSequencer, but it calls IpreInit instead. initThalesDevice calls IpreInit
     * directly rather than through this method.
     */
    private boolean preInitSequencer()
    {
        bug.logMessage(this, "preInitSequencer Entering: thread = " + Thread.currentThread().getId());
        if (!initialized)
        {
            bug.logMessage(this, "Calling IpreInit: thread = " + Thread.currentThread().getId());
            IpreInit();
            initialized = true;
        }
        bug.logMessage(this, "preInitSequencer Leaving: thread = " + Thread.currentThread().getId());
        return (initialized);
    }

    /**
     * Calls IDeInit only while initialized is true. Returns true when the driver ends up not
     * initialized.
     */
    private boolean deInitSequencer()
    {
        bug.logMessage(this, "deInitSequencer Entering: thread = " + Thread.currentThread().getId());
        if (initialized)
        {
            bug.logMessage(this,
                    "Calling IDeInit: thread = "
                    + Thread.currentThread().getId());
            IDeInit();
            initialized = false;
        }
        bug.logMessage(this, "deInitSequencer Leaving: thread = " + Thread.currentThread().getId());
        return (!initialized);
    }

    /**
     * m_bIsStopping is cleared on every call. When the sequencer is already running, this returns
     * true without a native call.
     */
    private boolean startSequencer()
    {
        bug.logMessage(this, "startSequencer Entering: thread = " + Thread.currentThread().getId());
        m_bIsStopping = false;
        if (!m_bStarted)
        {
            bug.logMessage(this,
                    "Calling IstartSequencer: thread = "
                    + Thread.currentThread().getId());
            m_bStarted = IstartSequencer();
            if (m_bStarted)
            {
                startedAtLeastOnce = true;
                okToStop = false;
            }
            return m_bStarted;
        }
        else
        {
            bug.logMessage(this, "startSequencer Leaving: thread = " + Thread.currentThread().getId());
            return (true);
        }
    }

    private boolean stopSequencer()
    {
        bug.logMessage(this, "stopSequencer Entering: thread = " + Thread.currentThread().getId());
        m_bIsStopping = true;
        if (m_bStarted)
        {
            // Example: IstopSequencer returns true, so m_bStarted and okToStop become false and
            // the method returns true. A false return keeps the sequencer marked as running.
            m_bStarted = !IstopSequencer();
            okToStop = m_bStarted;
            return (!m_bStarted);
        }
        else
        {
            bug.logMessage(this, "stopSequencer Entering: thread = " + Thread.currentThread().getId());
            return (true);
        }
    }

    /**
     * Reads the static status word and updates the USB display from its unplug bit. A status equal
     * to ERR_MEM leaves the display unchanged.
     */
    private void onButtonReadStatus()
    {
        bug.logMessage(this, "onButtonReadStatus Entering: thread = " + Thread.currentThread().getId());

        bug.logMessage(this, "calling IgetStatusStatic");

        int PhaseStrStatus = IgetStatusStatic();

        bug.logMessage(this,
                "IgetStatusStatic returned "
                + PhaseStrStatus);

        // 0x0500 already contains the 0x100 unplug bit, so comparing against it first keeps that
        // value from showing the detector as unplugged.
        if (PhaseStrStatus != ERR_MEM)
        {

            if ((PhaseStrStatus & STATUS_UNPLUG) == STATUS_UNPLUG)
            {
                displayUsbIcon(false);
            }
            else
            {
                displayUsbIcon(true);
            }
        }
        bug.logMessage(this, "onButtonReadStatus Leaving: thread = " + Thread.currentThread().getId());
    }

    /**
     * On connect, it re-sends the check flags (no post-power-on check for E_FS35) and the DICOM
     * parameters, then shows USB ok, prep grey and x-ray off. The status label is left as it is.
     */
    private void displayUsbIcon(boolean connect)
    {
        bug.logMessage(this, "displayUsbIcon Entering: thread = " + Thread.currentThread().getId());

        if (connect)
        {
            bug.logMessage(this, "calling IsetCheckTest");
            IsetCheckTest(true);
            bug.logMessage(this, "calling IsetCheckPostPowerOn");
            if (m_eDetector == E_TypeDetector.E_FS35)
            {
                IsetCheckPostPowerOn(false);
            }
            else
            {
                IsetCheckPostPowerOn(true);
            }
            bug.logMessage(this, "calling IsetCheckCalibration");
            IsetCheckCalibration(false);
            bug.logMessage(this, "calling IsetCheckSnapXRay");
            IsetCheckSnapXRay(true);
            bug.logMessage(this, "calling IsetCheckSnapXRaySync");
            IsetCheckSnapXRaySync(false);
            bug.logMessage(this, "calling ISetParametresDicomByPtr");
            ISetParametresDicomByPtr(currentHandle.deviceData.m_tParametresDicom);
            if (messagePanel != null)
            {
                if (usbLinkOK != null)
                {
                    messagePanel.usbLabel.setText("");
                    messagePanel.usbLabel.setIcon(usbLinkOK);
                }
                else
                {
                    messagePanel.usbLabel.setText(myBundle.getString("Message.Panel.usb.ok"));
                }

                if (prepGris != null)
                {
                    messagePanel.prepLabel.setText("");
                    messagePanel.prepLabel.setIcon(prepGris);
                }
                else
                {
                    messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep.grey"));
                }

                if (xrayOff != null)
                {

                    messagePanel.xrayLabel.setText("");
                    messagePanel.xrayLabel.setIcon(xrayOff);
                }
                else
                {
                    messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray"));
                }
            }
        }
        else
        {// USB débranché
            // On disconnect, no native call is made. Only the four labels are reset, including the
            // status stop icon.
            if (messagePanel != null)
            {
                if (usbLinkKO != null)
                {
                    messagePanel.usbLabel.setText("");
                    messagePanel.usbLabel.setIcon(usbLinkKO);
                }
                else
                {
                    messagePanel.usbLabel.setText(myBundle.getString("Message.Panel.usb.ok"));
                }
                if (prepGris != null)
                {
                    messagePanel.prepLabel.setText("");
                    messagePanel.prepLabel.setIcon(prepGris);
                }
                else
                {
                    messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep.grey"));
                }
                if (xrayOff != null)
                {

                    messagePanel.xrayLabel.setText("");
                    messagePanel.xrayLabel.setIcon(xrayOff);
                }
                else
                {
                    messagePanel.xrayLabel.setText(myBundle.getString("Message.Panel.xray"));
                }
                if (statusStop != null)
                {
                    messagePanel.statusLabel.setText("");
                    messagePanel.statusLabel.setIcon(statusStop);
                }
                else
                {
                    messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status.stop"));
                }
            }
        }
        bug.logMessage(this, "displayUsbIcon Leaving: thread = " + Thread.currentThread().getId());
    }

    /**
     * Moves the panel to the waiting-for-prep state after the tests pass. Without messagePanel it
     * returns at once, and no status text is written either.
     */
    private void mettreAJourApresTest()
    {
        if (messagePanel == null)
        {
            return;
        }
        setStatusMessage(myBundle.getString("Status.message.acq.start"));
        setStatusMessage("\n");
        setStatusMessage(myBundle.getString("Status.message.prep.wait"));
        setStatusMessage("\n");

        if (prepOff != null)
        {
            messagePanel.prepLabel.setText("");
            messagePanel.prepLabel.setIcon(prepOff);
        }
        else
        {
            messagePanel.prepLabel.setText(myBundle.getString("Message.Panel.Prep.off"));
        }

        if (statusReady != null)
        {
            messagePanel.statusLabel.setText("");
            messagePanel.statusLabel.setIcon(statusReady);
        }
        else
        {
            messagePanel.statusLabel.setText(myBundle.getString("Message.Panel.status.ready"));
        }
    }

    /**
     * Registers each native operation under a string key in its constructor, before the thread
     * starts. The synchronized public methods hand a key to executeCommand. The work itself calls
     * the outer driver's methods, which synchronize on the driver instance.
     */
    public class ThalesThread extends DriverThread
    {

        public ThalesThread()
        {
            super();

            // All seven commands are registered in this constructor, so they exist before start
            // and before any executeCommand call.
            registerCommand(
                    THALES_THREAD_INIT_MODULE,
                    new Runnable()
            {

                public void run()
                {

                    startModule();
                }
            });

            registerCommand(
                    THALES_THREAD_SHUTDOWN_MODULE,
                    new Runnable()
            {

                public void run()
                {

                    stopModule();
                }
            });

            registerCommand(
                    THALES_THREAD_INIT,
                    new Runnable()
            {

                public void run()
                {

                    initThalesDevice();
                }
            });

            registerCommand(
                    THALES_THREAD_DEINIT,
                    new Runnable()
            {

                public void run()
                {

                    shutDownThalesDevice();
                }
            });

            registerCommand(
                    THALES_THREAD_GET_DEVICE_DATA,
                    new Runnable()
            {

                public void run()
                {

                    // Checks for the library again, because this command runs on the command
                    // thread, separately from selectDevice's check.
                    if (!nativeLibraryPresent)
                    {
                        return;
                    }
                    // A new data object replaces the handle's one before the read. Its DICOM
                    // fields therefore start from the T_PARAMETRES_DICOM defaults, not from the
                    // values startModule set, and code holding the old object keeps the old data.
                    bug.logMessage(this, "Enter getThalesDeviceData");

                    // set the hardware device data with the current settings on the device
                    currentHandle.deviceData = new ThalesDeviceData();
                    IGetParametresByArg(currentHandle.deviceData.m_tParametres);
                    bug.logMessage(this, "s_iTAcq                   = " + currentHandle.deviceData.m_tParametres.s_iTAcq);
                    bug.logMessage(this, "s_iTMaxXraySync           = " + currentHandle.deviceData.m_tParametres.s_iTMaxXraySync);
                    bug.logMessage(this, "s_iPurge                  = " + currentHandle.deviceData.m_tParametres.s_iPurge);
                    bug.logMessage(this, "s_iNbrImagePurgeRanOn     = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOn);
                    bug.logMessage(this, "s_iNbrImagePurgeRanOff    = " + currentHandle.deviceData.m_tParametres.s_iNbrImagePurgeRanOff);
                    bug.logMessage(this, "s_iNbrImageCalib          = " + currentHandle.deviceData.m_tParametres.s_iNbrImageCalib);
                    bug.logMessage(this, "s_eTypeDeDetector         = " + currentHandle.deviceData.m_tParametres.s_eTypeDeDetector);
                    bug.logMessage(this, "s_szLangue                = " + currentHandle.deviceData.m_tParametres.s_szLangue.toString());
                    bug.logMessage(this, "s_iImageWidth             = " + currentHandle.deviceData.m_tParametres.s_iImageWidth);
                    bug.logMessage(this, "s_iImageHeight            = " + currentHandle.deviceData.m_tParametres.s_iImageHeight);
                    bug.logMessage(this, "s_szImageJPath            = " + currentHandle.deviceData.m_tParametres.s_szImageJPath.toString());
                    bug.logMessage(this, "s_szAutoSaveDir           = " + currentHandle.deviceData.m_tParametres.s_szAutoSaveDir.toString());
                    bug.logMessage(this, "s_szIniFilePath           = " + currentHandle.deviceData.m_tParametres.s_szIniFilePath.toString());
                    bug.logMessage(this, "s_szHeaderTiff            = " + currentHandle.deviceData.m_tParametres.s_szHeaderTiff.toString());
                    bug.logMessage(this, "s_iSnapDelayTimeOut       = " + currentHandle.deviceData.m_tParametres.s_iSnapDelayTimeOut);
                    bug.logMessage(this, "s_iPrepDownCounter        = " + currentHandle.deviceData.m_tParametres.s_iPrepDownCounter);
                    bug.logMessage(this, "s_iCalibInitImagesNbre    = " + currentHandle.deviceData.m_tParametres.s_iCalibInitImagesNbre);
                    bug.logMessage(this, "s_iPostPowerOnTestNbre    = " + currentHandle.deviceData.m_tParametres.s_iPostPowerOnTestNbre);
                    bug.logMessage(this, "s_iUSBPacketSize          = " + currentHandle.deviceData.m_tParametres.s_iUSBPacketSize);

                    // We should be done at this point, because the data is loaded.
                    // Tell objects which depend on this data that they can continue.
                    setDataReady(true);
                    bug.logMessage(this, "Leave getThalesDeviceData");
                }
            });

            registerCommand(
                    THALES_THREAD_PENDANT_ENABLE,
                    new Runnable()
            {

                public void run()
                {
                    // Both pendant commands run IenablePendant on the command thread, so enabling
                    // and disabling are queued in the same order as the calls.
                    IenablePendant(true);
                }
            });

            registerCommand(
                    THALES_THREAD_PENDANT_DISABLE,
                    new Runnable()
            {

                public void run()
                {
                    IenablePendant(false);
                }
            });
        }

        /**
         * Synchronized on the thread object, so two callers cannot interleave their executeCommand
         * calls.
         */
        public synchronized void initModule()
        {
            bug.logMessage(this, "initModule");
            executeCommand(THALES_THREAD_INIT_MODULE);

        }

        public synchronized void shutdownModule()
        {
            bug.logMessage(this, "shutdownModule");
            executeCommand(THALES_THREAD_SHUTDOWN_MODULE);

        }

        public synchronized void startThalesDevice()
        {
            bug.logMessage(this, "startThalesDevice");
            executeCommand(THALES_THREAD_INIT);

        }

        /**
         * Queues DEINIT, which runs shutDownThalesDevice: it stops a running sequencer and then
         * deinitializes.
         */
        public synchronized void stopThalesDevice()
        {
            bug.logMessage(this, "stopThalesDevice");
            executeCommand(THALES_THREAD_DEINIT);
        }

        public synchronized void getThalesDeviceData()
        {
            bug.logMessage(this, "getThalesDeviceData");
            executeCommand(THALES_THREAD_GET_DEVICE_DATA);
        }

        /**
         * Queues one of two commands: true enables the pendant, and false disables it.
         */
        public synchronized void setPendantEnable(boolean value)
        {
            bug.logMessage(this, "setPendantEnable");
            if (value)
            {
                executeCommand(THALES_THREAD_PENDANT_ENABLE);
            }
            else
            {
                executeCommand(THALES_THREAD_PENDANT_DISABLE);
            }
        } /* setPendantEnable */
    }

    /**
     * Create the device data payload for this driver.
     */
    public class ThalesDeviceData implements DeviceData
    {

        /**
         * The native calls fill these structures in place through JInvoke, so the same objects
         * must stay attached to the handle between the reads and their later use.
         */
        public T_PARAMETRES m_tParametres = new T_PARAMETRES();
        public T_PARAMETRES_DICOM m_tParametresDicom = new T_PARAMETRES_DICOM();

        /**
         * Package-private, so only code in this package can construct device data directly.
         */
        ThalesDeviceData()
        {
        }

        /**
         * {@inheritDoc}
         */
        public void fromBytes(byte[] input) throws ApplicationException
        {
            // do your work here -- convert the input to your meaningful payload...
            // ...remember that the input can be presented large blocks of data at time.
        }

        /**
         * {@inheritDoc}
         */
        public byte[] toBytes() throws ApplicationException
        {
            // do your work here -- convert your payload to the byte stream and return it

            return null;
        }
    }

    /**
     * Create the handle for this driver. We will wrap the module number in the handle for
     * when there are multiple modules. The getName method is used to tell the view which
     * handle is selected in the popup menu.
     */
    public class ThalesHandle extends DeviceHardwareHandle
    {

        /**
         * installed is false at creation and set to true by startModule. The outer driver writes
         * deviceData and localizedLabel directly, without setters.
         */
        private boolean installed;
        private String localizedLabel;
        private int index;
        protected ThalesDeviceData deviceData;

        /**
         * Create a handle for the detector.
         *
         * @param installed The installed status of the device.
         * @param localizedLabel The label shown for the device.
         * @param index The index of the device.
         */
        public ThalesHandle(
                boolean installed,
                String localizedLabel,
                int index)
        {

            this.installed = installed;
            this.localizedLabel = localizedLabel;
            this.index = index;
        }

        /**
         * Get the index as a unique reference identifier.
         *
         * @return The index of the device.
         */
        public int getIndex()
        {
            // getMode and setMode use this index as the position in the driver's modes list.
            return index;
        }

        /**
         * Get the installed status of the device handle.
         *
         * @return The installed status.
         */
        public boolean isInstalled()
        {
            return installed;
        }

        /**
         * Same as getName.
         *
         * @return The label of the device.
         */
        public String getLocalizedLabel()
        {
            return localizedLabel;
        }

        /**
         * Used by the view to select the corresponding device in the toggle menu.
         *
         * @return The label of the device.
         */
        public String getName()
        {
            // Returns the same field as getLocalizedLabel, so the relabelling in startModule also
            // renames the menu entry.
            return localizedLabel;
        }

        /**
         * Get the device data including settings and parameters.
         *
         * @return The device data.
         */
        public ThalesDeviceData getDeviceData()
        {
            return deviceData;
        }

        /**
         * The device is triggered externally.
         *
         * @return Always true.
         */
        public boolean usesExternalTrigger()
        {
            // This handle reports an external trigger unconditionally.
            return true;
        }
    }

}
