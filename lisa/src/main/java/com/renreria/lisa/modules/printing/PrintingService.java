/*
 * Contract for printing one image with newline-split caption text beneath it.
 */
package com.renreria.lisa.modules.printing;

import java.awt.Image;
import java.awt.print.PrinterException;

public interface PrintingService {

  public void printImage(final Image myBufferedImage, String info) throws PrinterException;

}
