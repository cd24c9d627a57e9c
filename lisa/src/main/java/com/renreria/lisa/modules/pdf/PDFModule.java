package com.renreria.lisa.modules.pdf;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * PDFModule: pdf creation module 
 */
public class PDFModule extends Module implements PDFService {
	
	private DebuggerService bug;
	private I18NService i18nService;
	private ResourceBundle myBundle;
	private static final String PDF_KEY="default";
	/**
	 * This location and value name are queried once in initialize to decide pdfEnabled.
	 */
	private static final String PDF_FOLDER="HKEY_CLASSES_ROOT\\.pdf\\OpenWithList\\AcroRd32.exe";

	private boolean pdfEnabled = false;
	private File acrobatReader = new File("C:/Program Files/Adobe");
	public boolean readerInstalled = false;
	
	/**
	 * Directory the file chooser starts in.
	 */
	private File initialDirectory = null;
	
	/** {@inheritDoc} */
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger", "i18n" );
	}
	
	/** {@inheritDoc} */
	@Override
	public void initialize(Properties props) throws ApplicationException {
		
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
		//Debugger
		this.bug = (DebuggerService) moduleManager.getModule("debugger");

		// Setup I18N support for this module.
		this.i18nService = (I18NService) moduleManager.getModule("i18n");
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.pdf.PDFText");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.pdf.PDFText");

		// pdfEnabled becomes true only when the registry query returns a non-empty value.
		String acrobatPath = readRegistry(PDF_FOLDER, PDF_KEY);
		if(acrobatPath != null && !acrobatPath.isEmpty())
			pdfEnabled=true;
	}
	
	/** {@inheritDoc} */
	@Override
	public void destroy() throws ApplicationException {	// Nothing to do
	}
	
	/** {@inheritDoc} */
	public void createPDFDocument(String reportText) {
		JFileChooser fc = new JFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter("PDF Files","pdf");
		fc.setFileFilter(filter);

		if(initialDirectory != null){
			fc.setCurrentDirectory(initialDirectory);
		}

		int returnVal = fc.showSaveDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String inputFilePath = fc.getSelectedFile().getAbsolutePath();
			bug.logMessage(this, "commandGenerateReport- FileName:(absolutePath)"+inputFilePath);
			
			// This checks for ".pdf" at the end of the path, so "report" becomes "report.pdf" while
			// "a.pdf" is left as it is.
			if(!inputFilePath.endsWith(".pdf")){
				inputFilePath+=".pdf";
			}
		
			File pdfFile = new File(inputFilePath);
			// The folder is remembered so the next chooser opens in the same place.
			initialDirectory = fc.getCurrentDirectory();
			
			if(pdfFile.exists()) {
				int dialogResult =JOptionPane.showConfirmDialog(null, 
						myBundle.getString("PDF.Overwrite.Existing.File") + pdfFile.getName(),
						myBundle.getString("PDF.Overwrite.Existing.File.title"),
						JOptionPane.OK_CANCEL_OPTION);
				
				// Any answer other than OK returns before the existing file is opened or
				// truncated.
				if(dialogResult != JOptionPane.OK_OPTION){
					return;
				}
			}
			
			Document document = new Document();
			
			String error=null;
			try {				
				
				// Opening the FileOutputStream creates the file, or truncates an existing one.
				PdfWriter pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));				
				pdfWriter.setStrictImageSequence(true);		
				document.addTitle(pdfFile.getName());
				document.open();
				Paragraph reportParagraph = new Paragraph(reportText);
				document.add(reportParagraph);
				document.add(Chunk.NEWLINE);

			} catch (DocumentException de) {
				error=de.getMessage();
				Application.getUtilities().getLogManager().warning("Error creating pdf file.",de);
			} catch ( IOException ioe ) {
				error=ioe.getMessage();
				Application.getUtilities().getLogManager().warning("Error creating pdf file.",ioe);
			}			
			// This call runs both on success and after a caught error.
			document.close();
			
			// After the error is shown, the viewer step that follows is skipped.
			if(error!=null) {
				JOptionPane.showMessageDialog(null, myBundle.getString("PDF.Generating.Error")+error);			
				return;
			} 
			if(!isPDFEnambed()){
				JOptionPane.showMessageDialog(null, 
						"<html>" + myBundle.getString("PDF.adobe.acrobat.not.found") +"<br/>" + myBundle.getString("PDF.adobe.installer")+"</html>");	
			}else{
				try {
					// The file is opened with the Windows default handler, and if exec fails the
					// user is told where it was saved.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + pdfFile.getAbsolutePath());
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, myBundle.getString("PDF.Done")+pdfFile);				
				}
			}
		}
	}
	
	
	/** {@inheritDoc} */
	public boolean FindFile(File dir){
		boolean found = false;
		// Only entries whose names pass this filter are listed, so folders with other names are
		// never searched.
		File[] children = dir.listFiles(new FilenameFilter() {
			public boolean accept(File file, String filename)
			{ return filename.equalsIgnoreCase("AcroRd32.exe") || (filename.contains("Reader")) || (filename.contains("Acrobat")); }
		});
		// Not a directory or not readable
		if (children == null) {
			// listFiles returns null when dir is not a directory or cannot be read.
			return false;
		}
		final String readerName ="AcroRd32.exe"; 
		for (int i = 0; i < children.length; i++) {
			if(children[i].isDirectory()){
				// The search keeps scanning after a match and returns true if any matching entry
				// at any depth is found.
				if(FindFile(children[i]))
					found =true;
			}
			else if(children[i].getName().equals(readerName))
				found =true;
		}
		return found;
	}

	/**
	 * @return true if acrobat reader software is installed.
	 */
	public boolean isPDFEnambed() {
		return pdfEnabled;
	}
	
	/**
	 * Read a value from the registry. 
	 * 
	 * @param location registry location
	 * @param key registry key
	 * @return String value for specified key in the registry
	 */
	public static final String readRegistry(String location, String key) {
		try {
			// Run reg query, then read output with StreamReader (internal class)
			Process process = Runtime.getRuntime().exec("reg query " + location);
			StreamReader reader = new StreamReader(process.getInputStream());
	
			reader.start();
			process.waitFor();
			reader.join();
	
			String output = reader.getResult();
			// Parse out the value: the last tab-separated field
			if (!output.contains("\t")) {
				return null;
			}
	
			String[] parsed = output.split("\t");
			// This keeps the last tab-separated field, so "name\tREG_SZ\tvalue" yields "value"
			// plus any trailing line break.
			return parsed[parsed.length-1];

		} catch (Exception e) {
			// Any failure returns null, which leaves pdfEnabled false.
			return null;
		}
	}

	/**
	 * class StreamReader reads the output from stream.
	 **/
	static class StreamReader extends Thread {
		
		private InputStream is;
		private StringWriter sw= new StringWriter();

		/**
		 * StreamReader constructor 
		 * 
		 * @param is input stream
		 */
	    public StreamReader(InputStream is) {
	        this.is= is;
	    }
	    
	    /** {@inheritDoc} */
	    public void run() {
	        try {
	            int c;
	            while ((c= is.read()) != -1) {
	                // Each byte is written as one char with no charset decoding.
	                sw.write(c);
	            }
	        } catch (IOException e) {
	        	// Nothing to do
	        }
	    }

		/**
		 * Getter for sw
		 * 
		 * @return String representing stream
		 */
	    public String getResult() {
	        return sw.toString();
	    }
	}
}
