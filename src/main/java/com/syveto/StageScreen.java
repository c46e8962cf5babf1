package com.syveto;

import com.solratix.Actor;
import com.solratix.util.GameScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StageScreen
        extends Actor implements GameScreen {
    protected com.al.syveto.util.AnimatedSprite background;
    private int progress = 0;
    public int mode;
    private com.al.syveto.util.AnimatedSprite picture;
    private String titleKey;
    private String messageKey;
    private String[] choiceKeys = new String[5];
    private String optionText = "";
    private String[] labelKeys = new String[3];
    private int[] selections = new int[] { 0, 0 };
    public static int pendingIndex = -1;
    private int finalChoice = 2;
    // 0: choice list, 1: choice text, 2: group list, 3: group text
    private byte phase;
    
    public StageScreen(String key, int type) {
        super(key);
        mode = type;
        int[] _nums = new int[] { 8, 2, 5, 11, 2 };
        int[] __nums = new int[] { 0, 0, 0, 1, -1 };
        int[] _nums2 = new int[] { 2, -3, 12, -4, 3 };
    }

    private void loadResources() {
        com.solratix.util.TextResources rec = this.getScene().getMidlet().getTextResources();

        try {
            rec.load("h");
                    
            messageKey = rec.lookup("T");
            for (int i = 0; i < 3; i++)
                    labelKeys[i] = GameFlowScreen.replaceLineMarkers(
                                    rec.lookup("L"+i));
            for (int i = 0; i < choiceKeys.length; i++)
                    choiceKeys[i] = GameFlowScreen.replaceLineMarkers(
                                    rec.lookup("C"+i));
                
            titleKey = GameFlowScreen.replaceLineMarkers(
                            rec.lookup("A"));
        } catch (IOException ex) {
        } finally {
                rec.clear();
        }
    }
    
    public final void runTask() {
        this.setProgress(20);
        if (mode != 0) {
                loadResources();
        }

        this.setProgress(20);
        
        background = com.al.syveto.util.AnimatedSprite.load("005.jpg");
        background.setPosition(0, this.getAvailableHeight() -
                        background.getFrameHeight());
        picture = com.al.syveto.util.AnimatedSprite.load("009.png", 
                        2, MainMenuScreen.frameCount);

        this.setProgress(50);
        
        this.setProgress(80);

        if (mode == 2) {
                picture.setFrame(6);
                
                GameFlowScreen.getTextPanel().showMessage(picture,
                                GameFlowScreen.replaceLineMarkers(titleKey));
        } else if (mode == 1) {
                picture.setFrame(8);
                GameFlowScreen.getTextPanel().showList(picture,
                                GameFlowScreen.getTextPanel().wrapText
                                (GameFlowScreen.replaceLineMarkers(messageKey), 1000));
                
                phase = 0;
        } else {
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

    private void loadGroupText(int level) {
        com.solratix.util.TextResources rec = this.getScene().getMidlet().getTextResources();

        try {
            rec.load("g"+String.valueOf(level+1));
            
            optionText = "";		
            for (int i = 0; i < 3; i++)
                optionText += labelKeys[i]+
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
    
    public final void onKeyPressed(int keyRaw, long modKeys) {
        switch (mode) {
        case 0: {
                if (keyRaw == -1) {
                    GameFlowScreen.getTextPanel().scrollWithSelection(-1);
                } else if (keyRaw == -2) {
                    GameFlowScreen.getTextPanel().scrollWithSelection(1);
                }
                
                break;
        } case 1: {
                switch (keyRaw) {
                case -2
                                : {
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
                        if (phase == 0) {
                                selections[0] = GameFlowScreen.getTextPanel()
                                .getSelectedIndex();
                                if (GameFlowScreen.getTextPanel()
                                .getSelectedIndex() == finalChoice) {
                                        phase = 2;
                                        GameFlowScreen.getTextPanel()
                                        .showList(picture,
                                                        GameFlowScreen.getTextPanel().wrapText
                                                        (GameFlowScreen.replaceLineMarkers(
                                                        choiceKeys[finalChoice]), 1000));
                                        
                                } else {
                                        phase = 1;
                                        selections[0] = GameFlowScreen.getTextPanel()
                                        .getSelectedIndex();
                                        GameFlowScreen.getTextPanel()
                                        .showMessage(picture,
                                                        GameFlowScreen.replaceLineMarkers
                                                        (choiceKeys[GameFlowScreen.getTextPanel
                                                        ().getSelectedIndex()]));
                                }
                                ((GameFlowScreen)this.getScene()).setSubtitles
                                                (GameFlowScreen.scoreAboutImage,
                                                 GameFlowScreen.introImage);
                        } else if (phase == 2) {
                                phase = 3;
			 
                                loadGroupText(GameFlowScreen.
                                                getTextPanel().getSelectedIndex());
                                selections[1] = GameFlowScreen.getTextPanel().getSelectedIndex();
                                GameFlowScreen.getTextPanel()
                                .showMessage(picture,
                                                GameFlowScreen.replaceLineMarkers(optionText));
                                ((GameFlowScreen)this.getScene()).setSubtitles
                                                (GameFlowScreen.scoreAboutImage,
                                                 GameFlowScreen.introImage);
                        }
                        break;
                }
                }

                break;
        } case 2: {
                if (keyRaw == -1) {
                        GameFlowScreen.getTextPanel().scrollStep(-1);
                } else if (keyRaw == -2) {
                        GameFlowScreen.getTextPanel().scrollStep(1);
                }
                
                break;
        }
        }		
    }
    
    protected final void onSoftKey(int key, String text) {
        if (key == -6) {
                ((GameFlowScreen)this.getScene()).playFlow(
                                com.solratix.util.StringRecord.of("Main Menu"), this);

        } else if (key == -7) {
                if (mode == 1) {
                   if (phase == 1 || phase == 2) {
					   GameFlowScreen.getTextPanel().showList(picture,
												GameFlowScreen.getTextPanel().wrapText(
												GameFlowScreen.replaceLineMarkers(messageKey), 1000));
					   for (int i = 0; i < selections[0]; i++)
							   GameFlowScreen.getTextPanel().moveSelection(1);
					   
					   ((GameFlowScreen)this.getScene()).setSubtitles
									   (GameFlowScreen.scoreAboutImage,
										null);
					   phase = 0;
                   } else if (phase == 3) {
                       GameFlowScreen.getTextPanel()
                       .showList(picture, GameFlowScreen.getTextPanel()
							.wrapText(GameFlowScreen.replaceLineMarkers(choiceKeys[finalChoice]), 1000));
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
    
    public final void onResume() {
    	
        if (background != null) {
            background.dispose();
            background = null;
        }

        picture.dispose();
        picture = null;

        choiceKeys = null;
        labelKeys = null;
        selections = null;
        
        GameFlowScreen.getTextPanel().release();
        
        System.gc();
    }
    
    protected final void update() {
		
    }
    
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

    public final void setProgress(int progress) {
        this.progress = progress;
        
        GameFlowScreen.pauseBriefly();
    }
}
