package app.boundary

import com.altatix.boundary.http.ClientCall

interface ClientCallFactory {
    fun language(path: String): String?

    fun buildCalls(source: ParsedSource): List<ClientCall>

    fun buildImports(source: ParsedSource): Map<String, String>

    /**
     * Defaults to no aliases, so implementations override it only when needed.
     */
    fun buildAliases(source: ParsedSource): Map<String, String> = emptyMap()
}
