/*
 * A RecyclerView adapter over a caller-supplied list of store apps. Each row is inflated from
 * item_app and shows the app's name and its Glide-loaded icon. A tap builds an intent whose extras
 * copy that row's app fields. The list is stored by reference, so changes to it appear only after
 * the caller notifies the adapter.
 */
package zenvilor.com.skymdm

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import zenvilor.com.skymdm.skyserver.AppStoreModels

/**
 * Grid of in-house apps; tapping one opens AppInfoActivity with the extras it reads.
 */
class AppAdapter(private val dataSet: MutableList<AppStoreModels.StoreAppInfo>) :
    RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    /**
     * Looks both views up once per holder, so binds reuse them instead of searching the row again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The fields are non-null, so a row layout missing either id throws when the holder is
         * built.
         */
        val imgIcon: ImageView = v.findViewById(R.id.item_app_icon)
        val tvName: TextView = v.findViewById(R.id.item_app_name)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing the parent still
     * lets the row's layout params resolve against it.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_app, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val app = dataSet[position]
        viewHolder.tvName.text = app.name
        // Glide is tied to the row's context; if the icon URL is null or fails to load,
        // app_info_logo is shown instead.
        Glide.with(viewHolder.itemView.context)
            .load(app.icon)
            .error(R.mipmap.app_info_logo)
            .into(viewHolder.imgIcon)

        // Set again on every bind, so a recycled row opens the app it now shows, captured in app,
        // not the one it first showed.
        viewHolder.itemView.setOnClickListener {
            val intent = Intent(it.context, AppInfoActivity::class.java)
            // The extra keys must match those AppInfoActivity reads, or that screen gets null or
            // default values.
            intent.putExtra("appName", app.name)
            intent.putExtra("appVersion", app.app_version.versionString)
            intent.putExtra("appVersionCode", app.app_version.versionCode)
            intent.putExtra("appPackageName", app.pkgName)
            intent.putExtra("appDescription", app.description)
            intent.putExtra("appDownloadUrl", app.download_url)
            intent.putExtra("appIcon", app.icon)
            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = dataSet.size
}
