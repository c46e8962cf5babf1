package com.solratix.util;

import java.util.Vector;

import com.solratix.GameMidlet;

/**
 * Queue of pending records and event ids attached to a GameMidlet instance.
 * drain() returns the pending records and clears the queue.
 */
public final class ResourceQueue implements GameScreen {
	protected Vector pending = new Vector();
	
	private volatile int state;
	private GameMidlet midlet;
	
	private Vector events = new Vector();
	private int count;
	public final int getProgress(){
		return count;
	}

	  private final synchronized void enqueue(
	         final int eventID){
	      events.addElement(new Integer(eventID));
	   }	
	  	 
	   /**
	    * Copy and clear happen under one lock, so two concurrent drains never return the same
	    * record.
	    */
	   public final synchronized StringRecord[] drain(){
	      final StringRecord[] copy =
	         new StringRecord[pending.size()];
	      pending.copyInto(copy);
	      pending.removeAllElements();
	      return copy;
	   }

	
   /**
    * Each call outside state 4 adds another event 1, even if one is already queued.
    */
   public final synchronized void finish(){
      if(state == 4) {
    	  return;
      }
      enqueue(1);
   }
   
   public final void attach(final GameMidlet midlet){
      this.midlet = midlet;
   }
}
