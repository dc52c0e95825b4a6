package app.boundary

import com.altatix.boundary.BoundaryResult
import kotlin.test.Test
import kotlin.test.assertEquals

class FfiBoundaryAnalyzerTest {
    private fun analyze(sources: Map<String, String>): BoundaryResult =
        FfiBoundaryAnalyzer().process(ApiSpec(sources.keys.toList(), sources::get, emptyList()))

    /** Each link as `caller file:line-endLine key -> native file:line`. */
    private fun BoundaryResult.lines() = links.map { "${it.from.file}:${it.from.line}-${it.from.endLine} ${it.from.key} -> ${it.to.file}:${it.to.line}" }

    @Test
    fun `calls into native code reach the functions that export them`() {
        val result = analyze(mapOf(
            "native/lib.cpp" to """
                extern "C" {
                int add(int a, int b) {
                  return a + b;
                }
                }
                JNIEXPORT jint JNICALL Java_com_example_Native_sum(JNIEnv* e, jclass c) { return 0; }
                JNIEXPORT jint JNICALL Java_com_example_Kt_mul(JNIEnv* e, jobject o) { return 0; }
                PYBIND11_MODULE(mod, m) { m.def("scale", &scale); }
                """.trimIndent(),
            "src/Native.java" to "package com.example;\nclass Native {\n  static native int sum(\n    int a);\n}",
            "native/mul.cpp" to "extern \"C\" int mul(int a, int b) { return a * b; }",
            "src/Kt.kt" to "package com.example\nclass Kt {\n  external fun mul(a: Int): Int\n  val h = lookup.find(\"mul\").orElseThrow()\n}",
            "rs/lib.rs" to "extern \"C\" {\n    fn add(a: i32) -> i32;\n}",
            "py/use.py" to "lib.add(1, 2)\nmod.scale(3)",
            "src/Ffm.java" to "class Ffm { void f() { var h = lookup.find(\"add\"); } }",
            "src/Mul.java" to "class Mul {\n  Object f() { return lookup.find(\"mul\").orElseThrow(); }\n" +
                "  Object g() { return SymbolLookup.libraryLookup(\"libm.so.6\", arena).find(\"mul\").orElseThrow(); }\n}",
        ))
        assertEquals(
            listOf(
                "py/use.py:1-1 extern-c:add -> native/lib.cpp:2", "py/use.py:2-2 pybind11:scale -> native/lib.cpp:8",
                "rs/lib.rs:2-2 extern-c:add -> native/lib.cpp:2", "src/Ffm.java:1-1 extern-c:add -> native/lib.cpp:2",
                "src/Kt.kt:3-3 jni:Java_com_example_Kt_mul -> native/lib.cpp:7", "src/Kt.kt:4-4 extern-c:mul -> native/mul.cpp:1",
                "src/Mul.java:2-2 extern-c:mul -> native/mul.cpp:1", "src/Mul.java:3-3 extern-c:mul -> native/mul.cpp:1",
                "src/Native.java:3-4 jni:Java_com_example_Native_sum -> native/lib.cpp:6",
            ),
            result.lines(),
        )
        assertEquals(5, result.servers.size)
    }

    @Test
    fun `JNI names, linkage and keys exported twice`() {
        val result = analyze(mapOf(
            "a.c" to "void Java_my_1pkg_My_1Class_do_1it(void) {}\nvoid Java_Plain_run(void) {}\nvoid Java_Plain_00024In_go(void) {}",
            "b.cpp" to "extern \"C++\" { int hidden() { return 1; } }\nextern \"C\" int twice() { return 1; }",
            "c.h" to "extern \"C\" { int twice() { return 2; } }",
            "src/A.java" to "package my_pkg;\nclass My_Class { native void do_it(); }",
            "src/Plain.java" to "class Plain { native void run(); static class In { native void go(); } }",
            "use.py" to "lib.hidden()\nlib.twice()",
        ))
        assertEquals(
            listOf(
                "src/A.java:2-2 jni:Java_my_1pkg_My_1Class_do_1it -> a.c:1", "src/Plain.java:1-1 jni:Java_Plain_run -> a.c:2",
                "src/Plain.java:1-1 jni:Java_Plain_00024In_go -> a.c:3",
                "use.py:2-2 extern-c:twice -> b.cpp:2", "use.py:2-2 extern-c:twice -> c.h:1",
            ),
            result.lines(),
        )
    }
}
