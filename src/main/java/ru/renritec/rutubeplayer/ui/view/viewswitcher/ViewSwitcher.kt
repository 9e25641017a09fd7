/*
 * Shows one set of views and hides the rest, switching between sets by enum id. A switch either
 * applies visibility at once or cross-fades over a 0-to-1 animator. Fading views reach a target
 * alpha scaled by an optional opacity provider, then the final visibility and alpha are settled
 * when the animation ends. The running animator and the current state set are shared by the
 * switch, animation and stop paths. Each new switch cancels the animation before it.
 */
package ru.renritec.rutubeplayer.ui.view.viewswitcher

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

/**
 * Contains view references and animates switching between them.
 *
 * @param E switchable view id
 * @param mViewMap map of views identified by their [E] ids
 * @param currentStates ids of the views that will be displayed at start
 * @param makeGone if true, set non-displayed views to GONE, otherwise - INVISIBLE
 */
internal class ViewSwitcher<E : Enum<*>>(
    currentStates: Set<E>,
    private val mViewMap: Map<E, Set<View>>,
    private val makeGone: Boolean = false
) {

    companion object {

        private const val ANIMATION_DURATION = 250

        /**
         * Ids whose view is null are dropped, so they never become keys; every remaining id maps
         * to a one-view set.
         */
        private fun <T : Enum<*>> convert(
            views: Map<T, View?>,
        ): Map<T, Set<View>> {
            return HashMap<T, Set<View>>().apply {
                views.forEach { (key, view) ->
                    if (view != null) {
                        this[key] = hashSetOf(view)
                    }
                }
            }
        }
    }

    /**
     * Convenience form for one view per id that starts with a single state shown.
     */
    constructor(
        views: Map<E, View?>,
        initState: E,
        makeGone: Boolean = false,
    ) : this(
        currentStates = setOf(initState),
        mViewMap = convert(views),
        makeGone = makeGone,
    )

    /**
     * Updated as soon as a switch is requested, not when its animation finishes.
     */
    var mCurrentStates: Set<E> = currentStates
        private set

    private var opacityProvider: ViewSwitcherOpacityProvider<E>? = null

    private var finishAnimationListener: Runnable? = null
    private var currentAnimator: ValueAnimator? = null

    init {
        // Both the map and the starting states must be non-empty, or construction fails before any
        // view is touched.
        if (mViewMap.isEmpty() || currentStates.isEmpty()) {
            throw RuntimeException("ViewSwitcher wrong constructor params")
        }
        updateVisibility(currentStates)
    }

    fun setOpacityProvider(opacityProvider: ViewSwitcherOpacityProvider<E>?) {
        this.opacityProvider = opacityProvider
    }

    fun switchTo(
        state: E,
    ) {
        switchTo(setOf(state))
    }

    fun switchTo(
        state: E,
        withAnimation: Boolean,
    ) {
        switchTo(setOf(state), withAnimation)
    }

    fun switchTo(
        states: Set<E>,
        withAnimation: Boolean = true,
    ) {
        // Asking for the set already shown does nothing, and a running animation is not cancelled.
        if (states == mCurrentStates) {
            return
        }

        // For current {A, B} and requested {B, C} this gives {A}. B is left untouched at full
        // opacity for the whole fade.
        val hideStates = mCurrentStates.subtract(states)
        // On Android, cancelling a running animator also calls its end listener, so the earlier
        // switch's end handling runs first.
        currentAnimator?.cancel()
        if (withAnimation) {
            currentAnimator = crossFade(hideStates, states, ANIMATION_DURATION.toLong())
        } else {
            updateVisibility(states)
        }
        // Must come after crossFade, which reads the old state set to work out which views fade
        // in.
        mCurrentStates = states
    }

    private fun crossFade(
        hideStates: Set<E>,
        displayStates: Set<E>,
        duration: Long
    ): ValueAnimator {
        return ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            // Only newly shown states fade in. States that stay visible keep their alpha.
            val animateDisplayStates = displayStates.subtract(mCurrentStates)

            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                hideStates.forEach { state ->
                    val opacity = (opacityProvider?.opacityForState(state) ?: 1f)
                    mViewMap[state]?.forEach {
                        // With provider opacity 0.5 at progress 0.4, alpha is 0.6 × 0.5 = 0.3.
                        it.alpha = (1f - progress) * opacity
                    }
                }
                animateDisplayStates.forEach { state ->
                    val opacity = (opacityProvider?.opacityForState(state) ?: 1f)
                    mViewMap[state]?.forEach {
                        it.alpha = progress * opacity
                    }
                }
            }
            addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Views must be VISIBLE before their alpha rises from 0, or the fade-in
                        // would not be seen.
                        displayStates.mapNotNull { mViewMap[it] }.flatten().forEach { view ->
                            view.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // Hides the faded-out views and resets the alpha of every mapped view.
                        updateVisibility(displayStates)
                        updateOpacityFromProvider()
                        finishAnimationListener?.run()
                        currentAnimator = null
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        // intentionally empty
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                        // intentionally empty
                    }
                }
            )
            start()
        }
    }

    private fun updateVisibility(visibleStates: Set<E>) {
        // GONE frees the layout space, while INVISIBLE keeps it.
        val notDisplayedVisibility = if (makeGone) View.GONE else View.INVISIBLE
        mViewMap.forEach { (id, views) ->
            val visibility = if (visibleStates.contains(id)) View.VISIBLE else notDisplayedVisibility
            views.forEach {
                it.visibility = visibility
                // Alpha is set for hidden views too, so they come back at the provider's opacity
                // later.
                if (opacityProvider != null) {
                    it.alpha = opacityProvider?.opacityForState(id) ?: 1f
                } else {
                    it.alpha = 1f
                }
            }
        }
    }

    fun updateOpacityFromProvider() {
        // Without a provider, the existing alpha values are left as they are.
        val provider = opacityProvider ?: return
        mCurrentStates.forEach { id ->
            mViewMap[id]?.forEach {
                it.alpha = provider.opacityForState(id)
            }
        }
    }

    /**
     * The end listener may still run on cancel.
     */
    fun stopAnimation() {
        currentAnimator?.cancel()
        currentAnimator = null
    }
}
