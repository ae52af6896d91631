package com.mivorio.dev729177.app931464;

import android.database.Cursor;
import android.view.View;

/**
 * Shows one feed entry in a row view of ItemAdapter.
 */
public interface ItemBindingUtils {

    /**
     * @param itemView   The row.
     * @param entry      A cursor over RSSFeed.RSSFeedEntry rows, at the entry to show.
     * @param imageRatio Width:height of the row's image box.
     */
    void bind(View itemView, Cursor entry, float imageRatio);
}
