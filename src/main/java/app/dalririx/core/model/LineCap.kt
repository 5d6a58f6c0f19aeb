/*
 * Lists the end-cap shapes a stroked line may use.
 */
package app.dalririx.core.model

enum class LineCap { ROUND, SQUARE, BUTT }
