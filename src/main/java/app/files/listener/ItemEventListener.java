/*
 * Callbacks for a clicked RecyclerView holder and a long-clicked file's FileInfo.
 */
package app.files.listener;

import androidx.recyclerview.widget.RecyclerView;

import app.files.model.FileInfo;

public interface ItemEventListener {
    void onHolderClick(RecyclerView.ViewHolder holder);
    void onFileLongClick(FileInfo fileInfo);
}
