package com.obnomex.gameingo.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Restart body of WorldsSheet: Kotlin cannot pass a Composer to a composable, so this re-runs the compiled one. */
public final class MapScreensRestart {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object mapScreensRestartBody(List<?> worlds, Set<?> completed, int shownWorld, Function1<?, ?> onPick,
                                               Function0<?> onDismiss, int flags, Composer composer, int changed) {
        MapScreensKt.WorldsSheet((List) worlds, (Set) completed, shownWorld, (Function1) onPick, (Function0) onDismiss,
                composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1));
        return Unit.INSTANCE;
    }
}
