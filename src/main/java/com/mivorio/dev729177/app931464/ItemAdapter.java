package com.mivorio.dev729177.app931464;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of an RSS screen: one per entry of a cursor over RSSFeed.RSSFeedEntry, as cards or
 * plain rows, bound by the screen's ItemBindingUtils.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    /**
     * Gives the binding that shows an entry in a row.
     */
    public interface BindingProvider {
        ItemBindingUtils getItemBindingUtils();
    }

    /**
     * Told of a tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(long entryId);
    }

    private final RSSActivityBase activity;
    private final BindingProvider bindings;
    private final OnItemClickListener listener;
    private final float imageRatio;
    private Cursor cursor;

    /**
     * @param refreshEnabled Whether the screen refreshes its feed; the rows do not depend on it.
     * @param imageRatio     Width:height of the image box, e.g. "16:9".
     */
    public ItemAdapter(RSSActivityBase activity, BindingProvider bindings, OnItemClickListener listener,
                       boolean refreshEnabled, String imageRatio) {
        this.activity = activity;
        this.bindings = bindings;
        this.listener = listener;
        // For example, "16:9" gives 16 / 9 = 1.78. The text must hold a colon with a number on
        // each side.
        String[] sides = imageRatio.split(":");
        this.imageRatio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
    }

    /**
     * Shows the entries of another cursor. The caller owns both cursors.
     */
    public void swapCursor(Cursor newCursor) {
        // The previous cursor is not closed here.
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View row = LayoutInflater.from(parent.getContext())
                .inflate(activity.shouldUseCards() ? R.layout.rss_item_card : R.layout.rss_item, parent, false);
        // Decoration type 1: space of getDecorationSize() dp around the rows.
        if (activity.getDecorationType() == 1) {
            // Converts dp to pixels: 8 dp at density 2.0 gives 16 px. The bottom stays 0, so the
            // next row's top padding forms the gap.
            int space = Math.round(activity.getDecorationSize() * parent.getResources().getDisplayMetrics().density);
            row.setPadding(space, space, space, 0);
        }
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at click time, because the holder is rebound to other entries as
                // rows recycle.
                listener.onItemClick(holder.entryId);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The binding reads its columns at the cursor's current position.
        cursor.moveToPosition(position);
        holder.entryId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        bindings.getItemBindingUtils().bind(holder.itemView, cursor, imageRatio);
    }

    @Override
    public int getItemCount() {
        // Without a cursor there are no rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        long entryId;

        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
