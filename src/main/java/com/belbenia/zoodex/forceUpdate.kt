/*
 * Shows a forced-update screen. On creation it sends a version check to an endpoint whose base
 * comes from the system property zoodex.api, with a fallback host. It parses the JSON reply with
 * Gson into ApiResponse and fills the layout from it. OkHttp runs the callback on a worker thread,
 * so every view change is posted to the main looper. The reply's urls become icon buttons, its
 * modifications become bulleted text, and dbtn opens the top-level url. A failed call or a bad
 * reply shows a fallback message instead.
 */
package com.belbenia.zoodex

import android.os.Bundle
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import coil.load

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class forceUpdate : AppCompatActivity() {
    val client = OkHttpClient()
    /**
     * Gson matches these properties to JSON keys by their exact names, since no naming policy is
     * set, so the snake_case names must match the keys.
     */
    data class ApiResponse(
        val is_deprecated: Boolean,
        val version: String,
        val build_number: String,
        val url: String,
        val modifications: List<Modification>,
        val urls: List<AppUrl>
    )
    data class Modification(
        val title: String,
        val description: String
    )
    data class AppUrl(
        val url: String,
        val icon: String
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_force_update)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Written on the OkHttp thread in onResponse and read later in the dbtn click handler. It
        // stays empty until a reply parses.
        var targetUrl = ""
        // The query always reports version 2.0.2, build 50, whatever build is running.
        val request = Request.Builder().url(System.getProperty("zoodex.api", "https://admin.store-api.example") + "/api/customerApp/v1/version/check?version=2.0.2&build_number=50").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()

                Handler(Looper.getMainLooper()).post {
                    modif.text = "Could not check for updates"
                }
            }
            // Initialised when the callback object is built inside onCreate, after setContentView,
            // so the lookup finds the view before either callback runs.
            val modif : TextView = findViewById(R.id.modif)
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = Gson()
                // A parse exception becomes null through runCatching, and Gson returns null for a
                // null body. A non-2xx status is also dropped. All three cases reuse onFailure, so
                // the screen shows the same message.
                val apiResponse = runCatching { gson.fromJson(body, ApiResponse::class.java) }.getOrNull()
                    ?.takeIf { response.isSuccessful } ?: return onFailure(call, IOException("Bad response"))
                targetUrl = apiResponse.url
                Log.d("APPP", "Under _+_+_+_+")
                apiResponse.urls.forEach { urlItem ->
                    Log.d("TAG", "URL: ${urlItem.url}")
                    Log.d("TAG", "ICON: ${urlItem.icon}")
                }
                Handler(Looper.getMainLooper()).post {
                    val linLayout = findViewById<LinearLayout>(R.id.lin)
                    apiResponse.urls.forEach { appUrl ->
                        val imageButton = ImageButton(this@forceUpdate).apply {
                            // Layout sizes are in raw pixels, so each button is 400×150 px with a
                            // 24 px end gap on every screen density.
                            val params = LinearLayout.LayoutParams(400, 150)
                            params.marginEnd = 24
                            layoutParams = params
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            background = null
                            try {
                                // Coil loads asynchronously, so this catch only sees errors thrown
                                // while the request is being built, not download failures.
                                load(appUrl.icon) {
                                    crossfade(true)
                                }
                            } catch (e: Exception) {
                                Log.e("DEBUG", "Image load failed: ${e.message}")
                            }
                            setOnClickListener {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appUrl.url))
                                startActivity(intent)
                            }
                        }
                        linLayout.addView(imageButton)
                    }
                    // Two entries (A, a) and (B, b) give "• A\na\n\n• B\nb". An empty list leaves
                    // the text blank.
                    modif.text =apiResponse.modifications.joinToString(separator = "\n\n") { mod ->
                        "• ${mod.title}\n${mod.description}"
                    }
                    // The listener is attached only after a successful parse, so targetUrl is
                    // already set by the time it can fire.
                    findViewById<Button>(R.id.dbtn).setOnClickListener {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(targetUrl) // باز کردن لینک API
                        }
                        startActivity(intent)
                    }
                }
            }
        })


    }
}
