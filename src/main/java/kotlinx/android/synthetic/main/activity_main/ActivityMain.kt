// Stands in for the accessors the kotlinx.android.synthetic (kotlin-android-extensions) plugin
// generated for layout activity_main; that plugin has no Kotlin 2.x version. Only the views
// MainActivity uses are here.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import zenvilor.com.skymdm.R

val Activity.drawer_layout: DrawerLayout
    get() = findViewById(R.id.drawer_layout)

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.nav_view: NavigationView
    get() = findViewById(R.id.nav_view)
