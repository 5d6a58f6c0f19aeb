/*
 * Lists the kinds a layer can be; a layer defaults to NORMAL.
 */
package app.dalririx.core.model

enum class LayerType { NORMAL, FOLDER, MASK, GUIDE, CAMERA, AUDIO, RIG }
