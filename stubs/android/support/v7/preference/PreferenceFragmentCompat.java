// Stand-in for the support library's PreferenceFragmentCompat: a plain Fragment whose
// subclass adds its preferences in a(), called from onCreate.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
