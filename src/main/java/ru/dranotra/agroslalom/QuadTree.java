package ru.dranotra.agroslalom;

import java.util.Arrays;
import java.util.HashMap;

import unnamed.GridPoint;
import unnamed.GeoPoint;
import unnamed.PointSet;
import unnamed.Vector2;

public class QuadTree
{
	private static int instanceCount = 0;

	private final PointSet result = new PointSet();
	// Number of this instance
	private final int instanceNumber = instanceCount;

	// Root cells that tile the plane, by cell column and row; set up by a()
	private HashMap<Long, Node> roots;
	private int depth;
	private float rootSize;
	// Indices found by the last qs(), handed out by u()
	private int[] found = new int[16];
	private int foundCount;

	public QuadTree(int levels, float resolution)
	{
		// Field initializers run before this body, so instanceNumber holds the count before the
		// increment; the first instance gets 0.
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
		// Releases this instance's structure created by a().
		b();
	}

	public synchronized void add(GridPoint point, int index, int levels)
	{
		// Depth is capped at 5; larger values are reduced.
		levels = Math.min(levels, 5);
		i((float) point.x, (float) point.y, index, levels);
	}

	public void add(GeoPoint point, int index, int levels)
	{
		add(new GridPoint(point.getX(), point.getY()), index, levels);
	}

	public void add(GeoPoint point, int index)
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

		// Obtain the array of indices from the tree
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

	/**
	 * Root cells are resolution * 2^levels wide; each level halves the cell, so the deepest cells
	 * are resolution wide.
	 */
	private void a(int levels, float resolution)
	{
		depth = levels;
		rootSize = resolution * (1 << levels);
		roots = new HashMap<Long, Node>();
	}

	private void b()
	{
		roots.clear();
	}

	/**
	 * Stores the point in the cell that holds it, levels below its root cell (at most the tree's
	 * levels).
	 */
	private void i(float x, float y, int index, int levels)
	{
		long column = (long) Math.floor(x / rootSize);
		long row = (long) Math.floor(y / rootSize);
		Long key = (column << 32) ^ (row & 0xffffffffL);
		Node node = roots.get(key);
		if (node == null)
		{
			node = new Node(column * rootSize, row * rootSize, rootSize);
			roots.put(key, node);
		}
		for (int level = Math.min(levels, depth); level > 0; level--)
		{
			node = node.child(x, y);
		}
		node.add(x, y, index);
	}

	/**
	 * Finds the indices of the points inside the polygon (x, y pairs), in ascending order. Cells
	 * outside the polygon's bounds are skipped down to limit levels; below that every point is
	 * tested.
	 */
	private int qs(float[] vectorized, int limit)
	{
		float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int k = 0; k < vectorized.length; k += 2)
		{
			box[0] = Math.min(box[0], vectorized[k]);
			box[1] = Math.min(box[1], vectorized[k + 1]);
			box[2] = Math.max(box[2], vectorized[k]);
			box[3] = Math.max(box[3], vectorized[k + 1]);
		}
		foundCount = 0;
		for (Node root : roots.values())
		{
			collect(root, vectorized, box, limit);
		}
		Arrays.sort(found, 0, foundCount);
		return foundCount;
	}

	/**
	 * Fill the given array with the result indices
	 */
	private void u(int[] indices)
	{
		System.arraycopy(found, 0, indices, 0, foundCount);
	}

	private void collect(Node node, float[] hull, float[] box, int limit)
	{
		if (limit >= 0 && (node.x0 > box[2] || node.y0 > box[3] || node.x0 + node.size < box[0]
				|| node.y0 + node.size < box[1]))
		{
			return;
		}
		for (int k = 0; k < node.count; k++)
		{
			if (inside(hull, node.xy[k * 2], node.xy[k * 2 + 1]))
			{
				if (foundCount == found.length)
				{
					found = Arrays.copyOf(found, foundCount * 2);
				}
				found[foundCount++] = node.ids[k];
			}
		}
		for (Node child : node.children)
		{
			if (child != null)
			{
				collect(child, hull, box, limit - 1);
			}
		}
	}

	/**
	 * Even-odd rule: a ray from the point crosses the polygon's edges an odd number of times.
	 */
	private static boolean inside(float[] hull, float x, float y)
	{
		boolean in = false;
		for (int k = 0, j = hull.length - 2; k < hull.length; j = k, k += 2)
		{
			if ((hull[k + 1] > y) != (hull[j + 1] > y)
					&& x < (hull[j] - hull[k]) * (y - hull[k + 1]) / (hull[j + 1] - hull[k + 1]) + hull[k])
			{
				in = !in;
			}
		}
		return in;
	}

	/**
	 * A square cell with its points and up to four sub-cells.
	 */
	private static class Node
	{
		final float x0, y0, size;
		final Node[] children = new Node[4];
		float[] xy = new float[8];
		int[] ids = new int[4];
		int count;

		Node(float x0, float y0, float size)
		{
			this.x0 = x0;
			this.y0 = y0;
			this.size = size;
		}

		Node child(float x, float y)
		{
			float half = size / 2;
			int east = x >= x0 + half ? 1 : 0;
			int north = y >= y0 + half ? 1 : 0;
			int k = east + 2 * north;
			if (children[k] == null)
			{
				children[k] = new Node(x0 + east * half, y0 + north * half, half);
			}
			return children[k];
		}

		void add(float x, float y, int index)
		{
			if (count == ids.length)
			{
				ids = Arrays.copyOf(ids, count * 2);
				xy = Arrays.copyOf(xy, count * 4);
			}
			xy[count * 2] = x;
			xy[count * 2 + 1] = y;
			ids[count++] = index;
		}
	}
}
