package com.al.syveto.util;

import com.solratix.GameMidlet;
import com.solratix.SceneCanvas;
import com.solratix.util.StringRecord;
import com.syveto.GameFlowScreen;
import com.syveto.StageScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A simple name entry form for high score tracking.
 */
public final class NameEntryScreen
implements CommandListener
{
	// UI text (overridable)
	public static String titleText = GameFlowScreen.nameTitle;
	public static String fieldLabel = GameFlowScreen.nameLabel;
	public static String okLabel = GameFlowScreen.nameOkLabel;

	// core fields
	GameMidlet midlet;
	SceneCanvas gameCanvas;
	Form form;
	TextField nameField;
	Command backCommand;
	Command okCommand;

	/**
	 * Constructs a new NameEntryScreen and shows it.
	 *
	 * @param gameCanvas	the game canvas
	 * @param midlet		the midlet owning the display
	 */
	public NameEntryScreen(SceneCanvas gameCanvas, GameMidlet midlet)
	{
		// save canvas reference
		this.gameCanvas = gameCanvas;
		this.midlet = midlet;

		// set up form
		form = new Form(titleText);
		// Names are limited to 6 characters.
		nameField = new TextField(fieldLabel,"Empty",6,TextField.ANY);
		okCommand = new Command(okLabel,Command.OK,0);
		// Only OK is handled in commandAction, so this command leaves the form on screen.
		backCommand = new Command("",Command.CANCEL,0); // unlabeled cancel command

		// set up screen
		form.append(nameField);
		form.addCommand(backCommand);
		form.addCommand(okCommand);
		form.setCommandListener(this);

		// set current screen
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	/**
	 * Sets current screen.
	 *
	 */
	public final void show()
	{
		Display.getDisplay(midlet).setCurrent(form);
	}

	/**
	 * Called when a command is fired.
	 *
	 * @param command	the command being invoked
	 * @param d			the form upon which the command was hit
	 */
	public final void commandAction(Command command, Displayable d)
	{	
		// get name
		String name;
		
		// check for proper command
		if (command.getCommandType() == Command.OK)
		{
			// get name
			name = nameField.getString().trim();
			
			// A blank entry falls back to the same "Empty" text the field starts with.
			if (name.equals("")) name = "Empty";
			
			// record high score
			String score[] = new String[2];
			score[0] = name;
			// gameCanvas must be a GameFlowScreen here, or the casts throw ClassCastException.
			score[1] = String.valueOf(((GameFlowScreen) gameCanvas).getPendingScore());
			
			// The slot is looked up before insertScore() changes the table.
			StageScreen.pendingIndex = ((GameFlowScreen) gameCanvas).findScoreSlot(Integer.parseInt(score[1]));
			
			((GameFlowScreen) gameCanvas).insertScore(score);
			// Every slot is recorded after the insert and before saveSettings() persists them.
			for (int index = 0; index < GameFlowScreen.scoreSlots; index++)
				((GameFlowScreen) gameCanvas).recordScore(index,
					GameFlowScreen.highScores[index][0],
					GameFlowScreen.highScores[index][1]);
			
			((GameFlowScreen) gameCanvas).saveSettings();
			
			// launch score screen
			((GameFlowScreen) gameCanvas).startFlow(new StringRecord(2, "ScoreAbout",
					String.valueOf(0).getBytes(), null));
			
			// show canvas
			Display.getDisplay(midlet).setCurrent(gameCanvas);
		}
	}
}
