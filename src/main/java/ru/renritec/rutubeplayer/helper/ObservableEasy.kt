/*
 * Holds Consumer observers without duplicates and lets subclasses push an item to each observer in
 * registration order.
 */
package ru.renritec.rutubeplayer.helper

import io.reactivex.functions.Consumer

abstract class ObservableEasy<T> {

    private val mObservers = mutableListOf<Consumer<T?>>()

    fun addObserver(o: Consumer<T?>) {
        if (mObservers.contains(o)) {
            return
        }
        mObservers.add(o)
    }

    fun removeObserver(o: Consumer<T?>) {
        mObservers.remove(o)
    }

    fun removeObservers() {
        mObservers.clear()
    }

    protected fun notifyObservers(item: T?) {
        // Loops over a copy so observers can register or unregister during notification.
        val listeners: MutableList<Consumer<T?>> = ArrayList(mObservers)
        for (listener in listeners) {
            listener.accept(item)
        }
    }
}
