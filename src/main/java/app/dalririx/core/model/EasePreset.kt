/*
 * Lists the easing presets an Ease can name, including STEPS and CUSTOM.
 */
package app.dalririx.core.model

enum class EasePreset { LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, BACK, BOUNCE, ELASTIC, STEPS, CUSTOM }
