package com.obnomex.gameingo.mp

import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.lesson.AnswerCheck

/**
 * Tracks one 1v1 match over a shared list of questions: scores, hearts and progress for the host and the
 * guest, and the final result. Has no networking of its own. If the peer leaves, the match is decided
 * at once for the player who stayed.
 */
class Match(
    private val questions: List<Question>,
    private val isHost: Boolean,
) {
    private val scored = LinkedHashSet<Int>()
    private val hostAnswered = LinkedHashSet<Int>()
    private val guestAnswered = LinkedHashSet<Int>()

    /** Hearts left for the host side. */
    var hostHearts: Int = 5

    /** @see hostHearts */
    var guestHearts: Int = 5

    /** Percentage of the questions the host side has attempted. */
    val hostProgress: Int
        get() = progress(hostAnswered)

    /** @see hostProgress */
    val guestProgress: Int
        get() = progress(guestAnswered)

    private fun progress(answered: Set<Int>): Int =
        if (questions.isNotEmpty()) {
            answered.size * 100 / questions.size
        } else {
            100
        }

    /**
     * Records a (player, question) attempt and scores it. Only the first correct answer to a question
     * earns a point. Returns true only when this attempt earned that point.
     */
    fun validate(pid: String, myPid: String, questionIndex: Int, optionIndex: Int, tiles: List<String>?): Boolean {
        if (isDecided) return false // match over — a stray late move mustn't count
        if (questionIndex !in questions.indices) return false // ignore an out-of-range question index
        // A move counts for the host only when this client is the host and the move is its own.
        val fromHost = pid == myPid && isHost
        // Record this attempt (by the player who made it), then score.
        if (fromHost) hostAnswered.add(questionIndex) else guestAnswered.add(questionIndex)
        val q = questions[questionIndex]
        val ok = if (tiles != null) AnswerCheck.checkTiles(q, tiles) else AnswerCheck.checkChoice(q, optionIndex)
        val credited = ok && scored.add(questionIndex)
        if (credited) if (fromHost) hostScore++ else guestScore++
        onChanged?.invoke() // recompute the HUD progress / re-render
        return credited
    }

    var hostScore = 0
        private set
    var guestScore = 0
        private set

    /** Fired on every change so the UI can recompute the split-screen progress/leader. */
    var onChanged: (() -> Unit)? = null

    /** Fired once with the winner and both scores. */
    var onDecided: ((winner: String, hostScore: Int, guestScore: Int) -> Unit)? = null

    private var hostPassed: Boolean? = null
    private var guestPassed: Boolean? = null

    /** Snapshot of both sides' scores, hearts and progress. */
    fun currentState() =
        MatchState(
            hostScore = hostScore,
            hostHearts = hostHearts,
            hostProgress = hostProgress,
            guestScore = guestScore,
            guestHearts = guestHearts,
            guestProgress = guestProgress,
        )

    /**
     * Takes over scores and hearts from a received state; progress stays as tracked locally.
     */
    fun applyState(state: MatchState) {
        hostScore = state.hostScore
        hostHearts = state.hostHearts
        guestScore = state.guestScore
        guestHearts = state.guestHearts
        onChanged?.invoke()
    }

    val isDecided: Boolean get() = resultSent

    fun noteFinished(fromHost: Boolean, passed: Boolean) {
        if (resultSent) return
        if (fromHost) {
            hostPassed = passed
        } else {
            guestPassed = passed
        }
        decide()
    }

    fun notePeerLeft() {
        if (resultSent) return
        val winner = if (isHost) "host" else "guest"
        finish(winner)
    }

    // A pass wins outright; if both failed the higher score wins; if only one side failed, the other wins.
    private fun decide() {
        val winner =
            when {
                guestPassed == true -> "guest"
                hostPassed == true -> "host"
                hostPassed == false && guestPassed == false -> {
                    when {
                        hostScore > guestScore -> "host"
                        guestScore > hostScore -> "guest"
                        else -> "draw"
                    }
                }
                guestPassed == false -> "host"
                hostPassed == false -> "guest"
                else -> return
            }
        finish(winner)
    }

    private fun finish(winner: String) {
        resultSent = true
        onDecided?.invoke(winner, hostScore, guestScore)
    }

    private var resultSent = false
}
