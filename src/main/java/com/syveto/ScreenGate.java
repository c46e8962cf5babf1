/*
 * Lets each screen name through only once: the first request records the name in a static list
 * shared by all calls, and only eight listed screens are then posted to the canvas and answered
 * with 1. Repeated or unlisted names return 3 and post nothing until clearVisited empties the
 * list.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.SceneCanvas;
import com.solratix.util.StringRecord;

import java.util.Vector;

public final class ScreenGate {
	
	private static Vector visitedScreens = new Vector();
	
	public static final byte enterScreen(StringRecord message, Actor invoker, SceneCanvas canvas) {
		
		if (visitedScreens.contains(message.getName())) {
			return 3;
		}
		
		visitedScreens.addElement(message.getName());
		
		if (
			"Splash"	    .equals(message.getName()) ||
			"Main Menu" 	.equals(message.getName()) ||
			"MiniGame"		.equals(message.getName()) ||
			"Stage Map"	    .equals(message.getName()) ||
			"NickName"	    .equals(message.getName()) ||
			"ScoreAbout"	.equals(message.getName()) ||
			"Introduction"	.equals(message.getName()) ||
			"Billing"	    .equals(message.getName())) {
			canvas.postMessage(message);
			return 1;
		}
		
		return 3;
	}
	
	public static final void clearVisited() {
		visitedScreens.removeAllElements();
	}
}
