package core;

import core.pool.ObjectPool;
import java.util.Vector;

/**
 * This is a general 2D point class, with integer values.
 * 
 */
public class Point {

	static {
		new Point(0, 0);
		new Point(1024, 0);
	}

	/**
	 * The ({x, y) coordinates of the point.
	 */
	public int x;
	/**
	 * The ({x, y) coordinates of the point.
	 */
	public int y;

	public Point (int x, int y) {
		set(x, y);
	}

	/**
	 * Sets ({x, y) of the point.
	 */
	public final void set (int x, int y) {
		this.x = x; 
		this.y = y;
	}
	
	/**
	 * Moves the point halfway towards the specified point.
	 */
	public final void moveHalfwayTo (Point other, int factor) {
		// The difference is taken in long so that points far apart cannot overflow int. Division
		// truncates toward zero: x=10 and other.x=3 gives 10 + (-7/2) = 7. The factor argument is
		// not read.
		x += (int) (((long) other.x - x) / 2L);
		y += (int) (((long) other.y - y) / 2L);
	}

	/**
	 * Copies the ({x, y) values from the specified point into the object.
	 * @param other The point to copy from.	 
	 */
	public final void copyFrom (Point other) {
		x = other.x; 
		y = other.y;
	}

	/**
	 * Adds param to the ({x, y) of the point.
	 * @param dx the number to add to x.
	 * @param dy the number to add to y.	 
	 */
	public final void add (int dx, int dy) {
		x += dx;
		y += dy;
	}

	public Point() {
	}

	public String toString() {
		return new StringBuffer()
		.append("pt[").append(x).append(",").append(y).append("]")
		.toString();
	}

	/**
	 * The static pool of Points.
	 * Points must be released to the pool by calling release().
	 */
	private static final Vector pool = new Vector();
	private static int poolIndex;
	
	/** 
	 * Obtains a point from the static pool of Points.
	 * Points must be released to the pool by calling release().
	 * @return A Point object. The values of the point are not valid.
	 */
	public static final Point obtain() {
		// Post-increments poolIndex, so every obtain must be matched by one release, undone in
		// reverse order. The fields of the returned point are not valid.
		return (Point) ObjectPool.obtain(pool, poolIndex++, "core.Point");
	}
	
	/**
	 * Obtains a point from the static pool and sets its {x, y) values from the specified point.
	 * Points must be released to the pool by calling release().
	 * @see Point
	 * @return A Point object initialized to the ({x, y) values of <tt>other</tt>.
	 */
	public static final Point obtainCopy (Point other) {
		// A fresh pool point holds no valid values, so copyFrom must run before the point is
		// handed out.
		Point pt = obtain ();
		pt.copyFrom (other);
		return pt;
	}

	/**
	 * Frees a Point from the pool.
	 * @see Point
	 */
	public final static void release () {
		// Only steps the index back. The caller keeps its reference, and the next obtain asks the
		// pool for the same index again.
		poolIndex--;
	}
}
