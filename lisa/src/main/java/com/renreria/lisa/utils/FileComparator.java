/*
 * Orders File objects with directories before plain files, and otherwise by ascending
 * last-modified time, with equal times comparing as 0. Both arguments are cast to File, so other
 * types throw ClassCastException.
 */
package com.renreria.lisa.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator {

	public FileComparator() {
	}
	
	public int compare(Object object1, Object object2) {
		
		File file1;
		File file2;
				
		//both objects are identical
        if (object1==object2) {
            return 0;
        }
        file1 = (File)object1;
        file2 = (File)object2;
        
        //if object1 is a directory and object2 is a file
        if (file1.isDirectory() && file2.isFile()) {
        	return -1;
        }
        
        if (file1.isFile() && file2.isDirectory()) {
        	return 1;
        }
		
		// Example: times 100 and 200 give -1; paths that are neither file nor directory also reach
		// this time test.
		if (file1.lastModified() < file2.lastModified()) {
			return -1;
		}
		
		if (file1.lastModified() == file2.lastModified()) {
			return 0;
		}
		
		return 1;
	}

}
