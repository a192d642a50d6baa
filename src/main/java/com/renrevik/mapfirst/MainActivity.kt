package com.renrevik.mapfirst

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renrevik.mapfirst.ui.ListScreen
import com.renrevik.mapfirst.ui.Scan
import com.renrevik.mapfirst.ui.SettingScreen
import com.renrevik.mapfirst.ui.SpeechRecognitionScreen
import com.renrevik.mapfirst.ui.theme.MapFirstTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    private var mLastKnownLocation: Location? = null
    private var mLocationPermissionGranted = false
    val speechResult: MutableState<String> = mutableStateOf("")
    private lateinit var speechRecognizerLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration has to happen here in onCreate, before the activity is started. The
        // launcher is reused by every later startSpeechRecognition call.
        speechRecognizerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Keeps only the first transcription candidate. If the results extra is absent, it
                // falls back to an empty string.
                speechResult.value = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.get(0) ?: ""
                Log.d("aaa", "onCreate: speechResult = $speechResult")
            } else {
                // Any result other than RESULT_OK takes this branch, including the user
                // cancelling.
                Toast.makeText(this, "Speech recognition failed", Toast.LENGTH_SHORT).show()
            }
        }

        // Built directly rather than through a ViewModelProvider. Recreating the activity
        // therefore starts a new, empty address list.
        val myViewModel = AddressViewModel()

        setContent {
            MapFirstTheme {
                // Saveable state, so the chosen tab survives activity recreation.
                val selectedMenuType = rememberSaveable {
                    mutableStateOf(MenuType.Map)
                }

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        BottomNav(
                            selectedMenuType = selectedMenuType.value,
                            onMenuTypeSelected = {
                                selectedMenuType.value = it
                            }
                        )
                    }

                ) { innerPadding ->
                    val context = LocalContext.current
                    // Every screen gets the same myViewModel instance, so addresses added on one
                    // tab show up on the others.
                    when (selectedMenuType.value) {
                        MenuType.Map -> {
                            MyMapWithDeviceLocation(
                                context = context,
                                modifier = Modifier.padding(innerPadding),
                                viewModel = myViewModel
                            )
                        }

                        // Reads speechResult, so a new recognition result recomposes this screen.
                        MenuType.Scan -> {
                            Scan(
                                speechText = speechResult.value,
                                modifier = Modifier.padding(innerPadding),
                                viewModel = myViewModel
                            )
                        }

                        MenuType.Microphone -> {
                            SpeechRecognitionScreen(
                                speechText = speechResult.value,
                                modifier = Modifier.padding(innerPadding),
                                viewModel = myViewModel,
                                onStartSpeechRecognizer = { startSpeechRecognition() }
                            )
                        }

                        MenuType.List -> {
                            ListScreen(
                                modifier = Modifier.padding(innerPadding),
                                viewModel = myViewModel,
                            )
                        }

                        MenuType.Setting -> {
                            SettingScreen()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    private fun startSpeechRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Hi please speak address")
        }
        // The recognized text arrives asynchronously in the callback registered in onCreate, not
        // here.
        speechRecognizerLauncher.launch(intent)
    }
}
