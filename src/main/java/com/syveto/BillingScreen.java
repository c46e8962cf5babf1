/*
 * Shows a billing text screen and wraps one shared BillingClient used by the rest of the game.
 * runTask loads the screen text and a title sprite and hands both to the shared text panel;
 * onResume releases them again, so runTask must run before showContent or draw. The static methods
 * create the client once, close it and report its status, with 0 when no client exists and 1
 * counting as purchased. update polls that status every tick and, once it reads purchased, plays
 * the main menu flow; the soft keys either start a purchase or return to the main menu.
 */
package com.syveto;

import com.solratix.Actor;
import com.solratix.util.GameScreen;
import com.solratix.util.StringRecord;
import com.solratix.util.TextResources;
import com.al.syveto.util.AnimatedSprite;
import com.bpi.pa.client.BillingClient;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BillingScreen extends Actor implements GameScreen {
	
	private int progress = 0;
	private AnimatedSprite title;
	private String content;
	private String altContent;
	/**
	 * Null until initBilling constructs it; the status methods treat null as status 0.
	 */
	public static BillingClient billingClient = null;

	/**
	 * The standard constructor sets the unique name.
	 */
	public BillingScreen(boolean crippled) {
		// The time suffix gives each instance a distinct actor name.
		super("Billing" + System.currentTimeMillis());
	}//standard constructor

	public final void runTask() {
		readBillingContent();
		title = AnimatedSprite.load("titles.png", 1, 5);
		showContent(false);
		((GameFlowScreen) getScene()).setSubtitles(GameFlowScreen.buyImage, GameFlowScreen.tryImage);
	}//runTask

	private void readBillingContent() {
		TextResources resources = this.getScene().getMidlet().getTextResources();
		// If loading fails the exception is ignored and content keeps its previous value; clear
		// runs in either case.
		try {
	        resources.load("hkbpi");
			content = resources.lookup("BILLING_CONTENT");
		} catch (IOException e) {
			//ignore
		} finally {
			resources.clear();
		}//try
	}//readBillingContent

	public final void showContent(boolean crippled) {
		// Frame 4 of the five-frame title strip loaded in runTask.
		title.setFrame(4);
		GameFlowScreen.getTextPanel().showMessage(title, GameFlowScreen.replaceLineMarkers(crippled? altContent : content));
	}//showContent

	public final void onResume() {
		title.dispose();
		title = null;
		GameFlowScreen.getTextPanel().release();
		System.gc();
	}//onResume

	public final void draw(Graphics g) {
		g.setColor(GameFlowScreen.backgroundColor);
		g.fillRect(0, 0, this.getCanvasWidth(), this.getAvailableHeight());
		GameFlowScreen.getTextPanel().paint(g, GameFlowScreen.palette[1]);
	}//draw

	protected final void onKeyPressed(int key, long time) {
		switch(key) {
			case -1:
				GameFlowScreen.getTextPanel().scroll(-1);
				break;
			case -2:
				GameFlowScreen.getTextPanel().scroll(1);
				break;
			default:
				break;
		}//switch
	}//onKeyPressed
	
	protected final void onSoftKey(int keyCode, String label) {
		// Each soft key acts only when its expected label is showing: -7 with the try label goes
		// back to the main menu, and -6 with the buy label starts a purchase.
		if (keyCode == -7) {
			if (GameFlowScreen.tryImage.equals(label)) {
				((GameFlowScreen) this.getScene()).playFlow(StringRecord.of("Main Menu"), this);
			}//if
		} else if (keyCode == -6) {
			if (GameFlowScreen.buyImage.equals(label)) {
				startBilling();
			}//if
		}//if/else
	}//onSoftKey

	public static final void initBilling(SyveToMIDlet midlet){
		// Repeat calls do nothing once a client exists; any exception from construction or init is
		// swallowed.
		if(billingClient == null){
			try{
				billingClient = new BillingClient();
				billingClient.init(midlet);
			}catch(Exception e){
				return;
			}//try
		}//if
	}//initBilling

	public static final void closeBilling(){
		if(billingClient != null){
			billingClient.close();
		}//if
	}//closeBilling

	public static final boolean isPurchased(){
		return getBillingStatus() == 1;
	}//isPurchased

	public static final int getBillingStatus(){
		if(billingClient != null){
			return billingClient.getStatus();
		}//if
		return 0;
	}//getBillingStatus

	public final void startBilling() {
		try{
			billingClient.startPurchase();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}//try
	}//startBilling

	/**
	 * @return the loading progress value
	 */
	public final int getProgress() {
		return progress;
	}//getProgress

	protected final void update() {
		if (BillingScreen.isPurchased()) {
			((GameFlowScreen) getScene()).playFlow(StringRecord.of("Main Menu"), this);
		}//if
	}//update

}//BillingScreen
