/*
 * Splits a string into lines that fit a pixel width. Widths come from the font or from
 * TextRenderer's character table, depending on TextRenderer's font mode. With mode 1 a line may
 * end only after a word, and other modes can end it at any character. One shared instance keeps
 * the working state and the result Vector, so each wrap clears the lines of the previous call.
 */
package com.solratix.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class LineWrapper{
   private static final LineWrapper INSTANCE = new LineWrapper();
   
   private static LineWrapper getShared() {
      return INSTANCE;
   }
   
   private LineWrapper(){ 
	}
   
   private Font font;
   private String text;
   private int maxWidth;
   private int position, lineStart, lineEnd;
   /**
    * Handed back to callers as is and emptied on the next wrap.
    */
   private Vector lines = new Vector();
   private int mode;
   
   /**
    * Each nextBreak result ends one line, and the text between two breaks is added. Lines keep
    * their trailing space or newline. Example in mode 1 with width for "ab" only, text "ab cd":
    * the first break is 3, giving "ab ", then 5, giving "cd".
    */
   private final Vector wrap(final Font font, final String text, final int maxWidth){
      this.font = font;
      this.text = text;
      this.maxWidth = maxWidth;
      lines.removeAllElements();
      position = lineStart = lineEnd = 0;
      for(lineEnd = nextBreak(); lineEnd != -1; lineEnd = nextBreak()){
         lines.addElement(text.substring(lineStart, lineEnd));
         lineStart = lineEnd;
      }
      return lines;
   }
   
   private final int nextBreak(){
      int seek = position, length = text.length();
      if(position >= length) {
    	  return -1;
      }
      final int start = position;
      while(true) {
         // Mode 1 stops at each word end, other modes run to the end of the text
         if(seek < length &&
               text.charAt(seek) > ' ' &&
               mode == 1 ||
               seek < length && mode != 1) {
            seek++;
            continue;
         }
      
         // Width stays 0 for any other font mode, so every segment fits.
         int width = 0;
         if(TextRenderer.getFontMode() == 1) {
            width = font.stringWidth(text.substring(start, seek));
         }
         else if (TextRenderer.getFontMode() == 2){
            width = measure(text.substring(start, seek));
         }
      
         // Only a first segment that is already too wide, such as a word longer than the line, is
         // trimmed one character at a time until it fits.
         if(position == start && width > maxWidth){
            if(TextRenderer.getFontMode() == 1) {
               do {
                  seek--;
               } while(font.stringWidth(text.substring(start, seek)) > maxWidth);
            }
            else if (TextRenderer.getFontMode() == 2){
               do {
                  seek--;
               } while(measure(text.substring(start, seek)) > maxWidth);
            }
            // the return below steps one past position: end the line after the last character that fits
            position = Math.max(start, seek - 1);
            break;
         }
         // Position only advances past segments that fit, so an overflow falls back to the last
         // fitting break.
         if(width <= maxWidth) {
            position = seek;
         }
         // A newline ends the line; the step past position then includes the newline in that line.
         if(width > maxWidth || seek >= length || text.charAt(seek) == '\n'){
            break;
         }
         seek++;
      }
      // At the end of the text the length is returned as is, not one past it.
      if(position >= length) {
    	  return position;
      }
      else {
    	  return ++position;
      }
   }
   
   /**
    * Adds column 2 of the metrics row at the character code minus 32. Characters the table lookup
    * throws on are measured with the font.
    */
   private final int measure(final String text){
	      int width = 0;
	      for(int i = 0; i < text.length(); i++){
	         try{width += TextRenderer.getCharMetrics()[text.charAt(i) - 32][2];}
	         catch(Exception ex){
	            width += font.charWidth(text.charAt(i));
	         }
	      }
	      return width;
	   }
   
   static final LineWrapper getInstance(){
	      return LineWrapper.getShared();
	   }
	   static final void setMode(final LineWrapper lineWrapper,
	                             final int newMode){
	      lineWrapper.mode = newMode;
	   }
	   static final Vector wrapFor(final LineWrapper lineWrapper,
	                               final Font font,
	                               final String text,
	                               final int maxWidth){
	      return lineWrapper.wrap(font, text, maxWidth);
	   }   
}
