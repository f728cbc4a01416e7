/*
 * Lets a row change its look while dragged or swiped, then restore it.
 */
package app.ui.touch;

public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}
