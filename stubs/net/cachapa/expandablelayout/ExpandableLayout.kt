// Replacement for net.cachapa.expandablelayout, which the registry does not serve: a layout that
// shows a fraction of its child's height, moving between collapsed (hidden) and expanded (whole).
package net.cachapa.expandablelayout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.FrameLayout

/**
 * Scales its measured height by a fraction that setExpanded animates over 300 ms, reporting each
 * step and state to the listener; unlike the library's layout, it reads no XML attributes, always
 * starts collapsed and never scales width.
 */
class ExpandableLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    object State {
        const val COLLAPSED = 0
        const val COLLAPSING = 1
        const val EXPANDING = 2
        const val EXPANDED = 3
    }

    interface OnExpansionUpdateListener {
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    private var interpolator: Interpolator? = null
    private var listener: OnExpansionUpdateListener? = null
    private var animator: ValueAnimator? = null
    private var expanded = false
    private var fraction = 0f

    init {
        visibility = GONE
    }

    fun setInterpolator(interpolator: Interpolator) {
        this.interpolator = interpolator
    }

    fun setOnExpansionUpdateListener(listener: OnExpansionUpdateListener) {
        this.listener = listener
    }

    fun expand() = setExpanded(true, true)

    fun collapse() = setExpanded(false, true)

    fun setExpanded(expand: Boolean, animate: Boolean) {
        if (expand == expanded) return
        expanded = expand
        animator?.cancel()
        val target = if (expand) 1f else 0f
        if (!animate) {
            setFraction(target)
            return
        }
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            interpolator = this@ExpandableLayout.interpolator
            duration = 300
            addUpdateListener { setFraction(it.animatedValue as Float) }
            start()
        }
    }

    private fun setFraction(value: Float) {
        fraction = value
        val state = when {
            expanded -> if (value == 1f) State.EXPANDED else State.EXPANDING
            else -> if (value == 0f) State.COLLAPSED else State.COLLAPSING
        }
        visibility = if (state == State.COLLAPSED) GONE else VISIBLE
        requestLayout()
        listener?.onExpansionUpdate(value, state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, (measuredHeight * fraction).toInt().coerceAtLeast(0))
    }
}
