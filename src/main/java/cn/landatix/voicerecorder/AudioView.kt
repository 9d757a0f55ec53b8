/*
 * Shows a byte spectrum as a row of hollow rectangles around a horizontal centre line. setWaveData
 * and clearData replace the array and call invalidate, so the next onDraw splits the width into
 * one slot per byte. Each byte's rectangle is drawn above the line, below it, or both, according
 * to the styles setStyle stored. The centre line is drawn even when there is no data.
 */
package cn.landatix.voicerecorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the recorder's FFT bytes as lumps above and below a middle line, one lump a byte.
 */
class AudioView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class ShowStyle { STYLE_HOLLOW_LUMP }

    private var upStyle: ShowStyle? = null
    private var downStyle: ShowStyle? = null
    private var waveData = ByteArray(0)
    private val paint = Paint().apply {
        color = Color.rgb(0xD3, 0x2F, 0x2F)
        strokeWidth = 2f
    }

    // A side with no style draws nothing.
    fun setStyle(up: ShowStyle, down: ShowStyle) {
        upStyle = up
        downStyle = down
        invalidate()
    }

    fun setWaveData(data: ByteArray) {
        waveData = data
        invalidate()
    }

    fun clearData() {
        waveData = ByteArray(0)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        // The line is drawn with FILL and the rectangles with STROKE, so the rectangles come out
        // as outlines.
        paint.style = Paint.Style.FILL
        canvas.drawLine(0f, middle, width.toFloat(), middle, paint)
        if (waveData.isEmpty()) return
        paint.style = Paint.Style.STROKE
        // Each byte gets an equal share of the width: for example, width 640 with 64 bytes gives
        // 10 px slots.
        val lumpWidth = width.toFloat() / waveData.size
        // Each byte is read unsigned (0 to 255) and scaled to half the view's height, so 255
        // reaches the edge and 128 reaches about half way.
        waveData.forEachIndexed { i, b ->
            val lump = (b.toInt() and 0xFF) / 255f * middle
            // The rectangle is inset 1 px on each side so neighbours keep a gap: slot 3 of 10 px
            // spans 31 to 39.
            val left = i * lumpWidth + 1
            val right = (i + 1) * lumpWidth - 1
            if (upStyle == ShowStyle.STYLE_HOLLOW_LUMP) canvas.drawRect(left, middle - lump, right, middle, paint)
            if (downStyle == ShowStyle.STYLE_HOLLOW_LUMP) canvas.drawRect(left, middle, right, middle + lump, paint)
        }
    }
}
