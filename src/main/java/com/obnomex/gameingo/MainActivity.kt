package com.obnomex.gameingo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.obnomex.gameingo.data.Progress
import com.obnomex.gameingo.ui.GameViewModel
import com.obnomex.gameingo.ui.SoundBank
import com.obnomex.gameingo.ui.theme.gameTypography

/** The app's one activity: holds the GameViewModel and shows the navigation graph. */
class MainActivity : ComponentActivity() {
    val vm: GameViewModel by viewModels(factoryProducer = DefaultViewModelFactoryProvider(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SoundBank.init(this)
        setContent {
            MaterialTheme(typography = gameTypography) { MainNavContent(this) }
        }
    }
}

/** Mutes or unmutes the game sounds to follow the saved setting. */
fun syncSound(progress: Progress) {
    SoundBank.enabled = progress.soundOn
}
