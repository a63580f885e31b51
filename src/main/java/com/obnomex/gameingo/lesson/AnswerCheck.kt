/*
 * Judges submitted answers: tile questions need the built tiles to equal the answer tiles in
 * order, others need the matching option index.
 */
package com.obnomex.gameingo.lesson

import com.obnomex.gameingo.data.Question
import com.obnomex.gameingo.data.isTileQuestion

/** Answer validation, kept as pure functions. */
object AnswerCheck {
    fun checkChoice(question: Question, optionIndex: Int): Boolean =
        optionIndex == question.correctIndex

    fun checkTiles(question: Question, built: List<String>): Boolean =
        built == question.answerTiles

    /**
     * A null tile list is treated as empty.
     */
    fun check(question: Question, optionIndex: Int, built: List<String>?): Boolean =
        if (question.isTileQuestion) checkTiles(question, built ?: emptyList()) else checkChoice(question, optionIndex)
}
