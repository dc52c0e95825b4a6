package app.boundary

/** Collects a line for each cache the program keeps: what it holds and how much it weighs. */
class ReportBuilder {
    private val text = StringBuilder()

    fun add(title: String, cache: MemoryCache<*, *>) {
        text.appendLine("$title: ${cache.size} entries, ${cache.weight} bytes")
    }

    override fun toString(): String = text.toString()
}
