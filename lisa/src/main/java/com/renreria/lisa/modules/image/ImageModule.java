package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.sun.media.jai.codec.FileSeekableStream;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;

public class ImageModule extends Module implements ImageService
{
   private static final String TEST_IMAGE_DIRECTORY = "tempdatabase";
   private transient DebuggerService bug;


   @Override
   public List<String> moduleDependencies()
   {
      // define our dependencies - we depend on the debug service, treatment and basic annotations/treatments
      return Arrays.asList("debugger", "treatment", "basicannotations", "basictreatments");
   }


   @Override
   public void initialize(final Properties properties) throws ApplicationException
   {
      bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
   }


   @Override
   public void destroy() throws ApplicationException
   {
   }


   @Override
   public ImageWrapper saveImageWrapper(final ImageWrapper imageWrapper) throws ApplicationException
   {
      if (imageWrapper == null)
      {
         throw new ApplicationException(
            "Error 120: ImageWrapper parameter is null for saveImageWrapper, can not persist a null reference.");
      }
      // Auto-allocate a unique Series ID to this image, if it does not already have one
      // we need it at this point so we can name the files in the temp database folder
      if (imageWrapper.getSeriesId() == null || imageWrapper.getSeriesId() <= 0)
      {
         imageWrapper.setSeriesId(System.currentTimeMillis());
      }
      // Save the original image to disk, so that we have a way of getting at the original
      // full size source if necessary
      final RenderedOp rOp = imageWrapper.getOriginalImage();

      final File sourceFile;
      sourceFile =
         new File(new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY), ""
            + imageWrapper.getSeriesId() + "." + "png");
      try
      {
         ImageIO.write(rOp, "png", sourceFile);
      }
      catch (final Exception e)
      {
         throw new ApplicationException("Error 121: Unable to save source image to temp database",
            "Error 120: Unable to save image into temp database.", e);
      }
      // Serialize the wrapper to an xml flat file so that we don't loose
      // all of our setting, and we can easily reopen this image again
      // without having to rework it
      final File xmlFile =
         new File(new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY), ""
            + imageWrapper.getSeriesId() + "." + "dump");
      try
      {
         final XStream x = new XStream();
         final OutputStream out = new BufferedOutputStream(new FileOutputStream(xmlFile));
         x.toXML(imageWrapper, out);
         out.flush();
         out.close();
      }
      catch (final Exception e)
      {
         throw new ApplicationException("Error 121: Unable to write image wrapper data to temp database.", "", e);
      }
      return imageWrapper;
   }


   @Override
   public ImageWrapper findImageWrapper(final long seriesImageId) throws ApplicationException
   {
      bug.logMessage(this, "Asked for image with id: " + seriesImageId);
      final File tempDatabase =
         new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY);

      // Locate our file in the temp database, and create a FileSeekableStream to hold it
      final String[] extensions =
      {
         "png", "jpg", "jpeg", "tif", "tiff"
      };
      FileSeekableStream in = null;
      File imageFile = null;
      boolean found = false;
      for (final String extension : extensions)
      {
         try
         {
            imageFile = new File(tempDatabase, "" + seriesImageId + "." + extension);
            in = new FileSeekableStream(imageFile);
            found = true;
            break;
         }
         catch (final IOException e)
         {
            // ignore the IOExceptions and continue looping until you find a match
         }
      }
      if (!found)
      {
         // We could not find it
         return null;
      }

      bug.logMessage(this, "Looking for a serialized version of the ImageWrapper...");
      ImageWrapper img = null;
      try
      {
         final File xmlFile =
            new File(new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY), ""
               + seriesImageId + "." + "dump");
         final BufferedInputStream xmlIn = new BufferedInputStream(new FileInputStream(xmlFile));
         final XStream x = new XStream();
         x.allowTypesByWildcard(new String[] { "com.renreria.lisa.**" });
         final ImageWrapper oldImg;
         try
         {
            oldImg = (ImageWrapper) x.fromXML(xmlIn);
         }
         finally
         {
            xmlIn.close();
         }

         // Copy the deserialized settings into a freshly constructed wrapper
         img = new ImageWrapper();
         img.setImageSourceStream(in);
         img.setImageSourcePath(imageFile);
         bug.logMessage(this, "calling img.copySettings");
         img.copySettings(oldImg);
         // DEBUG CODE
         final TreatmentStack preTreament = img.getPreTreatmentStack();
         final TreatmentStack treamentStack = img.getTreatmentStack();
         final AnnotationStack annoStack = img.getAnnotationStack();
         final Thumbnail thumb = img.getThumbnail();
         bug.logMessage(this, "PreTreatment = " + preTreament);
         if (preTreament != null)
         {
            bug.logMessage(this, "entries in pre stack = " + preTreament.size());
         }
         bug.logMessage(this, "Treatment = " + treamentStack);
         if (treamentStack != null)
         {
            bug.logMessage(this, "entries in normal stack = " + treamentStack.size());
         }
         bug.logMessage(this, "Annotation Stack = " + annoStack);
         if (annoStack != null)
         {
            bug.logMessage(this, "entries in annotation stack = " + annoStack.size());
         }
         bug.logMessage(this, "Thumb = " + thumb);
      }
      catch (final FileNotFoundException fnfe)
      {
         // ignore FileNotFoundExceptions, if there is no save file we can just recreate
         img = null;
      }
      catch (final Exception e)
      {
         throw new ApplicationException("Error 122: Problem deserializing the image.",
            "Error 122: There was a problem loading the image", e);
      }

      // If we did not create an image from the saved xml, then we must recreate a new ImageWrapper
      // from the image file we found on disk
      if (img == null)
      {
         img = new ImageWrapper();
         img.setSeriesId(seriesImageId);
         bug.logMessage(this, "Attaching the stream to the Image Wrapper...");
         img.setImageSourceStream(in);
         img.setImageSourcePath(imageFile);
         bug.logMessage(this, "Done attaching the stream to the Image Wrapper, initializing the wrapper.");
         img.reinitializeWrapper();
         bug.logMessage(this, "Done re-wiring the ImageWrapper.");
      }
      return img;
   }


   @Override
   public ImageWrapper findImageWrapper(final String placeHolderName) throws ApplicationException
   {
      bug.logMessage(this, "Asked for image with PlaceHolderName: " + placeHolderName);
      final File tempDatabase =
         new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY);

      // Locate our file in the temp database, and create a FileSeekableStream to hold it
      final String[] extensions =
      {
         "png", "jpg", "jpeg", "tif", "tiff"
      };
      FileSeekableStream in = null;
      File imageFile = null;
      boolean found = false;
      for (final String extension : extensions)
      {
         try
         {
            imageFile = new File(tempDatabase, placeHolderName + "." + extension);
            if (!isInsideFolder(tempDatabase, imageFile))
            {
               continue;
            }
            in = new FileSeekableStream(imageFile);
            found = true;
            break;
         }
         catch (final IOException e)
         {
            // ignore the IOExceptions and continue looping until you find a match
         }
      }
      if (!found)
      {
         // We could not find it
         return null;
      }

      bug.logMessage(this, "Looking for a serialized version of the ImageWrapper...");
      ImageWrapper img = null;
      try
      {
         final File xmlFile =
            new File(new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY), ""
               + placeHolderName + "." + "dump");
         if (!isInsideFolder(tempDatabase, xmlFile))
         {
            throw new FileNotFoundException(xmlFile.getPath());
         }
         final BufferedInputStream xmlIn = new BufferedInputStream(new FileInputStream(xmlFile));
         final XStream x = new XStream();
         x.setMode(XStream.NO_REFERENCES);
         x.allowTypesByWildcard(new String[] { "com.renreria.lisa.**" });
         final ImageWrapper oldImg;
         try
         {
            oldImg = (ImageWrapper) x.fromXML(xmlIn);
         }
         finally
         {
            xmlIn.close();
         }

         // Copy the deserialized settings into a freshly constructed wrapper
         img = new ImageWrapper();
         img.setImageSourceStream(in);
         img.setImageSourcePath(imageFile);
         bug.logMessage(this, "calling img.copySettings");
         img.copySettings(oldImg);
         // DEBUG CODE
         final TreatmentStack preTreament = img.getPreTreatmentStack();
         final TreatmentStack treamentStack = img.getTreatmentStack();
         final AnnotationStack annoStack = img.getAnnotationStack();
         final Thumbnail thumb = img.getThumbnail();
         bug.logMessage(this, "PreTreatment = " + preTreament);
         if (preTreament != null)
         {
            bug.logMessage(this, "entries in pre stack = " + preTreament.size());
         }
         bug.logMessage(this, "Treatment = " + treamentStack);
         if (treamentStack != null)
         {
            bug.logMessage(this, "entries in normal stack = " + treamentStack.size());
         }
         bug.logMessage(this, "Annotation Stack = " + annoStack);
         if (annoStack != null)
         {
            bug.logMessage(this, "entries in annotation stack = " + annoStack.size());
         }
         bug.logMessage(this, "Thumb = " + thumb);
      }
      catch (final FileNotFoundException fnfe)
      {
         // ignore FileNotFoundExceptions, if there is no save file we can just recreate
         img = null;
      }
      catch (final Exception e)
      {
         throw new ApplicationException("Error 122: Problem deserializing the image.",
            "Error 122: There was a problem loading the image", e);
      }

      // If we did not create an image from the saved xml, then we must recreate a new ImageWrapper
      // from the image file we found on disk
      if (img == null)
      {
         img = new ImageWrapper();
         bug.logMessage(this, "Attaching the stream to the Image Wrapper...");
         img.setImageSourceStream(in);
         img.setImageSourcePath(imageFile);
         bug.logMessage(this, "Done attaching the stream to the Image Wrapper, initializing the wrapper.");
         img.reinitializeWrapper();
         bug.logMessage(this, "Done re-wiring the ImageWrapper.");
      }
      return img;
   }


   private static boolean isInsideFolder(final File folder, final File file) throws IOException
   {
      String folderPath = folder.getCanonicalPath();
      if (!folderPath.endsWith(File.separator))
      {
         folderPath = folderPath + File.separator;
      }
      return file.getCanonicalPath().startsWith(folderPath);
   }


   @Override
   public List<Long> getListOfIds() throws ApplicationException
   {
      final List<Long> ids = new ArrayList<Long>();
      final File tempDatabase =
         new File(Application.getInstance().getCurrentWorkingDirectoryAsFile(), TEST_IMAGE_DIRECTORY);

      bug.logMessage(this, "Looking for *.dump images...");
      final class filter implements FilenameFilter
      {
         public boolean accept(final File dir, final String name)
         {
            if (name.endsWith(".dump"))
            {
               return true;
            }
            return false;
         }
      }
      final String[] dump_files = tempDatabase.list(new filter());
      if (dump_files != null)
      {
         bug.logMessage(this, "dump_files.length = " + dump_files.length);
      }
      if (dump_files != null)
         for (final String filename : dump_files)
         {
            final String nameSplit[] = filename.split("\\.");
            long value = -1;
            try
            {
               value = Long.parseLong(nameSplit[0]);
            }
            catch (final Exception e)
            {
               // not a numeric id, leave value at -1
            }
            bug.logMessage(this, "filename: " + filename + ", id = " + value);
            if (value >= 0)
            {
               ids.add(new Long(value));
            }
         }


      return ids;

   }
}
