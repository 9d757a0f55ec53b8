/*
 * Base for activities that play recordings. It holds the MediaPlayer, the playing flag and the
 * item being played as public fields that subclasses and tests read, together with a main-looper
 * Handler. It also blinks a floating action button between full and 20 % alpha.
 */
package cn.landatix.voicerecorder

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.appcompat.app.AppCompatActivity

import cn.landatix.voicerecorder.db.RecordingItem

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Holds the player state of the screen and the pause button's blinking.
 */
open class BaseActivity : AppCompatActivity() {
    val TAG: String = javaClass.simpleName
    val mHandler = Handler(Looper.getMainLooper())
    var mMediaPlayer: MediaPlayer? = null
    var isPlaying = false
    var current_item: RecordingItem? = null

    // The button blinks until stopAnimate is called.
    fun startAnimate(button: FloatingActionButton) {
        val animation = AlphaAnimation(1f, 0.2f)
        // Half a second each way with REVERSE and INFINITE repeats, so one full blink takes a
        // second and never ends on its own.
        animation.duration = 500
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE
        button.startAnimation(animation)
    }

    fun stopAnimate(button: FloatingActionButton) {
        button.clearAnimation()
    }
}
