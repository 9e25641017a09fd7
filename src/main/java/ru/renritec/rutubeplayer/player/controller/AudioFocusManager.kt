/*
 * Requests and abandons audio focus for music playback. At construction it picks one
 * implementation by SDK level: AudioFocusRequest on API 26 and up, and the listener-based calls on
 * older levels. Api21Impl adds nothing to Api8Impl. Below Jelly Bean there is no implementation,
 * and both calls return -1. The shared listener passes only full loss (false) and full gain (true)
 * to the callback. Callers should pair each request with an abandon on the same manager, since
 * release depends on the same request or listener instance.
 */
package ru.renritec.rutubeplayer.player.controller

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

class AudioFocusManager(
    audioManager: AudioManager,
    onFocusChangeListener: (Boolean) -> Unit
) {
    private val stream = AudioManager.STREAM_MUSIC

    private val focus = AudioManager.AUDIOFOCUS_GAIN

    private val listener =
        AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            when (focusChange) {
                // Transient losses and ducking match no branch here, so the callback is not
                // invoked for them.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    onFocusChangeListener(false)
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    onFocusChangeListener(true)
                }
            }
        }

    /**
     * Returns the AudioManager result code, such as AUDIOFOCUS_REQUEST_GRANTED, or -1 when no
     * implementation exists for this SDK level.
     */
    fun requestAudioFocus(): Int = impl?.requestAudioFocus() ?: -1

    fun abandonAudioFocus(): Int = impl?.abandonAudioFocus() ?: -1

    private interface IAudioFocusManager {
        fun requestAudioFocus(): Int
        fun abandonAudioFocus(): Int
    }

    /**
     * This must stay declared after listener, stream and focus. Property initializers run in
     * declaration order, so moving it above them would pass a null listener and zero values.
     */
    private val impl: IAudioFocusManager? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
            Api26Impl(
                audioManager,
                listener,
                stream,
                focus
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
            Api21Impl(
                audioManager,
                listener,
                stream,
                focus
            )
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN -> {
            Api8Impl(
                audioManager,
                listener,
                stream,
                focus
            )
        }
        else -> null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private class Api26Impl(
        private val audioManager: AudioManager,
        listener: AudioManager.OnAudioFocusChangeListener,
        stream: Int,
        focus: Int
    ) : IAudioFocusManager {

        /**
         * The legacy stream type keeps the request tied to STREAM_MUSIC, matching what the older
         * stream-based calls request.
         */
        private val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setLegacyStreamType(stream)
            .build()

        /**
         * Built once and kept, because abandonAudioFocusRequest must receive the same request
         * object that was used to gain focus.
         */
        private val request = AudioFocusRequest.Builder(focus)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(listener)
            .build()

        override fun requestAudioFocus(): Int {
            return audioManager.requestAudioFocus(request)
        }

        override fun abandonAudioFocus(): Int {
            return audioManager.abandonAudioFocusRequest(request)
        }
    }

    /** Api21 implementation  */
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class Api21Impl(
        audioManager: AudioManager,
        listener: AudioManager.OnAudioFocusChangeListener,
        stream: Int,
        focus: Int
    ) : Api8Impl(audioManager, listener, stream, focus)

    /** Api8 implementation  */
    @Suppress("DEPRECATION")
    @RequiresApi(Build.VERSION_CODES.FROYO)
    @TargetApi(Build.VERSION_CODES.FROYO)
    private open class Api8Impl(
        private val audioManager: AudioManager,
        private val listener: AudioManager.OnAudioFocusChangeListener,
        private val stream: Int,
        private val focus: Int
    ) : IAudioFocusManager {

        override fun requestAudioFocus(): Int {
            // Uses the deprecated stream-based overload. The listener given here is the key that
            // abandonAudioFocus later uses to release focus.
            return audioManager.requestAudioFocus(listener, stream, focus)
        }

        override fun abandonAudioFocus(): Int {
            return audioManager.abandonAudioFocus(listener)
        }
    }
}
