package com.renreria.lisa.modules.file;

import com.renreria.lisa.core.ApplicationException;

import java.io.File;
import java.io.IOException;

/**
 * A storage root plus the fraction of its partition that may be in use before it stops taking new
 * files. A new instance has factor 0.0, which makes isFull true for any readable volume.
 */
public class FileVolume {

    private File rootDirectory;
    private double maximumCapacityFactor;
    
    
    public File getRootDirectory() {
        return rootDirectory;
    }
    public void setRootDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
    public double getMaximumCapacityFactor() {
        return maximumCapacityFactor;
    }
    public void setMaximumCapacityFactor(double maximumCapacityFactor) {
        this.maximumCapacityFactor = maximumCapacityFactor;
    }
    
    /**
     * Get the current percentage used (of the entire partition) that the volume is currently occupying.
     * In fact, this is based on the free space left on the underlying partition, it would include free space used by other volumes too!
     * 
     * @return the exact percentage of used space (fraction, not percentage) - to get percentage multiply by 100
     * @throws ApplicationException
     * @throws IOException
     */
    public double getCurrentCapacityFactor() throws ApplicationException, IOException {
        
        if (this.rootDirectory == null)
            throw new ApplicationException("Error 96: Root directory not specified for volume.");
        
        if (!rootDirectory.exists()) {
            // mkdirs also makes missing parents. A failure surfaces as IOException, which
            // getHashedFile treats as a reason to skip the volume.
            boolean fileCreated = rootDirectory.mkdirs();
            if (!fileCreated)
                throw new IOException("Error 242: Unable to create root directory for volume: " + this.rootDirectory.getPath());
        }
        
        long ts = rootDirectory.getTotalSpace();
        // getTotalSpace returns 0 when the path names no partition. This check also keeps the
        // division below from dividing by zero.
        if (ts == 0)
            throw new IOException("Error 243: Unable to determine total used space on volume: " + this.rootDirectory.getPath());
        
        // Example: 500 GB total with 100 GB usable gives 1 - 0.2 = 0.8.
        return (1.0d - ((double) rootDirectory.getUsableSpace() / (double) ts));
    }
    
    /**
     * Determine if a volume is full and should not be allocated from
     * @return true if the volume is full or over maximum capacity set for the volume, otherwise false
     * @throws IOException
     * @throws ApplicationException
     */
    public boolean isFull() throws ApplicationException, IOException {
        double fraction = this.getCurrentCapacityFactor();
        // The comparison is inclusive, so usage exactly at the cap counts as full.
        if (fraction >= this.maximumCapacityFactor)
            return true;
        else
            return false;
    }
    
    
    
}
