/*
 * Lets an admin scan a customer's coupon QR, save it on the server and then open a points dialog
 * for that customer, while listing the recorded scans with buttons to revoke or reactivate each
 * one. A scan result is parsed and saved through saveAdminQrScan, and the list is reloaded. Only
 * after that are the pending token and numeric user id stored and the dialog raised, so
 * QrPointsButtons works on the latest scan. savedMessage is shared by the save, the list load, the
 * revoke and reactivate calls and the dialog, so whichever call finished last decides the text
 * shown.
 */
package it.lordetia.echovisual

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

/**
 * The admin's scanner: scans a customer's coupon QR, records it, then opens the points dialog for
 * it; below, the recorded scans, each of which can be revoked or made active again.
 */
@Composable
fun AdminScannerScreen(user: AppUser) {
    val scope = rememberCoroutineScope()
    // Created once and kept across recompositions, so the list, revoke and regenerate calls all
    // use one AdminScansApi instance.
    val api = remember { retrofit().create(AdminScansApi::class.java) }
    val savedMessage = remember { mutableStateOf("") }
    // The scan just saved, shown in its own panel above the list; it stays null until a save
    // returns a scan.
    val savedRecord = remember { mutableStateOf<QrScanRecord?>(null) }
    val scans = remember { mutableStateListOf<QrScanRecord>() }
    val deductingPoints = remember { mutableStateOf(false) }
    // This and the next holder are handed to QrPointsButtons and describe the last scan: its
    // database token and its customer id, which is null when the QR's userId is not a whole
    // number.
    val pendingDeductQrToken = remember { mutableStateOf<String?>(null) }
    val pendingPointsUserId = remember { mutableStateOf<Int?>(null) }
    val showDeductDialog = remember { mutableStateOf(false) }

    // Replaces the whole list with the server's copy. A reply with success false keeps the old
    // list and shows only the server's message, and a thrown error shows a fixed Italian text.
    suspend fun reloadScans() {
        try {
            val response = api.getQrScans()
            if (response.success) {
                scans.clear()
                scans.addAll(response.scans)
            } else {
                savedMessage.value = response.message
            }
        } catch (e: Exception) {
            savedMessage.value = "Impossibile caricare le scansioni."
        }
    }

    // Runs a revoke or regenerate call and patches only the matching row, found by qrToken,
    // instead of reloading the list. A reply without a scan, or a token no longer listed, leaves
    // the list untouched but still shows the reply's message.
    suspend fun changeScan(call: suspend () -> RevokeQrScanResponse) {
        try {
            val response = call()
            savedMessage.value = response.message
            val scan = response.scan ?: return
            val index = scans.indexOfFirst { it.qrToken == scan.qrToken }
            if (index >= 0) scans[index] = scan
        } catch (e: Exception) {
            savedMessage.value = CONNECTION_ERROR
        }
    }

    // The Unit key runs the first load once, when the screen enters composition, and never again
    // on recomposition.
    LaunchedEffect(Unit) { reloadScans() }

    // A cancelled scan gives null contents and returns at once, so nothing is saved and no dialog
    // opens.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val value = result.contents ?: return@rememberLauncherForActivityResult
        val record = parseQrText(value)
        // When parsing finds no token, the raw scanned text is stored as the token, so a plain
        // code such as BUONO-1234 is still saved.
        val qrTokenForDatabase = record.qrToken.ifBlank { value }
        scope.launch {
            try {
                val response = saveAdminQrScan(user, qrTokenForDatabase, value, record)
                savedMessage.value = response.message
                savedRecord.value = response.scan
            } catch (e: Exception) {
                savedMessage.value = CONNECTION_ERROR
            }
            // Runs whether the save succeeded or failed, so the list matches the server; the
            // dialog below is raised in both cases.
            reloadScans()
            pendingDeductQrToken.value = qrTokenForDatabase
            // toIntOrNull turns "3" into 3, but gives null for letters such as "abc".
            pendingPointsUserId.value = record.userId.toIntOrNull()
            showDeductDialog.value = true
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenTitle("Scanner QR")
        Button(
            onClick = { scanner.launch(ScanOptions().setPrompt("Inquadra il QR del cliente")) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C2DFF), contentColor = Color.White)
        ) {
            Text("Scansiona QR", fontWeight = FontWeight.Black)
        }
        if (savedMessage.value.isNotBlank()) {
            Text(savedMessage.value, color = Color(0xFFFFC83D), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Uses the panel without actions, so the just-saved scan has no buttons, while the rows
        // below get Revoca and Rigenera.
        savedRecord.value?.let { ScanRecordPanel(it) }
        ScreenTitle("Scansioni registrate")
        scans.forEach { record ->
            ScanRecordPanel(record) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons send the signed-in admin's id with the row's token, and
                    // changeScan replaces the row from the reply.
                    Button(onClick = { scope.launch { changeScan { api.revokeQrScan(user.id, record.qrToken) } } }) {
                        Text("Revoca")
                    }
                    Button(onClick = { scope.launch { changeScan { api.regenerateQrScan(user.id, record.qrToken) } } }) {
                        Text("Rigenera")
                    }
                }
            }
        }
    }

    // The dialog itself only offers Chiudi; the points actions come from QrPointsButtons, which is
    // also handed showDeductDialog.
    if (showDeductDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeductDialog.value = false },
            confirmButton = { TextButton(onClick = { showDeductDialog.value = false }) { Text("Chiudi") } },
            title = { Text("Punti") },
            text = {
                Column {
                    QrPointsButtons(
                        user, deductingPoints, pendingDeductQrToken, pendingPointsUserId,
                        savedMessage, showDeductDialog, scope
                    )
                    // Repeats the shared message inside the dialog, so the outcome of a points
                    // action is readable while the dialog is open.
                    Text(savedMessage.value, fontWeight = FontWeight.Bold)
                }
            }
        )
    }
}

/** One recorded scan: number, customer, dates, status and how often it was scanned. */
@Composable
private fun ScanRecordPanel(record: QrScanRecord, actions: @Composable () -> Unit = {}) {
    EchoPanel(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Scansione n. ${record.scanNumber} · ${record.email}", color = Color.White, fontWeight = FontWeight.Black)
            // A revoked scan adds its revocation time after the status, as "stato <status> dal
            // <revokedAt>"; otherwise the status is followed directly by the count.
            Text(
                "Utente ${record.userId} · uso ${record.usageDate}\n" +
                    "attivazione ${record.activationDate} · scadenza ${record.expiryDate}\n" +
                    "stato ${record.status}${if (record.revoked) " dal ${record.revokedAt}" else ""} · " +
                    "scansioni ${record.scanCount}",
                color = Color(0xFFC6CED8),
                fontSize = 13.sp
            )
            actions()
        }
    }
}
