/*
 * Synthesizes each effect once at construction as float samples, writes it as a 16-bit mono WAV in
 * the cache directory and loads it into a SoundPool, keeping the returned id for play. synth
 * chooses a waveform formula per effect, gen samples and clips it, and writeWav serializes it. One
 * seeded Random is consumed in enum order, so reordering Fx or changing an effect's length changes
 * the noise of every later effect.
 */
package fr.solrario.buddywar.android

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Sons de BuddyGuys générés au démarrage (bruitage, enveloppes, petites
 * mélodies), écrits en WAV dans le cache puis chargés dans un SoundPool.
 */
class Sound(ctx: Context) {
    enum class Fx { SHOT, HEAVY, BOOM, HIT, PICKUP, DROP, OPEN, DEATH, PUNCH, SPAWN, LAND }

    /**
     * Up to 12 effects can sound at once.
     */
    private val pool = SoundPool.Builder().setMaxStreams(12).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    ).build()

    private val ids = HashMap<Fx, Int>()
    private val last = HashMap<Fx, Long>()
    var enabled = true

    /**
     * Sample rate in Hz, used both to size buffers in gen and in the WAV header.
     */
    private val rate = 22050

    init {
        // Un seul générateur partagé par tous les effets, dans l'ordre de l'énumération
        val rng = Random(3)
        for (fx in Fx.values()) {
            val pcm = synth(fx, rng)
            val f = File(ctx.cacheDir, "fx_${fx.name.lowercase()}.wav")
            writeWav(f, pcm, rate)
            ids[fx] = pool.load(f.path, 1)
        }
    }

    // ---------- synthèse ----------
    private fun synth(fx: Fx, rng: Random): FloatArray {
        return when (fx) {
            Fx.SHOT -> gen(0.12f) { t, _ ->
                val n = (rng.nextFloat() * 2 - 1) * exp(-t * 40) * 0.8f
                n + sin(2 * PI * 180 * t).toFloat() * exp(-t * 30) * 0.4f
            }
            Fx.HEAVY -> gen(0.25f) { t, _ -> (rng.nextFloat() * 2 - 1) * exp(-t * 18) * 0.9f }
            Fx.BOOM -> {
                var lp = 0f
                gen(0.9f) { t, _ ->
                    lp += ((rng.nextFloat() * 2 - 1) - lp) * 0.08f
                    lp * exp(-t * 4.5f) * 3.2f + sin(2 * PI * 50 * t).toFloat() * exp(-t * 6) * 0.6f
                }
            }
            Fx.HIT -> gen(0.10f) { t, _ ->
                val f = 220 - 900 * t
                sin(2 * PI * f * t).toFloat() * exp(-t * 30) * 0.7f
            }
            // The last factor fades linearly from 1 to 0 over the 0.12 s length.
            Fx.PICKUP -> gen(0.12f) { t, _ -> square(440 + 3000 * t, t) * 0.25f * (1 - t / 0.12f) }
            Fx.DROP -> gen(0.12f) { t, _ -> square(660 - 1500 * t, t) * 0.25f * (1 - t / 0.12f) }
            Fx.OPEN -> gen(0.45f) { t, _ ->
                val f = when {
                    // Four pitches in 0.1 s steps, the last held until 0.45 s.
                    t < 0.10f -> 523f; t < 0.20f -> 659f; t < 0.30f -> 784f; else -> 1046f
                }
                square(f, t) * 0.22f * (1 - t / 0.45f)
            }
            Fx.DEATH -> gen(0.40f) { t, _ -> square(400 - 700 * t, t) * 0.25f * (1 - t / 0.40f) }
            Fx.PUNCH -> gen(0.08f) { t, _ -> (rng.nextFloat() * 2 - 1) * exp(-t * 60) * 0.5f }
            Fx.SPAWN -> gen(0.30f) { t, _ ->
                val f = 600 + 1600 * t
                sin(2 * PI * f * t).toFloat() * 0.3f * (1 - t / 0.30f)
            }
            Fx.LAND -> {
                var lp = 0f
                gen(0.20f) { t, _ ->
                    lp += ((rng.nextFloat() * 2 - 1) - lp) * 0.15f
                    lp * exp(-t * 20) * 1.5f
                }
            }
        }
    }

    private fun square(freq: Float, t: Float): Float =
        if (sin(2 * PI * freq * t) > 0) 1f else -1f

    private fun gen(dur: Float, f: (Float, Int) -> Float): FloatArray {
        // Truncates, e.g. 0.25 s at 22050 Hz gives 5512 samples.
        val n = (dur * rate).toInt()
        val out = FloatArray(n)
        // Clipping to [-1, 1] keeps the later scaling inside signed 16-bit range.
        for (i in 0 until n) out[i] = f(i / rate.toFloat(), i).coerceIn(-1f, 1f)
        return out
    }

    private fun writeWav(f: File, s: FloatArray, rate: Int) {
        RandomAccessFile(f, "rw").use { o ->
            val dataLen = s.size * 2
            o.setLength(0)
            // The RIFF size counts the 36 header bytes after it plus the sample data.
            o.writeBytes("RIFF"); o.i32(36 + dataLen); o.writeBytes("WAVEfmt ")
            // fmt chunk: PCM format 1, one channel, byte rate rate*2 and block align 2 for 16-bit
            // mono.
            o.i32(16); o.i16(1); o.i16(1); o.i32(rate); o.i32(rate * 2); o.i16(2); o.i16(16)
            o.writeBytes("data"); o.i32(dataLen)
            val buf = ByteArray(dataLen)
            for (i in s.indices) {
                // A clipped 1.0 becomes 32000 and -1.0 becomes -32000; the low byte is stored
                // first.
                val v = (s[i] * 32000).toInt()
                buf[i * 2] = (v and 0xff).toByte(); buf[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
            }
            o.write(buf)
        }
    }

    /**
     * Little-endian writers, as WAV requires; RandomAccessFile.writeInt writes big-endian.
     */
    private fun RandomAccessFile.i32(v: Int) { write(v and 0xff); write((v shr 8) and 0xff); write((v shr 16) and 0xff); write((v shr 24) and 0xff) }
    private fun RandomAccessFile.i16(v: Int) { write(v and 0xff); write((v shr 8) and 0xff) }

    fun play(fx: Fx, volume: Float = 1f, minGapMs: Long = 40L) {
        // Near-silent requests return before the throttle, so they do not reset it.
        if (!enabled || volume < 0.03f) return
        val now = System.currentTimeMillis()
        // Per-effect throttle: a repeat within minGapMs, 40 ms by default, is ignored; the
        // timestamp is updated once this check passes.
        if (now - (last[fx] ?: 0L) < minGapMs) return
        last[fx] = now
        val id = ids[fx] ?: return
        // Both channels get the volume capped at 1; priority 1, no loop, normal playback rate.
        pool.play(id, volume.coerceAtMost(1f), volume.coerceAtMost(1f), 1, 0, 1f)
    }

    fun release() = pool.release()
}
