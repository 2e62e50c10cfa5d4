/*
 * Counts down clicks on the defaults preference: the first two update its summary, the third
 * removes seven prefix-keyed settings and rebuilds the fragment's preferences.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.Preference;

/**
 * При нажатии на кнопку будет восстановлено значение по умолчанию.
 */
class ResetDefaultsClickListener implements Preference.OnPreferenceClickListener {

	final DefaultsPreferenceFragment fragment;
	final SharedPreferences prefs;
	/**
	 * Число раз, которое нужно кликнуть.
	 */
	int clicksLeft = 3;

	ResetDefaultsClickListener(DefaultsPreferenceFragment fragment,
			SharedPreferences prefs) {
		this.fragment = fragment;
		this.prefs = prefs;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		--clicksLeft;
		if (clicksLeft > 0) {
			// With 2 or 1 left, updateDefaultsSummary shows labelIds[1] or labelIds[0].
			fragment.updateDefaultsSummary(clicksLeft);
		} else {
			// сбрасываем все предпочтения
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(String.format("%s.background", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.foreground", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.baseline", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.threating", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.track", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.border", fragment.getKeyPrefix()));
			editor.remove(String.format("%s.cursor", fragment.getKeyPrefix()));
			// commit is synchronous, so the removed keys are gone before the screen reloads.
			editor.commit();

			// очищаем и заново загружаем предпочтения
			fragment.setPreferenceScreen(null);
			// Reloading attaches a new listener with a fresh count of 3 and resets the summary to
			// the three-click label.
			fragment.loadPreferences();
		}
		return true;
	}

}
