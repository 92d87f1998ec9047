/*
 * Plays a video from the app's assets, or from a path or URL, on a SurfaceView sized by one of
 * three scaling modes. Callers set the asset, looping, volume and scaling mode, then call start,
 * pause, resume, seekTo or stop. openVideo creates a MediaPlayer only once both an asset name and
 * a live surface exist, and the player prepares asynchronously. Two state fields track where the
 * player is and where callers want it to be. A start() made before preparation is therefore
 * carried out later by onPrepared, onMeasure or surfaceChanged, once the video and surface sizes
 * are known. Destroying the surface or calling stop releases the player and returns both states to
 * idle.
 */
package com.lorbeza.gameengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoPlayerView extends SurfaceView implements
	SurfaceHolder.Callback,
	MediaPlayer.OnVideoSizeChangedListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener
{
    private String			m_assetName;
    private SurfaceHolder	m_surfaceHolder;
    private MediaPlayer		m_mediaPlayer;
    private MediaPlayer.OnCompletionListener	m_onCompletionListener;
    /**
     * Cached duration in milliseconds; -1 means it has not been read yet or there is no playable
     * player, and getDuration refills it lazily.
     */
    private int				m_duration;
    /**
     * Size computed by the last onMeasure; it is compared with the surface size to tell whether a
     * layout pass is still pending before playback starts.
     */
    private int				m_scaledWidth		= 0,
							m_scaledHeight		= 0;
    private int				m_videoWidth,
							m_videoHeight;
    private int				m_surfaceWidth,
							m_surfaceHeight;

    /**
     * One of the VIDEO_SCALING values below; any other value leaves the measured size unscaled, as
     * STRETCH does.
     */
    private int				m_scalingMode;
    private final static int VIDEO_SCALING_STRETCH	= 0;
    private final static int VIDEO_SCALING_FILL		= 1;
    private final static int VIDEO_SCALING_FIT		= 2;

    /**
     * m_currentState is what the player has reached and m_targetState is what callers last asked
     * for, which is what lets a request wait until preparation finishes.
     */
    private int				m_currentState, m_targetState;
    private final static int STATE_ERROR				= -1;
    private final static int STATE_IDLE					= 0;
    private final static int STATE_PREPARING			= 1;
    private final static int	STATE_PREPARED				= 2;
    private final static int	STATE_PLAYING				= 3;
    private final static int	STATE_PAUSED				= 4;
    private final static int	STATE_PLAYBACK_COMPLETED	= 5;
	
	private boolean			m_isLocalAsset;
	private boolean			m_looped;
	private float			m_volume = 1.0f;

	/**
	 * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player, the states in
	 * which start, pause, seek and position queries are passed to MediaPlayer.
	 */
	private boolean isInPlaybackState() { return ((m_mediaPlayer != null) && (m_currentState != STATE_ERROR) && (m_currentState != STATE_IDLE) && (m_currentState != STATE_PREPARING)); }
	private void openVideo() {
		Application.trace( "VideoPlayerView.openVideo()" );

        // Needs both an asset and a surface, so whichever of setAssetName and surfaceCreated comes
        // second opens the video; an existing player blocks reopening, so a new asset name takes
        // effect only after release.
        if (m_assetName == null || m_surfaceHolder == null || m_mediaPlayer != null) { return; }

        try {
			Application.trace( "Loading video file: %s", m_assetName );

			//	Create a new media player and set the listeners.
			m_mediaPlayer = new MediaPlayer();
			m_mediaPlayer.setOnErrorListener( this );
			m_mediaPlayer.setOnPreparedListener( this );
			m_mediaPlayer.setOnVideoSizeChangedListener( this );
			m_duration = -1;
			m_mediaPlayer.setOnCompletionListener( this );

			if( m_isLocalAsset ) {
				AssetFileDescriptor	fd				= getContext().getAssets().openFd( m_assetName );
				try {
					// Asset files can sit inside the packaged archive, so the descriptor's offset
					// and length select the video's bytes within it; MediaPlayer allows closing
					// the descriptor once setDataSource returns.
					m_mediaPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				} finally {
					fd.close();
				}
			} else {
				m_mediaPlayer.setDataSource( m_assetName );
			}

			// Looping and volume are applied here because setLooped and setVolume may have been
			// called while no player existed.
			m_mediaPlayer.setLooping( m_looped );
			m_mediaPlayer.setDisplay( m_surfaceHolder );
			m_mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
			m_mediaPlayer.setVolume( m_volume, m_volume );
			m_mediaPlayer.prepareAsync();

			// Playback cannot start from here; onPrepared moves the state on.
			m_currentState = STATE_PREPARING;
        } catch (IOException ex) {
            // Errors from opening the file or from a bad path leave no preparing player, so it is
            // released and both states go to ERROR. A later start() will not play until the video
            // is opened again.
            release();
            m_currentState = STATE_ERROR;
            m_targetState = STATE_ERROR;
		} catch (IllegalArgumentException ex) {
            release();
            m_currentState = STATE_ERROR;
            m_targetState = STATE_ERROR;
		}
	}
	private void release() {
		Application.trace( "VideoPlayerView.release()" );

		// Does nothing without a player, so a second call leaves the states as the first call set
		// them.
		if( m_mediaPlayer != null ) {
            m_mediaPlayer.reset();
            m_mediaPlayer.release();
            m_mediaPlayer = null;
            m_currentState = STATE_IDLE;
            m_targetState = STATE_IDLE;
		}
	}

	//	----------------------------------------------------------------------------------------------------
	//	Media Player API
	//	----------------------------------------------------------------------------------------------------
    public int getCurrentPosition() {
        return isInPlaybackState() ? m_mediaPlayer.getCurrentPosition() : 0;
	}
    public int getDuration() {
        if( isInPlaybackState() ) {
            // A duration of zero or less is fetched again on each call until the player reports a
            // positive one.
            if( m_duration <= 0 ) { m_duration = m_mediaPlayer.getDuration(); }
        } else {
            m_duration = -1;
        }
        return m_duration;
	}
    public boolean isPlaying() {
        return isInPlaybackState() && m_mediaPlayer.isPlaying();
	}
    public void pause() {
		Application.trace( "VideoPlayerView.pause()" );

        if( isInPlaybackState() && m_mediaPlayer.isPlaying() ) {
            m_mediaPlayer.pause();
            m_currentState = STATE_PAUSED;
        }

        // The target is set even if nothing is playing yet, so a later onPrepared, measure or
        // surface change will not start playback by itself.
        m_targetState = STATE_PAUSED;
	}
    public void resume() {
		Application.trace( "VideoPlayerView.resume()" );

		// Starts only when a pause was reached or requested; either way the target becomes
		// PLAYING, so an unprepared video plays once it is ready.
		if( (m_currentState == STATE_PAUSED) || (m_targetState == STATE_PAUSED) ) {
			start();
		}

        m_targetState = STATE_PLAYING;
	}
    public void seekTo( int msec ) {
		Application.trace( "VideoPlayerView.seekTo: %d ms", msec );
		if( isInPlaybackState() ) {
			Application.trace( "WARNING: MediaPlayer.seekTo is still buggy as of Android 4.2 and may cause unexpected results." );
            m_mediaPlayer.seekTo( msec );
		}
	}
    public void start() {
        if( isInPlaybackState() ) {
            // Before preparation only the target is recorded; onPrepared, onMeasure and
            // surfaceChanged call start() again while it is PLAYING.
            m_currentState = STATE_PLAYING;
            m_mediaPlayer.start();
        }

        m_targetState = STATE_PLAYING;
	}
    public void stop() {
		Application.trace( "VideoPlayerView.stop()" );

		if( isInPlaybackState() ) { m_mediaPlayer.stop(); }
		// Stopping also releases the player, so playing again needs a fresh open through
		// setAssetName or a new surface.
		release();
	}

	//	----------------------------------------------------------------------------------------------------
	//	Per-view methods
	//	----------------------------------------------------------------------------------------------------
    public VideoPlayerView(Context context) {
		super( context );

		SurfaceHolder holder = getHolder();
		holder.addCallback( this );
		holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );

		setFocusable( true );
		setFocusableInTouchMode( true );
		requestFocus();
	}
    public void setAssetName( String assetName, boolean isLocalAsset ) {
		this.m_assetName = assetName;
		this.m_isLocalAsset = isLocalAsset;

		openVideo();
		invalidate();
	}
    public void setLooped( boolean looped ) {
		this.m_looped = looped;
		if( m_mediaPlayer != null ) { m_mediaPlayer.setLooping( m_looped ); }
	}
	public void setOnCompletionListener( MediaPlayer.OnCompletionListener listener ) { this.m_onCompletionListener = listener; }
    public void setScalingMode( int mode ) {
		this.m_scalingMode = mode;
		// A relayout only matters once the video dimensions are known; before that onMeasure
		// ignores the mode anyway.
		if( (m_surfaceHolder != null) && (m_videoWidth != 0) && (m_videoHeight != 0) ) { requestLayout(); }
	}
    public void setVolume( float volume ) {
		this.m_volume = volume;
		if( m_mediaPlayer != null ) { m_mediaPlayer.setVolume( m_volume, m_volume ); }
	}

	//	----------------------------------------------------------------------------------------------------
	//	Notifications
	//	----------------------------------------------------------------------------------------------------
	@Override public void onCompletion( MediaPlayer mediaPlayer ) {
		Application.trace( "VideoPlayerView.onCompletion()" );
        // Completed still counts as a playback state, so a later start() is passed straight to the
        // player.
        m_currentState = STATE_PLAYBACK_COMPLETED;
        m_targetState = STATE_PLAYBACK_COMPLETED;
		if( m_onCompletionListener != null ) { m_onCompletionListener.onCompletion( m_mediaPlayer ); }
	}
    @Override public boolean onError( MediaPlayer mediaPlayer, int framework_err, int impl_err ) {
		Application.trace( "VideoPlayerView.onError(what=%x, extra=%x)", framework_err, impl_err );
	    // Returning false makes MediaPlayer call onCompletion next, so an error also reaches the
	    // completion listener.
	    return false;
	}
    @Override protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // getDefaultSize with a minimum of 0 takes the size offered by the parent, which STRETCH
        // keeps unchanged.
        m_scaledWidth = getDefaultSize( 0, widthMeasureSpec );
	    m_scaledHeight = getDefaultSize( 0, heightMeasureSpec );

		//	Rescale the video according to the current scaling mode
        if( m_videoWidth != 0 && m_videoHeight != 0 && m_scalingMode != VIDEO_SCALING_STRETCH ) {

			//	FILL : the larger scale factor is used, so the video covers the whole view.
			//	FIT  : the smaller scale factor is used, so the video fits inside the view.

			float		scale_x = m_scaledWidth  / (float)m_videoWidth;
		    float		scale_y	= m_scaledHeight / (float)m_videoHeight;
						
			// Example: a view of 800x600 and a video of 400x400 give scale_x 2 and scale_y 1.5;
			// FILL uses 2 for 800x800, overflowing vertically, while FIT uses 1.5 for 600x600.
			if( m_scalingMode == VIDEO_SCALING_FILL ) {
				if( scale_x > scale_y ) {
                    m_scaledWidth  = (int)(m_videoWidth  * scale_x);
				    m_scaledHeight = (int)(m_videoHeight * scale_x);
				} else {
					m_scaledWidth  = (int)(m_videoWidth  * scale_y);
					m_scaledHeight = (int)(m_videoHeight * scale_y);
				}
			} else if( m_scalingMode == VIDEO_SCALING_FIT ) {
				if( scale_y > scale_x ) {
					m_scaledWidth  = (int)(m_videoWidth  * scale_x);
					m_scaledHeight = (int)(m_videoHeight * scale_x);
				} else {
					m_scaledWidth  = (int)(m_videoWidth  * scale_y);
					m_scaledHeight = (int)(m_videoHeight * scale_y);
				}
			}
		}

		Application.trace( "VideoPlayerView.onMesure(%d, %d)", m_scaledWidth, m_scaledHeight );
        setMeasuredDimension( m_scaledWidth, m_scaledHeight );

        // Once sized, a pending start request is honoured here, which covers the path where
        // onPrepared asked for a layout instead of starting.
        if( m_videoWidth != 0 && m_videoHeight != 0 && m_targetState == STATE_PLAYING ) { start(); }
	}
    @Override public void onPrepared( MediaPlayer mediaPlayer ) {
		Application.trace( "VideoPlayerView.onPrepared()" );
        m_currentState = STATE_PREPARED;
        // These dimensions feed onMeasure; zero means the stream has no video size yet.
        m_videoWidth = mediaPlayer.getVideoWidth();
        m_videoHeight = mediaPlayer.getVideoHeight();

		//	The methods below ensure that we either call requestLayout() or start() but not both.
		if( (m_surfaceWidth != m_scaledWidth) && (m_surfaceHeight != m_scaledHeight) ) {
			requestLayout();
		} else if( m_videoWidth != 0 && m_videoHeight != 0 && m_targetState == STATE_PLAYING ) {
			start();
		}
	}
    @Override public void onVideoSizeChanged( MediaPlayer mediaPlayer, int w, int h ) {
		Application.trace( "VideoPlayerView.onVideoSizeChanged(%d, %d)", w, h );

        // Reads the size from the player rather than from the w and h arguments; a zero dimension
        // skips the relayout.
        m_videoWidth  = mediaPlayer.getVideoWidth();
        m_videoHeight = mediaPlayer.getVideoHeight();
        if( m_videoWidth != 0 && m_videoHeight != 0 ) { requestLayout(); }
	}

	//	----------------------------------------------------------------------------------------------------
	//	Callbacks
	//	----------------------------------------------------------------------------------------------------
	@Override public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Application.trace( "VideoPlayerView.surfaceChanged(%dx%d fmt=%d)", width, height, format );

		// Kept so that onPrepared and this method can tell whether the measured size has reached
		// the surface yet.
		this.m_surfaceWidth = width;
		this.m_surfaceHeight = height;

		boolean isStartRequested	= m_targetState == STATE_PLAYING;
		boolean areSizesCorrect	= (m_scaledWidth == m_surfaceWidth) && (m_scaledHeight == m_surfaceHeight);
		// Starting waits until the surface matches the size onMeasure chose, so playback does not
		// begin on a surface that is about to be resized.
		if( (m_mediaPlayer != null) && isStartRequested && areSizesCorrect ) {
			start();
		}
	}
	@Override public void surfaceCreated( SurfaceHolder holder )
	{
		Application.trace( "VideoPlayerView.surfaceCreated()" );
		// If an asset was set earlier, this is where the player gets created.
		m_surfaceHolder = holder;
		openVideo();
	}
	@Override public void surfaceDestroyed( SurfaceHolder holder )
	{
		Application.trace( "VideoPlayerView.surfaceDestroyed()" );
		
		// The player draws to this surface, so it is released; release sets the target to idle, so
		// a video reopened on a new surface waits for another start().
		m_surfaceHolder = null;
		release();
	}
}
