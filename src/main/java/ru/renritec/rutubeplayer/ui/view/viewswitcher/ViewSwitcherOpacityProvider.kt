package ru.renritec.rutubeplayer.ui.view.viewswitcher

/**
 * Задаёт прозрачность (0..1) видов, показанных для состояния [E].
 */
interface ViewSwitcherOpacityProvider<E> {
    fun opacityForState(state: E): Float
}
