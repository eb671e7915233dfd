/*
 * Plays background music from an asset through one MediaPlayer held in a static field. playMusic
 * replaces any current track, and the engine's pause, resume, stop and update calls act on that
 * player. The lifecycle pair pause and resume remember whether the music was playing, so only
 * music that the lifecycle stopped is restarted.
 */
package com.privelio.playcoreandroid.audio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.privelio.playcoreandroid.filesystem.FileSystem;

import java.io.IOException;

/**
 * Plays one music track at a time from an asset. pause and resume follow the activity's
 * lifecycle and are safe before load or any music.
 */
public class AudioSystem
{
	public static AudioManager audioManager;
	
	/**
	 * Null when no track is loaded; the other methods treat null as no music.
	 */
	private static MediaPlayer music;
	private static boolean pausedByLifecycle = false;
	
	public static void load(AudioManager am)
	{
		audioManager = am;
	}
	
	public static void playMusic(String musicPath, boolean looping, float volume, float pan)
	{
		// Releases the previous player first, so even a failed load below leaves no track playing.
		stopMusic();
		
		AssetFileDescriptor afd = FileSystem.getAFDForFile(musicPath);
		if(afd == null)
			return;
		
		MediaPlayer player = new MediaPlayer();
		try
		{
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		}
		catch (IOException e)
		{
			Log.e("AudioSystem", "FAILED TO PLAY MUSIC: " + musicPath);
			player.release();
			return;
		}
		
		// Stored only after prepare succeeds, so a failed player never becomes the current one.
		music = player;
		updateMusic(looping, volume, pan);
		music.start();
	}
	
	public static void pauseMusic()
	{
		if(music != null && music.isPlaying())
			music.pause();
	}
	
	public static void resumeMusic()
	{
		if(music != null && !music.isPlaying())
			music.start();
	}
	
	public static void stopMusic()
	{
		if(music != null)
		{
			music.stop();
			music.release();
			music = null;
		}
	}
	
	/**
	 * pan goes from -1 (left only) to 1 (right only); the other side is turned down.
	 */
	public static void updateMusic(boolean looping, float volume, float pan)
	{
		if(music == null)
			return;
		
		music.setLooping(looping);
		// Example: volume 0.5 and pan 0.5 give left 0.5*min(1, 0.5) = 0.25 and right 0.5*min(1,
		// 1.5) = 0.5.
		music.setVolume(volume * Math.min(1.0f, 1.0f - pan), volume * Math.min(1.0f, 1.0f + pan));
	}
	
	public static void pause()
	{
		// Records whether this call paused the music, so music the engine had already paused stays
		// paused on resume.
		pausedByLifecycle = music != null && music.isPlaying();
		if(pausedByLifecycle)
			music.pause();
	}
	
	public static void resume()
	{
		if(pausedByLifecycle && music != null)
			music.start();
		// Cleared so that a second resume without a pause in between does nothing.
		pausedByLifecycle = false;
	}
}
