package com.solratix;

import javax.microedition.lcdui.Graphics;

/**
 * The abstract base class for actors managed by a SceneCanvas. This provides
 * properties that define layering, state and a lifecycle.
 */
public abstract class Actor {
 private SceneCanvas scene;
 private String name;
 private int layer;
 /**
  * Volatile because the runTask thread sets PENDING while the game loop reads and changes the
  * state.
  */
 private volatile int state;
 private boolean savedActive = true;
 private boolean savedDrawable = true;
 private boolean savedPinned = false;
 private boolean savedQueued = false;
 private boolean active = true;
 private boolean drawable = true;
 private boolean busy = false;
 private boolean threaded = true;
 private boolean painted = true;
 private boolean locked = false;
 private boolean pinned = true;
 private boolean queued = true;
 private boolean dirty = false;
 private boolean ready = true;
 private int savedState;
 public static final int EXIT_CANVAS = 1;

 // actor states
 public static final int NEW = 1;
 public static final int PENDING = 2;
 public static final int ENABLED = 3;
 public static final int UPDATED = 4;
 public static final int PRINTED = 5;
 public static final int DISABLING = 6;
 public static final int ENABLING = 7;

 // messages
 public static final int ACTOR_MESSAGE = 2;
 public static final int EVENT_MESSAGE = 1;

 /**
  * The name defaults to the class name after the last dot, so com.solratix.Hero gives Hero. A
  * class in the default package keeps its full name.
  */
 protected Actor() {
  final String className;
  final int dot;
  // name defaults to the simple class name
  if ((dot = (className = getClass().getName()).lastIndexOf( '.')) >= 0) {
   this.name = className.substring( dot + 1);
  } else {
   this.name = className;
  }
  this.state = NEW;
 }

 /**
  * Create a new actor with the given name to distinguish it from other actors.
  *
  * @param name
  */
 public Actor(String name) {
  // The scene finds actors by calling equals on their names, so a null name throws there.
  this.state = NEW;
  this.name = name;
 }

 /**
  * Get the name of this actor.
  *
  * @return this actor's name.
  */
 public final String getName() {
  return name;
 }

 /**
  * Get the layer (Z order) of this actor.
  *
  * @return current layer
  */
 public final int getLayer() {
  return layer;
 }

 public final boolean getActive() {
  return active;
 }

 public final void setActive(boolean active) {
  this.active = active;
 }

 public final boolean getDrawable() {
  return drawable;
 }

 public final void setDrawable(boolean drawable) {
  this.drawable = drawable;
 }

 public final boolean getBusy() {
  return busy;
 }

 public final void setBusy(boolean busy) {
  this.busy = busy;
 }

 public final boolean getThreaded() {
  return threaded;
 }

 public final void setThreaded(boolean threaded) {
  this.threaded = threaded;
 }

 public final boolean getPainted() {
  return painted;
 }

 public final void setPainted(boolean painted) {
  this.painted = painted;
 }

 public final boolean getLocked() {
  return locked;
 }

 public final void setLocked(boolean locked) {
  this.locked = locked;
 }

 public final boolean getPinned() {
  return pinned;
 }

 public final void setPinned(boolean pinned) {
  this.pinned = pinned;
 }

 public final boolean getQueued() {
  return queued;
 }

 public final void setQueued(boolean queued) {
  this.queued = queued;
 }

 /**
  * Flags the actor for removeDeadActors(), which drops it once it is NEW or ENABLING and sits
  * above the three reserved slots.
  */
 final boolean getDirty() {
  return dirty;
 }

 final void setDirty(boolean dirty) {
  this.dirty = dirty;
 }

 /**
  * Runs on its own thread when a NEW, active actor is started. When it
  * returns, the actor's state becomes PENDING.
  */
 protected void runTask() {
 }

 /**
  * Called before a suspended or frozen queued actor is reset to NEW.
  */
 protected void onResume() {
 }

 protected void onRestore() {
 }

 protected void onSuspend() {
 }

 /**
  * Advance the actor by one step.
  */
 protected abstract void update();

 /**
  * Draw the actor. Called from the draw loop for painted actors that have
  * been updated.
  *
  * @param g
  *         graphics context to which actor is drawing itself
  */
 protected abstract void draw(Graphics g);

 /**
  * Examine this actor's current state.
  *
  * @return state of actor, one of NEW, PENDING, ENABLED, UPDATED, PRINTED,
  *         DISABLING or ENABLING.
  */
 public final int getState() {
  return state;
 }

 /**
  * Set the actor's state. A frozen (ENABLING) actor keeps its state until
  * restoreState() is called.
  *
  * @param state
  *         new state
  */
 protected final void setState(int state) {
  // While frozen (ENABLING) every call is ignored, a second ENABLING included, so savedState keeps
  // the state from before the freeze. Only restoreState() leaves ENABLING.
  if (this.state == ENABLING) return;
  if ((state == ENABLING) && (this.state != ENABLING)) savedState = this.state;
  this.state = state;
 }

 protected final void restoreState() {
  state = savedState;
 }

 /**
  * Process a key press. Called with the key code and the time the key was
  * recorded. The default does nothing.
  */
 protected void onKeyPressed(int key, long time) {}

 /**
  * Process a key release. Called with the key code and the time the key was
  * recorded. The default does nothing.
  */
 protected void onKeyReleased(int key, long time) {}

 /**
  * Process a key state event. The default does nothing. Override this to
  * process key state events if you want to
  *
  * @param keys
  */
 protected void onInput(boolean[] keys) {}

 /**
  * Called for a soft key press with its key code and the current label.
  * The default does nothing.
  */
 protected void onSoftKey(int key, String label) {}

 /**
  * Returns 0 until attach() has given the actor a scene.
  */
 protected final int getCanvasWidth() {
  if (scene == null) return 0;
  return scene.getWidth();
 }

 /**
  * Returns 0 before attach(). Otherwise it starts from the canvas height and subtracts what the
  * bar actors report, skipping this actor itself.
  */
 protected final int getAvailableHeight() {
  final SceneCanvas canvas;
  if ((canvas = scene) == null) {
   return 0;
  }
  int h = canvas.getHeight();
  Actor top = canvas.getTopBar();
  Actor bottom = canvas.getBottomBar();
  if (top != null && top != this) h -= top.getAvailableHeight();
  if (bottom != null && bottom != this) h -= bottom.getAvailableHeight();
  return h;
 }

 protected final SceneCanvas getScene() {
  return scene;
 }

 final void attach(SceneCanvas canvas) {
  scene = canvas;
 }

 /**
  * Save the tracked properties and freeze the actor.
  */
 protected final void freeze() {
  savedActive = active;
  savedDrawable = drawable;
  savedPinned = pinned;
  savedQueued = queued;
  setActive( false);
  setDrawable( false);
  setBusy( false);
  setLocked( true);
  setPinned( false);
  setQueued( false);
 }

 /**
  * Thaw the actor, restoring the properties saved by freeze().
  */
 protected final void thaw() {
  setActive( savedActive);
  setDrawable( savedDrawable);
  // busy marks the actor for restoreSuspended(), which calls onRestore() and restoreState() only
  // if the actor is still ENABLING.
  setBusy( true);
  setLocked( false);
  setPinned( savedPinned);
  setQueued( savedQueued);
 }

 public final boolean getReady() {
  return ready;
 }

}
