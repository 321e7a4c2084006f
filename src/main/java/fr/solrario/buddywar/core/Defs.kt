/*
 * Shared fixed tuning for the simulation: tick timing, buddy speed and health, pad and pickup
 * ranges, buddy and crate limits, match length, respawn delay, team count, HQ health and team
 * names.
 */
package fr.solrario.buddywar.core

// ─── Fixed tuning ─────────────────────────────────────────────────────────────
const val TICK_RATE = 30
/**
 * Seconds per tick: 1/30, about 0.0333.
 */
const val DT = 1f / TICK_RATE
const val BUDDY_SPEED = 5.2f
const val CARRY_SPEED = 3.6f
const val BUDDY_RADIUS = 0.45f
const val BUDDY_MAX_HP = 100
const val PAD_CAPACITY = 8
const val PAD_RANGE = 2.4f
const val START_BUDDIES = 3
const val MAX_BUDDIES = 5
const val MAX_GROUND_CRATES = 14
const val MATCH_SECONDS = 480
const val RESPAWN_SECONDS = 8f
const val MAX_TEAMS = 4
const val HQ_MAX_HP = 600
const val PICKUP_RANGE = 1.6f
const val PROTOCOL_VERSION = 1
const val TWO_PI = (Math.PI * 2).toFloat()

val TEAM_NAMES = arrayOf("Rouges", "Bleus", "Jaunes", "Verts")
