/*
 * Counts down; on reaching zero or below, observers receive null and are then removed.
 */
package ru.renritec.rutubeplayer.helper

class Waiter(count: Int) : ObservableEasy<Nothing>() {

    var mCount: Int = count
        private set

    public fun countDown() {
        mCount--
        if (mCount <= 0){
            notifyObservers(null)
            removeObservers()
        }
    }
}
