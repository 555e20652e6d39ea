/*
 * Builds the settings screen as one scrolling column of sections, each reading PreferencesManager
 * or DcpLutRepository state flows through collectAsState and writing choices straight back through
 * their setters, so the shown values follow the stored ones. Video and photo export settings
 * differ: they are read once into local remember state and saved as whole groups on each change.
 * Small shared rows (section title, chip choice row, switch row, folder and entry rows) keep the
 * sections uniform. The DCP and LUT sections share one repository section that imports a picked
 * folder on the IO dispatcher, and the update button stays disabled while its check runs.
 */
package com.lanlavel.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lanlavel.BuildConfig
import com.lanlavel.PreferencesManager
import com.lanlavel.edit.DcpFilter
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.export.ExportCodec
import com.lanlavel.export.ExportResolution
import com.lanlavel.export.PhotoFormat
import com.lanlavel.export.QualityPreset
import com.lanlavel.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Settings: theme, accent colour and gallery columns; the MCRAW folders; default export folders
 * and export settings; the DCP and LUT repositories (folder import, switches, DCP filter and
 * device); and the update check. Every choice is stored in [PreferencesManager] at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The back arrow only calls onBack; nothing needs saving on exit because every control stores
    // its value when changed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sections appear in this order, each beginning with its own divider and title.
            AppearanceSettings()
            FolderSettings()
            ExportSettings()
            DcpSettings()
            LutSettings()
            UpdateSettings()
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    // The divider sits above the title, so each section is set off from the one before it.
    HorizontalDivider(Modifier.padding(top = 8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/** A row of chips, one selected: [label] of each option, [onSelect] stores the choice. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChoiceRow(label: String, options: List<T>, selected: T, name: (T) -> String, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its option equals the current value; if the stored value is not
        // among the options, no chip is selected.
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(name(option)) })
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Each swatch pairs a name, used as its accessibility description, with a colour that is stored as
 * a hex string when chosen.
 */
private val accentChoices = listOf(
    "Orange" to AppColors.accent,
    "Blue" to AppColors.info,
    "Green" to AppColors.success,
    "Red" to AppColors.playhead
)

/**
 * toArgb packs the colour as 0xAARRGGBB and the mask drops the alpha byte, so opaque pure red
 * 0xFFFF0000 becomes "#FF0000", always six upper-case digits.
 */
private fun Color.toHex(): String = String.format("#%06X", toArgb() and 0xFFFFFF)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearanceSettings() {
    val theme by PreferencesManager.theme.collectAsState()
    val accent by PreferencesManager.accentColor.collectAsState()
    val gridColumns by PreferencesManager.gridColumns.collectAsState()
    SectionTitle("Appearance")
    // Shows each theme constant in title case, so for example a constant named SYSTEM reads
    // "System".
    ChoiceRow("Theme", PreferencesManager.ThemeMode.entries, theme, { it.name.lowercase().replaceFirstChar(Char::uppercase) }) {
        PreferencesManager.setTheme(it)
    }
    Text("Accent colour", style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
        // A null accent means no custom colour; this chip is the only control that stores null.
        FilterChip(selected = accent == null, onClick = { PreferencesManager.setAccentColor(null) }, label = { Text("Default") })
        accentChoices.forEach { (name, color) ->
            val hex = color.toHex()
            // Compares without case, so a stored "#ff0000" still marks the "#FF0000" swatch; a
            // null accent matches no swatch.
            val isSelected = accent.equals(hex, ignoreCase = true)
            // A 3 dp border marks the selected swatch, and the semantics block supplies the name
            // and selected state because the circle has no text of its own.
            Box(
                Modifier.padding(4.dp).size(32.dp).background(color, CircleShape)
                    .border(if (isSelected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .semantics { contentDescription = name; selected = isSelected }
                    .clickable { PreferencesManager.setAccentColor(hex) }
            )
        }
    }
    // Only 2, 3 or 4 columns can be picked; any other stored count leaves every chip unselected.
    ChoiceRow("Gallery columns", listOf(2, 3, 4), gridColumns, { it.toString() }) { PreferencesManager.setGridColumns(it) }
}

/** The MCRAW folders: add one, make one the default, remove one. */
@Composable
private fun FolderSettings() {
    val repositories by PreferencesManager.mcrawRepositories.collectAsState()
    val defaultUri by PreferencesManager.defaultMcrawRepositoryUri.collectAsState()
    // Each picked folder is added as a repository under the name the picker returns.
    val picker = rememberFolderPicker { uri, name -> PreferencesManager.addMcrawRepository(uri, name) }
    SectionTitle("MCRAW folders")
    if (repositories.isEmpty()) Text("No folders added", style = MaterialTheme.typography.bodySmall)
    repositories.forEach { repo ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(repo.name, Modifier.weight(1f))
            // The current default shows a plain label in place of the "Make default" button, so it
            // cannot be chosen again.
            if (repo.uri == defaultUri) {
                Text("Default", style = MaterialTheme.typography.labelMedium)
            } else {
                // The repository keeps its URI as a string, so it is parsed back into a Uri for
                // the setter.
                TextButton(onClick = { PreferencesManager.setDefaultMcrawRepository(Uri.parse(repo.uri)) }) { Text("Make default") }
            }
            // Removal is keyed by the stored URI string.
            IconButton(onClick = { PreferencesManager.removeMcrawRepository(repo.uri) }) {
                Icon(Icons.Outlined.Delete, "Remove ${repo.name}")
            }
        }
    }
    OutlinedButton(onClick = { picker.launch(null) }) { Text("Add MCRAW folder") }
}

@Composable
private fun ExportSettings() {
    val videoPath by PreferencesManager.videoExportPath.collectAsState()
    val photoPath by PreferencesManager.photoExportPath.collectAsState()
    // Only the URI is stored; the picker's display name is ignored and the row shows the URI's
    // last path segment instead.
    val videoPicker = rememberFolderPicker { uri, _ -> PreferencesManager.setVideoExportPath(uri) }
    val photoPicker = rememberFolderPicker { uri, _ -> PreferencesManager.setPhotoExportPath(uri) }
    SectionTitle("Export")
    // The given default name is only display text shown while no folder is stored.
    ExportFolderRow("Video export folder", videoPath, "Movies/Lanlavel", { videoPicker.launch(null) }) {
        // Storing null clears the chosen folder, which hides "Reset" and brings back the default
        // name.
        PreferencesManager.setVideoExportPath(null)
    }
    ExportFolderRow("Photo export folder", photoPath, "Pictures/Lanlavel", { photoPicker.launch(null) }) {
        PreferencesManager.setPhotoExportPath(null)
    }

    // The video settings are stored together; each choice keeps the other stored values.
    var codec by remember { mutableStateOf(PreferencesManager.getVideoExportCodec() ?: ExportCodec.H264.name) }
    // With nothing stored, "Original" is both the shown choice and what the first save writes.
    var resolution by remember { mutableStateOf(PreferencesManager.getVideoExportResolution() ?: "Original") }
    var quality by remember { mutableStateOf(PreferencesManager.getVideoExportQuality() ?: QualityPreset.HIGH.name) }
    // The lambda reads codec, resolution and quality at call time, so each handler below must
    // assign its new value before calling it or the previous choice would be saved.
    val saveVideo = {
        PreferencesManager.saveVideoExportSettings(codec, resolution, PreferencesManager.getVideoExportBitrate(), quality)
    }
    // Codecs are stored by enum name; valueOf only ever receives names taken from the entries, and
    // turns them back into display names.
    ChoiceRow("Video codec", ExportCodec.entries.map { it.name }, codec, { ExportCodec.valueOf(it).displayName }) {
        codec = it; saveVideo()
    }
    // Resolution is stored as a display string, with "Original" placed before the presets.
    ChoiceRow("Video resolution", listOf("Original") + ExportResolution.presets.map { it.displayName }, resolution, { it }) {
        resolution = it; saveVideo()
    }
    ChoiceRow("Video quality", QualityPreset.entries.map { it.name }, quality, { QualityPreset.valueOf(it).displayName }) {
        quality = it; saveVideo()
    }

    var photoFormat by remember { mutableStateOf(PreferencesManager.getPhotoExportFormat() ?: PhotoFormat.JPEG.name) }
    // The slider needs a Float, so the stored integer quality is widened here and cut back with
    // toInt on each save.
    var photoQuality by remember { mutableFloatStateOf(PreferencesManager.getPhotoExportQuality().toFloat()) }
    ChoiceRow("Photo format", PhotoFormat.entries.map { it.name }, photoFormat, { PhotoFormat.valueOf(it).displayName }) {
        photoFormat = it
        // The format is always saved together with the current slider quality.
        PreferencesManager.savePhotoExportSettings(photoFormat, photoQuality.toInt())
    }
    Text("Photo quality: ${photoQuality.toInt()}", style = MaterialTheme.typography.bodyMedium)
    // steps = 49 puts 49 stops between 50 and 100, one per integer; dragging only updates local
    // state and the pair is saved once, when the drag ends.
    Slider(
        value = photoQuality,
        onValueChange = { photoQuality = it },
        onValueChangeFinished = { PreferencesManager.savePhotoExportSettings(photoFormat, photoQuality.toInt()) },
        valueRange = 50f..100f,
        steps = 49
    )
}

@Composable
private fun ExportFolderRow(label: String, path: Uri?, defaultName: String, onChoose: () -> Unit, onReset: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(path?.lastPathSegment ?: defaultName, style = MaterialTheme.typography.bodySmall)
        }
        if (path != null) TextButton(onClick = onReset) { Text("Reset") }
        TextButton(onClick = onChoose) { Text("Choose") }
    }
}

/**
 * A repository section: its switch, [content] (its entries and choices), and a button that imports
 * a picked folder through [import] off the main thread.
 */
@Composable
private fun RepositorySection(
    title: String,
    kind: String,
    enabled: StateFlow<Boolean>,
    onEnabledChange: (Boolean) -> Unit,
    import: suspend (Context, Uri) -> Unit,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isEnabled by enabled.collectAsState()
    // The context is captured during composition and the import runs on Dispatchers.IO in this
    // composition's scope, so it is cancelled if the section leaves composition.
    val picker = rememberFolderPicker { uri, _ -> scope.launch(Dispatchers.IO) { import(context, uri) } }
    SectionTitle(title)
    // The kind string also builds the switch label and the import button text, e.g. "Use DCP
    // repository".
    SwitchRow("Use $kind repository", isEnabled, onEnabledChange)
    content()
    OutlinedButton(onClick = { picker.launch(null) }) { Text("Import $kind folder") }
}

@Composable
private fun RepositoryEntryRow(name: String, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        IconButton(onClick = onRemove) { Icon(Icons.Outlined.Delete, "Remove $name") }
    }
}

/** The DCP repository, with the profile filter and the device choice. */
@Composable
private fun DcpSettings() = RepositorySection(
    "DCP profiles", "DCP", PreferencesManager.dcpRepoEnabled, PreferencesManager::setDcpRepoEnabled, ::importDcpFolder
) {
    val filter by PreferencesManager.dcpFilter.collectAsState()
    val device by PreferencesManager.dcpSelectedDevice.collectAsState()
    val profiles by DcpLutRepository.dcpFiles.collectAsState()
    // DcpFilter holds the labels of the stored modes, in the same order.
    val labels = PreferencesManager.DcpFilterMode.entries.zip(DcpFilter.entries.map { it.label }).toMap()
    // zip stops at the shorter list, so a mode with no label falls back to its constant name.
    ChoiceRow("Filter", PreferencesManager.DcpFilterMode.entries, filter, { labels[it] ?: it.name }) {
        PreferencesManager.setDcpFilter(it)
    }
    // Device names come from profile metadata, skipping profiles without one, with duplicates
    // removed and sorted; the row is hidden when no profile names a device.
    val devices = profiles.mapNotNull { it.metadata?.deviceModel }.distinct().sorted()
    if (devices.isNotEmpty()) {
        // A leading null option, shown as "None", lets the device choice be cleared.
        ChoiceRow("Device", listOf<String?>(null) + devices, device, { it ?: "None" }) {
            PreferencesManager.setDcpSelectedDevice(it)
        }
    }
    // Profiles are shown by profile name when metadata has one, but removed by file name.
    profiles.forEach { entry ->
        RepositoryEntryRow(entry.metadata?.profileName ?: entry.fileName) { DcpLutRepository.removeDcp(entry.fileName) }
    }
}

/** The LUT repository of .cube files. */
@Composable
private fun LutSettings() = RepositorySection(
    "LUTs", "LUT", PreferencesManager.lutRepoEnabled, PreferencesManager::setLutRepoEnabled, ::importLutFolder
) {
    val luts by DcpLutRepository.lutFiles.collectAsState()
    // LUTs have no metadata here, so each is listed and removed by its file name.
    luts.forEach { entry -> RepositoryEntryRow(entry.fileName) { DcpLutRepository.removeLut(entry.fileName) } }
}

@Composable
private fun UpdateSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set before the coroutine starts and cleared in finally, so the button comes back even if the
    // check throws or is cancelled.
    var checking by remember { mutableStateOf(false) }
    SectionTitle("About")
    Text("LanlaVel ${BuildConfig.VERSION_NAME}")
    Button(enabled = !checking, onClick = {
        checking = true
        scope.launch {
            try {
                checkForUpdateAndNotify(context)
            } finally {
                checking = false
            }
        }
    }) { Text(if (checking) "Checking…" else "Check for updates") }
}
