package app.dalririx.core.model

/** Rehberli turda bir adım: başlık/metin ve isteğe bağlı kare, katman, öğe, araç ve
 *  kamera görünümü. */
data class TourStep(
    val title: String,
    val text: String,
    val frame: Int? = null,
    val layer: String? = null,
    val element: String? = null,
    val tool: String? = null,
    val cameraView: Boolean? = null,
)
