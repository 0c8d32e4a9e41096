package com.syvonix.chat.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ChatTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
