/*
 * Runs a side-scrolling run over three lanes of objects built from per-difficulty tables. The
 * runner keeps a fixed x while obstacles and parallax layers are shifted past it, and the objects
 * move during each paint, not each tick. runTask loads the sprites and then initRound builds the
 * lanes and resets the counters. In play state 2, onTick advances the timers, milestone bonuses,
 * collision checks and the bounce, kick, stun and finish sequences, while paintGame draws
 * everything and the key-layout intro. Input goes through a shuffled direction-key layout that is
 * rerolled on a timed schedule, and getResult turns lives, time, gameOver and completed into -1, 1
 * or 0.
 */
package com.al.syveto.minigame.minigame3;

import com.syveto.GameFlowScreen;
import com.syveto.minigame.MiniGameScreen;
import com.al.syveto.util.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

// Forest run minigame.
public final class ForestRunMinigame extends MiniGameScreen {

	// Distance before the finish object at which the finish starts.
	private int finishMargin;

	// Vertical correction for the screen height.
	private final int hudOffset = -80 + GameFlowScreen.bottomOffset;

	/**
	 * Hills and bushes are tiled by drawTiledLayer, grass fills the backdrop in drawBackground,
	 * and ground is drawn as two strips by drawScrollingLayer; the banner is shown while the
	 * key-change intro is up.
	 */
	private AnimatedSprite hillSprite;
	private AnimatedSprite grassSprite;
	private AnimatedSprite bushSprite;
	private AnimatedSprite groundSprite;
	private AnimatedSprite bannerSprite;
	// Obstacle sprites.
	private AnimatedSprite[] obstacleSprites;
	/**
	 * Final pose shown once the finish is reached, framed through frameSequence by drawRunner.
	 */
	private AnimatedSprite runnerSprite;
	/**
	 * Crown of a finish tree; treeSpriteBack gives the two trunk tiles stacked under it in
	 * drawTree.
	 */
	private AnimatedSprite treeSprite;
	private AnimatedSprite treeSpriteBack;
	// The running hero.
	private AnimatedSprite playerSprite;
	/**
	 * Burst drawn by drawBurst while blocked, framed through kickFrames.
	 */
	private AnimatedSprite ballSprite;
	private AnimatedSprite dustSprite;
	/**
	 * Frames 0..3 show a key layout value, frames 4..7 show the same value pressed.
	 */
	private AnimatedSprite buttonSprite;
	private AnimatedSprite panelSprite;
	/**
	 * One frame per rhythm marker, matching the two entries of markerPos.
	 */
	private AnimatedSprite markerSprite;
	private AnimatedSprite shadowSprite;
	/**
	 * Stun alert, framed by flashFrame.
	 */
	private AnimatedSprite signSprite;
	/**
	 * Frame 0 is the idle pose; the other frames are the bounce after a type 2 hit, picked through
	 * wheelFrames.
	 */
	private AnimatedSprite wheelSprite;

	// Height at which the background tiles start.
	private int skyHeight;
	/**
	 * Passed to the scene as music once loading ends.
	 */
	private String songFile;

	// Player animation frames.
	private final int[] frameSequence = { 0, 1, 2 };
	/**
	 * frameTimer counts calls to advanceFrame; with frameDelay 1 the final pose moves one frame
	 * every third call, and frameIndex indexes frameSequence.
	 */
	private int frameTimer;
	private int frameDelay;
	private int frameIndex;
	// Final pose flag when finish sequence ends.
	private boolean finished;
	/**
	 * Extra x, grown by 8 per tick, by which the runner is drawn forward while walking into the
	 * finish.
	 */
	private int finishOffset;
	// Whole distance to the finish.
	private int distanceTotal;
	// Distance left to the finish.
	private int distanceLeft;
	// Course length per difficulty.
	private int[] laneLengths;
	// score text position
	private int[] scoreTextPos;
	// Hurdle lengths (segment counts) of lane 0 per difficulty.
	private int[][] hurdleSegments;
	// Objects per difficulty {lane, x, type}.
	private int[][][] laneObjects;
	/**
	 * Same layout as hurdleSegments and laneObjects, for lane 1; the C pair below is for lane 2.
	 */
	private int[][] hurdleSegmentsB;
	private int[][][] laneObjectsB;
	private int[][] hurdleSegmentsC;
	private int[][][] laneObjectsC;
	/**
	 * Index 0..2 into every per-difficulty table of this class.
	 */
	private int difficulty;
	/**
	 * One row per lane, filled by buildLanes; lanes[0][0] is the reference object whose x measures
	 * progress and distance.
	 */
	private Obstacle[][] lanes;

	// Layer scroll offsets.
	private int[] scrollOffsets;
	/**
	 * Parallax offsets moved at different rates by addProgress and setDirection (A slowest, D
	 * fastest); B and C scroll the hills and bushes, D the shadow and ground strips, E the grass
	 * backdrop.
	 */
	private int layerOffsetA;
	private int layerOffsetB;
	private int layerOffsetC;
	private int layerOffsetD;
	private int layerOffsetE;

	// Player position controls.
	private final int[] playerPos;
	/**
	 * Kept within laneBounds by moveVertical; playerY plus playerHeight is the feet line that
	 * decides the lane and collisions.
	 */
	private int playerY;
	// Y bounds for lane movement.
	private final int[] laneBounds;
	// Idle animation flag.
	private boolean idleState;
	private int playerWidth;
	private int playerHeight;
	// Animation frame index.
	private int animFrame;
	// Reset trigger.
	private boolean flagReset;
	/**
	 * Set to the negative of direction by setDirection and updateFacing, so multiplying an object
	 * shift by it moves objects opposite to the run.
	 */
	private int facing;
	/**
	 * Set by a left or right move; with pressType 2 or 3 it moves objects 4 px per paint in
	 * shiftObject.
	 */
	private boolean kicking;
	/**
	 * Lane n starts at laneBaseY + laneSpacing * n.
	 */
	private int laneBaseY;
	private int laneSpacing;
	/**
	 * Burst frame order while blocked; kickStep indexes it and advances every third advanceKick
	 * call.
	 */
	private final int[] kickFrames;
	private int kickStep;
	/**
	 * The burst is drawn kickOffsetA left of the player when direction is 1, kickOffsetB left when
	 * it is -1.
	 */
	private int kickOffsetA;
	private int kickOffsetB;
	private int kickTimer;
	private int kickDelay;
	/**
	 * Set on contact with a type 1 object and cleared when the kick sequence ends.
	 */
	private boolean blocked;
	/**
	 * Vertical offset added to the burst position in drawBurst.
	 */
	private int kickDropY;
	private boolean kickArmed;
	/**
	 * Lets checkCollision compute slide only on the first frame of a type 1 contact; reset once
	 * the contact ends.
	 */
	private boolean firstHit;
	/**
	 * Bounce frames after a type 2 hit; wheelStep indexes them and advances when wheelTimer passes
	 * wheelDelay.
	 */
	private final int[] wheelFrames;
	private int wheelStep;
	private int wheelTimer;
	/**
	 * Set on contact with a type 2 object and cleared by clearHitFlags after the bounce.
	 */
	private boolean hitting;
	private int hitOffset;
	private int wheelDelay;
	/**
	 * The type 2 object in contact, read by updateFacing.
	 */
	private Obstacle hitObstacle;

	/**
	 * Extra per-paint shift of the objects while stunned on a hurdle.
	 */
	private int knockback;
	/**
	 * Set while the feet overlap a hurdle, cleared when they no longer do.
	 */
	private boolean stunned;
	/**
	 * flashTimer and flashDelay pace cycleFlash; flashFrame frames the stun alert.
	 */
	private int flashTimer;
	private int flashDelay;
	private int flashFrame;
	private int flashCount;
	// Timer and scheduling for key rhythm.
	private long nextEventTime;
	/**
	 * Base time of elapsed; restarted on the next tick whenever needsRoll is set.
	 */
	private long timerStart;

	// Interval between key layout changes per difficulty {min, max} (ms).
	private final int[][] keyChangeIntervals;
	/**
	 * When set, the next onTick restarts timerStart so elapsed counts from zero again.
	 */
	private boolean needsRoll;
	// Direction key layout.
	private int[] keySequence;

	/**
	 * introTimer counts paints while showIntro is set; the intro is hidden once it passes 40.
	 */
	private boolean showIntro;
	private int introTimer;
	// Dust offset when running.
	private int dustOffset;

	// Direction the player faces (1, -1).
	private int direction;
	// Key panel layout.
	private int[] panelPos;
	private int[] ballY;
	/**
	 * Positions of the two rhythm markers; their y values follow the player each tick in
	 * difficulty 1.
	 */
	private int[][] markerPos;
	/**
	 * First marker index drawn by drawRhythm; 1 skips marker 0 and 4 skips both.
	 */
	private int markerStep;

	/**
	 * Panel slot last pressed, highlighted for one paint by drawButtons and then set back to -1.
	 */
	private int pressedLane;
	/**
	 * Layout value of the last move pressed; 2 and 3 add extra movement in shiftObject.
	 */
	private int pressType;
	/**
	 * While set, onInput and onKeyReleased ignore the player.
	 */
	private boolean inputLocked;
	/**
	 * rhythmTick counts to rhythmTicks per step and rhythmStep to rhythmSteps; rhythmWindow bounds
	 * the last step from rhythmStart.
	 */
	private boolean rhythmActive;
	private int rhythmTick;
	private int rhythmTicks;
	private int rhythmStep;
	private int rhythmSteps;
	private long rhythmStart;
	private long rhythmWindow;
	/**
	 * Lets drawRhythm reroll the layout once per rhythm run; paintGame clears it when the run
	 * ends.
	 */
	private boolean introDone;
	// Id given to the next object.
	private int objectIndex;

	/**
	 * Id of the object in contact, or -1 for none; a value other than -1 limits checkObstacles to
	 * that object.
	 */
	private int hitId;
	/**
	 * Makes getResult take one life per hit or block episode; onTick clears it once neither is
	 * set.
	 */
	private boolean stateLatch;
	private Obstacle finishObject;
	private boolean finishing;
	/**
	 * Set when the finish is reached, after which up and down moves are ignored.
	 */
	private boolean sequencing;
	/**
	 * Set with endRun when lives run out during a bounce or a burst; makes getResult return -1.
	 */
	private boolean gameOver;
	// Extra distance the objects move this frame.
	private int slide;
	/**
	 * Set when the final pose ends; makes getResult return 1.
	 */
	private boolean completed;
	private long elapsed;
	/**
	 * Set by endRun; freezes collision checks and object shifts and holds the bounce sprite where
	 * it is.
	 */
	private boolean stopped;
	/**
	 * Both startProgress and startDistance hold the start x of lanes[0][0].
	 */
	private int startProgress;
	// Body-hit reference points.
	private int[][] bodyPoints;
	/**
	 * 0 while the player sprite is unflipped, 1 while flipped, picking the row of bodyPoints.
	 */
	private int bodyIndex;
	// Milestone rewards.
	private int progressDelta;
	private int startDistance;
	private int milestoneIndex;
	/**
	 * Milestone bonus earned minus penalties, which caps how much one penalty can take back.
	 */
	private int bonusTotal;
	private int bonusStep;
	private int bonusAmount;
	/**
	 * Allows one penalty per contact; set again when a type 1 or 2 check finds no overlap.
	 */
	private boolean bonusPending;
	// Time limit per difficulty.
	private final int[] timeLimits;

	/**
	 * Sets every tuning table and starting value; no sprite is loaded here, so nothing that reads
	 * sprite sizes may run before runTask.
	 */
	public ForestRunMinigame(final String name, final int stage, final boolean replay) {
		super(name, 1, stage, replay);
		this.skyHeight = 145;
		this.songFile = "300.mid";
		this.frameTimer = 0;
		this.frameDelay = 1;
		this.frameIndex = 0;
		this.finishOffset = 0;
		this.finished = false;
		// Course length per difficulty; each finish entry in laneObjects sits 100 past it, for
		// example 2640 for 2540.
		this.laneLengths = new int[] {2540, 2140, 2140};
		this.scoreTextPos = new int[] { 0, 27 };
		// Each list must hold one count per type 0 entry of the matching laneObjects row, in
		// order; fillLanes drops any hurdle beyond the list.
		this.hurdleSegments = new int[][] { { 15, 12 }, { 9, 6 }, { 15 } };
		// The last entry of each row is the finish (type 3), which lies in lane 1 though it is
		// listed with lane 0.
		this.laneObjects = new int[][][] {
				{
					{0, 440, 2},
					{0, 740, 0},
					{0, 1047, 1},
					{0, 1640, 0},
					{0, 2322, 2},
					{0, 2420, 1},
					{1, 2640, 3}
				},
				{
					{0, 240, 2},
					{0, 640, 2},
					{0, 832, 1},
					{0, 1340, 2},
					{0, 1508, 1},
					{0, 1636, 0},
					{0, 1828, 1},
					{0, 1879, 0},
					{0, 2050, 1},
					{1, 2240, 3}
				},
				{
					{0, 240, 0},
					{0, 640, 2},
					{0, 840, 2},
					{0, 1444, 2},
					{0, 1572, 2},
					{0, 2037, 2},
					{1, 2240, 3}
				}
			};
		this.hurdleSegmentsB = new int[][] { 
			{21, 12},
			{15, 12, 6},
			{6, 18, 12}
		};
		this.laneObjectsB = new int[][][] {
				{
					{1, 240, 2},
					{1, 540, 2},
					{1, 868, 0},
					{1, 1500, 2},
					{1, 1768, 0},
					{1, 2011, 1},
					{1, 2322, 2}
				},
				{
					{1, 640, 0},
					{1, 947, 1},
					{1, 1144, 2},
					{1, 1444, 0},
					{1, 1700, 1},
					{1, 2010, 0}
				},
				{
					{1, 304, 0},
					{1, 419, 1},
					{1, 740, 2},
					{1, 940, 1},
					{1, 1244, 0},
					{1, 1687, 1},
					{1, 1800, 1},
					{1, 1845, 0}
				}
			};
		this.hurdleSegmentsC = new int[][] {
			{12},
			{9, 3, 3},
			{6,9, 12, 9}
		};
		this.laneObjectsC = new int[][][] {
				{
					{2, 240, 1},
					{2, 440, 2},
					{2, 1350, 2},
					{2, 1896, 0},
					{2, 2222, 2},
					{2, 2420, 1}
				},
				{
					{2, 440, 2},
					{2, 640, 0},
					{2, 819, 1},
					{2, 1508, 2},
					{2, 1879, 0},
					{2, 1930, 1},
					{2, 2010, 0},
					{2, 2061, 1}
				},
				{
					{2, 240, 0},
					{2, 355, 1},
					{2, 419, 0},
					{2, 740, 1},
					{2, 840, 0},
					{2, 1083, 1},
					{2, 1180, 0},
					{2, 1359, 1},
					{2, 1909, 2}
				}
			};
		this.lanes = null;
		this.scrollOffsets = new int[] { 0, 0 };
		this.layerOffsetA = 1;
		this.layerOffsetB = 1;
		this.layerOffsetC = 0;
		this.layerOffsetD = 0;
		this.layerOffsetE = 0;
		// The x of 43 never changes in this class; only playerY moves, and the world scrolls
		// instead.
		this.playerPos = new int[] { 43, this.hudOffset + 170 };
		this.playerY = this.playerPos[1];
		// With laneBaseY at hudOffset + 225 and a feet offset of 79, the top bound gives lane (159
		// + 79 - 225) / 20 = 0, the start 170 gives lane 1 and the bottom 197 gives lane 2.
		this.laneBounds = new int[] { this.hudOffset + 159, this.hudOffset + 197 };
		this.idleState = true;
		this.playerWidth = 31;
		this.playerHeight = 79;
		this.animFrame = 0;
		this.flagReset = true;
		this.facing = 1;
		this.kicking = false;
		this.laneBaseY = this.hudOffset + 225;
		this.laneSpacing = 20;
		// Index 9 is the last step; advanceKick ends the sequence there.
		this.kickFrames = new int[] { 0, 1, 2, 3, 4, 3, 4, 3, 4, 0 };
		this.kickStep = 0;
		this.kickOffsetA = 2;
		this.kickOffsetB = 22;
		this.kickTimer = 0;
		this.kickDelay = 1;
		this.blocked = false;
		this.kickArmed = false;
		this.firstHit = true;
		this.wheelFrames = new int[] { 1, 2, 3, 4, 5, 3, 4, 5 };
		this.wheelStep = 0;
		this.wheelTimer = 0;
		this.hitting = false;
		this.hitOffset = 0;
		this.wheelDelay = 3;
		this.hitObstacle = null;
		this.knockback = 5;
		this.stunned = false;
		this.flashTimer = 0;
		this.flashDelay = 1;
		this.flashFrame = 0;
		this.flashCount = 3;
		this.nextEventTime = 0L;
		this.timerStart = 0L;
		// Layout changes come a random time in [min, max) after the timer restarts.
		this.keyChangeIntervals = new int[][] {
				{5000, 7000},
				{8000, 10000},
				{11000, 13000}
		};
		this.needsRoll = true;
		this.keySequence = new int[4];
		this.showIntro = false;
		this.introTimer = 0;
		this.dustOffset = 6;
		this.direction = 1;
		// Rhythm markers start at the player's drawn y, since draw positions subtract
		// bottomOffset.
		this.ballY = new int[] { this.playerY - GameFlowScreen.bottomOffset, this.playerY - GameFlowScreen.bottomOffset };
		this.markerPos = new int[][] { { this.playerPos[0] - 30, this.ballY[0] }, { this.playerPos[0] - 30, this.ballY[1] } };
		this.markerStep = 0;
		this.inputLocked = false;
		this.rhythmActive = false;
		this.rhythmTick = 0;
		this.rhythmTicks = 8;
		this.rhythmStep = 0;
		this.rhythmSteps = 4;
		this.rhythmStart = 0L;
		this.rhythmWindow = 1500L;
		this.introDone = false;
		this.objectIndex = 0;
		this.hitId = -1;
		this.stateLatch = false;
		this.finishObject = null;
		this.finishing = false;
		this.sequencing = false;
		this.gameOver = false;
		this.slide = 0;
		this.completed = false;
		this.elapsed = 0L;
		this.stopped = false;
		// x offsets into the player of {back, front} body points, swapped while flipped; index 1
		// is the point tested against the finish.
		this.bodyPoints = new int[][] { { 9, 38 }, { 38, 9 } };
		this.bodyIndex = 0;
		this.progressDelta = 0;
		this.milestoneIndex = 0;
		this.bonusTotal = 0;
		// A penalty takes back 50 of the bonus, each milestone gives 100.
		this.bonusStep = -50;
		this.bonusAmount = 100;
		this.bonusPending = true;
		// Passed to startTimer per difficulty.
		this.timeLimits = new int[] { 80000, 100000, 150000 };
		this.finishMargin = 55;
	}

	/**
	 * Loads the sprites with progress checkpoints, then builds the round; initRound needs
	 * playerSprite, panelSprite and obstacleSprites[0] loaded first.
	 */
	@Override
	protected final void runTask() {
		super.runTask();
		try {
			this.treeSprite = AnimatedSprite.load("win_tree_01.png", 0, 0);
			this.treeSpriteBack = AnimatedSprite.load("win_tree_02.png", 2, 1);
			this.runnerSprite = AnimatedSprite.load("game3_motion_06.png", 3, 1);
			this.groundSprite = AnimatedSprite.load("206.png", 1, 1);
			this.hillSprite = AnimatedSprite.load("203.png");
			this.setProgress(20);
			this.grassSprite = AnimatedSprite.load("102.png");
			this.bushSprite = AnimatedSprite.load("204.png");
			this.bannerSprite = AnimatedSprite.load("207.png");
			this.setProgress(30);
			// Slot 0 holds the three hurdle pieces, slots 1 and 2 come from files 209 and 210;
			// slot 3 stays empty because type 3 objects are drawn as trees.
			this.obstacleSprites = new AnimatedSprite[4];
			this.obstacleSprites[0] = AnimatedSprite.load("208.png", 3, 1);
			for (int k = 1; k <= 2; k++) {
				this.obstacleSprites[k] = AnimatedSprite.load(String.valueOf(208 + k) + ".png");
			}
			this.setProgress(60);
			this.playerSprite = AnimatedSprite.load("game3_motion_01.png", 3, 1);
			this.ballSprite = AnimatedSprite.load("game3_motion_04.png", 3, 2);
			this.wheelSprite = AnimatedSprite.load("game3_motion_03.png", 3, 2);
			this.shadowSprite = AnimatedSprite.load("game3_grass_shadow.png");
			this.setProgress(99);
			this.dustSprite = AnimatedSprite.load("408_.png");
			this.signSprite = AnimatedSprite.load("game3_motion_02.png", 3, 1);
			this.markerSprite = AnimatedSprite.load("217.png", 2, 1);
			this.panelSprite = AnimatedSprite.load("218.png");
			this.buttonSprite = AnimatedSprite.load("219.png", 4, 2);
		} catch (final Exception e) {
		}
		// Runs after loading because it reads frame widths of the loaded sprites.
		this.initRound();
		((GameFlowScreen) this.getScene()).setMusic(this.songFile);

	}

	/**
	 * Starts a round with 4 lives and the difficulty's time limit, then builds the lanes and
	 * derives the distances from them.
	 */
	private void initRound() {
		this.setLives(4);
		this.difficulty = GameFlowScreen.getDifficulty();
		this.startTimer(this.timeLimits[this.difficulty]);
		this.rhythmActive = this.difficulty != 2;
		this.buildLanes();
		// Both progress references start at the first lane 0 object, so a progress of 0 means
		// nothing has scrolled yet.
		this.startProgress = this.lanes[0][0].getX();
		this.startDistance = this.lanes[0][0].getX();
		// Distance to the finish.
		this.distanceTotal = this.laneLengths[this.difficulty] - this.playerPos[0] - this.playerSprite.getFrameWidth();
		this.distanceLeft = this.distanceTotal;
		this.playerSprite.setPosition(this.playerPos[0], this.playerPos[1] - GameFlowScreen.bottomOffset);
		this.playerY = this.playerPos[1];
		this.randomizeKeySequence();
		this.needsRoll = true;
		this.timerStart = 0L;
		// Only difficulty 1 shows the rhythm intro from the start.
		if (this.difficulty == 1) {
			this.showIntro = true;
		} else {
			this.showIntro = false;
		}
		// Key panel layout.
		this.panelPos = new int[2];
		// Centres the key panel horizontally, 20 px from the top.
		this.panelPos[0] = this.getCanvasWidth() / 2 - this.panelSprite.getFrameWidth() / 2;
		this.panelPos[1] = 20;
	}

	/**
	 * Fills one row per lane from the tables of the current difficulty; object ids keep counting
	 * across the three rows.
	 */
	private void buildLanes() {
		this.lanes = new Obstacle[3][];
		this.lanes[0] = new Obstacle[this.laneObjects[this.difficulty].length];
		this.lanes[1] = new Obstacle[this.laneObjectsB[this.difficulty].length];
		this.lanes[2] = new Obstacle[this.laneObjectsC[this.difficulty].length];
		this.fillLanes(this.lanes[0], this.laneObjects[this.difficulty],
				this.hurdleSegments[this.difficulty]);
		this.fillLanes(this.lanes[1], this.laneObjectsB[this.difficulty],
				this.hurdleSegmentsB[this.difficulty]);
		this.fillLanes(this.lanes[2], this.laneObjectsC[this.difficulty],
				this.hurdleSegmentsC[this.difficulty]);
	}

	// Makes an object of each entry {lane, x, type} of data; counts are the hurdles' segment counts.
	private void fillLanes(final Obstacle[] row, final int[][] data, final int[] counts) {
		// Index of the next hurdle count, advanced only by type 0 entries.
		int kind = 0;
		for (int n = 0; n < data.length; n++) {
			final Obstacle o = new Obstacle();
			o.setId(this.objectIndex);
			o.setLane(data[n][0]);
			o.setX(data[n][1]);
			o.setType(data[n][2]);
			// A hurdle takes its segment width from the hurdle sprite and its count in order from
			// counts, so getWidth is count times segment width.
			if (o.getType() == 0) {// hurdle
				// With no count left the entry is not stored and gets no id.
				if (kind >= counts.length) {
					continue;
				}
				o.setY(laneY(o.getLane()));
				o.setSegmentWidth(this.obstacleSprites[0].getFrameWidth());
				o.setSegmentCount(counts[kind]);
				kind++;
			} else if (o.getType() == 1) {
				o.setY(laneY(o.getLane()) + 2);
			} else if (o.getType() == 2) {
				o.setY(laneY(o.getLane()) - 25);
			} else if (o.getType() == 3) {
				// The finish.
				o.setY(laneY(o.getLane()) - 8);
				// The finish is kept apart because onTick, chooseLane, drawOverlay and drawObject
				// measure against it.
				this.finishObject = o;
			}
			row[n] = o;
			// Ids are unique across all lanes, which lets hitId pin collision checks to one
			// object.
			this.objectIndex++;
		}
	}

	/**
	 * Top y of a lane, for example laneBaseY + 40 for lane 2.
	 */
	private int laneY(final int lane) {
		return this.laneBaseY + this.laneSpacing * lane;
	}

	/**
	 * Disposes the loaded sprites and drops the lanes, tables and layout arrays, then asks for
	 * garbage collection.
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		this.hillSprite.dispose();
		this.hillSprite = null;
		this.groundSprite.dispose();
		this.groundSprite = null;
		this.shadowSprite.dispose();
		this.shadowSprite = null;
		this.grassSprite.dispose();
		this.grassSprite = null;
		this.bushSprite.dispose();
		this.bushSprite = null;
		this.runnerSprite.dispose();
		this.runnerSprite = null;
		this.treeSprite.dispose();
		this.treeSprite = null;
		this.treeSpriteBack.dispose();
		this.treeSpriteBack = null;
		this.bannerSprite.dispose();
		this.bannerSprite = null;
		AnimatedSprite.disposeAll(this.obstacleSprites);
		this.obstacleSprites = null;
		this.playerSprite.dispose();
		this.playerSprite = null;
		this.ballSprite.dispose();
		this.ballSprite = null;
		this.wheelSprite.dispose();
		this.wheelSprite = null;
		this.dustSprite.dispose();
		this.dustSprite = null;
		this.buttonSprite.dispose();
		this.buttonSprite = null;
		this.panelSprite.dispose();
		this.panelSprite = null;
		this.markerSprite.dispose();
		this.markerSprite = null;
		this.signSprite.dispose();
		this.signSprite = null;
		for (int i = 0; i < this.lanes.length; i++) {
			for (int j = 0; j < this.lanes[i].length; j++) {
				this.lanes[i][j] = null;
			}
			this.lanes[i] = null;
		}
		this.lanes = null;
		this.hitObstacle = null;
		this.finishObject = null;
		this.scrollOffsets = null;
		this.laneObjects = null;
		this.laneObjectsB = null;
		this.laneObjectsC = null;
		this.keySequence = null;
		this.panelPos = null;
		System.gc();
	}

	@Override
	public final void onSuspend() {
		super.onSuspend();
		this.onKeyReleased(-1, 0L);
	}

	@Override
	public final void onRestore() {
		super.onRestore();
		// Moves timerStart so that elapsed continues from the value it had before the suspend.
		this.timerStart = System.currentTimeMillis() - this.elapsed;
	}

	// Sets the time of the next layout change and a new layout of the direction keys 0..3.
	private void randomizeKeySequence() {
		// For difficulty 0 this gives a value in 5000..6999: random % 2000 + 5000.
		this.nextEventTime = (Math.abs(GameFlowScreen.random.nextInt())
				% (this.keyChangeIntervals[this.difficulty][1] - this.keyChangeIntervals[this.difficulty][0])
				+ this.keyChangeIntervals[this.difficulty][0]);
		for (int i = 0; i < this.keySequence.length; i++) {
			this.keySequence[i] = -1;
		}
		// Slots 0..2 get distinct values by redrawing on a repeat; slot 3 gets the one left over,
		// since 0 + 1 + 2 + 3 = 6. Example: 2, 0, 3 leaves 6 - 5 = 1.
		for (int i = 0; i < this.keySequence.length; i++) {
			if (i == 3) {
				this.keySequence[3] = 6 - this.keySequence[0] - this.keySequence[1] - this.keySequence[2];
			} else {
				this.keySequence[i] = Math.abs(GameFlowScreen.random.nextInt()) % this.keySequence.length;
				if (i == 1) {
					while (this.keySequence[1] == this.keySequence[0]) {
						this.keySequence[1] = Math.abs(GameFlowScreen.random.nextInt())
								% this.keySequence.length;
					}
				} else if (i == 2) {
					while (this.keySequence[2] == this.keySequence[1] || this.keySequence[2] == this.keySequence[0]) {
						this.keySequence[2] = Math.abs(GameFlowScreen.random.nextInt())
								% this.keySequence.length;
					}
				}
			}
		}
	}

	@Override
	protected final void onTick() {
		// All game logic here runs only in play state 2.
		if (this.getPlayState() == 2) {
			if (this.needsRoll) {
				this.timerStart = System.currentTimeMillis();
				this.needsRoll = false;
			}
			this.elapsed = System.currentTimeMillis() - this.timerStart;
			// Past the scheduled time the intro is shown; once it has been up for more than 20
			// paints the layout is rerolled and the timer restarted.
			if (this.elapsed > this.nextEventTime) {
				this.showIntro = true;
				this.rhythmActive = this.difficulty != 2;
				if (this.introTimer > 20) {
					this.randomizeKeySequence();
					this.needsRoll = true;
				}
			}
			// distanceLeft follows as the total minus how far lanes[0][0] has scrolled left of its
			// start, floored at 0.
			this.checkMilestone();
			// Distance left to the finish.
			this.distanceLeft = Math.max(0,
					this.distanceTotal - (this.startProgress - this.lanes[0][0].getX()));
			if (!this.stopped) {
				// Picks the body points to match the sprite's flip before any collision test.
				this.bodyIndex = this.playerSprite.isFlipped() ? 1 : 0;
				this.checkObstacles();
			}
			if (this.difficulty == 1) {
				this.updateRhythm();
				// Marker 1 sits 30 above the player plus half the distance to the top bound; with
				// playerY 11 below laneBounds[0] it is 30 + 5 = 35 above.
				this.markerPos[0][1] = this.playerY - GameFlowScreen.bottomOffset;
				this.markerPos[1][1] = this.playerY - 30 - (this.playerY - this.laneBounds[0]) / 2
						- GameFlowScreen.bottomOffset;
			}
			if (!this.hitting && !this.blocked) {
				this.stateLatch = false;
			}
			// The branches below are exclusive: a bounce wins over the finish, the finish over a
			// stun, and a stun over a block.
			if (this.hitting) {
				this.updateBounce();
				if (this.wheelStep == 0) {
					this.addProgress(this.hitOffset + this.slide, -1);
				}
			} else if (this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] >= this.finishObject.getX()
					- this.finishMargin) {
				// The finish is reached.
				this.inputLocked = true;
				// Reaching the finish zone locks input, stops the rhythm and pauses the timer
				// before walking into the finish.
				this.sequencing = true;
				this.kicking = false;
				this.rhythmActive = false;
				this.showIntro = false;
				this.getTimer().pause();
				this.advanceFinish();
			} else if (this.stunned) {
				// Stunned play scrolls the layers back by the knockback while the alert flashes.
				this.addProgress(this.knockback, 1);
				this.cycleFlash();
			} else if (this.blocked) {
				// The push from a block is applied only before the kick frames start.
				if (this.kickStep == 0) {
					this.addProgress(this.slide, this.facing);
				}		
				this.advanceKick();
			}
		}
	}

	// A bonus score for each tenth of the whole distance.
	private void checkMilestone() {
		// Adds 100 when progress passes each tenth of the total; with a total of 2457 the steps
		// are 245, 490 and so on, one per tick at most and ten in all.
		final int step = this.distanceTotal / 10;
		this.progressDelta = this.startDistance - this.lanes[0][0].getX();
		if (this.milestoneIndex < 10
				&& this.progressDelta >= step * (this.milestoneIndex + 1)) {
			this.addScore(this.bonusAmount);
			this.bonusTotal += this.bonusAmount;
			this.milestoneIndex++;
		}
	}

	private boolean hasProgressed() {
		// True when lanes[0][0] has moved right of its start, meaning the player is behind the
		// start line.
		if (this.lanes[0][0].getX() > this.startProgress) {
			return true;
		}
		return false;
	}

	private void advanceFinish() {
		// Walks the runner forward 8 px per tick until its front point reaches the finish x, then
		// plays the final pose.
		if (this.finished) {
			this.advanceFrame();
		} else if (this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] + this.finishOffset >= this.finishObject.getX()) {
			this.finished = true;
		} else {
			this.finishOffset += 8;
		}
	}

	private void advanceFrame() {
		// Advances frameIndex on every third call; once it reaches the last frame the run is
		// marked completed and idle.
		if (this.frameTimer > this.frameDelay) {
			this.frameIndex++;
			this.frameTimer = 0;
			return;
		}
		if (this.frameIndex >= this.frameSequence.length - 1) {
			this.frameIndex = this.frameSequence.length - 1;
			this.completed = true;
			this.finishing = false;
			this.idleState = true;
		}
		this.frameTimer++;
	}

	private void drawTree(final Graphics g, final int x, final int y) {
		// Stacks two trunk tiles upward from y, then places the crown 31 px left of x above them.
		int drawY = y - this.treeSpriteBack.getFrameHeight();
		int i = 0;
		this.treeSpriteBack.setFrame(1);
		while (true) {
			if (i >= 2) {
				break;
			}
			this.treeSpriteBack.setPosition(x, drawY - this.treeSpriteBack.getFrameHeight() * i);
			this.treeSpriteBack.paint(g);
			i++;
		}
		this.treeSprite.setFrame(0);
		this.treeSprite.setPosition(x - 31, drawY - this.treeSpriteBack.getFrameHeight() - this.treeSprite.getFrameHeight());
		this.treeSprite.paint(g);
	}

	private void drawRunner(final Graphics g) {
		final int offsetY;
		// The last pose frame is drawn 8 px lower, the others 6 px higher.
		if (this.frameIndex == this.frameSequence.length - 1) {
			offsetY = 8;
		} else {
			offsetY = -6;
		}
		this.runnerSprite.setPosition(this.playerPos[0] + this.finishOffset - 8,
				this.playerY + offsetY - GameFlowScreen.bottomOffset);
		this.runnerSprite.setFrame(this.frameSequence[this.frameIndex]);
		this.runnerSprite.paint(g);
	}

	private void cycleFlash() {
		// Frame goes from 0 to 1 and then alternates between 1 and 2, changing every third call.
		if (this.flashTimer > this.flashDelay) {
			if (this.flashFrame == 0) {
				this.flashFrame++;
			} else {
				this.flashFrame = this.flashFrame == 1 ? 2 : 1;
			}
			this.flashTimer = 0;
		} else {
			if (this.flashFrame > this.flashCount - 1) {
				this.flashFrame = 0;
			}
			this.flashTimer++;
		}
	}

	private void advanceKick() {
		// Advances kickStep every third call; once it reaches the last frame, the next call clears
		// the block, unlocks input and returns to idle.
		if (this.kickTimer > this.kickDelay) {
			this.kickStep++;
			this.kickTimer = 0;
			return;
		}
		this.kickTimer++;
		if (this.kickStep < this.kickFrames.length - 1) {
			if (this.kickStep > 8) {
				this.addProgress(this.obstacleSprites[1].getFrameWidth() / 2, 1);
				if (!this.kickArmed) {
					this.kickDropY = -30;
					this.kickArmed = true;
				}
			}
		} else {
			this.kickStep = 0;
			this.kickDropY = 0;
			this.kickArmed = false;
			this.blocked = false;
			this.inputLocked = false;
			this.kicking = false;
			this.idleState = true;
		}
	}

	@Override
	protected final void paintGame(final Graphics g) {
		// Draws the scene first, then the start panel (difficulty 0) and the intro on top.
		if (this.finishing) {
			this.showIntro = false;
		}
		this.drawScene(g);
		if (this.difficulty == 0) {
			this.drawStart(g);
		}
		// introTimer counts paints only in play state 2.
		if (this.showIntro) {
			if (this.getPlayState() == 2) {
				this.introTimer++;
			}
			if (this.difficulty == 1) {
				this.drawRhythm(g);
				// In difficulty 1 the intro lasts as long as the rhythm run; once it stops, 50
				// ends the intro at once and the timer restarts.
				if (this.rhythmActive) {
					this.introTimer = 0;
				} else {
					this.introTimer = 50;
					this.needsRoll = true;
					this.introDone = false;
				}
			} else {
				this.bannerSprite.setPosition((this.getCanvasWidth() - this.bannerSprite.getFrameWidth()) / 2, 38);
				this.bannerSprite.paint(g);
			}
			// Other difficulties show the banner for 41 paints, long enough for onTick to reroll
			// the layout after 21.
			if (this.introTimer > 40) {
				this.showIntro = false;
				this.introTimer = 0;
			}
		}
	}

	private int currentLane() {
		// Feet line over lane top, divided by lane spacing and clamped to 0..2; at playerY =
		// hudOffset + 170 this is (170 + 79 - 225) / 20 = 1.
		return Math.min(2,
				Math.max(0, (this.playerY + this.playerHeight - this.laneBaseY) / this.laneSpacing));
	}

	private void updateFacing() {
		final int slot;
		// Compares a body x (22 unflipped, 45 flipped) with the centre of the hit object: at or
		// past the centre the player faces back with direction -1, else forward.
		final int[] offsets = new int[] { 22, 45 };
		if (!this.playerSprite.isFlipped()) {
			slot = 0;
		} else {
			slot = 1;
		}
		if (this.playerPos[0] + offsets[slot] >= this.hitObstacle.getX() + this.obstacleSprites[2].getFrameWidth() / 2) {
			this.direction = -1;
		} else if (this.playerPos[0] + offsets[slot] < this.hitObstacle.getX() + this.obstacleSprites[2].getFrameWidth() / 2) {
			this.direction = 1;
		}
		this.facing = -this.direction;
	}

	// A score penalty on a collision (once for a run of collisions).
	private void applyStun() {
		// Takes back 50, or the whole bonus if it is 50 or less: 300 becomes 250, 30 becomes 0; it
		// also vibrates, once per contact.
		if (this.bonusPending) {
			if (-this.bonusStep >= this.bonusTotal) {
				this.addScore(-this.bonusTotal);
				this.bonusTotal = 0;
			} else {
				this.addScore(this.bonusStep);
				this.bonusTotal += this.bonusStep;
			}
			this.vibrate(500);
			this.bonusPending = false;
		}
	}

	private void checkCollision(final Obstacle o) {
		final int i;
		// Vertical overlap means the feet line lies in [laneTop, laneBottom) of the object's lane,
		// or within a hurdle's frame height for type 0.
		final int laneTop = this.laneBaseY + this.laneSpacing * o.getLane();
		final int laneBottom = laneTop + this.laneSpacing;
		// No overlap means both body points lie outside the object's x span or the feet lie
		// outside the lane band.
		if (o.getType() == 2) {
			if (((this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] < o.getX()
					|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] > o.getX()
							+ this.obstacleSprites[2].getFrameWidth())
					&& (this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] < o.getX()
							|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] > o.getX()
									+ this.obstacleSprites[2].getFrameWidth()))
					|| this.playerY + this.playerHeight < laneTop
					|| this.playerY + this.playerHeight >= laneBottom) {
				// Clearing hitId here lets every visible object be checked again next tick.
				this.bonusPending = true;
				this.hitObstacle = null;
				this.hitId = -1;
				return;
			}
			// A type 2 hit starts the bounce and locks input until updateBounce ends it.
			this.hitting = true;
			this.hitId = o.getId();
			this.hitObstacle = o;
			this.inputLocked = true;
			this.applyStun();
			this.updateFacing();
			if (this.direction == 1) {
				// slide is the overlap to push out, for example 43 + 40 - 70 = 13 when a 40 px
				// frame reaches into an object at x 70.
				this.slide = this.playerPos[0] + this.playerSprite.getFrameWidth() - o.getX();
			} else {
				this.slide = this.playerPos[0] - (o.getX() + this.obstacleSprites[2].getFrameWidth());
			}
		} else if (o.getType() == 1) {
			if (((this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] < o.getX()
					|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] > o.getX()
							+ this.obstacleSprites[1].getFrameWidth())
					&& (this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] < o.getX()
							|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] > o.getX()
									+ this.obstacleSprites[1].getFrameWidth()))
					|| this.playerY + this.playerHeight < laneTop
					|| this.playerY + this.playerHeight >= laneBottom) {
				this.bonusPending = true;
				this.firstHit = true;
				this.hitId = -1;
				return;
			}
			// A type 1 contact starts the block and kick sequence.
			this.blocked = true;
			this.inputLocked = true;
			this.applyStun();
			this.hitId = o.getId();
			// The push is computed once per contact, so the object is not shoved again on later
			// frames.
			if (this.firstHit) {
				if (this.direction == 1) {
					this.slide = this.playerPos[0] - o.getX();
				} else {
					this.slide = this.playerPos[0] + this.playerWidth
							- (o.getX() + this.obstacleSprites[1].getFrameWidth());
				}
				this.firstHit = false;
			}
		} else if (o.getType() == 0) {
			// Hurdle checks move the front point 5 px back and the back point 20 px in, both along
			// the facing.
			if (this.bodyIndex == 0) {
				i = 1;
			} else {
				i = -1;
			}
			if (!this.blocked) {
				// A hurdle is ignored while blocked, and stunned lasts only while the overlap
				// holds.
				if (((this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] - 5 * i < o.getX()
						|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] - 5 * i > o.getX()
								+ o.getWidth())
						&& (this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] + 20 * i < o.getX()
								|| this.playerPos[0] + this.bodyPoints[this.bodyIndex][0] + 20 * i > o.getX()
										+ o.getWidth()))
						|| this.playerY + this.playerHeight < o.getY()
						|| this.playerY + this.playerHeight >= o.getY()
								+ this.obstacleSprites[0].getFrameHeight()) {
					this.hitId = -1;
					this.stunned = false;
					return;
				}
				this.stunned = true;
				this.hitId = o.getId();
			}
		}
	}

	// While an object is hit, only that object is checked.
	private void checkObstacles() {
		// With hitId at -1 every visible object is checked; otherwise only the object with that
		// id.
		int i;
		for (int row = 0; row < this.lanes.length; row++) {
			for (i = 0; i < this.lanes[row].length; i++) {
				if (this.isVisible(this.lanes[row][i])) {
					if (this.lanes[row][i].getId() == this.hitId || this.hitId == -1) {
						this.checkCollision(this.lanes[row][i]);
					}
				}
			}
		}
	}

	private void updateBounce() {
		this.inputLocked = true;
		// Only play state 16 holds the bounce in place; each wheelStep lasts wheelDelay + 1 ticks.
		if (this.wheelTimer < this.wheelDelay) {
			if (this.getPlayState() != 16) {
				this.wheelTimer++;
			}
		} else if (this.getPlayState() != 16) {
			this.wheelStep++;
			this.wheelTimer = 0;
			// With no lives left the run ends partway through the bounce, after step 4.
			if (this.getLives() <= 0 && this.wheelStep > 4) {
				this.endRun();
				this.gameOver = true;
			}
			// After the last bounce frame, flagReset lets the next paint clear the hit.
			if (this.wheelStep > this.wheelFrames.length - 1) {
				this.wheelStep = 0;
				this.flagReset = true;
				this.inputLocked = false;
				this.kicking = false;
				this.blocked = false;
				this.idleState = true;
			}
		}
	}

	private void drawEffect(final Graphics g) {
		final int offsetX;
		// Once stopped, the bounce sprite is painted where it stands, so the last frame stays on
		// screen.
		setSpriteFlip(this.wheelSprite, this.direction);
		if (this.playerSprite.isFlipped()) {
			offsetX = -10;
		} else {
			offsetX = -15;
		}
		if (this.stopped) {
			this.wheelSprite.paint(g);
			return;
		}
		this.wheelSprite.setFrame(this.wheelFrames[this.wheelStep]);
		this.wheelSprite.setPosition(this.playerPos[0] + offsetX, this.playerY - GameFlowScreen.bottomOffset);
		this.wheelSprite.paint(g);
	}

	private void clearHitFlags() {
		// Clears only the first set flag in the order hitting, kicking, blocked, finishing,
		// stunned, once per flagReset.
		if (this.flagReset) {
			if (this.hitting) {
				this.hitting = false;
			} else if (this.kicking) {
				this.kicking = false;
			} else if (this.blocked) {
				this.blocked = false;
			} else if (this.finishing) {
				this.finishing = false;
			} else if (this.stunned) {
				this.stunned = false;
			}
			this.flagReset = false;
		}
	}

	private void drawAlert(final Graphics g) {
		setSpriteFlip(this.signSprite, this.direction);
		this.signSprite.setFrame(this.flashFrame);
		this.signSprite.setPosition(this.playerPos[0], this.playerY - GameFlowScreen.bottomOffset);
		this.signSprite.paint(g);
	}

	private void drawHurdle(final Graphics g, final Obstacle o) {
		// Draws a left end, count - 2 middle pieces and a right end; with 15 segments the right
		// end lands at baseX + 14 * width, and with 2 or fewer at baseX + width.
		final int count = o.getSegmentCount() - 2;
		final int segmentWidth = o.getSegmentWidth();
		final int baseX = o.getX();
		final int baseY = o.getY();
		int middleIndex = 0;

		// Left end.
		this.obstacleSprites[0].setFrame(0);
		this.obstacleSprites[0].setPosition(baseX, baseY - GameFlowScreen.bottomOffset);
		this.obstacleSprites[0].paint(g);
		// Middle segments.
		for (int n = 1; n <= count; n++) {
			this.obstacleSprites[0].setFrame(1);
			this.obstacleSprites[0].setPosition(baseX + segmentWidth * n, baseY - GameFlowScreen.bottomOffset);
			this.obstacleSprites[0].paint(g);
			middleIndex = n;
		}
		// Right end.
		this.obstacleSprites[0].setFrame(2);
		this.obstacleSprites[0].setPosition(baseX + segmentWidth * (middleIndex + 1), baseY - GameFlowScreen.bottomOffset);
		this.obstacleSprites[0].paint(g);
	}

	private void addProgress(final int amount, final int sign) {
		// Each layer moves by its base rate plus amount; with amount 5 and sign times direction 1,
		// E, D, C, A and B move by 9, 10, 8, 6 and 7.
		final int travel = sign * this.direction;
		this.layerOffsetE += (4 + amount) * travel;
		this.layerOffsetD += (5 + amount) * travel;
		this.layerOffsetC += (3 + amount) * travel;
		this.layerOffsetA += (1 + amount) * travel;
		this.layerOffsetB += (2 + amount) * travel;
	}

	private void drawBurst(final Graphics g) {
		setSpriteFlip(this.ballSprite, this.direction);
		// With no lives left the run ends when the burst reaches step 6.
		if (this.getLives() <= 0 && this.kickStep == 6) {
			this.endRun();
			this.gameOver = true;
		}
		// The burst sits 60 above the current lane's top, plus kickDropY.
		final int ballY = (this.laneBaseY - 60 + this.laneSpacing * this.currentLane() + this.kickDropY) - GameFlowScreen.bottomOffset;
		this.ballSprite.setFrame(this.kickFrames[this.kickStep]);
		if (this.direction == 1) {
			this.ballSprite.setPosition(this.playerPos[0] - this.kickOffsetA, ballY);
		} else if (this.direction == -1) {
			this.ballSprite.setPosition(this.playerPos[0] - this.kickOffsetB, ballY);
		}
		this.ballSprite.paint(g);
	}

	private void drawOverlay(final Graphics g) {
		// Dust trails the player only while running before the finish zone.
		if (!this.blocked && this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] < this.finishObject.getX()
				- this.finishMargin) {
			this.dustSprite.setPosition(
					this.playerPos[0] - this.dustSprite.getFrameWidth() / 4 + 7, this.playerY + this.playerSprite.getFrameWidth()
							+ this.dustOffset - GameFlowScreen.bottomOffset);
			this.dustSprite.paint(g);
		}
		// The branches pick one pose: burst, finish walk, stun alert, bounce, idle or running.
		if (this.blocked) {
			this.drawBurst(g);
		} else if (this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] >= this.finishObject.getX()
				- this.finishMargin) {
			this.dustSprite.setPosition(
					(this.playerPos[0] - this.dustSprite.getFrameWidth() / 4 + 7) + this.finishOffset,
					this.playerY + this.playerSprite.getFrameWidth() + this.dustOffset - GameFlowScreen.bottomOffset);
			this.dustSprite.paint(g);
			if (this.finished) {
				this.drawRunner(g);
			} else {
				this.drawRunning(g);
			}
		} else if (this.stunned) {
			this.drawAlert(g);
		} else if (this.hitting) {
			this.drawEffect(g);
		} else if (this.idleState) {
			this.drawIdle(g);
		} else {
			this.drawRunning(g);
		}
	}

	private void drawIdle(final Graphics g) {
		setSpriteFlip(this.wheelSprite, this.direction);
		// The idle pose is drawn 30 px left when flipped, 10 px left otherwise.
		final int adjustX = this.wheelSprite.isFlipped() ? -30 : -10;
		this.wheelSprite.setPosition(this.playerPos[0] + adjustX, this.playerY - GameFlowScreen.bottomOffset);
		this.wheelSprite.setFrame(0);
		this.wheelSprite.paint(g);
	}

	private void drawRunning(final Graphics g) {
		setSpriteFlip(this.playerSprite, this.direction);
		final int adjustX = this.playerSprite.isFlipped() ? -30 : 10;
		this.playerSprite.setPosition((this.playerPos[0] + adjustX) + this.finishOffset,
				this.playerY - GameFlowScreen.bottomOffset);
		this.playerSprite.setFrame(this.animFrame);
		this.playerSprite.paint(g);
		// Running frames cycle 0, 1, 2 once per paint.
		this.animFrame = (this.animFrame + 1) % 3;
	}

	private void setSpriteFlip(final AnimatedSprite sprite, final int dir) {
		// Direction 1 unflips the sprite, any other value flips it, and the current position is
		// set again afterwards.
		if (dir == 1) {
			sprite.setFlipped(false);
			sprite.setPosition(sprite.getX(), sprite.getY());
			return;
		}
		sprite.setFlipped(true);
		sprite.setPosition(sprite.getX(), sprite.getY());
	}

	private void drawLanes(final Graphics g) {
		// Objects are shifted during drawing, so scroll speed is tied to the paint rate.
		for (int row = 0; row < this.lanes.length; row++) {
			for (int i = 0; i < this.lanes[row].length; i++) {
				final Obstacle o = this.lanes[row][i];
				// Behind the start line only forward movement shifts objects, so the player cannot
				// scroll further back.
				if (!this.stopped && (!this.hasProgressed() || this.direction == 1)) {
					this.shiftObject(o);
				}
				this.drawObject(g, o);
			}
			// Drawing the player after its own lane puts it in front of the lanes above and behind
			// those below.
			if (this.currentLane() == row) {
				this.drawOverlay(g);
			}
		}
		// slide has been added to every object in this pass, so it is cleared to act once.
		this.clearHitFlags();
		this.slide = 0;
	}

	private void drawObject(final Graphics g, final Obstacle o) {
		final int x = o.getX();
		final int type = o.getType();
		final int y = o.getY();
		// Off-screen objects are still shifted above but not drawn.
		if (!this.isVisible(o)) {
			return;
		}
		if (type == 0) {
			this.drawHurdle(g, o);
			return;
		} else if (type == 3) {
			// The trees at the finish.
			for (int i = 0; i < 6; i++) {
				// Six trees step 5 px right and 8 px down, every other one 10 px further right:
				// tree 1 is at finish x + 15, finish y - 2.
				final int rowOffset = i % 2 == 0 ? 0 : 10;
				this.drawTree(g, this.finishObject.getX() + 5 * i + rowOffset,
						this.finishObject.getY() + 8 * i - 10);
			}
			return;
		}
		this.obstacleSprites[type].setPosition(x, y - GameFlowScreen.bottomOffset);
		this.obstacleSprites[type].paint(g);
	}

	private boolean isVisible(final Obstacle o) {
		// Only x is tested; an object is hidden when it lies wholly left of 0 or starts past the
		// canvas width.
		if (o.getType() == 0) {
			if (o.getX() + o.getWidth() < 0 || o.getX() > this.getCanvasWidth()) {
				return false;
			}
		} else if (o.getType() == 3) {
			if (o.getX() + this.treeSprite.getFrameWidth() < 0 || o.getX() > this.getCanvasWidth()) {
				return false;
			}
		} else if (o.getX() + this.obstacleSprites[o.getType()].getFrameWidth() < 0 || o.getX() > this.getCanvasWidth()) {
			return false;
		}
		return true;
	}

	// Moves the object's x position by the player's state.
	private void shiftObject(final Obstacle o) {
		// Play state 16 holds every object still.
		if (this.getPlayState() != 16) {
			int delta = o.getX();
			if (this.stunned) {
				// While stunned, objects move 9 px per paint along facing, 13 if a left or right
				// move is held.
				delta += (4 + this.knockback) * this.facing;
				if (this.pressType == 2 || this.pressType == 3) {
					delta += 4 * this.facing;
				}
			} else if (this.hitting) {
				if (this.wheelStep <= 0) {
					// The bounce push is applied only before the first bounce frame.
					delta += (4 + this.hitOffset) * -this.facing;
				}
			} else if (this.blocked) {
				final int stunAdjust = this.playerSprite.isFlipped() ? 10 : 0;
				// The kick push applies only for kickStep past 8.
				if (this.kickStep > 8) {
					delta += (this.obstacleSprites[1].getFrameWidth() + stunAdjust) * this.facing;
				}
			} else if (this.kicking && (this.pressType == 2 || this.pressType == 3)) {
				delta += 4 * this.facing;
			}
			// slide is added on top of the state's movement.
			o.setX(delta + this.slide);
		}
	}

	private void drawScene(final Graphics g) {
		// Layers are drawn back to front: grass, hills, bushes, shadows, lanes with the player,
		// the distance text, then the ground strips.
		this.drawBackground(g);
		this.drawTiledLayer(g, this.hillSprite, this.scrollOffsets[0] - this.layerOffsetB,
				this.getAvailableHeight() - this.skyHeight - this.hillSprite.getFrameHeight() + 10, 1);
		this.drawTiledLayer(g, this.bushSprite, this.scrollOffsets[0] - this.layerOffsetC,
				this.getAvailableHeight() - this.skyHeight - this.bushSprite.getFrameHeight() + 30, 2);
		this.drawScrollingLayer(g, 0, this.layerOffsetD,
				this.getAvailableHeight() - this.groundSprite.getFrameHeight() / 2 - this.shadowSprite.getFrameHeight(), this.shadowSprite);
		this.drawScrollingLayer(g, 0, this.layerOffsetD - this.groundSprite.getFrameWidth(),
				this.getAvailableHeight() - this.groundSprite.getFrameHeight() / 2 - this.shadowSprite.getFrameHeight() + 10, this.shadowSprite);
		this.drawLanes(g);
		// Drawn after the lanes and before the ground, so the ground covers it where they meet.
		GameFlowScreen.getTextPanel().drawNumber(g, this.distanceLeft + " m", this.scoreTextPos);
		this.drawScrollingLayer(g, 0, this.layerOffsetD, this.getAvailableHeight() - this.groundSprite.getFrameHeight(),
				this.groundSprite);
		this.drawScrollingLayer(g, 0, this.layerOffsetD - this.groundSprite.getFrameWidth(),
				this.getAvailableHeight() - this.groundSprite.getFrameHeight(), this.groundSprite);
		// Offsets wrap to 0 at a canvas width; C wraps inside drawTiledLayer, and B there too at a
		// tile width.
		if (Math.abs(this.layerOffsetE) >= this.getCanvasWidth()) {
			this.layerOffsetE = 0;
		}
		if (Math.abs(this.layerOffsetA) >= this.getCanvasWidth()) {
			this.layerOffsetA = 0;
		}
		if (Math.abs(this.layerOffsetB) >= this.getCanvasWidth()) {
			this.layerOffsetB = 0;
		}
		if (Math.abs(this.layerOffsetD) >= this.getCanvasWidth()) {
			this.layerOffsetD = 0;
		}
	}

	// The base background.
	private void drawBackground(final Graphics g) {
		// Tiles rows down from skyHeight and columns across the canvas, then a second copy one
		// canvas width away on the side the offset exposes.
		final int row = this.skyHeight / this.grassSprite.getFrameHeight() + 1;
		int k = this.getCanvasWidth() / this.grassSprite.getFrameWidth() + 1;
		int offset = 0;
		int l = 0;
		while (l < 2) {
			// A negative E puts the second copy to the left, otherwise to the right.
			if (-this.layerOffsetE > 0) {
				offset = -1;
			} else {
				offset = 1;
			}
			int i = 0;
			while (i < k) {
				for (int j = 0; j < row; j++) {
					this.grassSprite.setPosition(-this.layerOffsetE + this.getCanvasWidth() * offset * l + i * this.grassSprite.getFrameWidth(),
							this.skyHeight + j * this.grassSprite.getFrameHeight() + this.hudOffset);
					this.grassSprite.paint(g);
				}
				i++;
			}
			l++;
		}
	}

	private void drawScrollingLayer(final Graphics g, final int frame, final int offset, final int y, final AnimatedSprite sprite) {
		sprite.setFrame(Math.max(0, frame));
		for (int i = 0; i < 2; i++) {
			// Two copies of the strip, the second one canvas width to the left when the offset is
			// negative and to the right otherwise.
			if (-offset > 0) {
				sprite.setPosition(-offset - this.getCanvasWidth() * i, y);
			} else {
				sprite.setPosition(-offset + this.getCanvasWidth() * i, y);
			}
			sprite.paint(g);
		}
	}

	private void drawTiledLayer(final Graphics g, final AnimatedSprite sprite, final int startX, final int y,
			final int layer) {
		final int delta;
		if (layer == 0) {
			delta = this.layerOffsetA;
		} else if (layer == 1) {
			delta = this.layerOffsetB;
		} else {
			delta = this.layerOffsetC;
		}
		// Draws canvas width / tile width + 2 tiles from startX.
		for (int i = 0; i <= this.getCanvasWidth() / sprite.getFrameWidth() + 1; i++) {
			sprite.setPosition(startX + i * sprite.getFrameWidth(), y);
			// When the layer's offset is 0 or less, startX is at or right of 0, so the last tile
			// is moved to startX - width to fill the left edge.
			if (i == this.getCanvasWidth() / sprite.getFrameWidth() + 1 && delta <= 0) {
				sprite.setPosition(startX - sprite.getFrameWidth(), y);
			}
			sprite.paint(g);
		}
		// Once the shift reaches a whole tile the offset resets to 0, giving the same picture.
		if (Math.abs(startX) >= sprite.getFrameWidth()) {
			if (layer == 0) {
				this.layerOffsetA = 0;
			} else if (layer == 1) {
				this.layerOffsetB = 0;
			} else {
				this.layerOffsetC = 0;
			}
		}
	}

	private void endRun() {
		// Stops collision checks and object movement; does not itself end the game.
		this.kicking = false;
		this.stopped = true;
	}

	@Override
	protected final int getResult() {
		// Takes one life at the start of each hit or block, never going below 0.
		if ((this.hitting || this.blocked) && !this.stateLatch) {
			this.stateLatch = true;
			if (this.getLives() > 0) {
				this.setLives(this.getLives() - 1);
			}
		}
		// With no lives the result waits for gameOver, set when the bounce or burst ends the run;
		// with lives left, running out of time ends the run with -1.
		if (this.getLives() <= 0) {
			if (this.gameOver) {
				return -1;
			}
		} else if (this.getTimer().getRemaining() == 0L) {
			this.endRun();
			return -1;
		}
		// Reached only after the final pose ends; 0 means keep playing.
		if (this.completed) {
			return 1;
		}
		return 0;
	}

	private void setDirection(final int dir) {
		// Behind the start line a backward move is ignored.
		if (this.hasProgressed() && dir == -1) {
			return;
		}
		this.direction = dir;
		this.facing = -dir;
		this.layerOffsetE += 4 * dir;
		this.layerOffsetD += 5 * dir;
		this.layerOffsetC += 3 * dir;
		this.layerOffsetA += dir;
		this.layerOffsetB += 2 * dir;
	}

	private void moveVertical(final int delta) {
		// Moves 3 px per press, clamped to laneBounds.
		this.playerY = Math.min(this.laneBounds[1], Math.max(this.laneBounds[0], this.playerY + 3 * delta));
	}

	// Turns the pressed direction key into up, down, left or right by the current layout.
	private void chooseLane(final int lane) {
		// Records the slot for the panel highlight even when the move is then ignored.
		this.pressedLane = lane;
		if (this.playerPos[0] + this.bodyPoints[this.bodyIndex][1] >= this.finishObject.getX()
				- this.finishMargin) {
			return;
		}
		// The layout maps each slot to 0 up, 1 down, 2 back or 3 forward.
		switch (this.keySequence[lane]) {
		case 0:
			this.pressType = 0;
			if (this.sequencing) {
				return;
			}
			this.moveVertical(-1);
			return;
		case 1:
			this.pressType = 1;
			if (this.sequencing) {
				return;
			}
			this.moveVertical(1);
			return;
		case 2:
			// A back move is refused only while running forward and stunned; a forward move only
			// while running back and stunned.
			if (this.direction != 1 || !this.stunned) {
				this.kicking = true;
				this.setDirection(-1);
				this.pressType = 2;
				return;
			}
			return;
		case 3:
			if (this.direction != -1 || !this.stunned) {
				this.kicking = true;
				this.setDirection(1);
				this.pressType = 3;
				return;
			}
			return;
		default:
			return;
		}
	}

	@Override
	protected final void onInput(final boolean[] input) {
		// Input is taken only in play state 2 and while not locked.
		if (this.getPlayState() != 2) {
			return;
		}
		if (this.inputLocked) {
			return;
		}
		// Indices 12, 13, 14 and 15 pick panel slots 0, 1, 2 and 3; one slot per call, in the
		// order written.
		if (input[12]) {
			this.chooseLane(0);
			this.idleState = false;
		} else if (input[14]) {
			this.chooseLane(2);
			this.idleState = false;
		} else if (input[15]) {
			this.chooseLane(3);
			this.idleState = false;
		} else if (input[13]) {
			this.chooseLane(1);
			this.idleState = false;
		}
	}

	@Override
	protected final void onKeyReleased(final int keyCode, final long value) {
		// Releasing key code -1, -2, -3 or -4 returns to idle and stops kicking.
		if (this.getPlayState() == 2 || this.getPlayState() == 16) {
			if (this.inputLocked) {
				return;
			}
			if (keyCode == -1 || keyCode == -3 || keyCode == -4 || keyCode == -2) {
				this.idleState = true;
				this.kicking = false;
			}
		}
	}

	private void updateRhythm() {
		// Steps 0..2 each take 8 ticks plus one to advance; step 3 lasts rhythmWindow from
		// rhythmStart, then forcing tick and step lets the next call end the run.
		if (!this.rhythmActive) {
			return;
		}
		// At step 4 the run resets to step 0 and stops.
		if (this.rhythmTick >= this.rhythmTicks) {
			if (this.rhythmStep >= this.rhythmSteps) {
				this.rhythmStep = 0;
				this.rhythmStart = 0L;
				this.rhythmActive = false;
			} else {
				this.rhythmStep++;
			}
			// Entering step 3 starts its time window.
			if (this.rhythmStep >= this.rhythmSteps - 1) {
				this.rhythmStart = System.currentTimeMillis();
			}
			this.rhythmTick = 0;
		} else if (this.rhythmStep >= this.rhythmSteps - 1) {
			final long delta = System.currentTimeMillis() - this.rhythmStart;
			if (delta >= this.rhythmWindow) {
				this.rhythmTick = this.rhythmTicks;
				this.rhythmStep = this.rhythmSteps;
			}
		} else {
			this.rhythmTick++;
		}
	}

	private void drawRhythm(final Graphics g) {
		// Markers are drawn from markerStep up to the current step, capped at 1 from step 2 on to
		// match the two markerPos entries.
		if (!this.rhythmActive || this.finishing) {
			this.markerStep = 0;
			return;
		}
		final int offsetX;
		int i = this.rhythmStep >= this.rhythmSteps - 2 ? this.rhythmSteps - 3 : this.rhythmStep;
		if (this.playerSprite.isFlipped()) {
			offsetX = -20;
		} else {
			offsetX = 0;
		}
		for (int j = this.markerStep; j <= i; j++) {
			this.markerSprite.setFrame(j);
			this.markerSprite.setPosition(this.markerPos[j][0] + offsetX, this.markerPos[j][1]);
			this.markerSprite.paint(g);
		}
		// At step 2 the panel and banner appear, and marker 0 is no longer drawn.
		if (this.rhythmStep == this.rhythmSteps - 2) {
			this.panelSprite.setPosition(this.panelPos[0], this.panelPos[1]);
			this.panelSprite.paint(g);
			this.bannerSprite.setPosition((this.getCanvasWidth() - this.bannerSprite.getFrameWidth()) / 2, 38);
			this.bannerSprite.paint(g);
			this.markerStep = 1;
			return;
		} else if (this.rhythmStep > this.rhythmSteps - 2) {
			// From step 3 the layout is rerolled once, the keys are shown and no marker is drawn.
			if (!this.introDone) {
				this.randomizeKeySequence();
				this.introDone = true;
			}
			this.panelSprite.setPosition(this.panelPos[0], this.panelPos[1]);
			this.panelSprite.paint(g);
			this.bannerSprite.setPosition((this.getCanvasWidth() - this.bannerSprite.getFrameWidth()) / 2, 38);
			this.bannerSprite.paint(g);
			this.markerStep = this.rhythmSteps;
			this.drawButtons(g);
		}
	}

	private void drawStart(final Graphics g) {
		// Difficulty 0 shows the key panel while rhythmActive, which updateRhythm never clears for
		// it.
		if (!this.rhythmActive) {
			return;
		}
		this.panelSprite.setPosition(this.panelPos[0], this.panelPos[1]);
		this.panelSprite.paint(g);
		this.drawButtons(g);
	}

	// The direction key panel (a pressed key in its highlight frame).
	private void drawButtons(final Graphics g) {
		// Panel slots 0..3 sit top, bottom, left and right.
		final int[][] pos = {
				{26, 6},
				{26, 48},
				{5, 27},
				{47, 27}
		};
		for (int i = 0; i < pos.length; i++) {
			this.drawButton(this.panelPos[0] + pos[i][0], this.panelPos[1] + pos[i][1],
					this.keySequence[i] + (this.pressedLane == i ? 4 : 0), this.buttonSprite, g);
		}
		// Reset so a highlight lasts only until the next paint.
		this.pressedLane = -1;
	}

	private void drawButton(final int x, final int y, final int index, final AnimatedSprite sprite, final Graphics g) {
		sprite.setFrame(index);
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	// An object on a lane (type 0: hurdle, 1, 2: obstacles, 3: the finish).
	private static final class Obstacle {

		/**
		 * Position in screen pixels; x is shifted each paint by shiftObject, y is fixed by
		 * fillLanes from the lane and type.
		 */
		private int x = 0;
		private int y = 0;
		private int type;
		private int lane;
		private int id;
		private int segmentCount = 0;
		private int segmentWidth = 0;

		{
			// Stays -1 until setType; fillLanes always sets a type from the table.
			this.type = -1;
		}

		public final int getX() {
			return this.x;
		}

		public final int getY() {
			return this.y;
		}

		public final int getType() {
			return this.type;
		}

		public final int getLane() {
			return this.lane;
		}

		public final void setX(final int x) {
			this.x = x;
		}

		public final void setY(final int y) {
			this.y = y;
		}

		public final void setLane(final int lane) {
			this.lane = lane;
		}

		public final void setType(final int type) {
			this.type = type;
		}

		public final void setId(final int id) {
			this.id = id;
		}

		public final int getId() {
			return this.id;
		}

		public final void setSegmentCount(final int segmentCount) {
			this.segmentCount = segmentCount;
		}

		public final int getSegmentCount() {
			return this.segmentCount;
		}

		public final void setSegmentWidth(final int segmentWidth) {
			this.segmentWidth = segmentWidth;
		}

		public final int getSegmentWidth() {
			return this.segmentWidth;
		}

		// The hurdle's whole width.
		public final int getWidth() {
			// For example 15 segments of 10 px give 150.
			return this.segmentCount * this.segmentWidth;
		}
	}
}
