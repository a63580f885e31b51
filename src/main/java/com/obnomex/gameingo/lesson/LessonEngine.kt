package com.obnomex.gameingo.lesson

import com.obnomex.gameingo.data.Question

/**
 * Pure lesson state machine. Outside practice, a wrong answer costs a heart and, on a normal lesson,
 * re-queues the question for retry; the lesson ends when hearts hit 0.
 * A boss fight has no retry (a miss is final) but needs 70% first-try to pass.
 */
class LessonEngine(
    private val questions: List<Question>,
    private val isBoss: Boolean,
    private val practice: Boolean = false,
    private val startHearts: Int = 5,
) {
    private val queue = ArrayDeque(questions.indices.toList())
    private val firstTry = mutableSetOf<Int>()
    private val answeredCorrect = mutableSetOf<Int>()

    var currentIndex: Int = queue.firstOrNull() ?: -1
        private set
    var hearts: Int = startHearts
        private set

    /** The question currently on screen, or null if the lesson has no questions. */
    val currentQuestion: Question? get() = questions.getOrNull(currentIndex)

    /** Total number of distinct questions in this lesson (for the progress bar). */
    val totalQuestions: Int get() = questions.size

    /** How many questions have been answered so far (including retries). */
    val answeredSoFar: Int get() = totalAnswered

    /** Progress fraction based on the distinct questions answered correctly. */
    val progress: Float get() = if (totalQuestions == 0) 1f else answeredCorrect.size.toFloat() / totalQuestions
    var correctCount: Int = 0
        private set
    var firstTryCorrect: Int = 0
        private set
    var totalAnswered: Int = 0
        private set

    var finished: Boolean = false
        private set
    var passed: Boolean = false
        private set
    var xpEarned: Int = 0
        private set

    /** True while the head of the queue is an un-attempted (first-try) question. */
    val isFirstTry: Boolean get() = currentIndex !in firstTry

    /**
     * Submit an answer for the current question. Returns correctness.
     * On wrong outside practice: costs a heart, and a normal lesson re-queues the question.
     */
    fun answer(optionIndex: Int, built: List<String>? = null): Boolean {
        val q = currentQuestion ?: return false
        // Read before the index is added to firstTry, which would otherwise always make it false.
        val wasFirstTry = isFirstTry
        firstTry += currentIndex
        totalAnswered++

        val correct = AnswerCheck.check(q, optionIndex, built)
        if (correct) {
            correctCount++
            if (wasFirstTry) { firstTryCorrect++ }
            xpEarned += if (wasFirstTry) 10 else 5
            answeredCorrect += currentIndex
        } else {
            if (!practice) { hearts-- }
            // Boss misses are never re-queued, so each boss question is asked exactly once.
            if (!isBoss && !practice) { queue.addLast(currentIndex) } // re-queue at the end
        }

        // Removes the current head. A re-queued copy sits at the tail, so it survives even when it
        // was the only item.
        queue.removeFirstOrNull()
        advance()
        return correct
    }

    private fun advance() {
        // Checked before the empty queue, so losing the last heart on the final question still
        // fails.
        if (hearts <= 0 && !practice) {
            finished = true; passed = false; return
        }
        val next = queue.firstOrNull()
        if (next == null) {
            finished = true
            passed = if (isBoss) {
                // Integer percent: 7 of 10 gives 70 and passes, 6 of 9 gives 66 and fails.
                totalQuestions == 0 || (firstTryCorrect * 100 / totalQuestions) >= 70
            } else {
                // Practice never loses hearts, so it always passes here.
                hearts > 0
            }
        } else {
            currentIndex = next
        }
    }

    fun result(): LessonResult = LessonResult(
        passed = passed,
        xpEarned = xpEarned,
        correctCount = correctCount,
        firstTryCorrect = firstTryCorrect,
        totalAnswered = totalAnswered,
        accuracy = if (totalAnswered == 0) 0 else correctCount * 100 / totalAnswered,
    )
}
