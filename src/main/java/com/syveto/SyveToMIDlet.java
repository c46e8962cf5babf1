/*
 * Plugs the game flow canvas and text resources built with a size of 3 into the midlet lifecycle,
 * with billing set up on every start and closed on destroy. A paused flag lets startApp tell a
 * resume, which thaws and restores actors, from a first start.
 */
package com.syveto;

import com.solratix.GameMidlet;
import com.solratix.SceneCanvas;
import com.solratix.util.TextResources;

import javax.microedition.midlet.MIDletStateChangeException;

public class SyveToMIDlet extends GameMidlet {

	private boolean paused = false;
	
	@Override
	protected final SceneCanvas createScreen() {
		return new GameFlowScreen(this);
	}

	@Override
	protected final TextResources createTextResources() {
		return new TextResources(3);
	}

	/**
	 * Called when the midlet is paused. Freezes the actors of the screen
	 * and suspends the active one, once per pause.
	 */
	public final void pauseApp() {
        synchronized (this) {
			// Repeated pause calls without a start in between do nothing.
			if(!paused) {
				paused = true;
				getScreen().freezeAll();
				getScreen().suspendActive();
			}
		}
	}

	public final void startApp() throws MIDletStateChangeException {
		// Runs on resumes as well as the first start.
		BillingScreen.initBilling(this);
        if(paused) {
			paused = false;
			getScreen().thawAll();
			getScreen().restoreSuspended();
		} else {
			super.startApp();
		}
	}

	public final void destroyApp(boolean unconditional)
    	throws MIDletStateChangeException {
		BillingScreen.closeBilling();
		super.destroyApp(unconditional);
	}
	
	public final void exitApp() {
		// Any exception from destroyApp is ignored, so notifyDestroyed is always reached.
		try {
			destroyApp(false);
		} catch(Exception e) {}
		notifyDestroyed();
	}



}
