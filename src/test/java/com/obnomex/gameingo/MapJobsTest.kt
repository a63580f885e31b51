/*
 * Drives the map through MainActivity: picking an onboarding option, and opening and claiming a
 * finished world's chest. It also calls the view model's claimChest directly for chests that must
 * be refused. Progress is written straight through ProgressStore, then read back both from the
 * store and from rule.activity.vm, so screen state and saved state are checked together. An outer
 * rule resets the store before the inner compose rule launches the activity.
 */
package com.obnomex.gameingo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.obnomex.gameingo.data.ProgressStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())
    /**
     * This rule is not annotated itself. It runs as the inner rule of chain, so the store reset
     * always comes first.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // The DataStore outlives each test, so it is cleared before the activity starts (a fresh install).
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = runBlocking { store.resetAll() }
    }).around(rule)

    /**
     * Polls the semantics tree for up to 5 s until at least one node shows the text. It is used
     * wherever a screen change or a store write lands asynchronously.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun onboardingPickOpensMapAtThatWorld() {
        waitText("I know some C++")
        rule.onNodeWithText("I know some C++").performClick()
        waitText("Conditions")
        val saved = runBlocking { store.current() }
        assertTrue(saved.onboarded)
        assertEquals(2, saved.startWorld)
    }

    @Test fun finishedWorldChestGivesTwentyGemsOnce() {
        waitText("Start from the beginning")
        rule.onNodeWithText("Start from the beginning").performClick()
        // DataStore runs each write's transform in its caller's context (here the main thread), so
        // the onboarding write must finish before runBlocking holds the main thread.
        waitText("WORLD 1")
        // Completes every lesson of world 0 with 10 xp and 0 gems, so the 20 gems asserted below
        // can only come from the chest.
        runBlocking { rule.activity.vm.worlds[0].lessons.forEach { store.completeLesson(it.lessonId, 10, 0) } }
        waitText("Tap to open!")
        rule.onNodeWithContentDescription("Chest").performScrollTo().performClick()
        assertTrue(rule.activity.vm.bgScrollFraction > 0f)
        rule.onNodeWithText("Tap to open").performClick()
        waitText("CLAIM")
        rule.onNodeWithText("CLAIM").performClick()
        waitText("+20 gems! 🎉")
        assertEquals(20, rule.activity.vm.progress.value.gems)
        // A second tap on the claimed chest shows a message, and the stored gem count stays 20, so
        // the reward is granted once.
        rule.onNodeWithContentDescription("Chest").performClick()
        waitText("Chest already claimed.")
        assertEquals(20, runBlocking { store.current() }.gems)
    }

    @Test fun unfinishedOrUnknownWorldChestIsRefused() = runBlocking {
        store.completeLesson("w0-l1", 10, 0)
        // Only one lesson of world 0 is done, so its chest is refused. The unknown world 9 is
        // refused too, and no gems are written.
        assertFalse(rule.activity.vm.claimChest("0"))
        assertFalse(rule.activity.vm.claimChest("9"))
        assertEquals(0, store.current().gems)
    }
}
