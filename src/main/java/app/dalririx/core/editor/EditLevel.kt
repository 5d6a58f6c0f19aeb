package app.dalririx.core.editor

import app.dalririx.core.model.Affine

/** One level of edit-in-place context: the scene and layer being edited, the frame,
 *  and the transform matrix of that level. */
data class EditLevel(val sceneId: String, val layerId: String, val frame: Int, val matrix: Affine, val isolated: Boolean)
