/*
 * Immutable pair that links a thumbnail path to its full-size path, both fixed at construction.
 */
package app.model;

public class ThumbnailPair {
    private String thumbPath;
    private String fullPath;

    public ThumbnailPair(String thumbPath, String fullPath, boolean add) {
        this.thumbPath = thumbPath;
        this.fullPath = fullPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getFullPath() {
        return fullPath;
    }
}
