/*
 * Declares one call that starts a drag of the given row holder.
 */
package app.ui.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemDragController {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}
