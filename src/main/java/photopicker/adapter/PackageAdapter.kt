/*
 * Fills a RecyclerView with one row per AppInfo, showing its icon and app name, and reports a
 * tapped row's package name and component name to the listener. onCreateViewHolder inflates a row,
 * and its holder sets the text colour and click handler once. onBindViewHolder then loads the icon
 * and name for each position as rows are reused. The holder is an inner class, so its click
 * handler reads the adapter's own packages list and listener.
 */
package photopicker.adapter

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import photopicker.LayoutIds
import photopicker.PlaceholderIds
import photopicker.ViewIds
import app.files.model.AppInfo

class PackageAdapter(private val context: Context, private val packages: ArrayList<AppInfo>, iconSize: Int, private val textColor: Int, private val listener: OnPackageSelectedListener) : RecyclerView.Adapter<PackageAdapter.PackageViewHolder>() {

    override fun onBindViewHolder(holder: PackageViewHolder, n: Int) {
        // Adaptive icons exist only from API 26 (O), so the type check sits behind the SDK guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packages[n].icon is AdaptiveIconDrawable) {
            // Adaptive icons: draw the foreground layer over the background layer, after
            // cancelling a load still pending for the row's previous app
            com.bumptech.glide.Glide.with(holder.getIcon().context).clear(holder.getIcon())
            holder.getIcon().setImageDrawable((packages[n].icon as AdaptiveIconDrawable).foreground)
            holder.getIcon().setBackground((packages[n].icon as AdaptiveIconDrawable).background)
        } else {
            // Rows are recycled, so a background left over from an earlier adaptive icon must be
            // cleared before a flat icon is loaded.
            holder.getIcon().background = null
            com.bumptech.glide.c_2.u(holder.getIcon().context)
                    .r(packages[n].icon)
                    .g(com.bumptech.glide.load.n.j_2.a_4)
                    .W(PlaceholderIds.placeholder_icon)
                    .h(com.bumptech.glide.load.p.d.l.b)
                    .A0(holder.getIcon())
        }
        holder.getName().text = packages[n].appName
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, n: Int): PackageViewHolder {
        return PackageViewHolder(LayoutInflater.from(context).inflate(LayoutIds.photo_picker_child_package, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return packages.size
    }

    interface OnPackageSelectedListener {
         fun onPackageSelected(string: String, componentName: ComponentName)
    }

    inner class PackageViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val icon: AppCompatImageView = view.findViewById<View>(ViewIds.package_icon) as AppCompatImageView
        private val name: AppCompatTextView = view.findViewById<View>(ViewIds.package_name) as AppCompatTextView

        init {
            // Colour is applied once per holder here rather than on every bind, since it is the
            // same for every row.
            this.name.setTextColor(textColor)
            view.setOnClickListener(this)
        }

        fun getIcon(): AppCompatImageView {
            return this.icon
        }

        fun getName(): AppCompatTextView {
            return this.name
        }


        override fun onClick(view: View) {
            val position = n()
            // A row with no adapter position, such as one being removed, is ignored, so packages
            // is never indexed with -1.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            listener.onPackageSelected(packages[position].packageName, packages[position].componentName)
        }
    }

}
