/*
 * Evaluates layers frame by frame and checks tweens, eases, shape morphs and bone rigs. Most cases
 * use a two-key layer whose first key spans frames 0 to 9 with a tween and whose last key sits at
 * 10, so frame 5 is halfway. The rig cases call Rig directly on a parent and child instance joined
 * by one bone.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.PI

class EvalJobsTest {
    /**
     * One fill of an s-by-s square path at the origin, always with element id "a" so both keys
     * match.
     */
    private fun box(s: Double) = ShapeElement("a", fills = listOf(Fill("f", 0xFF000000.toInt(), PathData.rect(0.0, 0.0, s, s))))
    /**
     * The tween is on the first key; the second key at frame 10 is one frame long.
     */
    private fun layer(a: Element, b: Element, tween: Tween?) =
        Layer("l", "L", keyframes = listOf(Keyframe(0, 10, listOf(a), tween), Keyframe(10, 1, listOf(b))))
    /**
     * Uses single, so exactly one element must be live at frame f.
     */
    private fun at(l: Layer, f: Int) = FrameEvaluator.elementsAt(l, f).single().element

    @Test fun e1MotionTweenAndEases() {
        val a = box(10.0)
        // b ends moved 100 to the right and turned a quarter turn.
        val b = a.copy(transform = Affine.translate(100.0, 0.0) * Affine.rotate(PI / 2))
        // Halfway through the motion tween the rotation is half of PI/2.
        val mid = at(layer(a, b, Tween(TweenType.MOTION)), 5).transform
        val d = mid.decompose()
        assertEquals(PI / 4, d.rotation, 1e-9)
        // The pivot (the box centre) travels halfway: from (5,5) to (95,5).
        val p = mid.apply(Vec2(5.0, 5.0))
        assertEquals(50.0, p.x, 1e-9); assertEquals(5.0, p.y, 1e-9)
        // EASE_IN lags behind linear: halfway in time the box has moved 12.5 of its 100 units.
        val eased = at(layer(a, a.copy(transform = Affine.translate(100.0, 0.0)), Tween(TweenType.MOTION, Ease(EasePreset.EASE_IN))), 5)
        assertEquals(12.5, eased.transform.tx, 1e-9)
        // The in-out ease passes 0.5 at t 0.5.
        assertEquals(0.5, Easing.apply(Ease.IN_OUT, 0.5), 1e-12)
        // Without an end key the tween does not run and the timeline is told why.
        val open = Layer("l", "L", keyframes = listOf(Keyframe(0, 10, listOf(a), Tween(TweenType.MOTION))))
        assertEquals(FrameEvaluator.TweenState.NO_END_KEY, FrameEvaluator.tweenState(open, open.keyframes[0]))
        assertNotNull(FrameEvaluator.tweenProblem(open, open.keyframes[0]))
    }

    @Test fun e2ShapeMorph() {
        val small = box(10.0); val big = box(20.0)
        val l = layer(small, big, Tween(TweenType.SHAPE))
        assertEquals(FrameEvaluator.TweenState.OK, FrameEvaluator.tweenState(l, l.keyframes[0]))
        val b = (at(l, 5) as ShapeElement).fills.single().path.bounds()!!
        // Halfway between side 10 and side 20 the morph gives about 15 on each axis, within 0.5.
        assertEquals(15.0, b.right - b.left, 0.5); assertEquals(15.0, b.bottom - b.top, 0.5)
        // A shape and an instance cannot be morphed into each other.
        assertTrue(!Morph.morphable(listOf(small), listOf(InstanceElement("i", symbolId = "s"))))
    }

    @Test fun e3BoneRig() {
        val parent = InstanceElement("p", symbolId = "s")
        val child = InstanceElement("c", Affine.translate(10.0, 0.0), symbolId = "s")
        val bone = Bone("b", "p", "c", Vec2(10.0, 0.0), Vec2(10.0, 0.0), Affine.translate(10.0, 0.0))
        val els = listOf(parent, child)
        // A quarter turn about the joint swings the tip from (20,0) to (10,10).
        val posed = Rig.solve(listOf(bone), els, mapOf("b" to PI / 2))
        val tip = Rig.tipWorld(bone, posed)!!
        assertEquals(10.0, tip.x, 1e-9); assertEquals(10.0, tip.y, 1e-9)
        // Reading the angle back from the posed elements gives the quarter turn again.
        assertEquals(PI / 2, Rig.angles(listOf(bone), posed)["b"]!!, 1e-9)
        // IK swings the grabbed tip onto a reachable target.
        val reached = Rig.ik(listOf(bone), els, "c", Vec2(10.0, 0.0), Vec2(10.0, -10.0))
        assertTrue(Rig.tipWorld(bone, reached)!!.dist(Vec2(10.0, -10.0)) < 0.3)
        // A hinge range holds the angle.
        val limited = bone.copy(minAngle = -0.5, maxAngle = 0.5)
        // Turning the limited bone by 2.0 stops at its maxAngle of 0.5.
        assertEquals(0.5, Rig.angles(listOf(limited), Rig.rotateBone(listOf(limited), els, "b", 2.0))["b"]!!, 1e-9)
        // With the child missing from the elements there is no tip.
        assertNull(Rig.tipWorld(bone, listOf(parent)))
    }
}
