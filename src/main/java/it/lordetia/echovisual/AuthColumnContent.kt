/*
 * Shows a Compose login and registration form. Its email, password, mode, message and loading
 * values all sit in MutableState holders that the caller passes in. Typing in a field clears the
 * message. The main button runs submitAuth, which checks the input locally and then either writes
 * an error to message or sets loading and launches authenticateUser in the given scope.
 * authenticateUser calls register or login depending on the mode. It hands a returned user to
 * onAuthSuccess or writes an error to message, then clears loading, which enables both buttons
 * again.
 */
package it.lordetia.echovisual

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class creates no state of its own. Every value it shows or changes is read from or written
 * to these holders, so the caller can watch and reset them.
 */
class AuthColumnContent(
    private val fieldBg: Color,
    private val gold: Color,
    private val scope: CoroutineScope,
    private val onAuthSuccess: (AppUser) -> Unit,
    private val isRegisterMode: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val message: MutableState<String?>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    Column(modifier = Modifier.padding(20.dp)) {
      // Reading isRegisterMode.value here, and in the other labels, makes the form recompose when
      // the mode flips.
      Text(
        text = if (isRegisterMode.value) "Crea account" else "Accedi",
        color = Color.White,
        fontSize = 28.sp,
        fontWeight = FontWeight.Black,
      )

      Text(
        text =
          if (isRegisterMode.value) "Registrati per usare le offerte EchoVisual."
          else "Bentornato, accedi al tuo account.",
        color = Color(0xFFBBBBBB),
        fontSize = 14.sp,
      )

      Spacer(Modifier.height(20.dp))

      // Each keystroke stores the new email and clears message, so an old error disappears as soon
      // as the user edits either field.
      OutlinedTextField(
        value = email.value,
        onValueChange = {
          email.value = it
          message.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        placeholder = { Text("es. utente@mail.example") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors =
          OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = fieldBg,
            unfocusedContainerColor = fieldBg,
            cursorColor = gold,
            focusedBorderColor = gold,
            unfocusedBorderColor = Color(0xFF444444),
            focusedLabelColor = gold,
            unfocusedLabelColor = Color(0xFFBBBBBB),
            focusedPlaceholderColor = Color(0xFF777777),
            unfocusedPlaceholderColor = Color(0xFF777777),
          ),
      )

      Spacer(Modifier.height(12.dp))

      // PasswordVisualTransformation only masks what is drawn; password.value still holds the
      // plain text that is sent.
      OutlinedTextField(
        value = password.value,
        onValueChange = {
          password.value = it
          message.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Password") },
        placeholder = { Text("Minimo 6 caratteri") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors =
          OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = fieldBg,
            unfocusedContainerColor = fieldBg,
            cursorColor = gold,
            focusedBorderColor = gold,
            unfocusedBorderColor = Color(0xFF444444),
            focusedLabelColor = gold,
            unfocusedLabelColor = Color(0xFFBBBBBB),
            focusedPlaceholderColor = Color(0xFF777777),
            unfocusedPlaceholderColor = Color(0xFF777777),
          ),
      )

      Spacer(Modifier.height(18.dp))

      // The button is disabled while loading is true, so a second tap cannot launch a second
      // request before authenticateUser resets loading in its finally block.
      Button(
        onClick = { submitAuth(scope, email, password, message, isRegisterMode, loading, onAuthSuccess) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !loading.value,
        shape = RoundedCornerShape(16.dp),
        colors =
          ButtonDefaults.buttonColors(
            containerColor = gold,
            contentColor = Color.Black,
            disabledContainerColor = Color(0xFF777777),
            disabledContentColor = Color.White,
          ),
      ) {
        authSubmitButtonText(loading, isRegisterMode)
      }

      Spacer(Modifier.height(12.dp))

      // This button is disabled during a request too. That matters because authenticateUser reads
      // isRegisterMode.value only after the coroutine starts, so a flip at that moment would
      // change which call is made.
      Button(
        onClick = {
          isRegisterMode.value = !isRegisterMode.value
          message.value = null
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !loading.value,
        shape = RoundedCornerShape(16.dp),
        colors =
          ButtonDefaults.buttonColors(
            containerColor = Color(0xFF2A2A2A),
            contentColor = Color.White,
          ),
      ) {
        authToggleButtonText(isRegisterMode)
      }

      // The error box is drawn only while message holds text. Any edit, a mode switch or a new
      // submit sets message to null and removes the box.
      if (message.value != null) {
        Spacer(Modifier.height(14.dp))
        Box(
          modifier =
            Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(14.dp))
              .background(Color(0xFF351616))
              .padding(12.dp),
          contentAlignment = Alignment.Center,
        ) {
          // The elvis fallback is needed because value belongs to an interface property, which
          // Kotlin cannot smart-cast after the null check above.
          Text(
            text = message.value ?: "",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFFF6B6B),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
          )
        }
      }
    }
  }

  /** Validates the entered credentials, then starts the login or registration in [scope]. */
  private fun submitAuth(
    scope: CoroutineScope,
    email: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String?>,
    isRegisterMode: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    onAuthSuccess: (AppUser) -> Unit,
  ) {
    // Only the email is trimmed; the password is checked and sent exactly as typed.
    val cleanEmail = email.value.trim()

    // A value made only of spaces, such as "   ", counts as blank and stops here.
    if (cleanEmail.isBlank() || password.value.isBlank()) {
      message.value = "Inserisci email e password."
      return
    }

    if (!cleanEmail.contains("@") || !cleanEmail.contains(".")) {
      message.value = "Inserisci una email valida."
      return
    }

    // The six-character rule applies only when registering, so a login with "abc" goes on to the
    // server. Spaces count toward the length: "  ab  " has length 6 and passes.
    if (isRegisterMode.value && password.value.length < 6) {
      message.value = "La password deve avere almeno 6 caratteri."
      return
    }

    // Setting loading before the launch disables both buttons on the next recomposition, and
    // clearing message removes any earlier error.
    loading.value = true
    message.value = null

    scope.launch {
      // The request runs in the caller's scope, so it lives only as long as that scope does.
      authenticateUser(onAuthSuccess, cleanEmail, isRegisterMode, password, loading, message)
    }
  }
}

/**
 * Registers or logs in through the API. A user in a successful reply is handed to [onAuthSuccess];
 * otherwise the server's message, or an error for a failed connection, goes into [message]. Either
 * way [loading] is reset at the end.
 */
suspend fun authenticateUser(
  onAuthSuccess: (AppUser) -> Unit,
  cleanEmail: String,
  isRegisterMode: MutableState<Boolean>,
  password: MutableState<String>,
  loading: MutableState<Boolean>,
  message: MutableState<String?>,
) {
  try {
    // A new AuthApi instance is created from retrofit() on every submit.
    val api = retrofit().create(AuthApi::class.java)
    val response =
      if (isRegisterMode.value) api.register(cleanEmail, password.value)
      else api.login(cleanEmail, password.value)
    val user = response.user
    // A user is handed on only when success is true and user is non-null. A success flag with a
    // null user falls to the else branch, and a blank server message is replaced by the generic
    // retry text.
    if (response.success && user != null) onAuthSuccess(user)
    else message.value = response.message.ifBlank { "Operazione non riuscita, riprova." }
  } catch (e: Exception) {
    // Any exception thrown while building the API or making the call ends here, and only the fixed
    // CONNECTION_ERROR text reaches the user.
    message.value = CONNECTION_ERROR
  } finally {
    // This runs after success, after a server error and after an exception, so the buttons are
    // always enabled again.
    loading.value = false
  }
}

/** The main button's label: a spinner while a request runs, else Registrati or Accedi. */
@Composable
fun authSubmitButtonText(loading: MutableState<Boolean>, isRegisterMode: MutableState<Boolean>) {
  if (loading.value) {
    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
  } else {
    Text(if (isRegisterMode.value) "Registrati" else "Accedi", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }
}

/** The second button's label: the switch to the other mode. */
@Composable
fun authToggleButtonText(isRegisterMode: MutableState<Boolean>) {
  Text(if (isRegisterMode.value) "Hai già un account? Accedi" else "Non hai un account? Registrati")
}
