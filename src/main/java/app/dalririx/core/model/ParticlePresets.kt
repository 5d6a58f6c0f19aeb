/*
 * Supplies a fixed, ordered catalogue of named particle configurations that a menu can list and
 * code can look up by string id. Each Preset pairs an id with a two-language Tr name and a
 * complete ParticleSettings, whose gradient stops are built by stops from Long colour literals.
 * ALL is created lazily the first time it or byId is used, and after that the same list instance
 * is returned every time. Fields a preset leaves out take the ParticleSettings and ParticleForces
 * defaults.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.Tr

/**
 * Classic particle presets (Fire / Smoke / Sparks / …): each is a
 * self-contained [Preset.settings] with a localized [Preset.name].
 */
object ParticlePresets {

    /** One preset: an id, a localized name and its settings. */
    data class Preset(val id: String, val name: Tr, val settings: ParticleSettings) {
        /**
         * A getter with no backing field, so every read calls name.get() again instead of keeping
         * a string fixed at construction time.
         */
        val title: String get() = name.get()
    }

    // Truncates a `0xAARRGGBB` Long to its Int bit pattern.
    private fun rgb(hex: Long) = hex.toInt()

    /**
     * Turns (position, colour) pairs into GradientStop values in argument order, with no sorting
     * or range checks; every preset passes positions ascending from 0.0 to 1.0. toInt keeps only
     * the low 32 bits, so an 0xAARRGGBB literal with a full alpha byte, too large for a signed
     * Int, keeps its bit pattern but reads as negative, for example 0xFFFFFFFFL becomes -1.
     */
    private fun stops(vararg p: Pair<Double, Long>) =
        p.map { GradientStop(it.first, it.second.toInt()) }

    /** All presets, in menu order; built on first use. */
    val ALL: List<Preset> by lazy {
        // The order here is the order callers see in ALL. Under the ParticleForces sign rule, a
        // negative gravity accelerates particles upward, as in fire, smoke and magic, while the
        // positive values in sparks and dust pull them down. Rain passes no forces, so it takes
        // the settings default. The rising presets aim at -90 degrees and the falling snow and
        // rain at 90 and 100.
        listOf(
            // Hot rising flame — negative gravity lifts it UP, turbulence licks it.
            Preset("fire", Tr("Fire", "Огонь"), ParticleSettings(
                maxParticles = 50, rate = 80.0, life = 0.8, lifeVar = 0.3,
                speed = 100.0, speedVar = 0.3, direction = -90.0, spread = 16.0,
                sizeStart = 22.0, sizeEnd = 6.0,
                colors = stops(0.0 to 0xFFFFF6C0L, 0.3 to 0xFFFFB030L, 0.7 to 0xFFF0501EL, 1.0 to 0xFFA02010L),
                opacityStart = 1.0, opacityEnd = 0.0,
                shape = EmitShape.LINE,
                forces = ParticleForces(gravity = -120.0, turbulence = 12.0, turbulenceScale = 40.0),
            )),
            // Slow grey puffs that billow up and grow, drifting in the wind.
            Preset("smoke", Tr("Smoke", "Дым"), ParticleSettings(
                maxParticles = 12, rate = 14.0, life = 3.0, lifeVar = 0.3,
                speed = 50.0, speedVar = 0.4, direction = -90.0, spread = 30.0,
                sizeStart = 14.0, sizeEnd = 60.0,
                colors = stops(0.0 to 0xFF8A8A8AL, 1.0 to 0xFFBDBDBDL),
                opacityStart = 0.55, opacityEnd = 0.0,
                shape = EmitShape.CIRCLE,
                forces = ParticleForces(gravity = -20.0, windX = 12.0, drag = 0.4, turbulence = 30.0, turbulenceScale = 90.0),
            )),
            // Tiny bright specks flung hard along the aim and pulled down.
            Preset("sparks", Tr("Sparks", "Искры"), ParticleSettings(
                rate = 70.0, life = 0.7, lifeVar = 0.4,
                speed = 320.0, speedVar = 0.4, direction = -90.0, spread = 110.0,
                sizeStart = 5.0, sizeEnd = 2.0, stretch = 0.04,
                colors = stops(0.0 to 0xFFFFFFE0L, 0.4 to 0xFFFFC23AL, 1.0 to 0xFFFF5A1AL),
                opacityStart = 1.0, opacityEnd = 0.2,
                forces = ParticleForces(gravity = 600.0, drag = 0.6),
            )),
            // Downward flakes across a wide LINE, drifting with wind and turbulence.
            Preset("snow", Tr("Snow", "Снег"), ParticleSettings(
                maxParticles = 1300, rate = 40.0, life = 8.0, lifeVar = 0.2,
                speed = 60.0, speedVar = 0.3, direction = 90.0, spread = 20.0,
                sizeStart = 4.0, sizeVar = 0.5, sizeEnd = 4.0,
                colors = stops(0.0 to 0xFFFFFFFFL, 1.0 to 0xFFFFFFFFL),
                opacityStart = 0.9, opacityEnd = 0.9,
                shape = EmitShape.LINE,
                forces = ParticleForces(windX = 10.0, turbulence = 40.0, turbulenceScale = 120.0),
            )),
            // Long fast near-vertical streaks down a wide LINE.
            Preset("rain", Tr("Rain", "Дождь"), ParticleSettings(
                maxParticles = 1300, rate = 160.0, life = 1.2, lifeVar = 0.1,
                speed = 900.0, speedVar = 0.1, direction = 100.0, spread = 2.0,
                sizeStart = 1.6, sizeEnd = 1.6, stretch = 0.035,
                colors = stops(0.0 to 0xFFA9C4E8L, 1.0 to 0xFFA9C4E8L),
                opacityStart = 0.7, opacityEnd = 0.7,
                shape = EmitShape.LINE,
            )),
            // Fine motes in a wide fan, slowed by strong drag.
            Preset("dust", Tr("Dust", "Пыль"), ParticleSettings(
                maxParticles = 120, rate = 40.0, life = 1.4, lifeVar = 0.3,
                speed = 90.0, speedVar = 0.5, direction = -90.0, spread = 140.0,
                sizeStart = 10.0, sizeEnd = 26.0,
                colors = stops(0.0 to 0xFFB59A7AL, 1.0 to 0xFFD8C8B2L),
                opacityStart = 0.6, opacityEnd = 0.0,
                shape = EmitShape.LINE,
                forces = ParticleForces(gravity = 40.0, drag = 1.6, turbulence = 10.0, turbulenceScale = 60.0),
            )),
            // Motes bursting in every direction, rising slightly and getting small.
            Preset("magic", Tr("Magic", "Волшебство"), ParticleSettings(
                maxParticles = 30, rate = 40.0, life = 1.6, lifeVar = 0.4,
                speed = 40.0, speedVar = 0.6, direction = -90.0, spread = 360.0,
                sizeStart = 6.0, sizeEnd = 1.0,
                colors = stops(0.0 to 0xFFFFFFFFL, 0.3 to 0xFFB9A8FFL, 1.0 to 0xFF6A55E8L),
                opacityStart = 1.0, opacityEnd = 0.0,
                shape = EmitShape.CIRCLE,
                forces = ParticleForces(gravity = -30.0, drag = 0.8, turbulence = 24.0, turbulenceScale = 40.0),
            )),
        )
    }

    /**
     * A linear scan that forces the lazy list to be built on first call, returning the first
     * preset whose id matches exactly and case-sensitively, or null for any unknown id. Ids in ALL
     * are distinct, so at most one preset can match.
     */
    fun byId(id: String): Preset? = ALL.find { it.id == id }
}
