package com.syvonix.chat.uicomponents.views.chat.general

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun UserBannedView(activity: Activity?, contactEmail: String) {
    Text(
        "You can no longer send messages here. Please contact $contactEmail",
        Modifier.clickable { activity?.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$contactEmail"))) }
    )
}
