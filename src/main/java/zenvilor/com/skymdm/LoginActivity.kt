/*
 * Shows the login layout and attaches click listeners to four buttons, each with an empty body, so
 * a tap has no effect.
 */
package zenvilor.com.skymdm

import android.app.Activity
import android.os.Bundle
import android.widget.Button

class LoginActivity : Activity() {

    companion object {
        /**
         * Here this is the companion object, so simpleName gives the companion's class name.
         */
        private val TAG = MyApplication.TAG + this::class.java.simpleName + "-->{}"

    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.button_queue).setOnClickListener {

        }
        findViewById<Button>(R.id.button_tirgger).setOnClickListener {

        }
        findViewById<Button>(R.id.butto_network).setOnClickListener {

        }
        findViewById<Button>(R.id.button_purge_work).setOnClickListener {

        }
    }




}
