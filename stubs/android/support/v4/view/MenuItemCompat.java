// Stand-in for the support library's MenuItemCompat: only the two members this app calls.
// The screens show an indeterminate spinner in place of their refresh item with a layout
// (R.layout.menu_refresh_progress), and remove it again with a null view.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
