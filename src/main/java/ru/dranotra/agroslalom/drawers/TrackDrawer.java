package ru.dranotra.agroslalom.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import unnamed.CrsFactory;
import unnamed.Projection;
import unnamed.GeoPoint;
import unnamed.Route;
import unnamed.ThemeHelper;
import unnamed.ColorRole;
import unnamed.TrackBuffer;
import unnamed.VertexColorDrawer;
import unnamed.CameraView;
import unnamed.PointSet;
import unnamed.TimedPose;
import unnamed.ScreenPosition;
import unnamed.Vector2;

/**
 * Отрисовщик траектории.
 * 
 */
public class TrackDrawer extends VertexColorDrawer {

	/**
	 * Extra points added to capacity when sizing the vertex and color buffers; index buffers get
	 * no such margin.
	 */
	private static final int baseCapacity = 200;

	/**
	 * Bytes per vertex: two floats (x, y), matching setVertexPointer(2, GL_FLOAT, vertexStride).
	 */
	private static final int vertexStride = 8;

	/**
	 * Bytes per vertex color: one packed int, read by GL as four unsigned bytes.
	 */
	private static final int colorStride = 4;

	/** Цвет для роли THREATING в формате OpenGL. */
	int threatingColor = 0xD83380CD;

	/** Цвет для роли TRACK в формате OpenGL. */
	int trackColor = 0x80CD8033;

	/** Процент траектории для отрисовки. */
	float trackPercentage = 1.0f;

	/** Конвертер координат. */
	Projection coordinateConverter;

	/** Источник данных траектории. */
	TrackBuffer trackSource;

	/** Массив вершин для трека. */
	private float[] vertexData;

	/** массив цветов для трека. */
	private int[] colorData;

	/** массив индексов для трека. */
	private short[] indexData;

	/** Вершины для трека. */
	private FloatBuffer vertexBuffer;

	/** Цвета вершин для трека. */
	private IntBuffer colorBuffer;

	/** Буфер индексов треугольников трека. */
	private ShortBuffer indexBuffer;
	
	/** Вместимость в точках. */
	private int capacity = 1000;

	/** Текущее количество точек. */
	protected int vertexCount;

	/** Текущее количество четырехугольников. */
	int primitiveCount = 0;
	
	/** mvp матрица */
	private final float[] mvpMatrix = new float[16];

	final CameraView camera;

	GeoPoint position;
	float angle;

	/**
	 * Инициализация.
	 * 
	 * @param source
	 *            Источник данных траектории.
	 * @param origin
	 *            Начало координат проекции.
	 * @param camera
	 *            Контекст отрисовки.
	 * @param context
	 *            Контекст приложения.
	 */
	public TrackDrawer(TrackBuffer source, Route origin, CameraView camera,
			Context context) {
		super();

		this.camera = camera;
		trackSource = source;
		coordinateConverter = new Projection(CrsFactory.create("WGS 84"));
		coordinateConverter.setOrigin(origin);

		allocateBuffers();
		createProgram();

		trackColor = ThemeHelper.getColor(context, ColorRole.TRACK);

		trackColor = colorToGl(trackColor);

		threatingColor = ThemeHelper.getColor(context, ColorRole.THREATING);

		threatingColor = colorToGl(threatingColor);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value of 50 gives 0.5 and 100 gives 1.0.
		int percentage = prefs.getInt("track_percentage", 100);
		// значение по умолчанию - 100
		trackPercentage = percentage / 100.0f;

		// попробовать загрузить библиотеку некоторых расчетов
		try {
			// If loading fails the constructor still completes; d is computed in Java either way.
			System.loadLibrary("lowlevel");
		} catch (UnsatisfiedLinkError e) {
			// ошибка загрузки игнорируется
		}
	}

	/** Переставляет каналы R и B (ARGB -> ABGR). */
	public static int colorToGl(int c) {
		// A native-order IntBuffer on a little-endian device stores 0xAABBGGRR as the bytes RR GG
		// BB AA, which is the RGBA order GL expects. Example: 0x80CD8033 becomes 0x803380CD.
		return ((c & 0xFF) << 16) + (((c & 0xFF00) >> 8) << 8)
				+ ((c & 0xFF0000) >> 16) + (c & 0xFF000000);
	}

	private void allocateBuffers() {

		// Two vertices per point and six indices (two triangles) per quad. Example with capacity
		// 1000: 2400 vertices, 19200 bytes of positions, 9600 bytes of colors and 6000 indices.
		int vertexCapacity = 2 * (capacity + baseCapacity);
		int indexCapacity = 6 * capacity;

		// Вершины
		ByteBuffer vertexBytes = ByteBuffer
				.allocateDirect(vertexCapacity * vertexStride);
		vertexBytes.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexBytes.asFloatBuffer();
		vertexBytes.clear();
		vertexData = new float[vertexCapacity * vertexStride / 4];

		// Цвета вершин
		ByteBuffer colorBytes = ByteBuffer
				.allocateDirect(vertexCapacity * colorStride);
		colorBytes.order(ByteOrder.nativeOrder());
		colorBuffer = colorBytes.asIntBuffer();
		colorBytes.clear();
		colorData = new int[vertexCapacity * colorStride / 4];

		// Индексы для отрисовки
		ByteBuffer indexBytes = ByteBuffer
				.allocateDirect(indexCapacity * 2);
		indexBytes.order(ByteOrder.nativeOrder());
		indexBuffer = indexBytes.asShortBuffer();
		indexBytes.clear();
		indexData = new short[indexCapacity];
	}
	
	public void updateCapacity() {
		float area = camera.getArea();
		// The budget is 50 points per unit of visible area, so an area of 10 asks for 500.
		// Capacity only ever grows.
		int needNumberOfPoints = (int) (50.0f * area);
		
		ensureCapacity(needNumberOfPoints);
	}

	/**
	 * Проверяет вместимость, расширяет, если нужно. Возвращает вместимость с
	 * учетом расширения.
	 * 
	 * @param elements
	 *            Необходимое количество сохраняемых элементов треков.
	 * @return Новая вместимость.
	 */
	protected int ensureCapacity(int elements) {
		// Capacity grows to 1.5 times the request, capped at 30000. A request for 2000 gives 3000,
		// and 25000 gives 30000 but returns 25000. A request for 40000 returns 30000, so callers
		// must use the returned value and not the request.
		if (elements > capacity) {
			capacity = elements * 3 / 2;
			capacity = Math.min(30000, capacity);
			// Reallocation drops all buffer contents; this is harmless because draw refills every
			// buffer on each call.
			allocateBuffers();
		}

		return Math.min(capacity, elements);
	}

	public void setCurrent(TimedPose current) {
		this.current = current.toScreen(coordinateConverter);
	}
	
	ScreenPosition current;

	/**
	 * Подготовить геометрию трека для текущего положения.
	 * 
	 * @param vehicle
	 *            Текущее положение машины.
	 * @param angle
	 *            Угол поворота в радианах.
	 * @param representVehicle
	 *            Учитывать текущую точку трека.
	 */
	public void draw(TimedPose vehicle, float angle, boolean representVehicle) {
		camera.getHorizonY();
		
		// координаты машинки в плоских координатах
		position = coordinateConverter.project(vehicle.getPose());
		// угол поворота в радианах
		this.angle = angle;
		
		float[] viewMatrix = new float[16];
		Matrix.setIdentityM(viewMatrix, 0);
		float cx = (float) position.getX();
		float cy = (float) position.getY();
		// компенсируем поворот машинки вокруг собственной оси
		// для этого перед смещением делаем еще поворот
		Matrix.rotateM(viewMatrix, 0, angle * 57.3f, 0f, 0f, 1f);
		// передвигаем мир так, чтобы машинка оказалась в центре
		// параметры сдвига принимают отрицательное значение сдвига
		Matrix.translateM(viewMatrix, 0, -cx, -cy, 0);
		// слепим матрицу проекции с матрицей вида, получим матрицу MVP
		Matrix.multiplyMM(mvpMatrix, 0, camera.getMatrix(), 0, viewMatrix, 0);

		Vector2[] corners = camera.getCorners();

		if (corners == null)
			// границ нет, рисовать нельзя
			return;

		// Переводим углы видимой области в координаты мира:
		// поворот на угол машины и смещение на ее положение.
		Vector2[] relCorners = new Vector2[corners.length];
		Vector2 offset = new Vector2((float) position.getX(),
				(float) position.getY());
		for (int i = 0; i < corners.length; i++) {
			relCorners[i] = new Vector2(corners[i]);
			// поворот мира
			relCorners[i].rotate(angle);
			// смещение мира
			relCorners[i].add(offset);
		}

		// берем текущее время в наносекундах
		long startTime = System.nanoTime();

		// начальное значение считанного колличества треугольников
		primitiveCount = 0;

		vertexBuffer.position(0);
		colorBuffer.position(0);

		PointSet result = null;
		
		// берем текущее время в наносекундах
		long queryStart = System.nanoTime();
		// создаем объект result (PointSet result), кладем в него то, что
		// возвращает метод query объекта trackSource трека,
		// вызываем этот метод, передавая уже модифицированные коодинаты
		synchronized (trackSource) {
			result = trackSource.query(relCorners);
			
			if (result.isEmpty())
				return;
			
			// This local shadows the field. It is the count clamped by ensureCapacity, so d never
			// writes past the arrays.
			int capacity = ensureCapacity(result.size());
			
			float vehicleX = 0;
			float vehicleY = 0;
			float vehicleWidth = 0;
			boolean isTrackEnabled = false;
			
			float[] positions = trackSource.getCoords();
			boolean[] checks = trackSource.getFlags();
			long[] timestamps = trackSource.getTimes();
			
			// When the vehicle is not represented, or no current position has been set, these stay
			// zero and false.
			if (representVehicle && current != null) {
				vehicleX = current.getX();
				vehicleY = current.getY();
				vehicleWidth = current.getSwathWidth();
				isTrackEnabled = current.isEnabled();
			}
			primitiveCount = d(capacity, result.getIndices(), positions, checks, timestamps, trackSource.getPointCount(),
					representVehicle, vehicleX, vehicleY, vehicleWidth, isTrackEnabled, threatingColor, trackColor, trackPercentage,
					indexData, vertexData, colorData);
			
		}
		
		// Each vertex uses vertexStride/4 = 2 floats and colorStride/4 = 1 int; each quad uses 6
		// indices. The buffers are rewound afterwards so GL reads them from the start.
		vertexBuffer.put(vertexData, 0, vertexCount * vertexStride / 4);
		colorBuffer.put(colorData, 0, vertexCount * colorStride / 4);
		indexBuffer.put(indexData, 0, primitiveCount * 6);
		vertexBuffer.position(0);
		colorBuffer.position(0);
		indexBuffer.position(0);

		float ml = (System.nanoTime() - startTime) / 1000000f;
	
	}
	
	public void drawTrack() {
		// position is null until the first draw; primitiveCount is 0 when nothing was visible or
		// there were no corners.
		if (position != null && primitiveCount > 0) {
			useProgram();
		
			setVertexPointer(2, GLES20.GL_FLOAT, vertexStride, vertexBuffer);
			setColorPointer(4, GLES20.GL_UNSIGNED_BYTE, colorStride, colorBuffer);
			// The size is in bytes, and the indices are shorts, hence the factor 2.
			uploadIndices(primitiveCount * 6 * 2, indexBuffer);
	
			setMvpMatrix(mvpMatrix);
			enableBlending();
			drawIndexed(GLES20.GL_TRIANGLES, 0, primitiveCount * 6);
			disableBlending();
			disableAttribs();
		}
	}
	
	/**
	 * Builds the track mesh from the first capacity visible point indices: at each point two
	 * vertices across its width (positions holds x, y, width per point), one quad of 6 indices
	 * between points that follow each other in the track, in the treated colour where checks is
	 * set and the track colour elsewhere. Points older than the newest maxAge part of the track's
	 * time span are left out. With needCar a quad of width ew joins the last point to the vehicle
	 * at (ex, ey). Sets vertexCount.
	 *
	 * @return the quad count
	 */
	protected int d(int capacity, int[] points, float[] positions, boolean[] checks,
			long[] timestamps, int elems, boolean needCar, float ex, float ey,
			float ew, boolean isTrackEnabled, int threatTarget, int trackTarget,
			float maxAge, short[] indexData, float[] vertexData, int[] colorData) {
		// Quads join neighbours in the track; QuadTree hands the indices in ascending order, which
		// is track order.
		long newest = timestamps[elems - 1];
		long oldest = newest - (long) ((newest - timestamps[0]) * maxAge);
		int vertices = 0;
		int quads = 0;
		int previous = -2;
		for (int k = 0; k < capacity; k++) {
			int p = points[k];
			if (p >= elems || timestamps[p] < oldest)
				continue;
			// The section lies across the direction from the point before to the point after.
			int before = Math.max(p - 1, 0);
			int after = Math.min(p + 1, elems - 1);
			section(vertexData, colorData, vertices, positions[p * 3], positions[p * 3 + 1],
					positions[after * 3] - positions[before * 3],
					positions[after * 3 + 1] - positions[before * 3 + 1], positions[p * 3 + 2],
					checks[p] ? threatTarget : trackTarget);
			if (previous == p - 1)
				quad(indexData, quads++, vertices - 2, vertices);
			previous = p;
			vertices += 2;
		}
		if (needCar) {
			int last = elems - 1;
			float lx = positions[last * 3];
			float ly = positions[last * 3 + 1];
			int color = isTrackEnabled ? threatTarget : trackTarget;
			section(vertexData, colorData, vertices, lx, ly, ex - lx, ey - ly, ew, color);
			section(vertexData, colorData, vertices + 2, ex, ey, ex - lx, ey - ly, ew, color);
			quad(indexData, quads++, vertices, vertices + 2);
			vertices += 4;
		}
		vertexCount = vertices;
		return quads;
	}

	/** Writes the two vertices of a section of the given width across the direction (dx, dy). */
	private static void section(float[] vertexData, int[] colorData, int vertex, float x, float y,
			float dx, float dy, float width, int color) {
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Without a direction the section lies along x.
		float nx = length > 0 ? -dy / length * width / 2 : width / 2;
		float ny = length > 0 ? dx / length * width / 2 : 0;
		vertexData[vertex * 2] = x - nx;
		vertexData[vertex * 2 + 1] = y - ny;
		vertexData[vertex * 2 + 2] = x + nx;
		vertexData[vertex * 2 + 3] = y + ny;
		colorData[vertex] = color;
		colorData[vertex + 1] = color;
	}

	/** Writes the two triangles between the sections starting at vertices a and b. */
	private static void quad(short[] indexData, int quad, int a, int b) {
		indexData[quad * 6] = (short) a;
		indexData[quad * 6 + 1] = (short) (a + 1);
		indexData[quad * 6 + 2] = (short) b;
		indexData[quad * 6 + 3] = (short) (a + 1);
		indexData[quad * 6 + 4] = (short) (b + 1);
		indexData[quad * 6 + 5] = (short) b;
	}
}
