/*
 * Plays background MIDI music through one shared MIDP media player. setTracks loads every track's
 * bytes up front and must run before play, which indexes them directly. play builds a new player
 * only when the requested track differs from the current one or no player exists, then rewinds and
 * starts it. stop releases the player. musicEnabled gates play, and applyMusicSetting may clear it
 * from the stored setting.
 */
package ixrebex.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ixrebex.util.GameUtil;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	private static Player player = null;
	private static byte[][] midiData = null;
	private static int volume = 100;
	public static boolean musicEnabled = true;
	private static int currentTrack = -1;

	public static void setMusicEnabled(boolean enabled)
	{
		musicEnabled = enabled;
	}

	public static void applyMusicSetting()
	{
		if (GameUtil.recordStoreExists("musicset"))
		{
			// A stored "1" turns music off. Any other value, or a missing store, leaves the flag
			// as it was and never turns music back on.
			if (GameUtil.stringsEqual("1", GameUtil.loadString("musicset")))
			{
				musicEnabled = false;
			}
		}
	}

	public static void setTracks(String[] paths)
	{
		midiData = new byte[paths.length][];
		for (int i = 0; i < paths.length; i++)
		{
			midiData[i] = GameUtil.readResourceBytes(paths[i]);
		}
	}

	public static void play(int index)
	{
		if (!musicEnabled)
		{
			return;
		}
		// Asking again for the same track while a player exists skips the rebuild, so replaying
		// only rewinds to time 0.
		if (currentTrack != index || player == null)
		{
			stop();
			startPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi", volume);
			currentTrack = index;
		}
		try
		{
			// startPlayer swallows its exceptions, so creation can fail and leave no player to
			// start.
			if (player == null)
			{
				return;
			}
			if (player.getState() != Player.CLOSED)
			{
				player.stop();
				player.setMediaTime(0);
				player.start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void startPlayer(InputStream data, String mime, int volumeLevel)
	{
		try
		{
			player = Manager.createPlayer(data, mime);
			player.prefetch();
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(volumeLevel);
			}
			// The stream is closed only after prefetch has read it. Any exception is printed and
			// swallowed.
			data.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stop()
	{
		if (player != null)
		{
			if (player.getState() != Player.CLOSED)
			{
				player.deallocate();
				player.close();
				player = null;
				System.gc();
			}
		}
	}
}
