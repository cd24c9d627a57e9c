package com.renreria.lisa.modules.pdf;

import java.io.File;

/**
 * PDFService: pdf services interface 
 */
public interface PDFService {
	
	/**
	 * Creating a report
	 * 
	 * @param reportText String representing the report
	 */
	void createPDFDocument(String reportText);

	/**
	 * Verifying if the adobe acrobat software is installed.
	 * 
	 * @return true if acrobat reader software is installed.
	 */
	boolean isPDFEnambed();

	/**
	 * Searches a directory for the Acrobat Reader executable.
	 * 
	 * @param dir directory file
	 * @return true if the Acrobat Reader executable was found
	 */
	boolean FindFile(File dir);
}
