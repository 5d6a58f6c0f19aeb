/*
 * Poses a tree of bones, where each bone turns its child element about a joint point given in the
 * parent's frame. `angles` reads a pose back out of a snapshot, and `solve` writes one in by
 * recomposing the transforms parents-first. `rotateBone`, `ik` and `between` all go through that
 * pair: they change angles, then solve again, and never move bone-driven elements directly. `ik`
 * runs cyclic coordinate descent up the chain to the first pinned bone, and `between` blends two
 * snapshots.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Element
import app.dalririx.core.model.Vec2
import kotlin.math.PI
import kotlin.math.atan2

/**
 * The skeleton as evaluation. The rest pose is whatever the shapes are made of;
 * a pose only rotates the child of each bone about its joint, and the world transform composes down
 * the tree. A rotation keeps the joint fixed by conjugating about it.
 */
object Rig {
  /** the child's transform under [parent]: its rest transform turned by [angle] about the joint */
  fun childTransform(b: Bone, parent: Affine, angle: Double): Affine {
    val jointM = Affine.translate(b.joint.x, b.joint.y)
    // With angle 0 the joint factors cancel and the child is just parent times rest, so the joint
    // only matters once a rotation sits between them.
    return parent.times(jointM).times(Affine.rotate(angle)).times(jointM.inverse()).times(b.rest)
  }

  /** the angle the child is posed at given its current transform, read back the same way [childTransform]
   *  wrote it */
  fun angle(b: Bone, parent: Affine, child: Affine): Double {
    val jointM = Affine.translate(b.joint.x, b.joint.y)
    // Peels off each factor of `childTransform` in reverse, leaving only the rotation, whose
    // entries b and a give the angle in (-π, π].
    val about = jointM.inverse().times(parent.inverse()).times(child).times(b.rest.inverse()).times(jointM)
    return atan2(about.b, about.a)
  }

  /** elements that are not the child of any bone */
  fun roots(bones: List<Bone>, elements: List<Element>): List<Element> {
    val moved = bones.map { it.child }.toSet()
    return elements.filter { it.id !in moved }
  }

  /** parents before children, so one pass settles a change all the way down the tree */
  fun ordered(bones: List<Bone>): List<Bone> {
    val out = mutableListOf<Bone>()
    val seen = mutableSetOf<String>()
    val children = bones.map { it.child }.toSet()
    // The walk starts from bones whose parent is no bone's child and goes breadth-first.
    val queue = ArrayDeque(bones.filter { it.parent !in children })
    val rest = bones.toMutableList()
    while (queue.isNotEmpty()) {
      val b = queue.removeFirst()
      // A bone reached twice is emitted once.
      if (!seen.add(b.id)) continue
      out += b; rest.remove(b)
      queue.addAll(bones.filter { it.parent == b.child && it.id !in seen })
    }
    // Bones not reachable from a root, such as those in a cycle, are appended in input order, so
    // none is dropped.
    out += rest.filter { it.id !in seen }
    return out
  }

  /** a pose is a handful of angles, one per bone */
  fun angles(bones: List<Bone>, elements: List<Element>): Map<String, Double> {
    val transforms = elements.associate { it.id to it.transform }
    return bones.mapNotNull { b ->
      val parent = transforms[b.parent] ?: return@mapNotNull null
      val child = transforms[b.child] ?: return@mapNotNull null
      b.id to angle(b, parent, child)
    }.toMap()
  }

  /** the skeleton of [elements] posed at [angles], every non-bone element left where the snapshot had it */
  fun solve(bones: List<Bone>, elements: List<Element>, angles: Map<String, Double>): List<Element> {
    // The map is updated as bones are solved, so a child's new transform is the parent seen by
    // bones later in the order.
    val t = elements.associate { it.id to it.transform }.toMutableMap()
    for (b in ordered(bones)) {
      val parent = t[b.parent] ?: continue
      if (b.child !in t) continue
      t[b.child] = childTransform(b, parent, angles[b.id] ?: 0.0)
    }
    // An element keeps its own instance when its transform compares equal after solving.
    return elements.map { e -> t[e.id]?.let { if (it == e.transform) e else e.withTransform(it) } ?: e }
  }

  /** held inside the bone's hinge range */
  fun clamp(b: Bone, a: Double): Double {
    var out = a
    // A null bound means no limit on that side. Min is applied before max, so if min exceeds max
    // the result is max.
    b.minAngle?.let { if (out < it) out = it }
    b.maxAngle?.let { if (out > it) out = it }
    return out
  }

  /** where a bone's joint stands now, and where its tip stands, in the scene */
  fun jointWorld(b: Bone, elements: List<Element>): Vec2? =
    elements.find { it.id == b.parent }?.transform?.apply(b.joint)
  fun tipWorld(b: Bone, elements: List<Element>): Vec2? =
    elements.find { it.id == b.child }?.transform?.apply(b.tip)

  /**
   * Cyclic coordinate descent: the grabbed element keeps the *offset* [grabLocal] it was grabbed at,
   * instead of moving its origin to [target].
   */
  fun ik(bones: List<Bone>, elements: List<Element>, elementId: String, grabLocal: Vec2, target: Vec2, iterations: Int = 12): List<Element> {
    // the chain from the grabbed element up to its first pinned bone, that bone included
    val chain = mutableListOf<Bone>()
    // Walks upward: first the bone whose child was grabbed, then the bone whose child is that
    // bone's parent, stopping after a pinned bone or when none is found.
    var b = bones.find { it.child == elementId }
    while (b != null) {
      chain += b
      if (b.pinned) break
      val parent = b.parent
      b = bones.find { it.child == parent }
    }
    // An element that is not any bone's child is not moved.
    if (chain.isEmpty()) return elements
    val a = angles(bones, elements).toMutableMap()
    var cur = elements
    repeat(iterations) {
    for (bone in chain) {
      if (bone.locked) continue
      // The grabbed point is recomputed for every bone, because the previous bone's turn has moved
      // it.
      val tip = cur.find { it.id == elementId }?.transform?.apply(grabLocal) ?: return cur
      val joint = jointWorld(bone, cur) ?: continue
      val current = atan2(tip.y - joint.y, tip.x - joint.x)
      val wanted = atan2(target.y - joint.y, target.x - joint.x)
      // When the tip or the target sits on the joint, the direction is undefined, so that bone is
      // skipped.
      if (tip.dist(joint) < 1e-6 || target.dist(joint) < 1e-6) continue
      // Adds the turn that swings the tip's direction onto the target's, taken the short way, then
      // clamps it to the hinge range.
      a[bone.id] = clamp(bone, (a[bone.id] ?: 0.0) + shortest(wanted - current))
      cur = solve(bones, cur, a)
    }
      // close enough to the target: stop early
      val end = cur.find { it.id == elementId }?.transform?.apply(grabLocal)
      // Checked after each full sweep of the chain; within 0.3 scene units the remaining
      // iterations are skipped.
      if (end != null && end.dist(target) < 0.3) return cur
    }
    return cur
  }

  /**
   * Wraps a difference into [-π, π]. For example, 3π/2 becomes -π/2, and -3π/2 keeps its sign
   * under % and becomes π/2.
   */
  fun shortest(d: Double): Double {
    var x = d % (2 * PI)
    if (x > PI) x -= 2 * PI
    if (x < -PI) x += 2 * PI
    return x
  }

  /** turning one hinge is the table read back: change its angle and solve again */
  fun rotateBone(bones: List<Bone>, elements: List<Element>, boneId: String, angle: Double): List<Element> {
    // An unknown id leaves the snapshot as is; every other bone keeps the angle read from the
    // current snapshot.
    val b = bones.find { it.id == boneId } ?: return elements
    val a = angles(bones, elements).toMutableMap()
    a[boneId] = clamp(b, angle)
    return solve(bones, elements, a)
  }

  /** the pose a fraction [t] of the way from [a] to [b]: root elements blended by [roots], bone angles
   *  turned the shorter way */
  fun between(
    bones: List<Bone>,
    a: List<Element>, b: List<Element>, t: Double,
    roots: (Element, Element) -> Element?,
  ): List<Element> {
    val ar = angles(bones, a); val br = angles(bones, b)
    val pairs = b.associateBy { it.id }
    val moved = bones.map { it.child }.toSet()
    // Roots with a same-id partner in `b` are replaced by the callback's result. A null result, or
    // no partner, keeps the element from `a`; bone children are left for `solve` to place.
    val rootsBefore = a.map { e -> (e.takeIf { it.id !in moved }
      ?.let { o -> pairs[o.id]?.let { o2 -> roots(o, o2) } }) ?: e }
    // Bones missing from `b` keep their angle from `a`. For example, 170° to -170° differs by
    // -340°, which wraps to 20°, so t = 0.5 gives 180°.
    val angles = ar.mapValues { (id, x) -> x + shortest((br[id] ?: x) - x) * t }
    return solve(bones, rootsBefore, angles)
  }
}
