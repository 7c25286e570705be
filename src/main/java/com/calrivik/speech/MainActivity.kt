/*
 * Builds the speech setup screen from one snapshot of setup state, made by setupState from the
 * files, permission, system settings and Piper voices. The snapshot is kept under the refresh
 * counter as its key, so a new value of that counter makes it again. The counter goes up after the
 * microphone permission result and after the model download attempt, and SetupScreenActions gets
 * the counter too. SetupScreenContent lays the snapshot out as numbered step cards and test
 * sections. Voice cards also collect the data store's state, so stored download progress shows
 * while it is being written.
 */
package com.calrivik.speech

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.calrivik.library.downloadservice.downloadItems
import com.calrivik.library.ui.Button
import com.calrivik.library.ui.Card
import com.calrivik.library.ui.DynamicTheme
import com.calrivik.library.ui.OutlinedButton
import com.calrivik.library.ui.Scaffold
import com.calrivik.library.ui.Text
import com.calrivik.library.util.DataStoreUtils
import com.calrivik.speech.util.PiperModel
import com.calrivik.speech.util.PiperVoiceRegistry
import com.calrivik.speech.util.SpeechSetupUiState
import com.calrivik.speech.util.TtsVoiceUiState
import com.calrivik.speech.util.WhisperOnnxEngine
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Root content of MainActivity: the setup screen in the app's theme.
private val rootContent: @Composable () -> Unit = { DynamicTheme { SetupScreen() } }

/**
 * Wraps rootContent in a Compose lambda instance under a fixed key, with tracking turned off.
 */
@JvmField
internal val rootContentLambda: ComposableLambdaImpl =
    composableLambdaInstance(629075409, false, rootContent) as ComposableLambdaImpl

/**
 * SettingsStepContent uses this as the label of its kind 0 button; the TTS label below is used by
 * every other kind.
 */
val voiceInputSettingsButtonContent: @Composable RowScope.() -> Unit = { Text("Open voice input settings") }

val ttsSettingsButtonContent: @Composable RowScope.() -> Unit = { Text("Open text-to-speech settings") }

// Sample sentence per voice code for the voice test; codes without one speak the "en" entry.
internal val SAMPLE_SENTENCES = mapOf(
    "en" to "Hello! This is how this voice sounds.",
    "de" to "Hallo! So klingt diese Stimme.",
    "fr" to "Bonjour ! Voici comment sonne cette voix.",
    "es" to "¡Hola! Así suena esta voz.",
)

/**
 * Builds the store, permission launcher and actions, reloads the state snapshot when needed and
 * starts the model download when the model is missing.
 */
@Composable
fun SetupScreen() {
    val context = LocalContext.current
    // Bumping this counter is the only thing that makes the state snapshot below be computed
    // again.
    val refresh = remember { mutableIntStateOf(0) }
    val ds = remember {
        // Reuses the shared DataStoreUtils instance. On first use it makes one from the
        // application context and stores it, so later calls get the same store.
        DataStoreUtils.instance ?: DataStoreUtils(context.applicationContext).also { DataStoreUtils.instance = it }
    }
    val micRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Runs whether or not the permission was granted, so hasMic is read again in both cases.
        refresh.intValue++
    }
    val actions = remember {
        // Remembered once, so the actions keep this first launcher, counter and store for the life
        // of the screen.
        SetupScreenActions({ micRequest.launch(Manifest.permission.RECORD_AUDIO) }, context, refresh, ds)
    }
    // Back in front: the settings screens may have changed the defaults.
    LifecycleResumeEffect(actions) {
        actions.refresh()
        // Nothing needs undoing on pause.
        onPauseOrDispose { }
    }
    // The snapshot is recomputed only when the counter changes. For example, the counter going
    // from 0 to 1 after the permission dialog is a new key, so setupState runs again.
    val state = remember(refresh.intValue) { setupState(context) }
    // The Whisper model is fetched as soon as the screen finds it missing.
    LaunchedEffect(state.modelReady) {
        // The effect is keyed on modelReady, so it does not run again if a failed download leaves
        // the flag false.
        if (!state.modelReady) {
            // runCatching swallows any download failure. The counter below then goes up whether or
            // not the files arrived.
            runCatching { downloadItems(context, ds, WhisperOnnxEngine.MODEL_FILES) }
            refresh.intValue++
        }
    }
    Scaffold { padding -> SetupScreenContent(state, actions)(padding) }
}

/**
 * Reads every value synchronously from the file system, permissions and secure settings at the
 * moment of the call.
 */
internal fun setupState(context: Context): SpeechSetupUiState {
    val modelFiles = WhisperOnnxEngine.MODEL_FILES.map { File(context.filesDir, it.fileName) }
    val resolver = context.contentResolver
    // This setting holds a flattened component name. A missing setting or one that cannot be
    // parsed gives null, and a null recognizer makes isRecognizerDefault false.
    val recognizer = Settings.Secure.getString(resolver, "voice_recognition_service")
        ?.let { ComponentName.unflattenFromString(it) }
    val voices = PiperVoiceRegistry.ALL.map {
        TtsVoiceUiState(it.code, it.bcp47, it.iso3, it.nativeName, it.englishName,
            PiperVoiceRegistry.isExtracted(context, it), it.sizeEstimateMb, it.quality)
    }
    // modelReady needs every model file to be a regular file; an empty file list counts as ready.
    // installedBytes sums only the Whisper files, and missing ones add 0. ttsModelReady is true
    // when any voice is extracted or when PiperModel is.
    return SpeechSetupUiState(
        modelReady = modelFiles.all { it.isFile },
        hasMic = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        isRecognizerDefault = recognizer?.packageName == context.packageName,
        ttsModelReady = voices.any { it.isInstalled } || PiperModel.isExtracted(context),
        isTtsDefault = Settings.Secure.getString(resolver, Settings.Secure.TTS_DEFAULT_SYNTH) == context.packageName,
        ttsVoices = voices,
        installedBytes = modelFiles.sumOf { it.length() },
        currentTestLang = Locale.getDefault().language,
    )
}

@Composable
fun StepCard(index: Int, label: String, done: Boolean, content: ComposableLambda) {
    // The Card's column scope is passed to StepCardBody as its receiver argument.
    Card(modifier = Modifier.fillMaxWidth()) { StepCardBody(index, label, done, content)(this) }
}

// Step contents: kind 0 the speech model, 1 the microphone, 2 the voices.
internal class StepContent(
    private val state: SpeechSetupUiState,
    private val actions: SetupScreenActions,
    private val kind: Int,
) {
    // The remembered step lambda that runs content stays the same while the state changes, so
    // content runs the body with the force bit: a skippable call would keep the old state.
    @Suppress("UNCHECKED_CAST")
    val content: (Composer, Int) -> Unit = { composer, _ -> (body as (Composer, Int) -> Unit)(composer, 1) }

    private val body: @Composable () -> Unit = {
        when (kind) {
            // Shows the summed model file size, formatted for the device locale.
            0 -> Text(
                if (state.modelReady) "Installed • " + Formatter.formatShortFileSize(LocalContext.current, state.installedBytes)
                else "Not installed yet"
            )
            1 -> if (state.hasMic) Text("Microphone allowed")
            else Button(onClick = actions::requestMicPermission) { Text("Allow microphone") }
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every voice gets a card, installed or not.
                state.ttsVoices.forEach { VoiceCard(it, actions) }
            }
        }
    }
}

@Composable
internal fun VoiceCard(voice: TtsVoiceUiState, actions: SetupScreenActions) {
    // This scope belongs to the card, so its coroutines are cancelled when the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set by LaunchVoiceAction before it launches and cleared in runVoiceTest's finally block.
    val downloading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val readProgress = remember(voice) {
        // Kind 1 clamps the number returned by the kind 0 VoiceCardAction into 0..1.
        ProgressOrAction(VoiceCardAction(actions, voice, 0), 1)
    }
    // Recomposed whenever the store changes, so the stored progress shows as it is written.
    actions.ds.state.collectAsState().value
    // Truncates the fraction to a whole percentage: 0.456 becomes 45. A NaN fraction becomes 0.
    val progress = ((readProgress() as Float) * 100).toInt()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${voice.nativeName} (${voice.englishName})", fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium)
                        if (voice.isInstalled) {
                            Spacer(Modifier.width(6.dp))
                            Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text("${voice.code.uppercase()} • ${voice.bcp47} • ${voice.quality} • 22050 Hz • ~${voice.sizeEstimateMb} MB",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            if (!voice.isInstalled) {
                // The bar shows only between 1% and 99%, or while the flag is set. A stored 1.0
                // (100) hides it once the flag clears.
                if (progress in 1..99 || downloading.value) {
                    LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth())
                    Text("Downloading… $progress%", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall)
                }
                val install = remember(voice) {
                    // The download runs blocking inside the action, which runVoiceTest runs on the
                    // IO dispatcher. Its result text, blank on success, goes to the message, and
                    // the actions then refresh.
                    LaunchVoiceAction(scope, downloading,
                        { runBlocking { actions.downloadVoice(voice.code) } },
                        { message.value = it; actions.refresh() })
                }
                // Disabled while the flag is set, so a second click cannot start another download
                // for this voice.
                Button(onClick = install, enabled = !downloading.value) {
                    Text(if (downloading.value) "Downloading…" else "Install")
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Installed", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                    val delete = remember(voice) {
                        // Kind 0 calls the kind 1 VoiceCardAction only for its side effect and
                        // discards the result.
                        ProgressOrAction(VoiceCardAction(actions, voice, 1), 0)
                    }
                    OutlinedButton(onClick = { delete() }) { Text("Delete") }
                }
            }
            // A successful install stores a blank message, so this line shows only after a
            // failure.
            if (message.value.isNotBlank()) {
                Text(message.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Runs the action off the main thread and reports "" on success or the failure's message.
suspend fun runVoiceTest(action: () -> Unit, onResult: (String) -> Unit, running: MutableState<Boolean>) {
    try {
        // The action runs on the IO dispatcher, so a blocking download does not run on the calling
        // thread.
        withContext(Dispatchers.IO) { action() }
        onResult("")
    } catch (e: Throwable) {
        // Catches every Throwable. A failure with no message shows its toString instead, after
        // "Failed: ".
        onResult("Failed: " + (e.message ?: e.toString()))
    } finally {
        // Runs on success and on failure, so the Install button is enabled again in both cases.
        running.value = false
    }
}

@Composable
fun TestSection(enabled: Boolean) {
    val context = LocalContext.current
    val status = remember { mutableStateOf("") }
    val heard = remember { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.try_it), fontWeight = FontWeight.Bold)
            // Each click makes a new recognizer bound to WhisperRecognitionService. The previous
            // result is cleared before listening starts.
            Button(onClick = {
                val recognizer = SpeechRecognizer.createSpeechRecognizer(context,
                    ComponentName(context, WhisperRecognitionService::class.java))
                recognizer.setRecognitionListener(TestSectionRecognitionListener(status, recognizer, heard))
                heard.value = ""
                status.value = "Listening…"
                recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
            }, enabled = enabled) { Text("Start listening") }
            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary)
            if (heard.value.isNotBlank()) Text(stringResource(R.string.heard, heard.value))
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TtsTestSection(enabled: Boolean, installedVoices: List<TtsVoiceUiState>, currentTestLang: String) {
    val context = LocalContext.current
    // Starts at the device locale's language code, as setupState put it in currentTestLang.
    val selected = remember { mutableStateOf(currentTestLang) }
    // Typed Any? so StateCallback, which takes a MutableState<Any?>, can flip it.
    val expanded = remember { mutableStateOf<Any?>(false) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val status = remember { mutableStateOf("") }
    @Suppress("UNCHECKED_CAST")
    DisposableEffect(Unit) {
        // Runs once. Kind 0 registers a disposal that shuts down any TextToSpeech held in tts when
        // the section leaves composition.
        StateCallback(tts as MutableState<Any?>, 0)(this) as DisposableEffectResult
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.try_the_voice), fontWeight = FontWeight.Bold)
            if (installedVoices.isNotEmpty()) {
                // If the selected code is not an installed voice, the field shows the first
                // installed one; selected itself is left unchanged.
                val chosen = installedVoices.firstOrNull { it.code == selected.value } ?: installedVoices.first()
                ExposedDropdownMenuBox(expanded.value as Boolean,
                    { StateCallback(expanded, 6)(it) }) {
                    OutlinedTextField("${chosen.nativeName} (${chosen.englishName})", {}, readOnly = true,
                        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth())
                    ExposedDropdownMenu(expanded = expanded.value as Boolean, onDismissRequest = { expanded.value = false }) {
                        installedVoices.forEach { voice ->
                            DropdownMenuItem(text = { Text("${voice.nativeName} (${voice.englishName})") }, onClick = {
                                selected.value = voice.code
                                expanded.value = false
                            })
                        }
                    }
                }
            }
            val speak = remember(installedVoices) {
                // Rebuilt only when the installed voice list changes, and it is given its own copy
                // of that list.
                VoiceTestAction(ArrayList(installedVoices), SAMPLE_SENTENCES, tts, context, status, selected)
            }
            Button(onClick = { speak() }, enabled = enabled) { Text("Speak") }
            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.primary)
        }
    }
}
