// Stand-in for the support library's MenuItemCompat: only the two members this app calls.
// b shows an indeterminate spinner in place of the item (R.layout.menu_refresh_progress);
// a removes it again.
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev729177.app931464.R;

public class MenuItemCompat {

    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.menu_refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
