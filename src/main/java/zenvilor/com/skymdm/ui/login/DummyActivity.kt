/*
 * Activity that inflates its layout, logs its creation, and calls finish in onCreate, so it closes
 * at once without staying on screen.
 */
package zenvilor.com.skymdm.ui.login

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import zenvilor.com.skymdm.R
import zenvilor.com.skymdm.common.Util

class DummyActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "DummyActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dummy)
        Util.getlogger().debug(TAG, "onCreate")
        finish()
    }
}
