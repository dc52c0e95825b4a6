package app.boundary

import com.altatix.boundary.http.ClientCall

/**
 * Scan output for one package: its client calls, constants and types.
 */
class ScanResult(
    val packageName: String,
    val calls: List<ClientCall>,
    val constants: Map<String, String>,
    val types: Map<String, String>,
)
