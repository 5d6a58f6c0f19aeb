/*
 * Holds the built-in help content as a fixed list of topics. Each topic has an id, a group that
 * places it under the home menu or the workshop, a title, and an ordered list of body lines. The
 * private builder turns each title-plus-lines call into a Topic, and the TOPICS getter assembles
 * all of them in display order. No state is shared between calls: every read of TOPICS builds
 * every string and every Topic again from the literals below.
 */
package app.dalririx.core.learn

import app.dalririx.core.i18n.L

/** Тексты встроенной справки: темы главного меню и мастерской, каждая
 *  строка на английском и русском. Строка, начинающаяся с «# », это
 *  подзаголовок внутри темы. */
object Guide {

    /**
     * Every topic in TOPICS uses one of these two values, and the list keeps all MENU topics
     * before all WORKSHOP ones. Filtering by group therefore keeps the order written below: 7 MENU
     * topics from "start" to "help", then 10 WORKSHOP topics from "canvas" to "faq". A new value
     * gets no topics until some entry below names it.
     */
    enum class Group { MENU, WORKSHOP }

    /**
     * A plain class, not a data class, so equals and hashCode compare identity. Because TOPICS
     * builds new instances on every read, two reads never give equal Topic objects, and callers
     * that match or remember a topic should use id. Ids are unique in the list as written, but
     * nothing here checks that, so a repeated id would not be rejected. Subheadings have no field
     * of their own: they are body entries whose L arguments both begin with "# ". Bullet items are
     * marked the same way, with "• " at the start of both arguments.
     */
    class Topic(
        val id: String,
        val group: Group,
        val title: String,
        val body: List<String>,
    )

    /**
     * Lets each entry below pass its body lines as separate trailing arguments instead of building
     * a list by hand. Array.toList makes a new List in argument order. For example, topic("x",
     * Group.MENU, "T", "a", "b") gives Topic("x", MENU, "T", ["a", "b"]), and a call with no body
     * arguments gives an empty body rather than failing. Title and body are plain Strings, so the
     * values L returned when the call ran are what the Topic keeps.
     */
    private fun topic(id: String, group: Group, title: String, vararg body: String) =
        Topic(id, group, title, body.toList())

    /**
     * Declared with a getter rather than an initializer, so each access runs the whole listOf
     * again, calls L once for every title and line, and returns a new list of 17 new Topic
     * objects. Callers that read it many times may want to hold one result. Cross-references
     * inside the texts, such as "see Packs" or the pointer to the topic Bones, camera, particles
     * and light, are written as titles, not ids, so renaming a title means editing those mentions
     * by hand. Numbers in the texts, such as 5 free sprites, 3 own brushes or export up to 2K at
     * 30 frames per second, are literal wording that nothing here checks against any setting.
     */
    val TOPICS: List<Topic>
        get() = listOf(

        // ─────────── Старт ───────────
        topic("start", Group.MENU,
            L("Quick start", "Быстрый старт"),
            L(
                "Five minutes from the first launch to your first animation.",
                "Пять минут от первого запуска до первой анимации.",
            ),
            L(
                "• On the Projects tab tap New project and pick a shape: " +
                    "Landscape, Portrait, Square or Classic.",
                "• На вкладке «Проекты» нажмите «Новый проект» и выберите " +
                    "форму: горизонтальное, вертикальное, квадрат или классика.",
            ),
            L(
                "• Draw on the canvas with the Brush. Two fingers move and " +
                    "zoom the canvas.",
                "• Рисуйте на холсте кистью. Два пальца двигают и приближают холст.",
            ),
            L(
                "• In the timeline add a key on a later frame (the Key " +
                    "button) and change the drawing. Between two keys you " +
                    "can turn on animation, and the program fills in the frames.",
                "• На шкале добавьте ключ на более позднем кадре (кнопка " +
                    "«Ключ») и измените рисунок. Между двумя ключами можно " +
                    "включить анимацию, и программа сама дорисует кадры между ними.",
            ),
            L(
                "• Tap Play in the top bar to watch it.",
                "• Нажмите «Воспроизвести» в верхней полосе, чтобы посмотреть.",
            ),
            L(
                "• Tap Export to get a video, a GIF or PNG frames.",
                "• Нажмите «Экспорт», чтобы получить видео, GIF или кадры PNG.",
            ),
            L(
                "The project saves itself while you work. If you want to see " +
                    "how it is done by someone else, open the Examples tab: " +
                    "every example has tips inside.",
                "Проект сохраняется сам, пока вы работаете. Если хочется " +
                    "увидеть, как это делается, откройте вкладку «Примеры»: " +
                    "в каждом примере есть подсказки.",
            ),
        ),

        // ─────────── Боковое меню ───────────
        topic("rail", Group.MENU,
            L("The side menu", "Боковое меню"),
            L(
                "The narrow bar on the left of the home screen is the main " +
                    "menu. Tap a section to open it.",
                "Узкая полоса слева на главном экране это главное меню. " +
                    "Нажмите на раздел, чтобы открыть его.",
            ),
            L(
                "• Settings are always on top, under them a line, then the " +
                    "other sections: Projects, Examples, Open, Account, Help.",
                "• Сверху всегда «Настройки», под ними черта, дальше " +
                    "остальные разделы: «Проекты», «Примеры», «Открыть», " +
                    "«Аккаунт», «Справка».",
            ),
            L(
                "• If the screen is low, the bar scrolls: swipe it up and " +
                    "down with a finger. The lower sections, including Help " +
                    "with this guide, are reached that way.",
                "• Если экран невысокий, полоса листается: проведите по ней " +
                    "пальцем вверх и вниз. Нижние разделы, в том числе " +
                    "«Справка» с этим руководством, открываются так.",
            ),
            L(
                "• The section you are in is highlighted. When you come " +
                    "back from a project or an example, the same section opens.",
                "• Раздел, в котором вы находитесь, подсвечен. Когда вы возвращаетесь " +
                    "из проекта или примера, открывается тот же раздел.",
            ),
            L(
                "• Open is not a page: it shows the file picker right away.",
                "• «Открыть» это не страница: сразу показывается выбор файла.",
            ),
        ),

        // ─────────── Проекты ───────────
        topic("projects", Group.MENU,
            L("Projects", "Проекты"),
            L(
                "All your projects are stored on the device. Nothing is sent " +
                    "anywhere, and the list does not depend on the license.",
                "Все ваши проекты хранятся на устройстве. Ничего никуда не " +
                    "отправляется, а список не зависит от лицензии.",
            ),
            L("# New project", "# Новый проект"),
            L(
                "The New project button opens the choice of the stage: " +
                    "Landscape 16:9, Portrait 9:16, Square 1:1, Classic 4:3 " +
                    "or a custom size. For a custom size type the width and " +
                    "the height in pixels. The name and the frame rate are " +
                    "set here too; the defaults for new projects come from Settings.",
                "Кнопка «Новый проект» открывает выбор сцены: горизонтальное " +
                    "16:9, вертикальное 9:16, квадрат 1:1, классика 4:3 или " +
                    "свой размер. Для своего размера впишите ширину и высоту " +
                    "в пикселях. Здесь же задаются название и частота кадров; " +
                    "значения по умолчанию для новых проектов берутся из настроек.",
            ),
            L("# The list", "# Список"),
            L(
                "Every project is a card with a small picture of the first " +
                    "frame, the size, the frame rate and the date. Tap a card " +
                    "to open it. The card menu offers Rename, Duplicate and " +
                    "Delete. Duplicate makes an independent copy, handy before " +
                    "a risky change. Delete asks for confirmation.",
                "Каждый проект это карточка с маленькой картинкой первого " +
                    "кадра, размером, частотой кадров и датой. Нажмите на " +
                    "карточку, чтобы открыть проект. В меню карточки есть " +
                    "«Переименовать», «Дублировать» и «Удалить». Дубликат " +
                    "это независимая копия, удобная перед рискованной правкой. " +
                    "Удаление просит подтверждения.",
            ),
            L("# Opening files", "# Открытие файлов"),
            L(
                "The Open section picks a file from the device. It can be a " +
                    "SymoToon project, a project from another program " +
                    "supported by the app (it is converted, and a short report " +
                    "tells what was kept and what was simplified), or a pack " +
                    "of sprites, effects and lights (see Packs). A project or " +
                    "pack file can also be opened straight from a file manager.",
                "Раздел «Открыть» выбирает файл на устройстве. Это может " +
                    "быть проект SymoToon, проект из другой поддерживаемой " +
                    "программы (он преобразуется, а короткий отчёт покажет, " +
                    "что сохранилось и что упростилось) или пак со спрайтами, " +
                    "эффектами и светом (см. «Паки»). Файл проекта или пака " +
                    "можно открыть и прямо из файлового менеджера.",
            ),
        ),

        // ─────────── Примеры ───────────
        topic("examples", Group.MENU,
            L("Examples", "Примеры"),
            L(
                "Finished short scenes that show what the program can do: a " +
                    "torch with particle fire, a stickman on bones, layers " +
                    "with a camera and sprites.",
                "Готовые короткие сцены, которые показывают, что умеет " +
                    "программа: факел с огнём из частиц, стикман на костях, " +
                    "слои с камерой и спрайты.",
            ),
            L(
                "• An example opens as its own copy. It is not shown among " +
                    "your projects, so change anything you like.",
                "• Пример открывается своей копией. Она не показывается " +
                    "среди ваших проектов, поэтому меняйте что угодно.",
            ),
            L(
                "• The tips card walks you through the scene step by step " +
                    "and itself selects the right layer, frame and tool. Use " +
                    "Back and Next, or close it and come back with the question " +
                    "mark button in the top bar.",
                "• Карточка подсказок ведёт по сцене шаг за шагом и сама " +
                    "выбирает нужный слой, кадр и инструмент. Листайте " +
                    "кнопками «Назад» и «Далее» или закройте её и вернитесь " +
                    "кнопкой со знаком вопроса в верхней полосе.",
            ),
            L(
                "• Opening the example again continues from the same place. " +
                    "Start over gives a clean copy.",
                "• Повторное открытие продолжает с того же места. " +
                    "«Начать заново» даёт чистую копию.",
            ),
        ),

        // ─────────── Аккаунт и Pro ───────────
        topic("account", Group.MENU,
            L("Account and Pro", "Аккаунт и Pro"),
            L(
                "The program works fully without an account. Pro is a " +
                    "one-time purchase that opens extra abilities on up to " +
                    "two of your devices.",
                "Программа полностью работает без аккаунта. Pro это разовая " +
                    "покупка, которая открывает дополнительные возможности " +
                    "на двух ваших устройствах.",
            ),
            L("# Buying and signing in", "# Покупка и вход"),
            L(
                "Buy Pro on the website (the button in the section opens it). " +
                    "After the purchase the code comes by email. In the Account " +
                    "section create an account or sign in, then activate the " +
                    "code. On a second device just sign in and tap I already " +
                    "have a license.",
                "Купите Pro на сайте (кнопка в разделе открывает его). После " +
                    "покупки код приходит на почту. В разделе «Аккаунт» " +
                    "создайте аккаунт или войдите, затем активируйте код. " +
                    "На втором устройстве достаточно войти и нажать «Лицензия " +
                    "уже есть».",
            ),
            L(
                "The email address must be confirmed: open the link from the " +
                    "letter and tap I have confirmed. If the letter did not " +
                    "come, ask for it again.",
                "Адрес почты нужно подтвердить: откройте ссылку из письма " +
                    "и нажмите «Я подтвердил». Если письма нет, запросите " +
                    "его ещё раз.",
            ),
            L("# Devices", "# Устройства"),
            L(
                "The list shows linked devices and when each last checked in. " +
                    "To free a slot, unlink this device here, or any other in " +
                    "the account on the website. Pro then turns off on the " +
                    "unlinked device; the projects stay.",
                "В списке видны привязанные устройства и когда каждое " +
                    "выходило на связь. Чтобы освободить место, отвяжите " +
                    "это устройство здесь или любое другое в кабинете на сайте. " +
                    "На отвязанном устройстве Pro выключится, а проекты останутся.",
            ),
            L("# If something does not work", "# Если что-то не работает"),
            L(
                "• The session has expired: sign out and sign in again.",
                "• Сессия истекла: выйдите и войдите снова.",
            ),
            L(
                "• Check now asks the server again; it helps right after a purchase.",
                "• «Проверить сейчас» заново спрашивает сервер; это помогает сразу после покупки.",
            ),
            L(
                "• Pro is tied to your account and checked on the server " +
                    "from time to time, so connect to the internet now and then.",
                "• Pro привязан к аккаунту и время от времени проверяется на " +
                    "сервере, поэтому иногда подключайтесь к интернету.",
            ),
        ),

        // ─────────── Настройки ───────────
        topic("settings", Group.MENU,
            L("Settings", "Настройки"),
            L(
                "Settings apply to the whole program. Project settings live " +
                    "inside the project.",
                "Настройки действуют на всю программу. Настройки проекта " +
                    "живут внутри проекта.",
            ),
            L(
                "• Language: as on the device, English or Russian. Names of " +
                    "layers in existing projects do not change.",
                "• Язык: как на устройстве, английский или русский. Названия " +
                    "слоёв в готовых проектах не меняются.",
            ),
            L(
                "• Theme: dark, light or custom. In the custom theme pick " +
                    "the main color and the accent; panels and text are " +
                    "calculated so that text stays readable. The stage and " +
                    "your drawing never change.",
                "• Тема: тёмная, светлая или своя. В своей теме выберите " +
                    "основной цвет и акцент; панели и текст считаются так, " +
                    "чтобы текст читался. Сцена и ваш рисунок не меняются.",
            ),
            L(
                "• Autosave: after 1.5 s, 5 s or 15 s from a change. Rarer " +
                    "is easier for slow phones. The project is always saved " +
                    "when the program is minimized.",
                "• Автосохранение: через 1,5 с, 5 с или 15 с после изменения. " +
                    "Реже значит легче для слабых телефонов. При сворачивании " +
                    "программы проект сохраняется всегда.",
            ),
            L(
                "• Drawing: blending of semi-transparent colors (like paint " +
                    "on paper), a two-finger tap to undo and three to redo, " +
                    "the menu on a long press on the stage, and the size of " +
                    "handles and anchor points (normal, large, extra large) " +
                    "for thick fingers.",
                "• Рисование: смешивание полупрозрачных цветов (как краска " +
                    "на бумаге), касание двумя пальцами для отмены и тремя " +
                    "для возврата, меню по долгому нажатию на сцене и размер " +
                    "ручек и опорных точек (обычный, крупный, очень крупный) " +
                    "для толстых пальцев.",
            ),
            L(
                "• Lightening while working: draws the stage at a lower " +
                    "resolution so heavy scenes with filters, blur or big " +
                    "images run smoother. Export is not affected.",
                "• Облегчение при работе: рисует сцену в меньшем разрешении, " +
                    "чтобы тяжёлые сцены с фильтрами, размытием и большими " +
                    "картинками шли плавнее. На экспорт это не влияет.",
            ),
            L(
                "• Diagnostics: measurements of opening and playback speed, " +
                    "frame time and tests of particles, light and drawing. " +
                    "Needed only to check a device or to report a problem.",
                "• Диагностика: замеры скорости открытия и воспроизведения, " +
                    "время кадра и проверки частиц, света и рисования. " +
                    "Нужна только чтобы проверить устройство или рассказать о проблеме.",
            ),
            L(
                "• New project: default frame rate, background (white, " +
                    "black, transparent) and onion skin range. Applies to " +
                    "new projects only.",
                "• Новый проект: частота кадров, фон (белый, чёрный, " +
                    "прозрачный) и число кадров луковой кожи по умолчанию. " +
                    "Действует только на новые проекты.",
            ),
            L(
                "• Default export: format, resolution and video quality that " +
                    "the export window starts with.",
                "• Экспорт по умолчанию: формат, разрешение и качество видео, " +
                    "с которых начинается окно экспорта.",
            ),
            L(
                "• Storage: how much space projects, pictures and sounds, " +
                    "and cache take. Clear cache removes temporary files " +
                    "(close open projects first). Unused pictures and sounds " +
                    "are removed automatically.",
                "• Память: сколько места занимают проекты, картинки и звуки " +
                    "и кэш. «Очистить кэш» убирает временные файлы (сначала " +
                    "закройте открытые проекты). Неиспользуемые картинки и " +
                    "звуки удаляются сами.",
            ),
        ),

        // ─────────── Справка и подсказки ───────────
        topic("help", Group.MENU,
            L("Help and tips", "Справка и подсказки"),
            L(
                "The Help section holds this guide and short reminders. The " +
                    "topics open one by one: tap a title to unfold it.",
                "Раздел «Справка» хранит это руководство и короткие " +
                    "напоминания. Темы раскрываются по одной: нажмите на " +
                    "заголовок, чтобы развернуть.",
            ),
            L(
                "• Show the tour of the home screen again: the tips about " +
                    "the side menu that appear on the first launch.",
                "• «Показать подсказки главного экрана снова»: подсказки " +
                    "о боковом меню, которые появляются при первом запуске.",
            ),
            L(
                "• Show the workshop tips again: the introduction that " +
                    "is shown when you open the first project. It points at " +
                    "the canvas, tools, panels and timeline.",
                "• «Показать подсказки мастерской снова»: вводный показ, " +
                    "который виден при открытии первого проекта. Он показывает " +
                    "на холст, инструменты, панели и шкалу.",
            ),
        ),

        // ─────────── Холст ───────────
        topic("canvas", Group.WORKSHOP,
            L("Canvas and gestures", "Холст и жесты"),
            L(
                "• Two fingers move, zoom and rotate the canvas.",
                "• Два пальца двигают, приближают и поворачивают холст.",
            ),
            L(
                "• If you draw with a stylus, a finger moves the canvas " +
                    "instead of drawing (palm rejection). The Hand tool " +
                    "moves the canvas with one finger.",
                "• Если вы рисуете стилусом, палец не рисует, а двигает " +
                    "холст (защита от ладони). Инструмент «Рука» двигает холст одним пальцем.",
            ),
            L(
                "• Tap with two fingers to undo, with three to redo (can " +
                    "be turned off in Settings). The arrows are also in the " +
                    "top bar.",
                "• Касание двумя пальцами отменяет, тремя возвращает (можно " +
                    "выключить в настройках). Стрелки есть и в верхней полосе.",
            ),
            L(
                "• A long press on the stage opens a menu of what you can " +
                    "do with the object under the finger.",
                "• Долгое нажатие на сцене открывает меню действий с объектом под пальцем.",
            ),
            L(
                "• Rulers (a button in the top bar): drag a guide out of a " +
                    "ruler to align objects, drop it back on the ruler to " +
                    "remove it. The camera view button shows the scene as " +
                    "the camera sees it.",
                "• Линейки (кнопка в верхней полосе): вытяните направляющую " +
                    "из линейки, чтобы выровнять объекты, и верните на линейку, " +
                    "чтобы убрать. Кнопка вида через камеру показывает сцену так, " +
                    "как её видит камера.",
            ),
        ),

        // ─────────── Инструменты ───────────
        topic("tools", Group.WORKSHOP,
            L("Tools", "Инструменты"),
            L(
                "The tool bar is at the edge of the screen. A long press on " +
                    "a button shows its name. Tap the active tool again to " +
                    "open all its settings; the quick ones are in the bar " +
                    "above the stage.",
                "Полоса инструментов у края экрана. Долгое нажатие на " +
                    "кнопку показывает её название. Нажмите на активный " +
                    "инструмент ещё раз, чтобы открыть все его настройки; " +
                    "быстрые лежат в полосе над сценой.",
            ),
            L("# Drawing", "# Рисование"),
            L(
                "• Brush paints strokes that become fills. Outline draws " +
                    "lines. Line, Rectangle and Ellipse make shapes.",
                "• «Кисть» рисует мазок, и мазок становится заливкой. " +
                    "«Контур» рисует линии. «Линия», «Прямоуг.» и «Эллипс» " +
                    "делают фигуры.",
            ),
            L(
                "• Eraser: Objects removes whole objects, Brush erases " +
                    "under the stroke, and there are modes Fills only and " +
                    "Lines only.",
                "• «Ластик»: «Объекты» удаляет целиком, «Кисть» стирает под " +
                    "мазком, есть режимы «Только заливки» и «Только линии».",
            ),
            L(
                "• Fill paints closed areas and counts the lines of all " +
                    "visible layers, so you can paint on a layer below the " +
                    "outline.",
                "• «Заливка» красит замкнутые области и учитывает линии " +
                    "всех видимых слоёв, поэтому можно красить на слое под контуром.",
            ),
            L(
                "• The Shadow brush paints only on fills and multiplies " +
                    "the color.",
                "• Кисть «Тень» рисует только на заливке и умножает цвет.",
            ),
            L(
                "• Guide lines (for shading): turn on Draw guide lines, " +
                    "outline the shadow, fill the area, then tap Remove guide lines.",
                "• Разметка (для теней): включите «Рисовать разметку», " +
                    "обведите тень, залейте область, затем нажмите «Удалить разметку».",
            ),
            L("# Selecting and editing", "# Выделение и правка"),
            L(
                "• Select picks and moves objects (drag over an empty place " +
                    "to get a box). Points edits the points of a line. " +
                    "Lasso selects any shape. Transform rotates and resizes " +
                    "and shows the pivot point.",
                "• «Выдел.» выбирает и двигает объекты (проведите по " +
                    "пустому месту, получится рамка). «Точки» правит точки " +
                    "линии. «Лассо» выделяет произвольной обводкой. " +
                    "«Преобр.» поворачивает и меняет размер и показывает точку поворота.",
            ),
            L(
                "• Above a selection a small bar appears: copy, cut, paste " +
                    "in place, To symbol, Copy symbol, To particle, Recolor, " +
                    "Join, Outline (smooth, straighten, simplify), Delete " +
                    "and arrows that nudge by 1 px (a long press by 10 px). " +
                    "If it does not fit in one row, it uses a second and a third.",
                "• Над выделением появляется небольшая панель: копировать, " +
                    "вырезать, вставить на место, «В символ», «Копия символа», " +
                    "«В частицу», «Перекрасить», «Соединить», «Контур» " +
                    "(сгладить, выпрямить, упростить), «Удалить» и стрелки " +
                    "сдвига на 1 px (долгое нажатие на 10 px). Если всё не " +
                    "помещается в одну строку, она занимает вторую и третью.",
            ),
            L("# Special tools", "# Особые инструменты"),
            L(
                "Bone, Pin, Camera, Particles and Light are described below " +
                    "in the topic Bones, camera, particles and light.",
                "«Кость», «Булавка», «Камера», «Частицы» и «Свет» описаны " +
                    "ниже в теме «Кости, камера, частицы и свет».",
            ),
        ),

        // ─────────── Слои и шкала ───────────
        topic("timeline", Group.WORKSHOP,
            L("Layers and timeline", "Слои и шкала"),
            L(
                "Rows are layers, columns are frames. Tap picks a frame; a " +
                    "long press and a drag select a range.",
                "Строки это слои, столбцы это кадры. Нажатие выбирает кадр; " +
                    "долгое нажатие и протяжка выделяют диапазон.",
            ),
            L("# Layers", "# Слои"),
            L(
                "• The eye hides a layer, the lock protects it from " +
                    "changes. Layers go from top (in front) to bottom (behind).",
                "• Глаз прячет слой, замок защищает его от правки. Слои " +
                    "идут сверху (впереди) вниз (позади).",
            ),
            L(
                "• The Other layers menu adds special layers: folder, mask, " +
                    "guide, camera, audio, bones. A folder gathers layers; a " +
                    "mask shows other layers only inside its shape.",
                "• Меню «Другие слои» добавляет особые слои: папку, маску, " +
                    "направляющую, камеру, звук, кости. Папка собирает слои; " +
                    "маска показывает другие слои только внутри своей формы.",
            ),
            L(
                "• Layer depth gives parallax together with the camera: " +
                    "nearer layers move faster.",
                "• Глубина слоя вместе с камерой даёт параллакс: ближние " +
                    "слои движутся быстрее.",
            ),
            L(
                "• To change the timeline height drag the strip on its " +
                    "edge; a double tap folds it to one row.",
                "• Чтобы изменить высоту шкалы, потяните за полоску на её " +
                    "краю; двойное нажатие сворачивает её в одну строку.",
            ),
            L("# Keys and animation", "# Ключи и анимация"),
            L(
                "A key is a frame where the drawing changes. Key copies the " +
                    "drawing, Blank starts empty, Frame extends the previous " +
                    "one. Between two keys you can turn on animation: of motion " +
                    "(moves, scales, rotates) or of shape (one shape morphs " +
                    "into another). Easing makes the start and the stop soft.",
                "Ключ это кадр, где рисунок меняется. «Ключ» копирует рисунок, " +
                    "«Пустой» начинает с чистого, «Кадр» продлевает прежний. " +
                    "Между двумя ключами можно включить анимацию: движения " +
                    "(двигает, масштабирует, вращает) или формы (одна фигура " +
                    "превращается в другую). Сглаживание делает начало и " +
                    "остановку мягкими.",
            ),
            L("# Onion skin and playback", "# Луковая кожа и воспроизведение"),
            L(
                "Onion skin shows the neighbouring frames faintly so you can " +
                    "draw the next one. Play shows the animation.",
                "Луковая кожа бледно показывает соседние кадры, по ним " +
                    "удобно рисовать следующий. «Воспроизвести» показывает анимацию.",
            ),
            L(
                "# Copying frames between projects",
                "# Копирование кадров между проектами",
            ),
            L(
                "Select frames, Copy (or Cut), open another project and " +
                    "Paste. Pictures, sounds and nested symbols travel with " +
                    "the frames. If the target already has a different version " +
                    "of a symbol with the same name, you are asked whether to " +
                    "use the project's own or to make copies in a Library folder.",
                "Выделите кадры, нажмите «Копировать» (или «Вырезать»), " +
                    "откройте другой проект и нажмите «Вставить». Картинки, " +
                    "звуки и вложенные символы переезжают вместе с кадрами. " +
                    "Если в проекте уже есть другая версия символа с тем же " +
                    "именем, вас спросят: взять проектную или сделать копии " +
                    "в папке библиотеки.",
            ),
        ),

        // ─────────── Символы ───────────
        topic("symbols", Group.WORKSHOP,
            L("Symbols and the Library", "Символы и библиотека"),
            L(
                "A symbol is a drawing that is made once and placed many " +
                    "times. Copies may differ in size, rotation and color; " +
                    "editing the symbol changes all of them.",
                "Символ это рисунок, который делают один раз и ставят много " +
                    "раз. Копии могут отличаться размером, поворотом и цветом; " +
                    "правка символа меняет их все.",
            ),
            L(
                "• Select a drawing and tap To symbol. Graphic suits still " +
                    "parts and frame-by-frame animation, Movie clip plays its " +
                    "own timeline.",
                "• Выделите рисунок и нажмите «В символ». «Графика» " +
                    "подходит для неподвижных частей и покадровой анимации, " +
                    "«Клип» играет свою шкалу.",
            ),
            L(
                "• The Library tab keeps all symbols, pictures and sounds " +
                    "of the project. Tap to place, Edit symbol opens it for " +
                    "drawing, folders keep it tidy.",
                "• Вкладка «Библиотека» хранит все символы, картинки и звуки " +
                    "проекта. Нажатие ставит, «Править символ» открывает его " +
                    "для рисования, папки наводят порядок.",
            ),
            L(
                "• Copy symbol makes a separate symbol for the selected " +
                    "copy. Use it when one copy must look different, for " +
                    "example to draw damage during a motion animation. The " +
                    "other copies keep the original.",
                "• «Копия символа» делает отдельный символ для выбранной копии. " +
                    "Пользуйтесь, когда одна копия должна выглядеть иначе, " +
                    "например чтобы нарисовать повреждение при анимации " +
                    "движения. Остальные копии остаются с оригиналом.",
            ),
            L(
                "• The small Save as a sprite button on a library row sends " +
                    "the symbol with everything inside to your sprites.",
                "• Маленькая кнопка «Сохранить как спрайт» в строке библиотеки " +
                    "отправляет символ со всем содержимым в ваши спрайты.",
            ),
        ),

        // ─────────── Спрайты ───────────
        topic("sprites", Group.WORKSHOP,
            L("Sprites", "Спрайты"),
            L(
                "A sprite is a ready piece of animation: a character, an " +
                    "object, an effect. You save it once and place it into " +
                    "any project with one tap. It saves the work: no need to " +
                    "redraw the same thing again.",
                "Спрайт это готовый кусочек анимации: персонаж, предмет, " +
                    "эффект. Его сохраняют один раз и ставят в любой проект " +
                    "одним нажатием. Это экономит работу: одно и то же не " +
                    "нужно рисовать заново.",
            ),
            L("# Create", "# Создание"),
            L(
                "• From a layer or a folder: select it on the timeline " +
                    "(several layers can be selected), open the Other layers " +
                    "menu and tap Create a sprite. A folder gives all its " +
                    "layers, the folder itself does not go in. Masks take the " +
                    "layers they cut.",
                "• Из слоя или папки: выделите её на шкале (можно выделить " +
                    "несколько слоёв), откройте меню «Другие слои» и нажмите " +
                    "«Создать спрайт из слоя или папки». Папка даёт все свои " +
                    "слои, сама папка не попадает. Маски берут слои, которые они вырезают.",
            ),
            L(
                "• From a symbol: the Save as a sprite button on its Library row.",
                "• Из символа: кнопка «Сохранить как спрайт» в его строке библиотеки.",
            ),
            L(
                "• Only the current frame makes a still picture instead of " +
                    "an animation. The sprite icon is always one baked frame, " +
                    "never a moving one, so lists stay light.",
                "• «Только текущий кадр» делает неподвижную картинку вместо " +
                    "анимации. Значок спрайта всегда один запечённый кадр, а не " +
                    "движущийся, поэтому списки остаются лёгкими.",
            ),
            L("The project does not change.", "Проект при этом не меняется."),
            L("# Where they live", "# Где они лежат"),
            L(
                "The Sprites tab of the side panels (next to Library; if you " +
                    "do not see it, open the workspace settings at the end of " +
                    "the panel tabs). Two views: All sprites and Packs. " +
                    "Sorting: newest first or by name.",
                "Вкладка «Спрайты» боковых панелей (рядом с «Библиотекой»; " +
                    "если её не видно, откройте настройку рабочей области в " +
                    "конце вкладок панелей). Два вида: «Все спрайты» и «Паки». " +
                    "Порядок: сначала новые или по имени.",
            ),
            L("# Place", "# Постановка"),
            L(
                "• Tap a sprite: its layers land in a new folder in the " +
                    "current scene, outside any symbol, so they are easy to edit.",
                "• Нажмите на спрайт: его слои лягут в новую папку в текущей " +
                    "сцене, вне символа, их легко править.",
            ),
            L(
                "• Hold a sprite for the menu: place as one symbol, share, " +
                    "rename, delete.",
                "• Удерживайте спрайт, чтобы открыть меню: поставить одним " +
                    "символом, поделиться, переименовать, удалить.",
            ),
            L(
                "• If the project already has a changed version of a symbol " +
                    "from the sprite, you are asked to use the project's or " +
                    "to make copies.",
                "• Если в проекте уже есть изменённая версия символа из " +
                    "спрайта, вас спросят: использовать проектную или сделать копии.",
            ),
            L("# Limits", "# Ограничения"),
            L(
                "Without Pro you can keep 5 sprites. With Pro there is no " +
                    "limit. Existing sprites are never deleted by the limit.",
                "Бесплатно можно хранить 5 спрайтов. В Pro предела нет. " +
                    "Уже сохранённые спрайты из-за предела никогда не удаляются.",
            ),
        ),

        // ─────────── Паки ───────────
        topic("packs", Group.WORKSHOP,
            L("Packs and sharing", "Паки и обмен"),
            L(
                "A pack is a named set of your sprites, particle effects and " +
                    "lights, with an author, a license and a cover picture. " +
                    "It is one file with the extension .stoonpack.",
                "Пак это набор ваших спрайтов, эффектов частиц и света с " +
                    "названием, автором, лицензией и обложкой. Это один файл " +
                    "с расширением .stoonpack.",
            ),
            L("# Make a pack", "# Создание пака"),
            L(
                "In the Sprites tab open Packs and tap New pack. Tick what " +
                    "to include, give a name, an author (remembered for next " +
                    "time), a license and a description. Tap Choose a cover " +
                    "to take a picture from the gallery: it is cut to a square. " +
                    "Without a cover, a mosaic of the item icons is shown. " +
                    "Effects and lights in a pack need Pro; sprites do not.",
                "Во вкладке «Спрайты» откройте «Паки» и нажмите «Новый пак». " +
                    "Отметьте, что включить, задайте название, автора (запоминается), " +
                    "лицензию и описание. «Выбрать обложку» берёт картинку из галереи " +
                    "и обрезает её до квадрата. Без обложки показывается мозаика из " +
                    "значков. Эффекты и свет в паке требуют Pro, спрайты нет.",
            ),
            L("# Work with a pack", "# Работа с паком"),
            L(
                "Tap a pack to open it. Inside: place a sprite by a tap, " +
                    "Share (sends the file), Cover (change or remove), Edit " +
                    "(name, author, license, description), Add all to mine " +
                    "(puts the sprites, effects and lights into your " +
                    "collections), Delete (your sprites stay).",
                "Нажмите на пак, чтобы открыть его. Внутри: поставить спрайт " +
                    "нажатием, «Поделиться» (отправляет файл), «Обложка» (сменить " +
                    "или убрать), «Изменить» (название, автор, лицензия, описание), " +
                    "«Добавить всё к себе» (кладёт спрайты, эффекты и свет в ваши " +
                    "коллекции), «Удалить» (ваши спрайты остаются).",
            ),
            L("# Receive a pack", "# Получение пака"),
            L(
                "Open a .stoonpack file with the Open section (or from a " +
                    "file manager). A window shows the cover, the author, the " +
                    "license and the contents. Add puts sprites into My " +
                    "sprites (up to the limit without Pro), lights and effects " +
                    "into your collections (Pro). Keep as a pack saves the " +
                    "whole pack in your Packs (Pro).",
                "Откройте файл .stoonpack через раздел «Открыть» (или из " +
                    "файлового менеджера). Окно покажет обложку, автора, " +
                    "лицензию и содержимое. «Добавить» кладёт спрайты в «Мои " +
                    "спрайты» (без Pro до предела), свет и эффекты в ваши " +
                    "коллекции (Pro). «Сохранить как пак» сохраняет пак целиком " +
                    "в ваши «Паки» (Pro).",
            ),
            L("# License", "# Лицензия"),
            L(
                "The license tells the person who opens the pack how the " +
                    "content may be used (anywhere, with credit, non-commercial " +
                    "and so on). The program does not enforce it: it is a " +
                    "clear note from the author. Share only what you drew " +
                    "yourself or may share.",
                "Лицензия сообщает тому, кто открыл пак, как можно " +
                    "использовать содержимое (везде, с указанием автора, " +
                    "некоммерчески и так далее). Программа её не проверяет: " +
                    "это понятная пометка автора. Делитесь только тем, что " +
                    "нарисовали сами или что можно распространять.",
            ),
            L(
                "There is no community page in the program or on the website: " +
                    "packs are exchanged as files, any way you like.",
                "Страницы сообщества нет ни в программе, ни на сайте: паками " +
                    "обмениваются как файлами, любым удобным способом.",
            ),
        ),

        // ─────────── Кости, камера, частицы, свет ───────────
        topic("rigs", Group.WORKSHOP,
            L("Bones, camera, particles and light", "Кости, камера, частицы и свет"),
            L("# Bones and pins", "# Кости и булавки"),
            L(
                "Bone joins symbols into a rig: drag from one part to the " +
                    "next, then bend joints and store poses on keys. Pin bends " +
                    "a drawing at a point.",
                "«Кость» соединяет символы в риг: протяните от одной части " +
                    "к следующей, потом гните суставы и сохраняйте позы на " +
                    "ключах. «Булавка» гнёт рисунок в точке.",
            ),
            L("# Camera", "# Камера"),
            L(
                "Add a camera layer from the Other layers menu. The camera " +
                    "frame is drawn over the stage; the Camera tool moves, " +
                    "zooms and rotates it. View through camera shows the " +
                    "result. On a key you can add blur and vignette.",
                "Слой камеры добавляется в меню «Другие слои». Рамка камеры " +
                    "видна поверх сцены, инструмент «Камера» двигает, приближает " +
                    "и поворачивает её. «Вид через камеру» показывает результат. " +
                    "На ключе можно добавить размытие и виньетку.",
            ),
            L("# Particles", "# Частицы"),
            L(
                "Particles place fire, smoke, sparks, snow and your own " +
                    "effects. The builder makes new ones; you can keep your " +
                    "own in My particles (Pro). A selection can be turned into " +
                    "a particle with To particle.",
                "«Частицы» ставят огонь, дым, искры, снег и ваши эффекты. " +
                    "Конструктор делает новые; свои можно хранить в «Мои " +
                    "частицы» (Pro). Выделение можно превратить в частицу " +
                    "кнопкой «В частицу».",
            ),
            L("# Light", "# Свет"),
            L(
                "Light places a lamp, the sun or a spot. For free you get " +
                    "presets, position, direction and targets; Pro opens " +
                    "color, brightness, radius, softness, cone and shade. Your " +
                    "light settings are kept in My lights (Pro).",
                "«Свет» ставит лампу, солнце или прожектор. Бесплатно " +
                    "доступны заготовки, положение, направление и цели; Pro " +
                    "открывает цвет, яркость, радиус, мягкость, конус и тень. " +
                    "Свои настройки света хранятся в «Моих источниках» (Pro).",
            ),
        ),

        // ─────────── Экспорт ───────────
        topic("export", Group.WORKSHOP,
            L("Export and saving", "Экспорт и сохранение"),
            L(
                "The project saves itself. Export in the top bar makes a " +
                    "file to show to the world.",
                "Проект сохраняется сам. «Экспорт» в верхней полосе делает " +
                    "файл, который можно показать людям.",
            ),
            L(
                "• Formats: video, GIF, PNG frames and the project file. " +
                    "The size, the frame rate and the quality are in the " +
                    "export window; their defaults are in Settings.",
                "• Форматы: видео, GIF, кадры PNG и файл проекта. Размер, " +
                    "частота кадров и качество выбираются в окне экспорта; " +
                    "значения по умолчанию лежат в настройках.",
            ),
            L(
                "• Export runs in the background, so you can keep working. " +
                    "When it is ready, choose where to put the file or share it.",
                "• Экспорт идёт в фоне, поэтому можно продолжать работать. " +
                    "Когда файл готов, выберите, куда его положить, или поделитесь.",
            ),
            L(
                "• Without Pro the export goes up to 2K (1440p) at 30 " +
                    "frames per second. Pro opens 4K, larger sizes and 60 " +
                    "frames per second.",
                "• Без Pro экспорт идёт до 2K (1440p) и 30 кадров в секунду. " +
                    "Pro открывает 4K, большие размеры и 60 кадров в секунду.",
            ),
            L(
                "• Exporting a project for other programs is available in " +
                    "Pro through the separate SymoBridge module. It is " +
                    "experimental: it transfers drawings best.",
                "• Выгрузка проекта для других программ доступна в Pro через " +
                    "отдельный модуль SymoBridge. Она экспериментальная: лучше " +
                    "всего переносятся рисунки.",
            ),
        ),

        // ─────────── Что бесплатно, что в Pro ───────────
        topic("pro", Group.WORKSHOP,
            L("What is free and what is Pro", "Что бесплатно, а что в Pro"),
            L(
                "Everything you need to draw and animate is free. Pro is " +
                    "for heavy work and extra comfort.",
                "Всё нужное, чтобы рисовать и анимировать, бесплатно. " +
                    "Pro нужен для тяжёлой работы и дополнительного удобства.",
            ),
            L(
                "• Free: all drawing tools, layers, keys, symbols, bones, " +
                    "camera, basic light and particles, up to 5 sprites, " +
                    "up to 3 own brushes, depth on two layers, packs of your " +
                    "sprites, export up to 2K at 30 frames per second.",
                "• Бесплатно: все инструменты рисования, слои, ключи, " +
                    "символы, кости, камера, базовые свет и частицы, до 5 " +
                    "спрайтов, до 3 своих кистей, глубина на двух слоях, " +
                    "паки из своих спрайтов, экспорт до 2K и 30 кадров в секунду.",
            ),
            L(
                "• Pro: unlimited sprites and brushes, depth on any layer, " +
                    "full light settings, own particles and lights in your " +
                    "collections, effects and lights in packs, keeping " +
                    "received packs, export above 2K and at 60 frames per " +
                    "second, export for other programs.",
                "• Pro: спрайты и кисти без предела, глубина на любом слое, " +
                    "полные настройки света, свои частицы и источники света " +
                    "в коллекциях, эффекты и свет в паках, сохранение полученных " +
                    "паков, экспорт выше 2K и в 60 кадров в секунду, выгрузка " +
                    "для других программ.",
            ),
            L(
                "Your projects and sprites always stay yours, with or " +
                    "without the license.",
                "Ваши проекты и спрайты всегда остаются вашими, с лицензией " +
                    "или без.",
            ),
        ),

        // ─────────── Проблемы ───────────
        topic("faq", Group.WORKSHOP,
            L("If something goes wrong", "Если что-то пошло не так"),
            L(
                "• The scene is slow: turn on Lightening while working in " +
                    "Settings, hide heavy layers, lower the size of big pictures.",
                "• Сцена тормозит: включите «Облегчение при работе» в " +
                    "настройках, спрячьте тяжёлые слои, уменьшите большие картинки.",
            ),
            L(
                "• I cannot find the Sprites or Library tab: open the " +
                    "workspace settings at the end of the panel tabs and show " +
                    "the panel, or choose the layout All panels.",
                "• Не видно вкладки «Спрайты» или «Библиотека»: откройте " +
                    "настройку рабочей области в конце вкладок панелей и " +
                    "покажите панель или выберите раскладку «Все панели».",
            ),
            L(
                "• A pack does not open: it may be made by a newer version " +
                    "of the program. Update the program and try again.",
                "• Пак не открывается: возможно, он сделан более новой " +
                    "версией программы. Обновите программу и попробуйте снова.",
            ),
            L(
                "• A sprite did not fit into the free limit: remove an old " +
                    "one or get Pro. Nothing is deleted by itself.",
                "• Спрайт не поместился в бесплатный предел: удалите старый " +
                    "или оформите Pro. Само ничего не удаляется.",
            ),
            L(
                "• The project looks different after export: check the " +
                    "export size and the camera view; effects show in the " +
                    "view through the camera.",
                "• После экспорта проект выглядит иначе: проверьте размер " +
                    "экспорта и вид через камеру; эффекты видны в виде " +
                    "через камеру.",
            ),
            L(
                "• The app asks to sign in again: open Account, sign out " +
                    "and sign in. Projects are not touched.",
                "• Приложение просит войти снова: откройте «Аккаунт», " +
                    "выйдите и войдите. Проекты не затрагиваются.",
            ),
        ),
    )
}
