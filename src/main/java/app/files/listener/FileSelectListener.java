/*
 * Callback interface that receives the FileInfo of a selected file.
 */
package app.files.listener;

import app.files.model.FileInfo;

public interface FileSelectListener {
    void onFileSelected(FileInfo fileInfo);
}
