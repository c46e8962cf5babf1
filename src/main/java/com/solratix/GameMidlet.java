/*
 * Runs the MIDP life cycle for a game whose text resources, hooks and screen come from factory
 * methods. The constructor and startApp build any of these that are still null, under the object's
 * lock. startApp moves the state to active, thaws the screen when resuming from a pause, shows it
 * and starts its loop. pauseApp and destroyApp change the state, then ask the screen to exit, and
 * destroyApp also finishes the hooks. Throwables from these steps are printed, not passed on.
 */
package com.solratix;

import com.solratix.util.ResourceQueue;
import com.solratix.util.TextResources;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that manages the common MIDP application life cycle.
 * 
 * Subclasses provide the text resources and the screen of the application.
 */
public abstract class GameMidlet extends MIDlet {

		 /**
		  * Starts as destroyed, so the first startApp passes the active check and runs the full
		  * start path; volatile lets getState read it without taking the lock.
		  */
		 private volatile int state = STATE_DESTROYED;
	
		 private SceneCanvas screen;
		 private TextResources textResources;
	     private ResourceQueue hooks;
	    
	    protected GameMidlet() {
	        super();
	        // Runs the subclass factories from the superclass constructor, so they execute before
	        // the subclass's own field initializers.
	        initialize();
	    }
	    
	    /**
	     * Each part is made only while its field is still null, so later calls keep existing parts
	     * and retry only those still missing. A throwable stops the remaining steps: a failing
	     * createTextResources leaves hooks and screen null.
	     */
	    private final synchronized void initialize() {
	    	try{
	    		if(textResources==null){
	    			textResources = createTextResources();
	    		}
	    		
	    		if(hooks==null) {
	    			hooks = createHooks(); 
	    			if(hooks!=null) {
	    				hooks.attach(this);
	    			}
	    		}
	
	    		if(screen==null){
	    			screen = createScreen();
	    		}
	    	}
	    	catch(Throwable t){
	    		System.err.println(t);
	    		t.printStackTrace();
	    	}
	    }
	    
	    public final int getState() {
	        return state;
	    }
	    
	    public synchronized final SceneCanvas getScreen() {
	    	return screen;
	    }
	    public synchronized final TextResources getTextResources() {
	    	return textResources;
	    }
	    protected abstract TextResources createTextResources();
	    protected abstract SceneCanvas createScreen();
	    
	    /**
	     * Returns the hooks, if any, of the GameMidlet.
	     * 
	     * @return the current hooks or null if none
	     */
	    public synchronized final ResourceQueue getHooks() {
	    	return hooks;
	    }
	    
	    /**
	     * Creates the hooks of the GameMidlet.
	     * 
	     * @return always null, so no hooks are used.
	     */
	    protected final ResourceQueue createHooks() {
	    	return null;
	    }
	
	    protected static final int STATE_ACTIVE = 1;
	    protected static final int STATE_PAUSED = 2;
	    protected static final int STATE_DESTROYED = 3;
	    
	    public void startApp() throws MIDletStateChangeException {
	        synchronized(this) {
	            // A repeated start while active returns early, so the screen is not shown again
	            // and no second loop is started.
	            if(state==STATE_ACTIVE) {
	            	return;
	            }
	            else if(state==STATE_PAUSED) {
	                if(screen!=null) {
		                screen.thawAll();
		            }
	                state = STATE_ACTIVE;
	            }
	            state = STATE_ACTIVE;
	        }
	        
	        // Runs after the lock is released; if screen is still null here, the resulting
	        // exception is only printed.
	        try {
	        	initialize();
	        	Display.getDisplay(this).setCurrent(screen);
	        	screen.startLoop();
	        } catch(Throwable t) {
	    		System.err.println(t);
	    		t.printStackTrace();
	    	}
	    }
	    
	    public void pauseApp() {
	        synchronized(this) {
	            // Only an active midlet can pause, so a destroyed one is never moved back to
	            // paused.
	            if(state==STATE_PAUSED || state==STATE_DESTROYED){
	            	return;
	            }
	            state = STATE_PAUSED;
	        }

	        try {
		        if(screen!=null) {
					screen.requestExit();
				}
	        } catch(Throwable t) {
	    		System.err.println(t);
	    		t.printStackTrace();
	    	}
	    }
	
	    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	        synchronized(this) {
	            // A second destroy call returns here, so requestExit and finish run at most once.
	            if(state==STATE_DESTROYED) {
	            	return;
	            }
	            state = STATE_DESTROYED;
	        }
	        
	        try {
		        if(screen!=null) {
					screen.requestExit();
				}
		        if(hooks!=null) {
		            hooks.finish();
		        }
	        } catch(Throwable t) {
	    		System.err.println(t);
	    		t.printStackTrace();
	    	}
	    }
	    
}
