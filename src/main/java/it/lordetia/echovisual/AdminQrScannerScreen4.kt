package it.lordetia.echovisual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state is owned and hoisted by the caller. This screen only reads and writes the shared
 * holders.
 */
@Composable
private fun AdminQrScannerScreen4(
    user: AppUser,
    deductingPoints: MutableState<Boolean>,
    pendingDeductQrToken: MutableState<String?>,
    pendingPointsUserId: MutableState<Int?>,
    savedMessage: MutableState<String>,
    showDeductDialog: MutableState<Boolean>,
    scope: CoroutineScope
) {
    Column {
        Text("Scegli quanti punti aggiungere o togliere all'utente collegato a questo QR.")
        Spacer(Modifier.height(10.dp))

        // Each amount gets one row with a deduct and an add button. The same value is passed to
        // both calls, so both directions always offer identical steps.
        listOf(10, 50, 500, 1000).forEach { points ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The deduct button reads the pending QR token, and the add button reads the
                // pending user ID. So one action can be possible while the other is not.
                Button(
                    onClick = {
                        val token = pendingDeductQrToken.value ?: return@Button
                        deductingPoints.value = true
                        savedMessage.value = "Rimozione punti in corso..."
                        scope.launch {
                            // The busy flag is set and a progress message shown before launching.
                            // The click reads the flag, so every button is disabled until this
                            // call resets it.
                            deductPoints(points, user, token, savedMessage, deductingPoints, showDeductDialog)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !deductingPoints.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.White)
                ) {
                    DeductButtonContent(points, deductingPoints)
                }

                // A null ID or an ID of zero or below is rejected here. Only an error message is
                // set, and deductingPoints stays false, so the buttons remain enabled.
                Button(
                    onClick = {
                        val scannedUserId = pendingPointsUserId.value
                        if (scannedUserId == null || scannedUserId <= 0) {
                            savedMessage.value = "Errore: ID utente non valido nel QR."
                            return@Button
                        }

                        deductingPoints.value = true
                        savedMessage.value = "Aggiunta punti in corso..."
                        scope.launch {
                            addPoints(points, user, scannedUserId, savedMessage, deductingPoints, showDeductDialog)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !deductingPoints.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.White)
                ) {
                    AddButtonContent(points, deductingPoints)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
