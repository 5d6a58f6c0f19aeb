/*
 * Models a particle behavior as a kind string plus a flat map of doubles, read back through p with
 * caller-supplied defaults. The companion factories build the two built-in kinds and fix the
 * parameter names each one stores. Because params holds only doubles, boolean options are encoded
 * as 1.0 or 0.0.
 */
package app.dalririx.core.model

import app.dalririx.core.json.JsonValue

/**
 * A particle behavior selected by [kind] ("rotate" and "flicker" are the built-ins), tuned by the
 * numeric [params] map. [raw] optionally keeps a JSON object alongside; built-ins leave it null.
 */
data class ParticleBehavior(
    val kind: String,
    val params: Map<String, Double> = emptyMap(),
    val raw: JsonValue.Obj? = null,
) {
    /** [params][name] with a fallback. */
    fun p(name: String, def: Double): Double = params[name] ?: def

    companion object {
        /**
         * Kind values are plain strings, so a behavior only matches a built-in when its kind
         * equals one of these constants exactly.
         */
        const val ROTATE = "rotate"
        const val FLICKER = "flicker"

        /** The built-in behavior kinds. */
        val KNOWN: Set<String> = setOf(ROTATE, FLICKER)

        /**
         * With all defaults this yields spin 90.0, spinVar 0.5 and randomStart 1.0, leaving raw
         * null.
         */
        fun rotate(
            spin: Double = 90.0,
            spinVar: Double = 0.5,
            randomStart: Boolean = true,
        ): ParticleBehavior = ParticleBehavior(
            kind = ROTATE,
            params = mapOf(
                "spin" to spin,
                "spinVar" to spinVar,
                "randomStart" to if (randomStart) 1.0 else 0.0,
            ),
        )

        /**
         * With all defaults this yields amount 0.5 and speed 6.0, leaving raw null.
         */
        fun flicker(
            amount: Double = 0.5,
            speed: Double = 6.0,
        ): ParticleBehavior = ParticleBehavior(
            kind = FLICKER,
            params = mapOf(
                "amount" to amount,
                "speed" to speed,
            ),
        )
    }
}
