// Stand-in for the support library's AppCompatActivity: a plain Activity with the two
// support action bar members this app calls.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper each call.
        return bar == null ? null : new ActionBar(bar);
    }
}
