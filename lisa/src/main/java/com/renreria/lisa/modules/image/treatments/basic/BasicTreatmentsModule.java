/*
 * Supplies the basic image treatments to the application's treatment service: it looks up its
 * helper services, registers a resource bundle for each treatment, then hands itself to the
 * treatment service as the factory for five groups of names. Later, getTreatment turns one of
 * those name keys into a new, configured Treatment object. The five get...Names methods decide
 * which group each key joins, and getTreatment must have a branch for every key they return. The
 * i18n and invokers fields are filled by initialize and read by getTreatment, so initialize has to
 * run first.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.treatments.TreatmentFactory;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Serves as both the module the module manager loads and the TreatmentFactory the treatment
 * service calls back through getTreatment, so one instance holds the looked-up services for both
 * roles.
 */
public class BasicTreatmentsModule extends Module implements TreatmentFactory {
        /**
         * Base names of the resource bundles, one per treatment kind. Each is registered with the
         * i18n service in initialize and fetched again with getBundle when the matching treatment
         * is built.
         */
        private static final String RESOURCE_BUNDLE_BRIGHTNESS = "com.renreria.lisa.modules.image.treatments.basic.BrightnessTreatment";

        private static final String RESOURCE_BUNDLE_PSEUDOCOLOR = "com.renreria.lisa.modules.image.treatments.basic.PseudoColorTreatment";

        private static final String RESOURCE_BUNDLE_PHYSICALCALIBRATION = "com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment";

        private static final String RESOURCE_BUNDLE_PHYSICALMEASUREMENT = "com.renreria.lisa.modules.image.treatments.basic.PhysicalMeasurementTreatment";

        private static final String RESOURCE_BUNDLE_CONTRAST = "com.renreria.lisa.modules.image.treatments.basic.ContrastTreatment";

        private static final String RESOURCE_BUNDLE_SCALE = "com.renreria.lisa.modules.image.treatments.basic.ScaleTreatment";

        private static final String RESOURCE_BUNDLE_INVERT = "com.renreria.lisa.modules.image.treatments.basic.InvertTreatment";

        private static final String RESOURCE_BUNDLE_FLIP = "com.renreria.lisa.modules.image.treatments.basic.FlipTreatment";

        private static final String RESOURCE_BUNDLE_CROP = "com.renreria.lisa.modules.image.treatments.basic.CropTreatment";

        private static final String RESOURCE_BUNDLE_GAMMA = "com.renreria.lisa.modules.image.treatments.basic.GammaTreatment";

        private static final String RESOURCE_BUNDLE_THRESHOLD = "com.renreria.lisa.modules.image.treatments.basic.ThresholdTreatment";

        private static final String RESOURCE_BUNDLE_LINEAR_STRETCH = "com.renreria.lisa.modules.image.treatments.basic.LinearStretchTreatment";

        private static final String RESOURCE_BUNDLE_EQUALIZATION = "com.renreria.lisa.modules.image.treatments.basic.EqualizationTreatment";

        private static final String RESOURCE_BUNDLE_HISTOGRAM = "com.renreria.lisa.modules.image.treatments.basic.HistogramTreatment";

        private static final String RESOURCE_BUNDLE_DESPECKLE = "com.renreria.lisa.modules.image.treatments.basic.DespeckleTreatment";

        private static final String RESOURCE_BUNDLE_SOFTEN = "com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment";

        private static final String RESOURCE_BUNDLE_SHARPEN = "com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment";

        private static final String RESOURCE_BUNDLE_EDGE_ENHANCEMENT = "com.renreria.lisa.modules.image.treatments.basic.EdgeEnhancementTreatment";

        private static final String RESOURCE_BUNDLE_BCG_CONTROL = "com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastGammaTreatment";

        private static final String RESOURCE_BUNDLE_WLG_CONTROL = "com.renreria.lisa.modules.image.treatments.basic.WindowLevelGammaTreatment";

        /**
         * This base name ends in LocalStretchEqualization, the same name as the class getTreatment
         * builds for the local.linear.stretch key.
         */
        private static final String RESOURCE_BUNDLE_LOCAL_STRETCH = "com.renreria.lisa.modules.image.treatments.basic.LocalStretchEqualization";

        private static final String RESOURCE_BUNDLE_UNSHARPEN = "com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment";

        private static final String RESOURCE_BUNDLE_DFT = "com.renreria.lisa.modules.image.treatments.basic.DiscreteFourierTransformTreatment";

        private static final String RESOURCE_BUNDLE_BAND_STOP = "com.renreria.lisa.modules.image.treatments.basic.BandStopTreatment";

        private static final String RESOURCE_BUNDLE_WINDOW_LEVEL = "com.renreria.lisa.modules.image.treatments.basic.WindowLevelTreatment";

        private static final String RESOURCE_BUNDLE_AUTO_CROP = "com.renreria.lisa.modules.image.treatments.basic.AutoCropTreatment";

        private static final String RESOURCE_BUNDLE_ROTATE_CW_90 = "com.renreria.lisa.modules.image.treatments.basic.RotateCW90Treatment";

        private static final String RESOURCE_BUNDLE_ROTATE_CCW_90 = "com.renreria.lisa.modules.image.treatments.basic.RotateCCW90Treatment";

        private static final String RESOURCE_BUNDLE_ANGLE = "com.renreria.lisa.modules.image.treatments.basic.AngleTreatment";

        private static final String RESOURCE_BUNDLE_BRIGHTNESS_CONTRAST = "com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment";


        /**
         * Name keys of the treatments. The same string is used in the registration lists, as the
         * branch test in getTreatment and as the name set on the built treatment, so changing one
         * of these values changes every place at once.
         */
        public static final String BRIGHTNESS = "brightness";

        public static final String PSEUDOCOLOR = "pseudocolor";

        public static final String PHYSICALCALIBRATION = "physicalcalibration";

        /**
         * The key is matched exactly as spelled here, both in getTreatment and in the registered
         * list, so requests must use this spelling.
         */
        public static final String PHYSICALMEASUREMENT = "physicalmesasurement";

        public static final String CONTRAST = "contrast";

        public static final String SCALE = "scale";

        public static final String INVERT = "invert";

        public static final String FLIP = "flip";

        public static final String CROP = "crop";

        public static final String GAMMA = "gamma";

        public static final String THRESHOLD = "threshold";

        public static final String LINEAR_STRETCH = "linear.stretch";

        public static final String EQUALIZATION = "equalization";

        public static final String HISTOGRAM = "histogram";

        public static final String DESPECKLE = "despeckle";

        public static final String SOFTEN = "soften";

        public static final String SHARPEN = "sharpen";

        public static final String EDGE_ENHANCEMENT = "edge.enhancement";

        /**
         * Key for the combined brightness, contrast and gamma control, listed both as a normal
         * treatment and as the only light box tool.
         */
        public static final String BGC_CONTROL = "brightness.contrast.gamma";

        public static final String WLG_CONTROL = "window.level.gamma";

        public static final String LOCAL_STRETCH = "local.linear.stretch";

        public static final String UNSHARPEN = "unsharpen";

        public static final String DFT = "dft";

        public static final String BAND_STOP = "band.stop";

        public static final String WINDOW_LEVEL = "window.level";

        public static final String AUTO_CROP = "auto.crop";

        /**
         * The two rotation keys have no treatment class of their own; getTreatment builds a
         * FlipTreatment preset to a quarter turn for each.
         */
        public static final String ROTATE_CW_90 = "rotate.cw.90";

        public static final String ROTATE_CCW_90 = "rotate.ccw.90";

        public static final String ANGLE = "angle";
        
        /**
         * Key for a horizontal mirror, built as a FlipTreatment preset to FLIP_HORIZONTAL that
         * reuses the flip resource bundle.
         */
        public static String MIRROR = "mirror";
        
        public static final String BRIGHTNESS_CONTRAST = "brightness.contrast"; 
        
        /**
         * This key has no resource bundle constant; getTreatment builds its treatment without a
         * bundle and without calling setName.
         */
        public static final String WHITE_SQUARE = "white.square";

        /**
         * Set in initialize from Application.getUtilities() and used there to reach the module
         * manager.
         */
        private ApplicationUtility utils = null;

        /**
         * Debugger service, used here only to log the start of initialization.
         */
        private DebuggerService bug = null;

        /**
         * Parameter service, looked up in initialize and held for the life of the module.
         */
        private GuiParameterService parameters = null;

        /**
         * Invoker service whose default invoker is attached to every treatment getTreatment
         * returns.
         */
        private InvokerService invokers = null;

        /**
         * Package-private i18n service used both to register the bundles and to fetch them per
         * treatment; it is null until initialize runs.
         */
        I18NService i18n = null;

        /**
         * Lists the same five module keys that initialize looks up through the module manager.
         */
        public List<String> moduleDependencies() {
                return Arrays.asList("treatment", "debugger", "i18n", "invoker", "parameters");
        }

        /**
         * Order matters here: the services are looked up first, then the bundles are registered,
         * and only then is this factory handed to the treatment service. That way the bundles are
         * already in place by the time the service can call getTreatment.
         */
        public void initialize(Properties properties) throws ApplicationException {
                // Every later lookup goes through the module manager reached from these utilities.
                utils = Application.getUtilities();
                // Each lookup casts the returned module to its service type, so the keys must
                // match the names the services are registered under.
                bug = (DebuggerService) this.utils.getModuleManager().getModule("debugger");

                parameters = (GuiParameterService) this.utils.getModuleManager().getModule("parameters");
                invokers = (InvokerService) this.utils.getModuleManager().getModule("invoker");

                i18n = (I18NService) this.utils.getModuleManager().getModule("i18n");
                // Logged through the debugger service, so that service has to be looked up before
                // this line.
                bug.logMessage(this, "BasicTreatmentsModule is initializing...");
                // The treatment service is fetched into a local variable rather than a field,
                // since it is only needed for the registrations at the end of this method.
                TreatmentService module = (TreatmentService) Application.getUtilities()
                        .getModuleManager().getModule("treatment");

                // Registers all thirty bundle base names declared above as this module's default
                // bundles, so that i18n.getBundle can later serve each one to getTreatment.
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_BRIGHTNESS);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_PSEUDOCOLOR);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_PHYSICALCALIBRATION);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_PHYSICALMEASUREMENT);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_CONTRAST);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_SCALE);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_INVERT);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_FLIP);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_CROP);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_GAMMA);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_THRESHOLD);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_LINEAR_STRETCH);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_HISTOGRAM);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_EQUALIZATION);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_DESPECKLE);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_SOFTEN);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_SHARPEN);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_EDGE_ENHANCEMENT);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_BCG_CONTROL);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_WLG_CONTROL);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_LOCAL_STRETCH);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_UNSHARPEN);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_DFT);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_BAND_STOP);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_ROTATE_CW_90);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_ROTATE_CCW_90);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_WINDOW_LEVEL);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_AUTO_CROP);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_ANGLE);
                i18n.registerDefaultRB(this, RESOURCE_BUNDLE_BRIGHTNESS_CONTRAST);

                // The same factory object is registered under each of the five name groups, so
                // whichever group a key comes from, the request returns to getTreatment here. A
                // key may appear in more than one group; CROP, for example, is both a normal and a
                // quick treatment.
                module.registerTreatmentFactory(getRegisteredTreatmentNames(), this);
                module.registerAnalysisToolFactory(getRegisteredAnalysisToolNames(), this);
                module.registerQuickTreatmentFactory(getRegisteredQuickTreatmentNames(), this);
                // The private group comes from the method spelled with a capital G, which is the
                // one declared below.
                module.registerPrivateTreatmentFactory(GetRegisteredPrivateTreatmentNames(), this);
                module.registerLightBoxToolFactory(getRegisteredLightBoxToolNames(), this);

        }

        /**
         * Holds no resources of its own to release, so the service references set in initialize
         * are left untouched.
         */
        public void destroy() throws ApplicationException {
        }

        /**
         * Builds a new treatment for every call by matching the key exactly with equals against
         * each known constant, case-sensitively. In most branches the bundle and the name come
         * from the same constant. A null name throws NullPointerException on the first equals, and
         * an unknown key throws ApplicationException. Example: "rotate.cw.90" gives a
         * FlipTreatment with the rotate-cw bundle, the ROTATE_90 setting and the name
         * "rotate.cw.90".
         */
        public Treatment getTreatment(String name) throws ApplicationException {
                // Stays null only on the path that throws, so the invoker step after the chain
                // always has an object to work on.
                Treatment temp = null;
                if (name.equals(BRIGHTNESS)) {
                        temp = new BrightnessTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_BRIGHTNESS));
                        temp.setName(BRIGHTNESS);
                } else if (name.equals(CONTRAST)) {
                        temp = new ContrastTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_CONTRAST));
                        temp.setName(CONTRAST);
                }else if (name.equals(BRIGHTNESS_CONTRAST)) {
                        temp = new BrightnessContrastTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_BRIGHTNESS_CONTRAST));
                        temp.setName(BRIGHTNESS_CONTRAST);
                } else if (name.equals(PSEUDOCOLOR)) {
                        temp = new PseudoColorTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_PSEUDOCOLOR));
                        temp.setName(PSEUDOCOLOR);
                } else if (name.equals(PHYSICALCALIBRATION)) {
                        temp = new PhysicalCalibrationTreatment();
                        temp.setResourceBundle(i18n
                                .getBundle(RESOURCE_BUNDLE_PHYSICALCALIBRATION));
                        temp.setName(PHYSICALCALIBRATION);
                } else if (name.equals(PHYSICALMEASUREMENT)) {
                        temp = new PhysicalMeasurementTreatment();
                        temp.setResourceBundle(i18n
                                .getBundle(RESOURCE_BUNDLE_PHYSICALMEASUREMENT));
                        temp.setName(PHYSICALMEASUREMENT);
                } else if (name.equals(SCALE)) {
                        temp = new ScaleTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_SCALE));
                        temp.setName(SCALE);
                } else if (name.equals(INVERT)) {
                        temp = new InvertTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_INVERT));
                        temp.setName(INVERT);
                } else if (name.equals(FLIP)) {
                        temp = new FlipTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_FLIP));
                        temp.setName(FLIP);
                } else if (name.equals(ROTATE_CW_90)) {
                        // Rotation reuses FlipTreatment and only the preset setting differs, so a
                        // rotation shares all of the flip code and gets its own bundle for its
                        // text.
                        temp = new FlipTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_ROTATE_CW_90));
                        ((FlipTreatment) temp).setFlipSetting(FlipTreatment.ROTATE_90, false,false);
                        temp.setName(ROTATE_CW_90);
                } else if (name.equals(ROTATE_CCW_90)) {
                        // Counter-clockwise rotation uses the ROTATE_270 preset on the same
                        // FlipTreatment class, three quarter turns in the clockwise sense.
                        temp = new FlipTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_ROTATE_CCW_90));
                        ((FlipTreatment) temp).setFlipSetting(FlipTreatment.ROTATE_270, false,
                                false);
                        temp.setName(ROTATE_CCW_90);
                } else if (name.equals(CROP)) {
                        temp = new CropTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_CROP));
                        temp.setName(CROP);
                } else if (name.equals(AUTO_CROP)) {
                        temp = new AutoCropTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_AUTO_CROP));
                        temp.setName(AUTO_CROP);
                } else if (name.equals(GAMMA)) {
                        temp = new GammaTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_GAMMA));
                        temp.setName(GAMMA);
                } else if (name.equals(THRESHOLD)) {
                        temp = new ThresholdTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_THRESHOLD));
                        temp.setName(THRESHOLD);
                } else if (name.equals(LINEAR_STRETCH)) {
                        temp = new LinearStretchTreatment();
                        temp.setResourceBundle(i18n
                                .getBundle(RESOURCE_BUNDLE_LINEAR_STRETCH));
                        temp.setName(LINEAR_STRETCH);
                } else if (name.equals(HISTOGRAM)) {
                        temp = new HistogramTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_HISTOGRAM));
                        temp.setName(HISTOGRAM);
                } else if (name.equals(EQUALIZATION)) {
                        temp = new EqualizationTreatment();
                        temp.setResourceBundle(i18n
                                .getBundle(RESOURCE_BUNDLE_EQUALIZATION));
                        temp.setName(EQUALIZATION);
                } else if (name.equals(DESPECKLE)) {
                        temp = new DespeckleTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_DESPECKLE));
                        temp.setName(DESPECKLE);
                } else if (name.equals(SOFTEN)) {
                        temp = new SoftenTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_SOFTEN));
                        temp.setName(SOFTEN);
                } else if (name.equals(SHARPEN)) {
                        temp = new SharpenTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_SHARPEN));
                        temp.setName(SHARPEN);
                } else if (name.equals(EDGE_ENHANCEMENT)) {
                        temp = new EdgeEnhancementTreatment();
                        temp.setResourceBundle(i18n
                                .getBundle(RESOURCE_BUNDLE_EDGE_ENHANCEMENT));
                        temp.setName(EDGE_ENHANCEMENT);
                } else if (name.equals(BGC_CONTROL)) {
                        temp = new BrightnessContrastGammaTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_BCG_CONTROL));
                        temp.setName(BGC_CONTROL);
                } else if (name.equals(WLG_CONTROL)) {
                        temp = new WindowLevelGammaTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_WLG_CONTROL));
                        temp.setName(WLG_CONTROL);
                } else if (name.equals(LOCAL_STRETCH)) {
                        temp = new LocalStretchEqualization();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_LOCAL_STRETCH));
                        temp.setName(LOCAL_STRETCH);
                } else if (name.equals(UNSHARPEN)) {
                        temp = new UnSharpenTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_UNSHARPEN));
                        temp.setName(UNSHARPEN);
                } else if (name.equals(DFT)) {
                        temp = new DiscreteFourierTransformTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_DFT));
                        temp.setName(DFT);
                } else if (name.equals(BAND_STOP)) {
                        temp = new BandStopTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_BAND_STOP));
                        temp.setName(BAND_STOP);
                } else if (name.equals(WINDOW_LEVEL)) {
                        temp = new WindowLevelTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_WINDOW_LEVEL));
                        temp.setName(WINDOW_LEVEL);
                } else if (name.equals(ANGLE)) {
                        temp = new AngleTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_ANGLE));
                        temp.setName(ANGLE);
                } else if (name.equals(WHITE_SQUARE)) {
                        // The only branch that calls neither setResourceBundle nor setName, so
                        // this treatment keeps whatever defaults its own class provides.
                        temp = new WhiteSquare();
                } else if (name.equals(MIRROR)) {
                        // Mirror shares FLIP's bundle but gets its own name, so it appears as a
                        // separate treatment that carries the flip text.
                        temp = new FlipTreatment();
                        temp.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_FLIP));
                        ((FlipTreatment) temp).setFlipSetting(FlipTreatment.FLIP_HORIZONTAL, false, false);
                        temp.setName(MIRROR);
                } else {
                        // The message carries the requested key in quotes, which makes a key
                        // spelled differently from its constant easy to spot in logs.
                        throw new ApplicationException(
                                "Error 155: BasicTreatmentModule unable to make "
                                + "requested treatment \"" + name + "\"");
                }

                // Every treatment leaves with the invoker service's default invoker, which is why
                // the invokers field must be set before any call.
                temp.setInvoker(invokers.getDefaultInvoker());

                // A fresh instance is returned on each call, so callers never share state between
                // treatments built from the same key.
                return temp;
        }

        /**
         * Keys registered as normal treatments; each one has a matching branch in getTreatment.
         */
        public List<String> getRegisteredTreatmentNames() {
                return Arrays.asList(PHYSICALCALIBRATION, PHYSICALMEASUREMENT, INVERT, FLIP, CROP, GAMMA,
                        LINEAR_STRETCH, EQUALIZATION, DESPECKLE, SOFTEN, SHARPEN,
                        EDGE_ENHANCEMENT, BGC_CONTROL, WLG_CONTROL, LOCAL_STRETCH,
                        UNSHARPEN, ANGLE);
        }

        /**
         * Keys registered as analysis tools: threshold, histogram and pseudocolor.
         */
        public List<String> getRegisteredAnalysisToolNames() {
                return Arrays.asList(THRESHOLD, HISTOGRAM, PSEUDOCOLOR);
        }

        /**
         * Keys registered as quick treatments. Several of them, such as the rotations and MIRROR,
         * are also in the private group, so the same key is registered under both.
         */
        public List<String> getRegisteredQuickTreatmentNames() {
                return Arrays.asList(CROP, GAMMA, WLG_CONTROL, ROTATE_CCW_90, ROTATE_CW_90, INVERT, SHARPEN, UNSHARPEN,MIRROR);
        }

        /**
         * Keys registered as private treatments, including the single-purpose brightness, contrast
         * and window-level variants and WHITE_SQUARE, which is built without a bundle.
         */
        public List<String> GetRegisteredPrivateTreatmentNames() {
                return Arrays.asList(SCALE, ROTATE_CW_90, ROTATE_CCW_90, MIRROR, BRIGHTNESS, CONTRAST, BRIGHTNESS_CONTRAST, WINDOW_LEVEL,
                        WHITE_SQUARE, AUTO_CROP);
        }

        /**
         * Only the combined brightness, contrast and gamma control is offered as a light box tool,
         * and the same key is also a normal treatment.
         */
        public List<String> getRegisteredLightBoxToolNames() {
                return Arrays.asList(BGC_CONTROL);
        }
}
