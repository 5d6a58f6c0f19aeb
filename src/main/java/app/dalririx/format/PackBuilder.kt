/*
 * Assembles one pack from chosen saved sprites, particles and lights by collecting PackFormat
 * items and a flat map from path to bytes. It then serializes both under a fresh manifest. Sprites
 * keep their item ids so their previews line up, while particles and lights get new ids.
 */
package app.dalririx.format

import app.dalririx.core.model.Ids

/**
 * Build a `.stoonpack` from whatever the user has selected in the
 * browsable store lists (sprites, particles, and lights) plus a
 * cover, as one pack file.
 */
object PackBuilder {
    fun build(
        name: String,
        author: String,
        license: String,
        description: String,
        appVersion: String,
        sprites: List<MySpritesStore.Entry> = emptyList(),
        particles: List<MyParticlesStore.Entry> = emptyList(),
        lights: List<app.dalririx.format.MyLightsStore.Entry> = emptyList(),
        /** Map particle store id → preview image (for thumbnails).
         *  Optional; if absent that item just has no thumbnail. */
        particleIcons: Map<String, ByteArray> = emptyMap(),
        cover: ByteArray? = null,
    ): ByteArray {
        val items = mutableListOf<PackFormat.Item>()
        val files = mutableMapOf<String, ByteArray>()

        // Sprites first.
        sprites.forEach { e ->
            items += e.item.copy(name = e.name)
            // All items share one asset map, so a later entry with the same path overwrites an
            // earlier one.
            e.files.forEach { (k, v) -> if (k.startsWith("assets/")) files[k] = v }
            e.icon?.let { files[PackFormat.previewPath(e.item.id)] = it }
        }

        // Particles.
        particles.forEach { e ->
            val id = Ids.next("item")
            // The new id keys the preview path below. The icon itself is looked up by the store
            // entry's id.
            items += e.item.copy(id = id, name = e.name)
            e.files.forEach { (k, v) -> if (k.startsWith("assets/")) files[k] = v }
            particleIcons[e.id]?.let { files[PackFormat.previewPath(id)] = it }
        }

        // The cover goes at a fixed root path, outside "assets/".
        cover?.let { files["cover.png"] = it }

        // Lights.
        lights.forEach { e ->
            items += PackFormat.Item.Light(Ids.next("item"), e.name, e.settings)
        }

        val manifest = PackFormat.Manifest(
            id = Ids.next("pack"),
            name = name,
            author = author,
            description = description,
            license = license,
            appVersion = appVersion,
        )
        // Items keep the order sprites, particles, lights.
        return PackFormat.toBytes(PackFormat.Pack(manifest, items, files))
    }
}
