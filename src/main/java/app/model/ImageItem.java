package app.model;

public class ImageItem {
    private int key;
    private String title;
    private String path;
    private String thumbnailPath;
    private String tag;

    private int width;
    private int height;
    private String url;
    private boolean premium;


    public ImageItem(int key, String title, String path, String thumbnailPath, String tag,
                     int size, boolean canBuy, int buyId, int bottom, String totalImage, boolean newItem) {
        this.key = key;
        this.title = title;
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.tag = tag;
        this.width = size;
        this.height = bottom;
        this.url = totalImage;
        this.premium = newItem;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getTag() {
        return tag;
    }

    public int getHeight() {
        return height;
    }

    public int getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWidth(int width) {
        this.width = width;
    }


}
