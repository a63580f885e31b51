package com.obnomex.gameingo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnomex.gameingo.R
import com.obnomex.gameingo.ui.theme.GameColors

// Draws a tinted panel with a mascot image, the XP result line, and the
// correct answer and explanation when they apply.
@Composable
private fun FeedbackBanner(feedback: Feedback) {
    val bg =
            if (feedback.correct) GameColors.green.copy(alpha = 0.2f)
            else GameColors.red.copy(alpha = 0.2f)
    // The same colour at full opacity keeps the header readable against the 20% tint of the panel.
    val rim = if (feedback.correct) GameColors.green else GameColors.red
    // The wrong-answer shake is added through then(), and plain Modifier adds nothing for correct
    // answers. clip comes before background so the tint fills the rounded shape, and padding comes
    // after so the tint also covers the padding.
    Column(
            Modifier
                    .fillMaxWidth()
                    .popIn()
                    .then(
                            if (!feedback.correct) Modifier.shake(10f, 350, 1)
                            else Modifier
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg)
                    .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The mascot gets its own popIn and shake, so on a wrong answer it moves inside a
            // panel that is shaking too.
            Image(
                    painter = painterResource(
                            if (feedback.correct) R.drawable.byte_cheer
                            else R.drawable.byte_cartoon
                    ),
                    contentDescription = "Byte",
                    modifier = Modifier
                            .size(56.dp)
                            .popIn()
                            .then(
                                    if (!feedback.correct) Modifier.shake(10f, 350, 1)
                                    else Modifier
                            )
            )
            Spacer(Modifier.width(12.dp))
            // The XP gain is shown for wrong answers too, not only correct ones.
            Text(
                    text =
                            if (feedback.correct) "Correct!  +${feedback.xp} XP"
                            else "Not quite  +${feedback.xp} XP",
                    color = rim,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
            )
        }
        if (!feedback.correct) {
            Text(
                    "Correct answer: ${feedback.correctText}",
                    color = GameColors.textMain,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 6.dp)
            )
        }
        // isNotBlank hides an empty or whitespace-only explanation, so no blank padded line
        // appears.
        if (feedback.explain.isNotBlank()) {
            Text(
                    feedback.explain,
                    color = GameColors.textMain.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}
