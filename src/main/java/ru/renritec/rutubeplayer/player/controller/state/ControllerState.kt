package ru.renritec.rutubeplayer.player.controller.state

/**
 * Состояние машины состояний контроллера. Сравнивается по ссылке: каждое добавление - новый экземпляр.
 */
abstract class ControllerState {
    /** Группа состояния: в группе активно не больше одного состояния, новое замещает старое. */
    open fun group(): ControllerStateGroup? = null

    /** Тип состояния, например [ControllerType.PAUSE] - пока активно, видео не играет. */
    open fun type(): ControllerType? = null

    /** true, если это новое состояние отменяет активное [prevState]. */
    open fun cancelsPrevState(prevState: ControllerState): Boolean = false
}
