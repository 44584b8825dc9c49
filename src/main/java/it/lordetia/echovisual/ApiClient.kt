package it.lordetia.echovisual

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one setting for the backend: this machine, where stubs/server.py listens. The API paths are
 * relative, so it ends with a slash.
 */
const val API_BASE_URL = "http://127.0.0.1:8080/"

/** What the app shows when a call gets no usable reply from the server. */
const val CONNECTION_ERROR = "Errore di connessione al server, riprova."

/**
 * Every API call of the app goes through a Retrofit built here, reading JSON with Gson. Replies are
 * handed on on the main thread, as Retrofit does by itself on a device, in whatever host it runs.
 */
fun retrofit(): Retrofit =
    Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
