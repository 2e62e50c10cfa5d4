/*
 * Times a PointGrid fill, then times 500 positions of a polygon moved along an inward spiral,
 * skipping the first, and reports progress and a summary in a TextView. doInBackground does both
 * phases on a worker thread, while publishProgress and onPostExecute route text to showProgress
 * and showResult on the UI thread. Step durations pile up in the timings field, so one instance
 * serves a single run.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dranotra.agroslalom.activities.TestActivity;

/**
 * Тест производительности сетки точек.
 * 
 */
public class InsertBenchmarkTask extends
		AsyncTask<Integer, String, String> {

	final TestActivity activity;
	private TextView resultView;
	/**
	 * Polygon vertices relative to its own origin; the constructor replaces this default array
	 * with the caller's.
	 */
	private Vector2[] points = new Vector2[4];
	private PointGrid grid;
	private List<Integer> timings = new ArrayList<Integer>();
	private float lastSize = 0; 

	@Override
	protected String doInBackground(Integer... params) {
		return runTimingTest(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		showProgress(values);
	}



	public InsertBenchmarkTask(TestActivity activity, TextView result,
			Vector2[] points) {
		super();
		this.activity = activity;
		this.points = points;
		this.resultView = result;
	}

	protected String runTimingTest(Integer... params) {
		// params[0] is the grid area given to PointGrid; the insertion time comes back in
		// microseconds and is divided by 1000 to print milliseconds.
		publishProgress(String.format("Insert finished, time = %.2f ms",
				timeInsertion(params[0]).intValue() / 1000f));
		Vector2 start = new Vector2();
		Vector2 previousStart = new Vector2();
		Vector2[] moved = new Vector2[points.length];
		for (int i = 0; i < moved.length; ++i)
			moved[i] = new Vector2();
		float angleStart = 0;
		float angleEnd = (float) (4 * Math.PI);
		long now, firstTime;
		int queries = 500;
		float startR = 2000;
		float endR = 100;

		for (long i = 0, k = queries; i < k; ++i) {
			float p = (float) i / queries;
			// Radius falls linearly from 2000 toward 100 while the angle grows to 4π, so the
			// polygon circles the origin twice as it closes in; at i = 250, p = 0.5 gives radius
			// 1050 and angle 2π.
			float radius = (endR - startR) * p + startR;
			// вычисляем текущий угол
			float angle = angleStart * (1 - p) + angleEnd * p;
			start.set((float) (radius * Math.cos(angle)),
					(float) (radius * Math.sin(angle)));

			// замеры начинаются со второй итерации
			if (previousStart.getX() != 0 || previousStart.getY() != 0) {
				float acs = (float) Math.cos(angle);
				float asi = (float) Math.sin(angle);

				for (int j = 0; j < points.length; ++j) {
					float x = points[j].getX();
					float y = points[j].getY();
					// Rotates each vertex by minus the current angle, then shifts it to the spiral
					// point, so the shape turns as it travels.
					float nx = x * acs + y * asi;
					float ny = -x * asi + y * acs;
					moved[j].set(nx, ny);
					moved[j].add(start);
				}

				// генерируем запрос
				firstTime = System.nanoTime();
				measureNanos(moved);
				now = System.nanoTime();
				timings.add((int)(now - firstTime));
			}
			
			previousStart.set(start);

			// обновляем бар
			int percent = (int) (i * 100 / queries);
			// True when i is a multiple of 50, giving 10% through 90%; the percent check skips i =
			// 0.
			if (i * 10 % queries == 0 && percent != 0) {
				publishProgress(String.format("Queries: %d%%", percent));
			}
		}

		// вычисляем дисперсию
		double average = 0;
		int min = 1000000000, max = 0;
		for (Integer timing : timings) {
			min = Math.min(min, (int) timing);
			max = Math.max(max, (int) timing);
			average += timing;
		}
		average /= timings.size();
		double deviation = 0;
		for (Integer timing : timings)
			deviation += ((double) timing - average) * ((double) timing - average) / timings.size();
		deviation = Math.sqrt(deviation);

		// отображаем результаты
		return String.format("mean %.2fms, max = %.2fms, 2S = %.2fms",
				average / 1000000, (double) max / 1000000, 2 * deviation / 1000000);
	}

	protected void showProgress(String... progress) {
		resultView.setText(progress[0]);
	}

	protected void showResult(String result) {
		resultView.setText(result);
	}
	
	/**
	 * Строит полигонную сетку и заполняет точками, возвращает время вставки в
	 * микросекундах.
	 * 
	 * @param areaSize
	 * @return
	 */
	private Integer timeInsertion(float areaSize) {
		lastSize  = areaSize;
		// длительность вставки
		long start, end;
		grid = new PointGrid(areaSize, 10, 20);

		// заполняем точками и замеряем время
		start = System.nanoTime();
		grid.insertAllPoints();
		end = System.nanoTime();

		return (int) (end - start) / 1000;
	}

	private int measureNanos(Vector2[] measured) {
		long start, end;
		start = System.nanoTime();
		end = System.nanoTime();
		return (int) (end - start);
	}

}
