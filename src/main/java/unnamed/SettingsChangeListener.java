package unnamed;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Данный слушатель будет вызван, если произошло изменение значения в
 * настройках. Он обновит summary опции. Также очищает сохраненное
 * устройство при смене источника позиции.
 * 
 */
public final class SettingsChangeListener implements
        Preference.OnPreferenceChangeListener {

    /**
     * Выполняет проверку значения и обновление summary для опций.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // Для ListPreference отображаем не значение, а вид который оно
            // имеет.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            CharSequence[] entries = listPreference.getEntries();
            // An unknown value leaves the summary unchanged, but it is still accepted.
            if (index < 0 || index >= entries.length)
                return true;
            
            // For position_provider the value must parse as an integer, or Integer.valueOf throws.
            // Any value other than 1 clears the saved device.
            preference.setSummary(entries[index]);

            // если выбран источник позиции, отличный от 1, очищаем
            // сохраненное устройство
            if (preference.getKey().equals("position_provider") &&
                    Integer.valueOf(value.toString()).intValue() != 1)
                BluetoothGpsProvider.clearSavedDevice(preference.getSharedPreferences());

        } else {
            // все остальные значения отображаются так как были введены
            // пользователем.
            preference.setSummary(stringValue);
        }
        // Always returns true, so every new value is stored.
        return true;
    }

}
