/*
 * Drives the main menu as a state machine in menuState: 10 is the scrolling item list, 9 a
 * new-game confirmation message, 8 a three-entry difficulty chooser, 2 the sound and vibration
 * options, and 7 a mini-game list followed by a difficulty list. Key and soft-key handlers switch
 * states and call into the flow screen; update moves slideOffset so the lists for states 8 and 2
 * slide in from the right and back out, and exiting blocks input until a slide ends. draw reads
 * state, offset and cursors each frame, so runTask must load the sprites first, and onResume
 * disposes them.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.util.StringRecord;
import com.al.syveto.util.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Actor {

	private AnimatedSprite[] backgrounds = new AnimatedSprite[2];
	private final String[] backgroundFiles = new String[] {"005.jpg", "000.png"};
	/**
	 * Index 1 is the y of the second background sprite, 20 minus half of bottomOffset.
	 */
	private final int[] offsets = new int[] {0, 20 - GameFlowScreen.bottomOffset / 2, 0};
	private AnimatedSprite scrollArrow;
	private AnimatedSprite selectBox;
	private AnimatedSprite optionIcon;
	public static int frameCount = 16;
	
	private byte menuState = 10;
	/**
	 * Chooses the list drawn beside the main list while it slides back: 1 uses optionFrames, any
	 * other value slotFrames.
	 */
	private byte menuKind = -1;
	/**
	 * Rows of parallel arrays picked by menuIndex: itemIcons gives each item's optionIcon frame
	 * and itemActions the case run by key -5; row 1 adds a leading action 1.
	 */
	private int[][] itemIcons = new int[][] {{0, 28, 14, 8, 6, 12}, {10, 0, 28, 14, 8, 6, 12}};
	private int[][] itemActions = new int[][] {{0, 3, 2, 4, 5, 6}, {1, 0, 3, 2, 4, 5, 6}};
	private int itemCount = itemActions[0].length;
	/**
	 * cursorIndex is the selected item's index in the row, cursorStep its position 0..2 among the
	 * three visible entries, and subCursor the cursor in the slid-in list.
	 */
	private int cursorIndex;
	private int cursorStep;
	private int subCursor;
	private int menuIndex = 0;
	/**
	 * Indices of the first and last of the three visible items.
	 */
	private int[] visibleRange = new int[2];
	private int listY;
	private boolean fromStart;
	private int slideOffset = 0;
	private int optionX = 2;
	private int optionY = 26;
	/**
	 * Icon frames of the sound and vibration entries: 2 or 4 for sound on or off, 24 or 26 for
	 * vibration; drawList adds 1 for the selected entry, so each state owns a frame pair.
	 */
	private int[] optionFrames = new int[] {optionX, optionY};
	private boolean sliding = false;
	private boolean exiting = false;
	private int[] slotFrames = new int[] {16, 18, 20};

	private StringRecord[] miniGames = new StringRecord[GameFlowScreen.stageIds.length];
	private String[] miniGameLabels = new String[miniGames.length];
	private int selectedGame = -1;

	public MainMenuScreen(String name, boolean fromStart) {
		super(name);
		
		this.fromStart = fromStart;
		// A menu not entered from the start uses row 1 with its extra leading item.
		menuIndex = fromStart? 0 : 1;
		// without a purchase the menu gets an extra billing item
		if (!BillingScreen.isPurchased()) {
			this.itemIcons = new int[][] {{0, 28, 14, 8, 6, 30, 12}, {10, 0, 28, 14, 8, 6, 30, 12}};
			this.itemActions = new int[][] {{0, 3, 2, 4, 5, 11, 6}, {1, 0, 3, 2, 4, 5, 11, 6}};
		}//if
		// Computed after the rows may be replaced, so the count is 6 or 7 when purchased and 7 or
		// 8 otherwise.
		itemCount = itemActions[menuIndex].length;
	}//MainMenuScreen

	public final void runTask() {
		for(int i = 0; i < backgrounds.length; i++) {
			backgrounds[i] = AnimatedSprite.load(backgroundFiles[i]);
		}//for
		backgrounds[1].setPosition((getCanvasWidth() - backgrounds[1].getFrameWidth()) / 2, offsets[1]);
		scrollArrow = AnimatedSprite.load("007.png", 1, 2);
		scrollArrow.setPosition((getCanvasWidth() - scrollArrow.getFrameWidth()) / 2, 0);
		selectBox = AnimatedSprite.load("008.png", 1, 2);
		optionIcon = AnimatedSprite.load("009.png", 2, frameCount);
		GameFlowScreen.getTextPanel().loadArrow();

		for(int i = 0; i < miniGames.length; i++) {
			byte[][] arguments = new byte[2][];
			arguments[0] = String.valueOf(GameFlowScreen.stageIds[i]).getBytes();
			arguments[1] = StringRecord.encodeBoolean(true);
			miniGames[i] = new StringRecord(2, "MiniGame", StringRecord.join(arguments), null);
			// Stage ids are 1-based indexes into stageTexts, e.g. id 3 uses stageTexts[2].
			miniGameLabels[i] = GameFlowScreen.gameTitle + " " + GameFlowScreen.stageIds[i] + ": " + GameFlowScreen.stageTexts[GameFlowScreen.stageIds[i] - 1];
		}//for

		visibleRange[0] = 0;
		visibleRange[1] = 2;
		// Centres a block of two arrows, three boxes and four 5-pixel gaps in the space below the
		// second background; e.g. height 200, top 60, arrow 10 and box 30 give a 130-pixel block,
		// 10 spare pixels and listY 65.
		listY = offsets[1] + backgrounds[1].getFrameHeight() + (getAvailableHeight() - offsets[1] - backgrounds[1].getFrameHeight() - (scrollArrow.getFrameHeight() * 2 + 3 * selectBox.getFrameHeight() + 20)) / 2;
		optionFrames[0] = GameFlowScreen.soundOn? optionX : optionX + 2;
		optionFrames[1] = GameFlowScreen.vibrationOn? 24 : 26;
	}//runTask
	
	public final void onKeyPressed(int key, long time) {
		if (exiting) {
			return;
		}//if
		
		if (menuState == 10) {
			switch(key) {
				case -1:
					// Moving back lowers both cursors, and the window only follows once cursorStep
					// hits 0; e.g. index 4, step 2, window 2..4 goes to 3 and 1 with the window
					// kept, then 2 and 0, then 1 and 0 with window 1..3.
					cursorIndex = Math.max(0, cursorIndex - 1);
					cursorStep = Math.max(0, cursorStep - 1);
					if (cursorStep == 0) {
						visibleRange[0] = cursorIndex;
						visibleRange[1] = cursorIndex + 3 - 1;
					}//if
					break;
				case -2:
					// Moving forward mirrors this, the window following once cursorStep reaches 2,
					// and the cursor stops at the last item.
					cursorIndex = Math.min(itemCount - 1, cursorIndex + 1);
					cursorStep = Math.min(3 - 1, cursorStep + 1);
					if (cursorStep == 3 - 1) {
						visibleRange[0] = cursorIndex - 3 + 1;
						visibleRange[1] = cursorIndex;
					}//if
					break;
				case -5:
					switch(itemActions[menuIndex][cursorIndex]) {
						case 0:
							menuState = 10;
							subCursor = 0;
							// Outside a fresh start a new game first asks for confirmation in
							// state 9; from the start it slides straight into the difficulty
							// chooser.
							if (!fromStart) {
								menuState = 9;
								optionIcon.setFrame(0);
								GameFlowScreen.getTextPanel().showMessage(optionIcon, GameFlowScreen.replaceLineMarkers(GameFlowScreen.newGameText));
								((GameFlowScreen) getScene()).setSubtitles(GameFlowScreen.bonusImage, GameFlowScreen.resultImage);
							} else {
								menuState = 8;
								((GameFlowScreen) getScene()).setSubtitles(null, GameFlowScreen.introImage);
								sliding = true;
								menuKind = 0;
								exiting = true;
							}//if/else
							break;
						case 1:
							// With an overlay active the overlay is cleared and this actor reset
							// instead of advancing the flow.
							if (((GameFlowScreen) getScene()).hasOverlay()) {
								((GameFlowScreen) getScene()).clearOverlay();
								((GameFlowScreen) getScene()).resetActorNamed(this.getName());
							} else {
								((GameFlowScreen) getScene()).advanceFlow(this);
							}//if/else
							break;
						case 2:
							menuState = 2;
							sliding = true;
							menuKind = 1;
							subCursor = 0;
							exiting = true;
							((GameFlowScreen) getScene()).setSubtitles(null, GameFlowScreen.introImage);
							break;
						case 3:
							// No break: action 3 also clears pendingIndex and then runs the shared
							// code of actions 4 and 5.
							StageScreen.pendingIndex = -1;
							
						case 4:
						case 5:
							// The action number becomes the state, and ScoreAbout receives it
							// minus 3, so actions 3, 4 and 5 pass 0, 1 and 2; under an overlay the
							// flow index is first stepped back by one.
							menuState = (byte) itemActions[menuIndex][cursorIndex];
							if (((GameFlowScreen) getScene()).hasOverlay()) {
								((GameFlowScreen) getScene()).setFlowIndex(((GameFlowScreen) getScene()).getFlowIndex() - 1);
							}//if
							((GameFlowScreen) getScene()).playFlow(new StringRecord(2, "ScoreAbout", String.valueOf(menuState - 3).getBytes(), null), this);
							break;
						case 6:
							((SyveToMIDlet) getScene().getMidlet()).exitApp();
							break;
						case 7:
							menuState = 7;
							AnimatedSprite s = AnimatedSprite.load(GameFlowScreen.titlesImage, 1, 5);
							s.setFrame(GameFlowScreen.gamesTitleFrame);
							GameFlowScreen.getTextPanel().showList(s, miniGameLabels);
							((GameFlowScreen) getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, null);
							break;
						case 11:
							((GameFlowScreen) getScene()).playFlow(StringRecord.of("Billing"), this);
							break;
						default:
							break;
					}//switch
					break;
				default:
					break;
			}//switch
		} else if (menuState == 8) {
			switch(key) {
				case -1:
					subCursor = Math.max(0, subCursor - 1);
					break;
				case -2:
					subCursor = Math.min(3 - 1, subCursor + 1);
					break;
				// Confirming stores subCursor as the difficulty, saves the settings and moves the
				// flow on.
				case -5:
					((GameFlowScreen) this.getScene()).setDifficulty(subCursor, true);
					((GameFlowScreen) this.getScene()).saveSettings();
					((GameFlowScreen) this.getScene()).finishFlowStep(this);
					((GameFlowScreen) getScene()).advanceFlow(this);
					break;
				default:
					break;
			}//switch
		} else if (menuState == 2) {
			// Key -1 selects the sound entry and -2 the vibration entry; -5 toggles the selected
			// setting and its icon at once, but it is saved only through soft key -7.
			switch(key) {
				case -1:
					subCursor = 0;
					break;
				case -2:
					subCursor = 1;
					break;
				case -5:
					if (subCursor == 0) {
						GameFlowScreen.soundOn = !GameFlowScreen.soundOn;
						optionFrames[0] = GameFlowScreen.soundOn? optionX : optionX + 2;
					} else {
						GameFlowScreen.vibrationOn = !GameFlowScreen.vibrationOn;
						optionFrames[1] = GameFlowScreen.vibrationOn? 24 : 26;
					}//if/else
					break;
				default:
					break;
			}//switch
		} else if (menuState == 7) {
			if (key == -1) {
				GameFlowScreen.getTextPanel().moveSelection(-1);
			} else if (key == -2) {
				GameFlowScreen.getTextPanel().moveSelection(1);
			} else if (key == -5) {
				// the first selection picks the game, the second one its difficulty
				if (selectedGame == -1) {
					selectedGame = GameFlowScreen.getTextPanel().getSelectedIndex();
					GameFlowScreen.getTextPanel().setItems(GameFlowScreen.difficultyNames);
				} else {
					// As in actions 3 to 5, an overlay steps the flow index back by one before the
					// game plays.
					if (((GameFlowScreen) getScene()).hasOverlay()) {
						((GameFlowScreen) getScene()).setFlowIndex(((GameFlowScreen) getScene()).getFlowIndex() - 1);
					}//if
					((GameFlowScreen) this.getScene()).setDifficulty(GameFlowScreen.getTextPanel().getSelectedIndex(), false);
					((GameFlowScreen) getScene()).playFlow(miniGames[selectedGame], this);
					GameFlowScreen.getTextPanel().clearItems();
				}//if/else
			}//if
		}//if/else
	}//onKeyPressed

	protected final void onSoftKey(int keyCode, String label) {
		if (exiting) {
			return;
		}//if
		if (keyCode == -6) {
			if (menuState == 7) {
				// Soft key -6 cancels the mini-game list back to the item list, or in state 9
				// confirms the new game: row 0 is used from then on, the flow index goes to 0 and
				// the difficulty chooser slides in.
				GameFlowScreen.getTextPanel().clearItems();
				selectedGame = -1;
				menuState = 10;
				((GameFlowScreen) getScene()).setSubtitles(null, null);
			} else if (menuState == 9) {
				menuState = 8;
				((GameFlowScreen) getScene()).setSubtitles(null, GameFlowScreen.introImage);
				menuIndex = 0;
				itemCount = itemActions[menuIndex].length;
				fromStart = true;
				sliding = true;
				menuKind = 0;
				((GameFlowScreen) getScene()).setCurrentFlowIndex(0);
				((GameFlowScreen) getScene()).finishFlowStep(this);
			}//if
		} else if (keyCode == -7) {
			if (menuState == 2 || menuState == 8) {
				// Leaving options persists both toggles; leaving the fresh-start chooser returns
				// the cursor to the first item. exiting stays set until update has slid the list
				// back.
				if (menuState == 2) {
					((GameFlowScreen) this.getScene()).setSound(GameFlowScreen.soundOn? 1 : 0);
					((GameFlowScreen) this.getScene()).setVibration(GameFlowScreen.vibrationOn? 1 : 0);
					((GameFlowScreen) this.getScene()).saveSettings();
				}//if
				if (fromStart && menuState == 8) {
					cursorStep = 0;
					cursorIndex = 0;
				}//if
				menuState = 10;
				((GameFlowScreen) getScene()).setSubtitles(null, null);
				exiting = true;
			} else if (menuState == 9) {
				menuState = 10;
				((GameFlowScreen) getScene()).setSubtitles(null, null);
			}//if/else
		}//if/else
	}//onSoftKey

	/**
	 * Slides the menu list in or out by 20 pixels per update.
	 */
	protected final void update() {
		if (menuState == 10) {
			// Back in state 10 the offset climbs to 0, e.g. from -176 it takes nine ticks with the
			// last step clamped; only then are sliding and exiting cleared.
			if (slideOffset < 0) {
				slideOffset += 20;
				if (slideOffset >= 0) {
					slideOffset = 0;
					sliding = false;
					exiting = false;
				}//if
			}//if
		} else if (menuState == 8 || menuState == 2) {
			// In states 8 and 2 it falls to minus the canvas width; sliding stays set so the
			// outgoing list is still drawn when state 10 slides back.
			if (slideOffset > -this.getCanvasWidth()) {
				slideOffset -= 20;
				if (slideOffset <= -this.getCanvasWidth()) {
					slideOffset = -this.getCanvasWidth();
					exiting = false;
				}//if
			}//if
		}//if/else
	}//update

	public final void onResume() {
		AnimatedSprite.disposeAll(backgrounds);
		backgrounds = null;
		scrollArrow.dispose();
		scrollArrow = null;
		selectBox.dispose();
		selectBox = null;
		optionIcon.dispose();
		optionIcon = null;
		if (miniGames != null) {
			for(int i = 0; i < miniGames.length; i++) {
				miniGames[i] = null;
			}//for
			miniGames = null;
		}//if
		if (miniGameLabels != null) {
			for(int i = 0; i < miniGameLabels.length; i++) {
				miniGameLabels[i] = null;
			}//for
			miniGameLabels = null;
		}//if
		GameFlowScreen.getTextPanel().release();
		GameFlowScreen.getTextPanel().releaseArrow();
		System.gc();
	}//onResume

	private void drawBackground(Graphics g) {
		backgrounds[0].setPosition(0, 0);
		backgrounds[0].paint(g);
		GameFlowScreen.getTextPanel().drawArrow(g, this.getCanvasWidth(), 0);
		backgrounds[1].paint(g);
		if (menuState != 2 && menuState != 8) {
			// Arrows show only in the list states: the top one when items lie before the window,
			// the bottom one when items lie after it, placed below the three boxes.
			if (visibleRange[0] > 0) {
				scrollArrow.setFrame(0);
				scrollArrow.setPosition(scrollArrow.getX(), listY);
				scrollArrow.paint(g);
			}//if
			if (visibleRange[1] < itemCount - 1) {
				scrollArrow.setFrame(1);
				scrollArrow.setPosition(scrollArrow.getX(), listY + scrollArrow.getFrameHeight() + (selectBox.getFrameHeight() + 5) * 3 + 5);
				scrollArrow.paint(g);
			}//if
		}//if
	}//drawBackground

	/**
	 * Draws up to three list entries, the selected one shifted by 3 pixels.
	 */
	private void drawList(Graphics g, int x, int selected, int first, int[] items) {
		for(int i = 0; i < Math.min(3, items.length); i++) {
			int offset = 0;
			if (i == selected) {
				offset = 3;
				selectBox.setFrame(1);
			} else {
				selectBox.setFrame(0);
			}//if/else
			
			// The selected entry uses the next frame, since offset / 3 is 1 only when selected;
			// e.g. sound on shows frame 2, or 3 when selected.
			optionIcon.setFrame(items[first + i] + offset / 3);
			
			// Rows are 5 pixels apart below the top arrow, centred and shifted by x; the selected
			// box moves 3 pixels up and left.
			selectBox.setPosition(x + (getCanvasWidth() - selectBox.getFrameWidth()) / 2 - offset, listY + scrollArrow.getFrameHeight() + 5 + (selectBox.getFrameHeight() + 5) * i - offset);
			selectBox.paint(g);
			optionIcon.setPosition(x + (getCanvasWidth() - optionIcon.getFrameWidth()) / 2 - offset, selectBox.getY() + (selectBox.getFrameHeight() - optionIcon.getFrameHeight()) / 2);
			optionIcon.paint(g);
		}//for
	}//drawList

	protected final void draw(Graphics g) {
		if (menuState == 7) {
			GameFlowScreen.getTextPanel().paintSelection(g, GameFlowScreen.palette[1]);
		} else {
			drawBackground(g);
			if (menuState == 10) {
				// While sliding back, the other list is drawn one canvas width to the right of the
				// item list, e.g. at x 76 when slideOffset is -100 on a 176-pixel canvas.
				if (sliding && slideOffset < 0) {
					drawList(g, slideOffset + this.getCanvasWidth(), subCursor, 0, menuKind == 1? optionFrames : slotFrames);
				}//if
				drawList(g, slideOffset, cursorStep, visibleRange[0], itemIcons[menuIndex]);
			} else if (menuState == 9) {
				GameFlowScreen.getTextPanel().paint(g, GameFlowScreen.palette[1]);
			} else if (menuState == 8) {
				drawSlots(g, slotFrames);
			} else if (menuState == 2) {
				drawSlots(g, optionFrames);
			}//if/else
		}//if/else
		((GameFlowScreen) getScene()).drawSubtitles(g);
	}//draw

	private void drawSlots(Graphics g, int[] slotFrames) {
		// The item list is drawn only while part of it is still on screen, and the second list
		// follows one canvas width to its right, reaching x 0 when the slide ends.
		if (slideOffset > -this.getCanvasWidth()) {
			drawList(g, slideOffset, cursorStep, visibleRange[0], itemIcons[menuIndex]);
		}//if
		drawList(g, slideOffset + this.getCanvasWidth(), subCursor, 0, slotFrames);
	}//drawSlots
	
}//MainMenuScreen
