/*
 * Checks the shared syntax layer: ParserRegistry across grammar ids, Language picking a header's
 * dialect, placeholder filling, constant resolution and the tests on URL pieces.
 */
package app.boundary

import com.altatix.boundary.http.UrlPiece
import com.altatix.sourceparser.Language
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SyntaxLayerTest {
    private fun text(s: String) = UrlPiece.Text(s)
    private fun hole(s: String) = UrlPiece.Hole(s)

    @Test
    fun `parses each language and cuts node text from the UTF-8 bytes`() {
        // é takes two UTF-8 bytes and the emoji four, so byte and char offsets differ, and an
        // exact cut shows the text comes from the bytes.
        val parsed = ParserRegistry.parse("javascript", "const a = \"é😀\"; fetch('/api/ü')")!!
        val call = parsed.root.walk().first { it.type == "call_expression" }
        assertEquals("fetch('/api/ü')", parsed.text(call))
        assertEquals(listOf("program", "lexical_declaration"), listOf(parsed.root.type, parsed.root.children.first().type))
        val samples = mapOf(
            "java" to "class A {}", "go" to "package a", "python" to "x = 1", "typescript" to "let a: number",
            "tsx" to "const a = <div/>", "kotlin" to "fun a() {}", "c" to "int a;", "cpp" to "class A {};",
            "rust" to "fn a() {}", "csharp" to "class A {}",
        )
        // Each grammar id must parse its minimal sample with no ERROR node; an unknown id gives
        // null.
        for ((id, source) in samples) assertFalse(ParserRegistry.parse(id, source)!!.root.walk().any { it.type == "ERROR" }, id)
        assertNull(ParserRegistry.parse("cobol", "x"))
    }

    @Test
    fun `a header is C++ when its head reads as C++`() {
        assertEquals(Language.CPP, Language.fromPath("a.h") { "extern \"C\" { int f(void); }" })
        assertEquals(Language.CPP, Language.fromPath("a.h") { "class A {};" })
        assertEquals(Language.C, Language.fromPath("a.h") { "int f(void);" })
        assertEquals(Language.RUST, Language.fromPath("src/lib.rs") { "" })
        assertNull(Language.fromPath("a.txt") { "" })
    }

    @Test
    fun `parseTemplate fills percent and brace placeholders`() {
        // Positional %s and %d fill in order, %% keeps one percent sign, and %(name)s with no
        // arguments becomes a named hole.
        assertEquals(listOf(text("/api/users/"), hole("id"), text("/x%")), "%s/users/%d/x%%".parseTemplate(false, listOf(listOf(text("/api")), listOf(hole("id")))))
        assertEquals(listOf(text("/a/"), hole("name")), "/a/%(name)s".parseTemplate(false))
        // `{}` takes the first positional argument while `{id}` has none and stays a hole. In the
        // last case the `:>3` spec is dropped and `{{` gives a literal brace.
        assertEquals(listOf(text("/a/1/b/"), hole("id")), "/a/{}/b/{id}".parseTemplate(true, listOf(listOf(text("1")))))
        assertEquals(listOf(text("/a/7/{x}")), "/a/{k:>3}/{{x}".parseTemplate(true, namedArgs = mapOf("k" to listOf(text("7")))))
    }

    @Test
    fun `resolveValues uses later constants and drops duplicate names`() {
        // A uses B, which is assigned later, and resolves to /base/a; C is assigned twice and is
        // dropped from the result.
        val source = "A = B + '/a'\nB = '/base'\nC = '/c'\nC = '/d'"
        val parsed = ParserRegistry.parse("python", source)!!
        val pairs = parsed.root.walk().filter { it.type == "assignment" }
            .map { parsed.text(it.field("left")!!) to it.field("right")!! }.toList()
        fun pieces(node: SyntaxNode, resolved: Map<String, String>): List<UrlPiece> = when (node.type) {
            "string" -> listOf(text(parsed.text(node).trim('\'')))
            "identifier" -> listOf(resolved[parsed.text(node)]?.let(::text) ?: hole(parsed.text(node)))
            else -> node.namedChildren().flatMap { pieces(it, resolved) }
        }
        val values = pairs.resolveValues(::pieces)
        assertEquals(mapOf("A" to "/base/a", "B" to "/base"), values)
    }

    @Test
    fun `holes and absolute URLs`() {
        // In these cases a hole glued to text without a slash counts as in a segment unless more
        // path follows; a query after it does not count.
        assertTrue(listOf(text("/api"), hole("path")).isHoleInPathSegment("path"))
        assertFalse(listOf(text("/api/"), hole("id")).isHoleInPathSegment("id"))
        assertFalse(listOf(text("/api"), hole("p"), text("/x")).isHoleInPathSegment("p"))
        assertTrue(listOf(text("/api"), hole("p"), text("?a=/b")).isHoleInPathSegment("p"))
        // A scheme or a leading hole makes a URL absolute; a protocol-relative //cdn path and a
        // bare relative path do not.
        assertTrue(listOf(text("https://h/x")).isAbsoluteUrl())
        assertTrue(listOf(hole("base"), text("/x")).isAbsoluteUrl())
        assertFalse(listOf(text("//cdn/x")).isAbsoluteUrl())
        assertFalse(listOf(text("users/1")).isAbsoluteUrl())
    }
}
