/*
 * Searches a list of controller states by exact class, by group or by type, keeping list order.
 */
package ru.renritec.rutubeplayer.player.controller.state

import kotlin.reflect.KClass

/**
 * An exact class match, so subclasses never match; returns null when none is found.
 */
fun List<ControllerState>.findStateByClass(clazz: KClass<out ControllerState>): ControllerState? {
    return firstOrNull { it::class == clazz }
}

fun List<ControllerState>.findStateByGroup(group: ControllerStateGroup): ControllerState? {
    return firstOrNull { it.group() == group }
}

fun List<ControllerState>.findStatesByType(type: ControllerType): List<ControllerState> {
    return filter { it.type() == type }
}
