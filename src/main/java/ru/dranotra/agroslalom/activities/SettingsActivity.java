/*
 * Settings screen built from pref_headers, where each header opens one of the nested fragments or
 * LoadKeyFragment, and isValidFragment admits only those classes. Each list and text option shows
 * its current value as its summary through the one static changeListener, which is bound after
 * each fragment inflates its XML. The position fragment takes two options off the screen before
 * binding and hands itself to PositionUnlockClickListener. The colour fragments only give
 * DefaultsPreferenceFragment their XML and a key prefix.
 */
package ru.dranotra.agroslalom.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.List;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.preferences.LoadKeyFragment;

import unnamed.DefaultsPreferenceFragment;
import unnamed.ExportResetClickListener;
import unnamed.PositionUnlockClickListener;
import unnamed.SettingsChangeListener;
import unnamed.ThemeHelper;

/**
 * Настройки: общие, геопозиционирование, цвета дня и ночи, базы данных и
 * загрузка ключа.
 */
public class SettingsActivity extends PreferenceActivity {

    /** Один слушатель обновляет summary всех опций. */
    static final SettingsChangeListener changeListener = new SettingsChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the header list is inflated.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in pref_headers names the fragment it opens, and that name then passes
        // through isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Nested fragments have names like SettingsActivity$GeneralPreferenceFragment, so the
        // prefix test admits every class declared here. LoadKeyFragment lives in another package
        // and must match exactly; any other name is refused.
        return fragmentName.startsWith(SettingsActivity.class.getName())
                || LoadKeyFragment.class.getName().equals(fragmentName);
    }

    /**
     * Shows the value of a list or text option as its summary, now and after each change.
     * Float and integer options keep numbers, so the value is read through the preference.
     */
    public static void bindPreferenceSummary(Preference preference) {
        // The preference must be a ListPreference or an EditTextPreference, since anything else
        // fails the cast below with ClassCastException.
        preference.setOnPreferenceChangeListener(changeListener);
        Object value = preference instanceof ListPreference
                ? ((ListPreference) preference).getValue()
                : ((EditTextPreference) preference).getText();
        // Calling the listener directly fills in the summary at once rather than at the first
        // change, and a value never set arrives as the empty string instead of null.
        changeListener.onPreferenceChange(preference, value == null ? "" : value);
    }

    /** Binds the summary of every list and text option in the group. */
    static void bindPreferenceSummaries(PreferenceGroup group) {
        // Categories and nested screens are walked recursively, so options at any depth get bound;
        // checkboxes and other types are left alone.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup)
                bindPreferenceSummaries((PreferenceGroup) preference);
            else if (preference instanceof ListPreference || preference instanceof EditTextPreference)
                bindPreferenceSummary(preference);
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindPreferenceSummaries(getPreferenceScreen());
            // The click listener is given this fragment and the default shared preferences.
            findPreference("export_path").setOnPreferenceClickListener(new ExportResetClickListener(this,
                    PreferenceManager.getDefaultSharedPreferences(getActivity())));
        }
    }

    /**
     * Calman_K and Omega_A are hidden until the filter option is clicked five times.
     */
    public static class PositionPreferenceFragment extends PreferenceFragment {
        /**
         * The two removed options are kept in these fields because findPreference on the screen no
         * longer finds them once they are removed. The click count starts at zero.
         */
        public int unlockClicks = 0;
        public Preference firstHiddenPreference, secondHiddenPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_position);
            firstHiddenPreference = findPreference("Calman_K");
            secondHiddenPreference = findPreference("Omega_A");
            // Removal comes before bindPreferenceSummaries, so the two hidden options are not
            // among those bound by that call.
            getPreferenceScreen().removePreference(firstHiddenPreference);
            getPreferenceScreen().removePreference(secondHiddenPreference);
            bindPreferenceSummaries(getPreferenceScreen());
            findPreference("Calman_filter").setOnPreferenceClickListener(new PositionUnlockClickListener(this));
        }
    }

    /**
     * The two colour fragments differ only in their XML and key prefix, and "day" and "night"
     * reach DefaultsPreferenceFragment through these overrides.
     */
    public static class DayColorsPreferenceFragment extends DefaultsPreferenceFragment {
        @Override
        public int getPreferencesXml() {
            return R.xml.pref_day_colors;
        }

        @Override
        public String getKeyPrefix() {
            return "day";
        }
    }

    public static class NightColorsPreferenceFragment extends DefaultsPreferenceFragment {
        @Override
        public int getPreferencesXml() {
            return R.xml.pref_night_colors;
        }

        @Override
        public String getKeyPrefix() {
            return "night";
        }
    }
}
