/*
 * Bundles links, their gaps and server ends into one value, each as a list.
 */
package com.altatix.boundary

data class BoundaryResult(
    val links: List<BoundaryLink>,
    val gaps: List<BoundaryGap>,
    val servers: List<BoundaryEnd>,
)
