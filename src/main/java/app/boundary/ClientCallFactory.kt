package app.boundary

import com.altatix.boundary.http.ClientCall

interface ClientCallFactory {
    fun resolveUrl(url: String): String?

    fun buildCalls(source: ParsedSource): List<ClientCall>

    fun buildHeaders(source: ParsedSource): Map<String, String>

    /**
     * Defaults to no headers, so implementations override it only when needed.
     */
    fun extraHeaders(source: ParsedSource): Map<String, String> = emptyMap()
}
