package app.boundary

import com.altatix.boundary.http.ClientCall

/**
 * Scan output for one file: its client calls, imports and aliases.
 */
class ScanResult(
    val path: String,
    val calls: List<ClientCall>,
    val imports: Map<String, String>,
    val aliases: Map<String, String>,
)
