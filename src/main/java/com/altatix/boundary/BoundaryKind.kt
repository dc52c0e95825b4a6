package com.altatix.boundary

/** The kind of boundary a link crosses, each with a stable id. */
enum class BoundaryKind(val id: String) {
    /**
     * Each id is the lowercase form of its constant name.
     */
    HTTP("http"),
    SQL("sql"),
    CONFIG("config"),
    TOPIC("topic"),
    RPC("rpc"),
    FFI("ffi"),
}
