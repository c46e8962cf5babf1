package com.syveto.minigame.minigame1;

import com.syveto.GameFlowScreen;
import com.syveto.minigame.MiniGameScreen;
import com.al.syveto.util.AnimatedSprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class RopeGame extends MiniGameScreen {

	/**
	 * Seeded with the current time, so targets and countdowns differ per run.
	 */
	private Random random = new Random(System.currentTimeMillis());

	/**
	 * Index 0 plays on a hit, index 1 on a miss.
	 */
	private String[] soundFiles = new String[]{ "success.mid", "fail.mid" };

	/**
	 * Ticks to wait after the last rope is gone before reporting the win.
	 */
	private int endDelay;

	/**
	 * The scene's background sprite.
	 */
	private AnimatedSprite background;

	/**
	 * The cage sprite.
	 */
	private AnimatedSprite cage;

	/**
	 * The leash sprite.
	 */
	private AnimatedSprite leash;

	/**
	 * The wood sprite.
	 */
	private AnimatedSprite wood;

	/**
	 * The energy bar sprite.
	 */
	private AnimatedSprite energyBar;

	/**
	 * Shadow sprite.
	 */
	private AnimatedSprite shadow;

	/**
	 * The rope sprite.
	 */
	private AnimatedSprite rope;

	/**
	 * The monkey sprite.
	 */
	private AnimatedSprite monkey;

	/**
	 * First state of the monkey's hands.
	 */
	private AnimatedSprite handFrame1;

	/**
	 * Second state of the monkey's hands.
	 */
	private AnimatedSprite handFrame2;

	/**
	 * Monkey animation: <code>0</code> = idle, <code>1</code> = top rope hit,
	 * <code>2</code> = bottom rope hit.
	 */
	private int animState = 0;

	/**
	 * Which rope was hit last; decides the monkey's position and mirroring.
	 */
	private int ropeSide = -1;

	/**
	 * Tick counter of the top rope animation.
	 */
	private int topTick = 0;

	/**
	 * Tick counter of the bottom rope animation.
	 */
	private int bottomTick = 0;

	/**
	 * Current index into {@link #topFrames}.
	 */
	private int topFrame = 0;

	/**
	 * Current index into {@link #bottomFrames}.
	 */
	private int bottomFrame = 0;

	/**
	 * Monkey frames of the top rope animation.
	 */
	private int[] topFrames = new int[]{ 1, 2 };

	/**
	 * (3, 4, 5): Monkey frames of the bottom rope animation.
	 */
	private int[] bottomFrames = new int[]{ 3, 4, 5 };

	/**
	 * (x, y) pair of the monkey's position.
	 */
	private int[] monkeyPos = new int[]{ 54, 40 };

	/**
	 * (x, y) pair of the cage's position.
	 */
	private int[] cagePos = new int[]{ 8, -24 };

	/**
	 * Icon Y-axis margin; used for starting-level graphics.
	 */
	private int iconMargin = 30;

	/**
	 * Energy Y-axis margin.
	 */
	private int energyMargin = 40;

	/**
	 * Wood Y-axis margin; used for starting-level graphics.
	 */
	private int woodMargin = 60;

	/**
	 * Hand (x, y) positions, per animation frame.
	 */
	private final int[][][] handOffsets = new int[][][]{
			{ { 101, 115 }, { 49, 115 } },
			{ { 103, 110 }, { 48, 110 } }
	};

	/**
	 * (x, y) positions of the leashes: top-right, top-left, bottom-right, bottom-left.
	 */
	private final int[][] leashPoints = new int[][]{ { 104, 67 }, { 41, 67 }, { 92, 116 }, { 47, 115 } };

	/**
	 * (x, y) positions of the rope sprite shown where a rope is gone: top-right, top-left,
	 * bottom-right, bottom-left.
	 */
	private final int[][] ropeAnchors = new int[][]{ { 128, 67 }, { 43, 67 }, { 122, 116 }, { 45, 115 } };

	/**
	 * Shadow (x, y).
	 */
	private int[] shadowPos = new int[]{ 27, 180 };

	/**
	 * Level 1 icon.
	 */
	private AnimatedSprite icon;

	/**
	 * Sprite of the banana.
	 */
	private AnimatedSprite banana;

	/**
	 * Sprite of the compass-like circle.
	 */
	private AnimatedSprite circle;

	/**
	 * Current index into {@link #pathPoints} of the banana.
	 */
	private int pathIndex = 0;

	/**
	 * Score set when a level starts.
	 */
	private int startScore = 0;

	/**
	 * Number of seconds that have elapsed. Used in level 3.
	 */
	private int secondsElapsed;

	/**
	 * <code>1</code> while a countdown is running; also stops the banana. Used in level 3.
	 */
	private int pendingHit = 0;

	/**
	 * The rope whose countdown is running; <code>4</code> when there is none.
	 */
	private int selectedRope = 4;

	/**
	 * Durations of the three levels in milliseconds.
	 */
	private int[] levelDurations = new int[]{ 1000 * 30 /*30 seconds*/, 1000 * 60 /*1 minute*/,
			1000 * 40 /*40 seconds*/ };

	/**
	 * Tolerance in ms on each side of countdownTime when the fire key is released on level 3.
	 */
	private int hitWindow = 200;

	/**
	 * Initial count of each rope, per level.
	 */
	private int[] initialCounts = new int[]{ 7, 3, 1 };

	/**
	 * How long the fire key was held at the last release, in ms from holdStart.
	 */
	private long releaseTime = 0;

	/**
	 * Gap between energy "bars".
	 */
	private int barGap = 4;

	/**
	 * Padding between energy "bars".
	 */
	private int barPad = 1;

	/**
	 * Width and height of an energy "bar".
	 */
	private int[] barSize = new int[]{ 4, 7 };

	/**
	 * Automatic offset of the icon image.
	 */
	private int iconYOffset = 10;

	/**
	 * (x, y) of the compass-like circles.
	 */
	private int[] circlePos = new int[]{ 21, 33 };

	private int bannerOffset = 45;

	/**
	 * (x, y) positions of the countdown panel, respectively.
	 */
	private int[][] counterPos = new int[][]{ { 11, 81 }, { 154, 81 }, { 11, 185 }, { 154, 185 } };

	/**
	 * Path index ranges in which the banana can hit a rope: bottom-left, top-left,
	 * top-right, bottom-right.
	 */
	private int[][] ropeRanges = new int[][]{ { 6, 9 }, { 14, 16 }, { 25, 28 }, { 34, 36 } };

	/**
	 * Positions along the path of the banana.
	 */
	private int[][] pathPoints = new int[][]{
			{ 82, 145 }, { 72, 148 }, { 63, 145 }, { 53, 143 }, { 43, 139 }, { 33, 134 }, { 23, 127 }, { 20, 122 }, { 20, 117 },
			{ 18, 102 }, { 17, 94 }, { 18, 84 }, { 19, 74 }, { 21, 64 }, { 25, 54 }, { 31, 44 }, { 38, 42 }, { 42, 36 }, { 50, 32 },
			{ 58, 31 }, { 65, 29 }, { 72, 28 }, { 77, 30 }, { 94, 28 }, { 103, 31 }, { 111, 36 }, { 116, 41 }, { 123, 46 }, { 127, 54 },
			{ 129, 60 }, { 131, 67 }, { 133, 76 }, { 135, 86 }, { 137, 98 }, { 134, 105 }, { 131, 110 }, { 128, 116 }, { 126, 124 }, { 122, 128 },
			{ 119, 130 }, { 115, 133 }, { 108, 136 }, { 103, 138 }, { 96, 141 }, { 86, 143 }
	};

	/**
	 * Direction of movement of the banana.
	 * <code>1</code> = clock-wise.
	 * <code>0</code> = counter-clock-wise.
	 */
	private int direction = 1;

	/**
	 * Last recorded count of ropes.
	 */
	private int lastCount = 0;

	/**
	 * Remaining count of each rope, by index.
	 * <code>0</code> = top-left rope.
	 * <code>1</code> = top-right rope.
	 * <code>2</code> = bottom-left rope.
	 * <code>3</code> = bottom-right rope.
	 */
	private int[] ropeCounts = new int[4];

	/**
	 * The current level that we are on.
	 */
	private int level = 1;

	/**
	 * Number of path points by which the banana advances per tick.
	 */
	private int pathStep = level;

	/**
	 * Current value that will be returned in {@link #getProgress()}.
	 */
	private int loadProgress = 0;

	/**
	 * Delay between loading resources.
	 */
	private int loadDelay = 100;

	/**
	 * Energy bar value.
	 */
	private int energyMax = 160;

	/**
	 * Increase energy by how much every time the main timer ticks.
	 */
	private int energyGain = 5;

	/**
	 * Energy step.
	 */
	private int energyStep = 10;

	/**
	 * Colors of the energy bars in various states. Index 0: bar color while charging;
	 * 2: full bar color.
	 */
	private int[][] colors = new int[][]{
			{ 238, 134, 30 },
			{ 34, 151, 221 },
			{ 0, 255, 64 }
	};

	/**
	 * Ticks until the next rope is targeted; used on level 1.
	 */
	private int aimTimer = 20;

	/**
	 * Currently targeted rope, <code>4</code> for none; used on level 1.
	 */
	private int aimIndex = 0;

	/**
	 * Length of the current countdown in milliseconds, from 2000 to 5000; used in level 3.
	 */
	private int countdownTime = 0;

	/**
	 * The moment in time when the countdown started; used in level 3. Reset to
	 * <code>0</code> when the fire key is released.
	 */
	private long holdStart = 0;

	public RopeGame(final String name, final int stage,
	                final boolean replay) {
		super(name, 1, stage, replay);
	}

	@Override
	public final int getProgress() {
		return loadProgress;
	}

	public final void startLevel() {
		// Difficulty 0 to 2 maps to levels 1 to 3. levelDurations and initialCounts are read at
		// level - 1, so other values would go out of range.
		level = GameFlowScreen.getDifficulty() + 1;

		startScore = 0;
		setScore(startScore);
	}

	@Override
	protected final void runTask() {
		super.runTask();

		startLevel();
		endDelay = 20;

		try {
			pathStep = 1;

			/* Assign initial values for each level */
			for (int i = 0; i < ropeCounts.length; i++) {
				// Every rope starts with the same count: 7 on level 1, 3 on level 2, 1 on level 3.
				ropeCounts[i] = initialCounts[level - 1];
			}

			loadProgress = 10;
			Thread.sleep(loadDelay);

			rope = AnimatedSprite.load("rope.png");

			loadProgress = 20;
			Thread.sleep(loadDelay);

			monkey = AnimatedSprite.load("monkey.png", 3, 2);

			loadProgress = 40;
			Thread.sleep(loadDelay);

			loadProgress = 60;
			Thread.sleep(loadDelay);

			// Level 1 uses wood and icon; levels 2 and 3 use the banana, circle, energy bar and
			// shadow. paintGame and onResume follow the same split.
			if (level != 1) {
				banana = AnimatedSprite.load("banana.png");
				circle = AnimatedSprite.load("level1_circle.png", 1, 1);
				energyBar = AnimatedSprite.load("level1_energy.png");
				shadow = AnimatedSprite.load("level1_shadow.png", 1, 1);
			} else {
				wood = AnimatedSprite.load("wood.png");
				icon = AnimatedSprite.load("level1_icon_1.png", 3, 1);
			}

			loadProgress = 70;
			Thread.sleep(loadDelay);

			cage = AnimatedSprite.load("cage.png");

			loadProgress = 80;
			Thread.sleep(loadDelay);

			leash = AnimatedSprite.load("wait_leash.png", 2, 1);
			background = AnimatedSprite.load("level1_bg.jpg", 1, 1);

			handFrame1 = AnimatedSprite.load("hand_move01_feet.png", 2, 1);

			loadProgress = 90;
			Thread.sleep(loadDelay);

			handFrame2 = AnimatedSprite.load("hand_move02_feet.png", 2, 1);

			for (int i = 0; i < soundFiles.length; i++) {
				((GameFlowScreen) getScene()).loadSound(soundFiles[i]);
			}

			loadProgress = 100;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The player starts with full energy, so the first shot needs no wait.
		startTimer(levelDurations[level - 1]);

		/* Start with full energy */
		energy = energyMax;
	}

	/**
	 * Ranges from 0 to energyMax; a shot on levels 2 and 3 needs it exactly at energyMax.
	 */
	private int energy;

	protected final void drawEnergy(final Graphics g) {

        /* Draw the bar itself */
		energyBar.setPosition(getCanvasWidth() / 2 - energyBar.getFrameWidth() / 2,
				getAvailableHeight() - energyMargin);
		energyBar.paint(g);

        /* Draw the proper color */
		if (energy != energyMax) {
			g.setColor(colors[0][0],
					colors[0][1],
					colors[0][2]);
		} else {
			g.setColor(colors[2][0],
					colors[2][1],
					colors[2][2]);
		}

        /* Figure out how many energy sticks to draw based on the current energy amount */
		for (int i = 1; i <= energy / energyStep; i++) {
			// Bar i starts barGap * i + barPad * (i - 1) past the left edge of the bar image: bar
			// 1 at +4, bar 2 at +9, leaving 1 pixel between 4-pixel bars. Full energy gives 160 /
			// 10 = 16 bars.
			g.fillRect(getCanvasWidth() / 2 - energyBar.getFrameWidth() / 2 + barGap * i + ((i - 1) * barPad),
					getAvailableHeight() - energyMargin + barGap,
					barSize[0],
					barSize[1]
			);
		}
	}

	protected final void increaseEnergy() {
		energy += energyGain;

		if (energy >= energyMax) {
			// Clamped so the exact "energy == energyMax" checks for a full bar can match.
			energy = energyMax;
		}
	}

	protected final void onReset() {
		for (int i = 0; i < 4; i++) {
			ropeCounts[i] = initialCounts[level - 1];
		}

		startTimer(levelDurations[level - 1]);

		// The timer is resumed because getResult and scheduleCountdown pause it.
		getTimer().resume();
	}

	private int countRopes() {
		int remainingRopes = 0;

		for (int i = 0; i < ropeCounts.length; i++) {
			if (ropeCounts[i] != 0) {
				// Counts ropes that still have hits left, not the hits themselves; lastCount and
				// the score in getResult rely on this.
				remainingRopes++;
			}
		}

		return remainingRopes;
	}

	protected final void onTick() {
		if (getPlayState() == 2) {

			lastCount = countRopes();

			if (animState == 1) {
				advanceTop();
			} else {
				if (animState == 2) {
					advanceBottom();
				}
			}

			if (level == 3) {
				// Clearing holdStart in onKeyReleased lands here on the next tick. That ends the
				// countdown, lets the banana move again and resumes the level timer. While no
				// countdown runs, this branch repeats every tick.
				if (holdStart > 0 && (System.currentTimeMillis() - holdStart) < countdownTime) {
					if (System.currentTimeMillis() - holdStart > (secondsElapsed * 1000) /* Second */) {
						secondsElapsed++;
					}
				} else {
					animState = 0;
					pendingHit = 0;
					getTimer().resume();
				}
			}

			if (level == 1) {
				if (aimTimer == 20) {
					do {
						// Draws 0 to 4, where 4 means no target. A rope that is already gone is
						// drawn again, and since 4 is always accepted, the loop ends even when
						// every rope is gone.
						aimIndex = Math.abs(random.nextInt() % 5);
					} while (aimIndex != 4 && ropeCounts[aimIndex] == 0);

					aimTimer = 0;
				} else {
					aimTimer++;
				}
			}

			// The banana and the energy stop while a level 3 countdown runs, that is while
			// pendingHit is 1.
			if (level >= 2 && pendingHit == 0) {
				increaseEnergy();

				if (direction == 1 /* Clock-wise */) {
					// Wraps at the ends of the 45 path points: clockwise from index 44 goes to 0,
					// and counter-clockwise from 0 goes to 44.
					if ((pathIndex + pathStep) <= pathPoints.length - 1) {
						pathIndex += pathStep;
					} else {
						pathIndex = 0;
					}
				} else {
					if ((pathIndex - pathStep) >= 0) {
						pathIndex -= pathStep;
					} else {
						pathIndex = pathPoints.length - 1;
					}
				}
			}
		}
	}

	private void drawCage(final Graphics g) {
		cage.setPosition(cagePos[0], cagePos[1]);
		cage.paint(g);
	}

	private void drawShadow(final Graphics g) {
		shadow.setFlipped(false);
		shadow.setPosition(shadowPos[0],
				shadowPos[1]);
		shadow.paint(g);

		shadow.setFlipped(true);
		shadow.setPosition(shadowPos[0] + shadow.getFrameWidth(),
				shadowPos[1]);
		shadow.paint(g);
	}

	private void drawMonkey(final Graphics g) {
		if (animState == 0) {
			monkey.setFrame(0);
			monkey.setFlipped(false);
			monkey.setPosition(monkeyPos[0], monkeyPos[1]);
			monkey.paint(g);

            /* Draw top-left rope */
			if (ropeCounts[0] != 0) {
				drawLeash(g,
						false /* Don't Flip */,
						0 /* Top frame */,
						leashPoints[1][0], /* x */
						leashPoints[1][1] /* y */);
			}

            /* Draw top-right rope */
			if (ropeCounts[1] != 0) {
				drawLeash(g,
						true /* Flip */,
						0 /* Top frame */,
						leashPoints[0][0], /* x */
						leashPoints[0][1] /* y */);
			}

            /* Draw bottom-left rope */
			if (ropeCounts[2] != 0) {
				drawLeash(g,
						false /* Don't Flip */,
						1 /* Bottom frame */,
						leashPoints[3][0], /* x */
						leashPoints[3][1] /* y */);
			}

            /* Draw bottom-right rope */
			if (ropeCounts[3] != 0) {
				drawLeash(g,
						true /* Flip */,
						1 /* Bottom frame */,
						leashPoints[2][0], /* x */
						leashPoints[2][1] /* y */);
			}
		} else {
			drawMonkeyState(g,
					animState);
		}
	}

	private void advanceTop() {
		// Frames change every second tick, so the two top frames take 4 ticks. After that the
		// monkey returns to idle, except on level 3.
		if (topTick < 1) {
			topTick++;
		} else {
			topTick = 0;

			if (topFrame < topFrames.length - 1) {
				topFrame++;
			} else {
				topFrame = 0;

				/* Level 3 keeps animating until its countdown ends */
				if (level != 3) {
					animState = 0;
				}
			}
		}
	}

	private void advanceBottom() {
		// The three bottom frames take 6 ticks at two ticks per frame.
		if (bottomTick < 1) {
			bottomTick++;
		} else {
			bottomTick = 0;

			if (bottomFrame < bottomFrames.length - 1) {
				bottomFrame++;
			} else {
				bottomFrame = 0;

                /* Level 3 keeps animating until its countdown ends */
				if (level != 3) {
					animState = 0;
				}
			}
		}
	}

	private void drawMonkeyState(final Graphics g, final int state) {
		if (state == 1) {
			// handOffsets holds one entry per top frame, so it must grow together with topFrames.
			AnimatedSprite handFrame = topFrame == 0 ? handFrame1 : handFrame2;

            /* Draw monkey */
			if (ropeSide == 0 || ropeSide == 1) {
				// ropeSide 0 and 2 come from the right ropes and draw the monkey unflipped. 1 and
				// 3 come from the left ropes and draw it flipped and 35 pixels further left.
				if (ropeSide == 0) {
					monkey.setFlipped(false);
					monkey.setPosition(monkeyPos[0], monkeyPos[1]);
				} else {
					monkey.setFlipped(true);
					monkey.setPosition(monkeyPos[0] - 35, monkeyPos[1]);
				}

				monkey.setFrame(topFrames[topFrame]);
				monkey.paint(g);

                // Here only the top leash on the other side is drawn, plus a hand for each bottom
                // rope still left.
                if (monkey.isFlipped()) {
                    /* Draw bottom-left hand */
                    if (ropeCounts[2] != 0) {
                        handFrame.setFrame(1);
                        handFrame.setFlipped(true);
                        handFrame.setPosition(handOffsets[topFrame][1][0],
                                handOffsets[topFrame][1][1]);
                        handFrame.paint(g);
                    }

                    /* Draw bottom-right hand */
                    if (ropeCounts[3] != 0) {
                        handFrame.setFrame(0);
                        handFrame.setFlipped(true);
                        handFrame.setPosition(handOffsets[topFrame][0][0],
                                handOffsets[topFrame][0][1]);
                        handFrame.paint(g);
                    }

					/* Draw top-right rope */
					if (ropeCounts[1] != 0) {
						drawLeash(g,
								monkey.isFlipped(), // Flip
								0, // Top frame
								leashPoints[0][0], // x
								leashPoints[0][1] // y
						);
					}
                } else {
                    /* Draw bottom-left hand */
                    if (ropeCounts[2] != 0) {
						handFrame.setFrame(0);
						handFrame.setFlipped(false);
						handFrame.setPosition(handOffsets[topFrame][1][0],
								handOffsets[topFrame][1][1]);
						handFrame.paint(g);
					}

                    /* Draw bottom-right hand */
                    if (ropeCounts[3] != 0) {
                        handFrame.setFrame(1);
						handFrame.setFlipped(false);
						handFrame.setPosition(handOffsets[topFrame][0][0],
								handOffsets[topFrame][0][1]);
						handFrame.paint(g);
					}

					/* Draw top-left rope */
					if (ropeCounts[0] != 0) {
						drawLeash(g,
								monkey.isFlipped(), // Flip
								0, // Top frame
								leashPoints[1][0], // x
								leashPoints[1][1] // y
						);
					}
				}
			}
        } else if (state == 2 && (ropeSide == 2 || ropeSide == 3)) {
            /* Monkey after a bottom rope was hit */
            if (ropeSide == 2) {
                monkey.setFlipped(false);
                monkey.setPosition(monkeyPos[0], monkeyPos[1]);
            } else {
                monkey.setFlipped(true);
                monkey.setPosition(monkeyPos[0] - 35, monkeyPos[1]);
            }

            monkey.setFrame(bottomFrames[bottomFrame]);
            monkey.paint(g);

            drawRopes(g, monkey.isFlipped());
		}
	}

	private void drawRopes(final Graphics g, final boolean flip) {
		if (flip) {
            /* Draw top-right rope */
			if (ropeCounts[1] != 0) {
				drawLeash(g,
						true /* Flip */,
						0 /* Top frame */,
						leashPoints[0][0] /* x */,
						leashPoints[0][1] /* y */);
			}

			/* Draw top-left rope */
			if (ropeCounts[0] != 0) {
				drawLeash(g,
						false /* Don't Flip */,
						0 /* Top frame */,
						leashPoints[1][0],
						leashPoints[1][1]);
			}

            /* Draw bottom-right rope */
			if (ropeCounts[3] != 0) {
				drawLeash(g,
						true /* Flip */,
						1 /* Bottom frame */,
						leashPoints[2][0] /* x */,
						leashPoints[2][1] /* y */);
			}
		} else {
            /* Draw top-left rope */
			if (ropeCounts[0] != 0) {
				drawLeash(g,
						false /* Don't Flip */,
						0 /* Top frame */,
						leashPoints[1][0] /* x */,
						leashPoints[1][1] /* y */);
			}

            /* Draw top-right rope */
			if (ropeCounts[1] != 0) {
				drawLeash(g,
						true /* Flip */,
						0 /* Top frame */,
						leashPoints[0][0],
						leashPoints[0][1]);
			}

            /* Draw bottom-left rope */
			if (ropeCounts[2] != 0) {
				drawLeash(g,
						false /* Don't Flip */,
						1 /* Bottom frame */,
						leashPoints[3][0] /* x */,
						leashPoints[3][1] /* y */);
			}
		}
	}

	private void drawLeash(final Graphics g,
	                       final boolean flip,
	                       final int frame,
	                       final int x,
	                       final int y) {
		leash.setFlipped(flip);
		leash.setFrame(frame);
		leash.setPosition(x, y);
		leash.paint(g);
	}

	protected final void paintGame(final Graphics g) {
		/* Draw the background, mirrored on its right half */
		background.setFlipped(false);
		background.setPosition(0, 0);
		background.paint(g);

		background.setFlipped(true);
		background.setPosition(background.getFrameWidth(), 0);
		background.paint(g);

        /* Draw the shadow or the wood, depending on the current level */
		if (level >= 2) {
			drawShadow(g);
		} else {
			wood.setPosition((getCanvasWidth() - wood.getFrameWidth()) / 2,
					getAvailableHeight() - woodMargin);
			wood.paint(g);
		}

		drawCage(g);

        /* Draw the energy bar, the circles and the banana */
		if (level >= 2) {
			drawEnergy(g);

			circle.setFlipped(false);
			circle.setPosition(circlePos[0], circlePos[1]);
			circle.paint(g);

			circle.setFlipped(true);
			circle.setPosition(circlePos[0] + circle.getFrameWidth(), circlePos[1]);
			circle.paint(g);

			banana.setPosition(pathPoints[pathIndex][0], pathPoints[pathIndex][1]);
			banana.paint(g);
		}

        /* Draw monkey and his ropes */
		drawMonkey(g);

        /* Draw the rope sprite where a rope is gone */
		if (ropeCounts[0] == 0) {
			// ropeAnchors and leashPoints list right before left. Rope 0 (top-left) therefore uses
			// entry 1, rope 1 entry 0, rope 2 entry 3 and rope 3 entry 2.
			drawSpriteAt(g, rope, ropeAnchors[1][0], ropeAnchors[1][1]);
		}

		if (ropeCounts[1] == 0) {
			drawSpriteAt(g, rope, ropeAnchors[0][0], ropeAnchors[0][1]);
		}

		if (ropeCounts[2] == 0) {
			drawSpriteAt(g, rope, ropeAnchors[3][0], ropeAnchors[3][1]);
		}

		if (ropeCounts[3] == 0) {
			drawSpriteAt(g, rope, ropeAnchors[2][0], ropeAnchors[2][1]);
		}

        if (level == 1) {
			drawIcon(g);
		}

        if (pendingHit == 1) {
			drawCountdown(g);
		}
	}

	protected final void drawIcon(final Graphics g) {
		// Frame 2 is drawn first as the base, then the frame for the targeted rope on top. With no
		// target (4), frame 2 is drawn twice.
		icon.setFrame(2);
		icon.setPosition(getCanvasWidth() / 2 - icon.getFrameWidth() / 2,
				getAvailableHeight() - iconMargin - iconYOffset);
		icon.paint(g);

        /* Show the targeted rope; level 1 */
		switch (aimIndex) {
			case 0 /* top-left */:
				icon.setFlipped(true);
				icon.setFrame(0);
				break;
			case 1 /* top-right */:
				icon.setFlipped(false);
				icon.setFrame(0);
				break;
			case 2 /* bottom-left */:
				icon.setFlipped(false);
				icon.setFrame(1);
				break;
			case 3 /* bottom-right */:
				icon.setFlipped(true);
				icon.setFrame(1);
				break;
			default:
				icon.setFrame(2);
				break;
		}

		icon.setPosition(getCanvasWidth() / 2 - icon.getFrameWidth() / 2,
				getAvailableHeight() - iconMargin - iconYOffset);
		icon.paint(g);
	}

	/**
	 * Draws the specified {@link AnimatedSprite} at the specified (x, y) coordinate.
	 *
	 * @param g      The {@link Graphics} to use for drawing.
	 * @param sprite The {@link AnimatedSprite} to draw.
	 * @param x      The x-position to draw the sprite at.
	 * @param y      The y-position to draw the sprite at.
	 */
	protected final void drawSpriteAt(final Graphics g, final AnimatedSprite sprite, final int x, final int y) {
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	@Override
	protected final void onKeyReleased(final int key, final long time) {
		if (getPlayState() == 2) {
			if (level == 3) {
				if (key == -5) {
					releaseTime = System.currentTimeMillis() - holdStart;
					holdStart = 0;
				}

				// A hit counts only if the key was held within hitWindow of the countdown, with
				// both bounds excluded. For a 3000 ms countdown the hold must last 2801 to 3199
				// ms, and only then does the selected rope lose one.
				if (selectedRope < 4 && (countdownTime + hitWindow) > releaseTime && releaseTime > (countdownTime - hitWindow)) {
					vibrate(500);
					ropeCounts[selectedRope]--;

                /* Needed for re-doing the release operation */
					selectedRope = 4;
				}
			}
		}
	}

	private void scheduleCountdown() {
		if (pendingHit == 1) {
			getTimer().pause();
			// The random part is 0 to 3, so the countdown lasts 2000, 3000, 4000 or 5000 ms. The
			// level timer stays paused until onTick sees the countdown end.
			countdownTime = (Math.abs(random.nextInt() % 4) /* An amount from 0 - 3 */ + 2 /* From 2 seconds to 5 seconds */) * 1000;
			secondsElapsed = 0;
		}
	}

	protected final void drawCountdown(final Graphics g) {
		/* Draw timer */
		if (selectedRope < 4) {
			// counterPos is indexed by the rope index of ropeCounts, not in the order of
			// ropeRanges.
			GameFlowScreen.getTextRenderer().drawString(g,
					String.valueOf(countdownTime / 1000 - (secondsElapsed - 1)),
					counterPos[selectedRope][0],
					counterPos[selectedRope][1],
					Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void toggleDirection() {
		if (direction == 1) {
			direction = 0;
		} else {
			direction = 1;
		}
	}

	protected final void onInput(final boolean[] keys) {
		if (getPlayState() == 2 && keys[16] && level == 3) {
			if (energy == energyMax) {
				// ropeRanges and ropeCounts use different orders: range 0 guards rope 2, range 1
				// rope 0, range 2 rope 1 and range 3 rope 3. The bounds are inclusive path
				// indices.
				if (pathIndex >= ropeRanges[0][0] && pathIndex <= ropeRanges[0][1] /* Bottom-left branch */) {
					if (ropeCounts[2] > 0) {
						ropeSide = 3;
						animState = 2;
						toggleDirection();

						if (pendingHit == 0) {
							((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

							pendingHit = 1;
							selectedRope = 2;

							// scheduleCountdown acts only because pendingHit was set to 1 just
							// before, so these two steps must keep their order.
							scheduleCountdown();

							holdStart = System.currentTimeMillis();
						}
					}
				} else {
					if (pathIndex >= ropeRanges[1][0] && pathIndex <= ropeRanges[1][1] /* Top-left branch */) {
						if (ropeCounts[0] > 0) {
							ropeSide = 1;
							animState = 1;
							toggleDirection();

							if (pendingHit == 0) {
								((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

								pendingHit = 1;
								selectedRope = 0;

								scheduleCountdown();

								holdStart = System.currentTimeMillis();
							}
						}
					} else {
						if (pathIndex >= ropeRanges[2][0] && pathIndex <= ropeRanges[2][1] /* Top-right branch */) {
							if (ropeCounts[1] > 0) {
								ropeSide = 0;
								animState = 1;
								toggleDirection();

								if (pendingHit == 0) {
									((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

									pendingHit = 1;
									selectedRope = 1;

									scheduleCountdown();

									holdStart = System.currentTimeMillis();
								}
							}
						} else {
							if (pathIndex >= ropeRanges[3][0] && pathIndex <= ropeRanges[3][1] /* Bottom-right branch */) {
								if (ropeCounts[3] > 0) {
									ropeSide = 2;
									animState = 2;

									if (pendingHit == 0) {
										((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

										toggleDirection();

										pendingHit = 1;
										selectedRope = 3;

										scheduleCountdown();

										holdStart = System.currentTimeMillis();
									}
								}
							} else {
								((GameFlowScreen) getScene()).playSound(soundFiles[1], 1);
							}
						}
					}
				}
			} else {
				if (pendingHit == 0) {
					((GameFlowScreen) getScene()).playSound(soundFiles[1], 1);
				}
			}

			// Every fire press on level 3 drains the energy, hit or miss. A refill from empty
			// takes 160 / 5 = 32 ticks.
			energy = 0;
		}
	}

	/*
	 * Summoned only when a key was pressed.
	 */
	protected final void onKeyPressed(final int key, final long time) {
		if (getPlayState() == 2) {
			if (key == -5 && level == 2) {
				if (energy == energyMax) {
					// Same range-to-rope mapping as in onInput: range 0 is rope 2, range 1 rope 0,
					// range 2 rope 1, range 3 rope 3.
					if (pathIndex >= ropeRanges[0][0] && pathIndex <= ropeRanges[0][1] /* Bottom-left branch */) {
						if (ropeCounts[2] > 0) {
							((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

							vibrate(500);
							ropeSide = 3;
							animState = 2;
							ropeCounts[2]--;
							toggleDirection();
						}
					} else {
						if (pathIndex >= ropeRanges[1][0] && pathIndex <= ropeRanges[1][1] /* Top-left branch */) {
							if (ropeCounts[0] > 0) {
								((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

								vibrate(500);
								ropeSide = 1;
								animState = 1;
								ropeCounts[0]--;
								toggleDirection();
							}
						} else {
							if (pathIndex >= ropeRanges[2][0] && pathIndex <= ropeRanges[2][1] /* Top-right branch */) {
								if (ropeCounts[1] > 0) {
									((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

									vibrate(500);
									ropeSide = 0;
									animState = 1;
									ropeCounts[1]--;
									toggleDirection();
								}
							} else {
								if (pathIndex >= ropeRanges[3][0] && pathIndex <= ropeRanges[3][1] /* Bottom-right branch */) {
									if (ropeCounts[3] > 0) {
										((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

										vibrate(500);
										ropeSide = 2;
										animState = 2;
										ropeCounts[3]--;
										toggleDirection();
									}
								} else {
									((GameFlowScreen) getScene()).playSound(soundFiles[1], 1);
								}
							}
						}
					}
				} else {
					((GameFlowScreen) getScene()).playSound(soundFiles[1], 1);
				}

				// As on level 3, any press drains the energy, so the next shot waits 32 ticks.
				energy = 0;
			}

            /* Level 1: hit the targeted rope with its number key */
			if (level == 1) {
				// The keypad corners match the ropes: 1 top-left, 3 top-right, 7 bottom-left, 9
				// bottom-right. Any other key, or the key of a rope that is not targeted, plays
				// the fail sound.
				if (key == GameCanvas.KEY_NUM1 && aimIndex == 0) {
					if (ropeCounts[0] > 0) {
						((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

						vibrate(200);
						ropeSide = 1;
						animState = 1;
						ropeCounts[0]--;
					}
				} else if (key == GameCanvas.KEY_NUM3 && aimIndex == 1) {
					if (ropeCounts[1] > 0) {
						((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

						vibrate(200);
						ropeSide = 0;
						animState = 1;
						ropeCounts[1]--;
					}
				} else if (key == GameCanvas.KEY_NUM7 && aimIndex == 2) {
					if (ropeCounts[2] > 0) {
						((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

						vibrate(200);
						ropeSide = 3;
						animState = 2;
						ropeCounts[2]--;
					}
				} else if (key == GameCanvas.KEY_NUM9 && aimIndex == 3) {
					if (ropeCounts[3] > 0) {
						((GameFlowScreen) getScene()).playSound(soundFiles[0], 1);

						vibrate(200);
						ropeSide = 2;
						animState = 2;
						ropeCounts[3]--;
					}
				} else {
					((GameFlowScreen) getScene()).playSound(soundFiles[1], 1);
				}
			}
		}

		// The base class sees every key after the level handling above.
		super.onKeyPressed(key, time);
	}

	protected final int getResult() {
		final int remainingRopes = countRopes();

		if (lastCount != remainingRopes) {
			// Each rope whose count reached zero since lastCount was recorded is worth 250. Going
			// from 3 ropes left to 1 adds 500.
			addScore(250 * (lastCount - remainingRopes));
			lastCount = remainingRopes;
		}

		// With every rope gone, the result stays 0 for endDelay more calls (20 from runTask)
		// before the win is reported, so the last animation can play.
		if ((ropeCounts[0] + ropeCounts[1] + ropeCounts[2] + ropeCounts[3]) <= 0) {
			if (endDelay > 0) {
				endDelay--;
				return 0;
			} else {
				getTimer().pause();
				return 1;
			}
		}

		// Results are 1 for a win, -1 for time out with no lives left and -2 for time out with
		// lives left. The timer is paused only for 1 and -1.
		if (getTimer().getRemaining() == 0) {
			if (getLives() == 0) {
				getTimer().pause();
				return -1;
			} else {
				return -2;
			}
		}

		return 0;
	}

	protected final void onResume() {
		super.onResume();

		// Frees what runTask loaded, using the same level split. The sprite fields stay null until
		// runTask loads them again.
		background.dispose();
		background = null;
		cage.dispose();
		cage = null;
		leash.dispose();
		leash = null;

		rope.dispose();
		rope = null;
		monkey.dispose();
		monkey = null;
		handFrame1.dispose();
		handFrame1 = null;
		handFrame2.dispose();
		handFrame2 = null;

		if (level == 1) {
			icon.dispose();
			icon = null;
			wood.dispose();
			wood = null;
		} else {
			banana.dispose();
			banana = null;
			circle.dispose();
			circle = null;
			energyBar.dispose();
			energyBar = null;
			shadow.dispose();
			shadow = null;
		}

		((GameFlowScreen) getScene()).closeSounds();

		System.gc();
	}
}
