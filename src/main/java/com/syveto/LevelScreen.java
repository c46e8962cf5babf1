/*
 * Runs one of two loading screens, chosen by the first integer in its record: kind 1 shows a
 * level's background image, a mirrored sprite pair and that level's text, while kind 0 is a splash
 * with three images, an arrow and a blinking logo. runTask loads the assets and records progress
 * through setProgress; for kind 1 it calls onRestore, which sets a flag that update consumes to
 * push the text into the shared text panel once. Key handling then advances the flow, and onResume
 * frees what runTask loaded.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.util.GameScreen;
import com.solratix.util.StringRecord;
import com.solratix.util.TextResources;
import com.al.syveto.util.AnimatedSprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends Actor implements GameScreen {

	// 1: stage screen, 0: splash screen
	private final int kind;
	private int progress;

	private AnimatedSprite[] sprites;
	private boolean inputEnabled = true;
	
	private int level;
	private String levelText;
	/**
	 * Text area passed to showText; runTask adds the bottom sprite's y to index 1.
	 */
	private int[] bounds = new int[] {15, 12, 155, 40};
	private final int[] origin = new int[] {0, 0};
	/**
	 * Keeps key -5 from advancing the flow more than once.
	 */
	private boolean exitRequested = false;
	
	/**
	 * Parallel with introY: each splash image and its y position, centred horizontally.
	 */
	private final String[] introImages = new String[] {"000.png", "005.jpg", "003.png"};
	private final int[] introY = new int[] {15, 0, 180};
	private AnimatedSprite logo = null;
	private long startTime;
	private StringRecord nextScreen;
	private boolean textReady;
	
	private boolean billingStarted = false;

	public LevelScreen(StringRecord record, StringRecord nextScreen) {
		super(record.getName() + System.currentTimeMillis());
		
		// The record must hold the kind followed by the level number.
		this.kind = record.readInt();
		this.level = record.readInt();
		this.nextScreen = nextScreen;
	}//LevelScreen

	protected final void runTask() {
		
		if (kind == 1) {
			sprites = new AnimatedSprite[2];
			setProgress(10);
			sprites[0] = AnimatedSprite.load("026.png", 1, 1);
			sprites[0].setPosition(getCanvasWidth() / 2 - sprites[0].getFrameWidth(), getAvailableHeight() - sprites[0].getFrameHeight());
			setProgress(40);
			// The level picks the background file, e.g. level 3 gives "0" + 22 + ".jpg", i.e.
			// "022.jpg".
			sprites[1] = AnimatedSprite.load("0" + (20 + level - 1) + ".jpg");
			sprites[1].setPosition(origin[0], origin[1]);
			setProgress(70);
			bounds[1] += sprites[0].getY();
			TextResources resources = this.getScene().getMidlet().getTextResources();
			try {
		        resources.load("in");
				// Level text key, e.g. "I3"; on an IOException levelText stays unset and onRestore
				// is skipped.
				levelText = resources.lookup("I" + level);
				onRestore();
			} catch (IOException e) {
				//ignore
			} finally {
				resources.clear();
			}//try
			setProgress(99);
	
			((GameFlowScreen) getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, GameFlowScreen.stageImage);
		} else if (kind == 0) {
			sprites = new AnimatedSprite[introImages.length];
			setProgress(25);
			for(int i = 0; i < sprites.length; i++) {
				sprites[i] = AnimatedSprite.load(introImages[i], 1, 1);
				sprites[i].setPosition((getCanvasWidth() - sprites[i].getFrameWidth()) / 2, introY[i]);
			}//for
			sprites[0].setPosition((getCanvasWidth() - sprites[0].getFrameWidth()) / 2, introY[0]);
			setProgress(50);
			logo = AnimatedSprite.load("004.png");
			logo.setPosition((getCanvasWidth() - logo.getFrameWidth()) / 2, (getAvailableHeight() - logo.getFrameHeight()) / 2);
			setProgress(100);
			startTime = System.currentTimeMillis();
			((GameFlowScreen) getScene()).setSubtitles(null, null);
			GameFlowScreen.getTextPanel().loadArrow();
		}//if/else
	}//runTask
	
	public final void onRestore() {
		if (kind == 1) {
			textReady = true;
		}//if
	}//onRestore

	protected final void onKeyPressed(int key, long time) {
		if (kind == 1) {
			if (inputEnabled) {
				switch(key) {
					case -1:
						GameFlowScreen.getTextPanel().scroll(-1);
						break;
					case -2:
						GameFlowScreen.getTextPanel().scroll(1);
						break;
					case -5:
						if (!exitRequested) {
							((GameFlowScreen) getScene()).advanceFlow(this);
							exitRequested = true;
						}//if
						break;
					default:
						break;
				}//switch
			} else {
				// While input is disabled, a key press only re-enables it.
				inputEnabled = true;
			}//if/else
		} else if (kind == 0) {
			// Only the first key press on the splash counts: it goes to nextScreen when already
			// purchased and to the billing screen otherwise.
			if (!billingStarted) {
				billingStarted = true;
				if (BillingScreen.isPurchased()) {
					((GameFlowScreen) getScene()).playFlow(nextScreen, this);
				} else {
					((GameFlowScreen) getScene()).playFlow(StringRecord.of("Billing"), this);
				}//if/else
			}//if
		}//if/else
	}//onKeyPressed

	protected final void onSoftKey(int keyCode, String label) {
		if (kind == 1) {
			if (keyCode == -6) {
				if (GameFlowScreen.scoreAboutImage.equals(label)) {
					((GameFlowScreen) this.getScene()).setOverlay(this);
				}//if
			} else if (keyCode == -7) {
				if (GameFlowScreen.stageImage.equals(label)) {
					// Reuses the -5 key path, so the same once-only guard applies.
					this.onKeyPressed(-5, 0L);
				}//if
			}//if/else
		}//if
	}//onSoftKey
	
	public final void onResume() {
		AnimatedSprite.disposeAll(sprites);
		sprites = null;
		// Each kind releases what its branch of runTask set up: the text panel for kind 1, the
		// logo and arrow for kind 0.
		if (kind == 1) {
			GameFlowScreen.getTextPanel().release();
		} else if (kind == 0) {
			logo.dispose();
			logo = null;
			GameFlowScreen.getTextPanel().releaseArrow();
		}//if/else
		nextScreen = null;
		System.gc();
	}//onResume

	protected final void update() {
		// The flag makes the text go to the panel once per onRestore, on the next tick after it is
		// set.
		if (textReady) {
			GameFlowScreen.getTextPanel().showText(bounds, GameFlowScreen.replaceLineMarkers(levelText));
			textReady = false;
		}//if
	}//update

	protected final void draw(Graphics g) {
		if (kind == 1) {
			sprites[1].paint(g);
			if (this.inputEnabled) {
				// The one bottom sprite is drawn twice: flipped with its right edge at the centre,
				// then unflipped one frame width further right; with a 176-pixel canvas and a
				// 40-pixel frame the copies start at x 48 and 88.
				sprites[0].setFlipped(true);
				sprites[0].setPosition(getCanvasWidth() / 2 - sprites[0].getFrameWidth(), getAvailableHeight() - sprites[0].getFrameHeight());
				sprites[0].paint(g);
				sprites[0].setFlipped(false);
				sprites[0].setPosition(sprites[0].getX() + sprites[0].getFrameWidth(), getAvailableHeight() - sprites[0].getFrameHeight());
				sprites[0].paint(g);
				GameFlowScreen.getTextPanel().paintLines(g, GameFlowScreen.palette[1]);
			}//if
		} else if (kind == 0) {
			AnimatedSprite.setColor(g, GameFlowScreen.backgroundColor);
			g.fillRect(0, 0, getCanvasWidth(), getAvailableHeight());
			// Images 1 and 2 are painted in order with the arrow drawn just before image 2, and
			// image 0 last so it lies over both.
			for(int i = 1; i < sprites.length; i++) {
				if (i == 2) {
					GameFlowScreen.getTextPanel().drawArrow(g, getCanvasWidth(), 0);
				}//if
				sprites[i].paint(g);
			}//for
			sprites[0].paint(g);
			// the logo blinks every half second
			if ((((System.currentTimeMillis() - startTime) / 500) % 2) == 0) {
				logo.paint(g);
			}//if
		}//if/else
	}//draw

	/**
	 * Returns the current loading progress value.
	 * @return the value last set by {@link #setProgress(int)}
	 */
	public final int getProgress() {
		return progress;
	}//getProgress

	/**
	 * Sets the loading progress value.
	 * @param progress - the value to set
	 */
	public final void setProgress(int progress) {
		// Every progress step in runTask therefore also waits in pauseBriefly.
		this.progress = progress;
		GameFlowScreen.pauseBriefly();
	}//setProgress
	
}//LevelScreen
