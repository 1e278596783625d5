/*
 * Static file and data helpers that share only a logger. They extract a zip archive into a folder,
 * refusing any entry that would land outside it. They also pack a single file into a new zip,
 * check a notice code and its amount, and cut strings to a maximum length. Two helpers report MIME
 * types, one from the platform's file type detectors and one from jMimeMagic's inspection of the
 * file's content.
 */
package routines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Utility {
	
	private static final Logger log = Logger.getLogger(Utility.class);
	
	public static void main(String[] args) throws Exception {
		IS_ZIP_MIME_TYPE("C:/Users/utente/Desktop/80007580279_80007580279_20161216_01_AV.zip");
	}
	
	/**
	 * Writes each entry under outputFolder, keeping the entry's relative path. Directory entries
	 * only create folders.
	 */
	public static void uncompressFiles_IN_ZIP_Format(String zipFile, String outputFolder) throws IOException {
		
		log.info("Invocato uncompressFiles_IN_ZIP_Format con parametri: ");
		log.info(new StringBuilder("zipFile ").append(zipFile).toString());
		log.info(new StringBuilder("outputFolder ").append(outputFolder).toString());
	
	     byte[] buffer = new byte[1024];
	     File folder = new File(outputFolder);
		 // mkdir creates only the last folder, so the parent of outputFolder must already exist.
		 if(!folder.exists()){
	    	folder.mkdir();
	     }	 
	     
	    ZipInputStream zis =new ZipInputStream(new  FileInputStream(zipFile));
        ZipEntry ze = zis.getNextEntry();

        while(ze!=null){
           String fileName = ze.getName();
           File newFile = new File(new StringBuilder(outputFolder).append(File.separator).append(fileName).toString());  	               
           // reject entries that would be written outside the output folder
           if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
        	   zis.close();
        	   throw new IOException("Entry fuori dalla cartella di destinazione: " + fileName);
           }
           // Creates intermediate folders for nested names such as "a/b/c.txt", even when the
           // archive has no entries for them.
           new File(newFile.getParent()).mkdirs();            
           // a directory entry only needs its folder
           if (ze.isDirectory()) {
        	   newFile.mkdir();
        	   ze = zis.getNextEntry();
        	   continue;
           }
           FileOutputStream fos = new FileOutputStream(newFile);
           int len;
           // The read returns -1 at the end of the current entry, which ends the copy for that
           // entry.
           while ((len = zis.read(buffer)) > 0) {
           		fos.write(buffer, 0, len);
           }

           fos.close();


           ze = zis.getNextEntry();

           }

        zis.closeEntry();
    	zis.close();
    }
	
	/**
	 * Creates or overwrites zipFile with one entry named after the file's last path element only.
	 * For example, "/data/in/a.xml" is stored as "a.xml".
	 */
	public static void compressZipFile(String file,String zipFile) throws IOException {
		
		log.info("Invocato compressZipFile con parametri: ");
		log.info(new StringBuilder("zipFile ").append(zipFile).toString());
		log.info(new StringBuilder("file ").append(file).toString());
		
		Path p = Paths.get(file);
		String nome_file = p.getFileName().toString();
	
	    byte[] buffer = new byte[1024];
		 
   	 	FileOutputStream fos = new FileOutputStream(zipFile);
   	 	ZipOutputStream zos = new ZipOutputStream(fos);
   	 	    
   	 	ZipEntry ze= new ZipEntry(nome_file);   	 		
   	 	zos.putNextEntry(ze);
   	 		
		FileInputStream in = new FileInputStream(file);
	   	 		
	   	int len;	
	   	while ((len = in.read(buffer)) > 0) {
	   		zos.write(buffer, 0, len);
	   	}
	
	   	in.close();    	 	
	    // Closing the zip stream writes the archive's central directory and also closes the
	    // underlying file stream.
	    zos.closeEntry();
   	 
   	 	//remember close it
   	 	zos.close();
	}
	
	
	/**
	 * Returns false when the amount is present and at most 0.10, or when the code is not exactly
	 * 18 digits. A null amount skips the amount check. "123456789012345678" with 5.00 passes, and
	 * the same code with 0.10 fails. A null code has length 0 and fails.
	 */
	public static boolean VALIDA_FLUSSO_AV(String codiceAvviso, BigDecimal importoAvviso){
		
		log.info("Invocato VALIDA_FLUSSO_AV con parametri: ");
		log.info(new StringBuilder("codiceAvviso ").append(codiceAvviso).toString());
		log.info(new StringBuilder("importoAvviso ").append(importoAvviso).toString());
		
		if((importoAvviso != null) && (importoAvviso.floatValue() <= new Float("0.10"))) {
			return false;
		}
	
		if(StringUtils.length(codiceAvviso) != 18) {
			return false;
		}
		
		// Digits only, so a sign, a space or a decimal point fails.
		if(!StringUtils.isNumeric(codiceAvviso)) {
			return false;
		}
	
		return true;
	}
	
	/**
	 * Returns "" for null, otherwise at most the first maxLength characters. For example, "ABCDEF"
	 * with 3 gives "ABC", and "AB" with 3 is returned unchanged.
	 */
	public static String TRIM_STRINGA(String value, Integer maxLength){
		if(value == null){
			return "";
		}

		return value.substring(0, Math.min(value.length(), maxLength));
	}
	
	public static String MIME_TYPE(String path) throws IOException {
		
	    // Relies on the detectors installed on the platform and may return null when none
	    // recognizes the file.
	    return Files.probeContentType(Paths.get(path));
	}
	
	public static boolean IS_ZIP_MIME_TYPE(String path) {
		
		log.info("Invocato IS_ZIP_MIME_TYPE con parametri: ");
		log.info(new StringBuilder("path ").append(path).toString());		
		
		try {
		    // Extension hints are turned off, so the match rests on the file's content rather than
		    // its name.
		    MagicMatch match = Magic.getMagicMatch(new File(path), false, true);
		    String mimeType = match.getMimeType();	 		
			// A substring test, so both "application/zip" and "application/x-zip-compressed" count
			// as zip.
			return (mimeType != null && mimeType.contains("zip"));
			
		}catch (MagicParseException e) {	
			log.error("Errore recupero mime type. ", e);
			return false;
			
		}catch (MagicMatchNotFoundException e) {	
			log.error("Errore recupero mime type. ", e);
			return false;

		}catch (MagicException e) {	
			log.error("Errore recupero mime type. ", e);
			return false;
		}	
	}
}
