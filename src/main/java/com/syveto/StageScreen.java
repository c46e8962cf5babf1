/*
 * Shows one of three text pages, chosen by mode: 0 lists high scores, 1 browses help topics and
 * their sub-pages, and 2 shows a single about text. runTask loads the text resources (modes 1 and
 * 2 only) and the background and picture sprites. It then fills the text panel shared through
 * GameFlowScreen, which onKeyPressed, onSoftKey and draw all work through afterwards, so runTask
 * must run first. In mode 1 the phase byte records which page is on screen, and selections
 * remembers the picked rows so the back key can restore them. onResume disposes the sprites and
 * releases the panel.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.util.GameScreen;
import com.solratix.util.StringRecord;
import com.solratix.util.TextResources;
import com.al.syveto.util.AnimatedSprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StageScreen
        extends Actor implements GameScreen {
    /**
     * Painted first in draw, under the text panel, and anchored to the bottom of the available
     * height in runTask.
     */
    protected AnimatedSprite background;
    /**
     * Last value given to setProgress; runTask moves it through 20, 50, 80 and 99.
     */
    private int progress = 0;
    public int mode;
    private AnimatedSprite picture;
    private String aboutText;
    private String topicsText;
    /**
     * Topic bodies read from keys C0 to C4; the body at index finalChoice is shown as a second
     * list rather than as text.
     */
    private String[] topicTexts = new String[5];
    private String gameHelpText = "";
    /**
     * Headings read from keys L0 to L2; loadGroupText puts one in front of each of its three
     * sections.
     */
    private String[] levelHeadings = new String[3];
    /**
     * Index 0 holds the row picked in the topic list and index 1 the row picked in the group list;
     * the back soft key uses them to re-highlight that row.
     */
    private int[] selections = new int[] { 0, 0 };
    /**
     * Passed to showItems with the high-score list in mode 0; -1 until something else assigns it.
     */
    public static int pendingIndex = -1;
    /**
     * Topic row whose body opens the group list (phase 2) instead of a plain text page (phase 1).
     */
    private int finalChoice = 2;
    // 0: choice list, 1: choice text, 2: group list, 3: group text
    private byte phase;
    
    public StageScreen(String key, int type) {
        super(key);
        mode = type;
    }

    /**
     * Reads the topic list (T), the three headings, the five topic bodies and the about text (A)
     * from bundle "h". The finally block clears the record even when load or lookup throws, and
     * the fields left unread keep their earlier values.
     */
    private void loadResources() {
        TextResources rec = this.getScene().getMidlet().getTextResources();

        try {
            rec.load("h");
                    
            topicsText = rec.lookup("T");
            for (int i = 0; i < 3; i++)
                    levelHeadings[i] = GameFlowScreen.replaceLineMarkers(
                                    rec.lookup("L"+i));
            for (int i = 0; i < topicTexts.length; i++)
                    topicTexts[i] = GameFlowScreen.replaceLineMarkers(
                                    rec.lookup("C"+i));
                
            aboutText = GameFlowScreen.replaceLineMarkers(
                            rec.lookup("A"));
        } catch (IOException ex) {
        } finally {
                rec.clear();
        }
    }
    
    /**
     * The progress steps let the loading display advance, because setProgress also pauses briefly
     * each time.
     */
    public final void runTask() {
        this.setProgress(20);
        if (mode != 0) {
                // Mode 0 only shows high scores, so it needs no text bundle.
                loadResources();
        }

        this.setProgress(20);
        
        background = AnimatedSprite.load("005.jpg");
        // The y value puts the sprite's bottom edge on the bottom of the usable area, e.g. 208 -
        // 80 = 128.
        background.setPosition(0, this.getAvailableHeight() -
                        background.getFrameHeight());
        picture = AnimatedSprite.load("009.png", 
                        2, MainMenuScreen.frameCount);

        this.setProgress(50);
        
        this.setProgress(80);

        // Each mode shows its own frame of the picture next to its text.
        if (mode == 2) {
                picture.setFrame(6);
                
                GameFlowScreen.getTextPanel().showMessage(picture,
                                GameFlowScreen.replaceLineMarkers(aboutText));
        } else if (mode == 1) {
                picture.setFrame(8);
                GameFlowScreen.getTextPanel().showList(picture,
                                GameFlowScreen.getTextPanel().wrapText
                                (GameFlowScreen.replaceLineMarkers(topicsText), 1000));
                
                // Mode 1 starts on the topic list.
                phase = 0;
        } else {
                // The gap is set around showItems so the item layout uses it.
                TextPanel.lineGap = 0;

                picture.setFrame(28);
                GameFlowScreen.getTextPanel().showItems(picture, GameFlowScreen.highScores,
                                pendingIndex);
                
                TextPanel.lineGap = 0;
        }
        
        ((GameFlowScreen)this.getScene()).setSubtitles(
                        GameFlowScreen.scoreAboutImage,
                        null);
                        
        this.setProgress(99);
    }

    /**
     * The level is the zero-based row of the group list, while the bundles are numbered from one,
     * so row 0 loads "g1". Each of the three sections is a heading, a marker, the IT text, a
     * marker, a space and a marker, giving a blank line between sections. The text is reset only
     * after load succeeds, so a failed load keeps the previous text.
     */
    private void loadGroupText(int level) {
        TextResources rec = this.getScene().getMidlet().getTextResources();

        try {
            rec.load("g"+String.valueOf(level+1));
            
            gameHelpText = "";		
            for (int i = 0; i < 3; i++)
                gameHelpText += levelHeadings[i]+
                            GameFlowScreen.lineMarker+
                            GameFlowScreen.replaceLineMarkers(
                                            rec.lookup("IT"+i))+
                            GameFlowScreen.lineMarker+ " "+
                            GameFlowScreen.lineMarker;

        } catch (Exception ex) {
        } finally {
                rec.clear();
        }
    }
    
    /**
     * Mode 0 moves the high-score highlight, mode 2 scrolls the about text, and mode 1 acts
     * according to phase. Only mode 1 reacts to -5.
     */
    public final void onKeyPressed(int key, long time) {
        switch (mode) {
        case 0: {
                if (key == -1) {
                    GameFlowScreen.getTextPanel().scrollWithSelection(-1);
                } else if (key == -2) {
                    GameFlowScreen.getTextPanel().scrollWithSelection(1);
                }
                
                break;
        } case 1: {
                switch (key) {
                case -2
                                : {
                        // The list phases (0 and 2) move the highlighted row; the text phases (1
                        // and 3) scroll.
                        if (phase == 0 || phase == 2) {
                                GameFlowScreen.getTextPanel()
                                .moveSelection(1);
                        } else {
                                GameFlowScreen.getTextPanel()
                                .scrollStep(1);
                        }
                        break;
                } case -1
                : {
                        if (phase == 0 || phase == 2) {
                                GameFlowScreen.getTextPanel()
                                .moveSelection(-1);
                        } else {
                                GameFlowScreen.getTextPanel()
                                .scrollStep(-1);
                        }
                        break;
                } case -5:
                {
                        // Confirm on the topic list: the finalChoice row opens the group list, and
                        // any other row opens its body as text.
                        if (phase == 0) {
                                selections[0] = GameFlowScreen.getTextPanel()
                                .getSelectedIndex();
                                if (GameFlowScreen.getTextPanel()
                                .getSelectedIndex() == finalChoice) {
                                        // The group list is built by wrapping
                                        // topicTexts[finalChoice], so its rows come from that
                                        // body.
                                        phase = 2;
                                        GameFlowScreen.getTextPanel()
                                        .showList(picture,
                                                        GameFlowScreen.getTextPanel().wrapText
                                                        (GameFlowScreen.replaceLineMarkers(
                                                        topicTexts[finalChoice]), 1000));
                                        
                                } else {
                                        phase = 1;
                                        selections[0] = GameFlowScreen.getTextPanel()
                                        .getSelectedIndex();
                                        GameFlowScreen.getTextPanel()
                                        .showMessage(picture,
                                                        GameFlowScreen.replaceLineMarkers
                                                        (topicTexts[GameFlowScreen.getTextPanel
                                                        ().getSelectedIndex()]));
                                }
                                ((GameFlowScreen)this.getScene()).setSubtitles
                                                (GameFlowScreen.scoreAboutImage,
                                                 GameFlowScreen.introImage);
                        } else if (phase == 2) {
                                // Confirm on the group list loads that row's help text before
                                // showing it, and keeps the row in selections[1] for the way back.
                                phase = 3;
			 
                                loadGroupText(GameFlowScreen.
                                                getTextPanel().getSelectedIndex());
                                selections[1] = GameFlowScreen.getTextPanel().getSelectedIndex();
                                GameFlowScreen.getTextPanel()
                                .showMessage(picture,
                                                GameFlowScreen.replaceLineMarkers(gameHelpText));
                                ((GameFlowScreen)this.getScene()).setSubtitles
                                                (GameFlowScreen.scoreAboutImage,
                                                 GameFlowScreen.introImage);
                        }
                        break;
                }
                }

                break;
        } case 2: {
                if (key == -1) {
                        GameFlowScreen.getTextPanel().scrollStep(-1);
                } else if (key == -2) {
                        GameFlowScreen.getTextPanel().scrollStep(1);
                }
                
                break;
        }
        }		
    }
    
    /**
     * -6 returns to the Main Menu flow from any mode. -7 steps back one level, and only in mode 1;
     * in phase 0 it does nothing.
     */
    protected final void onSoftKey(int key, String text) {
        if (key == -6) {
                ((GameFlowScreen)this.getScene()).playFlow(
                                StringRecord.of("Main Menu"), this);

        } else if (key == -7) {
                if (mode == 1) {
                   if (phase == 1 || phase == 2) {
					   // showList starts from the top row, so the loop below moves down
					   // selections[0] times to restore it, e.g. three moves for row 3.
					   GameFlowScreen.getTextPanel().showList(picture,
												GameFlowScreen.getTextPanel().wrapText(
												GameFlowScreen.replaceLineMarkers(topicsText), 1000));
					   for (int i = 0; i < selections[0]; i++)
							   GameFlowScreen.getTextPanel().moveSelection(1);
					   
					   ((GameFlowScreen)this.getScene()).setSubtitles
									   (GameFlowScreen.scoreAboutImage,
										null);
					   phase = 0;
                   } else if (phase == 3) {
                       // From a help text, back leads to the group list and re-highlights
                       // selections[1] the same way.
                       GameFlowScreen.getTextPanel()
                       .showList(picture, GameFlowScreen.getTextPanel()
							.wrapText(GameFlowScreen.replaceLineMarkers(topicTexts[finalChoice]), 1000));
                       for (int i = 0; i < selections[1]; i++)
						   GameFlowScreen.getTextPanel()
								.moveSelection(1);
					   
					   ((GameFlowScreen)this.getScene()).setSubtitles
									   (GameFlowScreen.scoreAboutImage,
										GameFlowScreen.introImage);
					   phase = 2;
                   }
                }
        }
    }
    
    /**
     * Disposes the sprites and drops the arrays and panel content. picture is disposed without a
     * check, so runTask must have run. draw paints background, so runTask has to run again before
     * the next draw.
     */
    public final void onResume() {
    	
        if (background != null) {
            background.dispose();
            background = null;
        }

        picture.dispose();
        picture = null;

        topicTexts = null;
        levelHeadings = null;
        selections = null;
        
        GameFlowScreen.getTextPanel().release();
        
        System.gc();
    }
    
    protected final void update() {
		
    }
    
    /**
     * Background first, then the text on top. In mode 1 the list phases use paintSelection so the
     * highlighted row shows.
     */
    protected final void draw(Graphics g) {
        background.paint(g);

        if (mode == 2) {
                GameFlowScreen.getTextPanel().paint(g, GameFlowScreen.palette[1]);
        } else if (mode == 1) {
                if (phase == 0 || phase == 2) {
                        GameFlowScreen.getTextPanel().paintSelection(g, GameFlowScreen.palette[1]);
                } else {
                        GameFlowScreen.getTextPanel().paint(g, 
                                        GameFlowScreen.palette[1]);
                }		
        } else if (mode == 0) {
                TextPanel.lineGap = 0;
                
                GameFlowScreen.getTextPanel().paintItems(g, GameFlowScreen.palette[1]);
                
                TextPanel.lineGap = 0;
        }
    }
    
    public final int getProgress() {
        return progress;
    }

    /**
     * Stores the value and then pauses briefly, so each call in runTask gives the loading display
     * a moment to update.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
        
        GameFlowScreen.pauseBriefly();
    }
}
