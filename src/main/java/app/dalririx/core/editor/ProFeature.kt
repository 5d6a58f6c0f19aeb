/*
 * Holds the fixed user-facing text for every capability that the free version restricts and Pro
 * unlocks. Each constant carries only a title and an explanation, each a Tr built with the English
 * wording first and the Russian second; no limit values, flags or behaviour live here. Numbers
 * quoted in the texts are prose only, so any code enforcing a limit must be kept in step by hand.
 * Entries run by area: particles, lights, packs, then drawing, import and export. Reordering
 * changes each ordinal and the order entries returns, and renaming changes name and what valueOf
 * accepts.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.Tr

/**
 * A capability that is limited in the free version and available in Pro.
 * [title] names it, [text] explains what the free version allows and what Pro adds.
 */
enum class ProFeature(val title: Tr, val text: Tr) {
    /**
     * The "one source per scene" wording is the only statement of the particle limit here, so edit
     * both language strings together if the limit changes.
     */
    PARTICLE_SOURCES(
        Tr("More particle sources", "Больше источников частиц"),
        Tr(
            "The free version allows one particle source per scene. With Pro, as many as you like.",
            "В бесплатной версии один источник частиц на сцену. В Pro сколько угодно.",
        ),
    ),
    /**
     * The free list names presets, colour and amount; any parameter moved between tiers must be
     * added to or removed from both strings.
     */
    PARTICLE_SETTINGS(
        Tr("Fine particle settings", "Тонкая настройка частиц"),
        Tr(
            "For free: presets, color and amount. Pro opens every parameter: shape, speed, forces, size, behaviour.",
            "Бесплатно: заготовки, цвет и количество. В Pro доступны все параметры: форма, скорость, силы, размер, поведение.",
        ),
    ),
    /**
     * Separates viewing, which is free, from applying and saving, which need Pro, so the
     * restriction belongs at the apply or save step rather than at opening.
     */
    PARTICLE_CONSTRUCTOR(
        Tr("Particle constructor", "Конструктор частиц"),
        Tr(
            "You can look around the constructor. To apply and save your own effects, you need Pro.",
            "Конструктор можно открыть и посмотреть. Применять и сохранять свои эффекты можно в Pro.",
        ),
    ),
    PARTICLE_DRAWING(
        Tr("Your own particle drawing", "Свой рисунок частицы"),
        Tr(
            "Draw a particle right on the canvas: leaves, stars, anything. Available in Pro.",
            "Нарисуйте частицу прямо на холсте: листья, звёзды, что угодно. Доступно в Pro.",
        ),
    ),
    /**
     * Overlaps PARTICLE_CONSTRUCTOR on saving, but the two are distinct values and each is picked
     * on its own.
     */
    MY_PARTICLES(
        Tr("My particles", "Мои частицы"),
        Tr(
            "Saving your own effects for other projects is a Pro feature.",
            "Сохранять свои эффекты для других проектов можно в Pro.",
        ),
    ),

    /**
     * Mirrors PARTICLE_SOURCES for lights, with the same one-per-scene wording.
     */
    LIGHT_SOURCES(
        Tr("More light sources", "Больше источников света"),
        Tr(
            "The free version allows one light source per scene. With Pro, as many as you like.",
            "В бесплатной версии один источник света на сцену. В Pro сколько угодно.",
        ),
    ),
    /**
     * Position, direction and targets are listed as free and colour through shade as Pro; keep
     * both lists matched to the tiers the editor applies.
     */
    LIGHT_SETTINGS(
        Tr("Fine light settings", "Тонкая настройка света"),
        Tr(
            "For free: presets, position, direction and targets. Pro opens color, brightness, radius, softness, cone and shade.",
            "Бесплатно: заготовки, положение, направление и цели. В Pro доступны цвет, яркость, радиус, мягкость, конус и тень.",
        ),
    ),
    MY_LIGHTS(
        Tr("My light sources", "Мои источники"),
        Tr(
            "Saving your own light settings is a Pro feature.",
            "Сохранять свои настройки света можно в Pro.",
        ),
    ),

    /**
     * Only packs received from others are limited; packs made from one's own sprites are described
     * as free.
     */
    MY_PACKS(
        Tr("Saving received packs", "Сохранение чужих паков"),
        Tr(
            "Saving a received pack to My packs is a Pro feature. Your own packs made from your sprites are free.",
            "Сохранять полученный пак в «Мои паки» можно в Pro. Свои паки из своих спрайтов бесплатны.",
        ),
    ),

    /**
     * States two layers, alongside three for BRUSHES and 5 for SPRITES; the first two are written
     * as words and the last as a digit.
     */
    DEPTH(
        Tr("Depth on more layers", "Глубина на большем числе слоёв"),
        Tr(
            "For free, depth can be set on two layers. Pro has no limit.",
            "Бесплатно глубину можно задать двум слоям. В Pro без ограничений.",
        ),
    ),
    BRUSHES(
        Tr("More custom brushes", "Больше своих кистей"),
        Tr(
            "For free, up to three custom brushes. With Pro, as many as you like.",
            "Бесплатно до трёх своих кистей. В Pro сколько угодно.",
        ),
    ),
    SPRITES(
        Tr("More sprites", "Больше спрайтов"),
        Tr(
            "For free, you can keep up to 5 sprites. With Pro, as many as you like.",
            "Бесплатно можно хранить до 5 спрайтов. В Pro сколько угодно.",
        ),
    ),
    /**
     * 2K is glossed as 1440p, and 4K and larger are the Pro tier.
     */
    EXPORT_SIZE(
        Tr("Export above 2K", "Экспорт выше 2K"),
        Tr(
            "For free, up to 2K (1440p). 4K and larger sizes are in Pro.",
            "Бесплатно до 2K (1440p). 4K и размеры больше доступны в Pro.",
        ),
    ),
    /**
     * The title names 60 fps while the text states only the free cap of 30.
     */
    EXPORT_FPS(
        Tr("Export at 60 fps", "Экспорт 60 кадров в секунду"),
        Tr(
            "For free, up to 30 frames per second.",
            "Бесплатно до 30 кадров в секунду.",
        ),
    ),
    EXPORT_TRANSPARENT(
        Tr("Transparent background", "Прозрачный фон"),
        Tr(
            "Export with a transparent background is in Pro.",
            "Экспорт с прозрачным фоном доступен в Pro.",
        ),
    ),
    /**
     * Names no count, only that the function is absent from the free version.
     */
    IMPORT(
        Tr("Import from other formats", "Импорт из других форматов"),
        Tr(
            "This function is not available in the free version. It is included in SymoToon Pro.",
            "Эта функция недоступна в бесплатной версии. Она входит в SymoToon Pro.",
        ),
    ),

    EXPORT_FLA(
        Tr("Export for other programs", "Экспорт для других программ"),
        Tr(
            "Exporting a project to a file for other animation programs is not available in the free version. It is included in SymoToon Pro.",
            "Выгрузка проекта в файл для других программ анимации недоступна в бесплатной версии. Она входит в SymoToon Pro.",
        ),
    ),

    /**
     * Describes a Pro default, the mark off, rather than a plain unlock, so in Pro the mark can
     * still be turned on.
     */
    WATERMARK(
        Tr("Export without the SymoToon mark", "Экспорт без знака SymoToon"),
        Tr(
            "The free version always adds the SymoToon mark to exported files. In Pro it is off by default.",
            "Бесплатная версия всегда ставит знак SymoToon на выгруженные файлы. В Pro он по умолчанию выключен.",
        ),
    ),
}
