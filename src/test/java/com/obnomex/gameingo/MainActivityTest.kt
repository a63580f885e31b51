/*
 * Launches MainActivity under Robolectric and checks which first screen appears: onboarding when
 * the store has just been reset, and the map once onboarding has been saved.
 */
package com.obnomex.gameingo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnomex.gameingo.data.ProgressStore
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store = ProgressStore(ApplicationProvider.getApplicationContext())

    @Before fun clear() = runBlocking { store.resetAll() }

    @Test fun newPlayerSeesOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Where do you want to start?").assertExists()
        }
    }

    @Test fun onboardedPlayerSeesTheMap() {
        // The onboarding flag is written before launch so the activity reads it when it starts.
        // waitUntil polls for up to 5 s for the WORLD 3 label instead of asserting at once.
        runBlocking { store.setOnboarded(2) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { rule.onAllNodesWithText("WORLD 3").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
