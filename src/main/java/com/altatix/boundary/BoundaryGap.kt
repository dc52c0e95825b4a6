package com.altatix.boundary

/** An end reported together with a reason. */
data class BoundaryGap(val end: BoundaryEnd, val reason: String)
