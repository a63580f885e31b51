package com.obnomex.gameingo.ui

import androidx.compose.runtime.MutableState
import com.obnomex.gameingo.data.World

/** Claims the world's chest, reports the result as a toast and closes the ceremony. */
internal suspend fun claimChest(vm: GameViewModel, world: World, toast: MutableState<String?>, chestCeremony: MutableState<Boolean>) {
    val wid = world.worldId.toString()
    val granted = vm.claimChest(wid)
    // Sounds play only on a granted claim; a repeat claim only gets the toast.
    if (granted) {
        SoundBank.chest()
        SoundBank.buzzChest()
    }
    toast.value = if (granted) "+20 gems! 🎉" else "Chest already claimed."
    // The ceremony closes whether or not the claim was granted.
    chestCeremony.value = false
}
