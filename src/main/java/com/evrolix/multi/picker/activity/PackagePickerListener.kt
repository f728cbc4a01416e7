/*
 * Handles a tap on an entry listed by PackageAdapter. It first dismisses the dialog. It then
 * checks the entry against built-in option labels to finish, reset the photo grid or do nothing.
 * Any other entry makes it ask the tapped app's component for an image.
 */
package com.evrolix.multi.picker.activity

import android.content.ComponentName
import android.content.Intent
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.a
import photopicker.StringIds2
import photopicker.ViewIds
import photopicker.adapter.PackageAdapter

class PackagePickerListener internal constructor(private val dialog: a, private val activity: PickPickerActivity) : PackageAdapter.OnPackageSelectedListener {
    override fun onPackageSelected(packageName: String, name: ComponentName) {
        dialog.dismiss()
        // Built-in options arrive as their label string in place of a package name, so each one is
        // recognised by equality with its string resource.
        if (packageName == activity.getString(StringIds2.option_finish)) {
            activity.finishWithResult(-1, null)
        } else if (packageName == activity.getString(StringIds2.option_reset)) {
            // Only resets when the photo grid is currently shown
            if (activity.findViewById<RecyclerView>(ViewIds.photo_grid).visibility == 0) {
                PickPickerActivity.hideView(activity, activity.findViewById<RecyclerView>(ViewIds.photo_grid))
                PickPickerActivity.getPhotoAdapter(activity)!!.clearPhotos()
                activity.supportActionBar!!.t(activity.resources.getString(StringIds2.picker_title))
            }
        } else if (packageName != activity.getString(StringIds2.option_dismiss)) {
            // Any other entry is an external app: let it pick an image
            val intent = Intent()
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.action = Intent.ACTION_GET_CONTENT
            intent.type = "image/*"
            intent.component = name
            // The explicit component points the chooser at the tapped app, and request code 1006
            // is what onActivityResult receives with the result.
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(StringIds2.chooser_title)), 1006)
            // Visibility 0 is View.VISIBLE, so the loading overlay is shown while the other app is
            // open.
            activity.findViewById<FrameLayout>(ViewIds.loading_overlay).visibility = 0
        }
    }
}
