/*
 * Calls sendResult with 0 on the activity when the dialog is cancelled, the same code
 * UseInternalGpsNoListener sends from its button.
 */
package unnamed;

import android.content.DialogInterface;

import ru.dranotra.agroslalom.activities.UseInternalGPSActivity;

public class UseInternalGpsCancelListener implements DialogInterface.OnCancelListener {
	final UseInternalGPSActivity activity;

	public UseInternalGpsCancelListener(UseInternalGPSActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// отмена диалога равносильна отказу
		activity.sendResult(0);
	}

}
