package au.com.dalvetra.app.ui;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference fragments.
 */
public abstract class CommonFragmentSettings extends PreferenceFragmentCompat {
}
