package com.al.syveto.util;

import javax.microedition.lcdui.Display;

import com.solratix.SceneCanvas;

/**
 * This class provides a Display instance for the
 * vibrate() method.
 */
public final class VibrationHelper
{
	// the display
	private Display display;
	
	/**
	 * The Display is fetched once from the canvas's midlet and reused for every vibrate() call.
	 */
	public VibrationHelper(SceneCanvas gameCanvas)
	{
		// retrieve display
		display = Display.getDisplay(gameCanvas.getMidlet());
	}
	
	/**
	 * Vibrates the device for the specified number of milliseconds.
	 * 
	 * @param duration the duration of the vibration. Passing zero
	 * turns off vibration.
	 * 
	 */
	public final void vibrate(int duration)
	{
		// A negative duration throws. The false result on devices without vibration is ignored.
		display.vibrate(duration);
	}
}
