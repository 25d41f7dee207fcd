/*
 * Scans one barcode for a ScannerTypes value and reports the first code through onBarcodeScanned.
 * BarcodeScannerView decides once whether the device has a camera. With a camera, CameraScanner
 * handles the permission flow and calls bindCamera, which sends CameraX preview and image analysis
 * to the lifecycle owner. Without a camera, SimulatedScanner treats a typed code as the scan. Both
 * paths report through the same guarded onScanned callback, so later codes are ignored.
 */
package velsanix.mobile.ui.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import velsanix.mobile.R
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.utils.ImageAnalyzer
import velsanix.mobile.viewmodel.barcodeScanner.ScannerTypes

/**
 * Barcode scanner for the given scanner type. With a camera it scans the camera picture once the
 * camera permission is granted; on a device without a camera it shows the simulated scanner, where
 * a typed code is the scan result. onBarcodeScanned is called once, with the first code read.
 */
@Composable
fun BarcodeScannerView(
    scannerType: ScannerTypes,
    lifecycleOwner: LifecycleOwner,
    modifier: Modifier = Modifier,
    onBarcodeScanned: (String) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // remember with no key runs the feature check once while this composable stays in the
    // composition, not on every recomposition.
    val hasCamera = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // A camera delivers many frames with the same code; only the first one is handed on.
    var scanned by remember { mutableStateOf(false) }
    // Both scanner paths call this wrapper, never onBarcodeScanned directly. The flag is set
    // before the call, so codes that arrive after the first are dropped.
    val onScanned: (String) -> Unit = { code ->
        if (!scanned) {
            scanned = true
            onBarcodeScanned(code)
        }
    }

    Column(
        modifier = modifier
            .background(colorResource(R.color.backgroundPrimary))
            .padding(16.dp)
            .testTag("barcode scanner"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(scannerType.prompt),
            style = TextStyle(
                color = colorResource(R.color.textPrimary),
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
        )
        // weight(1f) gives the scanner area all the height that the prompt and exit button leave
        // over.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // CameraScanner and SimulatedScanner are alternatives. The choice rests on hasCamera,
            // which doesn't change while this composable remains.
            if (hasCamera) {
                CameraScanner(scannerType, lifecycleOwner, onScanned)
            } else {
                SimulatedScanner(onScanned)
            }
        }
        Button(
            text = stringResource(R.string.barcode_scanner_button_exit_scanner),
            modifier = Modifier.testTag("barcode scanner exit"),
            style = ButtonStyle.BORDERLESS,
            onClick = onClose
        )
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun CameraScanner(
    scannerType: ScannerTypes,
    lifecycleOwner: LifecycleOwner,
    onScanned: (String) -> Unit
) {
    val context = LocalContext.current
    // The accompanist permission state updates itself after each request, which recomposes the
    // when block below.
    val permission = rememberPermissionState(Manifest.permission.CAMERA)
    // Tells a request the user has answered apart from one not yet made: without a rationale
    // after an answer, the system no longer asks and only the app settings can grant it.
    var requested by rememberSaveable { mutableStateOf(false) }
    // This is set only by bindCamera's failure callback, and a plain remember means it does not
    // survive recreation.
    var cameraFailed by remember { mutableStateOf(false) }

    // A Unit key runs this once when the composable enters the composition. The request is made
    // only if the permission is still missing, and requested is marked first so the denied branch
    // can be reached afterwards.
    LaunchedEffect(Unit) {
        if (!permission.status.isGranted) {
            requested = true
            permission.launchPermissionRequest()
        }
    }

    when {
        // A camera failure is checked first, so the error message replaces the preview even though
        // the permission is granted.
        cameraFailed -> ScannerMessage(stringResource(R.string.barcode_scanner_error_default))

        // AndroidView calls its factory only when it creates the PreviewView, so the camera is
        // bound once per view and not on each recomposition.
        permission.status.isGranted -> AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { viewContext ->
                PreviewView(viewContext).also { previewView ->
                    bindCamera(viewContext, lifecycleOwner, previewView, scannerType, onScanned) {
                        cameraFailed = true
                    }
                }
            }
        )

        // This branch needs a request to have been made and no rationale to be offered. Together
        // these mean the system will no longer show the dialog, so the user is sent to this app's
        // details page in settings.
        requested && !permission.status.shouldShowRationale -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ScannerMessage(stringResource(R.string.barcode_scanner_permissions_message_denied))
            Button(
                text = stringResource(R.string.barcode_scanner_button_settings),
                style = ButtonStyle.FILLED,
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            )
        }

        else -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ScannerMessage(stringResource(R.string.barcode_scanner_permissions_message_not_determined))
            Button(
                text = stringResource(R.string.common_button_continue),
                style = ButtonStyle.FILLED,
                onClick = {
                    requested = true
                    permission.launchPermissionRequest()
                }
            )
        }
    }
}

/**
 * Binds the back camera's preview and the barcode analysis to the lifecycle owner.
 */
private fun bindCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    scannerType: ScannerTypes,
    onScanned: (String) -> Unit,
    onFailure: () -> Unit
) {
    // The provider listener and the analyzer both run on the main thread. This lets onScanned and
    // onFailure change Compose state directly.
    val mainExecutor = ContextCompat.getMainExecutor(context)
    // getInstance returns a future, and the listener below runs once it completes.
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener({
        try {
            // get() is called inside the completion listener, so it returns at once or throws, and
            // any throw goes to onFailure.
            val provider = providerFuture.get()
            val preview = Preview.Builder().build()
            preview.surfaceProvider = previewView.surfaceProvider
            // With KEEP_ONLY_LATEST, frames that arrive while one is being analysed are dropped,
            // leaving only the newest to be analysed next.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Of the barcodes found in one frame, only the first with a non-null rawValue is
            // reported, and the analyzer's second argument is ignored. The onScanned guard
            // upstream drops repeats from later frames.
            analysis.setAnalyzer(mainExecutor, ImageAnalyzer(scannerType.barcodeFormats) { barcodes, _ ->
                barcodes.firstNotNullOfOrNull { it.rawValue }?.let(onScanned)
            })
            // Use cases bound earlier to this process-wide provider are removed before binding
            // this preview and analysis to the back camera.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        } catch (e: Exception) {
            onFailure()
        }
    }, mainExecutor)
}

/**
 * The simulated scanner of a device without a camera: the code typed in is the scan result.
 */
@Composable
private fun SimulatedScanner(onScanned: (String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes.
    var code by rememberSaveable { mutableStateOf("") }
    // The keyboard Done action and the button share this lambda. Blank input is ignored and the
    // rest is trimmed, so "  1234 " is reported as "1234".
    val submit = { if (code.isNotBlank()) onScanned(code.trim()) }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ScannerMessage(stringResource(R.string.barcode_scanner_simulated_scanner_instructions))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("barcode scanner simulated input"),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() })
        )
        // The button is enabled by the same non-blank test that submit applies.
        Button(
            text = stringResource(R.string.common_button_done),
            modifier = Modifier.testTag("barcode scanner simulated submit"),
            style = ButtonStyle.FILLED,
            enabled = code.isNotBlank(),
            onClick = submit
        )
    }
}

/**
 * Shared by the error, permission and simulated-scanner messages so they all look the same.
 */
@Composable
private fun ScannerMessage(text: String) {
    Text(
        text = text,
        style = TextStyle(
            color = colorResource(R.color.textSecondary),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
    )
}
