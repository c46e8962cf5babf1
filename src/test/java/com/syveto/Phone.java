package com.syveto;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test helper: starts SyveToMIDlet in MicroEmulator with no display, in this
 * JVM, and hands it keys as the phone does. Each start loads the game's
 * classes anew through MicroEmulator's MIDlet class loader, so it is a fresh
 * start of the program; the record store is a folder that stays between
 * starts until wipe().
 */
final class Phone {
	/**
	 * These are the codes handed to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Made absolute so that user.home gets a full path.
	 */
	static final File HOME = new File("target/phone-home").getAbsoluteFile();
	/** What the emulator logged as an error with a throwable, game exceptions among them. */
	static final List<Throwable> errors = new ArrayList<Throwable>();

	static {
		// Added once, when this class loads. Only error events that carry a throwable are kept,
		// under the same lock that assertNoErrors takes.
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getLevel() == LoggingEvent.ERROR && event.getThrowable() != null) {
					synchronized (errors) {
						errors.add(event.getThrowable());
					}
				}
			}
		});
	}

	final MIDlet midlet;

	/** Fails with the first of the errors logged since the last check. */
	static void assertNoErrors() {
		synchronized (errors) {
			if (errors.isEmpty()) return;
			// The message counts every error, but only the first becomes the cause; the list is
			// cleared so the next check starts empty.
			AssertionError e = new AssertionError(errors.size() + " thrown, the first: " + errors.get(0));
			e.initCause(errors.get(0));
			errors.clear();
			throw e;
		}
	}

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Deletes the record store: the next start is a first start. */
	static void wipe() {
		delete(HOME);
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		// Depth first, so a folder is emptied before it is deleted; a missing folder lists as null
		// and is skipped.
		for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
		f.delete();
	}

	static Phone start() throws Exception {
		HOME.mkdirs();
		// The file record store lives under user.home, so pointing it at HOME lets wipe() delete
		// it.
		System.setProperty("user.home", HOME.getPath());
		// The MIDlet of any earlier start, so that the wait below accepts only a new one.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		// "--rms file" keeps the record store in files, so it outlasts a stop.
		Headless.main(new String[] { "--rms", "file", "--logCallLocation", "false", "--quiet", "com.syveto.SyveToMIDlet" });
		waitUntil("the MIDlet starts", new Check() {
			public boolean ok() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// The start counts only once a display exists and shows something.
				return m != null && m != before && m.getClass().getName().equals("com.syveto.SyveToMIDlet")
						&& MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
						&& MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() != null;
			}
		});
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and waits for the splash screen. */
	static Phone startAtSplash() throws Exception {
		Phone phone = start();
		phone.waitFor("Introduction");
		return phone;
	}

	/** Starts the game unpaid and goes from the splash over the billing screen to the main menu. */
	static Phone startAtMenu() throws Exception {
		Phone phone = startAtSplash();
		phone.key(FIRE).waitFor("Billing");
		phone.key(SOFT_RIGHT).waitFor("Main Menu");
		return phone;
	}

	/** Moves the main menu's cursor to the item with the given action and fires it. */
	Phone choose(int action) throws Exception {
		Object menu = select(action);
		key(FIRE);
		final Object sliding = menu;
		// The menu slides out after fire; callers go on only once exiting is false.
		waitUntil("the menu has slid", new Check() {
			public boolean ok() throws Exception {
				return !((Boolean) get(sliding, "exiting")).booleanValue();
			}
		});
		return this;
	}

	/** Moves the main menu's cursor to the item with the given action. */
	Object select(int action) throws Exception {
		Object menu = waitFor("Main Menu");
		int[] actions = ((int[][]) get(menu, "itemActions"))[getInt(menu, "menuIndex")];
		// The action must be in the list; otherwise index runs past the end and throws.
		int index = 0;
		while (actions[index] != action) index++;
		while (getInt(menu, "cursorIndex") > index) key(UP);
		while (getInt(menu, "cursorIndex") < index) key(DOWN);
		return menu;
	}

	/**
	 * From the main menu: a new game at the difficulty (0 to 2), through the
	 * stage map and the stage intro into RopeGame's play.
	 */
	Object playRopeGame(int difficulty) throws Exception {
		// New game, action 0, then the difficulty as a count of downs from the first entry.
		choose(0).keys(DOWN, difficulty).key(FIRE);
		return playStage(1);
	}

	/** Waits until the stage map takes keys, then enters the chosen stage. */
	void enterStageFromMap() throws Exception {
		mapReady();
		key(FIRE);
	}

	/** Waits until the stage map's cursor stands and it takes keys. */
	Object mapReady() throws Exception {
		final Object map = waitFor("Stage Map");
		waitUntil("the stage map takes keys", new Check() {
			public boolean ok() throws Exception {
				return ((Boolean) get(map, "inputEnabled")).booleanValue();
			}
		});
		return map;
	}

	static void waitForPlayState(final Object game, final int state) throws Exception {
		waitUntil("the minigame is in state " + state, new Check() {
			public boolean ok() throws Exception {
				return ((Integer) call(game, "getPlayState")).intValue() == state;
			}
		});
	}

	/**
	 * A game saved at the stage map of the stage (1 to 4), as New game and the
	 * stages before leave it; then a restart, purchased, and Continue.
	 */
	static Phone startPurchasedAtStage(int stage, int difficulty, int score) throws Exception {
		Phone phone = startAtSplash();
		Object store = phone.callStatic("com.al.syveto.util.PersistentStore", "getInstance");
		// Three flow indices per stage: stage 1 is 0, and stage 3 is 6.
		call(store, "putInt", "currentGameFlowIndex", 3 * (stage - 1));
		call(store, "putInt", "isNewGameFlow", 0);
		call(store, "putInt", "difficulty", difficulty);
		call(store, "putInt", "gameScore", score);
		call(store, "flush");
		phone.stop();
		phone = startAtSplash();
		phone.purchase();
		phone.key(FIRE).waitFor("Main Menu");
		// 1 is the Continue action.
		phone.choose(1);
		return phone;
	}

	/** From the stage map through the intro into the minigame's play. */
	Object playStage(int stage) throws Exception {
		enterStageFromMap();
		waitFor("Introduction");
		key(FIRE);
		Object game = waitFor("MiniGame" + stage);
		// Two fires lead into state 2, where play runs.
		key(FIRE).key(FIRE);
		waitForPlayState(game, 2);
		return game;
	}

	/** Waits for the minigame's result dialog, takes its text, and goes on with fire once it can. */
	String result(Object game) throws Exception {
		// State 8 shows the result text and state 9 takes fire to leave it, so the text is read
		// between the two.
		waitForPlayState(game, 8);
		String shown = text();
		waitForPlayState(game, 9);
		key(FIRE);
		return shown;
	}

	/** Destroys the MIDlet, as the phone does when it closes it. */
	void stop() throws Exception {
		// Skipped once the MIDlet has no context, so stop after Exit, or a second stop, only
		// sleeps.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		// Gives the emulator time to finish destroying before a next start.
		Thread.sleep(200);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitUntil(String what, Check check) throws Exception {
		// Every wait gives up after 15 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
			Thread.sleep(20);
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** The game's canvas, also while another screen is shown. */
	Object canvas() throws Exception {
		return call(midlet, "getScreen");
	}

	Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, then lets the game run a few frames. */
	Phone key(int code) throws Exception {
		display().keyPressed(code);
		// Holds the key for 120 ms, then gives the game 150 ms of frames so the next check sees
		// the effect.
		Thread.sleep(120);
		display().keyReleased(code);
		Thread.sleep(150);
		return this;
	}

	Phone keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) key(code);
		return this;
	}

	/** The running actor whose name starts with the prefix, or null. */
	Object actor(String prefix) throws Exception {
		Object[] actors = (Object[]) get(canvas(), "actors");
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) continue;
			String name = (String) call(actors[i], "getName");
			int state = ((Integer) call(actors[i], "getState")).intValue();
			// Only states 3 to 5 count as running; an actor in any other state is passed over even
			// though it is still in the array.
			if (name.startsWith(prefix) && state >= 3 && state <= 5) return actors[i];
		}
		return null;
	}

	/** Waits until the actor runs and has taken its first frames. */
	Object waitFor(final String prefix) throws Exception {
		try {
			waitUntil(prefix + " runs", new Check() {
				public boolean ok() throws Exception {
					return actor(prefix) != null;
				}
			});
		} catch (AssertionError e) {
			// The actor names with their states go into the message to show where the game stood.
			throw new AssertionError(e.getMessage() + "; the actors: " + actorNames());
		}
		// Lets the actor take its first frames before the caller reads its fields.
		Thread.sleep(300);
		return actor(prefix);
	}

	String actorNames() throws Exception {
		StringBuffer b = new StringBuffer();
		Object[] actors = (Object[]) get(canvas(), "actors");
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) b.append(call(actors[i], "getName")).append('/').append(call(actors[i], "getState")).append(' ');
		}
		return b.toString();
	}

	/** A class of the running game, as its MIDlet class loader holds it. */
	Class<?> gameClass(String name) throws Exception {
		// Each start has its own class loader, so game classes must come from this MIDlet's
		// loader, not the test class path.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** Test's own call: the billing stand-in answers purchased from now on. */
	void purchase() throws Exception {
		// setTestStatus(1) is called statically on the billing class of this start.
		gameClass("com.bpi.pa.client.BillingClient").getMethod("setTestStatus", int.class).invoke(null, 1);
	}

	/** The lines that the game's text panel shows. */
	String text() throws Exception {
		String[] lines = (String[]) get(textPanel(), "lines");
		StringBuffer b = new StringBuffer();
		// The lines are joined by single spaces; no lines give the empty string.
		for (int i = 0; lines != null && i < lines.length; i++) b.append(lines[i]).append(' ');
		return b.toString().trim();
	}

	Object textPanel() throws Exception {
		return callStatic("com.syveto.GameFlowScreen", "getTextPanel");
	}

	/** A value of the game's record store "RMS", read as the game reads it. */
	String stored(String key) throws Exception {
		return (String) call(callStatic("com.al.syveto.util.PersistentStore", "getInstance"), "getString", key);
	}

	Object callStatic(String className, String method, Object... args) throws Exception {
		return invoke(null, gameClass(className), method, args);
	}

	Object getStatic(String className, String field) throws Exception {
		// The static field of this start's class, which a restart loads anew.
		Field f = gameClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		return invoke(target, target.getClass(), method, args);
	}

	private static Object invoke(Object target, Class<?> c, String name, Object... args) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods match by name and argument count only; the first one found, from the
				// class upward, is used. Boxed arguments such as 1L are unboxed by invoke.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object get(Object target, String field) throws Exception {
		return field(target, field).get(target);
	}

	static void set(Object target, String field, Object value) throws Exception {
		field(target, field).set(target, value);
	}

	/** The field of the target's class or of a superclass. */
	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static int getInt(Object target, String field) throws Exception {
		// Any Number field reads as an int; a long is cut to its low 32 bits.
		return ((Number) get(target, field)).intValue();
	}
}
