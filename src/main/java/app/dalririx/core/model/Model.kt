package app.dalririx.core.model

/** Applies [m] to the fill's path and, if present, to its gradient and bitmap matrices. */
fun Fill.transformedBy(m: Affine): Fill =
    copy(path = path.transformed(m), gradient = gradient?.let { it.copy(matrix = m * it.matrix) },
        bitmap = bitmap?.let { it.copy(matrix = m * it.matrix) })
