/*
 * Copies a stroke, taking style, dash and gap from line-style settings.
 */
@file:JvmName("EditorKt")

package app.dalririx.core.editor

import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.StrokePath

fun StrokePath.styled(ls: LineStyleSettings): StrokePath = copy(style = ls.style, dash = ls.dash, gap = ls.gap)
