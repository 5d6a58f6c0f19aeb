package app.dalririx.core.model

/** Applies [m] to the fill's path and, if present, to its gradient matrix. */
fun Fill.transformedBy(m: Affine): Fill =
    copy(path = path.transformed(m), gradient = gradient?.let { it.copy(matrix = m * it.matrix) })
