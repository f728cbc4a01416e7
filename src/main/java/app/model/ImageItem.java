/*
 * Plain data holder for one image item: a numeric id, a title, a thumbnail path, a JSON payload
 * kept as text, a date string, an ordering value, integer width and height, a slug and a boolean
 * flag. All values arrive through the constructor. Afterwards only id, title, thumbnail path,
 * payload, order and width can be replaced; date, height, slug and the flag stay as constructed.
 */
package app.model;

public class ImageItem {
    private int id;
    private String title;
    private String thumbPath;
    /**
     * Stored as raw text; nothing in this class parses or checks it, so callers must decode it
     * themselves.
     */
    private String itemJson;
    private String date;
    private int order;

    private int width;
    private int height;
    private String slug;
    private boolean serverTemplate;


    public ImageItem(int id, String title, String thumbPath, String itemJson, String date,
                     int order, boolean canBuy, int width, int height, String slug, boolean serverTemplate) {
        this.id = id;
        this.title = title;
        this.thumbPath = thumbPath;
        this.itemJson = itemJson;
        this.date = date;
        this.order = order;
        this.width = width;
        this.height = height;
        this.slug = slug;
        this.serverTemplate = serverTemplate;
    }

    public String getItemJson() {
        return itemJson;
    }

    public String getDate() {
        return date;
    }

    public int getOrder() {
        return order;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public String getSlug() {
        return slug;
    }

    public boolean isServerTemplate() {
        return serverTemplate;
    }

    public void setItemJson(String itemJson) {
        this.itemJson = itemJson;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only width has a setter, so changing it leaves height as it was built and the two values can
     * drift apart.
     */
    public void setWidth(int width) {
        this.width = width;
    }


}
