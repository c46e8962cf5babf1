package com.solratix.util;

/**
 * Package level interface with the getProgress() function as a common
 * operation available to the package: the loading progress, 0 to 100.
 */
public interface GameScreen {
	
	/**
	 * ResourceQueue returns its count field here.
	 */
	public abstract int getProgress();
	
}
