package com.al.syveto.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound management class which keeps its players in a
 * Hashtable keyed by file name. load(), play(), stopAll(),
 * stopNonBackground() and closeAll() methods are provided.
 * Playing is done on a separate thread.
 */
public final class SoundManager
{
	// the sound asset list
	private Hashtable players = new Hashtable();

	/**
	 * Returns the MIME type associated with the given filename
	 * extension. Only wav, mp3 and midi files are supported.
	 * 
	 * @param filename	the filename
	 * 
	 * @return			the MIME type, or null if file type is invalid
	 */
	private String mimeTypeOf(String filename)
	{
		// file extension
		String extension;

		// check for null
		if (filename == null) return null;

		// get file extension
		extension = filename.substring(filename.lastIndexOf('.') + 1);

		// check MIME type
		if (extension.equals("wav")) return "audio/x-wav";
		// Extensions are matched case-sensitively, so "SND.WAV" gets a null type. A name with no
		// dot uses the whole name as its extension.
		if (extension.equals("mp3")) return "audio/mp3";
		if (extension.equals("mid")) return "audio/midi";
		if (extension.equals("midi")) return "audio/midi";

		// unsupported file type
		return null;
	} // mimeTypeOf()

	/**
	 * Loads a sound from the jar and prefetches its player.
	 * 
	 * @param name	the resource name
	 */
	public final void load(String name)
	{
		// input stream
		InputStream iStream = null;
		Player player = null;

		// load sound
		try
		{
			// load from jar
			iStream = getClass().getResourceAsStream("/" + name);

			// check for illegal filename
			if (iStream == null) return;

			// create player
			player = Manager.createPlayer(iStream,mimeTypeOf(name));

			// allocate memory and preload player
			player.prefetch();
			// The player is already realized after prefetch(), so this call has no further effect.
			player.realize();
		} // try
		catch (IOException exception)
		{
			// catch-all
		} // catch IOException
		catch (MediaException exception)
		{
			// a player that cannot be prefetched is not kept
			if (player != null) player.close();
			// A player that fails to load is not added to players.
			player = null;
		} // catch MediaException
		finally
		{
			// close
			try
			{
				if (iStream != null)
				{
					iStream.close();
					iStream = null;
				}
			} // try
			catch (IOException exception)
			{
				// catch-all
				exception.printStackTrace();
			} // catch IOException
		} // finally
		
		// add sound to list
		if (player != null)
			players.put(name,player);
	} // load()

	/**
	 * Does nothing when soundOn is false. level is clamped by VolumeControl to the range 0–100;
	 * loops of -1 repeats indefinitely, and 0 is rejected by setLoopCount. An unknown name fails
	 * inside the thread, which prints the exception.
	 */
	public final void play(
		final String name,
		boolean soundOn,
		final int level,
		final int loops)
	{
		// play only while the sound is switched on
		if (soundOn)
		{
			// This runs on the caller's thread before the new thread starts, so earlier effects
			// are already rewound when this one starts.
			stopNonBackground();
			// create new thread
			Thread thread = new Thread()
			{
				public final void run()
				{
					// play
					try
					{
						// get player
						Player player = (Player) players.get(name);

						// set volume
						VolumeControl control = (VolumeControl) player.getControl(
							"VolumeControl");
						if (control != null)
							control.setLevel(level);

						// set loop count and start unless already playing or closed
						if (player.getState() != Player.STARTED
							&& player.getState() != Player.CLOSED)
						{
							player.setLoopCount(loops);
							// not while another thread stops or rewinds a player
							synchronized (SoundManager.this)
							{
								// Locks on the same monitor as the stop and close methods, so
								// start() cannot interleave with a stop or rewind.
								player.start();
							}
						} // check player state
					} // try
					catch (Exception exception)
					{
						// catch-all
						exception.printStackTrace();
					} // catch Exception
				} // run()
			}; // Thread

			// start detached thread
			thread.start();
		} // if (soundOn)
	} // play()

	/**
	 * Closes all assets and clears the list.
	 */
	public final synchronized void closeAll()
	{
		// stop all
		stopAll();

		// get all players
		Enumeration elements = players.elements();
		
		// loop through and close each player
		while (elements.hasMoreElements())
		{
			// close
			try
			{
				Player player = (Player) elements.nextElement();
				// deallocate() releases the prefetched resources before close() ends the player
				// for good.
				player.deallocate();
				player.close();
				player = null;
			} // try
			catch (Exception exception)
			{
				// catch-all
			} // catch Exception
		} // loop through players list

		// clear list
		players.clear();

		// auto-GC
		System.gc();
	} // closeAll()

	/**
	 * Stops all sounds.
	 */
	public final synchronized void stopAll()
	{
		// get all players
		Enumeration elements = players.elements();
		// loop through and stop each player
		while (elements.hasMoreElements())
		{
			// stop
			try
			{
				Player player = (Player) elements.nextElement();
				player.stop();
				player.setMediaTime(0);
				// Resets the loop count so looping settings from the last play() do not persist.
				player.setLoopCount(1);
				player = null;
			} // try
			catch (Exception exception)
			{
				// catch-all
			} // catch Exception
		} // loop through players list
	} // stopAll()
	
	/**
	 * Stops all sounds except for background music.
	 */
	public final synchronized void stopNonBackground()
	{
		// get all players
		Enumeration names = players.keys();
		// loop through and stop each player
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			
			// stop
			try
			{
				// A case-insensitive match keeps any name containing "background" playing, for
				// example "Background.mid".
				if (name.toLowerCase().indexOf("background") < 0)
				{
					Player player = (Player) players.get(name);
					player.stop();
					player.setMediaTime(0);
				}
			} // try
			catch (Exception exception)
			{
				// catch-all
				exception.printStackTrace();
			} // catch Exception
		} // loop through players list
	} // stopNonBackground()
} // SoundManager
