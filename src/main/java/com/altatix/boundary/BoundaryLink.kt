/*
 * Pairs a from end and a to end that cross one boundary kind, with a confidence string.
 */
package com.altatix.boundary

data class BoundaryLink(
    val kind: BoundaryKind,
    val from: BoundaryEnd,
    val to: BoundaryEnd,
    val confidence: String,
)
