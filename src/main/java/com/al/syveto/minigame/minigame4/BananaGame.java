/*
 * Runs a timed catching minigame as a state machine stepped by onTick: the player slides a hook
 * sideways, starts a swing meter drawn as a filling basket, and on releasing key code -5 launches
 * a monkey whose speed comes from the meter. A strong launch rises at constant speed until its box
 * overlaps a hit box that follows the wandering player sprite, which scores a catch, or until it
 * passes a line near the top, a miss; a weak launch slows, stops and turns into a miss. Input
 * handlers move the hook and change state, onTick applies the rules, and the paint methods draw
 * and also step the animation counters whose locks gate state and pose changes. The level is won
 * when catchCount reaches the difficulty's target and lost when the timer reaches zero.
 */
package com.al.syveto.minigame.minigame4;

import com.syveto.GameFlowScreen;
import com.syveto.minigame.MiniGameScreen;
import com.al.syveto.util.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

/**
 * Represents the banana grabbing game.
 */
public final class BananaGame extends MiniGameScreen
{
    // time limits for levels
    private final int[] levelTimes = { 80000, 80000, 80000 }; 
    // score for a successful banana grab
    private int[] hitScores = { 50, 50, 50 };
    /**
     * Difficulty index from GameFlowScreen; levelTimes, hitScores and catchTargets each have three
     * entries, so it must be 0 to 2.
     */
    private int level;
    // game states
    private byte statePlay = 0; // hook can be moved
    private byte stateWindUp = 1; // swing is starting
    private byte stateSwing = 2; // swing meter is running
    private byte stateGrab = 3; // launch speed is chosen
    private byte stateLift = 4; // hook animation plays
    private byte stateRise = 5; // monkey rises
    private byte stateFall = 6; // monkey rises slowly and drops back
    private byte stateMiss = 7; // monkey was not caught
    private byte stateHit = 8; // monkey was caught
    private byte stateReset = 9; // hook returns to its start
    private byte stateWin = 10; // all catches of the level completed
    private byte stateGameOver = 11; // game ends before all catches are completed
    /**
     * Holds one of the state values above; their numeric order matters, since onKeyReleased
     * accepts a launch only below stateGrab and paintSwingMeter draws the basket fill for any
     * state from stateSwing up.
     */
    private int state;
    // poses
    private byte poseRest = 0; 
    private byte poseGrab = 1;
    private byte poseSwingA = 2;
    private byte poseReady = 3;
    private byte poseSwingB = 4;
    private byte poseSwingC = 5;
    private byte poseSlot6 = 6;
    private byte poseSlot7 = 7;
    private byte poseSlot8 = 8;
    private byte poseSlot9 = 9;
    private byte poseSlot10 = 10;
    private byte poseDrop = 11;
    private byte poseRelease = 12;
    /**
     * Indexes poseSprite to choose a player sprite sheet; poses are laid out so that a hit adds 1
     * and a miss adds 2, taking rest (0) to 1 or 2 and ready (3) to 4 or 5, while random changes
     * add or subtract 3 between rest and ready.
     */
    private int pose;
    // flags
    private boolean stateLocked;
    /**
     * Same role for poses: advancePose keeps it set until a pose animation's last frame, and
     * setPose calls with locked true wait for it.
     */
    private boolean poseLocked;
    private boolean lost;
    private boolean won;
    // animated sprites
    private AnimatedSprite monkey;
    private AnimatedSprite carriedItem;
    private AnimatedSprite hook;
    /**
     * Two sheets; poseSprite maps each pose to index 0 or 1.
     */
    private AnimatedSprite[] playerSprites = new AnimatedSprite[2];
    private AnimatedSprite indicator;
    private AnimatedSprite background;
    private AnimatedSprite basket;
    private AnimatedSprite branch;
    private AnimatedSprite scoreDigits;
    // sounds for success and failure
    private String[] soundFiles = { "success.mid", "fail.mid" };
    // coordinate data
    private int[] monkeyPos = new int[2];
    private int[] hookPos = new int[2];
    private int[] playerPos = new int[2];
    /**
     * Upward speed of the monkey in pixels per tick; positive values move it up the screen since y
     * grows downward.
     */
    private int fallSpeed;
    /**
     * Left, top, right and bottom of the catch area, rebuilt from playerPos by updateHitBox.
     */
    private int[] hitBox;
    /**
     * The first two shift the box from the player position; the last two are its width and height.
     */
    private int[] hitBoxOffsets;
    // counting data
    private int catchCount;
    private int[] catchTargets;
    // movement data
    private int playerStepX;
    private int playerStepY;
    /**
     * 'L' or 'R'; playerVertDir and hookVertDir hold 'U' or 'D'.
     */
    private char playerFacing;
    private char playerVertDir;
    private char hookVertDir;
    /**
     * Its sign flips on each lift paint showing hook frame 1, shaking the drawn hook 5 pixels to
     * alternate sides.
     */
    private int hookDir;
    /**
     * Flipped on every accepted hook move, bobbing hookPos[1] by one pixel down, then up.
     */
    private int playerDir;
    // swing data
    private int swingStep;
    /**
     * 'I' while swingPhase climbs toward swingLimit, 'D' while it falls back to 0.
     */
    private char swingMode;
    private int swingPhase;
    private int swingLimit; // top of the swing meter
    private int swingThreshold; // meter value above which the launch is strong
    /**
     * 0, 1 or 2, chosen by updateMonkeyLevel; indexes armLengths.
     */
    private int armLevel; // height band of the monkey
    private int[] armLengths;
    /**
     * Top edge of the clip used to draw the basket fill; it moves up as swingPhase grows.
     */
    private int basketClipY;
    private int bounceDir;
    // animation data for hook
    private int hookFrameIdx;
    /**
     * Each of the three hook frames is held for three lift steps, nine in all.
     */
    private byte[] hookFrameMap = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };
    // animation data for monkey
    private int monkeyFrameIdx;
    /**
     * Shifted in place as the monkey climbs, so its contents change during a round until
     * resetRound restores them.
     */
    private byte[] monkeyFrames;
    private byte[] monkeyFallFrames;
    private byte[] monkeyMissFrames;
    /**
     * Indexed by the monkey's current sprite frame, 0 to 6, to choose the carried item frame.
     */
    private int[] bananaFrameMap;
    // animation data for player
    private int poseFrameIdx;
    private byte[] restFrames; // frames for the resting pose
    private byte[] throwFrames; // frames shown after a catch
    private byte[] windFrames; // frames for the ready pose
    private byte[] swingFrames; // frames shown after a miss or when dropping
    /**
     * Indexed by pose, giving the player sprite sheet for that pose.
     */
    private byte[] poseSprite;

    /**
     * Keeps paintSwingMeter to one vibration per stretch above the threshold.
     */
    private boolean vibrated;
    
    /**
     * Constructor for BananaGame minigame.
     */
    public BananaGame(String name, int stage, boolean replay)
    {
        super(name, 1, stage, replay);
        // Indexed by armLevel; used to place the carried item and to set the miss line.
        armLengths = new int[] { 30, 20, 15 };
        monkeyFrames = new byte[] { 0, 0, 1, 1 };
        monkeyFallFrames = new byte[] { 0, 0, 1, 1, 1 };
        monkeyMissFrames = new byte[] { 6, 6, 6, 6, 6 };
        hitBox = new int[4];
        hitBoxOffsets = new int[] { 20, 10, 20, 20 };
        catchTargets = new int[] { 10, 15, 20 };
        throwFrames = new byte[] { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4, 5, 5, 5, 5 };
        restFrames = new byte[] { 0, 0, 0, 2, 2, 2, 1, 1, 1, 2, 2, 2, 0, 0, 0 };
        windFrames = new byte[] { 3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 4, 4 };
        swingFrames = new byte[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
        poseSprite = new byte[] { 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1 }; 
        bananaFrameMap = new int[] { 0, 0, 1, 1, 2, 2, 1 };
        vibrated = false;
    }
    
    /**
     * Called from runTask after the parent task: resets per-level counters and flags, loads
     * sprites and sounds and lays out positions, reporting progress in steps of 20. The level
     * begins in stateReset, so the first ticks run the hook return and resetRound before play
     * starts.
     */
    private void loadLevel()
    {
        int i;
        setProgress(0);
        level = GameFlowScreen.getDifficulty();
        startTimer(levelTimes[level]);
        setProgress(20);
        state = stateReset;
        pose = poseReady;
        catchCount = 0;
        lost = false;
        won = false;
        stateLocked = false;
        poseLocked = false;
        swingPhase = 0;
        swingStep = 1;
        swingMode = 'I';
        swingThreshold = 50;
        swingLimit = 100;
        hookFrameIdx = 0;
        hookDir = 1;
        playerDir = 1;
        bounceDir = 1;
        monkeyFrameIdx = 0;
        poseFrameIdx = 0;
        // Steps grow with difficulty: level 0 moves 10 and 7 pixels per hop, level 2 moves 30 and
        // 21.
        playerStepX = 10 * (level + 1);
        playerFacing = 'L';
        playerStepY = 7 * (level + 1);
        playerVertDir = 'D';
        setProgress(40);
        playerSprites[0] = AnimatedSprite.load("400_.png", 3, 2);
        playerSprites[1] = AnimatedSprite.load("401_.png", 3, 2);
        indicator = AnimatedSprite.load("408_.png", 1, 1);
        hook = AnimatedSprite.load("402_.png", 3, 1);
        monkey = AnimatedSprite.load("403_.png", 2, 4);
        background = AnimatedSprite.load("404_.jpg", 1, 1);
        basket = AnimatedSprite.load("405_.png", 2, 1);
        branch = AnimatedSprite.load("406_.png", 1, 1);
        // Frame 1 is the empty basket; paintSwingMeter draws frame 0 through a clip as the fill,
        // then restores frame 1.
        basket.setFrame(1);
        carriedItem = AnimatedSprite.load("407_.png", 1, 3);
        scoreDigits = AnimatedSprite.load("019.png", 13, 1);
        setProgress(60);
        // The player starts centered at a sixth of the play height; the hook starts centered with
        // its bottom on the play area's bottom edge, and the monkey sits directly above it.
        playerPos[0] = (getCanvasWidth() / 2) - (playerSprites[0].getFrameWidth() / 2);
        playerPos[1] = getAvailableHeight() / 6;
        hookPos[0] = (getCanvasWidth() / 2) - (hook.getFrameWidth() / 2);
        hookPos[1] = getAvailableHeight() - hook.getFrameHeight();
        monkeyPos[1] = hookPos[1] - monkey.getFrameHeight();
        // The branch sits at the left edge near three quarters down, and the basket meter is
        // centered on it.
        branch.setPosition(5, (getAvailableHeight() * 3) / 4 - (basket.getFrameHeight()));
        basket.setPosition(
                branch.getX() + (branch.getFrameWidth() / 2) - (basket.getFrameWidth() / 2),
                branch.getY() + (branch.getFrameHeight() / 2) - (basket.getFrameHeight() / 2));
        setProgress(80);
        // prepare the sounds
        for (i = 0; i < soundFiles.length; i++)
        {
            ((GameFlowScreen)getScene()).loadSound(soundFiles[i]);
        }
        setProgress(100);
    }
    
    /**
     * Remainder of the shared generator's value by size; size must not be 0.
     */
    private int randomBelow(int size)
    {
        return Math.abs(GameFlowScreen.random.nextInt()) % size;
    }
    
    private int randomSign()
    {
        // Remainders 0 to 4 give +1 and 5 to 9 give -1, an even split.
        return (randomBelow(10) < 5 ? 1 : -1);
    }
    
    /**
     * Animations and game logic advance only in play state 2; the input handlers test the same
     * value directly.
     */
    private boolean isPlaying()
    {
        if (getPlayState() == 2)
        {
            return true;
        }
        return false;
    }
    
    /**
     * A locked request is dropped while poseLocked is set; an unlocked one always applies. An
     * applied pose restarts at frame 0 and clears the lock.
     */
    private void setPose(int tPose, boolean locked)
    {
        if (!locked || !poseLocked)
        {
            poseFrameIdx = 0;
            pose = tPose;
            poseLocked = false;
        }
    }
    
    /**
     * Called from paintPlayer on each paint, so pose timing follows paint calls. The lock holds
     * until the last frame index, then the counter wraps to 0 and locked setPose calls can take
     * effect.
     */
    private void advancePose(int poseLength)
    {
        if (!isPlaying())
        {
            return;
        }
        if (poseFrameIdx < poseLength - 1)
        {
            poseFrameIdx++;
            poseLocked = true;
        }
        else
        {
            poseFrameIdx = 0;
            poseLocked = false;
        }
    }
    
    /**
     * Same gating as setPose, against stateLocked; an applied state also restarts the monkey and
     * hook animation counters.
     */
    private void setState(int tState, boolean locked)
    {
        if (!locked || !stateLocked)
        {
            state = tState;
            monkeyFrameIdx = 0;
            hookFrameIdx = 0;
            stateLocked = false;
        }
    }
    
    private void advanceHookFrame(int frameCount)
    {
        if (!isPlaying())
        {
            return;
        }
        if (hookFrameIdx < frameCount - 1)
        {
            hookFrameIdx++;
            stateLocked = true;
        }
        else
        {
            hookFrameIdx = 0;
            stateLocked = false;
        }
    }
    
    /**
     * Adds frameShift to every entry unless the first already equals pivotFrame, so repeated calls
     * in one height band shift only once. Example: {0,0,1,1} with (2,2) becomes {2,2,3,3}, and
     * further calls leave it; with (2,4), two calls give {4,4,5,5}.
     */
    private void shiftMonkeyFrames(int frameShift, int pivotFrame)
    {
        int i;
        if (monkeyFrames[0] == pivotFrame)
        {
            return;
        }
        for (i = 0; i < monkeyFrames.length; i++)
        {
            monkeyFrames[i] += frameShift;
        }
    }
    
    /**
     * Advances like advanceHookFrame and shares stateLocked with it, so a monkey animation
     * mid-cycle also holds back locked state changes.
     */
    private void advanceMonkeyFrame(int frameCount)
    {
        // advance only while playing
        if (!isPlaying())
        {
            return;
        }
        // advance if less than the final frame
        if (monkeyFrameIdx < frameCount - 1)
        {
            monkeyFrameIdx++;
            stateLocked = true;
        }
        // restart animation sequence
        else
        {
            monkeyFrameIdx = 0;
            stateLocked = false;
        }
    }
    
    /**
     * Resting and ready poses change at random; the four reaction poses go back to rest or ready
     * through a locked setPose, which applies only once paintPlayer has finished their animation.
     * Other poses are left as they are.
     */
    private void updatePose()
    {
        if (pose == poseRest)
        {
            // Outside a lock, each tick has a 2 in 10 chance to go from rest (0) to ready (3).
            randomlyAdvancePose(3, 2);
            // The player wanders only while resting.
            movePlayer();
        }
        else if (pose == poseGrab)
        {
            setPose(poseRest, true);
        }
        else if (pose == poseSwingA)
        {
            setPose(poseRest, true);
        }
        else if (pose == poseReady)
        {
            // Ready returns to rest with a 5 in 10 chance.
            randomlyAdvancePose(-3, 5);
        }
        else if (pose == poseSwingB)
        {
            setPose(poseReady, true);
        }
        else if (pose == poseSwingC)
        {
            setPose(poseReady, true);
        }
    }
    
    /**
     * Sets pose to relative position based on probability.
     * @param relativePosition Position of new pose relative to current position.
     * @param threshold Chance out of ten that the pose changes.
     */
    private void randomlyAdvancePose(int relativePosition, int threshold)
    {
        if (!poseLocked && randomBelow(10) < threshold)
        {
            setPose(pose + relativePosition, true);
        }
    }
    
    /**
     * Turns around at the canvas sides horizontally and between a tenth and half of the play
     * height vertically, flipping both sheets so either pose faces the walk direction.
     */
    private void movePlayer()
    {
        if (playerFacing == 'R')
        {
            if (playerPos[0] + playerSprites[0].getFrameWidth() >= getCanvasWidth())
            {
                playerFacing = 'L';
                playerSprites[0].setFlipped(false);
                playerSprites[1].setFlipped(false);
            }
        }
        else
        {
            if (playerPos[0] <= 0)
            {
                playerFacing = 'R';
                playerSprites[0].setFlipped(true);
                playerSprites[1].setFlipped(true);
            }
        }
        // check bounds
        if (playerVertDir == 'U')
        {
            if (playerPos[1] <= getAvailableHeight() / 10)
            {
                playerVertDir = 'D';
            }
        }
        else
        {
            if (playerPos[1] + playerSprites[0].getFrameHeight() >= getAvailableHeight() / 2)
            {
                playerVertDir = 'U';
            }
        }
        // Steps happen only while sheet 0 shows frame 1 of the rest animation, so the player moves
        // in hops rather than on every tick.
        if (playerSprites[0].getFrame() == 1)
        {
            playerPos[0] += (playerFacing == 'R' ? playerStepX : -playerStepX);
        }
        if (playerSprites[0].getFrame() == 1)
        {
            playerPos[1] += (playerVertDir == 'U' ? -(playerStepY) : playerStepY);
        }
    }
    
    /**
     * Moves swingPhase by a step that grows with the phase and reverses at swingLimit and at 0.
     * The reversal tests use equality, so the steps must land exactly on both ends; with the
     * values from loadLevel the rise runs 0, 4, ... 20, 25, ... 40, 48, ... 80, 90, 100.
     * Offsetting each band bound by the step sign makes the fall retrace the same values.
     */
    private void updateSwing()
    {
        if (swingMode == 'I')
        {
            if (swingPhase == swingLimit)
            {
                swingStep = -1;
                swingMode = 'D';
            }
        }
        else
        {
            if (swingPhase == 0)
            {
                swingStep = 1;
                swingMode = 'I';
            }
        }
        // step size depends on the current phase
        if (swingPhase >= 80 + (-1 * swingStep))
        {
            swingPhase += 10 * swingStep;
        }
        else if (swingPhase >= 40 + (-1 * swingStep))
        {
            swingPhase += 8 * swingStep;
        }
        else if (swingPhase >= 20 + (-1 * swingStep))
        {
            swingPhase += 5 * swingStep;
        }
        else if (swingPhase >= 0 + (-1 * swingStep))
        {
            swingPhase += 4 * swingStep;
        }
        // Maps the phase onto the basket height, scaling by 10000 to keep precision in integer
        // math. Example: height 40, limit 100, phase 50 gives 4000 * 50 / 10000 = 20, so the clip
        // starts halfway up; phase 0 leaves it at the bottom.
        basketClipY = basket.getY() + basket.getFrameHeight() - 
                ((basket.getFrameHeight() * 10000) / swingLimit) * (swingPhase) / (10000);
    }
    
    /**
     * Moves the monkey vertically by its speed.
     */
    private void fallMonkey()
    {
        // A positive speed moves the monkey up, since screen y grows downward.
        monkeyPos[1] -= fallSpeed;
    }
    
    /**
     * Reduces the upward speed due to gravity and moves the monkey.
     */
    private void accelerateFall()
    {
        // Example from speed 10: the monkey moves up 8, 6, 4, 2, 0, then down 2, at which point
        // onTick asks for the miss state.
        fallSpeed -= 2;
        monkeyPos[1] -= fallSpeed;
    }
    
    /**
     * Chooses the arm band from the monkey's height in thirds of the play area and shifts
     * monkeyFrames toward the pair for that band: 0/1 low, 2/3 middle, 4/5 high. Frame 6, shown by
     * monkeyMissFrames, counts as the top band without a shift. The low band shifts by 0, so only
     * resetRound brings the frames back down.
     */
    private void updateMonkeyLevel()
    {
        if (monkey.getFrame() == 6)
        {
            armLevel = 2;
        }
        else
        {
            if (monkeyPos[1] <= getAvailableHeight() / 3)
            {
                shiftMonkeyFrames(2, 4);
                armLevel = 2;
            }
            else if (monkeyPos[1] <= (getAvailableHeight() * 2) / 3)
            {
                shiftMonkeyFrames(2, 2);
                armLevel = 1;
            }
            else if (monkeyPos[1] <= getAvailableHeight())
            {
                shiftMonkeyFrames(0, 0);
                armLevel = 0;
            }
        }
    }
    
    /**
     * Example: a player at (100, 50) gives a box from (120, 60) to (140, 80).
     */
    private void updateHitBox()
    {
        hitBox[0] = playerPos[0] + hitBoxOffsets[0];
        hitBox[1] = playerPos[1] + hitBoxOffsets[1];
        hitBox[2] = hitBox[0] + hitBoxOffsets[2];
        hitBox[3] = hitBox[1] + hitBoxOffsets[3];
    }
    
    /**
     * Rectangle overlap using the monkey's frame size; the tests are strict, so boxes that only
     * touch at an edge count as a catch.
     */
    private boolean checkCatch()
    {
        if (monkeyPos[0] + monkey.getFrameWidth() < hitBox[0]
                || monkeyPos[0] > hitBox[2]
                || monkeyPos[1] + monkey.getFrameHeight() < hitBox[1]
                || monkeyPos[1] > hitBox[3])
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Runs on each stateReset tick: the hook moves down 10 pixels per tick until its sprite y
     * reaches the play height, then up 10 per tick until it is back at its resting height.
     * stateLocked stays set throughout and clears only on the tick the return ends, which is when
     * onTick's locked switch to statePlay succeeds.
     */
    private void updateHook()
    {
        stateLocked = true;
        if (hookVertDir == 'D')
        {
            if (hook.getY() >= getAvailableHeight())
            {
                hookVertDir = 'U';
                hook.setFrame(0);
            }
        }
        else
        {
            if (hook.getY() <= getAvailableHeight() - hook.getFrameHeight())
            {
                hookVertDir = 'D';
                stateLocked = false;
            }
        }
        hookPos[1] += hookVertDir == 'D' ? 10 : -10;
    }
    
    /**
     * Puts the meter, hook, monkey position and frames back to the round start; shifting by minus
     * the first entry undoes the climb shifts, e.g. {4,4,5,5} back to {0,0,1,1}.
     */
    private void resetRound()
    {
        armLevel = 0;
        hookVertDir = 'D';
        swingPhase = 0;
        swingStep = 1;
        swingMode = 'I';
        monkeyPos[1] = hookPos[1] - monkey.getFrameHeight();
        basketClipY = basket.getY() + basket.getFrameHeight();
        hook.setFrame(0);
        monkey.setFrame(0);
        shiftMonkeyFrames(-monkeyFrames[0], 0);
    }
    
    /**
     * Renders wrap-around background.
     */
    private void paintBackground(Graphics g)
    {
        // The second copy is mirrored and placed right after the first, so the edges meet and the
        // picture covers twice the image width.
        background.setFlipped(false);
        background.setPosition(0, 0);
        background.paint(g);
        background.setFlipped(true);
        background.setPosition(background.getFrameWidth(), 0);
        background.paint(g);
    }
    
    /**
     * Component 0 centers the indicator under the current player sheet, overlapping its bottom by
     * 8 pixels. Component 1 centers the carried item on the monkey, lowered by half its band's arm
     * length and half fallSpeed, with its frame picked from the monkey's frame. Both read sprite
     * positions set earlier in the same paint.
     */
    private void paintOverlay(Graphics g, int gameComponent)
    {
        int tX;
        int tY;
        // indicator
        if (gameComponent == 0)
        {
            tX = playerSprites[poseSprite[pose]].getX() +
                    (playerSprites[poseSprite[pose]].getFrameWidth() / 2) -
                    (indicator.getFrameWidth() / 2);
            tY = playerSprites[poseSprite[pose]].getY() +
                    (playerSprites[poseSprite[pose]].getFrameHeight()) - 8;
            indicator.setPosition(tX, tY);
            indicator.paint(g);
        }
        // item that the monkey carries
        else if (gameComponent == 1)
        {
            tX = monkey.getX() + (monkey.getFrameWidth() / 2) -
                    (carriedItem.getFrameWidth() / 2);
            tY = monkey.getY() + (monkey.getFrameHeight() / 2) + (armLengths[armLevel] / 2) + (fallSpeed / 2);
            carriedItem.setFrame(bananaFrameMap[monkey.getFrame()]);
            carriedItem.setPosition(tX, tY);
            carriedItem.paint(g);
        }
    }
    
    /**
     * Paints player by applying various transformations to a given player's sprite.
     */
    private void paintPlayer(Graphics g)
    {
        // Also steps the pose animation, so pose timing follows paint calls. Resting frames bob,
        // with frame 2 drawn a tenth of the height lower and frame 1 an eighth higher; these are
        // read from sheet 0 before this paint sets its new frame. Reaction and drop poses draw 10
        // pixels lower. The indicator goes down first so the sprite covers it.
        int tX = playerPos[0];
        int tY = playerPos[1];
        if (pose == poseRest)
        {
            advancePose(restFrames.length);
            if (playerSprites[0].getFrame() == 2)
            {
                tY += playerSprites[0].getFrameHeight() / 10;
            }
            if (playerSprites[0].getFrame() == 1)
            {
                tY -= playerSprites[0].getFrameHeight() / 8;
            }
            playerSprites[poseSprite[pose]].setFrame(restFrames[poseFrameIdx]);
        }
        else if (pose == poseReady)
        {
            advancePose(windFrames.length);
            playerSprites[poseSprite[pose]].setFrame(windFrames[poseFrameIdx]);
        }
        else if (pose == poseGrab ||
                pose == poseSwingB)
        {
            tY += 10;
            advancePose(throwFrames.length);
            playerSprites[poseSprite[pose]].setFrame(throwFrames[poseFrameIdx]);
        }
        else if (pose == poseSwingA ||
                pose == poseSwingC)
        {
            tY += 10;
            advancePose(swingFrames.length);
            playerSprites[poseSprite[pose]].setFrame(swingFrames[poseFrameIdx]);
        }
        else if (pose == poseDrop)
        {
            tY += 10;
            advancePose(swingFrames.length);
            playerSprites[poseSprite[pose]].setFrame(swingFrames[poseFrameIdx]);
        }
        playerSprites[poseSprite[pose]].setPosition(tX, tY);
        paintOverlay(g, 0);
        playerSprites[poseSprite[pose]].paint(g);
    }
    
    /**
     * Draws the swing meter.
     */
    private void paintSwingMeter(Graphics g)
    {
        // While swinging above the threshold, the branch and basket shift 3 pixels to alternate
        // sides on each paint and the device vibrates once; dropping back to or below the
        // threshold rearms the vibration.
        if ((isPlaying()) &&
                state == stateSwing)
        {
            // shake the meter while it is above the threshold
            if (swingPhase > swingThreshold)
            {
                if (!vibrated)
                {
                    vibrate(750);
                    vibrated = true;
                }
                bounceDir *= -1;
                branch.setPosition(branch.getX() + (3 * bounceDir), branch.getY());
                basket.setPosition(basket.getX() + (3 * bounceDir), basket.getY());
            }
            else
            {
                vibrated = false;
            }
        }
        branch.paint(g);
        basket.paint(g);
        // draw the filled part of the meter
        if (state >= stateSwing)
        {
            // Clips from basketClipY down and draws the full frame 0 over the empty frame 1, so
            // only the filled lower part shows, then restores the play-area clip.
            g.setClip(basket.getX(), basketClipY, basket.getFrameWidth(), basket.getFrameHeight());
            basket.setFrame(0);
            basket.paint(g);
            basket.setFrame(1);
            g.setClip(0, 0, getCanvasWidth(), getAvailableHeight());
        }
    }
    
    /**
     * Draws only in stateRise, advancing the monkey animation on each paint; the carried item is
     * hidden once the monkey is within the top eighth of the play height.
     */
    private void paintMonkey(Graphics g)
    {
        if (state != stateRise)
        {
            return;
        }
        int tX = monkeyPos[0];
        int tY = monkeyPos[1];
        advanceMonkeyFrame(monkeyFrames.length);
        monkey.setFrame(monkeyFrames[monkeyFrameIdx]);
        monkey.setPosition(tX, tY);
        if (tY > getAvailableHeight() / 8)
        {
            paintOverlay(g, 1);
        }
        monkey.paint(g);
    }
    
    /**
     * Draws only in stateFall, using the rising frames while fallSpeed is positive and frame 6
     * from zero on.
     */
    private void paintFallingMonkey(Graphics g)
    {
        if (state != stateFall)
        {
            return;
        }
        int tX = monkeyPos[0];
        int tY = monkeyPos[1];
        // still rising
        if (fallSpeed > 0)
        {
            advanceMonkeyFrame(monkeyFallFrames.length);
            monkey.setFrame(monkeyFallFrames[monkeyFrameIdx]);
        }
        // dropping back
        else
        {
            advanceMonkeyFrame(monkeyMissFrames.length);
            monkey.setFrame(monkeyMissFrames[monkeyFrameIdx]);
        }
        monkey.setPosition(tX, tY);
        paintOverlay(g, 1);
        monkey.paint(g);
    }
    
    /**
     * During stateLift each paint advances the hook animation; onTick leaves stateLift once the
     * counter reaches its last index. The 5-pixel shake changes only the drawn position, not
     * hookPos.
     */
    private void paintHook(Graphics g)
    {
        int tX = hookPos[0];
        int tY = hookPos[1];
        if (state == stateLift)
        {
            advanceHookFrame(hookFrameMap.length);
            hook.setFrame(hookFrameMap[hookFrameIdx]);
            if (isPlaying())
            {
                if (hook.getFrame() == 1)
                {
                    hookDir *= -1;
                    tX += 5 * hookDir;
                }
            }
        }
        hook.setPosition(tX, tY);
        hook.paint(g);
    }
    
    /**
     * Draws the catch count and the target as two digits each, with frame 12 between them, each
     * glyph 3/5 of a frame width right of the previous one. The tens digit ((n + 10) / 10) - 1
     * equals n / 10 for non-negative n: 7 gives 0, 13 gives 1.
     */
    private void paintCatchCount(Graphics g)
    {
        g.setColor(0xFF552222);
        g.fillRect(2, 5, 40, 20);
        g.setColor(0xFFFFFFFF);
        g.drawRect(2, 5, 40, 20);
        // 10's place
        scoreDigits.setFrame(((catchCount + 10) / 10) - 1);
        scoreDigits.setPosition(2, 10);
        scoreDigits.paint(g);
        // 1's place
        scoreDigits.setFrame(catchCount % 10);
        scoreDigits.setPosition(scoreDigits.getX() + ((scoreDigits.getFrameWidth() * 3) / 5), 10);
        scoreDigits.paint(g);
        scoreDigits.setFrame(12);
        scoreDigits.setPosition(scoreDigits.getX() + ((scoreDigits.getFrameWidth() * 3) / 5), 10);
        scoreDigits.paint(g);
        // 10's goal
        scoreDigits.setFrame(catchTargets[level] / 10);
        scoreDigits.setPosition(scoreDigits.getX() + ((scoreDigits.getFrameWidth() * 3) / 5), 10);
        scoreDigits.paint(g);
        // 1's goal
        scoreDigits.setFrame(catchTargets[level] % 10);
        scoreDigits.setPosition(scoreDigits.getX() + ((scoreDigits.getFrameWidth() * 3) / 5), 10);
        scoreDigits.paint(g);
    }
    
    /**
     * Moves only if the hook stays inside the canvas; each accepted move also nudges it one pixel
     * down or up in turn, so two moves cancel vertically.
     */
    private void moveHookBy(int value)
    {
        if (hookPos[0] + value >= 0 &&
                hookPos[0] + hook.getFrameWidth() + value <= getCanvasWidth())
        {
            hookPos[0] += value;
            playerDir *= -1;
            hookPos[1] += playerDir * 1;
        }
    }
    
    /**
     * Flags 14 and 15 move the hook 8 pixels left or right and flag 16 starts the wind-up, all
     * only in statePlay; the wind-up is refused while a hit or miss pose is playing.
     */
    protected final void onInput(boolean[] pressed)
    {
        if (getPlayState() != 2)
        {
            return;
        }
        // hook can be moved?
        if (state == statePlay)
        {
            // move left?
            if (pressed[14])
            {
                moveHookBy(-8);
            }
            // move right?
            if (pressed[15])
            {
                moveHookBy(8);
            }
        }
        // start the swing?
        if (state == statePlay)
        {
            if (pressed[16])
            {
                if (pose != poseGrab &&
                        pose != poseSwingB &&
                        pose != poseSwingA &&
                        pose != poseSwingC)
                {
                    setState(stateWindUp, false);
                }
            }
        }
    }
    
    /**
     * Releasing key code -5 in any state before stateGrab fixes the launch; released in statePlay,
     * it launches with swingPhase 0, which is a weak launch.
     */
    protected final void onKeyReleased(int keyCode, long time)
    {
        if (getPlayState() != 2)
        {
            return;
        }
        // launch the monkey?
        if (keyCode == -5)
        {
            if (pose != poseGrab &&
                    pose != poseSwingB &&
                    pose != poseSwingA &&
                    pose != poseSwingC)
            {
                if (state < stateGrab)
                {
                    setState(stateGrab, false);
                }
            }
        }
    }
    
    protected final void runTask()
    {
        // make sure to call parent method
        super.runTask();
        // Level data loads after the parent task runs.
        loadLevel();
    }
    
    public final void onResume()
    {
        // make sure to call parent method
        super.onResume();
        // Disposes every sprite and drops the data tables; the paint and tick methods use them, so
        // those methods cannot run afterward.
        monkey.dispose();
        monkey = null;
        carriedItem.dispose();
        carriedItem = null;
        hook.dispose();
        hook = null;
        playerSprites[0].dispose();
        playerSprites[1].dispose();
        playerSprites[0] = null;
        playerSprites[1] = null;
        indicator.dispose();
        indicator = null;
        background.dispose();
        background = null;
        basket.dispose();
        basket = null;
        branch.dispose();
        branch = null;
        scoreDigits.dispose();
        scoreDigits = null;
        hookFrameMap = null;
        armLengths = null;
        monkeyFrames = null;
        hitBox = null;
        hitBoxOffsets = null;
        catchTargets = null;
        throwFrames = null;
        restFrames = null;
        windFrames = null;
        swingFrames = null;
        poseSprite = null;
        System.gc();
    }
    
    public final void onSuspend()
    {
        super.onSuspend();
    }
    
    public final void onRestore()
    {
        super.onRestore();
    }
    
    /**
     * Lost is checked first; 0 means the level is still undecided.
     */
    protected final int getResult()
    {
        if (lost)
        {
            return -1;
        }
        else if (won)
        {
            return 1;
        }
        return 0;
    }
    
    /**
     * The win and loss flags and the timer are checked even when not playing; the rest of the
     * state machine advances one step per tick, and only in play state 2.
     */
    protected final void onTick()
    {
        // level finished?
        if (state == stateWin)
        {
            // The locked setPose applies only after the current pose animation ends; won is set on
            // the tick it does.
            setPose(poseRelease, true);
            if (pose == poseRelease)
            {
                won = true;
            }
        }
        else if (state == stateGameOver)
        {
            lost = true;
        }
        // timer ran out?
        if (getTimer().getRemaining() == 0)
        {
            // Unlocked, so it overrides any state, including a win whose release pose has not yet
            // applied.
            setState(stateGameOver, false);
        }
        // abort sequence if player is not playing
        if (!isPlaying())
        {
            return;
        }
        // Poses update on every playing tick, including in statePlay.
        updatePose();
        // check player's action
        if (state == statePlay)
        {
            return;
        }
        else if (state == stateWindUp)
        {
            setState(stateSwing, false);
        }
        else if (state == stateSwing)
        {
            updateSwing();
        }
        else if (state == stateGrab)
        {
            // The monkey launches from the hook's x. At or below the threshold the speed is 10,
            // sending it down the slowing path; above it, the speed is half the phase plus or
            // minus up to 5. A strong launch starts at phase 56 or more, so its speed is at least
            // 23, and 10 marks only weak launches.
            monkeyPos[0] = hookPos[0];
            if (!(swingPhase > swingThreshold))
            {
                fallSpeed = 10;
            }
            else
            {
                fallSpeed = swingPhase / 2 + randomBelow(6) * randomSign();
            }
            setState(stateLift, false);
        }
        else if (state == stateLift)
        {
            // Waits for paintHook to bring the lift animation to its last index.
            if (hookFrameIdx == hookFrameMap.length - 1)
            {
                if (fallSpeed != 10)
                {
                    setState(stateRise, false);
                }
                else
                {
                    setState(stateFall, false);
                }
            }
        }
        else if (state == stateRise)
        {
            fallMonkey();
            updateMonkeyLevel();
            // The hit box is rebuilt on each tick because a resting player keeps wandering.
            updateHitBox();
            if (checkCatch())
            {
                setState(stateHit, false);
            }
            else if (monkeyPos[1] + (monkey.getFrameHeight() / 2) + (armLengths[armLevel] / 2) < 30)
            {
                // A miss is declared once the carried item's anchor, the monkey center plus half
                // the arm length, rises above y 30.
                setState(stateMiss, false);
            }
        }
        else if (state == stateFall)
        {
            accelerateFall();
            updateMonkeyLevel();
            if (fallSpeed < 0)
            {
                // Locked, so the miss waits for the monkey animation's current cycle to end.
                setState(stateMiss, true);
            }
        }
        else if (state == stateMiss)
        {
            ((GameFlowScreen)getScene()).playSound(soundFiles[1], 1);
            // +2 takes rest to poseSwingA and ready to poseSwingC.
            setPose(pose + 2, false);
            setState(stateReset, false);
        }
        else if (state == stateHit)
        {
            ((GameFlowScreen)getScene()).playSound(soundFiles[0], 1);
            addScore(hitScores[level]);
            // +1 takes rest to poseGrab and ready to poseSwingB.
            setPose(pose + 1, false);
            setState(stateReset, false);
            // Counted after stateReset is set, so reaching the target replaces it with stateWin on
            // the same tick.
            catchCount++;
            // reached target?
            if (catchCount == catchTargets[level])
            {
                setState(stateWin, false);
            }
        }
        else if (state == stateReset)
        {
            updateHook();
            // Applies only once updateHook has cleared stateLocked at the end of the return, and
            // resetRound runs only on that tick.
            setState(statePlay, true);
            if (state == statePlay)
            {
                resetRound();
            }
        }
    }
    
    /**
     * The call order sets the stacking, from the background up to the meter on top; several calls
     * also advance animation counters, so each paint is a step of those animations.
     */
    protected final void paintGame(Graphics g)
    {
        paintBackground(g);
        paintPlayer(g);
        paintMonkey(g);
        paintFallingMonkey(g);
        paintHook(g);
        paintCatchCount(g);
        paintSwingMeter(g);
    }
}
