/*
 * Shows an explanation and a button that asks the system for
 * PermissionManager.requiredPermissions. The result callback ignores the returned map and checks
 * again through hasAllPermissions. When every permission is held, it calls onPermissionGranted;
 * otherwise it shows a denial message and leaves the button in place for another try.
 */
package com.lanlavel.permission

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Asks for the media-read permissions; calls [onPermissionGranted] once all are granted.
 */
@Composable
fun PermissionScreen(onPermissionGranted: () -> Unit) {
    val context = LocalContext.current
    // remember keeps this flag only while the screen stays in composition; it starts false again
    // each time the screen enters composition.
    var denied by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // If only some permissions were granted, hasAllPermissions returns false, so partial
        // access counts as denied.
        if (PermissionManager.hasAllPermissions(context)) onPermissionGranted() else denied = true
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Outlined.VideoLibrary, null, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Access to your media", style = MaterialTheme.typography.headlineSmall)
            Text(
                "LanlaVel reads your MCRAW videos and DNG photos to show, play and grade them.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (denied) {
                Text("Access was denied. Allow it to continue.", color = MaterialTheme.colorScheme.error)
            }
            // Each press launches the request again, so a user who denied once can try again from
            // here.
            Button(onClick = { launcher.launch(PermissionManager.requiredPermissions) }) {
                Text("Grant access")
            }
        }
    }
}
