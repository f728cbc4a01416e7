/*
 * Immutable triple of an AppUtils.EditEvent, an int index and a label. The constructor takes the
 * event first, then the index, then the label.
 */
package app.model;

import com.tordevik.watermark.utility.AppUtils;

public class StyledItem {

    private int index;
    private String label;
    private AppUtils.EditEvent style;

    public StyledItem(AppUtils.EditEvent style, int index, String label) {
        this.style = style;
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public AppUtils.EditEvent getStyle() {
        return style;
    }

    public String getLabel() {
        return label;
    }
}
