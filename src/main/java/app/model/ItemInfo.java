/*
 * Immutable record of an integer code, a label and an AppUtils.SettingType source, all fixed in
 * the constructor and read through getters.
 */
package app.model;

import com.tordevik.watermark.utility.AppUtils;

public class ItemInfo {

    private String label;
    private int code;
    private AppUtils.SettingType source;

    /**
     * Note the argument order: code comes before label here.
     */
    public ItemInfo(int code, String label, AppUtils.SettingType source) {
        this.code = code;
        this.label = label;
        this.source = source;
    }

    public int getCode() {
        return code;
    }

    public AppUtils.SettingType getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }



}
