// Stands in for the accessors the kotlinx.android.synthetic (kotlin-android-extensions) plugin
// generated for layout activity_sky_sign_in; that plugin has no Kotlin 2.x version. Only the
// views SkySignInActivity uses are here.
package kotlinx.android.synthetic.main.activity_sky_sign_in

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import zenvilor.com.skymdm.R

val Activity.companyId: EditText
    get() = findViewById(R.id.companyId)

val Activity.userId: EditText
    get() = findViewById(R.id.userId)

val Activity.sign_in_button: Button
    get() = findViewById(R.id.sign_in_button)

val Activity.login_progress: ProgressBar
    get() = findViewById(R.id.login_progress)
