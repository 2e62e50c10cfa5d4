package ru.dranotra.agroslalom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.dranotra.agroslalom.R;

import unnamed.ThemeHelper;
import unnamed.UseInternalGpsYesListener;
import unnamed.UseInternalGpsNoListener;
import unnamed.UseInternalGpsCancelListener;

/**
 * Вопрос об использовании встроенного GPS-приемника.
 */
public class UseInternalGPSActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme is applied before the builder is created, because the dialog takes its look
        // from this activity's context.
        ThemeHelper.applyTheme(this);
        
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.app_name));
        b.setIcon(android.R.drawable.ic_input_get);
        b.setMessage(getString(R.string.use_inner_gps_for_speed_question));
        b.setPositiveButton(android.R.string.yes, new UseInternalGpsYesListener(this));
        b.setNegativeButton(android.R.string.no, new UseInternalGpsNoListener(this));
        // A cancel (back press or tap outside) goes through its own listener, since it presses
        // neither button.
        b.setOnCancelListener(new UseInternalGpsCancelListener(this));
        b.show();
    }

	/**
	 * Закрыть диалог, передав ответ получателю результата.
	 * 
	 * @param use код результата.
	 */
	public void sendResult(int use) {
		// The caller must put a ResultReceiver into the intent under the key "ResultReceiver".
		// Without it receiver is null and send throws a NullPointerException.
		ResultReceiver receiver = getIntent().getParcelableExtra("ResultReceiver");
		receiver.send(use, null);
		finish();
	}

}
