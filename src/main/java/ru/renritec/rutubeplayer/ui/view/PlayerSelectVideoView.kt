/*
 * Shows the next-video prompt and runs a five-second countdown on a progress bar. The start button
 * and the end of the countdown both call the same start callback, so the listener cannot tell a
 * tap from a timeout. setProgressState cancels and resets the current countdown before it starts a
 * new one. Detaching from the window also cancels the countdown.
 */
package ru.renritec.rutubeplayer.ui.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import ru.renritec.rutubeplayer.R

/**
 * Экран перехода к следующему видео: название, автор, кнопки «Смотреть» и «Отмена» и обратный
 * отсчёт, по окончании которого следующее видео открывается само.
 */
class PlayerSelectVideoView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    interface IPlayerSelectVideoListener {
        fun onSelectVideoCloseClick()
        fun onSelectVideoStartClick()
    }

    /** RUN - идёт обратный отсчёт, STOP - отсчёт остановлен и сброшен. */
    enum class ProgressState { RUN, STOP }

    private var listener: IPlayerSelectVideoListener? = null
    private var timer: CountDownTimer? = null
    private val titleTV: TextView
    private val authorTV: TextView
    private val countdown: ProgressBar

    init {
        LayoutInflater.from(context).inflate(R.layout.rt_select_video, this)
        titleTV = findViewById(R.id.psvTitle)
        authorTV = findViewById(R.id.psvAuthor)
        countdown = findViewById(R.id.psvCountdown)
        // The bar's maximum equals the countdown length in milliseconds, so progress is set
        // straight from the elapsed time.
        countdown.max = COUNTDOWN_MILLIS.toInt()
        findViewById<TextView>(R.id.psvStart).setOnClickListener { listener?.onSelectVideoStartClick() }
        findViewById<TextView>(R.id.psvClose).setOnClickListener { listener?.onSelectVideoCloseClick() }
    }

    fun setListener(listener: IPlayerSelectVideoListener) {
        this.listener = listener
    }

    fun setTitle(title: String) {
        titleTV.text = title
    }

    fun setAuthor(author: String) {
        authorTV.text = author
    }

    fun setProgressState(state: ProgressState) {
        // Cancelling first keeps at most one timer alive. Calling RUN twice restarts the countdown
        // from zero.
        timer?.cancel()
        timer = null
        countdown.progress = 0
        if (state == ProgressState.RUN) {
            timer = object : CountDownTimer(COUNTDOWN_MILLIS, TICK_MILLIS) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: with 3000 ms left, the bar shows 2000 of 5000.
                    countdown.progress = (COUNTDOWN_MILLIS - millisUntilFinished).toInt()
                }

                override fun onFinish() {
                    // Fills the bar fully because the last tick can come before zero. The timer
                    // reference is dropped before the listener is notified.
                    countdown.progress = countdown.max
                    timer = null
                    listener?.onSelectVideoStartClick()
                }
            }.start()
        }
    }

    /** Отсчёт не идёт без окна; состояние плеера заново запустит его при следующем показе. */
    override fun onDetachedFromWindow() {
        timer?.cancel()
        timer = null
        super.onDetachedFromWindow()
    }

    private companion object {
        const val COUNTDOWN_MILLIS = 5000L
        const val TICK_MILLIS = 100L
    }
}
