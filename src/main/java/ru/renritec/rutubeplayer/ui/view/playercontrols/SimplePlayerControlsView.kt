/*
 * A FrameLayout that inflates a player-controls layout and drives it through IPlayerControls. It
 * forwards every click and seek gesture to one optional listener and uses a ViewSwitcher to map
 * each PlayerUiState to the set of child views it shows. The layout id comes from either the
 * constructor argument or the rcLayout attribute. inflateViews binds the children and then assigns
 * fullscreenMode, whose setter builds the first switcher. The switcher is rebuilt whenever
 * fullscreenMode or controlsOverlay changes, and the current states carry over. The inner and
 * outer seek bars receive the same progress and cache spans, and fullscreen and live-DVR state
 * decide which one is visible.
 */
package ru.renritec.rutubeplayer.ui.view.playercontrols

import android.content.Context
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.net.URL

import kotlin.math.roundToInt

import ru.renritec.rutubeplayer.R
import ru.renritec.rutubeplayer.helper.formatTimeForPlayer
import ru.renritec.rutubeplayer.model.PlayButtonState
import ru.renritec.rutubeplayer.model.RtCacheSpan
import ru.renritec.rutubeplayer.ui.view.PlayerSelectVideoView
import ru.renritec.rutubeplayer.ui.view.playback.PlaybackView
import ru.renritec.rutubeplayer.ui.view.viewswitcher.ViewSwitcher
import ru.renritec.rutubeplayer.ui.view.viewswitcher.ViewSwitcherOpacityProvider

class SimplePlayerControlsView : FrameLayout, IPlayerControls {
    /**
     * Resource id of the layout that inflateViews inflates. The attribute constructor keeps 0 when
     * rcLayout is not set.
     */
    private var layoutId: Int = 0
    constructor(ctx: Context, layoutId: Int) : super(ctx) {
        this.layoutId = layoutId
        inflateViews()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        // The attribute must be read before inflateViews runs, because that method needs layoutId.
        // The TypedArray is recycled right after the read.
        val sets = context.obtainStyledAttributes(attrs, R.styleable.SimplePlayerControlsView)
        layoutId = sets.getResourceId(R.styleable.SimplePlayerControlsView_rcLayout, layoutId)
        sets.recycle()
        inflateViews()
    }

    lateinit var menuBtn: ImageView
    private lateinit var adWebsiteTV: TextView
    private lateinit var adSkipTV: TextView
    private lateinit var adTimeLeftTV: TextView
    private lateinit var adLayout: ViewGroup
    private lateinit var adPlaybackControl: PlaybackView
    private lateinit var videoPlaybackControlOuter: PlaybackView
    private lateinit var videoPlaybackControlInner: PlaybackView
    private var errorTitle: TextView? = null
    private lateinit var container: ViewGroup

    override var listener: IPlayerControlsListener? = null
    private var errorDescriptionTV: TextView? = null
    private var errorUrlTV: TextView? = null
    private var errorButton: Button? = null
    private var errorIV: ImageView? = null
    private var durationTV: TextView? = null
    private var progressTV: TextView? = null
    private var playButton: ImageButton? = null
    private var fullscreenBtn: ImageButton? = null
    private lateinit var nextBtn: ImageView
    private lateinit var prevBtn: ImageView
    private lateinit var playerSelectVideoView: PlayerSelectVideoView
    /**
     * True for a live stream whose DVR is not allowed. It is set by setLiveStreamMode, and
     * createViewSwitcher reads it to decide whether to lay out the outer seek bar.
     */
    private var isLiveDvrForbidden: Boolean = false
    private var viewSwitcher: ViewSwitcher<PlayerUiState>? = null

    /**
     * Last underlined or plain link text put on errorUrlTV. setVideoError compares the new text
     * with it and reassigns the view's text only when the two differ.
     */
    var content: SpannableString? = null

    var opacityProvider: ViewSwitcherOpacityProvider<PlayerUiState>? = null
        set(value) {
            field = value
            // Before the first switcher exists this only stores the provider. createViewSwitcher
            // applies the stored provider again on every rebuild.
            viewSwitcher?.setOpacityProvider(value)
        }
    var fullscreenMode: Boolean = false
        set(value) {
            field = value
            // The cast requires the container's parent to give it margin layout params. Fullscreen
            // drops the extra bottom margin, and windowed mode restores it from resources.
            val layoutParams = container.layoutParams as MarginLayoutParams
            layoutParams.bottomMargin = if (fullscreenMode) {
                0
            } else {
                resources.getDimension(R.dimen.player_extra_padding_bottom).toInt()
            }
            container.layoutParams = layoutParams
            // The switcher is rebuilt because which seek bar belongs to the VIDEO_CONTROLS set
            // depends on fullscreenMode.
            createViewSwitcher()
        }

    var controlsOverlay: View? = null
        set(value) {
            // The previous overlay is removed from pclMainContainer before the new one is added.
            // Assigning the same view again therefore removes it and adds it back.
            if (field != null) {
                findViewById<ViewGroup>(R.id.pclMainContainer).removeView(field)
            }
            if (value != null) {
                findViewById<ViewGroup>(R.id.pclMainContainer).addView(value)
            }

            field = value
            createViewSwitcher()
        }

    /**
     * One listener is shared by both seek bars. A release is reported as
     * onProgressIndicatorRelease, and a drag as onProgressIndicatorDragging.
     */
    private val progressListener = object : PlaybackView.ProgressListener {
        override fun onProgressChange(progress: Float) {
            listener?.onProgressIndicatorRelease(progress)
        }

        override fun onIndicatorIsDragging(progress: Float) {
            listener?.onProgressIndicatorDragging(progress)
        }
    }

    /**
     * Called once from each constructor. It inflates into this view, looks up children, hooks
     * listeners and sets text autosizing. The fullscreenMode assignment comes last because its
     * setter reads views bound here.
     */
    private fun inflateViews() {
        LayoutInflater.from(context).inflate(layoutId, this)
        container = findViewById(R.id.pclContainerWithMottomMargin)
        playButton = findViewById(R.id.pclPlayPause)
        fullscreenBtn = findViewById(R.id.plcFullscreen)
        durationTV = findViewById(R.id.pclDurationTime)
        progressTV = findViewById(R.id.pclProgressTime)

        videoPlaybackControlInner = findViewById(R.id.pclPlaybackInner)
        videoPlaybackControlOuter = findViewById(R.id.pclPlaybackOuter)

        errorDescriptionTV = findViewById(R.id.pelDescription)
        errorUrlTV = findViewById(R.id.pelLink)
        errorIV = findViewById(R.id.pelImage)
        errorButton = findViewById(R.id.pelButton)
        errorTitle = findViewById(R.id.pelTitle)

        adLayout = findViewById(R.id.pclAdControls)
        adSkipTV = findViewById(R.id.palSkipBtn)
        adPlaybackControl = findViewById(R.id.palPlayback)
        adTimeLeftTV = findViewById(R.id.palTimeLeft)
        adWebsiteTV = findViewById(R.id.palWebsite)

        menuBtn = findViewById(R.id.poMenuBtn)
        menuBtn.setOnClickListener {
            listener?.onMenuClick()
        }
        prevBtn = findViewById(R.id.poPrevious)
        nextBtn = findViewById(R.id.poNext)
        playerSelectVideoView = findViewById(R.id.pclNextVideo)

        videoPlaybackControlInner.setProgressListener(progressListener)
        videoPlaybackControlOuter.setProgressListener(progressListener)

        errorUrlTV?.setOnClickListener { listener?.onErrorUrlClick() }
        errorButton?.setOnClickListener { listener?.onErrorButtonClick() }
        fullscreenBtn?.setOnClickListener { listener?.onFullscreenClick() }
        playButton?.setOnClickListener { listener?.onPlayButtonClick() }
        adWebsiteTV.setOnClickListener { listener?.onAdWebPageClicked() }
        prevBtn.setOnClickListener { listener?.onPreviousVideoClick() }
        nextBtn.setOnClickListener { listener?.onNextVideoClick() }
        playerSelectVideoView.setListener(object : PlayerSelectVideoView.IPlayerSelectVideoListener {
            override fun onSelectVideoCloseClick() {
                listener?.onSelectVideoCloseClick()
            }

            override fun onSelectVideoStartClick() {
                listener?.onSelectVideoStartClick()
            }
        })

        // Converts dp to whole pixels with the screen density. For example, density 2.0 and 14dp
        // give 28px.
        fun dpToPx(dp: Float) = (context.resources.displayMetrics.density * dp).roundToInt()

        // Uniform autosize in pixels with a step of 1. The !! means the inflated layout must
        // contain this view, and the same applies to the three calls below.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            errorTitle!!,
            dpToPx(4F),
            dpToPx(20F),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            errorDescriptionTV!!,
            dpToPx(12F),
            dpToPx(14F),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            errorUrlTV!!,
            dpToPx(3F),
            dpToPx(14F),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            errorButton!!,
            dpToPx(3F),
            dpToPx(14F),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )

        // Assigning the property runs its setter even though the value is unchanged. The setter
        // sets the windowed bottom margin and builds the first ViewSwitcher, which switchToState
        // depends on.
        fullscreenMode = false
    }

    private fun createViewSwitcher() {
        val error = findViewById<View>(R.id.pclError)
        val loading = findViewById<ProgressBar>(R.id.pclLoading)
        val videoControls = findViewById<View>(R.id.pclMainContainer)
        val nextVideo = findViewById<View>(R.id.pclNextVideo)

        // Stops the old switcher's animation before it is replaced, so a fade in progress is not
        // left running on the discarded instance.
        viewSwitcher?.stopAnimation()
        val videoControlsSet = hashSetOf(videoControls, prevBtn, nextBtn)
        // For a live stream without DVR, the outer seek bar's width and the inner bar's visibility
        // are left as they were. The outer bar is also not added to the video-controls set.
        if (!isLiveDvrForbidden) {
            val layoutParams = videoPlaybackControlOuter.layoutParams
            // Fullscreen collapses the outer bar to zero width and shows the inner one. Windowed
            // mode makes the outer bar full width, fades it with the other video controls and
            // hides the inner bar.
            if (fullscreenMode) {
                layoutParams.width = 0
                videoPlaybackControlInner.visibility = View.VISIBLE
            } else {
                videoControlsSet.add(videoPlaybackControlOuter)
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                videoPlaybackControlInner.visibility = View.GONE
            }

            videoPlaybackControlOuter.layoutParams = layoutParams
        }

        val stateMap = mapOf(
            PlayerUiState.LOADING to setOf(loading),
            PlayerUiState.ERROR to setOf(error),
            PlayerUiState.VIDEO_CONTROLS to videoControlsSet,
            PlayerUiState.AD to setOf(adLayout),
            PlayerUiState.PLAY_PAUSE to setOf(playButton!!),
            PlayerUiState.EMPTY to emptySet<View>(),
            PlayerUiState.NEXT_VIDEO to setOf(nextVideo)
        )

        // Keeps the states that were showing, so a rebuild does not reset the visible UI. The
        // first build starts from EMPTY.
        val startState = viewSwitcher?.mCurrentStates ?: setOf(PlayerUiState.EMPTY)
        viewSwitcher = ViewSwitcher(startState, stateMap)
        viewSwitcher?.setOpacityProvider(opacityProvider)
        updateOpacityFromProvider()
    }

    override fun switchToState(newStates: Set<PlayerUiState>) {
        // The !! relies on the switcher that the constructor's fullscreenMode assignment created.
        viewSwitcher!!.switchTo(newStates)
    }

    override fun setPlayButtonState(state: PlayButtonState) {
        // Any other PlayButtonState leaves the current icon unchanged.
        when (state) {
            PlayButtonState.PLAY -> playButton!!.setImageResource(R.drawable.ic_play)
            PlayButtonState.PAUSE -> playButton!!.setImageResource(R.drawable.ic_pause)
            else -> {}
        }
    }

    override fun setVideoProgress(progress: Float) {
        videoPlaybackControlInner.setProgress(progress)
        videoPlaybackControlOuter.setProgress(progress)
    }

    override fun setLiveStreamMode(isLive: Boolean, dvrAllowed: Boolean) {
        // Example: a live stream without DVR hides both seek bars and both time labels. A live
        // stream with DVR keeps the bars and the position label and hides only the duration.
        // INVISIBLE keeps the space the labels take up.
        this.isLiveDvrForbidden = isLive && !dvrAllowed
        videoPlaybackControlOuter.setHidden(this.isLiveDvrForbidden)
        videoPlaybackControlInner.setHidden(this.isLiveDvrForbidden)
        progressTV?.visibility = if (isLiveDvrForbidden) View.INVISIBLE else View.VISIBLE
        durationTV?.visibility = if (isLive) View.INVISIBLE else View.VISIBLE
    }

    override fun setVideoDuration(millis: Long) {
        durationTV!!.text = millis.formatTimeForPlayer()
    }

    override fun setVideoPosition(millis: Long) {
        progressTV!!.text = millis.formatTimeForPlayer()
    }

    override fun setCacheSpans(spans: List<RtCacheSpan>) {
        videoPlaybackControlInner.setCacheSpans(spans)
        videoPlaybackControlOuter.setCacheSpans(spans)
    }

    override fun setNextVideoButtonVisible(visible: Boolean) {
        // The button is hidden by setting its height to 0 instead of changing its visibility.
        // requestLayout is needed because the existing params object is changed in place.
        nextBtn.layoutParams.height =
            if (visible) {
                resources.getDimension(R.dimen.playerPrevNextButtonSize).toInt()
            } else {
                0
            }
        nextBtn.requestLayout()
    }

    override fun setPreviousVideoButtonVisible(visible: Boolean) {
        prevBtn.layoutParams.height = if (visible) {
            resources.getDimension(R.dimen.playerPrevNextButtonSize).toInt()
        } else {
            0
        }
        prevBtn.requestLayout()
    }

    override fun setVideoError(error: PlayerControlsError) {
        errorDescriptionTV?.text = error.descriptionText

        if (!error.imageUrl.isNullOrBlank()) {
            // Downloads and decodes the image on the io scheduler, then sets it on the main
            // thread. A failure is only printed, and the image view keeps whatever it showed
            // before.
            Single.fromCallable {
                val url = URL(error.imageUrl)
                val conn = url.openConnection()
                conn.connect()

                val inputStream = conn.getInputStream()
                return@fromCallable inputStream.use { BitmapFactory.decodeStream(it) }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap -> errorIV?.setImageBitmap(bitmap) }, { err -> err.printStackTrace() })
        } else {
            // With no URL, any image from an earlier error is cleared.
            errorIV?.setImageDrawable(null)
        }

        // Any non-null button text puts the view in button mode: the title is shown and the link
        // is hidden. The button itself appears only when that text is not blank. Example: "" shows
        // the title but neither the button nor the link.
        val isError = error.buttonText != null
        val text = error.urlText
        // The link is shown only when there is no error button
        if (!isError && !text.isNullOrBlank()) {
            errorUrlTV?.visibility = View.VISIBLE
            val contentSpanned = SpannableString(text)
            if (error.urlUnderline) {
                // The underline covers the whole text, from 0 to its length.
                contentSpanned.setSpan(UnderlineSpan(), 0, contentSpanned.length, 0)
            }

            if (content != contentSpanned) {
                content = contentSpanned
                errorUrlTV?.text = contentSpanned
            }
        } else {
            errorUrlTV?.visibility = View.GONE
        }
        errorTitle?.visibility = if (isError) View.VISIBLE else View.GONE
        errorButton?.visibility =
            if (isError && !error.buttonText.isNullOrBlank()) View.VISIBLE else View.GONE

        errorButton?.text = error.buttonText
    }

    override fun setAdSkipSeconds(seconds: Int) {
        // While seconds remain, clicks are detached so skipping is impossible, and a small
        // countdown text is shown. At 0 or below, the skip click is enabled and the big text is
        // used.
        if (seconds > 0) {
            adSkipTV.setOnClickListener(null)
            adSkipTV.text = resources.getString(R.string.skipAfter, seconds)
            adSkipTV.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.ad_skip_small_text_size)
            )
        } else {
            adSkipTV.setOnClickListener { listener?.onAdSkipClicked() }
            adSkipTV.text = adSkipTV.context.getString(R.string.skip)
            adSkipTV.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.ad_skip_big_text_size)
            )
        }
    }

    override fun setAdTimeLeft(seconds: Int?) {
        // Example: 75 seconds gives "1:15 " with a trailing space. A null value gives an empty
        // string, and the result fills the placeholder of the ad string.
        val time = if (seconds != null) {
            "%d:%02d ".format(seconds / 60, seconds % 60)
        } else {
            ""
        }

        adTimeLeftTV.text = resources.getString(R.string.ad, time)
    }

    override fun setAdProgress(adProgress: Float, cacheProgress: Float) {
        // Only the ad progress is shown. The cacheProgress argument is not used.
        adPlaybackControl.setProgress(adProgress)
    }

    override fun setAdSkipButtonVisible(closeAdButtonVisible: Boolean) {
        adSkipTV.visibility = if (closeAdButtonVisible) View.VISIBLE else View.GONE
    }

    override fun setAdLinkVisible(canOpenLink: Boolean) {
        adWebsiteTV.visibility = if (canOpenLink) View.VISIBLE else View.GONE
    }

    override fun setAdLinkText(text: String?) {
        if (text != null) {
            adWebsiteTV.text = text
        } else {
            // A null text falls back to the default provider-website string.
            adWebsiteTV.setText(R.string.ad_provider_website)
        }
    }

    /**
     * Lets callers reapply opacity after the provider's inputs change. It does nothing before a
     * switcher exists.
     */
    fun updateOpacityFromProvider() {
        viewSwitcher?.updateOpacityFromProvider()
    }

    override fun setAdPlaybackVisible(visible: Boolean) {
        adPlaybackControl.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setAdTimeLeftVisible(visible: Boolean) {
        adTimeLeftTV.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun startNextVideoAnimation() {
        playerSelectVideoView.setProgressState(PlayerSelectVideoView.ProgressState.RUN)
    }

    override fun stopNextVideoAnimation() {
        playerSelectVideoView.setProgressState(PlayerSelectVideoView.ProgressState.STOP)
    }

    override fun setTitleAndAuthor(title: String?, author: String?) {
        // Null title or author values are shown as empty text.
        playerSelectVideoView.setTitle(title ?: "")
        playerSelectVideoView.setAuthor(author ?: "")
    }
}
