/*
 * Groups boundary links by source file and by target file, and gaps by end file, once at
 * construction, so that lookups for a line range do not scan the full lists. findPlace reuses
 * findCrossings with a one-line range and adds the gaps whose end span covers that line.
 */
package app.boundary

import com.altatix.boundary.BoundaryEnd
import com.altatix.boundary.BoundaryGap
import com.altatix.boundary.BoundaryLink
import com.altatix.boundary.BoundaryPlace
import com.altatix.workspace.Crossing

class BoundaryIndex(
    val links: List<BoundaryLink>,
    val gaps: List<BoundaryGap>,
    val ends: List<BoundaryEnd>,
) {
    private val linksByFromFile = links.groupBy { it.from.file }
    private val linksByToFile = links.groupBy { it.to.file }
    private val gapsByEndFile = gaps.groupBy { it.end.file }

    /**
     * Each link counts twice and each gap and end once, times 300. Each link then adds twice its
     * two ends' code lengths, and each gap twice its end code plus reason length.
     */
    val weight: Long =
        (links.size * 2L + gaps.size + ends.size) * 300L + links.sumOf { 2L * (it.from.code.length + it.to.code.length) } + gaps.sumOf { 2L * (it.end.code.length + it.reason.length) }

    fun findCrossings(
        file: String,
        firstLine: Int,
        lastLine: Int,
    ): List<Crossing> {
        val range = firstLine..lastLine
        val incoming =
            linksByToFile[file].orEmpty()
                .filter { it.to.line in range }
                .map { it.toCrossing(end = it.from, direction = "in") }
        val outgoing =
            linksByFromFile[file].orEmpty()
                .filter { it.from.line <= lastLine && it.from.endLine >= firstLine }
                .map { it.toCrossing(end = it.to, direction = "out") }
        // Sorting by direction string puts "in" before "out".
        return (incoming + outgoing).sortedWith(
            compareBy({ it.direction }, { it.file }, { it.line }, { it.key }, { it.code }),
        )
    }

    fun findPlace(
        file: String,
        line: Int,
    ): BoundaryPlace =
        BoundaryPlace(
            crossings = findCrossings(file, line, line),
            gaps = gapsByEndFile[file].orEmpty().filter { line in it.end.line..it.end.endLine },
        )

    private fun BoundaryLink.toCrossing(
        end: BoundaryEnd,
        direction: String,
    ): Crossing {
        return Crossing(kind.id, direction, to.key, end.file, end.line, end.symbolId, confidence, end.code)
    }
}
