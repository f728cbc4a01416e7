/*
 * Lets the user reorder items by dragging them sideways with ItemTouchHelper, with swiping turned
 * off. Each event goes on to the ImageDragListener given at construction: a move as a pair of
 * positions, and drag start and end as the affected ItemViewHolder. The listener both reorders its
 * data and changes how the dragged item looks.
 */
package photopicker.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.files.model.ItemViewHolder;

public final class ImageTouchCallback extends ItemTouchHelper.Callback {

    private final ImageDragListener listener;

    /**
     * Implemented by SelectedImageAdapter, which swaps its list entries and dims or restores the
     * dragged row.
     */
    public interface ImageDragListener {

        void onItemMove(int fromPosition, int toPosition);

        void onItemSelected(ItemViewHolder holder);

        void onItemCleared(ItemViewHolder holder);
    }

    public ImageTouchCallback(ImageDragListener mAdapter) {
        super();
        listener = mAdapter;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // items are dragged horizontally only
        final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // no swipe directions
        final int swipeFlags = 0;
        return ItemTouchHelper.Callback.t(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted, so the listener must already
        // have reordered its data.
        listener.onItemMove(viewHolder.n(), target.n());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipes are not handled.
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state marks the holder as selected; holders of other types are ignored.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemViewHolder) {
                listener.onItemSelected((ItemViewHolder) viewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs after the drag ends, once the base class has reset the view, so the listener can
        // undo the selected look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemViewHolder) {
            listener.onItemCleared((ItemViewHolder) viewHolder);
        }
    }

}
