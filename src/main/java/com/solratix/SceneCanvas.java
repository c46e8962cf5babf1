package com.solratix;

import com.solratix.util.ResourceQueue;
import com.solratix.util.StringRecord;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The central driver for a multi-actor Nokia UI Canvas-based Java ME game. This
 * class handles input events, the drawing loop, properties relative to the
 * Canvas, and coordinating events between the different actors.
 */
public abstract class SceneCanvas extends GameCanvas implements Runnable {
 private final GameMidlet midlet;
 private long frameInterval = 50;
 private volatile int state = Actor.NEW;
 private volatile java.util.TimerTask idleTimer;
 private final int[] keyCodes = new int[10]; // collected keycodes
 private final int[] keyTypes = new int[10]; // collected keytypes
 private final long[] keyTimes = new long[10];
 private int keyCount = 0;                   // number of keyCodes/keyTypes collected
 private final boolean[] keyStates = new boolean[19];
 private final String[] leftLabels = new String[5];
 private final String[] rightLabels = new String[5];
 private int labelDepth = -1;
 private boolean propagateEvents = true;
 private final java.util.Vector messages = new java.util.Vector();
 private final java.util.Vector commands = new java.util.Vector();
 private final Actor[] actors = new Actor[8];
 protected static final int ROOT_INDEX = 0;
 protected static final int TOP_INDEX = 1;
 protected static final int BOTTOM_INDEX = 2;
 private int actorCount = 3;
 private Graphics bufferGraphics;
 private int backgroundColor = 0x000000;
 // number-key state index -> direction-key state index
 private static final int[][] keyRemap = new int[][] { { 4, 14 }, { 6, 15 }, { 2, 12 }, { 8, 13 }, { 5, 16 } };
 private boolean paused = false;
 private long lastActivityTime = System.currentTimeMillis();
 private long lastLightTime;
 private int[][] dirtyRegions = null;

 protected SceneCanvas(GameMidlet midlet) {
  super( false);  // do not suppress key events
  this.midlet = midlet;
  setFullScreenMode( true);
 }

 public final GameMidlet getMidlet() {
  return midlet;
 }

 /**
  * Press (1) and repeat (2) count as held and release (3) clears. Any other type throws.
  */
 private static final boolean isPressAction(int keyActionType) {
  switch( keyActionType) {
  case 1:
  case 2:
   return true;

  case 3:
   return false;

  default:
   throw new IllegalArgumentException();
  }
 }

 /**
  * Send key event to the given actor, remapping number keys to direction
  * keys when the actor asks for it.
  *
  * @param actor
  *         actor to receive event
  * @param type
  *         type of key event, or -1 if event is a group of keys
  * @param key
  *         ignored if type==-1
  * @param time
  *         ignored if type==-1
  * @param states
  *         ignored if type!=-1
  */
 protected final void dispatchToActor(Actor actor, int type, int key,
   long time, boolean[] states) {
  // Remapping only happens for actors whose getReady() is true. remapGroups works on a copy, so
  // the next actor still gets the original states.
  if (actor.getReady()) {
   if (states != null) {
    states = remapGroups( states);
   } else {
    key = remapKey( key);
   }
  }
  // soft keys are delivered with the current label
  if (type == 1 && labelDepth >= 0) {
   switch (key) {
   case -6:
    actor.onSoftKey( key, leftLabels[labelDepth]);
    return;

   case -7:
    actor.onSoftKey( key, rightLabels[labelDepth]);
    return;
   }
  }

  switch (type) {
  case 1:
   actor.onKeyPressed( key, time);
   break;

  case 2:
   break;

  case 3:
   actor.onKeyReleased( key, time);
   break;

  case -1:
   actor.onInput( states);
   break;
  }
 }

 /**
  * Send key events to eligible actors. Dispatch stops after the first one
  * unless propagateEvents is false; the root actor always ends it.
  */
 private final void dispatchEvents(int eventType, int keys[], long[] times, int keyCount, boolean keyStates[]) {
  // This scans all eight slots, not just actorCount. The root is at index 0, so an eligible root
  // always ends dispatch and is the only receiver.
  for( int i = 0; i < actors.length; i++) {
   Actor actor;
   if (i == TOP_INDEX || i == BOTTOM_INDEX) {
    continue;
   }
   if ((actor = actors[i]) == null) {
    continue;
   }
   if (!actor.getThreaded()) {
    continue;
   }
   if( actor.getState() == Actor.NEW) continue;
   // if -1, keys[], times[] are invalid; we'll use keyStates[]
   if( eventType == -1) dispatchToActor( actor, eventType, Integer.MIN_VALUE, Long.MIN_VALUE, keyStates);

   // use keys[], times[]
   else for( int j=0; j<keyCount; j++) dispatchToActor( actor, eventType, keys[j], times[j], null);

   if( propagateEvents) break;
   if( i == ROOT_INDEX) break;
  }
 }

 protected final void firePressed(int keys[], long times[], int keyCount) {
  dispatchEvents( 1, keys, times, keyCount, null);
 }

 protected final void fireRepeated(int keys[], long times[], int keyCount) {
  dispatchEvents( 2, keys, times, keyCount, null);
 }

 protected final void fireReleased(int keys[], long times[], int keyCount) {
  dispatchEvents( 3, keys, times, keyCount, null);
 }

 protected final void notifyKeyStates(boolean keyStates[]) {
  dispatchEvents( -1, null, null, 0, keyStates);
 }

 /**
  * Go through the given messages. In ACTOR_MESSAGE mode, messages without a
  * name or whose named actor does not exist are passed to onMessage().
  */
 private final void handleMessages( int cmd, final StringRecord[] recs) {
  // The first value of each record is the actor name, and next() moves past it before onMessage()
  // sees the record. Entries are nulled, so the array cannot be reused.
  for (int i = 0; i < recs.length; i++) {
   String name = recs[i].getCurrentValue();
   recs[i].next(); // skip over actor name
   if (name != null && name.length() > 0) {
    Actor actor;
    if ((actor = findActor( name)) == null) {
     switch (cmd) {
      case Actor.ACTOR_MESSAGE:
       onMessage( recs[i]);
       break;
     }
    }
   } else {
    switch (cmd) {
     case Actor.ACTOR_MESSAGE:
      onMessage( recs[i]);
      break;
    }
   }
   recs[i] = null; // not needed any more
  }
 }

 private final void deliverMessages(final StringRecord[] recs) {
  handleMessages( Actor.ACTOR_MESSAGE, recs);
 }

 private final void deliverPending( final StringRecord[] recs) {
  handleMessages( Actor.EVENT_MESSAGE, recs);
 }

 protected abstract void onMessage(StringRecord message);

 public final int indexOfActor(String name) {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if (((actor = actors[i]) != null) && actor.getName().equals( name)) {
     return i;
   }
  }
  return -1;
 }

 public final boolean addActor(Actor actor) {
  // actorCount starts at 3, so added actors go into slots 3 to 7 and slots 0 to 2 stay for root,
  // top and bottom. Returns false when all eight are used.
  if (actorCount >= actors.length) return false;
  actors[actorCount++] = actor;
  actor.attach( this);
  return true;
 }

 /**
  * Prepare actor in an idle state with no links or anything - detached from scene.
  */
 private final boolean resetActorAt(int index) {
  Actor actor;
  // Throws for an index past actorCount. Returns false for an empty slot.
  if (index >= actorCount) throw new ArrayIndexOutOfBoundsException();
  if ((actor = actors[index]) == null) return false;
  actor.setActive( false);
  actor.setDrawable( false);
  actor.setBusy( false);
  actor.setThreaded( false);
  actor.setPainted( false);
  actor.setLocked( false);
  actor.setPinned( true);
  actor.setQueued( true);
  // Being dirty lets removeDeadActors() drop the actor once it is NEW or ENABLING.
  actor.setDirty( true);
  return true;
 }

 /**
  * Prepare actor with given name in an idle state with no links or anything - detached
  * from scene.
  */
 public final boolean resetActorNamed(String name) {
  int index;
  if ((index = indexOfActor( name)) < 0) return false;
  return resetActorAt( index);
 }

 /**
  * Defrost an actor.
  */
 public final Actor showActor(String name) {
  Actor actor;
  if ((actor = findActor( name)) == null) return null;
  actor.setActive( true);
  actor.setDrawable( true);
  actor.setBusy( false);
  actor.setLocked( false);
  actor.setPinned( false);
  actor.setQueued( false);
  return actor;
 }

 /**
  * Freeze an actor.
  */
 public final Actor hideActor(String name) {
  Actor actor;
  if ((actor = findActor( name)) == null) return null;
  actor.setActive( false);
  actor.setDrawable( false);
  actor.setBusy( false);
  actor.setLocked( false);
  actor.setPinned( true);
  actor.setQueued( true);
  return actor;
 }

 public final Actor thawActor(String name) {
  Actor actor;
  if ((actor = findActor( name)) == null) return null;
  actor.thaw();
  return actor;
 }

 public final Actor freezeActor(String name) {
  Actor actor;
  if ((actor = findActor( name)) == null) return null;
  actor.freeze();
  return actor;
 }

 protected final Actor findActor(String name) {
  int index;
  if ((index = indexOfActor( name)) < 0) return null;
  return actors[index];
 }

 // start running NEW actors
 private final void runActorTasks() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && actor.getState() == Actor.NEW && actor.getActive()) {
    // Clearing active stops the next frame from launching a second thread, since the state stays
    // NEW until runTask returns.
    actor.setActive( false);
    final Actor launched = actor;
    new Thread(new Runnable() {
     private final Actor target;

     {
      this.target = launched;
     }

     public final void run() {
      try {
       target.runTask();
      } catch (Throwable e) {
       System.err.println( e);
       e.printStackTrace();
      }
      // PENDING is set even when runTask throws. enablePending() then moves it to ENABLED only if
      // it is drawable.
      target.setState( Actor.PENDING);
     }
    }).start(); // launch it
   }
  }
 }

 // reset queued actors that are suspended or frozen to NEW
 private final void wakeQueuedActors() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && ((actor.getState() == Actor.DISABLING) || (actor.getState() == Actor.ENABLING)) && actor.getQueued()) {
    actor.onResume();
    // setState is ignored for an ENABLING actor, so a frozen actor keeps its state here even
    // though onResume() has run.
    actor.setState( Actor.NEW);
   }
  }
 }

 // remove NEW or frozen actors that have been flagged dirty
 private final void removeDeadActors() {
  // The loop runs backwards so shifting later entries down skips nothing. It stops at index 3, so
  // root and bars are never removed. Slots from 3 to actorCount-1 are expected to be filled.
  for (int i = actorCount - 1; i > 2; i--) {
   if ((actors[i].getState() == Actor.NEW || actors[i].getState() == Actor.ENABLING) && actors[i].getDirty()) {
    actors[i] = null; // for gc only
    for (int j = i; j < actors.length - 1; j++) {
     actors[j] = actors[j + 1];
    }
    actors[actors.length - 1] = null;
    actorCount--;
   }
  }
 }

 // enable drawable actors that are pending or suspended
 private final void enablePending() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && actor.getDrawable()) {
    switch (actor.getState()) {
     case Actor.PENDING:
     case Actor.DISABLING:
      actor.setState( Actor.ENABLED);
      break;
    }
   }
  }
 }

 protected final String[][] listActors() {
  String[][] ret = new String[actors.length][2];
  for (int i = 0; i < ret.length; i++) {
   Actor actor;
   if ((actor = actors[i]) != null) {
    ret[i][0] = actor.getName();
    ret[i][1] = "" + actor.getState();
   }
  }
  return ret;
 }

 // suspend pinned actors that are enabled, updated, printed or frozen
 private final void sleepIdleActors() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && actor.getPinned()) {
    switch (actor.getState()) {
     case Actor.ENABLED:
     case Actor.UPDATED:
     case Actor.PRINTED:
     case Actor.ENABLING:
      actor.setState( Actor.DISABLING);
      break;
    }
   }
  }
 }

 // unfreeze busy frozen actors, restoring their previous state
 public final synchronized void restoreSuspended() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && actor.getBusy()) {
    switch (actor.getState()) {
     case Actor.ENABLING:
      actor.onRestore();
      actor.restoreState();
      actor.setBusy( false);
      break;
    }
   }
  }
 }

 // freeze locked actors that are enabled, updated or printed
 public final synchronized void suspendActive() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) != null && actor.getLocked()) {
    switch (actor.getState()) {
     case Actor.ENABLED:
     case Actor.UPDATED:
     case Actor.PRINTED:
      actor.onSuspend();
      actor.setState( Actor.ENABLING);
      actor.setLocked( false);
      break;
    }
   }
  }
 }

 protected void stepActors() {
  for (int i = 0; i < actorCount; i++) {
   Actor actor;
   if ((actor = actors[i]) != null && actor.getThreaded()) {
    switch (actor.getState()) {
     case Actor.ENABLED:
     case Actor.UPDATED:
     case Actor.PRINTED:
      actor.update();
      actor.setState( Actor.UPDATED);
      // If the root is steppable, it is the only actor updated this frame.
      if (i == ROOT_INDEX) return;
    }
   }
  }
 }

 private final void drawActor(Graphics g, Actor actor) {
  if (actor == null) return;
  if (!actor.getPainted()) return;
  // An actor is drawn only after update() has run, so a freshly ENABLED actor stays invisible
  // until the next stepActors().
  switch (actor.getState()) {
   case Actor.UPDATED:
   case Actor.PRINTED:
    actor.draw( g);
    actor.setState( Actor.PRINTED);
  }
 }

 protected void paintScene(Graphics g) {
  // Resets to the origin first, because the cached Graphics keeps its translation from the last
  // frame.
  g.translate( -g.getTranslateX(), -g.getTranslateY());
  g.setColor( backgroundColor);
  g.fillRect( 0, 0, getWidth(), getHeight());
  int layer;
  Actor root, top, bottom;
  root = actors[ROOT_INDEX];
  top = actors[TOP_INDEX];
  bottom = actors[BOTTOM_INDEX];
  if (top != null) {
   g.translate( 0, top.getAvailableHeight());
  }

  // draw the other actors layer by layer, then the root actor above them
  for (layer = 0; layer <= 10; layer++) {
   for (int i = 3; i < actorCount; i++) {  // root, top and bottom bars are drawn separately
    if (actors[i] == null) continue;
    if (actors[i].getLayer() != layer) continue;
    drawActor( g, actors[i]);
   }
  }

  drawActor( g, root);

  // draw top bar and bottom bar
  g.translate( -g.getTranslateX(), -g.getTranslateY());

  drawActor( g, top);
  if (bottom != null) {
   // The bottom bar is drawn at canvas height minus its reported height. For example, 320 minus 30
   // puts it at y 290.
   g.translate( 0, getHeight() - bottom.getAvailableHeight());
   drawActor( g, bottom);
  }

 }

 public final Actor getTopBar() {
  return actors[TOP_INDEX];
 }

 public final Actor getBottomBar() {
  return actors[BOTTOM_INDEX];
 }

 public final String getLabel(int key) {
  String[] labels = null;
  switch (key) {
  case -7:
   labels = rightLabels;
   break;
  case -6:
   labels = leftLabels;
   break;
  default:
   throw new IllegalArgumentException();
  }
  // Returns an empty string when no labels are pushed or the current one is null.
  if (labelDepth < 0 || labels[labelDepth] == null) return "";
  return labels[labelDepth];
 }

 /**
  * push a new set of labels
  */
 public final void pushLabels(String left, String right) {
  // There are only five label levels. A sixth push without a pop indexes past the arrays.
  labelDepth++;
  leftLabels[labelDepth] = left;
  rightLabels[labelDepth] = right;
 }

 /**
  * Pop right most (current) labels
  */
 public final void popLabels() {
  // Popping with nothing pushed leaves labelDepth at -1.
  labelDepth--;
  if (labelDepth < 0) {
   labelDepth = -1;
  }
 }

 /**
  * Freeze all actors.
  */
 public final void freezeAll() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) == null) continue;
   freezeActor( actor.getName());
  }
 }

 /**
  * Call thawActor() for every actor.
  */
 public final void thawAll() {
  Actor actor;
  for (int i = 0; i < actorCount; i++) {
   if ((actor = actors[i]) == null) continue;
   thawActor( actor.getName());
  }
 }

 public final void run() {
  state = Actor.PENDING;
  state = Actor.ENABLED;
  try {
   int[] tmpPressed = new int[10];
   int[] tmpRepeated = new int[10];
   int[] tmpReleased = new int[10];
   long[] prTimes = new long[10];
   long[] rpTimes = new long[10];
   long[] rlTimes = new long[10];
   boolean[] states = new boolean[19];
   int pCount = 0;
   int rpCount = 0;
   int rlCount = 0;
   exitLoop:
    do {
     try {
      long start = System.currentTimeMillis();
      int[] commandsBuffer = null;
      synchronized (this)
      {
       commandsBuffer = new int[commands.size()];
       int j = 0;
       for (java.util.Enumeration e = commands.elements(); e.hasMoreElements(); )
        commandsBuffer[j++] = ((Integer) e.nextElement()).intValue();
       commands.removeAllElements();
      }
      for( int i = 0; i < commandsBuffer.length; i++) switch( commandsBuffer[i]) {
      case Actor.EXIT_CANVAS:
       if (midlet.getState() == 2) {
        freezeAll();
        suspendActive();
        state = Actor.DISABLING;
       }
       break exitLoop;

      // An unknown command throws and is caught below, and the frame is abandoned. The rest of
      // that batch is lost because commands was already cleared.
      default:
       throw new IllegalArgumentException();
      }

      /**
       * Set lights on & off
       */
      if( System.currentTimeMillis() - lastActivityTime >= 75000) {
       lightsOff();
       lastLightTime -= 18000;
      } else {
       if( System.currentTimeMillis() - lastLightTime >= 15000) {
        lastLightTime = System.currentTimeMillis();
        lightsOn();
       }
      }


      /**
       * Start new actors, enable pending ones and unfreeze busy ones
       */
      runActorTasks();
      enablePending();
      restoreSuspended();

      // remove collected keys from keyArray and in keyStates

      pCount = rpCount = rlCount = 0;
      synchronized (this) {
       for( int i = 0; i < keyCount; i++) {
        switch (keyTypes[i]) {

        case 1:
         tmpPressed[pCount] = keyCodes[i];
         prTimes[pCount++] = keyTimes[i];
         break;

        case 2:
         tmpRepeated[rpCount] = keyCodes[i];
         rpTimes[rpCount++] = keyTimes[i];
         break;

        case 3:
         tmpReleased[rlCount] = keyCodes[i];
         rlTimes[rlCount++] = keyTimes[i];
         break;

        default: {
        }

        }
        switch (keyCodes[i]) {

        case Canvas.KEY_NUM0:
         keyStates[0] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM1:
         keyStates[1] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM2:
         keyStates[2] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM3:
         keyStates[3] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM4:
         keyStates[4] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM5:
         keyStates[5] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM6:
         keyStates[6] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM7:
         keyStates[7] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM8:
         keyStates[8] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_NUM9:
         keyStates[9] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_STAR:
         keyStates[11] = isPressAction( keyTypes[i]);
         break;

        case Canvas.KEY_POUND:
         keyStates[10] = isPressAction( keyTypes[i]);
         break;

        case -7:
         keyStates[18] = isPressAction( keyTypes[i]);
         break;

        case -6:
         keyStates[17] = isPressAction( keyTypes[i]);
         break;

        case -2:
         keyStates[13] = isPressAction( keyTypes[i]);
         break;

        case -5:
         keyStates[16] = isPressAction( keyTypes[i]);
         break;

        case -3:
         keyStates[14] = isPressAction( keyTypes[i]);
         break;

        case -4:
         keyStates[15] = isPressAction( keyTypes[i]);
         break;

        case -1:
         keyStates[12] = isPressAction( keyTypes[i]);
         break;
        }
       }
       // copy applicable keyStates to tmpKeyStates

       System.arraycopy( keyStates, 0, states, 0, states.length);
       keyCount = 0;                                                     // keys have been handed over
      } // end synchronized
      // The order is presses, repeats, releases, then key states. Key states go out every frame
      // even with no new keys.
      if( pCount > 0)  firePressed( tmpPressed, prTimes, pCount);
      if( rpCount > 0) fireRepeated( tmpRepeated, rpTimes, rpCount);
      if( rlCount > 0) fireReleased( tmpReleased, rlTimes, rlCount);
      notifyKeyStates( states);
      // copy the message queue and clear it while holding the lock
      StringRecord[] recs;
      synchronized (this) {
       recs = new StringRecord[messages.size()];
       messages.copyInto( recs);
       messages.removeAllElements();
      }
      // deliver queued messages
      if (recs.length > 0) {
       deliverMessages(recs);
      }
      ResourceQueue rq;
      if ((rq = midlet.getHooks()) != null) {
       StringRecord[] pending = rq.drain();
       if (pending.length > 0) {
        deliverPending(pending);
       }
      }
      // take a time step just before painting
      stepActors();
      state = Actor.UPDATED;
      // draw current state
      if (dirtyRegions != null) {
       paintScene(getGraphics());
       // Each row is x, y, width, height for flushGraphics.
       for (int i = 0; i < dirtyRegions.length; i++) {
        flushGraphics( dirtyRegions[i][0], dirtyRegions[i][1], dirtyRegions[i][2], dirtyRegions[i][3]);
       }
      } else {
       paintScene(getGraphics());
       flushGraphics();
      }
      state = Actor.PRINTED;
      suspendActive();
      sleepIdleActors();
      wakeQueuedActors();
      removeDeadActors();

      long end = System.currentTimeMillis();
      try {
       // The loop aims for one frame per frameInterval. With 50 ms and 20 ms of work it sleeps 30
       // ms. At 50 ms or more it only yields.
       if (end - start < frameInterval) {
        Thread.sleep( (frameInterval - (end - start)));
       } else {
        Thread.yield();
       }
      } catch (InterruptedException e) {
       System.err.println( e);
      }
     } // try
     catch (Throwable e) {
      System.err.println( e);
      e.printStackTrace();
     }
    } while (true);
  } catch (Throwable e) {
   // The DISABLING check makes shutdown run only once. An EXIT_CANVAS while the midlet state is 2
   // already sets DISABLING, so it skips the wake and removal steps.
   synchronized (this) {
    if (state == Actor.DISABLING) {
     return;
    }
    state = Actor.DISABLING;
    notifyAll();
   }
   wakeQueuedActors();
   removeDeadActors();
   state = Actor.NEW;
   return;
  }
  synchronized (this) {
   if (state == Actor.DISABLING) {
    return;
   }
   state = Actor.DISABLING;
   notifyAll();
  }
  wakeQueuedActors();
  removeDeadActors();
  state = Actor.NEW;
 }

 public final void startLoop() {
  new Thread(this).start();
 }

 /**
  * Request that main Canvas be terminated by posting an exit command to the
  * game loop.
  */
 public final void requestExit() {
  postCommand( Actor.EXIT_CANVAS);
 }

 /**
  * The arrays hold ten events per frame. An eleventh throws before keyCount grows, the key
  * callbacks catch it, and that key is dropped.
  */
 private final synchronized void recordKey(int keyCode, int type) {
  lastActivityTime = System.currentTimeMillis();
  keyCodes[keyCount] = keyCode;
  keyTypes[keyCount] = type;
  keyTimes[keyCount] = System.currentTimeMillis();
  keyCount++;
 }

 /**
  * Clear out any key events collected.
  */
 public final synchronized void clearInput() {
  keyCount = 0;
  for (int i = 0; i < keyStates.length; i++) {
   keyStates[i] = false;
  }
 }

 protected final void keyPressed(int keyCode) { // from Canvas
  try {
   recordKey( keyCode, 1);
  } catch (Throwable e) {
   System.err.println( e);
   e.printStackTrace();
  }
 }

 protected final void keyRepeated(int keyCode) { // from Canvas
  try {
   recordKey( keyCode, 2);
  } catch (Throwable e) {
   System.err.println( e);
   e.printStackTrace();
  }
 }

 protected final void keyReleased(int keyCode) { // from Canvas
  try {
   recordKey( keyCode, 3);
  } catch (Throwable e) {
   System.err.println( e);
   e.printStackTrace();
  }
 }

 public final synchronized void postMessage(StringRecord data) {
  messages.addElement( data);
 }

 public final synchronized void postCommand(int command) {
  commands.addElement( new Integer( command));
 }

 /**
  * When the Canvas becomes visible again after being hidden, restart the
  * MIDlet and clear collected input.
  */
 public void showNotify() {
  synchronized (this) {
   if (!paused) {
    return;
   }
   paused = false;
  }
  // cancel a pending idle timer
  if (idleTimer != null) {
   idleTimer.cancel();
   idleTimer = null;
  }
  try {
   midlet.startApp();
  } catch (MIDletStateChangeException ex) {
   ex.printStackTrace();
  }
  // Drops keys recorded while hidden, so no key stays held after a release that was never seen.
  clearInput();
 }

 public void hideNotify() {
  synchronized (this) {
   paused = true;
  }
  midlet.pauseApp();
 }

 // cache the graphics object of the off-screen buffer

 protected final Graphics getGraphics() {
  // GameCanvas returns a new Graphics on every getGraphics() call. Caching keeps a single one for
  // every frame.
  if (bufferGraphics == null) {
   bufferGraphics = super.getGraphics();
  }
  return bufferGraphics;
 }

 public final int getWidth() {
  return super.getWidth();
 }

 public final int getHeight() {
  return super.getHeight();
 }

 public final void setBackgroundColor(int color) {
  backgroundColor = color;
 }

 public final static void lightsOn() {
  try {
   // Any Exception from the light call is ignored.
   com.nokia.mid.ui.DeviceControl.setLights( 0, 100);
  } catch (Exception e) {
  }
 }

 public final static void lightsOff() {
  try {
   com.nokia.mid.ui.DeviceControl.setLights( 0, 0);
  } catch (Exception e) {
  }
 }

 // number keys 2, 4, 5, 6 and 8 become direction and fire key codes
 private int remapKey(int key) {
  switch (key) {
   case Canvas.KEY_NUM8:
    key = -2;
    break;
   case Canvas.KEY_NUM4:
    key = -3;
    break;
   case Canvas.KEY_NUM6:
    key = -4;
    break;
   case Canvas.KEY_NUM2:
    key = -1;
    break;
   case Canvas.KEY_NUM5:
    key = -5;
    break;
  }
  return key;
 }

 private boolean[] remapGroups(boolean[] keys) {
  boolean[] ret = new boolean[keys.length];
  System.arraycopy( keys, 0, ret, 0, keys.length);
  // A held number key moves to its direction index and is cleared. A direction key already held
  // stays set.
  for (int i = 0; i < keyRemap.length; i++) {
   if (keys[keyRemap[i][0]]) {
    ret[keyRemap[i][1]] = true;
    ret[keyRemap[i][0]] = false;
   }
  }
  return ret;
 }

}
