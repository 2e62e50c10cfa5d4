package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ru.dranotra.agroslalom.R;

/**
 * Предпочтения данного окна устанавливаются в значения по умолчанию по нажатию.
 * 
 */
public abstract class DefaultsPreferenceFragment extends PreferenceFragment {

	/**
	 * clicks is capped at labelIds.length and selects labelIds[clicks - 1], so callers must pass
	 * at least 1.
	 */
	protected void updateDefaultsSummary(int clicks) {
		if (clicks > labelIds.length) {
			clicks = labelIds.length;
		}

		final Preference preference = findPreference(String.format("%s.defaults",
				getKeyPrefix()));
		preference.setSummary(String.format("%s %s %s",
				getString(R.string.clicks_start), getString(labelIds[clicks - 1]),
				getString(R.string.clicks_end)));
	}
	
    protected void loadPreferences() {
        final Activity a = getActivity();

        // Получаем доступ к памяти
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);

        // A stored value of the wrong type makes inflation throw ClassCastException. All default
        // shared preferences are then cleared, not just this screen's keys, and the XML is loaded
        // again.
        try {
            addPreferencesFromResource(getPreferencesXml());
        } catch (ClassCastException e) {
            // В памяти сохранился неверный тип
            p.edit().clear().apply();
            Toast.makeText(a, "Settings was in incorrect format, clearing all", Toast.LENGTH_LONG).show();
            addPreferencesFromResource(getPreferencesXml());
        }

        // По-умолчанию надписей в 3 нажатия
        updateDefaultsSummary(3);

        final Preference preference = findPreference(String.format("%s.defaults",
				getKeyPrefix()));
        // A new listener is attached on every load, so the three-click countdown restarts after
        // each reset.
        preference.setOnPreferenceClickListener(new ResetDefaultsClickListener(this, p));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }
    
    /**
     * Метод должен вернуть ID xml ресурса с настройками.
     * 
     * @return
     */
    public abstract int getPreferencesXml();
    
    /**
     * Получает строку, которая в начале добавляется к значениям настроек при
     * сохранении.
     */
    public abstract String getKeyPrefix();
    
    final int[] labelIds = new int[] {R.string.clicks_1, R.string.clicks_2,
			R.string.clicks_3};

}
