package ru.renritec.rutubeplayer.player.controller.state

import kotlin.reflect.KClass

/**
 * То же, что [List.findStateByClass], в виде обычной функции со списком первым аргументом.
 */
fun findStateByClass(states: List<ControllerState>, clazz: KClass<out ControllerState>): ControllerState? =
    states.findStateByClass(clazz)
