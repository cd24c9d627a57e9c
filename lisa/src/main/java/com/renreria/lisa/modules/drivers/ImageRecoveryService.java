package com.renreria.lisa.modules.drivers;

import java.awt.image.BufferedImage;

/**
 * The ImageRecoveryModule provide's a means to prevent the loss of generated images from
 * connected devices.  During every image acquisition, a copy of the image is saved to a 
 * temporary file.
 * 
 * This is a very basic system that saves only one image per acquisition to a file system.  Therefore,
 * only the last image can be recovered.  Previously taken images from a sequence or series will be lost.
 * TODO: Save all images in a series.       
 * 
 */
public interface ImageRecoveryService {
    
   /**
    * saveImageNow - saves whatever the last image was to the file system.
    * 
    * This was created to prevent losing images from the file queue before
    * they are stored on the server.
    * 
    * the default implementation saves only the last file coming from the camera.
    * 
    * @param image the last image to be saved down.
    */
    public void saveImageNow(BufferedImage image);
    
}
