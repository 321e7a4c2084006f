@file:JvmName("ModelsKt")

package fr.solrario.buddywar.android

/**
 * Holds four team colours packed as 0xRRGGBB. A team index outside 0..3 has no entry.
 */
val TEAM_COLORS = intArrayOf(0xE8483A, 0x3B7BE8, 0xF2C230, 0x45B85A)

/**
 * Unpacks 0xRRGGBB into floats in 0..1. For example, 0xFF8000 gives [1.0, 0.502, 0.0].
 */
fun rgb(c: Int) = floatArrayOf(
    ((c shr 16) and 0xFF) / 255f,
    ((c shr 8) and 0xFF) / 255f,
    (c and 0xFF) / 255f,
)
