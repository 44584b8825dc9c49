/*
 * Renders four rows of paired deduct and add buttons for the user tied to a scanned QR, and runs
 * the chosen points request on the caller's coroutine scope. Deducting needs the pending QR token,
 * and adding needs a positive scanned user id; both are read from holders the caller fills. Each
 * click sets the shared deductingPoints flag before launching. That disables every button until
 * runPointsAction clears the flag in its finally block. The outcome lands in savedMessage, and
 * only a successful response closes the dialog through showDeductDialog.
 */
package it.lordetia.echovisual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The points dialog's add and deduct buttons for a scanned QR. All state is owned and hoisted by
 * the caller; these buttons only read and write the shared holders.
 */
@Composable
fun QrPointsButtons(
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

        // Each amount yields one row with a deduct and an add button of equal width; for 50 the
        // labels read -50 and +50.
        listOf(10, 50, 500, 1000).forEach { points ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no pending token the tap returns before touching any state, so nothing is
                // shown; otherwise the busy flag is set before launch, so a quick second tap finds
                // the buttons already disabled.
                Button(
                    onClick = {
                        val token = pendingDeductQrToken.value ?: return@Button
                        deductingPoints.value = true
                        savedMessage.value = "Rimozione punti in corso..."
                        scope.launch {
                            deductPoints(points, user, token, savedMessage, deductingPoints, showDeductDialog)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !deductingPoints.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.White)
                ) {
                    DeductButtonContent(points, deductingPoints)
                }

                // A missing or non-positive id, such as 0, is reported in savedMessage and no
                // request is made, so the busy flag stays unset.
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

/**
 * Takes [points] from the user of the scanned QR [token]. Success closes the dialog and reports the
 * new balance; a refusal shows the server's message. [deductingPoints] is reset either way.
 */
suspend fun deductPoints(
    points: Int,
    user: AppUser,
    token: String,
    savedMessage: MutableState<String>,
    deductingPoints: MutableState<Boolean>,
    showDeductDialog: MutableState<Boolean>
) = runPointsAction(savedMessage, deductingPoints, showDeductDialog, {
    "Tolti ${it.pointsDeducted} punti a ${it.email}. Nuovo saldo: ${it.pointsBalance}"
}) { deductPointsOnScan(user.id, token, points) }

/** Gives [points] to [scannedUserId], the same way as deductPoints. */
suspend fun addPoints(
    points: Int,
    user: AppUser,
    scannedUserId: Int,
    savedMessage: MutableState<String>,
    deductingPoints: MutableState<Boolean>,
    showDeductDialog: MutableState<Boolean>
) = runPointsAction(savedMessage, deductingPoints, showDeductDialog, {
    "Aggiunti ${it.pointsAdded} punti a ${it.email}. Nuovo saldo: ${it.pointsBalance}"
}) { adminAddPoints(user.id, scannedUserId, points, "Punti aggiunti dall'admin tramite QR") }

/**
 * Builds a PointsApi from retrofit(), invokes the caller's endpoint on it, and maps the response
 * into savedMessage and the dialog state.
 */
private suspend fun runPointsAction(
    savedMessage: MutableState<String>,
    deductingPoints: MutableState<Boolean>,
    showDeductDialog: MutableState<Boolean>,
    successMessage: (PointsActionResponse) -> String,
    call: suspend PointsApi.() -> PointsActionResponse
) {
    try {
        // call has PointsApi as its receiver, so each caller picks the endpoint and arguments
        // while this function keeps the shared handling.
        val response = retrofit().create(PointsApi::class.java).call()
        // Only success closes the dialog; a refusal or error leaves it open so another amount can
        // be tried.
        if (response.success) {
            // The text uses the amounts and balance the server returns, not the requested points.
            savedMessage.value = successMessage(response)
            showDeductDialog.value = false
        } else {
            // A blank server message falls back to a generic failure text.
            savedMessage.value = response.message.ifBlank { "Operazione non riuscita." }
        }
    } catch (e: Exception) {
        // Any exception, whether from building the API or from the call, becomes the same
        // connection error text.
        savedMessage.value = CONNECTION_ERROR
    } finally {
        // Runs on every path, so the buttons re-enable even after a failure.
        deductingPoints.value = false
    }
}

@Composable
fun DeductButtonContent(points: Int, deductingPoints: MutableState<Boolean>) =
    PointsButtonContent("-$points", deductingPoints)

@Composable
fun AddButtonContent(points: Int, deductingPoints: MutableState<Boolean>) =
    PointsButtonContent("+$points", deductingPoints)

@Composable
private fun PointsButtonContent(label: String, deductingPoints: MutableState<Boolean>) {
    // Reads the shared flag, so while any request runs, every button in every row shows the
    // spinner instead of its label.
    if (deductingPoints.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(label)
    }
}
