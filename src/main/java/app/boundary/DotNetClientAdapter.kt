package app.boundary

import com.altatix.boundary.http.ClientCall

class DotNetClientAdapter : ClientCallFactory {
    override fun resolveUrl(url: String): String? = if (url.endsWith(".cs")) "csharp" else null

    override fun buildCalls(source: ParsedSource): List<ClientCall> = emptyList()

    override fun buildHeaders(source: ParsedSource): Map<String, String> = emptyMap()
}
