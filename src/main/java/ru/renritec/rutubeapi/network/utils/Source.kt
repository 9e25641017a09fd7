package ru.renritec.rutubeapi.network.utils

/**
 * Источник значения, которое читается в момент использования.
 */
interface Source<T> {
    fun get(): T
}
