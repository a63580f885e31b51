/*
 * Checks the profile and settings screens, reached from the map's MORE sheet, against progress
 * written straight into ProgressStore. Each test resets the store and marks onboarding done before
 * launching, so MainActivity opens on the map and open only has to tap through the sheet. Screen
 * content is read through semantics nodes, and stored content through saved(), which blocks on
 * store.current(). Waits go through eventually, so store writes triggered by a tap have landed
 * before a check runs.
 */
package com.obnomex.gameingo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnomex.gameingo.data.Progress
import com.obnomex.gameingo.data.ProgressStore
import com.obnomex.gameingo.ui.SoundBank
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())
    /**
     * Blocks the test thread until the store returns its current snapshot. Several tests compare
     * this snapshot as a whole Progress value.
     */
    private fun saved() = runBlocking { store.current() }

    @Before fun clear() = runBlocking { store.resetAll(); store.setOnboarded(0) }

    /** Launches the app on the map, opens its [sheet] and taps the [row] leading to the screen. */
    private fun open(sheet: String, row: String) {
        ActivityScenario.launch(MainActivity::class.java)
        eventually { rule.onAllNodesWithText(sheet).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(sheet).performClick()
        rule.onNodeWithText(row).performClick()
        rule.waitForIdle()
    }

    /** Waits for [check], letting the main looper run the store's updates in between. */
    private fun eventually(check: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); check() }

    /**
     * Scrolls the node into view inside its scrolling container before clicking it.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun profileShowsLevelAndAccuracyFromSavedProgress() {
        runBlocking {
            // Sets up 250 xp, for which the profile is expected to read LEVEL 3. Three first-try
            // answers with two correct give 2/3 = 66.7%, which the profile shows as 66% (2/3), so
            // the percentage is truncated, not rounded.
            store.completeLesson("1-1", 250, 5)
            listOf(true, true, false).forEach { store.recordAnswer(firstTry = true, correct = it) }
        }
        open("MORE", "👤 Profile")
        rule.onNodeWithText("LEVEL 3").assertExists()
        rule.onNode(hasText("FIRST-TRY ACCURACY") and hasText("66% (2/3)")).assertExists()
    }

    @Test fun anExportImportsBackAfterAChange() {
        runBlocking { store.completeLesson("1-1", 40, 5) }
        open("MORE", "⚙️ Settings")
        tap("EXPORT")
        eventually { rule.onAllNodes(hasText("\"game\"", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The exported JSON is the text of the node that contains a "game" key. It is kept so it
        // can be pasted back later.
        val json = rule.onNode(hasText("\"game\"", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // Changes the store after the export, so the import has something to undo.
        runBlocking { store.completeLesson("1-2", 300, 5) }
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(json)
        tap("IMPORT")
        // The message is written once importJson has returned, so the store holds the import by then.
        eventually { rule.onAllNodesWithText("Imported — your progress is restored.").fetchSemanticsNodes().isNotEmpty() }
        // Expects 40 xp and 5 gems from the first lesson, plus a streak of 1. The second lesson's
        // 300 xp is gone once the import has been applied.
        assertEquals(listOf(40, 5, 1), saved().let { listOf(it.xp, it.gems, it.streakDays) })
    }

    @Test fun foreignTextIsRefusedAndChangesNothing() {
        runBlocking { store.completeLesson("1-1", 40, 5) }
        val before = saved()
        open("MORE", "⚙️ Settings")
        // Valid JSON whose game field is not GAMEingo, carrying an xp of 999 that must not be
        // applied.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("""{"game":"Other","progress":{"xp":999}}""")
        tap("IMPORT")
        eventually { rule.onAllNodesWithText("That text is not a GAMEingo export.").fetchSemanticsNodes().isNotEmpty() }
        // Comparing whole Progress values shows that no field was partly written.
        assertEquals(before, saved())
    }

    @Test fun resetReturnsToTheMapWithEverythingAtDefaults() {
        runBlocking { store.completeLesson("1-1", 40, 5); store.setFrost(20) }
        open("MORE", "⚙️ Settings")
        tap("RESET ALL PROGRESS")
        // Progress() is the default value. The store must equal it in every field, including the
        // frost of 20 set above.
        eventually { saved() == Progress() }
        eventually { rule.onAllNodesWithText("WORLD 1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test fun soundSwitchMutesSoundBankAndFrostSliderSaves() {
        open("MORE", "⚙️ Settings")
        tap("Sound")
        eventually { !SoundBank.enabled }
        // onNode fails unless exactly one node has a progress-bar range, so this finds the frost
        // slider. SetProgress(30f) moves it to 30, which is then expected as frost 30 in the
        // store.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        eventually { saved().frost == 30 }
    }
}
