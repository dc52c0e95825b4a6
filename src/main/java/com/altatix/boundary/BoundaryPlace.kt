package com.altatix.boundary

import com.altatix.workspace.Crossing

/** Crossings together with the gaps reported alongside them. */
data class BoundaryPlace(
    val crossings: List<Crossing>,
    val gaps: List<BoundaryGap>,
)
