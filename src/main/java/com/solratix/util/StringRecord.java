package com.solratix.util;

/**
 * Named record holding a list of string values and a raw data block that is
 * read out line by line. Values and data are joined with new line symbols
 * when the record is written as a string.
 */
public final class StringRecord{
	/**
	 * Record with only a name: empty data and a single empty value.
	 */
	public final static StringRecord of(final String name){
		return new StringRecord(2, name, null, null);
	}
	
	  private final String name;
	   public final String getName(){
	      return name;
	   }
	   
	   public final String getCurrentValue(){
	      return getValue(valueIndex);
	   }
	   public final String getValue(final int index){
	      // Falls back to the last value when the index is out of bounds
	      try{
	         return values[index];
	      }
	      catch(Exception ex){
	         return values[values.length - 1];
	      }
	   }   
	   
	   /**
	    * No bound is checked, so after the last value getCurrentValue keeps returning the last
	    * one; with 3 values and 5 calls, index 5 falls back to values[2].
	    */
	   public final void next(){
		      valueIndex++;
		   }
	   
	   public final int size(){
		      return values.length;
		   }
	   
	   
	   private final byte[] data;
	   
	   // Used for incrementally reading out the data and values
	   private int readPos = 0;
	   private int valueIndex = 0;
	   
	   /**
	    * Returns the bytes before the next newline, without it, and moves past it. A last chunk
	    * without a newline is returned whole, then null. Example data "12\n1": "12", then "1",
	    * then null. For data "12\n" the second call already returns null, and empty data returns
	    * null at once.
	    */
	   public final byte[] readBytes(){
		      // When read index at end of array, return null
		      if(readPos == data.length){
		         return null;
		      }
		      for(int i = readPos; i < data.length; i++){
		         if(data[i] == NEWLINE){
		            final byte[] record =
		               new byte[i - readPos];
		            System.arraycopy(
		                  data, readPos, record, 0, i - readPos);
		            readPos = i + 1;
		            return record;
		         }
		      }
		      final byte[] end =
		         new byte[data.length - readPos];
		      System.arraycopy(
		           data, readPos, end, 0, data.length - readPos);
		      readPos = data.length;
		      return end;
		   }
	   
	   public final void rewind(){
		      readPos = 0;
		   }
	   
	   /**
	    * Reverse of readBytes: one newline between arrays, none after the last. For {"ab","c"} the
	    * length is 2+1+1 = 4. The outer array needs at least one element, because the last index
	    * is read directly.
	    */
	   public static final byte[] join(
	          final byte[][] bytes){
	       // Count length of joined byte array
	       int length = 0;
	       for(int i = 0; i < bytes.length - 1; i++){
	          length += bytes[i].length + 1;
	       }
	       length += bytes[bytes.length - 1].length;
	       // Join bytes together with new line symbols
	       final byte[] combined = new byte[length];
	       int currPos = 0;
	       for(int i = 0; i < bytes.length - 1; i++){
	          System.arraycopy(bytes[i], 0, combined, currPos, bytes[i].length);
	          currPos += bytes[i].length;
	          combined[currPos] = (byte)NEWLINE;
	          currPos++;
	       }
	       System.arraycopy(bytes[bytes.length - 1], 0, combined, currPos, 
	                        bytes[bytes.length - 1].length);
	       return combined;
	    }
	   
    /**
     * Parses the next data chunk; a non-numeric chunk throws NumberFormatException.
     */
    public final int readInt(){
	   return Integer.parseInt(new String(readBytes()));
	}
    
	/**
	 * Only the value 1 counts as true; 0 and any other number read as false.
	 */
	public final boolean readBoolean() {
	       return readInt() == 1;
	    }
	
	   public static final byte[] encodeBoolean(final boolean input) {
		      if(input) {
		    	  return Integer.toString(1).getBytes();
		      } else {
		    	  return Integer.toString(0).getBytes();
		      }
		   }
	
	/**
	 * Layout is name, value count, each value, data length, data, joined by newlines and then
	 * escaped. Example: name "a", values {"x"}, data "7" gives "a\n1\nx\n1\n7", encoded as
	 * "a%a1%ax%a1%a7". Any exception gives null.
	 */
	public final String toString(){
       try {
       final byte[][] bytes = new byte[2+size()+2][];

       bytes[0] = getName().getBytes();
       bytes[1] = String.valueOf(size()).getBytes();

       for(int i = 0; i < size(); i++){
          bytes[2+i] = getValue(i).getBytes();
       }

       // The data slot is filled first because the slot before it stores the byte length of this
       // re-encoded data.
       bytes[2+size()+1] = new String(data).getBytes();
       bytes[2+size()] = String.valueOf(bytes[2+size()+1].length).getBytes();

          return encode(new String(join(bytes)));
       } catch(Exception ex) {
          return null;
       }
    }	
	   
		/**
		 * encode uses these pairs to replace newline and space with their escapes.
		 */
		private static char NEWLINE = '\n';
		private static String NEWLINE_ESCAPE = "%a";
		private static String SPACE = " ";
		private static String SPACE_ESCAPE = "%20";
		private final String[] values;


		/**
		 * Copies values and replaces null entries with "". A null array becomes one empty value,
		 * so getValue's fallback has an element, and null data becomes an empty array.
		 */
		public StringRecord(final int slots,
	             final String name,
	             final byte[] data,
	             final String[] values){

	         this.name = name == null ? "" : name;
	         this.data = data == null ? new byte[0] : data;
	         if(values == null){
	            this.values = new String[1];
	            this.values[0] = "";
	         }
	         else{
	            this.values = new String[values.length];
	            for(int i = 0; i < this.values.length; i++){
	               if(values[i] != null){
	                  this.values[i] = values[i];
	               }
	               else{
	                  this.values[i] = "";
	               }
	            }
	         }
	      }

		/**
		 * Newlines are escaped before spaces; for "a b\nc" the result is "a%20b%ac".
		 */
		public static final String encode(
	          String text){
			text = replace(text, String.valueOf(NEWLINE), NEWLINE_ESCAPE);
			text = replace(text, SPACE, SPACE_ESCAPE);
			return text;
		}
		
		   /**
		    * Scans left to right for non-overlapping matches, copying the text between them and
		    * the replacement for each match. The loop cap of text length limits how many matches
		    * are replaced.
		    */
		   public static final String replace(final String text,
	                                         final String originalString,
	                                         final String replacementString){
	      final StringBuffer buffer = new StringBuffer();
	      int start = 0, limit = text.length();
	      for(int i = 0; i < limit; i++){
	         final int index = text.indexOf(originalString, start);
	         if(index != -1){
	            buffer.append(text.substring(start, index));
	            buffer.append(replacementString);
	            start = index + originalString.length();
	         }
	         else{
	            break;
	         }
	      }
	      buffer.append(text.substring(start, text.length()));
	      final String result = buffer.toString();
	      buffer.setLength(0);
	      return result;
	   }
}
