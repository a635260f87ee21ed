// Stand-in for ExpandableLayoutListener of the expandable-layout library (com.github.aakira.expandablelayout).
package com.github.aakira.expandablelayout

/**
 * Told about each toggle of an [ExpandableRelativeLayout], in this order: onPreOpen or onPreClose,
 * onAnimationStart, onOpened or onClosed, onAnimationEnd.
 */
interface ExpandableLayoutListener {
    fun onPreOpen()
    fun onPreClose()
    fun onAnimationStart()
    fun onOpened()
    fun onClosed()
    fun onAnimationEnd()
}
