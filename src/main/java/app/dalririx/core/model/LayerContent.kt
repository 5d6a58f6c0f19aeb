package app.dalririx.core.model

/** What a layer holds: vector elements or raster data. */
enum class LayerContent { VECTOR, RASTER }
