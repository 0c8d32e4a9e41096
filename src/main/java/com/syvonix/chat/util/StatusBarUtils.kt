package com.syvonix.chat.util

import android.os.Build
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Modifier

object StatusBarUtils {
    fun addStatusBarPadding(modifier: Modifier) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) modifier.statusBarsPadding() else modifier
}
