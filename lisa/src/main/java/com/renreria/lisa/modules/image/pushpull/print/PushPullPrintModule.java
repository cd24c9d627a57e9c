/*
 * A module that registers itself with the media push-pull service as the sink named "print", then
 * prints each image handed to it. initialize must run before any transfer, because it fetches
 * every service and DAO this class uses from the module manager and stores them in fields. For
 * each item, transferringImagesToSink takes the current frame and passes it to the printing
 * service. The caption comes from getInfo, which reads patient, series date and provider through
 * the study and series DAOs. The sink offers no selector values and does nothing after a transfer.
 */
package com.renreria.lisa.modules.image.pushpull.print;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.printing.PrintingService;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * This is the module that handles printing to the sink.
 * <p>
 */
public class PushPullPrintModule extends Module implements MediaSink
{
  /**
   * These stay null until initialize has run.
   */
  private MediaPushPullService imagePushPullService;
  private DebuggerService bug;
  private GuiService guiService;
  private PrintingService printService;
  private StudyDAO studyDAO;
  private SeriesDAO seriesDAO;
  private ResourceBundle myBundle;
  /**
   * Formats the series creation date as a slash-separated two-digit month, two-digit day and
   * four-digit year.
   */
  public java.text.DateFormat usf = new java.text.SimpleDateFormat("MM/dd/yyyy");

  /**
   * Internal ImagePushPull module dependencies.
   * @return A list of this module's internal dependencies.
   */
  @Override
  public List<String> moduleDependencies()
  {
    // initialize looks up each of these names, except "i18n", through the module manager and casts
    // the result. "i18n" is fetched as well, when the resource bundle is registered.
    return Arrays.asList(new String[]
            {
              "debugger", "i18n", "imagepushpull", "gui", "printing", "studydao", "seriesdao"
            });
  }

  /**
   * Internal ImagePushPull module initialization.
   * @param p Properties
   * @throws com.renreria.lisa.core.ApplicationException 
   */
  @Override
  public void initialize(Properties p) throws ApplicationException
  {

    I18NService i18nModule = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
    // The default bundle is registered under this base name before it is fetched on the next line.
    i18nModule.registerDefaultRB(this, "com.renreria.lisa.modules.image.pushpull.print.pushpullprintText");
    myBundle = i18nModule.getBundle("com.renreria.lisa.modules.image.pushpull.print.pushpullprintText");


    ModuleManager mM = Application.getUtilities().getModuleManager();
    bug = (DebuggerService) mM.getModule("debugger");

    guiService = (GuiService) mM.getModule("gui");
    
    imagePushPullService = (MediaPushPullService) mM.getModule("imagepushpull");
    printService = (PrintingService) mM.getModule("printing");
    studyDAO = (StudyDAO) mM.getModule("studydao");
    seriesDAO = (SeriesDAO) mM.getModule("seriesdao");

    // Registration comes last, so by then every field this sink uses has been set.
    imagePushPullService.registerMediaSink("print", this);

  }

  /**
   * Does nothing, and does not remove the "print" registration.
   */
  @Override
  public void destroy() throws ApplicationException
  {
  }

  /**
   *
   * @param mediaSink MediaSink
   * @return the localized label of the print sink
   */
  public String getLocalizedSinkLabel(MediaSink mediaSink)
  {
    // The argument is ignored, so every sink gets the same label from the bundle.
    return myBundle.getString("print.sink.label");
  }

  /**
   *
   * @param targetSink MediaSink
   * @return always <code>true</code>
   */
  public boolean sinkSupportsMultipleImages(MediaSink targetSink)
  {
    return true;
  }

  /**
   * Transfers the data passed in <code>sourceDataList</code> to this sink.
   *
   * @param targetSink MediaSink target
   * @param selectedSinkSelectorValue Object
   * @param sourceDataList List
   * @throws com.renreria.lisa.core.ApplicationException
   */
  public void transferringImagesToSink(MediaSink targetSink, Object selectedSinkSelectorValue, List<MediaSourceWrapper> sourceDataList) throws ApplicationException
  {

    MediaItem mediaItem;
    BufferedImage bi;
    String title;

    // The wait state is set before the loop, and the finally block clears it even if an exception
    // leaves the loop early.
    guiService.setGuiWait(true);
    try
    {
    
    // Each wrapper leads to its own printImage call, in list order. An empty list prints nothing
    // but still toggles the wait state.
    for (Iterator<MediaSourceWrapper> i = sourceDataList.iterator(); i.hasNext();)
    {
      
      mediaItem = i.next().getMedia();
      if (mediaItem.isMediaFlushed()) mediaItem.flushMedia();
      bi = mediaItem.getMediaFrame(mediaItem.getCurrentFrame(), 1);
      // Gets the caption lines for this item from the database; it is empty for a null item.
      title = getInfo(mediaItem);
      try
      {
        printService.printImage(bi, title);
      } catch (PrinterException ex)
      {
        // A printer failure shows a message and the loop goes on with the next item. Other
        // exceptions propagate after the finally block.
        JOptionPane.showMessageDialog(Application.getJFrame(),
                myBundle.getString("print.error.message"));
      }
    }
    
    } finally
    {
      guiService.setGuiWait(false);
    }

	}

  /**
   * Builds a caption of up to three lines, each behind a localized label: patient name, series
   * creation date, then provider. An ApplicationException or OrmException is logged, and the text
   * built so far is returned. For example, if the series lookup fails, only the patient line is
   * returned.
   */
  private String getInfo(MediaItem mediaItem)
  {
    String finalString = "";
    if (mediaItem == null)
    {
      return finalString;
    }
    Long seriesId = mediaItem.getSeriesId();
    try
    {
      // The series id leads to its study id, and the study yields the patient.
      Long studyId = studyDAO.retreiveStudyforSeries(seriesId);
      PatientEntity patientE = studyDAO.retriveStudy(studyId).getPatient();

      finalString += myBundle.getString("print.patient.field") +
              TextUtilities.concatinateNamesLFM(patientE.getPatientFirstName(),
              patientE.getPatientMiddleName(), patientE.getPatientLastName());

      SeriesEntity seriesE = seriesDAO.retrieveSeries(seriesId);
      // The Date constructor reads the timestamp as milliseconds since the epoch.
      Date d = new Date(seriesE.getCreatedTimestamp());
      String df = usf.format(d);

      finalString += "\n" + myBundle.getString("print.date.field") + df;

      String providerTitle = "";
      ProviderEntity provider = patientE.getProvider();

      // A title is put before the names with one trailing space, for example "Dr " plus the names.
      // Without a title nothing is added.
      if (provider.getProviderTitle() != null)
      {
        providerTitle = provider.getProviderTitle() + " ";
      }

      finalString += "\n" + myBundle.getString("print.provider.field") +
              providerTitle + TextUtilities.concatinateNamesLFM(provider.getProviderFirstName(),
              provider.getProviderMiddleName(), provider.getProviderLastName());

    } catch (ApplicationException e)
    {
      bug.logMessage(this, e.toString());
    } catch (OrmException e)
    {
      bug.logMessage(this, e.toString());
    }
    return finalString;
  }

  /**
   *
   * @param targetSink MediaSink
   * @param sourceData Object
   * @throws com.renreria.lisa.core.ApplicationException 
   */
  public void postTransferToSinkProcessing(MediaSink targetSink, Object sourceData) throws ApplicationException
  {
  }

  /**
   * Gets the list of selector values.
   * @return A <code>List</code> of selector values or <code>null</code>
   * @throws com.renreria.lisa.core.ApplicationException 
   */
  public List getSelectorList() throws ApplicationException
  {
    // The print sink has no selector values, so callers get null rather than an empty list.
    return null;
  }
}
