package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which is not on the
 * emulator: the phone's backlight is a device and is not rebuilt here.
 * Setting the lights does nothing.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
