/*
 * Edits a layer's keyframe list without mutating it: every operation takes a Layer and returns a
 * copy whose keyframes were mapped, filtered, split or shifted. Keyframes are spans with a start
 * and an exclusive end. Most operations use keyframeAt to find the span covering a frame, and
 * insertKeyframe to split a span so a clean boundary exists before content is shifted or replaced.
 * Composite edits such as createTween, pasteFrames, overwriteFrames and blankRange chain these
 * steps, threading the rebuilt layer through a local variable and re-sorting by start wherever
 * spans are appended. Keyframes are matched by identity (===) within one pass, so each step
 * re-reads spans from the current layer.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Ease
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LoopMode
import app.dalririx.core.model.SoundClip
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import kotlin.math.max
import kotlin.math.min

/**
 * Pure keyframe-timeline operations on a [Layer].
 */
object TimelineOps {

    /** The keyframe whose span covers [frame], or null. */
    fun keyframeAt(layer: Layer, frame: Int): Keyframe? =
        layer.keyframes.firstOrNull { it.contains(frame) }

    /** The keyframe that follows [kf] on the timeline, or null. */
    fun nextKeyframe(layer: Layer, kf: Keyframe): Keyframe? =
        layer.keyframes.firstOrNull { it.start == kf.end }

    /**
     * Used after spans are appended at the end of the list, so the result reads in timeline order;
     * sortedBy is stable, so spans with equal starts keep their prior relative order.
     */
    private fun sorted(list: List<Keyframe>) = list.sortedBy { it.start }

    /**
     * Insert a keyframe at [frame].
     * - A keyframe already starting at [frame] is kept, or emptied and untweened
     *   if [blank].
     * - A frame no keyframe covers resizes the keyframe before it to end at [frame]
     *   and opens a 1-frame keyframe there.
     * - Otherwise the covering keyframe is split at [frame].
     * Unless [blank], the new keyframe continues the preceding content.
     */
    fun insertKeyframe(layer: Layer, frame: Int, blank: Boolean): Layer {
        // Lookup is by coverage, not by start, which gives three cases: a header exactly at frame,
        // no covering span, or frame strictly inside a span.
        val existing = keyframeAt(layer, frame)
        if (existing != null && existing.start == frame) {
            // already a keyframe header here: ensure blank if requested
            return if (blank) {
                layer.copy(keyframes = layer.keyframes.map {
                    // Identity comparison replaces only this exact object, even if another
                    // keyframe compares equal to it.
                    if (it === existing) it.copy(elements = emptyList(), tween = null) else it
                })
            } else layer
        }
        if (existing == null) {
            // frame lies in a hold / gap: extend the key before frame to frame, open new here.
            val last = layer.keyframes.filter { it.start < frame }.maxByOrNull { it.start }
            if (last == null) {
                // empty timeline, or frame before the first key: start a keyframe at frame.
                return layer.copy(keyframes = sorted(layer.keyframes + Keyframe(start = frame, duration = 1)))
            }
            // Example: a last span starting at 4 and frame 9 gives a shortened duration of 5
            // (frames 4 to 8), and the new 1-frame span opens at 9.
            val shortened = last.copy(duration = frame - last.start)
            val added = Keyframe(
                start = frame, duration = 1,
                elements = if (blank) emptyList() else continueSymbols(
                    last.elements,
                    frame - last.start,
                ),
                camera = if (blank) null else last.camera,
            )
            return layer.copy(
                keyframes = sorted(layer.keyframes.map { if (it === last) shortened else it } + added)
            )
        }
        // existing covers frame: split it at frame.
        val before = existing.copy(duration = frame - existing.start)
        val after = Keyframe(
            start = frame,
            duration = existing.end - frame,
            elements = if (blank) emptyList() else continueSymbols(
                existing.elements,
                frame - existing.start,
            ),
            tween = if (blank) null else existing.tween,
            camera = if (blank) null else existing.camera,
            sound = if (blank) null else (existing.sound?.let { it.copy(skipFrames = it.skipFrames + (frame - existing.start)) }),
        )
        // The covering span is removed by identity and both halves are appended; sorting puts them
        // back in place.
        return layer.copy(
            keyframes = sorted(layer.keyframes.filter { it !== existing } + before + after)
        )
    }

    /**
     * Translate clip-relative loop playheads ([LoopSettings.firstFrame]) for a keyframe that now
     * starts [offset] frames later, so forward animation continues from the content it
     * had already reached (a SINGLE-mode loop stays put).
     */
    fun continueSymbols(els: List<Element>, offset: Int): List<Element> {
        // A zero offset returns the same list instance.
        if (offset == 0) return els
        return els.map { e ->
            if (e !is InstanceElement) return@map e
            // Example: offset 5 moves a forward-mode playhead from 2 to 7 and a reverse-mode one
            // from 8 to 3; no wrapping or clamping is applied here.
            when (e.loop.mode) {
                LoopMode.SINGLE -> e
                // Reverse modes play backward from firstFrame, so later content = LOWER frame.
                LoopMode.REVERSE_ONCE, LoopMode.REVERSE_LOOP ->
                    e.copy(loop = e.loop.copy(firstFrame = e.loop.firstFrame - offset))
                else -> e.copy(loop = e.loop.copy(firstFrame = e.loop.firstFrame + offset))
            }
        }
    }

    /** Insert [count] frames at [frame] by lengthening the covering keyframe and
     *  pushing later keyframes right; a frame no keyframe covers extends the
     *  timeline to it. */
    fun insertFrames(layer: Layer, frame: Int, count: Int = 1): Layer {
        // A frame no span covers goes to extendTo, which ignores count and only stretches the
        // timeline so it reaches frame.
        val covering = keyframeAt(layer, frame) ?: return extendTo(layer, frame)
        return layer.copy(keyframes = layer.keyframes.map {
            when {
                // Example: a covering span 4 to 7 with count 2 becomes 4 to 9, and a span that
                // started at 8 moves to 10.
                it === covering -> it.copy(duration = it.duration + count)
                // Comparing against covering.start rather than frame shifts every later span,
                // while earlier spans stay in place.
                it.start > covering.start -> it.copy(start = it.start + count)
                else -> it
            }
        })
    }

    /** Remove the frames [from, toExclusive) - pull later content left and
     *  shorten; a keyframe covering the span is trimmed. */
    fun removeFrames(layer: Layer, from: Int, toExclusive: Int): Layer {
        // Number of frames removed; an empty or inverted range returns the layer unchanged.
        val shift = toExclusive - from
        if (shift <= 0) return layer
        val out = mutableListOf<Keyframe>()
        for (kf in layer.keyframes) {
            val s = kf.start
            val e = kf.end
            when {
                e <= from -> out += kf                                 // before: keep
                s >= toExclusive -> out += kf.copy(start = s - shift)  // after: shift
                else -> {
                    // overlaps: trim the removed portion
                    val newStart = if (s < from) s else from
                    // Example: span 2 to 9 (duration 8) with range [5, 7) loses 2 frames and
                    // becomes 2 to 7; a span 5 to 6 lying wholly inside the range reaches length 0
                    // and is dropped.
                    val removedLen = (min(e, toExclusive) - max(s, from))
                    val newLen = kf.duration - removedLen
                    if (newLen > 0) out += kf.copy(start = newStart, duration = newLen)
                }
            }
        }
        return layer.copy(keyframes = sorted(out))
    }

    /** Delete only the keyframe that starts exactly at [frame]: its content
     *  disappears and the preceding span takes over its frames. */
    fun clearKeyframe(layer: Layer, frame: Int): Layer {
        val kf = keyframeAt(layer, frame) ?: return layer
        // Only a header can be cleared; a frame inside a span leaves the layer as is.
        if (kf.start != frame) return layer
        // The predecessor must end exactly at the header's start, so a first keyframe, or one
        // after a gap, is not cleared.
        val prev = layer.keyframes.firstOrNull { it.end == kf.start } ?: return layer
        return layer.copy(keyframes =
            layer.keyframes.filter { it !== kf }.map {
                // Example: prev 0 to 4 (duration 5) absorbing kf 5 to 7 (duration 3) becomes
                // duration 8, so no frames are lost.
                if (it === prev) it.copy(duration = it.duration + kf.duration) else it
            }
        )
    }

    /** Make every keyframe overlapping [from, toInclusive] tween toward the next
     *  content with [type]/[ease]. */
    fun createTween(
        layer: Layer, from: Int, toInclusive: Int,
        type: TweenType, ease: Ease = Ease.LINEAR,
    ): Layer {
        // Collect start frames first; the layer is rebuilt as we go.
        val frames = layer.keyframes
            .filter { it.end - 1 >= from && it.start <= toInclusive }
            .map { it.start }
        // Spans are looked up by start on each pass because insertKeyframe returns new objects, so
        // references taken from the original layer would no longer match.
        var L = layer
        for (f in frames) {
            // Each collected start still exists here, because the only split made below is at a
            // span's last frame, which never moves its start.
            val kf = L.keyframes.first { it.start == f }
            // A span with no following keyframe gets one on its last frame as the
            // tween target. Existing span only - creation never extends the
            // timeline into blank space.
            if (nextKeyframe(L, kf) == null && kf.duration > 1)
                // Example: a final span 3 to 8 is split so a 1-frame keyframe with continued
                // content sits at 8, leaving 3 to 7 to tween into it.
                L = insertKeyframe(L, kf.end - 1, blank = false)
            L = L.copy(keyframes = L.keyframes.map {
                if (it.start != f) it else it.copy(tween = Tween(type, ease))
            })
        }
        return L
    }

    /** Insert a keyframe that inherits the tween of the keyframe before it, unless
     *  it already has one. Blank keyframes never tween. */
    fun insertKeyframeContinuing(layer: Layer, frame: Int, blank: Boolean): Layer {
        // insertKeyframe returns the layer unchanged when a header already sits at frame; that
        // header's own tween is then respected by the check below.
        val after = insertKeyframe(layer, frame, blank)
        if (blank) return after
        val inserted = after.keyframes.firstOrNull { it.start == frame } ?: return after
        if (inserted.tween != null) return after
        // A split already copies the covering span's tween, so inheriting matters mainly when the
        // new keyframe was opened past the last span; with no earlier tween the layer is returned
        // as is.
        val inherited = after.keyframes.filter { it.start < frame }
            .maxByOrNull { it.start }?.tween ?: return after
        return after.copy(keyframes = after.keyframes.map {
            if (it === inserted) it.copy(tween = inherited) else it
        })
    }

    /** Clear the tween of keyframes overlapping [from, toInclusive]. */
    fun removeTween(layer: Layer, from: Int, toInclusive: Int): Layer =
        layer.copy(keyframes = layer.keyframes.map {
            // Overlap uses each span's last frame: with from 4, a span 2 to 4 is cleared, but a
            // span 2 to 3 is not.
            if (it.end - 1 >= from && it.start <= toInclusive) it.copy(tween = null) else it
        })

    /** Replace one tween segment by its start frame. */
    fun setTween(layer: Layer, keyStart: Int, tween: Tween?): Layer =
        layer.copy(keyframes = layer.keyframes.map {
            // Passing null clears the tween; no span starting at keyStart means nothing changes.
            if (it.start != keyStart) it else it.copy(tween = tween)
        })

    /**
     * Replace the elements of the keyframe covering [frame]. A frame no keyframe
     * covers first gets a blank keyframe.
     */
    fun editElements(
        layer: Layer, frame: Int, f: (List<Element>) -> List<Element>,
    ): Layer {
        // The recursion runs at most once, because the blank insert always opens a span at frame,
        // which the second call then edits.
        val kf = keyframeAt(layer, frame)
            ?: return editElements(insertKeyframe(layer, frame, blank = true), frame, f)
        return layer.copy(keyframes = layer.keyframes.map { k ->
            if (k === kf) k.copy(elements = f(k.elements)) else k
        })
    }

    // ---- Range / clip editing ----

    /** Frames [from, toExclusive) as a clip rebased to 0 (only spans that overlap). */
    fun copyRange(layer: Layer, from: Int, toExclusive: Int): List<Keyframe> =
        layer.keyframes.mapNotNull { kf ->
            val s = max(kf.start, from)
            val e = min(kf.end, toExclusive)
            // Spans outside the window are skipped, so the clip can begin after 0 and contain
            // gaps.
            if (e <= s) null
            else {
                // A span running past the clip end loses its tween.
                val crossing = kf.end > toExclusive
                // Example: copying [0, 6) from a tweened span 4 to 9 keeps 4 to 5 but drops its
                // tween, since its target lies outside the clip.
                val segTween = if (crossing) null else kf.tween
                // A span entering mid-way advances any playing clip by the same distance.
                val segSound = kf.sound?.let {
                    // Example: a span 4 to 9 with sound, copied from 6, gives a clip span with
                    // skipFrames raised by 2.
                    if (s > kf.start) it.copy(skipFrames = it.skipFrames + (s - kf.start)) else it
                }
                kf.copy(start = s - from, duration = e - s, tween = segTween,
                    sound = segSound)
            }
        }

    /** A clip cut to exactly [length] frame(s): gaps before, between and after its
     *  spans become default keyframes, and a span running past [length] is cut
     *  short and loses its tween. */
    fun fillClip(clip: List<Keyframe>, length: Int): List<Keyframe> {
        val out = mutableListOf<Keyframe>()
        var cursor = 0
        for (kf in clip.sortedBy { it.start }) {
            // The loop runs in start order, so once one span starts at or past length, every later
            // span does too.
            if (kf.start >= length) break
            // Example: clip spans at 2 (duration 3) and 7 (duration 5) with length 10 yield
            // default 0 to 1, span 2 to 4, default 5 to 6, and span 7 to 9 cut to duration 3
            // without its tween.
            if (kf.start > cursor) out += Keyframe(cursor, kf.start - cursor)
            val k = if (kf.end > length) kf.copy(duration = length - kf.start, tween = null) else kf
            out += k
            cursor = k.end
        }
        // Pads the tail; an empty clip becomes a single default span of the full length.
        if (cursor < length) out += Keyframe(cursor, length - cursor)
        return out
    }

    /** Pastes [clip], cut to [length] frames, at [at], pushing later content right
     *  (Insert paste). */
    fun pasteFrames(layer: Layer, at: Int, clip: List<Keyframe>, length: Int): Layer {
        // A zero or negative length returns the layer unchanged.
        if (length <= 0) return layer
        val filled = fillClip(clip, length)
        // Ensure the timeline reaches `at` so insertKeyframe knows what's there.
        var L = if (layer.keyframes.isEmpty()) layer else extendTo(layer, max(0, at - 1))
        // Split the span covering `at` so the opened gap has a clean boundary.
        val covering = keyframeAt(L, at)
        if (covering != null && covering.start < at) L = insertKeyframe(L, at, blank = false)
        // Shift everything starting >= at right by length.
        val shifted = L.keyframes.map {
            if (it.start >= at) it.copy(start = it.start + length) else it
        }
        // An empty layer was not stretched, so a default span fills frames 0 to at - 1; the check
        // reads the original layer, not L.
        val gap = if (layer.keyframes.isEmpty() && at > 0)
            listOf(Keyframe(start = 0, duration = at)) else emptyList()
        // Example: at 5 with length 3 places the filled clip on 5 to 7, while content that started
        // at 5 now starts at 8.
        val pasted = filled.map { it.copy(start = it.start + at) }
        return L.copy(keyframes = sorted(gap + shifted + pasted))
    }

    /** Paste Overwrite: the clip REPLACES the frames [at, at+length) in place
     *  (nothing after the span moves). */
    fun overwriteFrames(layer: Layer, at: Int, clip: List<Keyframe>, length: Int): Layer {
        // The old end of the content, or 0 for an empty layer.
        val total = layer.keyframes.maxOfOrNull { it.end } ?: 0
        // Clear the destination span (later content pulls left), insert frame-shifted,
        // then trim so the timeline ends at the larger of `total` and the span's end.
        val opened = pasteFrames(removeFrames(layer, at, at + length), at, clip, length)
        // Example: total 20, at 5, length 3: removal ends the timeline at 17, the paste brings it
        // back to 20, and trimming changes nothing; a paste past the end instead lets the timeline
        // grow to at + length.
        return trimTo(opened, max(total, at + length))
    }

    /**
     * Spans starting at or past end are dropped, and a span straddling end is cut to finish there.
     */
    private fun trimTo(layer: Layer, end: Int): Layer {
        val trimmed = layer.keyframes.mapNotNull { kf ->
            if (kf.start >= end) null
            else if (kf.end > end) kf.copy(duration = end - kf.start) else kf
        }
        return layer.copy(keyframes = trimmed)
    }

    /** Blank frames [from, toExclusive) WITHOUT moving anything
     *  (Clear; no-op beyond the content's extent). */
    fun blankRange(layer: Layer, from: Int, toExclusive: Int): Layer {
        // An empty layer is returned unchanged.
        val end = layer.keyframes.maxOfOrNull { it.end } ?: return layer
        if (from >= end || toExclusive <= from) return layer
        // The region is clamped to the content; e.g. end 12 and range [8, 20) blank only 8 to 11.
        val a = min(toExclusive, end)
        // Split at `a` and at `from` so nothing outside the region changes, then
        // replace every keyframe starting in [from, a) with one blank keyframe.
        var L = layer
        val atA = keyframeAt(L, a)
        // The split at a comes first; the later split at from does not move that boundary.
        if (atA != null && atA.start < a) L = insertKeyframe(L, a, blank = false)
        val atF = keyframeAt(L, from)
        if (atF != null && atF.start < from) L = insertKeyframe(L, from, blank = false)
        // After both splits, every span starting in [from, a) lies wholly inside the region, so
        // dropping them removes exactly its frames.
        val mapped = L.keyframes.filterNot { it.start >= from && it.start < a }.map {
            // The span ENDING at `from` would tween into the now-empty region:
            // strip its tween.
            if (it.end == from && it.tween != null) it.copy(tween = null) else it
        }
        // One default keyframe of length a - from takes the place of the removed spans.
        return L.copy(keyframes = sorted(mapped + Keyframe(from, a - from)))
    }

    /** Reverse the keyframes starting in [from, toExclusive) in place; frames
     *  outside the range are untouched. [mirror] maps a tween to its reversed form. */
    fun reverseRange(
        layer: Layer, from: Int, toExclusive: Int, mirror: (app.dalririx.core.model.Tween) -> app.dalririx.core.model.Tween,
    ): Layer {
        // Only spans starting inside the range take part; a span starting before from keeps its
        // place.
        val span = layer.keyframes.filter { it.start >= from && it.start < toExclusive }
            .sortedBy { it.start }
        // With fewer than two spans there is nothing to reorder.
        if (span.size < 2) return layer
        val other = layer.keyframes.filterNot { it.start >= from && it.start < toExclusive }
        // Frame f maps to refl - f; e.g. range [10, 20) maps 10 to 19 and 19 to 10.
        val refl = from + toExclusive - 1   // mirror within [from, toExclusive)
        // A final 1-frame span is treated as a tween target: starts are mirrored directly, and
        // each span takes the mirrored tween that led into it.
        val out = if (span.last().duration == 1) {
            // Mirror each start and give it the previous keyframe's mirrored tween,
            // then recompute durations from the sorted starts (the last one runs
            // to the range end).
            val mapped = span.mapIndexed { i, kf ->
                kf.copy(start = refl - kf.start, tween = span.getOrNull(i - 1)?.tween?.let(mirror))
            }.sortedBy { it.start }
            // Example: starts 10 (duration 5), 15 (duration 4) and 19 (duration 1) in [10, 20)
            // mirror to 19, 14 and 10; re-sorted, their durations become 4, 5 and 1.
            mapped.mapIndexed { i, kf ->
                kf.copy(duration = (mapped.getOrNull(i + 1)?.start ?: toExclusive) - kf.start)
            }
        } else span.mapIndexed { i, kf ->
            val next = span.getOrNull(i + 1)
            // Otherwise the mirrored start is from + toExclusive - end, so each length is kept;
            // e.g. in [0, 10) a span 2 to 4 moves to 5 to 7, and a tweened span takes the
            // following span's content so it now starts from what it used to reach.
            if (kf.tween == null || next == null) kf.copy(start = from + toExclusive - kf.end, tween = null)
            else kf.copy(start = toExclusive - kf.end + from,
                elements = next.elements, tween = mirror(kf.tween), camera = next.camera ?: kf.camera)
        }
        return layer.copy(keyframes = sorted(other + out))
    }

    /** Clear the keyframes whose start lies in [from, toInclusive]. */
    fun clearKeyframes(layer: Layer, from: Int, toInclusive: Int): Layer {
        var L = layer
        val targets = layer.keyframes.map { it.start }.filter { it in from..toInclusive }
        // Each call looks up spans on the current layer; starts with no span ending right before
        // them stay in place.
        for (f in targets.sortedDescending()) L = clearKeyframe(L, f)
        return L
    }

    /**
     * Paste a clip (keyframes rebased to start at 0) at [at].
     * - extends the timeline to reach [at] and splits the span covering [at].
     * - shifts everything at >= [at] right by clip length, then inserts the clip.
     */
    fun pasteFrames(layer: Layer, at: Int, clip: List<Keyframe>): Layer {
        if (clip.isEmpty()) return layer
        // The shift is the clip's furthest end, so a leading offset or gaps in the clip stay as
        // frames with no keyframe.
        val clipEnd = clip.maxOf { it.end }
        // Ensure timeline is long enough to insert at, then split covering span at `at`; an empty
        // layer pasted at 0 needs no filler span.
        var L = if (layer.keyframes.isEmpty() && at == 0) layer else extendTo(layer, max(0, at - 1))
        val covering = keyframeAt(L, at)
        if (covering != null && covering.start < at) L = insertKeyframe(L, at, blank = false)
        // Shift everything starting >= at right by clipEnd.
        val shifted = L.keyframes.map { if (it.start >= at) it.copy(start = it.start + clipEnd) else it }
        // Clip starts are rebased onto at; the shifted spans begin at or after at + clipEnd, so
        // the two do not overlap.
        val pasted = clip.map { it.copy(start = it.start + at) }
        return L.copy(keyframes = sorted(shifted + pasted))
    }

    /** Extend the timeline to cover frameEnd by lengthening the last keyframe (or starting one). */
    private fun extendTo(layer: Layer, frameEnd: Int): Layer {
        if (layer.keyframes.isEmpty())
            // An empty layer gets one span covering 0 through frameEnd, so its duration is
            // frameEnd + 1.
            return layer.copy(keyframes = listOf(Keyframe(start = 0, duration = frameEnd + 1)))
        val last = layer.keyframes.maxByOrNull { it.start }!!
        // A frame the last span already reaches needs no change.
        if (frameEnd < last.end) return layer
        return layer.copy(keyframes = layer.keyframes.map {
            // Example: a last span starting at 6 with frameEnd 10 gets duration 5, so its
            // exclusive end is 11.
            if (it === last) it.copy(duration = frameEnd - it.start + 1) else it
        })
    }
}
