package com.renreria.lisa.modules.printing;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.Properties;

/**
 * Provide image printing capabilities.
 */

public class PrintingModule extends Module implements PrintingService {

  @Override
  public List<String> moduleDependencies() {
    return null;
  }

  @Override
  public void initialize(Properties module_config) throws ApplicationException {
  }

  @Override
  public void destroy() throws ApplicationException {
  }

  /**
   * Print an {@link Image} with additional information text.
   *
   * @param image the {@link Image} to print, and if not null the additional data
   *          will be printed underneath.
   * @param info a String of additional information to be rendered below the
   *          image, if string contains '/n's line breaks will be in the proper places.
   * @throws PrinterException
   */
  @Override
  public void printImage(final Image image, String info) throws PrinterException {
    // With no image nothing is printed and no print dialog is shown.
    if (null == image)
      return;
    final String imageInfo[] = info.split("\n");
    final int imageWidth = image.getWidth(null);
    final int imageHeight = image.getHeight(null);
    PrinterJob printerJob = PrinterJob.getPrinterJob();

    // Renders everything on one page: the image scaled to fit, then one text line per entry of
    // imageInfo below it.
    Printable printable = new Printable() {
      public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The print system keeps asking for pages until it gets NO_SUCH_PAGE, so only index 0
        // exists.
        if (pageIndex != 0) {
          return NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D) graphics;
        // Moves the origin to the printable area, so the 10-pixel offsets below are measured from
        // the page margins rather than from the paper edge.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        double borderUsageProportion = 0.10d;
        double imageableWidth = pageFormat.getImageableWidth();
        double imageableHeight = pageFormat.getImageableHeight();

        // Ten percent of each dimension is held back as margin. For example, a 500x700 imageable
        // area and a 1000x1000 image give 450/1000 = 0.45 here and 630/1000 = 0.63 below.
        double widthFactor = (imageableWidth - (imageableWidth * borderUsageProportion)) / imageWidth;
        double heightFactor = (imageableHeight - (imageableHeight * borderUsageProportion)) / imageHeight;
        // The smaller factor keeps the aspect ratio and still fits both ways: 0.45 in the example,
        // so the image prints at 450x450.
        double minScaleFactor = Math.min(widthFactor, heightFactor);

        double horizontalScalingFactor = (imageWidth < imageHeight) ? 0.5d : 1d;

        int x = 10;
        int y = 10;
        int paramWidth = (int) (minScaleFactor * imageWidth);
        int paramHeight = (int) (minScaleFactor * imageHeight);
        g2d.drawImage(image, x, y, paramWidth, paramHeight, null); // write out the image

        // text lines are placed below the scaled image height
        for (int i = 0; i < imageInfo.length; i++) {
          // Each baseline is 25 past the previous one. The image ends at paramHeight + 10, so the
          // first line sits 15 below it.
          paramHeight += 25;
          g2d.drawString(imageInfo[i], 10, paramHeight);
        }

        return Printable.PAGE_EXISTS;
      }
    };

    printerJob.setPrintable(printable);
    if (imageInfo.length > 1) {
      // The job name is the first info line with its first nine characters removed. It is only set
      // when info has more than one line.
      printerJob.setJobName(imageInfo[0].substring(Math.min(9, imageInfo[0].length())));
    }

    // printDialog returns false when the user cancels, and then nothing is sent to the printer.
    if (printerJob.printDialog()) {
      printerJob.print();
    }

  }
}
