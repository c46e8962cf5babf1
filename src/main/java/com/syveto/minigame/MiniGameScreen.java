/*
 * Base for timed minigames: it runs a numeric play-state machine and draws the shared heads-up
 * display (lives, time bar, score) and message dialogs. Subclasses supply the game through onTick,
 * paintGame and getResult, and may override onReset. runTask loads texts and sprites and shows the
 * intro. advanceState then walks through the intro messages into play, and update polls getResult
 * in state 2 to move to a lost life, a win or a failure. The result message leads to showMenu,
 * which chooses the next game-flow step. Suspending, resuming and the soft keys pause into state
 * 16 and later return to the saved state.
 */
package com.syveto.minigame;

import com.solratix.Actor;
import com.solratix.util.GameScreen;
import com.solratix.util.GameTimer;
import com.solratix.util.StringRecord;
import com.solratix.util.TextResources;
import com.syveto.GameFlowScreen;
import com.al.syveto.util.AnimatedSprite;
import com.al.syveto.util.VibrationHelper;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MiniGameScreen
		extends Actor implements GameScreen {
	/**
	 * Created only by startTimer; games that never call it have no time bar.
	 */
	private GameTimer timer;
	private long duration = 0;
	private boolean timerStarted = false;
	/**
	 * -1 until runTask calls advanceState; every later change goes through setPlayState or a
	 * direct assignment in this class.
	 */
	private int playState = -1;
	/**
	 * State saved by onSuspend so that onRestore can go back to it after the pause in state 16.
	 */
	private int returnState;
	/**
	 * Start time of the timed states: 12, 5 and 14 (1 s) and 8 (3 s).
	 */
	private long stateTime;
	private AnimatedSprite messageBox;
	private String titleText = "";
	private String bodyText = "";
	private String successText = "";
	private String failText = "";
	protected int stage;
	public boolean bonus;
	private final int maxScore;
	/**
	 * Full score kept even above maxScore; only scoreText is capped.
	 */
	private int displayScore = 0;
	private String scoreText = "";
	private int peakLives;
	private int lives;
	private int variant = 1;
	private int roundCount;
	protected AnimatedSprite lifeIcon;
	/**
	 * Top-left point the lives count is drawn from.
	 */
	private final int[] lifeIconPos = new int[] { 
		0, 8 };
	protected AnimatedSprite scorePanel;
	public final int[] bannerPos = new int[] {
		126, 8 };
	protected AnimatedSprite scoreIcon;
	/**
	 * Icon drawn on the score panel.
	 */
	private final String scoreIconFile = GameFlowScreen.menuImage;
	protected AnimatedSprite progressBar, progressFill;
	protected AnimatedSprite resultSprite;
	private boolean keyLocked;
	private int progress;
	private VibrationHelper vibration;
	private AnimatedSprite messageSprite;
	private boolean showHud = true;
	/**
	 * Horizontal shift added to the time-bar background position in startTimer.
	 */
	public int offsetX = 7;
	/**
	 * Set by draw: true while a full-screen message dialog covers the HUD.
	 */
	public boolean dialogShown = true;
	
	public MiniGameScreen(String name, int variant, int stage,
			boolean bonus) {
		super(name);
		this.variant = variant;
		
		this.stage = stage;
		
		this.bonus = bonus;

		// largest score that is displayed: 99999
		int counter = 10;
		// Four multiplications turn 10 into 100000, and the minus one gives the five-digit cap.
		for (int digit = 0; digit < 4; digit++)
			counter *= 10;
		maxScore = counter - 1;
	}
	
	/**
	 * Reads bundle "g" plus the stage number. The title uses the current difficulty's IT key plus
	 * a suffix. Bonus games read the GAR/BAR texts and normal games GR/BR, which serve as the win
	 * and fail messages.
	 */
	private void loadStrings() {
		TextResources rec = this.getScene().getMidlet().getTextResources();
		
		try {
			rec.load("g"+stage);

			titleText = rec.lookup("IT"+GameFlowScreen.getDifficulty())+
						GameFlowScreen.introSuffix;

			bodyText = "";

			String suffix = "R";
			if (bonus) {
				suffix = "AR";
			}
			
			successText = rec.lookup("G"+suffix);
			failText = rec.lookup("B"+suffix);
			
		} catch (IOException ex) {
		} finally {
			rec.clear();
		}
		
	}
				
	protected void runTask() {
		// Replays and bonus games start from zero; otherwise the running game score carries over.
		setScore((GameFlowScreen.replayingStage || bonus)?
				0:((GameFlowScreen)this.getScene())
				.getGameScore());
		
		loadStrings();
		
		messageSprite = AnimatedSprite
				.load(GameFlowScreen.titlesImage, 
				1, 5);

		// Needs messageSprite and the strings loaded above, because it shows the title message at
		// once.
		advanceState(-1);

		resultSprite = AnimatedSprite
			.load("046.png", 1, 2);
		
		messageBox = AnimatedSprite
			.load("037.png", 1, 2);
		// Centres the box on the canvas, leaving GameFlowScreen.bottomOffset free at the bottom,
		// e.g. (176 - 100) / 2 = 38 across.
		messageBox.setPosition(
			(this.getCanvasWidth() - messageBox.getFrameWidth())/2,
			(this.getAvailableHeight() - GameFlowScreen.bottomOffset - 
				messageBox.getFrameHeight())/2);

		GameFlowScreen.getTextPanel().loadDigits();

		scorePanel = AnimatedSprite
			.load("0411.png");
		scorePanel.setPosition(this.getCanvasWidth() -
			scorePanel.getFrameWidth(), 0);
		
		scoreIcon = AnimatedSprite
			.load(scoreIconFile);
		
		// Centres the icon 25 px in from the right edge, 5 px below the top.
		scoreIcon.setPosition(this.getCanvasWidth()-
				25-
				scoreIcon.getFrameWidth()/2, 5);

		vibration = ((GameFlowScreen)this.getScene())
				.vibration;
	}
	
	/**
	 * Releases everything this screen loaded, plus the panel's digits, sounds and text. The null
	 * checks are there because the life icon and time bar exist only after setLives or startTimer.
	 */
	protected void onResume() {
        if (lifeIcon != null) {
            lifeIcon.dispose();
            lifeIcon = null;
        }

        if (scorePanel != null) {
        	scorePanel.dispose();
			scorePanel = null;
        }
		
		if (scoreIcon != null) {
			scoreIcon.dispose();
			scoreIcon = null;
		}

		if (progressBar != null) {
			progressBar.dispose();
			progressBar = null;
		}

		if (progressFill != null) {
			progressFill.dispose();
			progressFill = null;
		}

		if (resultSprite != null) {
			resultSprite.dispose();
			resultSprite = null;
		}
		
		if (messageBox != null) {
			messageBox.dispose();
			messageBox = null;
		}
		
		if (messageSprite != null) {
			messageSprite.dispose();
			messageSprite = null;
		}
		
		titleText = null;
		bodyText = null;
		timer = null;
		successText = failText = null;
		scoreText = null;

		GameFlowScreen.getTextPanel().releaseDigits();

		GameFlowScreen.getTextPanel().dispose();
		
		((GameFlowScreen)this.getScene()).stopSounds();
		((GameFlowScreen)this.getScene()).closeSounds();

		GameFlowScreen.getTextPanel().release();
		
		vibration = null;
		
		System.gc();
    }
	
	public void onRestore() {
		// While an intro or result message is up there is nothing to resume. State 8 restarts its
		// 3-second wait so the result is not skipped.
		if (playState == 0 || playState == 1 || 
				playState == 9 || playState == 15 || 
				playState == 8) {
			if (playState == 8)
				stateTime = System.currentTimeMillis();
			
			return;
		}

		// back from a pause by the phone: the pause dialog, as the left soft key opens it
		if (playState == 16) {
			onSoftKey(-6, GameFlowScreen.scoreAboutImage);
			return;
		}

		// Returns to the state saved by onSuspend; only play (state 2) restarts the timer and the
		// music.
		playState = returnState;
		
		((GameFlowScreen)this.getScene()).setSubtitles
				(GameFlowScreen.scoreAboutImage,
				null);

		if (playState == 2) {
			if (timer != null && timerStarted) {
				timer.resume();
			}

			((GameFlowScreen)this.getScene()).replayMusic();
		}
	}
	
	public void onSuspend() {
		// The message states have no running game to pause.
		if (playState == 0 || playState == 1 || 
				playState == 9 || playState == 15 || 
				playState == 8) {
			return;
		}
		
		// Keeps the first saved state when a second suspend arrives while already paused.
		if (playState != 16)
			returnState = playState;
		
		setPlayState(16);
		
		if (timer != null)
			timer.pause();
		
		((GameFlowScreen)this.getScene()).stopSounds();
	}
	
	/**
	 * Starts a new timer of ms milliseconds each call. ms must be nonzero, because paintProgress
	 * divides by it. The bar sprites load only once and take their position from scorePanel, so
	 * runTask must have run.
	 */
	public final void startTimer(long ms) {
		timerStarted = true;
		
		timer = GameTimer.create(ms);
		duration = ms;
		
		if (progressBar == null) {
			progressBar = AnimatedSprite
			.load("042.png");
			progressFill = AnimatedSprite
					.load("0412.png");
			progressFill.setPosition(this.getCanvasWidth() -
				scorePanel.getFrameWidth()-progressFill.getFrameWidth()+offsetX, 0);
			progressBar.setPosition(bannerPos[0]-progressBar.getFrameWidth(),
							bannerPos[1]+5);
		}
	}

	public final GameTimer getTimer() {
		return timer;
	}
	
	private void playResult()
			throws IllegalStateException {
		// Only play (2) or a win just entered (6) may show the result, and both come from
		// checkResult or setPlayState.
		if (playState != 2 && playState != 6)
			throw new IllegalStateException();
		
		if (getTimer() != null)
			getTimer().pause();
		
		int frame = 0;
		String text;
				
		// Any result other than 1 shows the fail text and frame.
		if (getResult() == 1) {
			text = successText;
			frame = GameFlowScreen.winTitleFrame;
			resultSprite.setFrame(0);
		} else {
			text = failText;
			frame = GameFlowScreen.loseTitleFrame;
			resultSprite.setFrame(1);
		}
				
		((GameFlowScreen)this.getScene()).setSubtitles(
						null, null);
		messageSprite.setFrame(frame);
		GameFlowScreen.getTextPanel().showMessage(messageSprite,
				GameFlowScreen.replaceLineMarkers(text));
		this.setPlayState(8);
	}

	public final int getPlayState() {
		return playState;
	}

	public final void setLives(int count) {
		// The peak is capped at 9, while lives itself is stored unchanged. The icon loads on the
		// first call.
		if (peakLives < count)
            peakLives = Math.min(9, count);
        
		lives = count;
		
		if (lifeIcon == null) {
			lifeIcon = AnimatedSprite
			.load("life.png");
			lifeIcon.setPosition(lifeIconPos[0], lifeIconPos[1]);
		}
	}
	
	public final int getLives() {
		return lives;
	}
	
	public final void addScore(int delta) {
		// A change that would make the score negative is ignored: from 5, adding -10 leaves 5.
		if (displayScore+delta >= 0)
			setScore(displayScore+delta);
	}
	
	public final void setScore(int score) {
		displayScore = score;
		
		// Displays at most 99999, e.g. 123456 shows as 99999.
		scoreText = String.valueOf(Math.min(maxScore, displayScore));
	}

	/**
	 * Polled each frame; in state 16 the game is frozen. States 7, 4 and 13 just tick. State 12
	 * goes back to play on the next frame, calling onReset unless the result is -1. States 5 and
	 * 14 return to play after 1 s, state 8 moves to 9 after 3 s, and state 17 ticks once and then
	 * plays.
	 */
	protected final void update() {
		if (playState == 16)
			return;
		
		if (playState == 7 || playState == 4 || 
				playState == 13) {
			onTick();
		} else if (playState == 12) {
			if (System.currentTimeMillis() - stateTime > 0) {
				if (getResult() == -1)
					setPlayState(2);
				else {
					setPlayState(2);
					onReset();
				}
			}
			
			onTick();
		} else if (playState == 5 || playState == 14) {
			if (System.currentTimeMillis() - stateTime > 1000) {
				setPlayState(2);
			}
			
			onTick();
		} else if (playState == 2) {
			checkResult();
		} else if (playState == 8) {
			// The test is now - stateTime > 3000, written the other way round.
			if (stateTime-System.currentTimeMillis()+3000 < 0) {
				setPlayState(9);
			}
		} else if (playState == 17) {
			onTick();
			setPlayState(2);
		}
	}
	
	protected abstract void onTick();
	
	/**
	 * Play goes on with 0. A result of -2 costs a life through state 12, 1 wins through state 6,
	 * and -1 shows the fail message straight away.
	 */
	private void checkResult() {
		if (getPlayState() == 2) {
			int result;
			if ((result = getResult()) == 0)
				onTick();
			else if (result == -2)
				setPlayState(12);
			else if (result == 1)
				setPlayState(6);
			else if (result == -1) {
				playResult();
			}
		}
	}
	
	/**
	 * Stores the state first, then runs that state's entry action. The order matters because
	 * playResult checks the new state 6. State 7 counts a round and continues as 3. State 8
	 * matches the timed branch first, so the last branch runs only for 0, 11, 1 and 9; there
	 * onSuspend returns at once for 0, 1 and 9.
	 */
	public final void setPlayState(int value) {
		playState = value;

		if (value == 2) {
			if (timerStarted)
				timer.start();
		} else if (value == 6) {
			playResult();
			((GameFlowScreen)this.getScene()).stopSounds();
		} else if (value == 7) {
			roundCount++;
			setPlayState(3);
			((GameFlowScreen)this.getScene()).stopSounds();
		} else if (value == 3 || value == 4
			|| value == 13 || value == 5 || value == 14
			|| value == 8)
			 {
			if (value == 5)
				((GameFlowScreen)this.getScene()).replayMusic();
			stateTime = System.currentTimeMillis();
		} else if (value == 12) {
			if (getTimer() != null) getTimer().pause();
			// Losing a life pauses the timer; state 2 starts it again.
			setLives(getLives()-1);
			
			stateTime = System.currentTimeMillis();
		} else if (value == 0 || value == 11 || value == 1
			|| value == 8 || value == 9) {
			((GameFlowScreen)this.getScene()).setSubtitles
					(null, null);

			this.onSuspend();
			
			((GameFlowScreen)this.getScene()).stopSounds();
		}
	}
	
	/**
	 * The game is always painted first. In the message states the dialog covers it and the HUD is
	 * skipped. Otherwise the HUD comes next, then the pause dialog (16) or the ready box (4 or 13
	 * frame 0, 5 frame 1), or the result sprite centred in state 8.
	 */
	protected final void draw(Graphics g) {
		paintGame(g);
		
		if (playState == 0 || playState == 1 || 
				playState == 11 || playState == 9 ||
				playState == 15) {
			GameFlowScreen.getTextPanel().paint(g, GameFlowScreen.palette[1]);
			dialogShown = true;
			return;
		}
		
		dialogShown = false;
		
		paintLives(g);
		if (showHud)
			paintProgress(g);

		paintScore(g);
		
		if (playState == 16) {
			GameFlowScreen.getTextPanel().paint(g, GameFlowScreen.palette[1]);
			return;
		}
		
		if (getPlayState() == 4 || getPlayState() == 13) {
			messageBox.setFrame(0);
			messageBox.paint(g);
		} else if (getPlayState() == 5) {
			messageBox.setFrame(1);
			messageBox.paint(g);
		} else if (getPlayState() == 8) {
			resultSprite.setPosition((this.getCanvasWidth()-
				resultSprite.getFrameWidth())/2, 
				(this.getAvailableHeight()-resultSprite.getFrameHeight())/2);

			resultSprite.paint(g);
		}
	}

	protected abstract void paintGame(Graphics g);
	
	private void paintLives(Graphics g) {
		// Nothing shows before setLives has run or once lives reaches 0.
		if (lifeIcon != null && lives > 0) {
			lifeIcon.setPosition(1, 2);
			lifeIcon.paint(g);
			// The count starts one pixel left of the icon's right edge, e.g. x = 15 for a 16-pixel
			// icon, at y = 8.
			GameFlowScreen.getTextPanel().drawNumber(g, "x"+String.valueOf(lives),
					new int[] { lifeIconPos[0]+lifeIcon.getFrameWidth()-2+1, lifeIconPos[1] });
		}
	}

	private void paintProgress(Graphics g) {
		if (timerStarted && progressBar != null) {
			// Remaining time as a percentage, e.g. 4000 of 10000 ms gives 40.
			int percent = (int)(getTimer().getRemaining()*100/duration);
			
			progressFill.paint(g);
			
			// the bar is shifted right as the remaining time shrinks and clipped to its frame
			int[] pos = new int[] { progressBar.getX()+75*(100-percent)/100, progressBar.getY() };
			
			g.setClip(pos[0], pos[1], 
				progressBar.getFrameWidth(), progressBar.getFrameHeight());
			progressBar.paint(g);
			
			// Restores the clip to the whole usable area for whatever is painted next.
			g.setClip(0, 0, this.getCanvasWidth(), this.getAvailableHeight());
		}
	}
	
	private void paintScore(Graphics g) {
		if (scorePanel != null) {
			scorePanel.paint(g);
			
			int[] dims = GameFlowScreen
					.getTextPanel().getDigitSize();
			// Centres the digits across the panel plus 5 px, and vertically below a 12-pixel band,
			// e.g. three 8-pixel digits on a 50-pixel panel give an offset of (50 - 24) / 2 + 5 =
			// 18.
			int[] p = new int[] { 
				scorePanel.getX()+
					(scorePanel.getFrameWidth()
						-dims[0]*scoreText.length())/2+
						5, 
				scorePanel.getY()+12+
					(scorePanel.getFrameHeight()-12-dims[1])/2 };
			
			GameFlowScreen.getTextPanel().drawNumber(g, scoreText, p);
			scoreIcon.paint(g);
		}
	}
	
	protected void onKeyPressed(int key, long time) {
		// In the message states, -5 advances past the message and -2 or -1 scroll it.
		if (playState == 0 || playState == 9 ||
				playState == 11 || playState == 1) {
			if (key == -5) {
				if (!keyLocked)	{
					advanceState(playState);
					
					return;
				}
			} else if (key == -2) {
				GameFlowScreen.getTextPanel().scrollStep(1);
			} else if (key == -1) {
				GameFlowScreen.getTextPanel().scrollStep(-1);
			}
			
			return;
		} else if (playState == 4) {
			setPlayState(5);
		} else if (playState == 13) {
			setPlayState(14);
		}
	}

	/**
	 * Chains the intro: state -1 shows the title, or skips on when it is empty. State 0 shows the
	 * body when there is one, which loadStrings always leaves empty. State 1 starts the round with
	 * the ready box (4) for variant 1, or state 3 otherwise. State 11 plays with music, and state
	 * 9 leaves through showMenu.
	 */
	private void advanceState(int state) {
		if (state == -1) {
			if (titleText.length() > 0) {
				playState = 0;
				
				messageSprite.setFrame(GameFlowScreen.introTitleFrame);
				GameFlowScreen.getTextPanel().showMessage(messageSprite,
								GameFlowScreen.replaceLineMarkers(titleText));
			} else
				advanceState(0);
		} else if (state == 0) {	
			if (bodyText.length() > 0) {
				playState = 1;

				messageSprite.setFrame(GameFlowScreen.bodyTitleFrame);
				GameFlowScreen.getTextPanel().showMessage(messageSprite,
								GameFlowScreen.replaceLineMarkers(titleText));
			} else
				advanceState(1);
        } else if (state == 1) {
            ((GameFlowScreen)this.getScene()).setSubtitles(
                GameFlowScreen.scoreAboutImage, null);
            setPlayState(variant == 1?4:3);
        } else if (state == 11) {
			((GameFlowScreen)this.getScene()).setSubtitles(null, null);
			setPlayState(2);
			
			((GameFlowScreen)this.getScene()).replayMusic();
		} else if (state == 9) {
            showMenu();
		}
	}

	protected final void onSoftKey(int key, String text) {
		if (key == -6) {
			// The soft-key labels tell apart the pause command, which opens the pause dialog, and
			// leaving from that dialog.
			if (GameFlowScreen.scoreAboutImage.equals(text)) {
                onSuspend();

				messageSprite.setFrame(GameFlowScreen.defaultDifficulty);
				GameFlowScreen.getTextPanel().showMessage(messageSprite, 
					GameFlowScreen.replaceLineMarkers(GameFlowScreen.pauseText)
					);
				
				((GameFlowScreen)this.getScene()).setSubtitles(
					GameFlowScreen.bonusImage, GameFlowScreen.resultImage);
			} else if (GameFlowScreen.bonusImage.equals(text)) {
				showMenu();
            }
		} else if (key == -7) {
            if (GameFlowScreen.resultImage.equals(text)) {
                // Setting 2 first lets onRestore pass its message-state and pause checks and go
                // back to the state saved by onSuspend.
                playState = 2;
                onRestore();
				((GameFlowScreen)this.getScene()).setSubtitles(
					GameFlowScreen.scoreAboutImage,
					null);
			}
        }
	}
	
	/**
	 * Verdict read by checkResult, playResult and showMenu: 0 still playing, 1 won, -1 failed, -2
	 * a life lost; checkResult ignores any other value.
	 */
	protected abstract int getResult();

	/**
	 * Bonus games go to the main menu and replays step back. Quitting from the pause dialog
	 * restarts the stage's flow entry, (stage - 1) * 3, e.g. 6 for stage 3. After a result, a win
	 * stores the score and saves the settings, while anything else also resets to the stage entry.
	 */
	protected final void showMenu() {
        if (bonus) {
            GameFlowScreen.difficultyOverridden = false;
            ((GameFlowScreen)getScene()).playFlow(StringRecord
                    .of("Main Menu"), this);
        } else if (GameFlowScreen.replayingStage) {
			((GameFlowScreen)this.getScene()).goBackFlow(this);
        } else if (playState == 16) {
			((GameFlowScreen)getScene())
					.setFlowIndex((stage == 1)?0:
					(stage - 1)*3);
			((GameFlowScreen)getScene()).advanceFlow(this);
		} else {
				if (getResult() == 1)
				{
					((GameFlowScreen)this.getScene()).setGameScore(displayScore);
                    ((GameFlowScreen)this.getScene()).saveSettings();
				} else if (getResult() == -1) {
					((GameFlowScreen)this.getScene()).setFlowIndex((stage == 1)?
							0:
							(stage - 1)*3);
				} else {
					((GameFlowScreen)this.getScene()).setFlowIndex((stage == 1)?0:
					(stage - 1)*3);
				}

				((GameFlowScreen)this.getScene()).advanceFlow(this);
			}
	}

	/**
	 * Called when play resumes after a lost life, unless the result is -1; this base class does
	 * nothing there.
	 */
	protected void onReset() {
		
	}
	
	public int getProgress() {
		return progress;
	}

	/**
	 * Stores the value and pauses briefly so a loading display can update.
	 */
	public final void setProgress(int progress) {
		this.progress = progress;
		
		GameFlowScreen.pauseBriefly();
	}

	/**
	 * Only when vibration is switched on; vibration is set in runTask.
	 */
	public final void vibrate(int duration) {
		if (GameFlowScreen.vibrationOn)
            vibration.vibrate(duration);
	}
}
