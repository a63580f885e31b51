/*
 * One shared sound pool and vibrator for the app. init builds both and loads each clip into a
 * name-to-id map, the sound methods look names up in that map, and the buzz methods send one-shot
 * vibration waveforms. Before init, every call returns silently because the map and vibrator are
 * still empty. The enabled flag gates sounds only, not haptics.
 */
package com.obnomex.gameingo.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.obnomex.gameingo.R

/**
 * SoundBank — plays the small game sounds from res/raw and fires haptic
 * pulses for feedback events (tap, correct, wrong, complete, chest).
 *
 * Call [init] once before use; later calls do nothing. Sounds are only
 * played while [enabled] is true.
 */
object SoundBank {
    private var pool: SoundPool? = null
    private var ids: Map<String, Int> = emptyMap()
    private var vibrator: Vibrator? = null

    var enabled: Boolean = true

    fun init(context: Context) {
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most four clips can play at the same time.
        val p = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build()
        pool = p
        // load returns ids at once but decodes in the background, so a sound played right after
        // init may be silent.
        ids = mapOf(
            "tap" to p.load(context, R.raw.tap, 1),
            "correct" to p.load(context, R.raw.correct, 1),
            "wrong" to p.load(context, R.raw.wrong, 1),
            "complete" to p.load(context, R.raw.complete, 1),
            "chest" to p.load(context, R.raw.chest, 1),
            "streak" to p.load(context, R.raw.streak, 1),
        )

        // On API 31 and later the vibrator comes from VibratorManager; older versions use the
        // deprecated direct service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    private fun play(name: String) {
        if (!enabled) return
        val id = ids[name] ?: return
        // Arguments: 0.9 volume on both channels, priority 1, no loop, normal rate.
        pool?.play(id, 0.9f, 0.9f, 1, 0, 1f)
    }

    fun tap() = play("tap")
    fun correct() = play("correct")
    fun wrong() = play("wrong")
    fun complete() = play("complete")
    fun chest() = play("chest")
    fun streak() = play("streak")

    private fun buzz(pattern: LongArray) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // The pattern alternates off and on times in milliseconds, and -1 plays it once, so 0, 60,
        // 50, 60 gives two 60 ms pulses 50 ms apart.
        val effect = VibrationEffect.createWaveform(pattern, -1)
        v.vibrate(effect)
    }

    fun buzzTap() = buzz(longArrayOf(0, 12))
    fun buzzCorrect() = buzz(longArrayOf(0, 40))
    fun buzzWrong() = buzz(longArrayOf(0, 60, 50, 60))
    fun buzzComplete() = buzz(longArrayOf(0, 40, 60, 40, 60, 140))
    fun buzzChest() = buzz(longArrayOf(0, 30, 40, 80))
}
