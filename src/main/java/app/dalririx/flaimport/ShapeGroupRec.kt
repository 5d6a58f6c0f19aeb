/*
 * Mutable record holding an XflWriter.Sg with three reassignable nullable Int fields.
 */
package app.dalririx.flaimport

class ShapeGroupRec(
    val sg: XflWriter.Sg,
    var s0: Int?,
    var s1: Int?,
    var st: Int?,
)
