package com.obnomex.gameingo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.obnomex.gameingo.ui.theme.GameColors
import com.obnomex.gameingo.ui.theme.gameTypography

/**
 * Shows the given title centred on the whole screen, with a single way back.
 */
@Composable
private fun NotFoundScreen(nav: NavController, title: String) = Column(
    Modifier.fillMaxSize().padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
) {
    Text(title, style = gameTypography.titleLarge, textAlign = TextAlign.Center)
    Spacer(Modifier.height(20.dp))
    // Pops one back-stack entry to return to the screen that opened this one; if nothing lies
    // beneath, popBackStack returns false and nothing changes.
    MintButton("BACK", { nav.popBackStack() })
}

/**
 * Fills the width of its container and is always 56 dp tall.
 */
@Composable
fun MintButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    bgColor: Color = GameColors.Mint,
    textColor: Color = Color(0xFF062B1D),
) {
    // A disabled button keeps its colour but fades it out.
    val base = Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp))
        .background(if (enabled) bgColor else bgColor.copy(alpha = 0.35f))
    // One enabled flag drives both the faded background and the click modifier.
    Box(modifier = base.bouncyClickable(enabled, onClick), contentAlignment = Alignment.Center) {
        // Only the background fades when disabled; the text colour stays unchanged.
        Text(text, color = textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
