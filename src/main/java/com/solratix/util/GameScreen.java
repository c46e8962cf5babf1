package com.solratix.util;

/**
 * Package level interface with the getCount() function as a common
 * operation available to the package.
 */
public interface GameScreen {
	
	public abstract int getCount();
	
}
