package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

public interface ImageService
{
   ImageWrapper findImageWrapper(final long seriesImageId) throws ApplicationException;

   ImageWrapper findImageWrapper(final String placeHolderName) throws ApplicationException;


   /**
    * Saves an image wrapper to the image database.
    * 
    * This method saves a copy of the original image ("<seriesId>.png"), along
    * with the serialized ImageWrapper ("<seriesId>.dump"), both in the
    * tempdatabase folder.
    * 
    * @param iw The image wrapper object to save
    * @return Returns the same object passed in as a parameter
    * @throws ApplicationException Thrown if there was an error saving the image
    */
   ImageWrapper saveImageWrapper(final ImageWrapper iw) throws ApplicationException;

   List<Long> getListOfIds() throws ApplicationException;
}
