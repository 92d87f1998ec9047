/*
 * Drives a VideoPlayerView on behalf of a native caller identified by m_nativePtr. init builds the
 * view with its completion listener, touch relay, looping and asset settings; play adds it to the
 * owner at full size and starts it, and stop stops it and removes it. Every method other than init
 * and flush uses m_view, so init must come first, and again after flush.
 */
package com.lorbeza.gameengine;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

public class VideoPlayer
{
	private GameActivity m_owner;
	private long m_nativePtr;
	private VideoPlayerView m_view;
	
	private static native void onCompletion(long ptr);
	
	public VideoPlayer(GameActivity owner, long ptr)
	{		
		if (owner == null)
			throw new NullPointerException();
		m_owner = owner;	
		m_nativePtr = ptr;
	}
	
	public void init(String assetPath, boolean loop)
	{
		m_view = new VideoPlayerView(m_owner);
		m_view.setZOrderMediaOverlay(true);
		m_view.setOnCompletionListener(new MediaCb());
		m_owner.enableTouchRelay(m_view);
		m_view.setLooped(loop);
		m_view.setAssetName(assetPath, true);
	}
	
	public void flush()
	{
		m_view = null;
	}
	
	public void play()
	{
		m_owner.addCenteredView(m_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_view.start();
	}
	
	public void pause()
	{
		m_view.pause();
	}
	
	public void resume()
	{
		m_view.resume();
	}
	
	public void stop()
	{
		m_view.stop();
		m_owner.removeView(m_view);
	}
	
	public void setVolume(float v)
	{
		m_view.setVolume(v);
	}
	
	public void seek(int pos)
	{
		m_view.seekTo(pos);
	}
	
	public int tell()
	{
		return m_view.getCurrentPosition();
	}
	
	public void setScalingMode(int mode)
	{
		m_view.setScalingMode(mode);
	}
	
	public void setLoop(boolean e)
	{
		m_view.setLooped(e);
	}
	
	public void onResumeGameLoop()
	{
		m_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the view while the game loop is paused; onResumeGameLoop shows it again.
	 */
	public void onPauseGameLoop()
	{
		m_view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Does not call native code from the listener directly; it hands Application.runInUiThread a
	 * runnable that calls the native onCompletion with the stored pointer.
	 */
	private class MediaCb implements MediaPlayer.OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Application.runInUiThread(new Runnable() {
				
				@Override
				public void run()
				{
					VideoPlayer.onCompletion(m_nativePtr);
				}
				
			});
		}
	}
	
}
