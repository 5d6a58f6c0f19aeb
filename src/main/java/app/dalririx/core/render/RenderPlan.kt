package app.dalririx.core.render

/**
 * Expands particle batches back into ordinary draw ops; returns the list
 * unchanged when it contains none.
 */
fun List<DrawOp>.expandParticles(): List<DrawOp> =
    if (none { it is DrawOp.ParticleBatch }) this
    else flatMap { if (it is DrawOp.ParticleBatch) it.expand() else listOf(it) }
