package app.dalririx.core.model

/** A library bitmap painted inside a fill; [matrix] places the image in the fill's path space. */
data class BitmapFill(val mediaId: String, val matrix: Affine)
