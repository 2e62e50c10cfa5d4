/*
 * On a preference click, deletes the stored export_device setting and then lets the click go on to
 * the preference's normal handling.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.Preference;

import ru.dranotra.agroslalom.activities.SettingsActivity.GeneralPreferenceFragment;

public class ExportResetClickListener implements Preference.OnPreferenceClickListener {

	final GeneralPreferenceFragment fragment;
	final SharedPreferences prefs;
	
	
	public ExportResetClickListener(GeneralPreferenceFragment fragment,
			SharedPreferences preferences) {
		this.fragment = fragment;
		this.prefs = preferences;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// удаляем предпочтение
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("export_device");
		// commit writes the removal synchronously, so the key is gone before this method returns.
		editor.commit();
		
		// нажатие не считается обработанным
		return false;
	}

}
