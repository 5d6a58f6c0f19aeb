/*
 * Builds the four demo projects of the examples section, each as a fresh Document with a guided
 * tour. Every builder assembles shapes, symbols, particle emitters or rig poses into Layers of
 * Keyframes. It also collects TourSteps that point at those layers and elements by id string.
 * Everything then goes to doc, which wraps one Scene on a fixed 1280×720, 24 fps canvas. ALL lists
 * the builders as function references, so each Example builds anew on demand. Shared helpers draw
 * gradient circles and rectangles and shift colour channels, and the stickman helpers pass bone
 * poses through Rig.solve to get element lists.
 */
package app.dalririx.core.learn

import app.dalririx.core.eval.Rig
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ease
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TourStep
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Готовые демо-проекты для раздела «Примеры».
 *
 * Каждый пример — полноценный проект с экскурсией по шагам.
 */
object Examples {

    /**
     * One entry of the examples list. id is what byId matches, title and about are display text,
     * and build is a builder reference such as ::torch, so nothing is built until it is called.
     */
    data class Example(
        val id: String,
        val title: String,
        val about: String,
        /** Строит свежий документ при каждом вызове. */
        val build: () -> Document,
    )

    /**
     * Linear search over a newly built ALL list; returns null for an unknown id. The list holds
     * only function references, so no Document is built here.
     */
    fun byId(id: String): Example? = ALL.firstOrNull { it.id == id }

    /** Холст у всех один: 16:9. */
    private const val W = 1280
    /**
     * Only doc reads these two constants. The builders draw with literal 1280 and 720 values, so
     * changing them resizes the canvas but not the artwork.
     */
    private const val H = 720

    /**
     * Wraps the layers in a single Scene and a Document with 24 fps, the shared canvas size and a
     * Library of the given symbols. bg defaults to opaque white, and the torch passes its own.
     * Layer order is kept exactly as passed.
     */
    private fun doc(title: String, layers: List<Layer>, tour: List<TourStep>,
                    symbols: List<Symbol> = emptyList(), bg: Int = 0xFFFFFFFF.toInt()): Document {
        // Scene and document ids come from Ids.next, while layer and element ids are written by
        // hand and stay the same on every build, which is what the tour steps refer to.
        val scene = Scene(Ids.next("sc"), title, layers)
        return Document(
            id = Ids.next("doc"), name = title, width = W, height = H, fps = 24,
            background = bg, scenes = listOf(scene), library = Library(symbols),
            tour = tour,
        )
    }

    /**
     * Static layer: one keyframe at frame 0 covering length frames with no tween, so its elements
     * hold still. Each builder picks length to match its animation's end, e.g. 97 for the torch
     * wall (last key at 96, length 1).
     */
    private fun layer(id: String, name: String, length: Int, els: List<Element>,
                      type: LayerType = LayerType.NORMAL, depth: Double = 0.0,
                      locked: Boolean = false): Layer =
        Layer(id = id, name = name, type = type,
            locked = locked, depth = depth,
            keyframes = listOf(Keyframe(start = 0, duration = length, elements = els)))

    // ── Общие фигуры ───────────────────────────────────────────────────────

    /** Залитый круг с радиальным градиентом. */
    private fun radial(cx: Double, cy: Double, r: Double, inner: Int, outer: Int): ShapeElement =
        ShapeElement(
            id = Ids.next("el"), fills = listOf(
                Fill(id = Ids.next("fl"), color = inner, path = PathData.ellipsePoly(cx, cy, r, r),
                    gradient = Gradient(GradientKind.RADIAL,
                        listOf(GradientStop(0.0, inner), GradientStop(1.0, outer)),
                        Affine(r, 0.0, 0.0, r, cx, cy))),
            ),
        )

    /** Залитый прямоугольник с линейным градиентом от верха к низу. */
    private fun vertical(x: Double, y: Double, w: Double, h: Double,
                         top: Int, bottom: Int): ShapeElement = ShapeElement(
        id = Ids.next("el"), fills = listOf(
            Fill(id = Ids.next("fl"), color = top, path = PathData.rect(x, y, w, h),
                gradient = Gradient(GradientKind.LINEAR,
                    listOf(GradientStop(0.0, top), GradientStop(1.0, bottom)),
                    Affine(0.0, h / 2, -h / 2, 0.0, x + w / 2, y + h / 2))),
        ),
    )

    /**
     * Moves one 0–255 channel toward 255 for sh ≥ 0, by sh of the remaining distance, or toward 0
     * for sh < 0, by scaling with 1 + sh. Example: 156 with sh = −0.35 gives 156 × 0.65 = 101.4,
     * truncated to 101; 100 with sh = 0.18 gives 100 + 155 × 0.18 = 127.9, so 127.
     */
    private fun shadeChannel(c: Int, sh: Double): Int {
        val v = c.toDouble()
        val nv = if (sh >= 0) v + (255 - c) * sh else v * (1 + sh)
        // toInt truncates toward zero; the clamp keeps the result in range when sh lies outside
        // −1..1, e.g. sh = −2 would otherwise go negative.
        return nv.toInt().coerceIn(0, 255)
    }

    /** Затемнить (sh<0) или осветлить (sh>0) цвет. Альфа не трогаем. */
    private fun shade(c: Int, sh: Double): Int {
        // Alpha is kept exactly as in the input. Each colour channel is masked after its shift, so
        // the sign bits that shr drags in from a negative Int never reach the channel values.
        val a = c and 0xFF000000.toInt()
        val r = shadeChannel((c shr 16) and 0xFF, sh)
        val g = shadeChannel((c shr 8) and 0xFF, sh)
        val b = shadeChannel(c and 0xFF, sh)
        // Reassembles the colour with the original alpha; every channel is already clamped to
        // 0–255, so nothing spills into a neighbouring byte.
        return a or (r shl 16) or (g shl 8) or b
    }

    // ── «Факел» ────────────────────────────────────────────────────────────

    fun torch(): Document {
        // The grain lines below use shade(wood, …), so they stay darker variants of the handle
        // colour if wood changes.
        val wood = 0xFF9C6A3E.toInt()
        val ink = 0xFF1E1826.toInt()

        // Факел рисуется в своих координатах: низ рукояти в (0, 0), головка на высоте 330.
        val torch = DemoKit.symbol(L("Torch", "Факел"), listOf(
            DemoKit.hand(listOf(DemoKit.v(-11.0, -330.0 + 30), DemoKit.v(11.0, -330.0 + 30),
                DemoKit.v(8.0, 0.0), DemoKit.v(-8.0, 0.0)),
                wood, ink, width = 3.4, seed = 1.0, amp = 0.9),
            DemoKit.handLine(listOf(DemoKit.v(-3.0, -330.0 + 50), DemoKit.v(-1.0, -150.0), DemoKit.v(-4.0, -20.0)),
                shade(wood, -0.35), width = 1.6, seed = 3.0, amp = 0.8),
            DemoKit.handLine(listOf(DemoKit.v(4.0, -330.0 + 80), DemoKit.v(3.0, -110.0), DemoKit.v(5.0, -10.0)),
                shade(wood, -0.30), width = 1.4, seed = 5.0, amp = 0.8),
            DemoKit.hand(listOf(DemoKit.v(-16.0, -330.0 + 40), DemoKit.v(16.0, -330.0 + 28),
                DemoKit.v(16.0, -330.0 + 46), DemoKit.v(-16.0, -330.0 + 58)),
                0xFFC9B48A.toInt(), ink, width = 2.6, seed = 7.0, amp = 0.8),
            DemoKit.hand(listOf(DemoKit.v(-16.0, -330.0 + 14), DemoKit.v(16.0, -330.0 + 2),
                DemoKit.v(16.0, -330.0 + 20), DemoKit.v(-16.0, -330.0 + 32)),
                0xFFB79F72.toInt(), ink, width = 2.6, seed = 8.0, amp = 0.8),
            DemoKit.hand(DemoKit.ringPoints(0.0, -330.0 - 6, 26.0, 24.0, 30),
                0xFF3B2A22.toInt(), ink, width = 3.4, seed = 11.0, amp = 2.4),
            DemoKit.handLine(listOf(DemoKit.v(-12.0, -330.0 - 14), DemoKit.v(-4.0, -330.0 - 22),
                DemoKit.v(6.0, -330.0 - 16)),
                0xFFE07A2E.toInt(), width = 3.0, seed = 13.0, amp = 0.8),
            DemoKit.handLine(listOf(DemoKit.v(2.0, -330.0 + 2), DemoKit.v(12.0, -330.0 - 6)),
                0xFFFFB04A.toInt(), width = 2.4, seed = 14.0, amp = 0.6),
        ))

        // Качание: ключ каждые 4 кадра, между ключами «Классическая анимация».
        val frames = listOf(0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56,
            60, 64, 68, 72, 76, 80, 84, 88, 92, 96)
        // Sway angle in radians with amplitude 0.32 and a 48-frame period. f = 12 gives 0.32, f =
        // 24 gives 0 and f = 36 gives −0.32. Keys run to frame 96, two full swings, so the last
        // key returns to the angle of frame 0.
        fun angle(f: Int) = 0.32 * sin(f * 2 * PI / 48.0)
        // One key per listed frame, each 4 frames long with a classic tween to the next. The last
        // key, at 96, lasts 1 frame and has no tween, so the layer ends at 97. The instance puts
        // the symbol's origin, the handle bottom, at (640, 640), turned by angle(f), with pivot
        // (0, 0) there. Its id "torch" is what the tour selects.
        val swayKeys = frames.mapIndexed { i, f ->
            Keyframe(start = f, duration = if (i < frames.lastIndex) 4 else 1,
                elements = listOf(InstanceElement("torch", Affine.translate(640.0, 640.0) *
                    Affine.rotate(angle(f)), torch.id, pivot = DemoKit.v(0.0, 0.0))),
                tween = if (i < frames.lastIndex) Tween(TweenType.CLASSIC)
                else null)
        }
        // The tour steps select this layer by the id ex-torch, so renaming it means updating them
        // too.
        val sway = Layer(id = "ex-torch", name = L("Torch", "Факел"), keyframes = swayKeys)

        // Излучатель следует за головкой: та же формула поворота, что и у факела.
        fun head(f: Int) = DemoKit.v(
            640.0 + sin(angle(f)) * (330.0 + 14),
            640.0 - cos(angle(f)) * (330.0 + 14))
        // Starts from the fire preset's settings and overrides cone, speed, size and trail; the !!
        // throws if byId finds no such preset. Trail is false so particles move with the emitter,
        // which the tour's Trail step explains.
        val flame = ParticlePresets.byId("fire")!!.settings.copy(spread = 30.0, speed = 110.0,
            sizeStart = 24.0, trail = false)
        // Emitter keys share the torch's frames, lengths and tweens and sit at head(f), the point
        // 330 + 14 = 344 above the pivot turned by the same angle(f). At f = 0 that is (640, 296).
        // At f = 12, sin 0.32 ≈ 0.315 and cos 0.32 ≈ 0.949, giving about (748, 313). stage = 1.0
        // on every key is the 100% the tour mentions.
        val fireKeys = frames.mapIndexed { i, f ->
            Keyframe(start = f, duration = if (i < frames.lastIndex) 4 else 1,
                elements = listOf(ParticleElement.single(
                    "fire", Affine.translate(head(f).x, head(f).y),
                    s = flame, preset = "fire").copy(stage = 1.0)),
                tween = if (i < frames.lastIndex) Tween(TweenType.CLASSIC) else null)
        }
        // The fire tour steps target this layer by ex-fire and the emitter by its element id
        // "fire".
        val emitter = Layer(id = "ex-fire", name = L("Fire", "Огонь"), keyframes = fireKeys)

        // Стена: ряды каменных блоков со случайной шириной, высотой и оттенком.
        val stone = mutableListOf<ShapeElement>()
        // Full-canvas backdrop goes first, so the joints left between the inset blocks show this
        // colour.
        stone += DemoKit.rect(0.0, 0.0, 1280.0, 720.0, 0xFF1D1724.toInt(), null)
        // Rows start 10 above the canvas top. The loop keeps adding rows while the next row's top
        // is still above 720, and r counts rows for the noise inputs and seeds.
        var row = -10.0
        var r = 0
        while (row < 720) {
            // Each row gets one height, 92 plus 14 times DemoKit.noise of the row index, shared by
            // all its blocks.
            val bh = 92.0 + 14.0 * DemoKit.noise(r * 3.1, 1.0)
            // The start offset, −60 plus 50 times noise, differs per row so vertical joints vary
            // from row to row. Blocks are added until the next start reaches 1320, past the right
            // edge.
            var col = -60.0 + 50.0 * DemoKit.noise(r * 1.7, 2.0)
            var b = 0
            while (col < 1320) {
                // Block width and tint both come from noise mixing row and block indices. shv ×
                // 0.12 goes into shade, which lightens the base stone colour when positive and
                // darkens it when negative.
                val bw = 128.0 + 34.0 * DemoKit.noise(r * 5.3 + b, 3.0)
                val shv = DemoKit.noise(r * 2.9 + b * 1.3, 4.0)
                val col0 = shade(0xFF3A3049.toInt(), shv * 0.12)
                // The outline is inset 4 on every side, leaving an 8-unit joint to the next block
                // where the backdrop shows. Its seed, and the highlight's seed plus 0.5, derive
                // from the row and block indices.
                stone += DemoKit.hand(DemoKit.rectPoints(col + 4, row + 4, bw - 8, bh - 8, 9.0),
                    col0, 0xFF15101B.toInt(), width = 2.6,
                    seed = r * 17.0 + b, amp = 2.2)
                // Еле заметный блик по верхнему краю блока.
                stone += DemoKit.handLine(listOf(DemoKit.v(col + 14, row + 12),
                    DemoKit.v(col + 0.6 * bw, row + 10)),
                    shade(col0, 0.18), width = 2.2, seed = r * 17.0 + b + 0.5, amp = 1.0)
                // Advances by the full width; the gap between blocks comes only from the inset.
                col += bw; b++
            }
            // Rows likewise advance by the full height, with joints only from the inset.
            row += bh; r++
        }
        // Тёплое пятно от огня и затемнение по краям кадра.
        stone += radial(640.0, 640.0 - 330.0, 460.0, 0x55FF9A3C, 0x00FF9A3C)
        // Both radial overlays come after the blocks, over them. The glow is centred 330 above the
        // pivot at (640, 310) and fades to a zero-alpha outer stop at radius 460. The 900-radius
        // one is centred on the canvas, clear in the middle and darker outward.
        stone += radial(640.0, 360.0, 900.0, 0x00000000, 0x99000000.toInt())
        // Locked static layer lasting 97 frames, the same span as the torch keys (last key 96 plus
        // 1).
        val wall = layer("ex-wall", L("Wall", "Стена"), 97, stone, locked = true)

        // Steps give title, text and the frame to show, then optionally a layer id, element id and
        // tool id. These ids must match ex-torch, torch, ex-fire, fire and ex-wall above, and the
        // frames 0, 12, 24 and 34 fall inside the 0–96 sway.
        val tour = listOf(
            TourStep(L("The Torch example", "Пример «Факел»"),
                L("The torch swings from side to side, and the particle fire stays on its head. " +
                    "Tap Play in the top bar to watch. Next, step by step: how it is made.",
                    "Факел качается из стороны в сторону, а огонь из частиц держится на его головке. " +
                    "Нажмите «Воспроизвести» в верхней полосе, чтобы посмотреть. Дальше по шагам: как это сделано."),
                0),
            TourStep(L("The torch is a symbol", "Факел это символ"),
                L("The torch is drawn once and turned into a symbol (it is in the Library). On the Torch layer " +
                    "there is a key every 4 frames with a new rotation, and Motion animation fills in the frames between keys.",
                    "Факел нарисован один раз и превращён в символ (он в «Библиотеке»). На слое «Факел» каждые 4 кадра " +
                    "стоит ключ с новым поворотом, а между ключами «Анимация движения» досчитывает промежуточные кадры."),
                12, "ex-torch", "torch", "SELECT"),
            TourStep(L("Pivot point", "Точка поворота"),
                L("The torch rotates around the bottom of the handle, not around its middle: " +
                    "the symbol's pivot point is moved there. With the Transform tool it shows as a circle that you can drag.",
                    "Факел вращается вокруг низа ручки, а не вокруг середины: у символа сдвинута точка поворота. " +
                    "Инструментом «Преобр.» её видно кружком, её можно перетащить."),
                12, "ex-torch", "torch", "TRANSFORM"),
            TourStep(L("Particle fire", "Огонь из частиц"),
                L("The Fire layer holds an emitter with the Fire preset. It also moves by keys, " +
                    "exactly on the torch head. Its stage is 100%, so the fire is already burning on the first frame. " +
                    "Handles on the canvas set direction, spread and particle size.",
                    "На слое «Огонь» стоит излучатель с заготовкой «Огонь». Он тоже двигается по ключам, " +
                    "ровно за головкой факела. Стадия излучателя 100%: огонь уже горит с первого кадра. " +
                    "Ручки на холсте задают направление, разброс и размер частиц."),
                24, "ex-fire", "fire", "PARTICLES"),
            TourStep(L("Trail", "След"),
                L("Trail is off in the emitter settings, so the particles move together with the emitter " +
                    "and the flame stays on the head at any tilt. Turn Trail on and each particle stays where it was born: " +
                    "the fire will stream behind the torch like a tail.",
                    "В настройках излучателя «След» выключен: частицы живут вместе с излучателем, и пламя держится " +
                    "на головке при любом наклоне. Включите «След», и каждая частица останется там, где родилась: " +
                    "огонь потянется за факелом хвостом."),
                34, "ex-fire", "fire", "PARTICLES"),
            TourStep(L("Change the fire", "Поменяйте огонь"),
                L("Select the emitter and pick another preset in the panel: Magic or Sparks. " +
                    "Or open it in the builder and make your own effect.",
                    "Выделите излучатель и выберите в панели другую заготовку: «Волшебство» или «Искры». " +
                    "Или откройте его в конструкторе и соберите свой эффект."),
                24, "ex-fire", "fire", "PARTICLES"),
            TourStep(L("Layers and order", "Слои и порядок"),
                L("The layer order sets what is in front: the fire above the torch, the wall below everything. " +
                    "The wall is locked so you don't move it by accident.",
                    "Порядок слоёв задаёт, что впереди: огонь над факелом, стена ниже всех. " +
                    "Стена заперта замком, чтобы случайно её не сдвинуть."),
                0, "ex-wall", tool = "SELECT"),
        )
        // Layers go in the order the last tour step describes, fire over the torch and the wall
        // below everything. The torch symbol goes into the library that the instances point at by
        // torch.id.
        return doc(L("Torch", "Факел"), listOf(emitter, sway, wall), tour,
            symbols = listOf(torch), bg = 0xFF1D1724.toInt())
    }

    // ── «Стикман» ──────────────────────────────────────────────────────────

    /** Пересобрать позу: переопределения поворотов по именам костей. */
    private fun poseOf(rigParts: Stick, x: Double, y: Double,
                       angles: Map<String, Double>): List<Element> =
        Rig.solve(rigParts.bones,
            rigParts.els.map { if (it.id == "torso") it.withTransform(Affine.translate(x, y)) else it },
            angles)

    /**
     * Rest-pose elements plus the bones that join them; poseOf reuses both for every key.
     */
    private class Stick(val els: List<Element>, val bones: List<Bone>)

    /**
     * Builds ten part symbols and appends them to rigParts in order: torso, head, then the eight
     * limbs in map order. It places an instance of each at (x, y) and returns the rig solved with
     * no angle overrides. Because rigParts is mutated, the caller's list ends up holding every
     * symbol the instances refer to.
     */
    private fun stickman(rigParts: MutableList<Symbol>, x: Double, y: Double): Stick {
        val sk = 10.0

        // Конечность: отрезок вниз от точки сустава.
        fun limb(name: String, length: Double, color: Int, seed: Double): Symbol {
            // Each limb is a line straight down from its joint at (0, 0) to (0, length), so the
            // joint sits at the segment's top end.
            val s = DemoKit.symbol(name, listOf(DemoKit.line(
                listOf(DemoKit.v(0.0, 0.0), DemoKit.v(0.0, length)), color, width = sk)))
            rigParts += s; return s
        }

        // Segment lengths. The elbow and knee joints in the bones below repeat 56 and 66, so each
        // child joint sits at its parent segment's lower end, and 52 and 64 reappear as the second
        // vector of the elbow and knee bones.
        val lArm = 56.0; val fArm = 52.0; val lLeg = 66.0; val fLeg = 64.0
        // near colours the torso, head outline and near limbs; far colours the limbs behind, which
        // the tour calls grey so they stand apart.
        val near = 0xFF231C30.toInt()
        val far = 0xFF8C86A6.toInt()
        // The torso runs from (0, −100) at the top to (0, 0). The neck joint is at −100, the
        // shoulders at −88 and the hips at 0.
        val torso = DemoKit.symbol(L("Torso", "Туловище"),
            listOf(DemoKit.line(listOf(DemoKit.v(0.0, -100.0), DemoKit.v(0.0, 0.0)),
                near, width = 10.0)))
        rigParts += torso
        // A radius-30 circle centred 34 above the head's origin spans −64 to −4, so the origin
        // lies just below it.
        val head = DemoKit.symbol(L("Head", "Голова"),
            listOf(DemoKit.circle(0.0, -34.0, 30.0, 0xFFFFFFFF.toInt(), near, 8.0)))
        rigParts += head

        // Сегменты по именам; по этим именам кости находят свои элементы.
        val parts = linkedMapOf<String, Symbol>(
            "armB1" to limb(L("Far upper arm", "Плечо дальнее"), lArm, far, 34.0),
            "armB2" to limb(L("Far forearm", "Предплечье дальнее"), fArm, far, 35.0),
            "legB1" to limb(L("Far thigh", "Бедро дальнее"), lLeg, far, 36.0),
            "legB2" to limb(L("Far shin", "Голень дальняя"), fLeg, far, 37.0),
            "torso" to torso,
            "head" to head,
            "legF1" to limb(L("Thigh", "Бедро"), lLeg, near, 38.0),
            "legF2" to limb(L("Shin", "Голень"), fLeg, near, 39.0),
            "armF1" to limb(L("Upper arm", "Плечо"), lArm, near, 40.0),
            "armF2" to limb(L("Forearm", "Предплечье"), fArm, near, 41.0),
        )
        // Element ids are the map keys, which the bones name as parent and child. Every instance
        // starts at (x, y) with its pivot at its own origin. linkedMapOf keeps insertion order, so
        // els lists the far limbs first, then torso and head, then the near leg and arm.
        val els = parts.map { (name, sym) ->
            InstanceElement(name, Affine.translate(x, y), sym.id, pivot = DemoKit.v(0.0, 0.0))
        }
        // Nine bones, all tracing back to torso. Their names (neck, shB, elF, hipF, knB, …) are
        // the keys of the angle maps passed to poseOf. Joint points follow the geometry above:
        // neck at the torso top, shoulders at −88, hips at 0, and elbows and knees at the parent
        // segment's length.
        val bones = listOf(
            Bone("neck", "torso", "head", DemoKit.v(0.0, -100.0), DemoKit.v(0.0, -64.0),
                Affine.translate(0.0, -100.0)),
            Bone("shB", "torso", "armB1", DemoKit.v(0.0, -88.0), DemoKit.v(0.0, 56.0),
                Affine.translate(0.0, -88.0)),
            Bone("elB", "armB1", "armB2", DemoKit.v(0.0, 56.0), DemoKit.v(0.0, 52.0),
                Affine.translate(0.0, 56.0)),
            Bone("shF", "torso", "armF1", DemoKit.v(0.0, -88.0), DemoKit.v(0.0, 56.0),
                Affine.translate(0.0, -88.0)),
            Bone("elF", "armF1", "armF2", DemoKit.v(0.0, 56.0), DemoKit.v(0.0, 52.0),
                Affine.translate(0.0, 56.0)),
            Bone("hipB", "torso", "legB1", DemoKit.v(0.0, 0.0), DemoKit.v(0.0, 66.0),
                Affine.translate(0.0, 0.0)),
            Bone("knB", "legB1", "legB2", DemoKit.v(0.0, 66.0), DemoKit.v(0.0, 64.0),
                Affine.translate(0.0, 66.0)),
            Bone("hipF", "torso", "legF1", DemoKit.v(0.0, 0.0), DemoKit.v(0.0, 66.0),
                Affine.translate(0.0, 0.0)),
            Bone("knF", "legF1", "legF2", DemoKit.v(0.0, 66.0), DemoKit.v(0.0, 64.0),
                Affine.translate(0.0, 66.0)),
        )
        // Solving with an empty angle map gives the rest pose that later poses start from.
        return Stick(Rig.solve(bones, els, emptyMap()), bones)
    }

    // ── Построение примеров ────────────────────────────────────────────────

    fun walker(): Document {
        val symbols = mutableListOf<Symbol>()
        val stickGroup = stickman(symbols, x = 200.0, y = 430.0)

        // Походка: кадры 0..72, ключ каждые 3 кадра, один шаг длится 24 кадра.
        val step = 24
        // Walk keys: f runs from 0 to 72 in steps of 3, giving 25 keys and three full 24-frame
        // steps.
        val walk = mutableListOf<Keyframe>()
        var f = 0
        while (f <= 3 * step) {
            // One phase cycle per 24-frame step, so swing peaks at +0.5 rad at f = 6 and −0.5 at f
            // = 18.
            val phase = 2 * PI * f / step
            val swing = 0.5 * sin(phase)
            // Hips swing in opposite pairs, and shoulders swing at 0.8 of that against the legs.
            // Each knee bends only in its half of the cycle, 0.12 plus 0.55 × max(0, …). At f = 0,
            // knF = 0.67 and knB = 0.12. At f = 6 both knees are 0.12, hipF = −0.5 and hipB = 0.5.
            val a = mapOf(
                "hipF" to -swing, "hipB" to swing,
                "knF" to 0.12 + 0.55 * max(0.0, sin(phase + PI / 2)),
                "knB" to 0.12 + 0.55 * max(0.0, sin(phase - PI / 2)),
                "shF" to 0.8 * swing, "shB" to -0.8 * swing,
                "elF" to -0.35, "elB" to -0.35,
                "neck" to 0.0
            )
            // x advances 440/72 per frame, from 200 at f = 0 through 420 at f = 36 to 640 at f =
            // 72. y bobs between 426 and 432 with |sin(phase)|, twice per step.
            walk += Keyframe(start = f, duration = 3,
                elements = poseOf(stickGroup, 200.0 + f * 440.0 / 72, 430.0 + 6 * kotlin.math.abs(sin(phase)) - 4, a),
                tween = Tween(TweenType.CLASSIC))
            f += 3
        }
        // Остановка посреди холста.
        val stand = mapOf("hipF" to -0.08, "hipB" to 0.08, "knF" to 0.0, "knB" to 0.0,
            "shF" to 0.15, "shB" to -0.15, "elF" to -0.1, "elB" to -0.1, "neck" to 0.0)
        // The stop key at 75 follows the last walk key (72 + 3) at the same x = 640, so only the
        // pose changes. It lasts 9 frames and eases into the first wave key at 84.
        walk += Keyframe(start = 75, duration = 9,
            elements = poseOf(stickGroup, 640.0, 430.0, stand),
            tween = Tween(TweenType.CLASSIC, Ease.IN_OUT))
        // Взмахи рукой: шесть ключей по 6 кадров.
        var t = 84
        // Six 6-frame keys at 84, 90, …, 114. Map + lets the right-hand map override stand: the
        // near shoulder rises to −2.55, while the elbow and neck alternate sign on even and odd k.
        repeat(6) { k ->
            val a = stand + mapOf("shF" to -2.55, "elF" to if (k % 2 == 0) -0.55 else 0.45,
                "neck" to if (k % 2 == 0) -0.08 else 0.08)
            walk += Keyframe(start = t, duration = 6,
                elements = poseOf(stickGroup, 640.0, 430.0, a),
                tween = Tween(TweenType.CLASSIC, Ease.IN_OUT))
            // After the loop t is 120, where the closing key starts.
            t += 6
        }
        // Closing stand pose with no tween, ending the rig at 120 + 12 = 132, the same frame where
        // the camera's last key ends.
        walk += Keyframe(start = t, duration = 12,
            elements = poseOf(stickGroup, 640.0, 430.0, stand))

        // The rig layer carries the bones alongside keys built by poseOf from them. The camera
        // below holds still over 0–72, eases from (640, 360, 1.0) to (650, 420, 1.9) over 72–96,
        // then holds for t − 84 = 36 frames.
        val rig = Layer(id = "ex-rig", name = L("Stickman", "Стикман"), type = LayerType.RIG,
            color = 0xFFE0A030.toInt(), keyframes = walk, bones = stickGroup.bones)
        // Камера стоит, затем подъезжает к стикману.
        val cam = Layer(id = "ex-cam", name = L("Camera", "Камера"), type = LayerType.CAMERA,
            keyframes = listOf(
                Keyframe(start = 0, duration = 72, camera = CameraState(640.0, 360.0, 1.0)),
                Keyframe(start = 72, duration = step, tween = Tween(TweenType.CLASSIC, Ease.IN_OUT),
                    camera = CameraState(640.0, 360.0, 1.0)),
                Keyframe(start = 96, duration = t - 84,
                    camera = CameraState(650.0, 420.0, 1.9))))

        // Tour frames 6 and 9 fall in the walk, 75 on the stop key, 90 in the waving and 100 on
        // the final camera key. cameraView switches the view per step.
        val tour = listOf(
            TourStep(L("The Stickman example", "Пример «Стикман»"),
                L("The stickman walks, stops, turns to the viewer and waves while the camera " +
                    "moves in. Tap Play to watch.",
                    "Стикман идёт, останавливается, поворачивается к зрителю и машет, " +
                    "а камера подъезжает. Нажмите «Воспроизвести», чтобы посмотреть."),
                0, cameraView = false),
            TourStep(L("A rig of bones", "Риг на костях"),
                L("The stickman is made of 10 symbols: torso, head and two for each arm and leg. " +
                    "9 bones join them, the torso is the root. The Bone tool shows the bones.",
                    "Стикман собран из 10 символов: туловище, голова, по два на каждую руку и ногу. " +
                    "Их соединяют 9 костей, корень это туловище. Кости видны инструментом «Кость»."),
                6, "ex-rig", tool = "BONE"),
            TourStep(L("Walking", "Ходьба"),
                L("Keys on the rig layer are every 3 frames: these are the poses of a step. " +
                    "Legs and arms swing against each other and the torso bobs a little. " +
                    "Motion animation works between keys.",
                    "Ключи на слое рига стоят каждые 3 кадра: это позы шага. Ноги и руки качаются навстречу " +
                    "друг другу, туловище слегка подпрыгивает. Между ключами работает «Анимация движения»."),
                9, "ex-rig", tool = "BONE"),
            TourStep(L("A pose of your own", "Поза своими руками"),
                L("Stand on any key and drag a bone with the Bone tool: the joint bends and the rest " +
                    "of the chain follows. The pose is saved in that key right away.",
                    "Встаньте на любой ключ и потяните кость инструментом «Кость»: сустав согнётся, " +
                    "а вся цепочка после него пойдёт следом. Поза сразу сохраняется в этом ключе."),
                75, "ex-rig", tool = "BONE"),
            TourStep(L("Waving", "Взмах рукой"),
                L("Here the arm is raised and the forearm moves back and forth over six keys " +
                    "with In and out easing. The far arm and leg are grey so they don't merge with the near ones.",
                    "Здесь рука поднята, а предплечье ходит туда-сюда на шести ключах со сглаживанием «плавно». " +
                    "Дальние рука и нога серые, чтобы не сливаться с ближними."),
                90, "ex-rig", tool = "BONE"),
            TourStep(L("Camera", "Камера"),
                L("The Camera layer holds the frame: it is drawn over the stage, " +
                    "everything outside is a little darker. At the end the camera moves in to the stickman: " +
                    "two camera keys and animation between them.",
                    "На слое «Камера» рамка кадра: она видна поверх сцены, за рамкой всё чуть темнее. " +
                    "В конце камера подъезжает к стикману: это два ключа камеры и анимация между ними."),
                100, "ex-cam", tool = "CAMERA", cameraView = false),
            TourStep(L("View through camera", "Вид через камеру"),
                L("View through camera is on now: this is how the frame looks in the export. " +
                    "You can turn it off in the Camera tool settings.",
                    "Сейчас включён «Вид через камеру»: так кадр выглядит в экспорте. " +
                    "Выключить его можно в настройках инструмента «Камера»."),
                100, tool = "CAMERA", cameraView = true),
        )
        // Camera layer first, then the rig; the symbol list filled by stickman becomes the
        // library.
        return doc(L("Stickman", "Стикман"), listOf(cam, rig), tour, symbols = symbols)
    }

    /**
     * Layers sit at depths from 2000 for the sky down to −30 for the foreground. The camera keys
     * pan and zoom over 144 frames, the length every static layer is given.
     */
    fun parallax(): Document {
        // Гребень гор: ломаная по синусу, зубцы через один ниже, замкнута далеко под холстом.
        fun ridge(height: Double, amp: Double, teeth: Int, seed: Double,
                  fill: Int, fill2: Int): Element {
            // The polygon starts and ends at y = 1100, below the 720 canvas, and spans x from −600
            // to 1880, wider than the canvas on both sides.
            val pts = mutableListOf(DemoKit.v(-600.0, 1100.0))
            for (i in 0..teeth) {
                // teeth + 1 ridge points spaced evenly over the 2480-wide span.
                val x = -600.0 + 2480.0 * i / teeth
                // 0.45·sin + 0.55 runs from 0.1 to 1.0, so a point rises between 0.1 and 1 times
                // amp above height, and odd points are scaled by 0.55. For the far mountains at i
                // = 0: sin 0.3 ≈ 0.296, factor ≈ 0.683, rise ≈ 157, y ≈ 273.
                val y = height - (0.45 * sin(i * 1.7 + seed) + 0.55) * amp *
                    (if (i % 2 == 0) 1.0 else 0.55)
                pts += DemoKit.v(x, y)
            }
            pts += DemoKit.v(1880.0, 1100.0)
            return DemoKit.hand(pts, fill, null, seed = seed * 10,
                amp = 5.0)
        }

        // Сосна: ствол и два яруса хвои, верхний чуть светлее.
        fun pine(x: Double, base: Double, sz: Double, fill: Int, seed: Double): List<ShapeElement> {
            // Upper-tier colour: each channel of fill moved 8% of the way toward 255.
            val lighter = shade(fill, 0.08)
            // The trunk is 12·sz wide, reaching from 14·sz above base to 26·sz below it. The lower
            // tier has its apex 130·sz up with half-width 48·sz, and the upper tier 172·sz up with
            // half-width 34·sz. At sz = 0.7 the tip is about 120 above base.
            return listOf(
                DemoKit.hand(DemoKit.rectPoints(x - 6 * sz, base - 14 * sz, 12 * sz, 40 * sz),
                    0xFF7A4F2E.toInt(), null, seed = seed, amp = 0.6),
                DemoKit.hand(listOf(DemoKit.v(x, base - 130 * sz),
                    DemoKit.v(x - 48 * sz, base - 8 * sz), DemoKit.v(x + 48 * sz, base - 8 * sz)),
                    fill, null, seed = seed + 1, amp = 2.0 * sz),
                DemoKit.hand(listOf(DemoKit.v(x, base - 172 * sz),
                    DemoKit.v(x - 34 * sz, base - 72 * sz), DemoKit.v(x + 34 * sz, base - 72 * sz)),
                    lighter, null, seed = seed + 2, amp = 1.6 * sz),
            )
        }

        // Sky rectangle from (−1400, −900), 4000 × 2600, far larger than the canvas.
        val sky = vertical(-1400.0, -900.0, 4000.0, 2600.0, 0xFF7FB2EE.toInt(), 0xFFFFE0BC.toInt())
        // Deepest layer at 2000, holding the sky, a radius-170 glow with a zero-alpha outer stop,
        // and a radius-68 disc, both centred at (980, 200).
        val skyLayer = Layer(id = "ex-sky", name = L("Sky", "Небо"), locked = true, depth = 2000.0,
            keyframes = listOf(Keyframe(start = 0, duration = 144, elements = listOf(
                sky, radial(980.0, 200.0, 170.0, 0x66FFF2C8, 0x00FFF2C8),
                DemoKit.hand(DemoKit.ringPoints(980.0, 200.0, 68.0, 68.0, 36), 0xFFFFD45E.toInt(),
                    null, seed = 71.0, amp = 1.4)))))

        // Six-point outline scaled by s around (cx, cy); ph is passed as the seed.
        fun cloud(cx: Double, cy: Double, s: Double, ph: Double) = DemoKit.hand(
            listOf(DemoKit.v(cx - 70 * s, cy + 18 * s), DemoKit.v(cx - 58 * s, cy - 14 * s),
                DemoKit.v(cx - 18 * s, cy - 34 * s), DemoKit.v(cx + 26 * s, cy - 38 * s),
                DemoKit.v(cx + 64 * s, cy - 12 * s), DemoKit.v(cx + 84 * s, cy + 18 * s)),
            0xFFFFFFFF.toInt(), null, seed = ph, amp = 3.0)
        // The fourth cloud sits at x = 1600, past the right canvas edge.
        val clouds = layer("ex-clouds", L("Clouds", "Облака"), 144,
            listOf(cloud(150.0, 140.0, 1.2, 1.0), cloud(620.0, 90.0, 0.9, 2.0),
                cloud(1100.0, 170.0, 1.1, 3.0), cloud(1600.0, 110.0, 1.0, 4.0)),
            depth = 900.0, locked = true)

        // Горы: чем дальше слой, тем больше его глубина.
        val far = layer("ex-far", L("Far mountains", "Дальние горы"), 144,
            listOf(ridge(430.0, 230.0, 14, 0.3, 0xFFB9C0DE.toInt(), 0xFF8F97BB.toInt())),
            depth = 500.0, locked = true)
        // Depth falls toward the viewer: far 500, mid 260, hills 110, foreground −30. Ridge base
        // heights step down the screen the same way: 430, 520, 610, 700.
        val mid = layer("ex-mid", L("Mountains", "Горы"), 144,
            listOf(ridge(520.0, 200.0, 11, 1.1, 0xFF8E98C0.toInt(), 0xFF5F6890.toInt())),
            depth = 260.0, locked = true)

        // Ridge plus 12 pines from x = −300 every 190 up to 1790, with bases cycling 600, 582, 564
        // through i % 3. flatten merges the per-tree lists into one element list.
        val hills = layer("ex-hills", L("Hills", "Холмы"), 144,
            listOf(ridge(610.0, 110.0, 9, 2.2, 0xFF62AE6E.toInt(), 0xFF3C7A48.toInt())) +
                List(12) { i -> pine(-300.0 + i * 190.0, 600.0 - (i % 3) * 18,
                    0.7, 0xFF3F8A55.toInt(), 90.0 + i * 3) }.flatten(),
            depth = 110.0, locked = true)

        // Six large pines (sz 1.5) set 420 apart with bases at 760, below the canvas bottom, on
        // the only layer with negative depth.
        val front = layer("ex-front", L("Foreground", "Передний план"), 144,
            listOf(ridge(700.0, 60.0, 7, 0.7, 0xFF3E7A47.toInt(), 0xFF22492A.toInt())) +
                List(6) { i -> pine(-200.0 + i * 420.0, 760.0, 1.5, 0xFF2C5E38.toInt(),
                    130.0 + i * 3) }.flatten(),
            depth = -30.0, locked = true)

        // Камера: проезд вбок и приближение, на последнем ключе размытие и виньетка.
        val cam = Layer(id = "ex-cam", name = L("Camera", "Камера"), type = LayerType.CAMERA,
            keyframes = listOf(
                Keyframe(start = 0, duration = 96,
                    tween = Tween(TweenType.CLASSIC, Ease.IN_OUT),
                    camera = CameraState(560.0, 380.0, 1.0)),
                Keyframe(start = 96, duration = 36,
                    tween = Tween(TweenType.CLASSIC, Ease.IN_OUT),
                    camera = CameraState(860.0, 330.0, 1.35)),
                Keyframe(start = 132, duration = 12,
                    camera = CameraState(900.0, 320.0, 1.45,
                        blur = 7.0, vignette = 0.5)),
            ))

        // Camera keys ease from (560, 380, zoom 1.0) at 0 to (860, 330, 1.35) at 96, then on to
        // (900, 320, 1.45) at 132. That key holds 12 frames with blur radius 7 and vignette 0.5,
        // ending at 144, so tour frame 140 lands on it.
        val tour = listOf(
            TourStep(L("You are looking through the camera", "Вы смотрите через камеру"),
                L("View through camera is on: the screen shows exactly what goes into the video. " +
                    "Tap Play: the camera glides sideways, the mountains move at different speeds, " +
                    "at the end the frame zooms in and blurs.",
                    "Сейчас включён «Вид через камеру»: на экране ровно то, что попадёт в видео. " +
                    "Нажмите «Воспроизвести»: камера плывёт вбок, горы движутся с разной скоростью, " +
                    "в конце кадр приближается и размывается."),
                0, tool = "CAMERA", cameraView = true),
            TourStep(L("Where the camera is", "Где камера"),
                L("Now the view is normal. The frame labelled Camera shows the shot, " +
                    "everything outside is a little darker. With the Camera tool you move the frame, " +
                    "drag its corners to zoom and turn it by the circle on top.",
                    "Теперь вид обычный. Рамка с подписью «Камера» показывает кадр, всё за ней чуть темнее. " +
                    "Инструментом «Камера» рамку можно двигать, тянуть за углы (приближение) и поворачивать " +
                    "за кружок сверху."),
                0, "ex-cam", tool = "CAMERA", cameraView = false),
            TourStep(L("Layer depth", "Глубина слоёв"),
                L("Every layer has its own depth (in the layer menu). Far mountains have 500: " +
                    "the deeper a layer, the slower it moves when the camera moves. " +
                    "The sky has 2000 and almost stands still.",
                    "У каждого слоя своя глубина (в меню слоя). У «Дальних гор» она 500: чем глубже слой, " +
                    "тем медленнее он движется, когда движется камера. У неба 2000, оно почти стоит на месте."),
                40, "ex-far", cameraView = false),
            TourStep(L("Foreground", "Передний план"),
                L("The Foreground has depth -30: it is closer than the camera and rushes past fastest. " +
                    "The different speeds of the layers create the feeling of volume.",
                    "У «Переднего плана» глубина -30: он ближе камеры и проносится быстрее всех. " +
                    "Из-за разной скорости слоёв и получается объём."),
                60, "ex-front", cameraView = true),
            TourStep(L("Camera keys", "Ключи камеры"),
                L("The Camera layer has three keys: start, move in and finish. " +
                    "Between them is animation with In and out easing, so the camera starts and stops softly.",
                    "На слое «Камера» три ключа: начало, подъезд и финал. Между ними анимация со сглаживанием " +
                    "«плавно», поэтому камера трогается и останавливается мягко."),
                96, "ex-cam", tool = "CAMERA", cameraView = false),
            TourStep(L("Blur and vignette", "Размытие и виньетка"),
                L("On the last camera key, blur and vignette are on in Properties: " +
                    "the frame softly goes out of focus. Effects show in View through camera and in the export.",
                    "На последнем ключе камеры в «Свойствах» включены размытие и виньетка: кадр мягко уходит в расфокус. " +
                    "Эффекты видно в «Виде через камеру» и в экспорте."),
                140, "ex-cam", tool = "CAMERA", cameraView = true),
        )
        // Layers run camera, foreground, hills, mountains, far mountains, clouds, sky; no symbols
        // are needed.
        return doc(L("Background and camera", "Фон и камера"),
            listOf(cam, front, hills, mid, far, clouds, skyLayer), tour)
    }

    fun sprites(): Document {
        val edge = DemoKit.INK
        // Key frames 0, 6, …, 48 make nine keys, the last closing one full 48-frame period.
        val frames = (0..48 step 6).toList()

        // Offset of ±10 over a 48-frame period; spritesBobbing computes the same formula, so Top
        // and Sides move together.
        fun bob(frame: Int) = 10.0 * sin(2 * PI * frame / 48.0)

        // Кубик из трёх многоугольников: верх и две боковые грани.
        val top = DemoKit.poly(listOf(DemoKit.v(640.0, 330.0), DemoKit.v(735.0, 385.0),
            DemoKit.v(640.0, 330.0 + 110), DemoKit.v(545.0, 385.0)),
            0xFF9FD0FF.toInt(), edge, 4.0)
        // The side faces share the top face's lower vertex (640, 440) and reach down to (640,
        // 550), so the three polygons meet along common edges.
        val left = DemoKit.poly(listOf(DemoKit.v(545.0, 385.0), DemoKit.v(640.0, 330.0 + 110),
            DemoKit.v(640.0, 330.0 + 220), DemoKit.v(545.0, 495.0)),
            0xFF5B8DEF.toInt(), edge, 4.0)
        val right = DemoKit.poly(listOf(DemoKit.v(735.0, 385.0), DemoKit.v(640.0, 330.0 + 110),
            DemoKit.v(640.0, 330.0 + 220), DemoKit.v(735.0, 495.0)),
            0xFF3A62C4.toInt(), edge, 4.0)

        // Folder layer with no keyframes; Top and Sides attach to it through parent =
        // "ex-folder".
        val folder = Layer(id = "ex-folder", name = L("Cube", "Куб"), type = LayerType.FOLDER)
        val top1 = spritesBobbing(frames, 48, "ex-top", L("Top", "Верх"), top, parentLayer = "ex-folder")
        // Built inline because each key holds two elements. copy replaces only the transform, so
        // both faces keep their ids in every key. Lengths and tweens match spritesBobbing: 6
        // frames per key, with a last 1-frame key and no tween.
        val sidesAnim = frames.mapIndexed { i, fr ->
            Keyframe(start = fr, duration = if (i < frames.lastIndex) 6 else 1,
                elements = listOf(left, right).map { it.copy(transform = Affine.translate(0.0, bob(fr))) },
                tween = if (i < frames.lastIndex) Tween(TweenType.CLASSIC) else null)
        }
        val sides = Layer(id = "ex-sides", name = L("Sides", "Бока"), parent = "ex-folder",
            keyframes = sidesAnim)

        // Static backdrop lasting 49 frames, the last key 48 plus 1.
        val ground = layer("ex-ground", L("Ground", "Земля"), 49,
            listOf(
                DemoKit.rect(0.0, 0.0, 1280.0, 720.0, DemoKit.SKY, null),
                DemoKit.rect(0.0, 560.0, 1280.0, 160.0, DemoKit.GRASS, null),
                // Кромка травы.
                DemoKit.hand(DemoKit.rectPoints(0.0, 556.0, 1280.0, 10.0),
                    0xFF5FAE6E.toInt(), null, width = 0.0, seed = 2.0, amp = 1.0),
            ), locked = true)

        // Tour frames stay within 0–48; several steps give no layer id and only set the tool.
        val tour = listOf(
            TourStep(L("The Sprites example", "Пример «Спрайты»"),
                L("A cube hovers above the grass. It is a small scene to show what a sprite is: " +
                    "a ready piece of animation that you save once and place into any project. " +
                    "Tap Play, then follow the steps.",
                    "Куб покачивается над травой. Это маленькая сцена, на которой видно, что такое спрайт: " +
                    "готовый кусочек анимации, который сохраняют один раз и ставят в любой проект. " +
                    "Нажмите «Воспроизвести» и пройдите шаги."),
                0, "ex-folder", tool = "SELECT"),
            TourStep(L("Layers in a folder", "Слои в папке"),
                L("The cube is a folder with two layers: Top and Sides. Each one has keys " +
                    "that move it up and down. Anything you want to reuse is easiest to keep in one folder.",
                    "Куб это папка с двумя слоями: «Верх» и «Бока». У каждого есть ключи, которые двигают " +
                    "его вверх и вниз. Всё, что хочется использовать снова, проще держать в одной папке."),
                12, "ex-top", tool = "SELECT"),
            TourStep(L("Create a sprite", "Создайте спрайт"),
                L("Select the folder, open the Other layers menu in the timeline and tap Create a sprite. " +
                    "The layers inside go into the sprite, the folder itself does not. To take several layers, " +
                    "select them on the timeline first. Your project does not change.",
                    "Выделите папку, откройте в шкале меню «Другие слои» и нажмите «Создать спрайт из слоя или папки». " +
                    "В спрайт попадут слои внутри, сама папка нет. Чтобы взять несколько слоёв, сначала выделите их на шкале. " +
                    "Проект при этом не меняется."),
                0, "ex-folder", tool = "SELECT"),
            TourStep(L("A still picture", "Неподвижная картинка"),
                L("In the same window you can tick Only the current frame: the sprite becomes " +
                    "a still picture of this frame. The sprite icon is always one baked frame, so the list stays light.",
                    "В этом же окне можно отметить «Только текущий кадр»: спрайт станет неподвижной картинкой " +
                    "этого кадра. Значок спрайта всегда один запечённый кадр, поэтому список остаётся лёгким."),
                24, "ex-top", tool = "SELECT"),
            TourStep(L("The Sprites tab", "Вкладка «Спрайты»"),
                L("The sprite appears in the Sprites tab of the side panels, next to the Library. " +
                    "There are two views: All sprites and Packs, sorted by newest or by name. " +
                    "Without Pro you can keep 5 sprites, with Pro as many as you like.",
                    "Спрайт появится во вкладке «Спрайты» боковых панелей, рядом с «Библиотекой». " +
                    "Там два вида: «Все спрайты» и «Паки», порядок по новизне или по имени. " +
                    "Бесплатно можно хранить 5 спрайтов, в Pro сколько угодно."),
                0, tool = "SELECT"),
            TourStep(L("Place into any project", "Поставьте в любой проект"),
                L("Open another project and tap the sprite: its layers land in a new folder " +
                    "outside any symbol, so they are easy to edit. Hold the sprite to place it as one symbol instead, " +
                    "or to share, rename or delete it.",
                    "Откройте другой проект и нажмите на спрайт: его слои лягут в новую папку вне символа, " +
                    "их легко править. Удерживайте спрайт, чтобы поставить его одним символом, " +
                    "поделиться, переименовать или удалить."),
                0, tool = "SELECT"),
            TourStep(L("Packs", "Паки"),
                L("In the Packs view tap New pack: choose sprites (and effects or lights with Pro), " +
                    "give a name, an author, a license and a cover picture. The pack stays in the app " +
                    "and can be sent as one file; the other person opens it with Open.",
                    "В виде «Паки» нажмите «Новый пак»: выберите спрайты (и эффекты или свет в Pro), " +
                    "задайте название, автора, лицензию и картинку-обложку. Пак хранится в приложении " +
                    "и уходит одним файлом; другой человек откроет его через «Открыть»."),
                0, tool = "SELECT"),
            TourStep(L("Frames between projects", "Кадры между проектами"),
                L("You can also copy frames from the timeline and paste them into another project, " +
                    "with their pictures and nested symbols. And a selected symbol can be copied with Copy symbol, " +
                    "for example to draw damage on one copy.",
                    "Кадры можно скопировать на шкале и вставить в другой проект вместе с картинками " +
                    "и вложенными символами. А выделенный символ можно размножить кнопкой «Копия символа», " +
                    "например чтобы нарисовать повреждение на одной копии."),
                0, "ex-ground", tool = "SELECT"),
        )
        // The folder is listed first with its two children right after it, then the ground.
        return doc(L("Sprites", "Спрайты"), listOf(folder, top1, sides, ground), tour)
    }

    /** Слой, на котором элемент покачивается вверх-вниз по ключам с периодом [period]. */
    private fun spritesBobbing(keyFrames: List<Int>, period: Int, layerId: String, name: String,
                               el: ShapeElement, parentLayer: String?): Layer {
        // Each key holds a copy of el moved by 10·sin(2π·f/period): at f = 12 with period = 48
        // that is +10, at f = 36 it is −10. Lengths are fixed at 6, so keyFrames must be 6 apart
        // for keys to meet without gaps. The last key lasts 1 frame and has no tween.
        val keys = keyFrames.mapIndexed { i, f ->
            Keyframe(start = f, duration = if (i < keyFrames.lastIndex) 6 else 1,
                elements = listOf(el.copy(transform = Affine.translate(0.0,
                    10 * sin(2 * PI * f / period)))),
                tween = if (i < keyFrames.lastIndex) Tween(TweenType.CLASSIC) else null)
        }
        // layerId becomes the layer id and name the display name.
        return Layer(id = layerId, name = name, parent = parentLayer, keyframes = keys)
    }

    /**
     * A getter, so every read builds a new list. Each id is what byId matches, and build holds the
     * builder, e.g. "stickman" maps to walker.
     */
    val ALL: List<Example>
        get() = listOf(
            Example("torch", L("Torch", "Факел"),
                L("A swinging torch with particle fire on its head", "Факел качается, огонь из частиц горит на головке"),
                ::torch),
            Example("stickman", L("Stickman", "Стикман"),
                L("Built with bones: walks, stops and waves at the camera", "Собран на костях: идёт, останавливается и машет в камеру"),
                ::walker),
            Example("parallax", L("Background and camera", "Фон и камера"),
                L("Layers at different depths, the camera glides and zooms in, blur at the end",
                    "Слои на разной глубине, камера плывёт и приближается, в конце размытие"),
                ::parallax),
            Example("sprites", L("Sprites", "Спрайты"),
                L("A bobbing cube: how to save a piece of animation as a sprite, place it into " +
                    "other projects and share it in a pack",
                    "Покачивающийся куб: как сохранить кусочек анимации спрайтом, ставить его в другие " +
                    "проекты и делиться паком"),
                ::sprites),
        )
}
