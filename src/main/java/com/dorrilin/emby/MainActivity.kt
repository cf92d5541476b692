/*
 * Starts the single Compose UI, wrapping the navigation graph in the app theme and logging how
 * long creation took.
 */
package com.dorrilin.emby

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.ui.AppNav
import com.dorrilin.emby.ui.theme.TvxTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val t0 = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        // Needs TvxApp as the manifest's application class; its onCreate builds container before
        // any activity starts.
        val app = application as TvxApp
        setContent {
            TvxTheme { AppNav(app.container) }
        }
        AppLog.i("App", "MainActivity.onCreate 完成, costMs=${System.currentTimeMillis() - t0}")
    }
}
