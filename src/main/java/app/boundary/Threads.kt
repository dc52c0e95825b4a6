package app.boundary

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The threads the program's CPU-bound work runs on. */
object Threads {
    fun dispatcher(): CoroutineDispatcher = Dispatchers.Default
}
