package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ru.dranotra.agroslalom.R;
import ru.dranotra.agroslalom.activities.PointsListActivity;

/**
 * Адаптер, который заполняет view, но при необходимости содержит небольшой
 * решатель задачи "обратная геодезическая".
 * 
 */
public class PointsCursorAdapter extends SimpleCursorAdapter {
	final PointsListActivity activity;
	final int layoutRes;

	// адаптер содержит обратный геодезический калькулятор, вход которого
	// посредством setOrigin передается в отображение
	BearingCalculator calculator;

	// точка текущей строки, до которой производится расчет
	final Route rowPoint = new Route();

	// был или нет задан базовый маршрут
	boolean originSet = false;

	// настройки пользователя
	final UnitsSettings unitsSettings;

	// форматировщик для красивого вывода
	final CoordinateFormatter formatter = new CoordinateFormatter();

	// позиции колонок
	final int latColumn;
	final int lonColumn;
	final int nameColumn;
	final int idColumn;

	public PointsCursorAdapter(PointsListActivity activity, Context context, int layout,
			Cursor cursor, String[] from, int[] to, int flags) {
		super(context, layout, cursor, from, to, flags);
		this.activity = activity;
		layoutRes = layout;
		// Unit settings are read once here, so changes made later apply only to a new adapter.
		unitsSettings = formatter.loadFormat(context);
		// Column indexes are resolved once from the first cursor, so any swapped-in cursor must
		// keep the same columns. A missing column gives -1.
		latColumn = cursor.getColumnIndex("lat");
		lonColumn = cursor.getColumnIndex("lon");
		nameColumn = cursor.getColumnIndex("name");
		idColumn = cursor.getColumnIndex(BaseColumns._ID);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return super.newView(context, cursor, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameview = (TextView) view.findViewById(R.id.pointName);
		TextView latview = (TextView) view.findViewById(R.id.pointLatitude);
		TextView lonview = (TextView) view.findViewById(R.id.pointLongitude);

		String name = cursor.getString(nameColumn);
		double latitude = cursor.getDouble(latColumn);
		double longitude = cursor.getDouble(lonColumn);

		nameview.setText(name);
		// форматируем вывод координат
		String lat = formatter.formatLatitude(unitsSettings, (float)latitude);
		String lon = formatter.formatLongitude(unitsSettings, (float)longitude);
		// A null result from the formatter is shown as "ERROR" instead of an empty field.
		latview.setText(lat == null ? "ERROR" : lat);
		lonview.setText(lon == null ? "ERROR" : lon);

		TextView distView = (TextView) view.findViewById(R.id.distance);
		TextView bearView = (TextView) view.findViewById(R.id.bearing);
		// Bearing and distance are computed only after setOrigin. Until then both fields are
		// cleared so that recycled views do not keep old values.
		if (originSet) {
			// если базовый маршрут был задан, то производим расчет расстояния
			// до
			// текущей точки
			rowPoint.set(new Latitude(latitude, 1));
			rowPoint.set(new Longitude(longitude, 1));
			calculator.update(rowPoint);
			int bearing = ((int) calculator.getBearing().getDegrees()) % 360;
			// Wraps the bearing to 0..359. For example, -90 % 360 is -90, and adding 360 gives
			// 270.
			bearing = bearing < 0 ? bearing + 360 : bearing;
			// The calculator's distance is divided by 1000 to be shown with the km label.
			double distance = calculator.getDistance() / 1000.0;
			// форматируем строку для вывода расстояния в зависимости от
			// дальности
			String distStr;
			// Precision drops with range: 3.456 gives "3.46", 45.67 gives "45.7", and 123.9 gives
			// "123" because the cast truncates.
			if (distance < 10)
				distStr = String.format("%.2f %s", distance, activity.getString(R.string.km));
			else if (distance < 100)
				distStr = String.format("%.1f %s", distance, activity.getString(R.string.km));
			else
				distStr = String.format("%d %s", (int) distance, activity.getString(R.string.km));

			// выводим полученные данные
			bearView.setText(String.format("%03d\u00B0", bearing));
			distView.setText(distStr);
		} else {
			bearView.setText("");
			distView.setText("");
		}
	}

	/**
	 * Устанавливает baseline обратной геодезии, позволяя ему проводить подсчеты
	 * и отображать их во view.
	 * 
	 * @param origin
	 */
	public void setOrigin(Route origin) {
		this.calculator = new BearingCalculator(origin, origin);
		// From here on bindView computes bearing and distance for every bound row.
		originSet = true;
	}

}
