/*
 * Shows a stage map made of 24 path points, six of which are stage nodes, with an animated cursor
 * and a text panel describing the shown stage. The constructor reads the reached stage and picks a
 * start mode. runTask loads images and lays out positions while reporting progress. update moves
 * the cursor one path node every four ticks, draw paints the layers, nodes and cursor, and the key
 * handlers move between stages or enter one. In state 0 the cursor walks up to the reached stage;
 * in state 1 the player chooses among stages 1 to reachedStage. onResume frees every image the
 * screen loaded.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.util.GameScreen;
import com.solratix.util.StringRecord;
import com.al.syveto.util.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

public final class StageMapScreen extends Actor implements GameScreen {
	
	private int progress = 0;

	/**
	 * Path points in map coordinates, indexed by path node; runTask shifts them in place onto the
	 * screen. The first two entries are identical, and so are the last two.
	 */
	private int[][] stagePositions = {
			{75, 225}, 
			{ 75,  225}, 
			{ 90,  235}, 
			{108,  233}, 
			{125, 227}, 
			{140, 220},
			{158, 210},
			{175, 198},
			{195, 175},
			{182, 173},
			{169, 165},
			{155, 158},
			{137, 152},
			{122, 151},
			{105, 154},
			{ 95, 155},
			{ 95, 147},
			{102, 134},
			{114, 124},
			{126, 117},
			{138, 112},
			{152, 114},
			{170, 115},
			{170, 115}
	};
	
	/**
	 * Path node of each stage: stage s sits at stagePositions[stageNodes[s]], so stage 2 sits at
	 * node 8.
	 */
	private final int[]	stageNodes = {0, 1, 8, 15, 22, 23};

	private int[][] stageCanvasBounds;

	/**
	 * One flag per stage node, passed to setFlipped on the cursor when it stands on that node.
	 */
	private final boolean[] stageAccessibleStatus = {
			false, false, true, false, true, true
	};
	
	private int ticksBlinking = 0;

	/** The highest stage reached, read from the configuration. */
	private int reachedStage;
	
	/** The path node the cursor is currently at. */
	private int stageTarget = 0;
	
	/** The stage whose text is shown. */
	private int shownStage;
	
	//The interval between each stage-progression
	private int pauseTime = 4;
	
	// ==
	// FOREGROUND FIELDS:
	private AnimatedSprite[] backgroundLayers = new AnimatedSprite[3];
	
	private final String[] backgroundNames = {
		"010.png", "001.jpg", "005.jpg"
	};
	
	private int[] backgroundSize = {38, 27};

	private AnimatedSprite lockImage;
	// Random numbers (1-10):
	private int[] mirrorNumbers = new int[stageNodes.length];
	private AnimatedSprite numberImage;
	private int[] numberCenter = new int[2];
	// ==
	// MENU FIELDS: 
	
	private AnimatedSprite cursorImage;
	private int stageCursorFrameTick = 40;
	
	/**
	 * Bounds of the description text panel.
	 */
	private int[] drawingBoundaries = new int[] {60, 15, 60 + 25, 15 + 25};
	
	//Indicates the primary state of the screen, 
	//0: advancing to the reached stage, 1: selecting a stage
	private int state = 0;
	
	/** Whether stage selection keys are accepted. */
	private boolean inputEnabled = false;
	
	/** Direction of the current move between stages, 0 when not moving. */
	private int moveStep = 0;

	/** The currently chosen stage. */
	private int chosenStage = 0;
	
	/** The path node the current move ends at. */
	private int moveTarget = 0;

	/**
	 * Prevents starting the stage twice.
	 */
	private boolean entering = false;

	/** Set when the description text has to be shown again. */
	private boolean textChanged = false;
	
	/**
	 * Vertical offset of +1 or -1 applied to the cursor while it bounces; bounceTime times each
	 * run, see drawNodes.
	 */
	private int bounceStep = 1;
	private int bounceTime = 0;
	
	/**
	 * If not arriving from a previous screen, the cursor starts on the node of the stage before
	 * the reached one and state 0 walks it forward; with reachedStage 2 it starts at node 1 and
	 * walks to node 8. Otherwise it starts directly on the given stage in selection mode.
	 */
	public StageMapScreen(StringRecord config, int stage) {
		super(config.getName() + System.currentTimeMillis());
		
		reachedStage = config.readInt();
		
		if (GameFlowScreen.fromPrevious == false) {
			stageTarget = stageNodes[Math.max(0, reachedStage - 1)];
			
			state = 0;
			shownStage = Math.max(0, reachedStage);
		}
		else {
			stageTarget = stageNodes[Math.max(0, stage)];
			
			state = 1;
			shownStage = stage;
		}
	}

	protected final void runTask() {
		
		System.gc();
		
		//Adjust the stage positions to fit displayed relative background;
		for (int i = 0; i < stagePositions.length; i++) {
			stagePositions[i][0] -= 45; // Offset - shift the x-position to the left.
			// With bottomOffset 0, the point {75, 225} becomes {30, 185}.
			stagePositions[i][1] -= 40 + GameFlowScreen.bottomOffset / 2;
		}
		
		setProgress(20);
		
		for (int i = 0; i < backgroundLayers.length; i++) {
			backgroundLayers[i] = AnimatedSprite.load(backgroundNames[i]);
		}
		
		// Display layers correctly:
		backgroundLayers[0].setPosition
			((this.getCanvasWidth() - backgroundLayers[0].getFrameWidth()) / 2, 0);
		backgroundLayers[1].setPosition
			(0, 60 - GameFlowScreen.bottomOffset / 2);
		backgroundLayers[2].setPosition
			(0, -GameFlowScreen.bottomOffset / 2);
		
		// Adjust coordinators:
		this.drawingBoundaries[0] += backgroundLayers[0].getX();
		this.drawingBoundaries[1] += backgroundLayers[0].getY();
		backgroundSize[0] += backgroundLayers[0].getX();
		backgroundSize[1] += backgroundLayers[0].getY();
		
		setProgress(40);
		
		this.lockImage = AnimatedSprite.load("014.png",2,1);
		for (int i = 0; i < mirrorNumbers.length; i++) {
			//Random numbers:		
			mirrorNumbers[i] = Math.abs(GameFlowScreen.random.nextInt()) % 10 + 1;
		}
		//Number images
		numberImage = AnimatedSprite.load("013.png",2,1);
		numberCenter[0] = -(numberImage.getFrameWidth() / 2);	
		numberCenter[1] = -(numberImage.getFrameHeight() / 2);

		setProgress(60);

		cursorImage = AnimatedSprite.load("015.png",3,1);
		
		//Set up the drawing canvas for the stages:
		this.stageCanvasBounds = new int[stagePositions.length][2];
		for (int i = 0; i < stageCanvasBounds.length; i++) {
			// Top-left corner that centres the cursor frame on each path point; drawNodes raises
			// it by a further quarter of a frame.
			stageCanvasBounds[i][0] = stagePositions[i][0] - (cursorImage.getFrameWidth()  / 2);
			stageCanvasBounds[i][1] = stagePositions[i][1] - (cursorImage.getFrameHeight() / 2);
		}
		setProgress(80);
	
		//Description text:
		GameFlowScreen.getTextPanel().showText
			(this.drawingBoundaries,
			 GameFlowScreen.replaceLineMarkers(GameFlowScreen.stageTexts[shownStage - 1]));
		setProgress(100);
		
		// Arriving from a previous screen skips the walk, so selection starts on the shown stage
		// with input enabled and the stage soft key label visible. Otherwise the label stays
		// hidden until update finishes the walk.
		if (state == 1) {
			((GameFlowScreen) this.getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, GameFlowScreen.stageImage);
			chosenStage = shownStage;
			moveTarget = stageTarget;
			inputEnabled = true;
			return;
		}
		
		((GameFlowScreen) this.getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, null);
	}

	/**
	 * Releases the background layers, the lock, number and cursor sprites and the text panel's
	 * images, then requests garbage collection.
	 */
	protected final void onResume() {
		
		this.numberCenter = null;
		this.mirrorNumbers = null;
		
		AnimatedSprite.disposeAll(this.backgroundLayers);
		this.backgroundLayers = null;
		
		if (lockImage != null) {
			lockImage.dispose();
			lockImage = null;
		}
		if (numberImage != null) {
			numberImage.dispose();
			numberImage = null;
		}
		if (cursorImage != null) {
			cursorImage.dispose();
			cursorImage = null;
		}
		
		GameFlowScreen.getTextPanel().release();
		
		System.gc();
	}
	
	/**
	 * Between stage nodes no flag matches, so the cursor keeps the flip it was given at the last
	 * node it stood on.
	 */
	private void updateCursor() {
		for (int i = 0; i < this.stageAccessibleStatus.length; i++) {
			if (stageNodes[i] == stageTarget) {
				
				cursorImage.setFlipped(this.stageAccessibleStatus[i]);
				break;
			}
		}
	}
	
	protected final void update() {
		
		updateCursor();
		
		if (textChanged) {
			GameFlowScreen.getTextPanel().showText
				(this.drawingBoundaries,
					GameFlowScreen.replaceLineMarkers(GameFlowScreen.stageTexts[shownStage - 1]));
			textChanged = false;
		}
		
		if (stageTarget < stageNodes[this.reachedStage]) {
			//Blinking:
			stageCursorFrameTick = (stageCursorFrameTick + 40 - 1) % 40;
			// ticksBlinking runs 0, 1, 2 and on 2 the frame advances and the count resets. The
			// cursor therefore changes frame every third update while it is still short of the
			// reached stage's node.
			if (this.ticksBlinking / 2 == 0) {
				this.ticksBlinking++;
			}
			else {
				cursorImage.nextFrame();
				this.ticksBlinking = 0;
			}
		}
		else { //if Cursor reached:
			this.cursorImage.setFrame(2);
		}
		
		if (this.state == 0) {
			
			if (stageTarget < stageNodes[this.reachedStage]) {
				//Delay movement of stage images:
				if (pauseTime > 0)
				{
					// pauseTime is reset to 4 after each step, so the cursor moves one node every
					// four updates; walking from node 1 to node 8 takes 28 updates.
					pauseTime--;
					
					if (pauseTime <= 0) {
						//Reset to default pause:
						pauseTime = 4;					
						stageTarget++;
						
						// Reaching the reached stage's node ends the walk: selection mode starts
						// on that stage, input is enabled and the stage label is shown.
						if (stageTarget >= stageNodes[this.reachedStage]) {
							state = 1;
							
							chosenStage = this.reachedStage;
							moveTarget = stageTarget;
							inputEnabled = true;
							
							((GameFlowScreen) this.getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, GameFlowScreen.stageImage);
							return;
						}
					}
				}
			}	
		}
		else {
			// moveStep is nonzero only after moveToStage. The cursor steps toward moveTarget at
			// the same four-update rhythm, and input comes back once it reaches or passes that
			// node.
			if (moveStep != 0) {
				if (pauseTime > 0)
				{
					pauseTime--;

					if (pauseTime <= 0) {
						//Reset to default pause:
						pauseTime = 4;
						stageTarget += moveStep;
						
						//Determine the completion:
						if ((this.moveStep < 0 && this.stageTarget <= this.moveTarget)
								||
								(this.moveStep > 0 && this.stageTarget >= this.moveTarget)) {
							moveStep = 0;
							inputEnabled = true;
							((GameFlowScreen) this.getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, GameFlowScreen.stageImage);
						}
					}
				}
			}
		}
	}

	public final void onRestore() {
		
		//Update member fields:
		textChanged = true;
	}

	protected final void draw(Graphics g) {

		AnimatedSprite.setColor(g, GameFlowScreen.backgroundColor);
		g.fillRect(0,0,this.getCanvasWidth(), this.getAvailableHeight());

		//Paint more distance layers first:
		for (int i = backgroundLayers.length-1; i >= 0; i--) {
			backgroundLayers[i].paint(g);
		}
		
		drawNodes(g);
		cursorImage.paint(g);
		
		//Description panel:
		GameFlowScreen.getTextPanel().paintLines
			(g, GameFlowScreen.palette[1]);
	}
	
	//draw the nodes
	private void drawNodes(Graphics g) {
		
		// Nodes up to stageEndTarget are drawn as reached. During the walk that is the cursor's
		// node; in selection mode it is the reached stage's node, wherever the cursor stands.
		int stageEndTarget;
		
		if (state == 0) {
			stageEndTarget = stageTarget;
		}
		else {
			stageEndTarget = stageNodes[Math.max(0, this.reachedStage)];
		}
		
		boolean reached;
		
		int stageIndex = 0;
		
		// The cursor is placed again from stageCanvasBounds on every call, so the bounce offset
		// below never builds up.
		cursorImage.setPosition(
				stageCanvasBounds[this.stageTarget][0],
				stageCanvasBounds[this.stageTarget][1] - (cursorImage.getFrameHeight() / 4) //Shift with frame height compensation
		);
		
		if (stageEndTarget == stageNodes[this.reachedStage]) {
			//Move up and down:
			int x = cursorImage.getX();
			int y = cursorImage.getY();
			cursorImage.setPosition(x, y + bounceStep);

			// Java's % keeps the sign, so bounceTime swings between 0 and -4. Starting from step 1
			// and time 0, the drawn offsets run +1 once, then -1 four times, then +1 four times,
			// and so on.
			if (bounceTime % 4 == 0) {
				bounceStep *= -1;
			}
			bounceTime += bounceStep;
		}
		else {
			bounceTime = 0;
			bounceStep = 1;
		}
		
		// The last path point is not drawn. stageIndex advances through stageNodes in order and
		// becomes 5 only after node 22, the last one drawn, so stageNodes[5] is never read here.
		for (int i = 0; i < stagePositions.length - 1; i++) {

			reached = i <= stageEndTarget;

			// Stage nodes use the lock sprite and the other points use the number sprite; the two
			// sprites use opposite frames to mark a node as reached.
			if (i != stageNodes[stageIndex]) {
				//Draw number node:
				numberImage.setFrame(reached ? 1 : 0);
				numberImage.setPosition(
					stagePositions[i][0],
					stagePositions[i][1]
				);
				numberImage.paint(g);
			}
			else {
				//Draw lock node:
				lockImage.setFrame(reached ? 0 : 1);
				lockImage.setPosition(
					stagePositions[i][0] - 10,
					stagePositions[i][1] + 2
				);
				lockImage.paint(g);
				stageIndex++;
			}
		}
	}
	
	/**
	 * Starts a one-stage move. chosenStage and the text switch to the new stage at once, while
	 * update walks the cursor there node by node; input and the stage label stay off until it
	 * arrives.
	 */
	private final void moveToStage(int i) {
		moveStep = i;
		
		//Same as default:
		pauseTime = 4;
		
		chosenStage += moveStep;
		moveTarget = stageNodes[chosenStage];
		shownStage = chosenStage;
		
		GameFlowScreen.getTextPanel().showText
			(this.drawingBoundaries,
					GameFlowScreen.replaceLineMarkers(GameFlowScreen.stageTexts[chosenStage - 1]));
		
		inputEnabled = false;
		((GameFlowScreen) this.getScene()).setSubtitles(GameFlowScreen.scoreAboutImage, null);
	}
	
	/**
	 * Keys -1 and -2 scroll the description in any state; the stage keys act only in selection
	 * mode while the cursor is not moving.
	 */
	protected final void onKeyPressed(int keyCode, long timeStamp) {
		
		//Scroll the text:
		if (keyCode == -1) {
			GameFlowScreen.getTextPanel().scroll(-1);
		}
		else if (keyCode == -2) {
			GameFlowScreen.getTextPanel().scroll(1);
		}
		
		// No stage selection while moving:
		if (state == 1 && inputEnabled) {
			
			//Previous stage:
			if (keyCode == -3) {
				if (chosenStage > 1) {
					moveToStage(-1);
				}
			}
			//Next stage:
			else if (keyCode == -4) {
				if (chosenStage < this.reachedStage) {
					moveToStage(1);
				}
			}
			
			//Enter the stage
			else if (keyCode == -5) {
			
				// The reached stage continues the game flow; an earlier stage is entered by its
				// zero-based index, chosenStage - 1. entering is never cleared here, so only the
				// first confirm on this screen takes effect.
				if (chosenStage == this.reachedStage) {
					if (!this.entering) {
						((GameFlowScreen) this.getScene()).advanceFlow(this);
						this.entering = true;
					}
				}
				else {
					if (!this.entering) {
						((GameFlowScreen) this.getScene()).enterStage(this, chosenStage - 1);
						this.entering = true;
					}
				}
				
			}
		}
	}	

	/**
	 * A soft key acts only when its label matches the subtitle last set through setSubtitles.
	 * While a move is under way the stage label is null, so -7 does nothing.
	 */
	protected final void onSoftKey(int softKey, String text) {	

		// View text:
		if (softKey == -6) {
			if (GameFlowScreen.scoreAboutImage.equals(text)) {
				((GameFlowScreen) this.getScene()).setOverlay(this);
			}
		}
		// Enter stage:
		else if (softKey == -7) {
			if (inputEnabled && GameFlowScreen.stageImage.equals(text)) {
				onKeyPressed(-5, 0L);
			}
		}
	}

	public final int getProgress() {
		return progress;
	}
	
	/**
	 * Records the loading percentage reported by runTask and pauses briefly after each step.
	 */
	public final void setProgress(int value) {
		progress = value;
		
		GameFlowScreen.pauseBriefly();
	}
}
