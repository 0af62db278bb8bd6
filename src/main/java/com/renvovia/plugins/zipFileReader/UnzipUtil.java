package com.renvovia.plugins.zipFileReader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extraction happens inside the constructor. htmlFile is static, so each extraction overwrites it
 * for every caller.
 */
public class UnzipUtil {
	public static String getHtmlFile() {
		return htmlFile;
	}
	public static void setHtmlFile(String htmlFile) {
		UnzipUtil.htmlFile = htmlFile;
	}
	private String _zipFile;
	private String _location;
	static String htmlFile;

	/**
	 * 
	 * @param zipFile Input zip file
	 * @param location Zip file location after decompressing
	 */
	public UnzipUtil(String zipFile, String location) throws IOException {

		_zipFile = zipFile;
		_location = location;

		// Creates the destination root first. A plain file at that path is deleted and replaced by
		// a directory.
		_dirChecker("");
		
		unzip();
		
	}

	public void unzip() throws IOException {
		// 10485760 = 10 × 1024 × 1024. A buffer this size is allocated for each file entry, and
		// the output stream buffer is the same size.
		int BUFFER_SIZE=10485760;
		try {
			File inputZipFile = new File(_zipFile);
		    ZipFile zipFile = new ZipFile(inputZipFile,ZipFile.OPEN_READ);
		    
			BufferedInputStream bis;
			ZipEntry ze=null;
			ZipEntry index=null;
			final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
			// The trailing separator keeps the prefix checks from accepting a sibling such as
			// "dest2" for "dest".
			final String locationRoot = new File(_location).getCanonicalPath() + File.separator;
			while (zipFileEntries.hasMoreElements()){
				 ze = zipFileEntries.nextElement();
			    Log.v("UnzipFile", "Unzipping " + ze.getName());
			    if (ze.getName().contains("index")) {
			        index = ze;
			    }
			    if(ze.isDirectory()) {
			        // only create directories that stay inside the destination directory
			        if (new File(_location + ze.getName()).getCanonicalPath().startsWith(locationRoot)) {
			            _dirChecker(ze.getName());
			        }
			    } else {
					
			        bis = new BufferedInputStream(zipFile.getInputStream(ze));
				    Log.d("UnzipUtil", "location:: "+_location);
				    byte[] bufferData = new byte[BUFFER_SIZE];
				    
				    final String fileName = ze.getName();
				    
				    /*********************************** FROM HERE START FILE CREATING ******************************/
				    
				    final File newFile = new File(_location+File.separator+fileName);
				    // skip entries that would be written outside the destination directory
				    if (!newFile.getCanonicalPath().startsWith(locationRoot)) {
				    	bis.close();
				    	continue;
				    }
				    
				    final File parentFile = new File(newFile.getParent()); // MAKING DIRECTORIES
					// Parents are created per file, because a file entry may come before its
					// directory entry or have none.
					parentFile.mkdirs();
					
					final FileOutputStream fout = new FileOutputStream(newFile);
					final BufferedOutputStream bufferOutStream = new BufferedOutputStream(fout,BUFFER_SIZE);
					
					
					int size = 0;
					while ((size = bis.read(bufferData, 0, BUFFER_SIZE)) != -1) {
						bufferOutStream.write(bufferData, 0, size);
					}
					
					/***************** UP TO HERE *******************/
					
					bufferOutStream.flush();
					bufferOutStream.close();
					bis.close();
					
				}
			   
			}
			// htmlFile comes from the last entry whose name contains "index". An archive without
			// one, empty or not, sets the fallback text.
			if (ze != null) {
				Log.v("file names", ze.getName());
			}
			if(index != null){
				Log.v("UnzipFile", "file present");
				setHtmlFile(index.getName());
			}else {
				setHtmlFile("html file does not exists");
			}
		    zipFile.close();
		   
		    
			} catch (IOException ioe) {
			  // An IOException ends extraction and goes to the caller. Files already written stay,
			  // and htmlFile gets the fallback text.
			  Log.d("UnzipFile", "IOException", ioe);
			  ioe.printStackTrace();
			  setHtmlFile("html file does not exists");
			  throw ioe;
		  }
    }
	/**
	 * dir is relative to _location; "" checks the root itself.
	 */
	private void _dirChecker(String dir) {
			File f = new File(_location+dir);
			if (!f.isDirectory()) {
				if(f.exists()){
					Log.d("UnzipUtil", "deleting existing folder");
					f.delete();
				}
				f.mkdirs();
			}
	}
	
}
