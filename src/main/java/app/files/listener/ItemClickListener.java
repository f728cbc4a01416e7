/*
 * Callback that receives an item's list position and its string value on click.
 */
package app.files.listener;

public interface ItemClickListener {
    void onItemClick(int position, String value);
}
