package app.boundary

import com.altatix.workspace.Crossing

/** Answers which boundary crossings stand at a place in a file. */
interface Reporter {
    suspend fun findCrossings(file: String, line: Int, column: Int): List<Crossing>
}
