package unnamed;

import android.widget.TextView;

import ru.dranotra.agroslalom.activities.TestActivity;

/**
 * Замеряет заполнение сетки точками и поиск на ней всех точек, которые входят
 * в указанный полигон.
 */
public class BenchmarkRunner {
	final TestActivity activity;

	// измеренные и полученные из класса сведения
	public float estimate;
	public float searchMs;
	public float buildMs;
	// доля найденных в полигоне точек от полного их количества
	public float density;
	// отношение площади полигона к оценке площади сетки
	public float ratio;

	// визуализационные атрибуты
	private final TextView estimateView;
	private final TextView buildView;
	private final TextView searchView;
	public final float size;

	public BenchmarkRunner(TestActivity activity, float size,
			int estimateResId, int buildId, int searchId) {
		this.activity = activity;
		this.size = size;
		// находим ресурсы
		estimateView = (TextView)activity.findViewById(estimateResId);
		buildView = (TextView)activity.findViewById(buildId);
		searchView = (TextView)activity.findViewById(searchId);
	}

	/**
	 * Отображает все присутствующие численные данные
	 */
	public void display() {
		estimateView.setText(Float.toString(estimate));
		buildView.setText(String.format("%.2f", buildMs));
		searchView.setText(String.format("%.1f", searchMs));
	}

	/**
	 * Выполняет замер производительности всех функций, но не отображает
	 * результат.
	 */
	public void benchmark() {
		PolygonCalculator calculator = new PolygonCalculator();
		// определяем переменные для замеров
		long start, end;
		float calcArea;

		// заранее вычисляем площадь генерируемого полигона
		GridPoint[] poly = {
				new GridPoint(-100, -700), new GridPoint(-600, 1000),
				new GridPoint(600, 100), new GridPoint(100, -700),
				new GridPoint(-100, -700)
		};

		// создаем экземпляр класса
		PointGrid grid = new PointGrid(size, 10, 20);
		estimate = grid.getAreaHectares();
		// вычисляем количество точек исходя из размера 
		final int totalPoints = grid.getPointCount();
		// Dividing by 10000 converts the area to hectares so it can be compared with estimate.
		calcArea = (float) calculator.calculate(poly).getArea() / 10000;

		// заполняем точками, одновременно замеряем
		start = System.nanoTime();
		grid.insertAllPoints();
		end = System.nanoTime();
		// Nanoseconds to milliseconds; for example, 1500000 ns gives 1.5.
		buildMs = (end - start) / 1000000f;

		// производим вычисление найденных результатов и вывод
		start = System.nanoTime();
		int foundPoints = grid.countPoints(poly);
		end = System.nanoTime();
		searchMs = (end - start) / 1000000f;
		// Share of all grid points inside the polygon. A totalPoints of 0 gives NaN or infinity.
		density = (float) foundPoints / totalPoints;
		ratio = calcArea / estimate;
	}

}
