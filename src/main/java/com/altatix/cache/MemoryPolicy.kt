package com.altatix.cache

import java.time.Duration

/** How much a memory cache may hold: at most [maxEntries] entries and [maxWeightBytes], each for [ttl]. */
data class MemoryPolicy(
    val maxEntries: Long,
    val ttl: Duration,
    val maxWeightBytes: Long,
)
