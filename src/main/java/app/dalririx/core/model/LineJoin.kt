/*
 * Lists the corner-join shapes a stroked line may use.
 */
package app.dalririx.core.model

enum class LineJoin { ROUND, MITER, BEVEL }
