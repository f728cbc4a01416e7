/*
 * Turns drag and swipe gestures on a list into calls on an ItemTouchAdapter, and lets rows that
 * implement ItemTouchViewHolder react when they are picked up and put down. ItemTouchHelper asks
 * getMovementFlags which directions are allowed. It calls onMove for each step of a drag and
 * onSwiped once a swipe completes, and onSelectedChanged and clearView mark the start and end of
 * each gesture.
 */
package app.ui.editor.helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.touch.ItemTouchAdapter;
import app.ui.touch.ItemTouchViewHolder;

// Reorders the layer list by dragging a row up or down
public class LayerTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    /**
     * Both gestures start enabled; the setters turn them off for lists that should only be
     * reordered or should start drags some other way.
     */
    private boolean longPressDragEnabled = true;
    private boolean swipeEnabled = true;

    public LayerTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Vertical movement drags a row and horizontal movement swipes it away.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move was applied, so the drag continues from the new
        // position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A finished swipe in either direction removes the row through the adapter.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // This is also called with the idle state when a gesture ends, and that call must not
        // select the row again.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The selected look is undone only after the helper has reset the view.
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
