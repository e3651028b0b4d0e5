/*
 * Takes a link from the launching intent and shows a progress bar over a translucent background.
 * It then hands the link to AdapterTask, which expands it and finishes this activity. A new intent
 * delivered to the running activity goes through the same steps, and releasing the back key closes
 * it.
 */
package net.galnolix.android.yuzu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Window
import android.widget.LinearLayout

class AdapterActivity
    : AppCompatActivity() {

    companion object {
        private const val EXPANDED_URL = "expanded_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The feature must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_adapter)

        window.setBackgroundDrawableResource(R.color.black_alpha_99)

        parseIntent(intent)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        parseIntent(intent)
    }

    private fun parseIntent(intent: Intent) {
        val rootLayout = findViewById(R.id.layout_root) as LinearLayout

        // The expanded_url extra, when present, wins over the intent's data URI.
        val uri = if (intent.hasExtra(EXPANDED_URL)) {
            intent.getParcelableExtra<Uri>(EXPANDED_URL)
        } else {
            intent.data
        }

        // Inflating into rootLayout appends, so each new intent adds one more progress bar.
        layoutInflater.inflate(R.layout.progress_bar, rootLayout)

        AdapterTask(this, uri).execute()
    }

}
