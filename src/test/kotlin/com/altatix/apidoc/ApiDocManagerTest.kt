/*
 * Checks which HTTP routes ApiDocManager finds in sample sources for several languages and web
 * frameworks. Each test writes files through one helper, which scans them and flattens each route
 * into one string of method, path, file, line span and framework. The helper returns a set, so the
 * checks ignore order and must match the found routes exactly. That also means client calls such
 * as fetch, axios or requests must not appear as routes.
 */
package com.altatix.apidoc

import app.boundary.Workspace
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ApiDocManagerTest {
    @TempDir
    lateinit var dir: Path

    /** Writes the files and gives each route as "METHOD path file:line-endLine framework". */
    private fun routes(vararg files: Pair<String, String>): Set<String> {
        // Parent directories are created first so nested names like web/server.js work. trimIndent
        // drops the raw-string margin and its blank first and last lines, so expected line numbers
        // count from the first real line.
        for ((name, text) in files) dir.resolve(name).also { it.parent.createDirectories() }.writeText(text.trimIndent())
        // A new Workspace and manager are built on each call, so the scan sees exactly the files
        // written so far. The Set folds duplicate route strings into one.
        return ApiDocManager(Workspace(dir)).endpoints().routes
            .map { "${it.method} ${it.path} ${it.file}:${it.line}-${it.endLine} ${it.framework}" }.toSet()
    }

    @Test
    fun `finds one route per framework and no client calls`() {
        // This file is written before the helper runs and holds two raw bytes that are not valid
        // UTF-8. No bad.js entry is expected, so the scan must get past it without failing.
        dir.resolve("bad.js").writeBytes(byteArrayOf(0xff.toByte(), 0xfe.toByte()))
        val found =
            routes(
                "web/server.js" to """
                    const express = require('express');
                    const app = express();
                    app.get('/users/:id', (req, res) => {
                      res.json({});
                    });
                    axios.get('/users/1', () => {});
                """,
                "web/client.ts" to "api.post('/users', body); http.get('/users/1', cb); fetch('/users');",
                "app.py" to """
                    from flask import Flask
                    app = Flask(__name__)

                    @app.route('/items', methods=['GET', 'POST'])
                    def items():
                        return requests.get('/other')
                """,
                "api.py" to """
                    from fastapi import FastAPI
                    app = FastAPI()
                    @app.delete('/items/{id}')
                    async def remove(id: int):
                        pass
                """,
                "urls.py" to """
                    from django.urls import path
                    urlpatterns = [path('users/<int:id>/', views.user)]
                """,
                "UserController.java" to """
                    @RestController
                    @RequestMapping("/api")
                    public class UserController {
                        @PostMapping("/users")
                        public User create() {
                            return null;
                        }
                    }
                """,
                "Routes.kt" to """
                    fun Application.routes() = routing {
                        route("/api") {
                            get("/orders/{id}") {
                                call.respond(client.get("/other"))
                            }
                        }
                    }
                """,
                "main.go" to """
                    package main
                    func main() {
                    	http.HandleFunc("GET /api/x", h)
                    	r.POST("/y", h)
                    	http.Get("/api/x")
                    }
                """,
                "Program.cs" to "app.MapPut(\"/todos/{id}\", (int id) => id);",
            )
        assertEquals(
            setOf(
                "GET /users/:id web/server.js:3-5 express",
                "GET /items app.py:4-6 flask",
                "POST /items app.py:4-6 flask",
                "DELETE /items/{id} api.py:3-5 fastapi",
                "ANY users/<int:id>/ urls.py:2-2 django",
                "POST /api/users UserController.java:4-7 spring",
                "GET /api/orders/{id} Routes.kt:3-5 ktor",
                "GET /api/x main.go:3-3 net/http",
                "POST /y main.go:4-4 gin",
                "PUT /todos/{id} Program.cs:1-1 aspnet",
            ),
            found,
        )
    }

    @Test
    fun `joins prefixes and defaults methods`() {
        val found =
            routes(
                "Api.java" to """
                    @RequestMapping("/api/")
                    class Api {
                        @RequestMapping("/any") void any() {}
                        @GetMapping void root() {}
                        @RequestMapping(value = "/del", method = RequestMethod.DELETE) void del() {}
                    }
                """,
                "Socket.kt" to """
                    fun Route.socket() {
                        route("/api") {
                            route("v1/") {
                                webSocket("/ws") { }
                                post { }
                            }
                        }
                    }
                """,
                "views.py" to "@bp.route('/home')\ndef home(): pass",
                "mux.go" to "package main\nfunc f() { mux.Handle(\"/static/\", fs) }",
                "routes.js" to """
                    const r = require('express').Router();
                    r.all('/any', h);
                    r.ws('/live', h);
                """,
            )
        // A slash shared by prefix and path appears once, so /api/ plus /any gives /api/any. A
        // mapping with no path keeps the prefix as written, /api/. Missing methods become ANY for
        // Spring and Go, GET for Flask, and Express's all stays ALL.
        assertEquals(
            setOf(
                "ANY /api/any Api.java:3-3 spring",
                "GET /api/ Api.java:4-4 spring",
                "DELETE /api/del Api.java:5-5 spring",
                "WS /api/v1/ws Socket.kt:4-4 ktor",
                "POST /api/v1/ Socket.kt:5-5 ktor",
                "GET /home views.py:1-2 flask",
                "ANY /static/ mux.go:2-2 net/http",
                "ALL /any routes.js:2-2 express",
                "WS /live routes.js:3-3 express",
            ),
            found,
        )
    }
}
