/*
 * Bundles API document paths, a nullable per-path source lookup, and routes.
 */
package app.boundary

import com.altatix.apidoc.ApiRoute

class ApiSpec(
    val paths: List<String>,
    val sourceOf: (String) -> String?,
    val routes: List<ApiRoute>,
)
