/*
 * Receives a dragged row's move between positions and a swiped row's removal.
 */
package app.ui.touch;

public interface ItemTouchAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
