/*
 * Plays raw-resource sounds through one shared MediaPlayer and stores the user's default sound id
 * and its list index in shared preferences. The default is loaded lazily on the first playSound
 * call. When nothing is stored, it becomes tap_hollow at index 7. Each play stops any current
 * sound, resets the player, points it at the resource's file descriptor and prepares
 * asynchronously. The prepared listener then starts playback.
 */
package com.app.revenda.utils

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.util.Log
import com.app.revenda.R
import java.io.FileDescriptor

@Suppress("StaticFieldLeak")
internal class SoundHelper {
    companion object {
        private var SOUND_CONFIG: String = "SOUND_CONFIG"
        private var SOUND_ID: String = "SOUND_ID"
        private var SOUND_INDEX: String = "SOUND_INDEX"
        /**
         * -1 means not yet loaded from preferences, while 0 means sound is turned off.
         */
        private var defaultAudio = -1
        private val player = MediaPlayer()

        private fun loadDefault(context: Context) {
            defaultAudio = context.getSharedPreferences(SOUND_CONFIG, 0).getInt(SOUND_ID, -1)

            if (defaultAudio == -1) {
                setDefaultAudio(context, R.raw.tap_hollow, 7)
            }
        }

        fun getDefaultAudioIndex(context: Context): Int {
            return context.getSharedPreferences(SOUND_CONFIG, 0).getInt(SOUND_INDEX, 0)
        }

        fun playSound(context: Context, resourceId: Int = 0) {
            try {
                if (defaultAudio == -1) {
                    loadDefault(context)
                }

                val sound = if (resourceId == 0) defaultAudio else resourceId
                // A default of 0 silences every call, even one that passes an explicit resource
                // id.
                if (sound == 0 || defaultAudio == 0) {
                    return
                }

                val afd: AssetFileDescriptor = context.resources.openRawResourceFd(sound)
                val fd: FileDescriptor = afd.fileDescriptor

                player.setOnPreparedListener {
                    it.start()
                }

                if (player.isPlaying) {
                    player.stop()
                }

                // The shared player must be reset before it can take a new data source.
                player.reset()
                player.setDataSource(fd, afd.startOffset, afd.length)
                player.isLooping = false
                player.prepareAsync()
            } catch (e: Exception) {
                // Errors are only logged, so a failed play is silent.
                Log.d("SoundHelper", e.toString())
            }
        }

        fun setDefaultAudio(context: Context, resourceId: Int, index: Int = 0) {
            // The in-memory value is updated too, so later plays skip the reload from preferences.
            defaultAudio = resourceId
            val editor = context.getSharedPreferences(SOUND_CONFIG, 0).edit()
            editor.putInt(SOUND_ID, resourceId)
            editor.putInt(SOUND_INDEX, index)
            editor.apply()
        }
    }
}
