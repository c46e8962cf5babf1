package com.syveto;

import com.solratix.Actor;
import com.solratix.GameMidlet;
import com.solratix.SceneCanvas;
import com.solratix.util.GameScreen;
import com.solratix.util.StringRecord;
import com.solratix.util.TextRenderer;
import com.solratix.util.TextResources;
import com.syveto.minigame.MiniGameScreen;
import com.syveto.minigame.minigame1.RopeGame;
import com.al.syveto.minigame.minigame2.MonkeyRunGame;
import com.al.syveto.minigame.minigame3.ForestRunMinigame;
import com.al.syveto.minigame.minigame4.BananaGame;
import com.al.syveto.util.AnimatedSprite;
import com.al.syveto.util.NameEntryScreen;
import com.al.syveto.util.PersistentStore;
import com.al.syveto.util.SoundManager;
import com.al.syveto.util.VibrationHelper;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas. Holds the actors of the game flow (main menu, stage
 * maps, introductions, minigames, billing), the persisted settings and
 * high scores, the soft key subtitles, and a loading screen that is shown
 * while other actors are busy.
 */

public final class GameFlowScreen extends SceneCanvas {
	
	/* The loading screen for this parent. */
	private LoadingScreen loadingScreen;
    
    /* The sound manager used to play sounds. */
	private SoundManager soundManager;
	
	/* The music that was set last via setMusic. */
	private String music;
	
	/* The font renderer shared by the components of the game. */
	private static TextRenderer textRenderer;
	
	private static TextPanel textPanel;
	
	/* General-purpose random number generator. */
	public static Random random = new Random(System.currentTimeMillis());
	
	/* The actor frozen behind the main menu while the menu is shown over it. */
	private Actor overlay;
	
	/* The left and right soft key labels that were shown before the overlay was set. */
	private String[] overlayLabels;
    
    /* Whether sound is currently switched on */
	public static boolean soundOn = true;
	
	/* Whether vibration is currently switched on */
	public static boolean vibrationOn = true;
	
	/* The underlay that is drawn behind the soft key subtitles at the bottom. */
	public AnimatedSprite bottomBar;
	
	/* The two subtitle sprites displayed on the left side and the right side. */
	public AnimatedSprite subtitleLeft, subtitleRight;
	
	/* Various image references used by the minigames and other parts of the game */
	public static String scoreAboutImage = "030.png";
	public static String introImage = "031.png";
	public static String stageImage = "032.png";
	public static String bonusImage = "033.png";
	public static String resultImage = "034.png";
	public static String buyImage = "buy.png";
	public static String tryImage = "try.png";
	public static String menuImage = "035.png";
	public static String titlesImage = "titles.png";
	/* Frames of titles.png shown over the minigame dialogs. */
	public static int introTitleFrame = 0;
	public static int bodyTitleFrame = 0;
	public static int gamesTitleFrame = 3;
	public static int loseTitleFrame = 2;
	public static int winTitleFrame = 2;
	public static int defaultDifficulty = 1;
	
	/* The marker sequence in texts that is replaced by a line break. */
	public static String lineMarker;
	
	/* The default entries of the five-slot high score list. */
	private static String[][] defaultScores = {
			{"James", "0"},
			{"May", "0"},
			{"John", "0"},
			{"K.K", "0"},
			{"Yoyo", "0"}
	};
	
	/* The high score list currently used throughout the game, loaded from
	 * the persistent store. */
	public static String[][] highScores = null;
	public static int scoreSlots = 5;
	
    /* Two-colour palette used by the game. */
	public static final int[] palette = {0xffffff, 0xFEC842};
	
    /* The texts loaded from the "D0".."D2" text resources. */
	public static String[] difficultyNames = new String[3];
	
	/* The current game difficulty level. */
	private static int difficulty = 1;
	private static int overrideDifficulty = 1;
	public static boolean difficultyOverridden = false;
	
	/* The IDs of all minigames in the game, which should be associated with a MiniGame
	 * class in the minigames subfolder. */
	public static final int[] stageIds = {1, 2, 3, 4};

	/* The game flow items that are played in succession. */
	private StringRecord[] flowItems;
	
	/* The current number of game flow items we've been through. */
	private int flowIndex = 0;
	private int stageBase = 0;
	
	/* Whether we're currently in the middle of replaying a game flow item. */
	public static boolean replayingStage = false;
	public static boolean fromPrevious = false;
	
	/* Difference between the 220-pixel layout height and the canvas height. */
	public static int bottomOffset;
	
	/* Value of the "CW" text resource, converted by the font renderer. */
	public static int wrapMargin;

	/* Texts loaded from the text resources. */
	public static String pauseText = "";
	public static String newGameText = "";
	public static String[] stageTexts = new String[5];
	public static String gameTitle;
	
	/* A persistent store that is used to save the game state, score list, player
	 * nicknames, difficulty, and sound/vibration states. */
	private PersistentStore settings = PersistentStore.getInstance();
	
	/* Whether we are in a brand-new game session, or one in progress. */
	private boolean newGameFlow = false;
	
	/* The score of the game session so far. */
	private int gameScore = 0;
	
	/* The score taken at the end of the last game flow, which may be
	 * inserted into the high score list. */
	private int pendingScore = 0;
	
	/* Vibration helper bound to this screen. */
	public VibrationHelper vibration;
	
	/* The screen asking the player to enter a nickname for the high score list. */
	private NameEntryScreen nickNameScreen;
	
	/* Texts loaded from the text resources. */
	public static String nameTitle;
    public static String nameOkLabel;
    public static String nameLabel;
    public static String introSuffix;
    
    /* Number of middle segments of the loading bar. */
    private int trackSegments = 6;

	/* The billing screen shown when the trial part of the game is over. */
	private BillingScreen billingScreen;

	/* The introduction or splash screen currently shown. */
	private LevelScreen splashScreen;
	
	/* The background color for the canvas */
	public static int backgroundColor = 0x39481D;
	
	/**
	 * Creates the game screen with a reference to the wrapping midlet.
	 */
	public GameFlowScreen(GameMidlet midlet) {
		// The renderer is built before init because loadText parses the "CW" value through it.
		super(midlet);
		// Initialize static font renderer object from the
		// TextResources bundle of the midlet.
		textRenderer = new TextRenderer(getMidlet().getTextResources());
		textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		init();
	}
	
	/* Initializes the GameScreen and set up the initial game flow. */
	public final void init() {
		setFullScreenMode(true);
		loadingScreen = new LoadingScreen();
		// Example: a canvas 208 pixels high gives 12, and a canvas taller than 220 gives a
		// negative value.
		bottomOffset = 220 - getHeight();
		addActor(loadingScreen);
		/** The background color used by all portions of the game. */
		setBackgroundColor(backgroundColor);
		/*
		 * Create the sound manager shared by all objects in the game that
		 * need access to sound.
		 */
		soundManager = new SoundManager();
		// Created before the first flow item is entered, so screens opened from init can already
		// use getTextPanel.
		textPanel = new TextPanel(this);
		/* Loads the texts and the persisted settings. */
		loadText();
		loadSettings();
		/* Create the underlay for the subtitles. */
		bottomBar = AnimatedSprite.load("029.png", 1, 1);
		// Create the list of flow items that constitute the actual
		// game.
		flowItems = buildFlowList();
		// Start with the introduction.
		StringRecord introFlow = new StringRecord(2, "Introduction", StringRecord.join(new byte[][]{String.valueOf(0).getBytes(), String.valueOf(0).getBytes()}), null );
		ScreenGate.enterScreen(introFlow, null, this);

		vibration = new VibrationHelper(this);
	}
	
	/**
	 * Builds the list of the playable game flow items: for each stage a
	 * stage map, an introduction and a minigame, followed by a final
	 * introduction item.
	 */
	public final StringRecord[] buildFlowList() {
		// Three items per stage plus a closing introduction. With four stage ids this is 13 items:
		// stage position i holds the map, introduction and minigame at indices 3i to 3i+2, and
		// index 12 holds the closing item.
		StringRecord[] flowItems = new StringRecord[3 * GameFlowScreen.stageIds.length + 1];
		int index = 0;
		StringRecord mapFlow = null, introductionFlow = null, gameFlow = null;
		for(int i = 0; i < GameFlowScreen.stageIds.length; ++i) {
			// Add map flow item for the stage.
			mapFlow = new StringRecord(2, "Stage Map",
					StringRecord.join(new byte[][]{
							String.valueOf(GameFlowScreen.stageIds[i]).getBytes() }),
							null );
			flowItems[index++] = mapFlow;
			// Add introduction screen flow for the stage.
			introductionFlow = new StringRecord(2, "Introduction",
					StringRecord.join(new byte[][]{
							String.valueOf(1).getBytes(),
							String.valueOf(GameFlowScreen.stageIds[i]).getBytes() }),
							null );
			flowItems[index++] = introductionFlow;
			// Add minigame screen flow for the stage
			gameFlow = new StringRecord(2, "MiniGame",
					StringRecord.join(new byte[][]{
							String.valueOf(GameFlowScreen.stageIds[i]).getBytes(),
							StringRecord.encodeBoolean(false) }),
							null );
			flowItems[index++] = gameFlow;
		}
		// Add the final introduction item after the last stage.
		gameFlow = new StringRecord(2, "Introduction",
				StringRecord.join(new byte[][]{
						String.valueOf(1).getBytes(),
						String.valueOf(GameFlowScreen.stageIds[GameFlowScreen.stageIds.length - 1] + 1).getBytes() }),
						null );
		flowItems[index++] = gameFlow;
		return flowItems;
	}
	
	/**
	 * Reads the texts and other values from the text resources.
	 */
	public final void loadText() {
		// Get the bundle used for loading default texts
		TextResources res = getMidlet().getTextResources();
		// A failed load is swallowed and the fields keep their previous values. The bundle is
		// cleared in every case.
		try {
			res.load("");
			lineMarker = res.lookup("LN");
			wrapMargin = textRenderer.parseInt(res.lookup("CW"));
			gameTitle = res.lookup("G");
            // Keys GN0 to GN4 and D0 to D2 follow the array lengths, so resizing an array changes
            // which keys are read.
            for(int i = 0; i < GameFlowScreen.stageTexts.length; ++i)
                stageTexts[i] = res.lookup("GN" + i);
            for(int i = 0; i < GameFlowScreen.difficultyNames.length; ++i)
            	difficultyNames[i] = res.lookup("D" + i);
            pauseText = res.lookup("PG");
            newGameText = res.lookup("NG");
            nameTitle = res.lookup("NT");
    		nameOkLabel = res.lookup("NE");
    		nameLabel = res.lookup("NN");
			introSuffix = res.lookup("GL");
		} catch (IOException ie) {
			
		} finally {
			res.clear();
		}
	}
	
	/**
	 * Loads the flow index, flow state, sound settings, high scores,
	 * score and difficulty from the persistent store, storing defaults
	 * where nothing is stored yet.
	 */
	public final void loadSettings() {
		// Get the current flow index or reset game flow from beginning
		// if none is stored in the record store.
		flowIndex = settings.getInt("currentGameFlowIndex");
		// Integer.MIN_VALUE is treated as "nothing stored" for every integer read here. The
		// setters both assign the field and write the default back.
		if(flowIndex == Integer.MIN_VALUE)
			setCurrentFlowIndex(0);
		// Get whether this game session is a newly started one.
		int value;
		// Only a stored 1 means a new session; any other stored value means one in progress.
		if((value = settings.getInt("isNewGameFlow")) ==
			Integer.MIN_VALUE)
			setNewGameFlow(true);
		else if(value == 1)
			newGameFlow = true;
		else
			newGameFlow = false;
		// Get the sound and vibration settings.
		loadAudioSettings();
		// Load the high score register from the store.
		loadHighScores();
		// Get current game score. This value is initialized again if it
		// has not been set before.
		gameScore = settings.getInt("gameScore");
		if(gameScore == Integer.MIN_VALUE)
			setGameScore(0);
		// Get the difficulty level.
		difficulty = settings.getInt("difficulty");
		// A missing difficulty falls back to defaultDifficulty and is stored, not just overridden.
		if(difficulty == Integer.MIN_VALUE)
			setDifficulty(defaultDifficulty, true);
		// Save current store state.
		saveSettings();
	}
	
	/**
	 * Loads the high-score register, filling missing slots with default values.
	 */
	public final void loadHighScores() {
		// scoreSlots must not exceed the rows in defaultScores, which fill empty slots.
		highScores = new String[scoreSlots][2];
		for(int i = 0; i < scoreSlots; ++i) {
			// Retrieve the score and user name from the store at the current
			// slot (if it exists, thus non-null.)
			highScores[i][0] = settings.getString("user " + i);
			highScores[i][1] = settings.getString("score " + i);
			// If it does not exist, overwrite with default parameters as shown in
			// defaultScores table.
			if(highScores[i][0] == null || highScores[i][1] == null) {
				highScores[i][0] = defaultScores[i][0];
				highScores[i][1] = defaultScores[i][1];
				recordScore(i, defaultScores[i][0], defaultScores[i][1]);
			}
		}
	}

	/**
	 * Loads sound and vibration settings initially.
	 */
	public final void loadAudioSettings() {
		int sound = settings.getInt("sound");
		int vibration = settings.getInt("vibration");
		// Missing values default to on and are stored as 1. A stored value counts as on only when
		// it equals 1.
		if(sound == Integer.MIN_VALUE)
			setSound(1);
		else
			soundOn = (sound == 1);
		if(vibration == Integer.MIN_VALUE)
			setVibration(1);
		else
			vibrationOn = (vibration == 1);
	}
	
	/**
	 * Set in-game difficulty level.
	 * @param level the level of difficulty
	 * @param persistent whether to remember the selection in the persistent store
	 */
	public final void setDifficulty(int level, boolean persistent) {
		// A persistent level replaces the stored one. Otherwise the level is kept apart and, with
		// difficultyOverridden set, takes precedence in getDifficulty without touching the store.
		if(persistent) {
			difficulty = level;
			settings.putInt("difficulty", difficulty);
		} else {
			difficultyOverridden = true;
			overrideDifficulty = level;
		}
	}
	
	/**
	 * Flushes all settings to the persistent store.
	 */
	public final void saveSettings() {
		settings.flush();
	}
	
	/**
	 * Retrieves the current session's overall score.
	 * @return the game's score
	 */
	public final int getGameScore() {
		return gameScore;
	}
	
	/**
	 * Set the game score.
	 * @param score the new score to set
	 */
	public final void setGameScore(int score) {
		gameScore = score;
		settings.putInt("gameScore", score);
	}
	
	/**
     * Stores the user nickname and score in a slot of the high score register.
     * @param slot the slot in the high-score register to insert the user into
     * @param name the user name
     * @param score the score
     */
    public final void recordScore(final int slot, final String name, final String score) {
    	// Key names must match the ones read in loadHighScores.
    	settings.putString("score " + slot, score);
    	settings.putUtf8("user " + slot, name);
    }
	
	/**
	 * Sets and persists the index of the current game flow item.
	 * @param index the flow index to set
	 */
	public final void setCurrentFlowIndex(int index) {
		flowIndex = index;
		settings.putInt("currentGameFlowIndex", index);
	}
	
	/**
	 * Mutator for setting the vibration mode on or off, and saving the value
	 * to disk.
	 * @param on whether to switch on or off
	 */
	public final void setVibration(int on) {
		// Any non-zero value switches vibration on here, but loadAudioSettings reads back only 1
		// as on, so callers pass 1 or 0.
		vibrationOn = (on != 0);
		settings.putInt("vibration", on);
	}
	
	/**
	 * Mutator for setting the sound on or off, and saving the value to disk.
	 * @param on whether to switch on or off
	 */
	public final void setSound(int on) {
		// Same 1-or-0 rule as setVibration.
		soundOn = (on != 0);
		settings.putInt("sound", on);
	}
	
	/**
	 * Marks whether the game flow starts from the beginning, and persists it.
	 */
	private void setNewGameFlow(boolean newGameFlow) {
		this.newGameFlow = newGameFlow;
		// Any change of the new-game state also clears fromPrevious.
		fromPrevious = false;
		// Stored as 1 or 0, matching the check in loadSettings.
		settings.putInt("isNewGameFlow", ((newGameFlow) ? 1 : 0));
	}
	
	// ------------------------------------  ACCESSOR METHODS ----------------------------------------
	
	/**
	 * Retrieves the shared text renderer instance.
	 */
	public static final TextRenderer getTextRenderer() {
		return textRenderer;
	}
	
	/**
	 * Accessor for the shared TextPanel instance.
	 */
	public static final TextPanel getTextPanel() {
		return textPanel;
	}
	
	protected final void onMessage(StringRecord flow) {
		openFlowItem(flow);
	}
	
	/**
	 * Accessor for the current game difficulty level.
	 * @return the overriding level if one was set, else the stored level
	 */
	public static final int getDifficulty() {
		if(difficultyOverridden)
			return overrideDifficulty;
		else
			return difficulty;
	}
	
	//---------------------------------- FLOW ACTOR ENGINE ------------------------------------

	/**
	 * Loading screen with a progress bar of bananas, shown while other
	 * actors are busy.
	 */

	private final class LoadingScreen extends Actor {
		
		/* The background sprite of the loading screen. */
		private AnimatedSprite background;
		
		/* The sprite of the loading bar segments. */
		private AnimatedSprite track;
		
		/* The animated spinner sprite drawn below the loading bar. */
		private AnimatedSprite spinner;
		
		/* The banana sprite.*/
		private AnimatedSprite banana;

		/* The frame counter of the spinner animation. */
		private int frame;
		
		/* The offset of the first banana in the loading bar. */
		private final int[] bananaOffset = { 28, 6 };

		/* Counter for number of bananas in the loading bar */
		private final int bananaCount = trackSegments;

		/* The game flow item whose progress is shown */
		private GameScreen progress;
		
		/**
		 * Creates the loading actor and loads its sprites.
		 */
		private LoadingScreen() {
			super("Loading");
			// Starting at 5 makes the first draw count down to 4, so the spinner advances on the
			// first draw.
			frame = 5;
			background = AnimatedSprite.load("005.jpg");
			background.setPosition(0, 0);
			track = AnimatedSprite.load("038.png", 2, 1);
			spinner = AnimatedSprite.load("039.png", 1, 2);
			banana = AnimatedSprite.load("loading_banana.png");
		}

		/**
		 * Nothing to do here; the loading screen only draws.
		 */
		protected void runTask() {
			
		}
		
		/**
		 * Draws the loading bar with the given number of middle segments,
		 * centred horizontally.
		 * @param g the graphics context
		 * @param count the number of middle segments
		 */
		private void drawTrack(Graphics g, int count) {
			// The bar is count middle frames plus an end cap on each side, centred. Example: frame
			// width 20, six segments and width 176 give (176 - 160) / 2 = 8.
			int xpos = (getCanvasWidth() - (count+2) * track.getFrameWidth()) / 2;
			track.setFlipped(false);
			track.setFrame(0);
			track.setPosition(xpos, 88);
			track.paint(g);
			int counter = 0;
			// After the loop, counter is count + 1, the slot right after the last middle segment.
			for(counter = 1; counter <= count; ++counter) {
				track.setFrame(1);
				track.setPosition(xpos+counter * track.getFrameWidth(), 88);
				track.paint(g);
			}
			// The left cap frame, flipped, serves as the right cap. The flip is reset at the start
			// of each call because the sprite is shared.
			track.setFlipped(true);
			track.setFrame(0);
			track.setPosition(xpos+counter * track.getFrameWidth(), 88);
			track.paint(g);
		}

		/**
		 * Draws the background, the loading bar, the spinner and the
		 * bananas for the progress of the current flow item.
		 */
		public final void draw(Graphics g) {
			/* Paint the background sprite first. */
			background.paint(g);
			// drawTrack must run first. The spinner and the bananas take their y position from the
			// track sprite, which it leaves at y 88.
			drawTrack(g, trackSegments);
			spinner.setPosition((getCanvasWidth() - spinner.getFrameWidth()) / 2,
					track.getY() + track.getFrameHeight() + 5);
			/* Cycle the frame counter; advance the spinner once per cycle. */
			frame = (frame + 5 - 1) % 5;
			if(frame >= 4)
				spinner.nextFrame();
			spinner.paint(g);
			/* Drop the tracked flow item when it reports completion or,
			 * if it is an actor, when its state is beyond 3. */
			int percent = 0;
			if(progress != null) {
				// Get the progress percentage from the game flow
				if((percent = progress.getProgress()) >= 100)
					progress = null;
				else if(progress instanceof Actor) {
					if(((Actor)progress).getState() > 3)
						progress = null;
				}
			}
			drawBananas(g, percent);
		}
		
		/**
		 * Draws as many bananas on the loading bar as the percentage covers.
		 */
		private void drawBananas(Graphics g, int percent) {
			// Same left edge as drawTrack plus the banana offset, so the bananas line up with the
			// track frames.
			int[] pos = { (getCanvasWidth() - (trackSegments+2) * track.getFrameWidth()) / 2 + bananaOffset[0],
					track.getY() + bananaOffset[1] };
			AnimatedSprite.setColor(g, 0xFFFFBA00);
			// Multiplying before dividing keeps small percentages. Six bananas at 50 percent give
			// 300 / 100 = 3, at 99 percent 5, and at 100 percent all 6.
			for(int i = 0; i < bananaCount * percent / 100; ++i) {
				banana.setPosition(pos[0], pos[1]);
				banana.paint(g);
				pos[0] += track.getFrameWidth();
			}
		}
		
		/**
		 * Nothing to update; all state changes happen while drawing.
		 */
		public final void update() {
			
		}

		/** 
		 * Sets the game flow item the loading screen should
		 * display progress for.
		 * @param progress the game flow associated with the loading screen
		 */
		public final void setProgress(GameScreen progress) {
			this.progress = progress;
		}
		
	}
	
	/**
	 * Creates and shows the actor for the given flow item.
	 * @param flow the flow item to open
	 */
	private void openFlowItem(StringRecord flow) {
		// Main menu actor -----
		if("Main Menu".equals(flow.getName())) {
			boolean fromStart = true;
			// The menu opens in its from-start form only for a new session with no actor frozen
			// behind it.
			if(overlay != null || !newGameFlow)
				fromStart = false;
			MainMenuScreen mainMenuScreen = new MainMenuScreen("Main Menu", fromStart);
			mainMenuScreen.setThreaded(true);
			mainMenuScreen.setPainted(true);
			addActor(mainMenuScreen);
			showActor(mainMenuScreen.getName());
			setSubtitles(null, null);
		} else if("Stage Map".equals(flow.getName())) {
			// stageBase / 3 turns the saved flow index into a stage position; for example, index 7
			// gives 2.
			StageMapScreen mapScrollScreen = new StageMapScreen(flow, stageBase / 3);
			mapScrollScreen.setThreaded(true);
			mapScrollScreen.setPainted(true);
			addActor(mapScrollScreen);
			showActor(mapScrollScreen.getName());
			loadingScreen.setProgress(mapScrollScreen);
			setSubtitles(null, null);
		} else if("Introduction".equals(flow.getName()) || "Splash".equals(flow.getName())) {
			StringRecord menuFlow = StringRecord.of("Main Menu");
			splashScreen = new LevelScreen(flow, menuFlow);
			splashScreen.setThreaded(true);
			splashScreen.setPainted(true);
			addActor(splashScreen);
			showActor(splashScreen.getName());
			loadingScreen.setProgress(splashScreen);
		} else if("NickName".equals(flow.getName())) {
			// The nickname screen is not added as an actor. showNotify and hideNotify defer to it
			// while it is set.
			nickNameScreen = new NameEntryScreen(this, getMidlet());
		} else if("ScoreAbout".equals(flow.getName())) {
			// If an overlay is set, reset it first.
			if(overlay != null) {
				resetActorNamed(overlay.getName());
				overlay = null;
			}
			int state = flow.readInt();
			StageScreen stageDialog = new StageScreen("ScoreAbout", state);
			stageDialog.setThreaded(true);
			stageDialog.setPainted(true);
			addActor(stageDialog);
			showActor(stageDialog.getName());
			loadingScreen.setProgress(stageDialog);
			setSubtitles(scoreAboutImage, null);
		} else if("MiniGame".equals(flow.getName())) {
			/*
			 * Start the minigame whose id and replay flag are stored in the
			 * flow item.
			 */
			// If an overlay is set, reset it before the game.
			if(overlay != null) {
				resetActorNamed(overlay.getName());
				overlay = null;
			}
			MiniGameScreen gameScreen = null;
			// The id and the replay flag are read in the order buildFlowList wrote them. The id
			// must be one of 1 to 4.
			int id = flow.readInt();
			boolean replay = flow.readBoolean();
			switch(id) {
				case 1:
				// Each game's actor name is "MiniGame" plus its id, which showActor uses to find
				// it.
				gameScreen = new RopeGame("MiniGame" + id,
										id,
										replay);
				break;
                case 2:
                gameScreen = new MonkeyRunGame("MiniGame" + id,
				    id,
				    replay);
				break;
                case 3:
				gameScreen = new ForestRunMinigame("MiniGame" + id,
														id,
														replay);
				break;
                case 4:
				gameScreen = new BananaGame("MiniGame" + id,
														id, replay);
				break;
				default: break;
			}
			gameScreen.setThreaded(true);
			gameScreen.setPainted(true);
			addActor(gameScreen);
			showActor(gameScreen.getName());
			loadingScreen.setProgress(gameScreen);
			setSubtitles(null, null);
		} else if("Billing".equals(flow.getName())) {
			billingScreen = new BillingScreen(false);
			billingScreen.setThreaded(true);
			billingScreen.setPainted(true);
			addActor(billingScreen);
			loadingScreen.setProgress(billingScreen);
			showActor(billingScreen.getName());
		}
	}

	/**
	 * Inserts a user entry (nick name and score) into the high-score register.
	 * @param entry the player name and score
	 */
	public final void insertScore(String[] entry) {
		// Uses the same strict comparison as findScoreSlot, so an entry lands in the slot that
		// method reported. Ties go below the existing entry, and the last row falls off when rows
		// shift. Only the in-memory list changes here.
		for(int i = 0; i < highScores.length; ++i) {
			if(Integer.parseInt(highScores[i][1]) < Integer.parseInt(entry[1])) {
				// Shift previous rows down
				for(int k = highScores.length-1; k > i; --k) {
					highScores[k][0] = highScores[k-1][0];
					highScores[k][1] = highScores[k-1][1];
				}
				highScores[i][0] = entry[0];
				highScores[i][1] = entry[1];
				break;
			}
		}
	}
	
	/**
	 * Retrieves the slot in the high scores register where current score would
	 * be inserted, or -1 if it would not fit into the register.
	 * @param score the current player score
	 * @return the high-score slot
	 */
	public final int findScoreSlot(int score) {
		for(int i = 0; i < highScores.length; ++i) {
			// A score equal to a listed one does not qualify. With all defaults at 0, a score of 0
			// returns -1.
			if(Integer.parseInt(highScores[i][1]) < score) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Freezes the given actor, remembers the current soft key labels
	 * and opens the main menu over it.
	 * @param actor the actor to freeze
	 */
	public final void setOverlay(Actor actor) {
		// The actor is frozen before the menu is entered, so it stays in place behind it. The
		// labels for -6 and -7 are kept for clearOverlay to restore.
		overlay = actor;
		overlay.setThreaded(false);
		overlay.setPainted(false);
		freezeActor(actor.getName());
		overlayLabels = new String[2];
		overlayLabels[0] = getLabel(-6);
		overlayLabels[1] = getLabel(-7);
		// Open [Main Menu] screen.
		ScreenGate.enterScreen( StringRecord.of("Main Menu"), null, this);
	}
	
	/**
	 * Reactivates the overlay actor and restores the soft key labels
	 * it had.
	 */
	public final void clearOverlay() {
		// The name is kept because overlay is cleared before thawing. This must only be called
		// while an overlay is set.
		String overlayId = overlay.getName();
		overlay.setThreaded(true);
		overlay.setPainted(true);
		overlay = null;
		thawActor(overlayId);
		setSubtitles(overlayLabels[0], overlayLabels[1]);
		overlayLabels = null;
	}
	
	/**
	 * Retrieves whether currently an overlay is set.
	 * @return true if an overlay is set, false otherwise.
	 */
	public final boolean hasOverlay() {
		if(overlay == null)
			return false;
		return true;
	}
	
	/**
	 * Sets the current game flow index without persisting it.
	 * @param flowIndex the flow index
	 */
	public final void setFlowIndex(int flowIndex) {
		this.flowIndex = flowIndex;
	}
	
	public final int getFlowIndex() {
		return flowIndex;
	}
	
	/**
	 * Plays the next flow item, or finishes the game flow if the last
	 * playable item has been reached.
	 * @param currentActor the actor that is currently shown
	 */
	public final void advanceFlow(Actor currentActor) {
		// Clear overlay if set.
		if(overlay != null) {
			resetActorNamed(overlay.getName());
			overlay = null;
		}
		// Without a purchase only indices 0 to 2 are played: the first stage's map, introduction
		// and minigame.
		int stageLimit = flowItems.length;
		/* If user has not paid yet, only the first three flow items
		 * (the first stage) can be played. */
		if(!BillingScreen.isPurchased())
			stageLimit = 3;
		if(flowIndex >= stageLimit) {
			finishFlowStep(currentActor);
			return;
		} else {
			int currentIndex = flowIndex;
			playFlow(flowItems[currentIndex], currentActor);
			// Record current progression through the minigames,
			// as should be continued upon suspend/resume.
			if(replayingStage) {
				// If replaying a stage, use previous base index
				// to record the current stage position.
				setCurrentFlowIndex((stageBase / 3) * 3);
			} else {
				// Otherwise just use recent stage index
				setCurrentFlowIndex((currentIndex / 3) * 3);
			}
			// Once any item has been played, the session is no longer new.
			setNewGameFlow(false);
			saveSettings();
			// Increase flow item index.
			flowIndex = currentIndex + 1;
		}
	}
	
	/**
	 * Plays the introduction item of the given stage and sets the game
	 * flow into replay mode.
	 * @param stageId the stage to start
	 */
	public final void enterStage(Actor previous, int stageId) {
		replayingStage = true;
		fromPrevious = false;
		// stageBase keeps the item just played, since flowIndex already points one past it.
		stageBase = flowIndex - 1;
		// stageId is a zero-based stage position, not a value of stageIds, and must stay below
		// stageIds.length. Position 0 opens index 1, the first stage's introduction, and after the
		// increment flowIndex points at that stage's minigame.
		flowIndex = stageId * 3 + 1;
		playFlow(flowItems[flowIndex], previous);
		flowIndex++;
	}
	
	/**
	 * Leaves replay mode and continues with the flow item saved by enterStage.
	 * @param previous the current actor
	 */
	public final void goBackFlow(Actor previous) {
		// Swap roles of flowIndex and stageBase on replay
		replayingStage = false;
		fromPrevious = true;
		// Swaps the two indices. flowIndex goes back to the item saved by enterStage, which is
		// played again, and stageBase keeps the replay position.
		int top = flowIndex;
		flowIndex = stageBase;
		stageBase = top;
		playFlow(flowItems[flowIndex], previous);
		flowIndex++;
	}
	
	/**
	 * Finishes the game flow. If purchased and all items were played, opens
	 * the nickname or score screen, otherwise opens the billing screen once
	 * the trial items were played. Then resets the flow to the beginning.
	 */
	public final void finishFlowStep(Actor currentActor) {
		if(BillingScreen.isPurchased()) {
			// The score step only follows a full run through all items.
			if(flowIndex >= flowItems.length) {
				// Acquire pending score and check if it can be inserted
				// into the high-score register.
				pendingScore = gameScore;
				if(findScoreSlot(pendingScore) != -1) {
					// If user manages to get into the top-five, he can
					// enter his name at the next step.
					playFlow(StringRecord.of("NickName"), currentActor);
				} else {
					// With no free slot, the score screen opens with state 0 and pendingIndex -1.
					StageScreen.pendingIndex = -1;
					playFlow(new StringRecord(2, "ScoreAbout",
							String.valueOf(0).getBytes(), null ), currentActor);
				}
			}
		} else {
			// Billing opens only once the trial items have been played.
			if(flowIndex >= 3)
				playFlow(StringRecord.of("Billing"), currentActor);
		}
		// Reset the flow system to beginning.
		setCurrentFlowIndex(0);
		setNewGameFlow(true);
		setGameScore(0);
		saveSettings();
	}
	
	public final int getPendingScore() {
		return pendingScore;
	}
	
	/**
	 * Starts a game flow by passing it to the game flow engine.
	 * @param flow the flow item to start
	 */
	public final void startFlow(StringRecord flow) {
		nickNameScreen = null;
		ScreenGate.enterScreen(flow, null, this);
	}
	
	/**
	 * Rewinds the flow item and enters it, resetting the given actor if
	 * a new screen was entered.
	 * @param flow the flow item to play
	 * @param actor the actor that is currently shown, may be null
	 */
	public final void playFlow(StringRecord flow, Actor actor) {
		// Items in flowItems are reused, so the read position is rewound before the screen reads
		// its arguments.
		flow.rewind();
		byte result = ScreenGate.enterScreen(flow, actor, this);
		// Result 1 means a new screen was entered; only then is the previous actor reset.
		if(result == 1 && actor != null)
			resetActorNamed(actor.getName());
	}

	/**
	 * Paints the scene and then the subtitles, unless the loading screen
	 * is in state 5 or 4.
	 */
	protected final void paintScene(Graphics g) {
		super.paintScene(g);
		if(loadingScreen != null) {
			if(loadingScreen.getState() != 5 &&
					loadingScreen.getState() != 4)
					drawSubtitles(g);
		}
	}
	
	/**
	 * Creates a new set of subtitle sprites to paint on the bottom bar of the screen.
	 * @param left the left subtitle
	 * @param right the right subtitle
	 */
	public final void setSubtitles(String left, String right) {
		// The previous label pair is popped before the new one is pushed, so labels are replaced
		// rather than stacked.
		popLabels();
		// Dispose of the old subtitles.
		if(subtitleLeft != null) {
			subtitleLeft.dispose();
			subtitleLeft = null;
		}
		if(subtitleRight != null) {
			subtitleRight.dispose();
			subtitleRight = null;
		}
		pushLabels(left, right);
		// A null or blank label loads no sprite, and drawSubtitles then draws no bar on that side
		// either.
		if(left != null && left.trim().length() > 0) {
			subtitleLeft = AnimatedSprite.load(left);
			// Centred in the left bar, both across and vertically. Example: height 220, bar 20 and
			// sprite 10 give y = 220 - 15 = 205, inside the bar's span of 200 to 220.
			subtitleLeft.setPosition((bottomBar.getFrameWidth() - subtitleLeft.getFrameWidth()) / 2,
				getHeight() - (subtitleLeft.getFrameHeight()
						+ bottomBar.getFrameHeight()) / 2);
		}
		if(right != null && right.trim().length() > 0) {
			subtitleRight = AnimatedSprite.load(right);
			// Centred within the right bar, which ends at the right edge: x = width - (bar +
			// sprite) / 2.
			subtitleRight.setPosition(
					(getWidth() - (bottomBar.getFrameWidth()
							+ subtitleRight.getFrameWidth()) / 2),
				getHeight() - (subtitleRight.getFrameHeight()
						+ bottomBar.getFrameHeight()) / 2);
		}
	}
	
	/**
	 * Draws the subtitles on both sides, each on top of the bottom bar.
	 */
	public final void drawSubtitles(Graphics g) {
		int y = getHeight() - bottomBar.getFrameHeight();
		if(subtitleLeft != null) {
				// The shared bar sprite is flipped only for the right side, so the flip is set on
				// every draw.
				bottomBar.setFlipped(false);
				bottomBar.setPosition(0, y);
				bottomBar.paint(g);
			subtitleLeft.paint(g);
		}
		if(subtitleRight != null) {
				bottomBar.setFlipped(true);
				bottomBar.setPosition(getWidth() - bottomBar.getFrameWidth(),
						y);
				bottomBar.paint(g);
			subtitleRight.paint(g);
		}
	}
	
	/**
	 * Steps the actors and shows the loading screen when no other actor
	 * is busy, unless it is in state 5 or 4.
	 */
	protected final void stepActors() {
		super.stepActors();
		// Shows the loading screen only while no other actor is in states 3 to 7.
		if(isLoading()) {
			if(loadingScreen.getState() != 5 &&
				loadingScreen.getState() != 4) {
				showActor(loadingScreen.getName());
			}
		}
		ScreenGate.clearVisited();
	}
	
	/**
	 * Checks whether any actor other than the loading screen is in a state
	 * from 3 to 7. If so, hides the loading screen when it is in state 5 or 4.
	 * @return false if such an actor exists, true otherwise
	 */
	private boolean isLoading() {
		// Each row holds an actor name and its state as text. Rows without a name are skipped.
		String[][] active = listActors();
		for(int i = 0; i < active.length; ++i) {
			if(active[i][0] != null) {
				if(!active[i][0].equals(loadingScreen.getName())) {
					if(Integer.parseInt(active[i][1]) >= 3 &&
						Integer.parseInt(active[i][1]) <= 7) {
						// A failure to hide is ignored, and the result is still false.
						try {
							if(loadingScreen.getState() == 5 ||
								loadingScreen.getState() == 4)
								hideActor(loadingScreen.getName());
						} catch(Exception ae) {
						}
						return false;
					}
				}
			}
		}
		return true;
	}
	
	// ----------------------------------- AUDIO PLAYBACK METHODS ------------------------------------
	
	/**
	 * Replaces the line markers in a text with line breaks.
	 * @param text the string to correct
	 * @return the correct text string
	 */
	public static final String replaceLineMarkers(String text) {
		String search = lineMarker;
		String src = text;
		int index = 0, i = 0;
		String replacement = "\n";
		// Each pass replaces the first remaining marker, and i caps the number of passes at the
		// original text length.
		while(i < text.length() && (index = src.indexOf(search)) >= 0) {
			src = src.substring(0, index) + replacement +	src.substring(index + search.length(), src.length());
			i++;
		}
		return src;
	}

	/**
	 * Loads a sound into the sound manager.
	 * @param sound the sound to load
	 */
	public final void loadSound(String sound) {
		soundManager.load(sound); 
	}

	/**
	 * Remembers the given music and loads it.
	 * @param sound the music to set
	 */
	public final void setMusic(String sound) {
		music = sound;
		
		loadSound(music);
	}

	/**
	 * Plays the given sound if it is not null, honouring the sound setting.
	 */
	public final void playSound(String sound, int loops) {
		if(sound != null) {
			// Volume is passed as 100. A loops value of -1 is what replayMusic uses for looping.
			soundManager.play(sound, soundOn, 100, loops);
		}
	}
	
	/**
	 * Plays the remembered music again, looped.
	 */
	public final void replayMusic() {
		// Does nothing after closeSounds, which clears the music.
		playSound(music, -1);
	}
	
	/**
	 * Stops sound playback.
	 */
	public final void stopSounds() {
		soundManager.stopAll();
	}
	
	/**
     * Forgets the remembered music and closes all sounds.
     */
    public final void closeSounds() {
        music = null;
        soundManager.closeAll();
    }
    
    /**
     * Shows the nickname screen again if it is open, otherwise
     * behaves as the base class.
     */
    public final void showNotify() {
    	// Skip if nick name screen is shown
    	if(nickNameScreen == null)
    		super.showNotify();
    	else
    		nickNameScreen.show();
    }
    
    /**
     * Behaves as the base class unless the nickname screen is open.
     */
    public final void hideNotify() {
    	// While the nickname screen is open, the base hide handling is skipped. startFlow clears
    	// the screen again.
    	if(nickNameScreen == null)
    		super.hideNotify();
    }

    public static final void pauseBriefly() {
		try {
			// Pauses the calling thread for 200 ms; an interruption only ends it early.
			Thread.sleep(200);
		} catch(InterruptedException e) {}
    	
    }
}
