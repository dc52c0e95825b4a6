package com.altatix.boundary.http

/** A matched server route with its confidence and reason. */
internal data class RouteMatch(
    val route: ServerRoute?,
    val confidence: String?,
    val reason: String?,
)
