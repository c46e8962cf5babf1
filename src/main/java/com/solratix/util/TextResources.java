package com.solratix.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Holds key=value strings read from a UTF-8 resource. Unknown keys look up as themselves.
 */
public final class TextResources {
	private int locale = 1;
	private final Hashtable strings = new Hashtable();
	
	public TextResources(int locale) {	
			this.locale = locale;
	}
	
	public final void load(final String filename) throws IOException {
		// The table is emptied before reading, so a load that throws leaves only the lines read so
		// far.
		strings.clear();
		String lang = "en";
		// Codes 1 to 16 pick a path prefix, and any other code keeps "en". Example: locale 4 with
		// filename "menu" reads "/plmenu.txt".
		switch(locale){
	       case 1:
	    	   lang = "en";
	    	   break;
	       case 2:
	    	   lang = "zhtw";
	    	   break;
	       case 3:
	    	   lang = "zhhk";
	    	   break;
	       case 4:
	    	   lang = "pl";
	    	   break;
	       case 5:
	    	   lang = "deau";
	    	   break;
	       case 6:
	    	   lang = "fi";
	    	   break;
	       case 7:
	    	   lang = "sv";
	    	   break;
	       case 8:
	    	   lang = "zhcn";
	    	   break;
	       case 9:
	    	   lang = "jp";
	    	   break;
	       case 10:
	    	   lang = "de";
	    	   break;
	       case 11:
	    	   lang = "nl";
	    	   break;
	       case 12:
	    	   lang = "fr";
	    	   break;
	       case 13:
	    	   lang ="kr";
	    	   break;
	       case 14:
	    	   lang = "enuk";
	    	   break;
	       case 15:
	    	   lang = "da";
	    	   break;
	       case 16:
	    	   lang = "es";
	    	   break;
	    	
	      }
		
		// Build the file resource path
		final String textFileLocation = "/" + lang + filename + ".txt";

		// Initialize and prepare to iterate
		InputStreamReader in = null;
		String charEncoding = "UTF-8";
		try{
			in = new InputStreamReader(getClass().getResourceAsStream(textFileLocation), charEncoding);
		} 
		catch(UnsupportedEncodingException e) {
			System.err.println(e);
		}
		// 8192 chars. A single line longer than this throws.
		final char[] buffer = new char[1024 * 8]; // Holds the data read but not yet processed
		final char[] temp = new char[buffer.length]; // Temporary buffer for shifting leftover data
		int numBytes = -1;
		int totalBytes = 0;
		int startPos = 0;
		boolean firstLine = true;

		// Iterate and process file lines
		try {
		// The loop keeps going while leftover characters remain, even after the stream ends.
		// numBytes of -1 means nothing new was read in this pass, because leftovers are already
		// counted in totalBytes.
		while(totalBytes > 0 || (numBytes = in.read(buffer, totalBytes, buffer.length - totalBytes)) > 0){
			
			if(numBytes < 0){
				numBytes = 0;
			}
			
			// Cycle through all characters for an end line
			// If no end line characters are found, then keep reading data to find one
			int lineEndPos = -1;
			int currPos = 0;
			for(currPos = 0; currPos < totalBytes + numBytes; currPos++){
				if(buffer[currPos] == '\n' || buffer[currPos] == '\r'){
					lineEndPos = currPos;
					break;
				}
			}
			if(lineEndPos == -1){
				// The whole buffer is filled without an end line
				if(currPos >= buffer.length){
					throw new RuntimeException("line too long for buffer size " + buffer.length);
				}
				else if(currPos >= totalBytes + numBytes){ // If current char went through full buffer
					totalBytes += numBytes;
					// Read more data; at the end of the stream terminate the last line
					numBytes = in.read(buffer, totalBytes, buffer.length - totalBytes);
					// At the end of the stream a newline is added, so a last line without one is
					// still stored.
					if(numBytes <= 0){
						buffer[totalBytes] = '\n';
						numBytes = 1;
					}
					totalBytes += numBytes;
					numBytes = -1;
					continue;
				}
			}

			// After the current line is found, convert it to a string for processing
			int lineStartPos = 0;
			// With CRLF endings the '\n' after '\r' starts the next pass, yielding an empty line
			// that is skipped.
			for(lineStartPos = 0; lineStartPos < lineEndPos; lineStartPos++){
				if(buffer[lineStartPos] != '\n' && buffer[lineStartPos] != '\r'){
					break;
				}
			}
			String currLine = new String(buffer, lineStartPos, lineEndPos - lineStartPos);

			// Strip a UTF-8 byte order mark from the first line
			if(firstLine){
				firstLine = false;
				if(currLine.length() >= 3){
					byte[] tempBytes = currLine.substring(0, 3).getBytes(charEncoding);
					// The first three characters encode to EF BB BF (signed -17, -69, -65) only
					// when the line starts with the UTF-8 byte order mark.
					if(tempBytes[0] == -17 && tempBytes[1] == -69 && tempBytes[2] == -65){
						tempBytes = currLine.getBytes(charEncoding);
						currLine = new String(tempBytes, 3, tempBytes.length - 3, charEncoding);
					}
				}				
			}

			// Process the current line and store its values
			if(currLine.length() > 0){
				// Find location of equals sign
				int eqlPos = currLine.indexOf('=');
				// The key ends at the first '=', so values may contain '='. A later duplicate key
				// overwrites the earlier one.
				if(eqlPos < 0){
					throw new RuntimeException("line must be the format XX=YY");
				}

				// Store the key/results in a hashtable
				strings.put(currLine.substring(0, eqlPos), currLine.substring(eqlPos + 1));
			}

			// Move End of line to Beginning of Array
			// All Information after end of line is stored in temp Character Array
			// temp is then copied to buffer starting from 0  
			int tempEndPos = 0;
			// Shifts the unprocessed characters after the line end to the front of the buffer.
			for(int i = lineEndPos + 1; i < totalBytes + numBytes; i++){
				temp[tempEndPos++] = buffer[i];
			}
			System.arraycopy(temp, 0, buffer, 0, tempEndPos);
			totalBytes = tempEndPos;
			numBytes = -1;

		}// end of the loop through the characters in the buffer
		} finally {
			// The reader is closed even when a line is rejected.
			in.close();
		}
	} // final void load
	
	public final void clear(){
		strings.clear();
	}

	public final int getLocale(){
		return locale;
	}
	
	/**
	 * A missing key returns the key itself, never null.
	 */
	public final String lookup(final String key){
		String result = (String)strings.get(key);
		if(result == null){
			result = key;
		}
		return result;
	}
	
}
