/*
 * Preference fragment whose onCreatePreferences adds nothing, so its screen holds no preferences.
 */
package com.mivorio.dev729177.app931464;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
