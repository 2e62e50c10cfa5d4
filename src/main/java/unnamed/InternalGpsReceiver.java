package unnamed;

import android.os.Bundle;
import android.os.ResultReceiver;

import ru.dranotra.agroslalom.R;

class InternalGpsReceiver extends ResultReceiver {
	final ConnectThread owner;
	
	public InternalGpsReceiver(final ConnectThread owner) {
		super(null);
		this.owner = owner;
	}

	@Override
	protected void onReceiveResult(int resultCode,
			Bundle resultData) {
		// Code 0 only shows a message. Code 1 also hands the listener an InternalGpsProvider. Other
		// codes do nothing.
		if (resultCode == 0) {
			owner.service.showMessage(owner.service.context.getString(R.string.externalGpsRequired));
		} else if (resultCode == 1) {
			owner.service.showMessage(owner.service.context.getString(R.string.startingInternalGps));

			owner.service.notifyProvider(new InternalGpsProvider(owner.service.context));
		}
	}
}
