/*
 * Fixes each weapon's stats in its constructor: label, ammo, cooldown, damage, projectile kind,
 * speed, spread and range; tier is derived from the constant itself rather than stored.
 */
package fr.solrario.buddywar.core

/**
 * Les armes et leurs caractéristiques.
 * [tier] est calculé : 0/1/2.
 */
enum class Weapon(
    val label: String, val ammo: Int, val cooldown: Float,
    val damage: Int, val projectile: ProjKind, val speed: Float,
    val spread: Float, val range: Float
) {
    /**
     * Fists carry no ammo and no projectile, so their reach is the 1.5 range alone.
     */
    FISTS("Poings", 0, 0.50f, 8, ProjKind.NONE, 0f, 0f, 1.5f),
    PISTOL("Pistolet", 30, 0.32f, 11, ProjKind.BULLET, 32f, 0.04f, 14f),
    SMG("Mitraillette", 90, 0.10f, 6, ProjKind.BULLET, 34f, 0.10f, 13f),
    GRENADES("Grenades", 6, 0.90f, 50, ProjKind.GRENADE, 11f, 0f, 12f),
    MINIGUN("Minigun", 220, 0.06f, 7, ProjKind.BULLET, 36f, 0.13f, 15f),
    BAZOOKA("Bazooka", 6, 1.10f, 75, ProjKind.ROCKET, 17f, 0.01f, 18f),
    SNIPER("Fusil de précision", 10, 1.00f, 60, ProjKind.BULLET, 70f, 0f, 30f);

    /**
     * The when covers every constant with no else branch, so a new weapon must be placed in a tier
     * or this stops compiling.
     */
    val tier: Int
        get() = when (this) {
            FISTS -> 0
            PISTOL, SMG, GRENADES -> 1
            MINIGUN, BAZOOKA, SNIPER -> 2
        }
}
