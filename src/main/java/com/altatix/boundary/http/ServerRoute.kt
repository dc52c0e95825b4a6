/*
 * Pairs an HTTP method and a parsed path template with a boundary end.
 */
package com.altatix.boundary.http

import com.altatix.boundary.BoundaryEnd

internal data class ServerRoute(
    val method: String,
    val template: PathTemplate,
    val end: BoundaryEnd,
)
