/*
 * Supplies the activity's default ViewModelProvider factory each time this function object is
 * invoked.
 */
package com.obnomex.gameingo

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
