/*
 * Runs a side-scrolling platform minigame: the player stands on platforms (the obstacles) that
 * scroll left and must jump from one to the next until a finish platform arrives. Enemies bob
 * beside some platforms, and above the lowest difficulty a timed effect can sting the player.
 * runTask loads the images and builds the sprites. While the play state is 2, onTick scrolls the
 * layers, then runs updateObstacles, updateEnemies, updatePlayer and updateBonus in that order, so
 * each step sees positions the previous one just set. The shared fields targetObstacle,
 * playerState, finishReached and currentHitSet link the player to its platform and to the
 * collision tests. getResult turns that state into a win, a loss, a lost life or keep-playing.
 */
package com.al.syveto.minigame.minigame2;

import com.syveto.GameFlowScreen;
import com.syveto.minigame.MiniGameScreen;
import com.al.syveto.util.AnimatedSprite;
import javax.microedition.lcdui.Graphics;

/**
 * Player states index the parallel player tables: 0 stand, 1 walk, 2 jump, 3 descend, 4 stung, 5
 * land, 6 fall off. Enemy states index the enemy tables: 0 rise, 1 sink, 2 and 3 attack, 4 fly up.
 */
public final class MonkeyRunGame extends MiniGameScreen {
    
    /**
     * Read once at construction and used as the row index into obstacleSchedule, bonusSchedule and
     * enemySchedule, which each have three rows, so it must be 0, 1 or 2.
     */
    private final int difficulty =
            GameFlowScreen.getDifficulty();
    private AnimatedSprite background;
    private AnimatedSprite groundTile;
    /**
     * Four scrolling layers, by slot: 0 the background, 1 and 2 the ground strips at the bottom, 3
     * the row of platform tops behind the platforms. Each slot gets a single-frame looping
     * sequence built from the same slot of the three tables below.
     */
    private TiledSprite groundActors[] = new TiledSprite[4];
    private FrameSequence groundAnims[] = new FrameSequence[4];
    
    /**
     * Frame per layer: layers 0 and 1 use frame 0, and layers 2 and 3 use frame 1 of the image
     * they are painted with.
     */
    private final byte[][] groundAnimFrames = {
        {0},
        {0},
        {1},
        {1}
    };
    
    private final int[][] groundAnimDurations = {
        {12},
        {12},
        {12},
        {12}
    };
    
    /**
     * Only the x values differ between layers. onTick expects each layer to drift left and wraps
     * it back by one tile once it passes -frameWidth.
     */
    private final int[][][] groundAnimBounds = {
        {{-200, 0}},
        {{-500, 0}},
        {{-1000, 0}},
        {{-400, 0}}
    };
    
    private AnimatedSprite grassTiles[] =
            new AnimatedSprite[2];
    
    /**
     * Each file is paired with the two counts in the same row of grassFrameCounts, which go
     * straight to AnimatedSprite.load. grassTiles[0] is painted as the platform tops and layer 3.
     * grassTiles[1] supplies the stalk frames drawn below them.
     */
    private final String[] grassFileNames = {
        "g202.png",
        "g203.png",
    };
    
    private final int[][] grassFrameCounts = {
        {1, 2},
        {2, 1}
    };
    
    /**
     * Horizontal speed of every platform and enemy, and the basis of the player's rest and walk
     * speeds. updatePlayer compares speed*3/1000 with pixel distances, so speeds are thousandths
     * of a pixel per update, and -2000 is two pixels leftward per update.
     */
    private int scrollSpeed = -2000;
    
    //Ground y coordinate
    private final int groundY = 130-GameFlowScreen.bottomOffset;
    
    /**
     * Set in runTask from the platform-top frame width. It drives spawn centering, the landing and
     * fall-off tolerances, the finish trigger and the off-screen removal test.
     */
    private int obstacleWidth;
    
    /**
     * Single-frame, non-looping sequences. spawnObstacle builds every platform from entry 0, and
     * onResume releases both.
     */
    private final FrameSequence obstacleFrames[] = {
        new FrameSequence(new byte[] {0}, false, new int[] {0}),
        new FrameSequence(new byte[] {1}, false, new int[] {0})
    };
    
    /**
     * Fixed pool of four platform slots. A slot is filled by spawnObstacle and emptied when its
     * platform scrolls off the left edge. targetObstacle, finishObstacleIndex and enemyTargets
     * store slot indices, so they follow whatever platform occupies that slot.
     */
    private TiledSprite obstacles[] = new TiledSprite[4];
    
    /**
     * Updates left until the next platform spawns. Zero means nothing is pending, which is the
     * lasting state once the schedule is used up.
     */
    private int spawnCountdown = 0;
    
    /**
     * Per difficulty, the update gaps between platform spawns. scheduleNextObstacle reads entry
     * schedulePos and then advances it. With 21 entries: the spawn at pos 20 loads gap 60 and
     * moves pos to 21. Sixty updates later spawnObstacle sees 21 == length and makes that platform
     * the finish, and nothing more is scheduled.
     */
    private final int obstacleSchedule[][] = {
        //easy
        {
            1,
            60, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 60
        },
        //medium
        {
            1,
            60, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 60
        },
        //hard
        {
            1,
            60, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 60
        }
    };
    
    //Position in obstacle spawn schedule
    private int schedulePos = 0;
    
    /**
     * Number of stalk tiles stacked under each layer-3 tile. It is computed in runTask from the
     * available height.
     */
    private int visibleTiles = 0;
    
    /**
     * Slot of the finish platform. It is only meaningful once finishSpawned is true.
     */
    private int finishObstacleIndex;
    
    private boolean finishSpawned = false;
    /**
     * Set by updateObstacles when the finish platform nears the right edge. From then on the
     * layers, platforms and enemies are kept inactive, including after onRestore and onReset.
     */
    private boolean finishReached = false;
    
    private AnimatedSprite playerImage;
    
    /**
     * Changed only through setPlayerState, which also swaps the player's animation to match.
     */
    private int playerState = 0;
    
    /**
     * Row i of playerAnimFrames, playerAnimLoop, playerAnimDurations and playerAnimBounds all
     * describe state i. Each durations and bounds row must be as long as its frames row (for
     * example Jump has 11 of each).
     */
    private final byte[][] playerAnimFrames = {
        //Stand
        {9},
        //Walk
        {8, 9, 10},
        //Jump
        {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4},
        //Descend
        {4, 5},
        //Stung
        {6, 7, 6, 7},
        //Land
        {5, 3},
        //Fall off
        {5}
    };
    
    private final boolean[] playerAnimLoop = {
        false,
        true,
        false,
        false,
        false,
        false,
        false
    };
    
    private final int[][] playerAnimDurations = {
        //Stand
        {5},
        //Walk
        {3, 3, 3},
        //Jump
        {1, 1, 1, 2, 4, 4, 4, 4, 4, 4, 4},
        //Descend
        {2, 5},
        //Stung
        {5, 5, 5, 5},
        //Land
        {1, 1},
        //Fall off
        {1}
    };
    
    /**
     * Only the Jump rows hold non-zero values, all negative y, growing to -9000 from the fourth
     * frame on.
     */
    private final int[][][] playerAnimBounds = {
        //Stand
        {{0, 0}},
        //Walk
        {{0, 0}, {0, 0}, {0, 0}},
        //Jump
        {{0, 0}, {0, 0}, {0, -3000},
        {0, -4000}, {0, -9000}, {0, -9000}, {0, -9000},
        {0, -9000}, {0, -9000}, {0, -9000}, {0, -9000}},
        //Descend
        {{0, 0}, {0, 0}},
        //Stung
        {{0, 0}, {0, 0}, {0, 0},{0, 0}},
        //Land
        {{0, 0}, {0, 0}},
        //Fall off
        {{0, 0}}
    };
    
    //Player collision overlay (x, y, width, height)
    private final int playerHitSets[][] = {
        {3, 36, 51, 42},
        {8, 4, 37, 39}
    };
    /**
     * Reset to set 0 at the start of each updatePlayer, and switched to the smaller set 1 on jump
     * frames 3 and 4 and while descending. updateEnemies runs before updatePlayer, so enemy hits
     * test the previous update's box, while updateBonus tests the current one.
     */
    private int currentHitSet[] = playerHitSets[0];
    
    /**
     * Built in runTask. The player starts on entry 0, and later states get fresh sequences from
     * setPlayerState.
     */
    private FrameSequence playerAnims[] = new FrameSequence[playerAnimFrames.length];
    
    private TiledSprite player;
    
    /**
     * The player must rise above this y before state 2 turns into descent. A jump press sets it,
     * and releasing the jump key early can lower the jump height.
     */
    private int jumpTopY = 0;
    
    /**
     * X speed while standing. Because it equals scrollSpeed, a standing player rides along with
     * its platform. updateObstacles sets it to 0 at the finish, where the platforms stop.
     */
    private int playerRestX = scrollSpeed;
    
    /**
     * Walk speed of -4000. Key -3 applies it as is (leftward) and key -4 negates it. Relative to a
     * platform moving at -2000, that is -2000 left versus +6000 right.
     */
    private int playerBounceSpeed = scrollSpeed * 2;

    //Jump height offsets (short hop, full jump)
    private final int[] jumpPadOffsets = {
        10,
        50,
    };
    
    //Duration of the landing animation
    private int hitDuration = playerAnimDurations[5][0] +
            playerAnimDurations[5][1];
    
    /**
     * Slot of the platform the player stands on or last landed on. It drives the fall-off test,
     * enemy attacks and finish detection. It starts at 0, the slot runTask's first platform takes.
     */
    private int targetObstacle = 0;
    
    //Set once the stung animation has finished
    private boolean playerStuck = false;
    
    /**
     * Slot 0 is drawn with row 0 of effectClips and effectOffsets, slot 1 with row 1 (the shadow
     * rows).
     */
    private AnimatedSprite effectImages[] = new AnimatedSprite[2];
    
    /**
     * Per difficulty, the update gaps between bonus spawns, 20 each. On easy, scheduleNextBonus
     * still loads a countdown, but updateBonus only counts down when difficulty is not 0, so no
     * bonus appears there.
     */
    private final int[][] bonusSchedule = {
        //easy 20
        {
            100, 120, 80, 120, 100, 80, 140, 120, 120, 140,
            80, 100, 100, 120, 80, 100, 120, 140, 80, 120
        },
        //medium 20
        {
            120, 80, 140, 80, 100, 120, 140, 100, 100, 140,
            100, 120, 80, 100, 120, 140, 120, 140, 80, 120
        },
        //hard 20
        {
            100, 80, 80, 100, 80, 100, 100, 120, 120, 100,
            100, 80, 80, 100, 120, 80, 120, 100, 80, 120
        }
    };
    
    //Vertical offset of the effect clips
    private int baseY = -30;
    /**
     * Per bonus frame 0 to 6, the screen clip for the effect (row 0) and its shadow (row 1) of an
     * unmirrored bonus. baseY and bottomOffset are added at construction; baseY already holds -30
     * because field initializers run in textual order.
     */
    private final int[][][] effectClips = {
        //Effect clips per frame (x, y, width, height)
        {
            {-14, -2+baseY-GameFlowScreen.bottomOffset, 52, 35},
            {2, 34+baseY-GameFlowScreen.bottomOffset, 52, 35},
            {28, 67+baseY-GameFlowScreen.bottomOffset, 46, 45},
            {86, 80+baseY-GameFlowScreen.bottomOffset, 34, 50},
            {158, 50+baseY-GameFlowScreen.bottomOffset, 31, 73},
            {181, 30+baseY-GameFlowScreen.bottomOffset, 71, 41},
            {189, 2+baseY-GameFlowScreen.bottomOffset, 71, 41}
        },
        //Shadow clips
        {
            {33, -38+baseY-GameFlowScreen.bottomOffset, 43, 45},
            {49, -2+baseY-GameFlowScreen.bottomOffset, 43, 45},
            {69, 0+baseY-GameFlowScreen.bottomOffset, 35, 68},
            {111, 0+baseY-GameFlowScreen.bottomOffset, 10, 84},
            {129, -16+baseY-GameFlowScreen.bottomOffset, 35, 68},
            {142, -12+baseY-GameFlowScreen.bottomOffset, 43, 45},
            {150, -40+baseY-GameFlowScreen.bottomOffset, 43, 45}
        }
    };
    /**
     * X positions of the effect and shadow per bonus frame. drawBonusEffect takes the y from
     * effectClips instead.
     */
    private final int[][][] effectOffsets = {
        //Effect offsets per frame
        {
            {-14, -2},
            {2, 34},
            {-24, 67},
            {-12, 80},
            {26, 50},
            {18, 30},
            {26, 2}
        },
        //Shadow offsets
        {
            {33, -38},
            {49, -2},
            {27, 0},
            {33, 0},
            {119, -16},
            {97, -12},
            {105, -40}
        }
    };
    /**
     * Seven non-looping frames whose numbers match the seven rows of effectClips and
     * effectOffsets. Their durations below total 6+6+7+5+4+2+2 = 32.
     */
    private final byte[] bonusIds = {
        0, 1, 2, 3, 4, 5, 6
    };
    private final int[] bonusFrameRates = {
        6, 6, 7, 5, 4, 2, 2
    };
    /**
     * Shared template sequence. Each spawn wraps it in a new TiledSprite, and onResume releases
     * it.
     */
    private FrameSequence bonusAnim;
    private boolean bonusFlipped;
    private TiledSprite bonus;
    
    /**
     * Next bonusSchedule entry to read. It stops advancing after the 20th.
     */
    private int bonusSchedulePos;
    private int bonusCountdown;
    
    //Hitbox of the bonus effect on its hitting frame
    private final int[] bonusHitbox = {15, 13, 11, 29};
    
    /**
     * Loaded by runTask as a 3-by-2 frame grid.
     */
    private AnimatedSprite enemyImage;
    
    /**
     * Values of schedulePos at which the next spawned platform also gets an enemy. enemyCount
     * walks the row and stops on its last index.
     */
    private final int[][] enemySchedule = {
        //easy
        {
            3, 5, 7, 10, 12, 15, 17, 20
        },
        //medium
        {
            2, 4, 5, 7, 8, 10, 12, 14, 16, 19, 20
        },
        //hard
        {
            2, 3, 5, 6, 8, 9, 10, 13, 14, 15, 17, 18, 19, 20
        }
    };
    
    /**
     * Attack rows 2 and 3 share frames. updateEnemies picks 2 for a mirrored enemy and 3
     * otherwise.
     */
    private final byte[][] enemyAnimFrames = {
        //rise 0
        {0, 0, 1},
        //sink 1
        {0, 1, 1},
        //attack 2
        {3, 4, 5, 3, 4, 5},
        //attack 3
        {3, 4, 5, 3, 4, 5},
        //fly up 4
        {0, 0, 1}
    };
    
    private final int[][] enemyAnimDurations = {
        {1, 3, 4},
        {4, 1, 3},
        {2, 2, 2, 2, 2, 2},
        {2, 2, 2, 2, 2, 2},
        {1, 1, 1}
    };
    
    /**
     * Non-zero y values: rise starts with -8000, sink's second frame has +12000, fly up starts
     * with -15000.
     */
    private final int[][][] enemyAnimBounds = {
        //rise
        {{0, -8000}, {0, 0}, {0, 0}},
        //sink
        {{0, 0}, {0, 12000}, {0, 0}},
        //attack
        {{0, 0}, {0, 0}, {0, 0},{0, 0}, {0, 0}, {0, 0}},
        //attack
        {{0, 0}, {0, 0}, {0, 0},{0, 0}, {0, 0}, {0, 0}},
        //fly up
        {{0, -15000}, {0, 0}, {0, 0}}
    };
    
    //Is enemy looped
    private boolean enemyLoop[] = new boolean[] {
        true,
        true,
        false,
        false,
        true
    };
    
    /**
     * State of the enemy in the same slot of enemies. It is kept in step with its sequence by
     * setEnemyState.
     */
    private int enemyStates[] = new int[4];
    
    private TiledSprite enemies[] = new TiledSprite[4];
    
    /**
     * Initial sequences built in runTask. spawnEnemy replaces them at once via setEnemyState.
     */
    private FrameSequence enemyAnims[] =
            new FrameSequence[enemyAnimFrames.length];
    
    /**
     * Index into this difficulty's enemySchedule row of the next spawn threshold.
     */
    private int enemyCount;
    
    /**
     * Resting y. Rise and sink swing an enemy between enemyY - h/3 and enemyY + h/3, where h is
     * the enemy frame height.
     */
    private int enemyY;
    
    /**
     * Platform slot each enemy belongs to. updateEnemies compares it with targetObstacle.
     */
    private int enemyTargets[] = new int[4];
    
    //Hitbox of an enemy (x, y, width, height)
    private final int enemyHitbox[] = {10, 0, 39, 38};
    
    //If round already passed
    private boolean playerReachedFinish = false;

    private AnimatedSprite distanceBar;
    
    private AnimatedSprite progressBackground;
    
    //Position and size of the progress bar
    private int progressWidth;
    private int progressHeight;
    private int progressX;
    private int progressY;
    
    /**
     * Only passes its arguments up; runTask does all loading.
     */
    public MonkeyRunGame(final String name, final int stage, final boolean replay) {
        super(name, 1,
                stage, replay);
    }

    /**
     * Loads and builds everything, reporting progress. The order matters: the tile images before
     * sizing the layers, obstacleWidth before the first spawn, the player before spawnObstacle
     * centres the first platform under it, and all sprites before initRound activates them.
     */
    public final void runTask() {
        super.runTask();
        background = AnimatedSprite.load("g201.jpg");
        for (int i = 0; i < grassTiles.length; ++i) {
            grassTiles[i] = AnimatedSprite.load(
                    grassFileNames[i],
                    grassFrameCounts[i][0],
                    grassFrameCounts[i][1]);
        }
        
        setProgress(20);
        groundTile = AnimatedSprite.load("g204.png", 2, 1);
        
        for (int i = 0; i < groundActors.length; ++i) {
            groundAnims[i] = new FrameSequence(groundAnimFrames[i], true,
                    groundAnimDurations[i], groundAnimBounds[i]);
            groundActors[i] = new TiledSprite(groundAnims[i]);
            if (i == 0) {
                // canvasWidth/frameWidth + 2 tiles keep the layer covering the screen after it
                // drifts up to one tile left; a 240-wide canvas with 50-wide tiles gives 4+2 = 6
                // tiles, 300 pixels. The byte cast caps the count at 127.
                groundActors[0].setTileCounts(new byte[] {
                    (byte) (getCanvasWidth() / background.getFrameWidth()+2), 1
                });
                groundActors[0].setPosition(0, 0);
            } else if (i == 3) {
                groundActors[3].setTileCounts(new byte[] {
                    (byte) (getCanvasWidth() / grassTiles[0].getFrameWidth()+2), 1
                });
                groundActors[3].setPosition(0, 0);
            } else {
                groundActors[i].setTileCounts(
                        new byte[] {(byte) (getCanvasWidth() /
                        groundTile.getFrameWidth()+2), 1});
                // Ground strips sit on the bottom of the available height.
                groundActors[i].setPosition(0, getAvailableHeight() -
                        groundTile.getFrameHeight());
            }
        }
        setProgress(40);
        // Example: available height 300, ground tile 40 high, stalk tile 20 high: (300-20)/20+1 =
        // 15 tiles.
        visibleTiles = (getAvailableHeight() - groundTile.getFrameHeight() / 2)
                / grassTiles[1].getFrameHeight() + 1;
        obstacleWidth = grassTiles[0].getFrameWidth();
        // Called before the first spawn. It loads gap 1 and moves schedulePos to 1, so the next
        // update spawns a second platform at the right edge and only then loads the gap of 60.
        scheduleNextObstacle();

        setProgress(80);
        playerImage = AnimatedSprite.load("g205.png", 4, 3);

        for (int i = 0; i < playerAnims.length; ++i) {
            playerAnims[i] = new FrameSequence(playerAnimFrames[i],
                    playerAnimLoop[i], playerAnimDurations[i],
                    playerAnimBounds[i]);
        }

        player = new TiledSprite(playerAnims[playerState]);

        // Puts the player's bottom edge 10 pixels below the platform top, the same line
        // updatePlayer's landing test measures from.
        player.setPosition(53, groundY-playerImage.getFrameHeight()+10);

        player.setSpeed(playerRestX, 0);

        // Centres the first platform under the player in slot 0: player x 53, width 60 and
        // platform width 50 give 53+30-25 = 58.
        spawnObstacle(player.getX() + playerImage.getFrameWidth() / 2 - obstacleWidth / 2);

        for (int i = 0; i < effectImages.length; ++i) {
            // Loads g206.png into slot 0 and g207.png into slot 1.
            effectImages[i] = AnimatedSprite.load("g" + (206 + i) + ".png", 1, 1);
        }

        bonusAnim = new FrameSequence(bonusIds, false, bonusFrameRates);
        scheduleNextBonus();

        enemyImage = AnimatedSprite.load("g210.png", 3, 2);

        for (int i = 0; i < enemyAnimFrames.length; ++i) {
            enemyAnims[i] = new FrameSequence(enemyAnimFrames[i], true, enemyAnimDurations[i], enemyAnimBounds[i]);
        }

        // Enemies rest with their bottom edge bottomOffset above the available height.
        enemyY = getAvailableHeight() - enemyImage.getFrameHeight() - GameFlowScreen.bottomOffset;
        distanceBar = AnimatedSprite.load("042.png");
        progressBackground = AnimatedSprite.load("0412.png");
        // The progress background sits flush left of the score panel. The bar's right end lines up
        // with bannerPos[0].
        progressBackground.setPosition(getCanvasWidth() - scorePanel.getFrameWidth() -
                progressBackground.getFrameWidth() + offsetX, 0);
        progressY = bannerPos[1] + 5;
        progressX = bannerPos[0] - distanceBar.getFrameWidth();
        progressWidth = distanceBar.getFrameWidth();
        progressHeight = distanceBar.getFrameHeight();
        initRound();
        setProgress(100);
        ((GameFlowScreen) getScene()).setMusic("200.mid");
    }

    /**
     * Four lives, and every sprite, the player included, is set running.
     */
    private void initRound() {
        setLives(4);
        setSceneActive(true);
    }

    /**
     * Releases all images, sprites and sequences and nulls player, the images, bonusAnim,
     * grassTiles, enemyStates and enemyTargets. After this, onTick, paintGame and the key handlers
     * must not run. The actor arrays themselves are kept but emptied.
     */
    public final void onResume() {
        super.onResume();
        background.dispose();
        background = null;
        groundTile.dispose();
        groundTile = null;
        disposeActors(groundActors);
        disposeAnimations(groundAnims);
        AnimatedSprite.disposeAll(grassTiles);
        grassTiles = null;
        disposeActors(obstacles);
        disposeAnimations(obstacleFrames);
        playerImage.dispose();
        playerImage = null;
        player.release();
        player = null;
        disposeAnimations(playerAnims);
        AnimatedSprite.disposeAll(effectImages);
        effectImages = null;
        if (bonus != null) {
            bonus.release();
            bonus = null;
        }
        bonusAnim.release();
        bonusAnim = null;
        enemyImage.dispose();
        enemyImage = null;
        disposeActors(enemies);
        disposeAnimations(enemyAnims);
        enemyStates = null;
        enemyTargets = null;
        distanceBar.dispose();
        distanceBar = null;
        progressBackground.dispose();
        progressBackground = null;
        System.gc();
    }

    public final void onRestore() {
        super.onRestore();
        // Restarts the player, the bonus and every layer, platform and enemy.
        setSceneActive(true);
        //once the finish is reached the background stays still
        if (finishReached) {
            setAllActive(false);
        }
    }

    /**
     * Freezes the player, the bonus and every layer, platform and enemy.
     */
    public final void onSuspend() {
        super.onSuspend();
        setSceneActive(false);
    }

    /**
     * Skips empty slots and clears each one it releases, so a second call finds only nulls and
     * does nothing.
     */
    private void disposeActors(final TiledSprite[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
    }

    /**
     * Same pattern as disposeActors, for sequences.
     */
    private void disposeAnimations(final FrameSequence[] anims) {
        for (int i = 0; i < anims.length; ++i) {
            if (anims[i] != null) {
                anims[i].release();
                anims[i] = null;
            }
        }
    }

    private void setActorsActive(final boolean active,
            final TiledSprite[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] != null) {
                actors[i].setActive(active);
            }
        }
    }

    /**
     * Covers the layers, platforms and enemies but not the player or bonus. The finish freeze uses
     * it so the player can still move.
     */
    private void setAllActive(final boolean active) {
        setActorsActive(active, groundActors);
        setActorsActive(active, obstacles);
        setActorsActive(active, enemies);
    }

    /**
     * Everything setAllActive covers, plus the player and any live bonus.
     */
    private void setSceneActive(final boolean active) {
        setAllActive(active);
        player.setActive(active);
        if (bonus != null) {
            bonus.setActive(active);
        }
    }

    /**
     * Takes the first free slot. If all four are full, no platform appears, but the caller still
     * advances the schedule. The enemy test example on easy, row {3,5,...,20}: with enemyCount 0
     * an enemy appears at pos 3 and enemyCount moves to 1 (threshold 5). Once enemyCount rests on
     * the last index, the upper bound allows spawns only at pos 20. enemyCount advances even if
     * the enemy pool is full.
     */
    private void spawnObstacle(final int x) {
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i] == null) {
                obstacles[i] = new TiledSprite(obstacleFrames[0]);
                obstacles[i].setPosition(x, groundY);
                //last obstacle of the schedule marks the finish
                if (schedulePos == obstacleSchedule[difficulty].length) {
                    obstacles[i].setPosition(x, groundY - 20);
                    finishObstacleIndex = i;
                    finishSpawned = true;
                    
                }
                obstacles[i].setSpeed(scrollSpeed, 0);
                obstacles[i].setActive(true);
                if (schedulePos >= enemySchedule[difficulty][enemyCount] &&
                        schedulePos <= enemySchedule[difficulty]
                        [enemySchedule[difficulty].length-1]) {
                    spawnEnemy(x, i);
                    if (enemyCount <
                            enemySchedule[difficulty].length-1) {
                        ++enemyCount;
                    }
                }
                return;
            }
        }
    }

    /**
     * Moves each platform, handles the finish, frees platforms that leave the screen and runs the
     * spawn countdown.
     */
    private void updateObstacles() {
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i] != null) {
                obstacles[i].update();
                //reached last obstacle, pause all
                if (finishSpawned && i == finishObstacleIndex) {
                    // With a 240-wide canvas and 50-wide platforms, this fires once the finish
                    // platform's x is 214 or less, and keeps re-applying each update after that.
                    if (
                            (obstacles[i].getX()) <=
                            getCanvasWidth() - obstacleWidth +
                            24
                            ) {
                        setAllActive(false);
                        playerRestX = 0;
                        playerBounceSpeed = scrollSpeed * 2;
                        // A standing player stops with its halted platform, while a jumping or
                        // falling one keeps its x speed.
                        player.setSpeed(
                                playerState ==
                                0 ? 0 : player.getSpeedX(),
                                player.getSpeedY()
                                );
                        finishReached = true;
                    }
                }
                // A platform fully past the left edge frees its slot and scores 40.
                if (obstacles[i].getX() + obstacleWidth < 0) {
                    obstacles[i].release();
                    obstacles[i] = null;
                    addScore(40);
                }
            }
        }

        if (spawnCountdown > 0) {
            --spawnCountdown;
            if (spawnCountdown <= 0) {
                // Spawns first and schedules afterwards, so spawnObstacle sees the schedulePos
                // whose gap just elapsed; the pos 21 spawn is the finish.
                spawnObstacle(getCanvasWidth());
                scheduleNextObstacle();
            }
        }
    }

    /**
     * Does nothing once schedulePos has passed the last entry, leaving spawnCountdown at 0 and
     * ending spawns.
     */
    private void scheduleNextObstacle() {
        if (schedulePos <= obstacleSchedule[difficulty].length-1) {
            spawnCountdown =
                    obstacleSchedule[difficulty][schedulePos];
            ++schedulePos;
        }
    }

    /**
     * Per enemy: start an attack when the player is on its platform, swing between the rise and
     * sink limits, resolve attacks, and free it off-screen.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].update();
                // A sinking enemy never starts an attack; it must first turn back to rising.
                if (enemyStates[i] != 1 &&
                        enemyTargets[i] == targetObstacle) {
                    if (enemyStates[i] != 4 &&
                            enemyStates[i] != 2 && enemyStates[i] != 3) {
                        //attack the player on this obstacle
                        setEnemyState(i, 4);
                    }
                }
                // Rising until h/3 above enemyY, then sinking until h/3 below, where h is the
                // enemy frame height; this repeats while the player is elsewhere.
                if (enemyStates[i] == 0) {
                    if (enemies[i].getY() <=
                            enemyY - enemyImage.getFrameHeight() / 3) {
                        //start moving down
                        setEnemyState(i, 1);
                    }
                } else if (enemyStates[i] == 1) {
                    if (enemies[i].getY() >=
                            enemyY + enemyImage.getFrameHeight() / 3) {
                        //start moving up
                        setEnemyState(i, 0);
                    }
                } else if (enemyStates[i] == 4) {
                    // Fly-up ends 10 pixels above the platform-top line.
                    if (enemies[i].getY() <= groundY - 10) {
                        setEnemyState(i, enemies[i].isMirrored() ? 2 : 3);
                    }
                } else if (enemyStates[i] == 2 || enemyStates[i] == 3) {
                    // A hit stings the player, sends the enemy sinking and vibrates for 500. A
                    // miss just waits for the non-looping attack to finish.
                    if (collides(enemies[i].getPosition(), enemyHitbox,
                            enemyImage.getFrameWidth(), enemies[i].isMirrored(),
                            player.getPosition(), currentHitSet,
                            playerImage.getFrameWidth(),
                            player.isMirrored())) {
                        setPlayerState((byte) 4);
                        setEnemyState(i, 1);
                        vibrate(500);
                    } else {
                        if (enemies[i].getSequence().isFinished()) {
                            setEnemyState(i, 1);
                        }
                    }
                    // Checked after the hit test, so an attack is cut short as soon as the player
                    // lands on another platform.
                    if (enemyTargets[i] != targetObstacle) {
                        setEnemyState(i, 1);
                    }
                }
                // Freed once entirely past the left edge.
                if (enemies[i].getX() + enemyImage.getFrameWidth() < 0) {
                    enemies[i].release();
                    enemies[i] = null;
                }
            }
        }
    }

    /**
     * Builds a fresh sequence each time, so the new animation starts from its first frame.
     */
    private void setEnemyState(final int index, final int newState) {
        enemyStates[index] = newState;
        enemies[index].setSequence(new FrameSequence(
                enemyAnimFrames[newState], enemyLoop[newState],
                enemyAnimDurations[newState], enemyAnimBounds[newState]
                ));
    }

    /**
     * Uses the first free slot; if all four are taken, no enemy spawns. The start state is random,
     * 0 (rise) or 1 (sink), and so is the mirroring.
     */
    private void spawnEnemy(final int x, final int trapIndex) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] == null) {
                final int content =
                        Math.abs(
                        GameFlowScreen.random.nextInt()) %
                        2;
                enemies[i] = new TiledSprite(enemyAnims[content]);
                setEnemyState(i, content);
                final boolean flipped =
                        Math.abs(GameFlowScreen.random.nextInt()) % 2 != 0;
                enemies[i].setMirrored(flipped);
                int positionX;
                if (flipped) {
                    // Places the enemy against the platform's stalk. With platform width 50, stalk
                    // 10 and enemy 40: mirrored gives 20, unmirrored gives 30-40+5 = -5.
                    positionX = (obstacleWidth - grassTiles[1].getFrameWidth()) / 2;
                } else {
                    positionX = ((obstacleWidth + grassTiles[1].getFrameWidth()) / 2
                            - enemyImage.getFrameWidth() + 5);
                }
                enemies[i].setPosition(x + positionX, enemyY);
                enemies[i].setSpeed(scrollSpeed, 0);
                enemies[i].setActive(true);
                enemyTargets[i] = trapIndex;
                return;
            }
        }
    }

    /**
     * Advances the player, then runs the rules of its current state, then keeps it on screen.
     */
    private void updatePlayer() {
        player.update();
        currentHitSet = playerHitSets[0];
        if (playerState == 0 || playerState == 1) {
            //player left the top of the obstacle
            if (player.getX() +
                    playerImage.getFrameWidth() * 2 / 3 <
                    obstacles[targetObstacle].getX() + 12 ||
                        player.getX() + playerImage.getFrameWidth() -
                    playerImage.getFrameWidth() * 2 / 3 >
                        obstacles[targetObstacle].getX() +
                        obstacleWidth - 24) {
                setPlayerState((byte) 6);
                // Drops the player 23 pixels at once and lets it fall at 6 pixels per update.
                player.setY(player.getY() + 23);
                player.setSpeed(0, 6000);
            }
            // Standing on the finish platform after the finish is reached counts as arrival;
            // getResult still needs state 0 for the win.
            if (finishReached &&
                    targetObstacle == finishObstacleIndex) {
                playerReachedFinish = true;
            }
        } else if (playerState == 2) {
            if (player.getSequence().currentFrame() == 3 ||
                player.getSequence().currentFrame() == 4) {
                currentHitSet = playerHitSets[1];
            }
            // Past the apex, descent starts at 6 pixels per update.
            if (player.getY() < jumpTopY) {
                setPlayerState((byte) 3);
                player.setSpeed(player.getSpeedX(), 6000);
            }
        } else if (playerState == 3) {
            currentHitSet = playerHitSets[1];
            for (int i = 0; i < obstacles.length; ++i) {
                if (obstacles[i] != null) {
                    int delta = player.getY() +
                            playerImage.getFrameHeight() -
                            (obstacles[i].getY() + 10);
                    // Lands only if that distance is positive and less than the next three updates
                    // of fall. At speed 6000 that means 1 to 17 pixels.
                    if (delta < player.getSpeedY() * 3 / 1000
                            && delta >
                                0 //obstacle is below the player
                            ) {
                        // Compares horizontal centres as predicted three updates ahead, so a
                        // moving player and platform are matched where they will be. With platform
                        // width 50, the centres must come within 13 pixels.
                        int sideDelta = Math.abs(
                                player.getX() +
                                playerImage.getFrameWidth() / 2 +
                                player.getSpeedX() * 3 / 1000 -
                                (obstacles[i].getX() + obstacleWidth / 2 +
                                obstacles[i].getSpeedX() * 3 / 1000));
                        if (sideDelta <= obstacleWidth / 2 - 12) {
                            setPlayerState((byte) 5);
                            // Covers the remaining distance during the two-update landing
                            // animation: delta 10 gives 10*1000/2 = 5000.
                            player.setSpeed(player.getSpeedX(), delta * 1000 / hitDuration);
                            targetObstacle = i;
                            if (finishReached &&
                                targetObstacle == finishObstacleIndex) {
                                playerReachedFinish = true;
                            }
                            break;
                        }
                    }
                }
            }
        } else if (playerState == 5) {
            // After landing, the player stands and rides with the platform.
            if (player.getSequence().isFinished()) {
                setPlayerState((byte) 0);
                player.setSpeed(playerRestX, 0);
            }
        } else if (playerState == 4) {
            // A stung player drifts with the scroll. Once the sting animation ends, playerStuck
            // makes getResult cost a life.
            player.setSpeed(scrollSpeed, 0);
            if (player.getSequence().isFinished()) {
                playerStuck = true;
            }
        }

        //keep the player inside the screen
        if (player.getX() < 0) {
        // Left edge: stop horizontal motion, pin at 0, and switch a standing player to the walk
        // animation without changing its speed.
        player.setSpeed(0, player.getSpeedY());
        player.setX(0);
            if (playerState == 0) {
                setPlayerState((byte) 1);
            }
        } else if (player.getX() >= getCanvasWidth() -
                playerImage.getFrameWidth()) {
            // Right edge: fall back to rest speed and pin so the frame stays inside the canvas.
            player.setSpeed(playerRestX, player.getSpeedY());
            player.setX(getCanvasWidth() - playerImage.getFrameWidth());
        }
    }

    /**
     * Advances a live bonus, stings the player on its hitting frame, frees it when done, and runs
     * the spawn countdown.
     */
    private void updateBonus() {
        if (bonus != null) {
            bonus.update();
            if (bonus.getSequence().currentFrame() == 3) {
                // The effect's hitbox is placed using the frame-3 clip's top-left, mirrored across
                // the canvas when the bonus is mirrored.
                if (collides(
                        new int[] {bonus.isMirrored() ?
                        getCanvasWidth() -
                        effectClips[0][3][0] -
                        effectClips[0][3][2] : effectClips[0][3][0],
                        effectClips[0][3][1]},
                        bonusHitbox, effectImages[0].getFrameWidth(),
                        bonus.isMirrored(), player.getPosition(),
                        currentHitSet, playerImage.getFrameWidth(),
                        player.isMirrored())) {
                    setPlayerState((byte) 4);
                    vibrate(500);
                }
            }
            if (bonus.getSequence().isFinished()) {
                bonus.release();
                bonus = null;
            }
        }
        // If a bonus is still alive when the countdown ends, spawnBonus does nothing but the
        // schedule still advances, so that spawn is lost.
        if (difficulty != 0 && bonusCountdown > 0) {
            --bonusCountdown;
            if (bonusCountdown <= 0) {
                spawnBonus();
                scheduleNextBonus();
            }
        }
    }
    
    /**
     * bonusFlipped is set false just above, so beeOffsets is always 0. The effect then starts at
     * effectOffsets[0][0] x (-14) and clip y, and the bonus moves right at 2000.
     */
    private void spawnBonus() {
        if (bonus == null) {
            bonus = new TiledSprite(bonusAnim);
            bonusFlipped = false;
            bonus.setMirrored(bonusFlipped);
            int beeOffsets = bonusFlipped ? 6 : 0;
            effectImages[0].setPosition(bonus.isMirrored() ?
                getCanvasWidth() - effectClips[0][beeOffsets][0] -
                effectClips[0][beeOffsets][2] :
                effectOffsets[0][beeOffsets][0],
                effectClips[0][beeOffsets][1]
                );
            bonus.setSpeed(2000, 0);
            bonus.setActive(true);
        }
    }

    /**
     * Stops loading countdowns after the 20th entry, leaving bonusCountdown at 0.
     */
    private void scheduleNextBonus() {
        if (bonusSchedulePos < bonusSchedule[difficulty].length) {
            bonusCountdown = bonusSchedule[difficulty][bonusSchedulePos];
            ++bonusSchedulePos;
        }
    }

    /**
     * Runs only in play state 2. Layers first, then platforms, enemies, player and bonus, an order
     * the collision tests depend on.
     */
    protected final void onTick() {
        if (getPlayState() == 2) {
            for (int i = 0; i < groundActors.length; ++i) {
                groundActors[i].update();
                // Each layer wraps by the width of the image it is painted with.
                int frameWidth = groundTile.getFrameWidth();

                if (i == 0) {
                    frameWidth = background.getFrameWidth();
                } else if (i == 3) {
                    frameWidth = grassTiles[0].getFrameWidth();
                }

                //wrap the scrolling layer by one tile
                if (groundActors[i].getX() <= -frameWidth) {
                    // Shifting by one tile keeps the pattern seamless: with 40-wide tiles, x -40
                    // becomes 0.
                    groundActors[i].setPosition(groundActors[i].getX() +
                            frameWidth, groundActors[i].getY());
                }
            }
            updateObstacles();
            updateEnemies();
            updatePlayer();
            updateBonus();
        }
    }

    /**
     * Box overlap test between two hitboxes given as (x, y, width, height) offsets inside their
     * sprite frames. A mirrored sprite has its box x reflected within its frame width; y is never
     * reflected.
     */
    private boolean collides(
            final int[] basePosition,
            final int[] baseOverlay,
            final int baseWidth,
            final boolean baseFlipped,
            final int[] overlayPosition,
            final int[] overlay,
            final int overlayWidth,
            final boolean overlayFlipped
            ) {

        int baseX = baseOverlay[0];
        int overlayX = overlay[0];

        if (baseFlipped) {
            // With frame width 60 and box {10, 0, 39, 38}, a mirrored box starts at 60-10-39 = 11.
            baseX = baseWidth - baseOverlay[0] - baseOverlay[2];
        }
        if (overlayFlipped) {
            overlayX = overlayWidth - overlay[0] - overlay[2];
        }

        // Compares the distance between box centres with half the summed sizes.
        final int dx = Math.abs((overlayPosition[0] + overlayX +
                overlay[2] / 2) - (basePosition[0] + baseX + baseOverlay[2] / 2));
        final int dy = Math.abs((overlayPosition[1] + overlay[1] +
                overlay[3] / 2) - (basePosition[1] + baseOverlay[1] +
                baseOverlay[3] / 2));
        final int deltaX = (overlay[2] + baseOverlay[2]) / 2;
        final int deltaY = (overlay[3] + baseOverlay[3]) / 2;
        // Strict comparisons, so boxes that only touch at an edge do not collide.
        return dx < deltaX && dy < deltaY;
    }

    /**
     * Paint order sets the layering: ground and platforms, then the player, the effect, the
     * enemies, and the progress bar last unless a dialog is showing.
     */
    protected final void paintGame(final Graphics g) {
        drawGround(g);
        player.paint(g, playerImage);
        drawBonusEffect(g);
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].paint(g, enemyImage);
            }
        }
        if (!dialogShown) {
            drawProgress(g);
        }
    }

    /**
     * Draws the background, the stalks behind the layer-3 tops, those tops, the ground strips, and
     * then each platform with its stalk.
     */
    private void drawGround(final Graphics g) {
        groundActors[0].paint(g, background);

        // Centres each stalk column under a layer-3 tile, one column per tile, spaced
        // obstacleWidth apart.
        int grassX = groundActors[3].getX() + obstacleWidth / 2
                - grassTiles[1].getFrameWidth() / 2;



        for (int i = 0; i < groundActors[3].getTileCounts()[0]; ++i) {
            grassTiles[1].setFrame(1);
            for (int j = 0; j < visibleTiles; ++j) {
                grassTiles[1].setPosition(grassX +
                        obstacleWidth * i,
                        groundActors[3].getY() +
                        grassTiles[0].getFrameHeight() * j);
                grassTiles[1].paint(g);
            }
        }

        groundActors[3].paint(g, grassTiles[0]);

        for (int i = 1; i <= 2; ++i) {
            groundActors[i].paint(g, groundTile);
        }

        // Stalks go under each platform before its top is painted, so the top covers the stalk's
        // upper end.
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i] != null) {
                grassTiles[1].setFrame(0);
                // Enough tiles to reach below the available height: height 300, platform y 130,
                // tile 20 gives (300-130+20)/20+1 = 10.
                for (int j = 0; j < (getAvailableHeight() - obstacles[i].getY() +
                        grassTiles[0].getFrameHeight()) / grassTiles[0].getFrameHeight()
                        + 1; ++j) {
                    grassTiles[1].setPosition(obstacles[i].getX() +
                            obstacleWidth / 2 - grassTiles[1].getFrameWidth() / 2,
                            obstacles[i].getY() + grassTiles[0].getFrameHeight() *
                            (j + 1));
                    grassTiles[1].paint(g);
                }

                obstacles[i].paint(g, grassTiles[0]);
            }
        }

    }

    /**
     * Draws the effect and its shadow for the bonus's current frame, each clipped to its rectangle
     * and mirrored across the canvas when the bonus is mirrored.
     */
    private void drawBonusEffect(final Graphics g) {
        if (bonus != null && !bonus.getSequence().isFinished()) {
            int effectFrame = bonus.getSequence().currentFrame();
            final boolean flipped = bonus.isMirrored();
            for (int i = 0; i < 2; ++i) {
                g.setClip(flipped ? getCanvasWidth() -
                        effectClips[i][effectFrame][0] -
                        effectClips[i][effectFrame][2] :
                        effectClips[i][effectFrame][0],
                        effectClips[i][effectFrame][1],
                        effectClips[i][effectFrame][2],
                        effectClips[i][effectFrame][3]);
                if (i == 1) {
                    if (flipped) {
                        // The shadow's flip reverses after frame 3, the hitting frame, and the
                        // rule is inverted for a mirrored bonus.
                        effectImages[1].setFlipped(effectFrame <= 3);
                    } else {
                        effectImages[1].setFlipped(effectFrame > 3);
                    }
                } else {
                    effectImages[0].setFlipped(flipped);
                }
                effectImages[i].setPosition(
                        flipped ? getCanvasWidth() -
                        effectOffsets[i][effectFrame][0] -
                        effectImages[i].getFrameWidth() :
                        effectOffsets[i][effectFrame][0],
                        effectClips[i][effectFrame][1]
                        );
                effectImages[i].paint(g);
                // Restores the full clip so later painting is not cut.
                g.setClip(0, 0, getCanvasWidth(), getAvailableHeight());
            }
        }
    }
    
    /**
     * The bar shrinks as platforms are passed. With width 100, 21 entries and schedulePos 11: 100
     * - 100*10/21 = 53 pixels remain visible. Once the finish is reached, pos 21 gives 0.
     */
    private void drawProgress(final Graphics g) {
        final int finishWidth = progressWidth -
                progressWidth * (
                finishReached ? schedulePos : schedulePos - 1
                ) / obstacleSchedule[difficulty].length;
        progressBackground.paint(g);
        // Shows only the rightmost finishWidth pixels of the bar.
        g.setClip(progressX + progressWidth - finishWidth,
                progressY, finishWidth, progressHeight);
        distanceBar.setPosition(progressX, progressY);
        distanceBar.paint(g);
        g.setClip(0, 0, getCanvasWidth(), getAvailableHeight());
    }

    /**
     * Restarts the new state's animation from its first frame; callers set the matching speed
     * themselves.
     */
    private void setPlayerState(final byte state) {
        playerState = state;
        player.setSequence(new FrameSequence(
                playerAnimFrames[state], playerAnimLoop[state],
                playerAnimDurations[state], playerAnimBounds[state]));
    }
    
    /**
     * In play state 16, any key press becomes a release of key -4, which returns a walking player
     * to standing.
     */
    protected final void onKeyPressed(final int key, final long time) {
        super.onKeyPressed(key, time);
        if (getPlayState() == 2) {
            handleKey(key, true);
        } else if (getPlayState() == 16) {
            onKeyReleased(-4, 0L);
        }
    }

    protected final void onKeyReleased(final int key, final long time) {
        if (getPlayState() == 2 ||
                getPlayState() == 16) {
            handleKey(key, false);
        }
    }

    /**
     * Standing or walking: keys -3 and -4 walk while held and stop on release, and key -1 jumps.
     * In the air, keys -3 and -4 steer at 6000, and releasing key -1 while rising can cut the jump
     * short.
     */
    private void handleKey(final int key, final boolean pressed) {
        // Captured first so the air-steering keys keep the current vertical speed.
        final int playerSpeedY = player.getSpeedY();
        if (playerState == 0 || playerState == 1) {
            if (key == -3) {
                if (pressed) {
                    setPlayerState((byte) 1);
                    player.setMirrored(true);
                    player.setSpeed(playerBounceSpeed, 0);
                } else {
                    setPlayerState((byte) 0);
                    player.setSpeed(playerRestX, 0);
                }
            } else if (key == -4) {
                if (pressed) {
                    setPlayerState((byte) 1);
                    player.setMirrored(false);
                    player.setSpeed(-playerBounceSpeed, 0);
                } else {
                    setPlayerState((byte) 0);
                    player.setSpeed(playerRestX, 0);
                }
            } else if (key == -1 && pressed) {
                setPlayerState((byte) 2);
                // A full jump must clear 50 pixels above the standing height.
                jumpTopY =
                        groundY - playerImage.getFrameHeight() -
                        jumpPadOffsets[1];
            }
        } else if (playerState == 2 || playerState == 3) {
            if (key == -3) {
                if (pressed) {
                    player.setMirrored(true);
                    player.setSpeed(-6000, playerSpeedY);
                }
            } else if (key == -4) {
                if (pressed) {
                    player.setMirrored(false);
                    player.setSpeed(6000, playerSpeedY);
                }
            } else if (key == -1 && playerState == 2 && !pressed) {
                //releasing the key early shortens the jump
                jumpTopY = Math.min(player.getY(), groundY -
                        playerImage.getFrameHeight() - jumpPadOffsets[0]);
            }
        }
    }

    /**
     * After a lost life, puts the player back on a platform. It picks the highest-numbered slot
     * whose platform is on screen with room for half the player. If none is, it spawns one under
     * the player.
     */
    protected final void onReset() {
        playerStuck = false;
        setSceneActive(true);
        if (finishReached) {
            setAllActive(false);
        }
        int chosenIndex = -1;
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i] != null && obstacles[i].getX() +
                    playerImage.getFrameWidth() / 2 < getCanvasWidth()
                    && obstacles[i].getX() >= 0) {
                chosenIndex = i;
            }
        }
        if (chosenIndex == -1) {
            // spawnObstacle also fills the first free slot, so chosenIndex matches the new
            // platform. That spawn still applies the finish and enemy rules for the current
            // schedulePos.
            for (int i = 0; i < obstacles.length; ++i) {
                if (obstacles[i] == null) {
                    chosenIndex = i;
                    spawnObstacle(player.getX() +
                            playerImage.getFrameWidth() / 2 -
                            obstacleWidth / 2);
                    break;
                }
            }
        }
        targetObstacle = chosenIndex;
        setPlayerState((byte) 0);
        // Sets the player 23 pixels lower than the start position, 12 pixels in from the
        // platform's left edge.
        player.setPosition(
                obstacles[chosenIndex].getX() + 12, groundY -
                playerImage.getFrameHeight() + 23
                );
        player.setSpeed(playerRestX, 0);
    }

    /**
     * Checked in order: no lives left loses (-1); standing after reaching the finish wins (1);
     * still on screen and not stuck keeps playing (0). Anything else, falling below the available
     * height or finishing a sting, freezes the scene and costs a life (-2).
     */
    protected final int getResult() {
        if (getLives() <= 0) {
            return -1;//lose
        } else if (playerReachedFinish && playerState == 0) {
            return 1;//win
        }
        if (player.getY() <= getAvailableHeight() && !playerStuck) {
            return 0;//no winner yet
        }
        setSceneActive(false);
        return -2;//lose life
    }
}
