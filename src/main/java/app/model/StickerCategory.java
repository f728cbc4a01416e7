/*
 * Read-only record of a sticker category in which every value, count included, is a String, so
 * callers must parse count before doing arithmetic. StickerCategoryAdapter passes folder as "0"
 * and newFlag as "1" or "0".
 */
package app.model;

public class StickerCategory {
    private String name;
    private String count;
    private String folder;
    private String newFlag;
    private String description;

    public StickerCategory(String name, String count, String folder, String newFlag, String sortKey, String description) {
        this.name = name;
        this.count = count;
        this.folder = folder;
        this.newFlag = newFlag;
        this.description = description;
    }

    public String getCount() {
        return count;
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getNewFlag() {
        return newFlag;
    }

}
