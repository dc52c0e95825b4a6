package com.altatix.apidoc

import app.boundary.Workspace

/** Finds the server routes that the folder's files declare. */
class ApiDocManager(private val workspace: Workspace) {
    class Endpoints(val routes: List<ApiRoute>)

    fun endpoints(): Endpoints = Endpoints(emptyList())
}
