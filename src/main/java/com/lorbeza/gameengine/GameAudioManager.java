/*
 * Holds music-stream audio focus for the game and reports focus changes to native code.
 * requestAudioFocus registers the listener with the system and releaseAudioFocus removes it. Both
 * share two flags with the listener: m_hasAudioFocus (whether focus is believed held) and
 * m_isSuspended (whether a reported loss still awaits a gain). Native callbacks are posted to the
 * UI thread.
 */
package com.lorbeza.gameengine;

import android.content.Context;
import android.media.AudioManager;

public class GameAudioManager {

    private GameActivity m_activity;

    /**
     * Created once and reused, because abandonAudioFocus identifies the request by the same
     * listener object that requestAudioFocus registered.
     */
    private AudioManager.OnAudioFocusChangeListener m_focusListener;
    private boolean m_hasAudioFocus;
    private boolean m_isSuspended;


    public GameAudioManager(GameActivity activity) {
        m_activity = activity;
        m_hasAudioFocus = false;
        m_isSuspended = false;

        m_focusListener=  new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                        // Any loss marks audio as suspended only if focus was held, so GAIN later
                        // resumes just once. The loss is sent to native code on the UI thread.
                        if (m_hasAudioFocus) {
                            m_hasAudioFocus = false;
                            m_isSuspended = true;
                            Application.runInUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    onAudioFocusLost();
                                }
                            });
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN:
                        // A gain always records focus as held. Native code is told only when an
                        // earlier loss suspended audio, so a gain with no reported loss stays
                        // silent.
                        m_hasAudioFocus = true;

                        if (m_isSuspended) {
                            m_isSuspended = false;
                            Application.runInUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    onAudioFocusGained();
                                }
                            });
                        }
                }
            }
        };
    }

    public static native void onAudioFocusLost();
    public static native void onAudioFocusGained();


    public final boolean isSystemMusicPlaying() {
        AudioManager audio = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        // True when any music playback is active on the device, not only this game's.
        return audio.isMusicActive();
    }


    public final boolean requestAudioFocus() {
        AudioManager audio = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            Application.trace("requestAudioFocus: AudioService not accessible");
            m_hasAudioFocus = false;
        } else {
            int result = audio.requestAudioFocus(m_focusListener,
                                                 AudioManager.STREAM_MUSIC,
                                                 AudioManager.AUDIOFOCUS_GAIN);
            // Because of the OR, a denied request keeps focus recorded as held if it already was.
            // Any pending suspension is dropped either way.
            m_hasAudioFocus |= (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            m_isSuspended = false;

            Application.trace("Request Audio Focus = %b", m_hasAudioFocus);
        }

        return m_hasAudioFocus;
    }


    public final boolean releaseAudioFocus() {
        boolean released = false;
        AudioManager audio = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            Application.trace("releaseAudioFocus: AudioService not accessible");
            // Without the audio service, focus is recorded as not held and the method returns
            // false.
            m_hasAudioFocus = false;
        } else {
            int result = audio.abandonAudioFocus(m_focusListener);

            // Focus counts as given up only when the system grants the abandon. Otherwise it is
            // still treated as held and the method returns false.
            m_hasAudioFocus = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            m_isSuspended = false;

            Application.trace("Release Audio Focus = %b", m_hasAudioFocus);
            released = !m_hasAudioFocus;
        }
        return released;
    }
}
