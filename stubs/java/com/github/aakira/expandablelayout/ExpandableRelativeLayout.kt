// Stand-in for ExpandableRelativeLayout of the expandable-layout library (com.github.aakira.expandablelayout).
package com.github.aakira.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

/**
 * A RelativeLayout that is shown when expanded and gone when collapsed. The change is immediate:
 * there is no animation, but the listener still hears the whole sequence.
 */
class ExpandableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var expanded = true
    private var listener: ExpandableLayoutListener? = null

    fun setListener(listener: ExpandableLayoutListener?) {
        this.listener = listener
    }

    /**
     * Sets the state at once, without telling the listener.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        visibility = if (expanded) View.VISIBLE else View.GONE
    }

    fun toggle() {
        if (expanded) collapse() else expand()
    }

    private fun expand() {
        listener?.onPreOpen()
        listener?.onAnimationStart()
        setExpanded(true)
        listener?.onOpened()
        listener?.onAnimationEnd()
    }

    private fun collapse() {
        listener?.onPreClose()
        listener?.onAnimationStart()
        setExpanded(false)
        listener?.onClosed()
        listener?.onAnimationEnd()
    }
}
