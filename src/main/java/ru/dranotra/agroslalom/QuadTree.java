package ru.dranotra.agroslalom;

import unnamed.GridPoint;
import unnamed.PlanarPoint;
import unnamed.PointSet;
import unnamed.Vector2;

public class QuadTree
{
	private static int instanceCount = 0;

	private final PointSet result = new PointSet();
	// Number of this instance
	private final int t = instanceCount;

	public QuadTree(int levels, float resolution)
	{
		// Field initializers run before this body, so t holds the count before the increment; the
		// first instance gets 0.
		instanceCount++;

		try
		{
			System.loadLibrary("lowlevel");
		}
		catch (java.lang.UnsatisfiedLinkError e)
		{
		}

		a(levels, resolution);
	}

	@Override
	protected void finalize()
	{
		// Releases this instance's native structure created by a().
		b();
	}

	public synchronized void add(GridPoint point, int index, int levels)
	{
		// Depth is capped at 5; larger values are reduced.
		levels = Math.min(levels, 5);
		i((float) point.x, (float) point.y, index, levels);
	}

	public void add(PlanarPoint point, int index, int levels)
	{
		add(new GridPoint(point.getX(), point.getY()), index, levels);
	}

	public void add(PlanarPoint point, int index)
	{
		add(point, index, 5);
	}

	/**
	 * hull needs at least one point; an empty array makes the length -1 and throws
	 * NegativeArraySizeException.
	 */
	public synchronized PointSet queryPoints(GridPoint[] hull, int limit)
	{
		// Convert the points into float vectors, all but the last one
		Vector2[] converted = new Vector2[hull.length - 1];
		for (int i = 0; i < converted.length; i++)
		{
			converted[i] = new Vector2((float) hull[i].x, (float) hull[i].y);
		}

		return query(converted, limit);
	}

	public PointSet query(Vector2[] hull, int limit)
	{
		// Join the set of floating point vectors into a linear array
		float[] vectorized = new float[hull.length * 2];
		for (int i = 0; i < hull.length; i++)
		{
			vectorized[i * 2] = hull[i].getX();
			vectorized[i * 2 + 1] = hull[i].getY();
		}

		// Obtain the array of indices from the compiled module
		int count = qs(vectorized, limit);
		
		// The same PointSet is reused on every call, so a returned set is overwritten by the next
		// query.
		result.setCount(count);
		result.setLength(count);
		
		u(result.getIndices());

		// Return the set to application
		return result;
	}

	public PointSet queryPoints(GridPoint[] hull)
	{
		return queryPoints(hull, 5);
	}

	public PointSet queryRegion(Vector2[] hull, int limit)
	{
		return query(hull, limit);
	}

	private native void a(int levels, float resolution);

	private native void b();

	private native void i(float x, float y, int index, int levels);

	/**
	 * Call the native implementation of algorithm
	 */
	private native int qs(float[] vectorized, int limit);

	/**
	 * Fill the given array with the result indices
	 */
	private native void u(int[] indices);
}
