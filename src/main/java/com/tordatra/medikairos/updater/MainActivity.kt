/*
 * Shows a Compose screen that reports the installed state of the package named by
 * BuildConfig.MEDIKAIROS_PACKAGE and the download or install progress published by
 * UpdateProgressManager, with three buttons that hand uninstall, stop and start to RootInstaller.
 * Each time the hosting lifecycle reaches ON_START, the screen starts UpdateService and reads the
 * package info again, so the table refreshes whenever the user comes back to the screen. The
 * progress flow is shared state: UpdateProgressManager drives the progress section, and this
 * screen resets it only once the package is found installed after progress has reached 100.
 */
package com.tordatra.medikairos.updater

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tordatra.medikairos.updater.ui.theme.MediKairosUpdaterTheme
import com.tordatra.medikairos.updater.update.UpdateProgressManager
import com.tordatra.medikairos.updater.update.UpdateService

/**
 * Passes the activity itself as the Context and this app's own BuildConfig.VERSION_NAME, so the
 * header shows this app's version while the table shows the managed package's version.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MediKairosUpdaterTheme {
                MediKairosUpdater(this, BuildConfig.VERSION_NAME)
            }
        }
    }
}

/**
 * Builds the whole screen from two states: the collected download progress and the PackageInfo
 * looked up on each ON_START; versionName defaults to empty, which renders as "Versión " with
 * nothing after it.
 */
@Composable
fun MediKairosUpdater(context: Context, versionName: String = "") {
    val downloadProgress by UpdateProgressManager.downloadProgress.collectAsState()
    // Null means either the lookup has not run yet or it failed; both cases show "Not Install" in
    // the table.
    var packageInfo by remember { mutableStateOf<PackageInfo?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is removed and added again if the owner changes;
    // onDispose removes it so the lifecycle keeps no reference to a composition that has left the
    // screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // Runs on every ON_START, so returning to the screen calls startService again,
                // which on Android delivers a new start to the service if it is already running.
                context.startService(Intent(context, UpdateService::class.java))
                // Flag 0 asks for the basic PackageInfo only; when the package is absent the call
                // throws and the catch below stores null.
                packageInfo = try {
                    context.packageManager.getPackageInfo(BuildConfig.MEDIKAIROS_PACKAGE, 0)
                        .also {
                            // The value is read when the event fires, and .also runs only after a
                            // lookup that succeeded, so a reset needs both a finished download
                            // (100) and the package now being installed; a failed lookup leaves
                            // the progress untouched.
                            if (downloadProgress == 100) {
                                UpdateProgressManager.reset()
                            }
                        }
                } catch (e: Exception) {
                    null
                }
            }
        }
        // A newly added observer receives the events up to the lifecycle's current state, so
        // ON_START also fires right away if the screen is already started.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Read from the configuration on each recomposition; for example an 800 dp wide screen gets
    // 120 dp side padding, and a 360 dp phone gets 4 dp; the table, progress bar and buttons all
    // use this value.
    val horizontalPadding = if (context.resources.configuration.screenWidthDp > 600) 120.dp else 4.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        Image(
            painter = painterResource(id = R.drawable.ic_circle_medikairos),
            contentDescription = "MediKairos Logo",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 350.dp)
                .fillMaxHeight(0.3f)
                .padding(top = 20.dp)

        )


        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "MediKairos Manager",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 32.sp,
            textAlign = TextAlign.Center
        )

        Text(
            text = "Versión $versionName",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
        // Any value outside 0..100 hides the whole progress section; 0 to 99 shows download
        // progress and exactly 100 switches to the installing message.
        if (downloadProgress in 0..100) {
            Spacer(modifier = Modifier.height(24.dp))
            // Texto de progreso de descarga / instalación
            val statusText = if (downloadProgress == 100) {
                "Installing MediKairos... Please wait"
            } else {
                "Downloading MediKairos: $downloadProgress%"
            }

            Text(
                text = statusText,
                fontSize = 24.sp
            )


            Spacer(modifier = Modifier.height(16.dp))

            // Barra de progreso
            if (downloadProgress != 100) {
                // Determinate bar: a progress of 42 maps to 0.42f; the empty drawStopIndicator
                // stops the bar from drawing its end marker.
                LinearProgressIndicator(
                    progress = { downloadProgress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .height(16.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    drawStopIndicator = {}
                )
            } else {
                // Mostrar una barra de progreso indeterminada si la instalación está en curso
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .height(16.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }
        }

        Spacer(modifier = Modifier.height(48.dp))
        // Table Layout

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .border(1.dp, Color.Gray)
        ) {
            // Encabezados de la tabla
            Row(modifier = Modifier.border(1.dp, Color.Gray)) {
                // isHeader only switches the text to bold, so in every row the label cell is
                // normal weight and the value cell is bold.
                TableCell("Environment", weight = 1f, isHeader = false)
                TableCell("prod", weight = 1f, isHeader = true)
            }
            Row(modifier = Modifier.fillMaxWidth().border(1.dp, Color.Gray)) {
                TableCell("Version Name:", weight = 1f, isHeader = false)
                // Two cells of weight 1f split the row into equal halves.
                TableCell(packageInfo?.versionName ?: "Not Install", weight = 1f, isHeader = true)
            }
            Row(modifier = Modifier.fillMaxWidth().border(1.dp, Color.Gray)) {
                TableCell("Version Code:", weight = 1f, isHeader = false)
                // The code is turned into text for display, with the same fallback text as the
                // version name when no package info is held.
                TableCell(
                    packageInfo?.versionCode?.toString() ?: "Not Install", weight = 1f, isHeader = true
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // The buttons carry no state of their own; each click calls RootInstaller directly, and
        // the table shows any change only after the next ON_START lookup.
        ActionButtonsCell(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            uninstall = { RootInstaller.uninstallApp() },
            onStart = { RootInstaller.startApp() },
            onStop = { RootInstaller.forceStopApp() }
        )

        Spacer(modifier = Modifier.height(20.dp))

    }
}

// Celda de Tabla
@Composable
fun RowScope.TableCell(
    text: String,
    weight: Float,
    isHeader: Boolean = false,
    color: Color = Color.Unspecified
) {
    // weight comes from RowScope, so a cell takes width in proportion to the weights of its
    // siblings; Color.Unspecified leaves the color to the current text style.
    Text(
        text = text,
        modifier = Modifier
            .weight(weight)
            .padding(vertical = 4.dp)
            .align(Alignment.CenterVertically),
        color = color,
        fontSize = 18.sp,
        fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

// Celda de acciones con botones
@Composable
fun ActionButtonsCell(
    modifier: Modifier = Modifier, uninstall: () -> Unit, onStart: () -> Unit, onStop: () -> Unit
) {
    // Each of the three buttons gets weight 1f, so they share the row width equally after the
    // outer padding, and SpaceEvenly has no spare width left to spread.
    Row(
        modifier = modifier, horizontalArrangement = Arrangement.SpaceEvenly
    ) {

        Button(
            onClick = uninstall,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // maxLines 1 with an ellipsis keeps all three buttons at the same height when narrow
            // screens cut the labels short.
            Text(
                text = "Uninstall",
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }


        Button(
            onClick = onStop,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF45606E)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // No explicit text color here, so the label uses the button's default content color.
            Text(
                text = "Stop",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Button(
            onClick = onStart,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(
                text = "Start",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

        }
    }
}


@Preview
@Composable
fun MediKairosUpdaterPreview() {
    MediKairosUpdaterTheme {
    }
}
