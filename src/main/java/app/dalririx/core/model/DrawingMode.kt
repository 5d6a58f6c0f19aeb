/*
 * Lists the document's two drawing modes; documents default to MERGE.
 */
package app.dalririx.core.model

enum class DrawingMode { MERGE, OBJECT }
