/*
 * Defines the app's monospace font and Material typography, plus three Modifier extensions that
 * paint rounded glass or tile surfaces from the GameColors palette. Each surface modifier builds
 * one rounded shape and chains shadow, clip, fill and border onto the receiver. The frost argument
 * of the glass modifiers sets how opaque the fill is.
 */
package com.obnomex.gameingo.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by codeStyle so every code-styled text uses the platform monospace family.
 */
val monoFamily: GenericFontFamily = FontFamily.Monospace

/**
 * Every style is white textMain except bodySmall, which uses textDim for secondary text.
 */
val gameTypography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 34.sp, color = GameColors.textMain),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 26.sp, color = GameColors.textMain),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp, color = GameColors.textMain),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = GameColors.textMain),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp, color = GameColors.textMain),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, color = GameColors.textMain),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp, color = GameColors.textDim),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = GameColors.textMain)
)

/** Translucent rounded surface with a soft shadow and a thin rim. */
fun Modifier.glass(frost: Int = 74, radius: Int = 24): Modifier {
    // One shape object feeds shadow, clip and border, so the outline, the clipped fill and the rim
    // all follow the same corners; the radius 24 default gives 24.dp corners.
    val shape = RoundedCornerShape(radius.dp)
    // Shadow comes before clip so it is drawn outside the clipped bounds, and the border is
    // applied after the fill so it draws over it. With the default frost of 74, the fill alpha is
    // 0.74 × 0.45 + 0.30 ≈ 0.63.
    return this
        .shadow(elevation = 8.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.35f))
        .clip(shape)
        .background(GameColors.glassFill(frost))
        .border(1.dp, GameColors.rim, shape)
}

/** Glass surface with a thicker mint rim. */
fun Modifier.glassMint(frost: Int = 74, radius: Int = 24): Modifier {
    val shape = RoundedCornerShape(radius.dp)
    // Same chain as glass, with a deeper shadow and a 1.5.dp mint rim at 45% alpha.
    return this
        .shadow(elevation = 10.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.4f))
        .clip(shape)
        .background(GameColors.glassFill(frost))
        .border(1.5.dp, GameColors.mintRim, shape)
}

/** Rounded tile with a light-to-dark vertical gradient and a thin rim. */
fun Modifier.chunkyTile(corner: Int = 16): Modifier {
    val shape = RoundedCornerShape(corner.dp)
    // The fill takes no frost: a gradient from 10% white at the top to 12% black at the bottom
    // tints whatever lies behind.
    return this
        .shadow(elevation = 4.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.3f))
        .clip(shape)
        .background(
            Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.10f), Color.Black.copy(alpha = 0.12f))
            )
        )
        .border(1.dp, GameColors.rim, shape)
}

/**
 * Size is read as sp, so the default gives a 15.sp monospace style in textMain.
 */
@Composable
fun codeStyle(size: Int = 15) = TextStyle(fontFamily = monoFamily, fontSize = size.sp, color = GameColors.textMain)
