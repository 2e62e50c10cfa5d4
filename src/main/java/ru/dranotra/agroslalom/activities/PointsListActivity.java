/*
 * Lists saved points from the tracker and lets the user select several at once. When started with
 * ACTION_PICK it uses a pick layout and returns the single selected id as "point_id"; otherwise it
 * offers navigate and delete. The adapter and a once-per-second refresh timer are created only
 * when the service connects, and each refresh re-queries the points with the last fix as origin.
 * selectedIds is exposed through the static helpers so code outside the class can read and change
 * it, and updateButtons has to run after each change.
 */
package ru.dranotra.agroslalom.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import ru.dranotra.agroslalom.R;

import unnamed.AgroslalomActivity;
import unnamed.ThemeHelper;
import unnamed.PointsCursorAdapter;
import unnamed.PointsListRefreshTask;
import unnamed.PointSelectionListener;
import unnamed.PointLongClickListener;
import unnamed.LocationState;
import unnamed.NamedPoint;
import unnamed.TimedPose;

public class PointsListActivity extends AgroslalomActivity {

	private ListView pointsList;
	private View navigateButton;
	private View deleteButton;
	private View pickButton;
	PointsCursorAdapter adapter;
	/**
	 * Columns requested from the tracker for every points query in this class.
	 */
	private final String[] projection = new String[] {
			"_id", 
		    "name",
		    "lat",
		    "lon"
	};
	
	/**
	 * Raw list of selected point ids as Long; navigate and pick use its first element.
	 */
	private final List selectedIds = new LinkedList();

	/**
	 * Refreshes the list every second; replaced on each service connection, cancelled at destroy.
	 */
	private Timer timerRedraw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeHelper.applyTheme(this);
		Intent startIntent = getIntent();
		if ((startIntent.getAction() != null) && 
			(startIntent.getAction().equals(Intent.ACTION_PICK))) {
			setContentView(R.layout.activity_points_pick);
			pickButton = findViewById(R.id.button_pick);
		} else {
			setContentView(R.layout.activity_points);
			navigateButton = findViewById(R.id.navigate_to_point);
			deleteButton = findViewById(R.id.button_delete);
		}
		updateButtons();
		pointsList = (ListView) findViewById(R.id.points_list);
		View headerView = getLayoutInflater().inflate(R.layout.point_item_widget, null);
		// The header row reuses the item layout and cannot be selected. As a ListView header it
		// takes position 0, so item positions run one ahead of cursor rows.
		pointsList.addHeaderView(headerView, null, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The selection and its checked rows are dropped on every resume, so the buttons start disabled.
		selectedIds.clear();
		pointsList.clearChoices();
		updateButtons();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timerRedraw != null)
			timerRedraw.cancel();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		int [] viewIds = new int[] {
				R.id.item_id, 
				R.id.item_name, 
				R.id.item_coordinates};
		// Each query here and in every later re-query is followed by closePoints.
		Cursor dataSource = getTracker().queryPoints(projection);
		adapter = new PointsCursorAdapter(this, this, R.layout.point_item_widget, dataSource, 
				projection, viewIds, 0);
		pointsList.setAdapter(adapter);
		getTracker().closePoints();
		// Any previous timer is cancelled first, so a repeated connection does not leave two
		// refresh loops running.
		if (timerRedraw != null)
			timerRedraw.cancel();
		timerRedraw = new Timer();
		Handler uiHandler = new Handler();
		// The first refresh runs at once and then every 1000 ms. The task gets a Handler created
		// here on the main thread.
		timerRedraw.schedule(new PointsListRefreshTask(this, uiHandler), 0,
				1000);                                                            		
		pointsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		pointsList.setOnItemClickListener(new PointSelectionListener(this));
		pointsList.setOnItemLongClickListener(new PointLongClickListener(this));
	}
	
	public void openPoint(long id) {
		Intent intent = new Intent(this, AddPointActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("point_id", id);
		startActivity(intent);
	}

	public void onNewPoint(View button) {
		Intent intent = new Intent(this, AddPointActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void onNavigatePoint(View button) {
		// Uses the first selected id. The button is enabled only when exactly one point is
		// selected and data is arriving.
		NamedPoint point = getService().getDatabase().getPoint((Long)selectedIds.get(0));
		getService().setTargetPoint(point);
		MainActivity.openFieldsTab(this);
	}

	public void onSelectPoint(View v) {
		Intent result = new Intent();
		// The id is stored as a Serializable Long, which the caller can read back with
		// getLongExtra.
		result.putExtra("point_id", (Serializable)selectedIds.get(0));
		setResult(RESULT_OK, result);
		finish();
	}

	public void onBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onDeletePoints(View v) {
		// After deleting, the list is re-queried and both the id list and the checked rows are
		// cleared.
		if (!selectedIds.isEmpty()) {
			for (Iterator it = selectedIds.iterator(); it.hasNext();) {
				Long  pointId = (Long) it.next();
				getTracker().deletePoint(pointId);
			}
			selectedIds.clear();
			Cursor dataSource = getTracker().queryPoints(projection);
			adapter.changeCursor(dataSource);
			getTracker().closePoints();
			pointsList.clearChoices();
			updateButtons();
		}
	}

	@Override
	public void onStateChanged(LocationState state) {
		super.onStateChanged(state);
		updateButtons();
	}

	private void updateButtons() {
		// Example: with two points selected, only delete is enabled. With one selected, pick is
		// enabled, and navigate too while connected.
		boolean singleSelected = (selectedIds.size() == 1);
		boolean receivingData = isConnected();
		if (pickButton != null) {
			pickButton.setEnabled(singleSelected);
		}
		if (navigateButton != null) {
			navigateButton.setEnabled(singleSelected && receivingData);
		}
		if (deleteButton != null) {
			deleteButton.setEnabled(selectedIds.size() > 0);
		}
	}

	private void refreshFromTrack() {
		// Does nothing until the provider, the tracker, a last fix and the adapter all exist.
		if (getProvider() != null && getTracker() != null) {
			TimedPose p = getProvider().getLastLocation();
			if (p != null) {
				if (adapter != null) {
					adapter.setOrigin(p.getPose());
					Cursor dataSource = getTracker().queryPoints(projection);
					adapter.changeCursor(dataSource);
					getTracker().closePoints();
				}
			}
		}
	}

	public static List getSelectedIds(PointsListActivity activity) {
		return activity.selectedIds;
	}

	public static void refreshList(PointsListActivity activity) {
		activity.refreshFromTrack();
	}

    public static void updateButtonsFor(PointsListActivity activity) {
        activity.updateButtons();
    }
}
