package com.altatix.sourceparser

/** The languages whose native boundaries are read, each with its parser id. */
enum class Language(val id: String, private val extensions: Set<String>) {
    C("c", setOf("c")),
    CPP("cpp", setOf("cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx")),
    RUST("rust", setOf("rs")),
    PYTHON("python", setOf("py")),
    JAVA("java", setOf("java")),
    KOTLIN("kotlin", setOf("kt", "kts")),
    ;

    companion object {
        private val cppMarkers = Regex("""extern\s+"C"|\bclass\s+\w|\bnamespace\s+\w|\btemplate\s*<""")

        /** Picks the language by [path]'s extension; a `.h` file is C++ when its [head] reads as C++. */
        fun fromPath(path: String, head: () -> String): Language? {
            val extension = path.substringAfterLast('.', "").lowercase()
            if (extension == "h") return if (cppMarkers.containsMatchIn(head())) CPP else C
            return entries.firstOrNull { extension in it.extensions }
        }
    }
}
