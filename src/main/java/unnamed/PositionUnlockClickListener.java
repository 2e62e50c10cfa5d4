/*
 * Counts clicks on a preference in the fragment's unlockClicks field and, on the fifth, adds the
 * fragment's two hidden preferences to its screen and binds their summaries.
 */
package unnamed;

import android.preference.Preference;

import ru.dranotra.agroslalom.activities.SettingsActivity;
import ru.dranotra.agroslalom.activities.SettingsActivity.PositionPreferenceFragment;

/**
 * Кликнули 5 раз - добавили к настройкам геопозиционирования еще
 * две настройки.
 */
public class PositionUnlockClickListener implements
		Preference.OnPreferenceClickListener {
	
	final PositionPreferenceFragment fragment;
	
	
	public PositionUnlockClickListener(PositionPreferenceFragment fragment) {
		this.fragment = fragment;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		fragment.unlockClicks++;
		// Equality rather than a lower bound means later clicks keep counting without adding the
		// preferences twice.
		if (fragment.unlockClicks == 5) {
			fragment.getPreferenceScreen().addPreference(
					fragment.firstHiddenPreference);
			fragment.getPreferenceScreen().addPreference(
					fragment.secondHiddenPreference);
			
			// обрабатываем добавленные настройки
			SettingsActivity.bindPreferenceSummary(fragment.findPreference("Calman_K"));
			SettingsActivity.bindPreferenceSummary(fragment
					.findPreference("Omega_A"));
		}
		return true;
	}

}
