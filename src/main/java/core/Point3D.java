package core;

import core.math.MathUtil;
import java.util.Vector;

/**
 * This is a general 3D point class, with integer values.
 * 
 */
public class Point3D {
	/**
	 * The static integer values. Used for readonly data.
	 */  
	public static final Point3D origin = new Point3D (0, 0, 0);
	/** 
	 * The static integer values. Used for readonly data.
	 */
	public static final Point3D unitX  = new Point3D (1024, 0,    0);
	/** 
	 * The static integer values. Used for readonly data.
	 */
	public static final Point3D unitY  = new Point3D (0,    1024, 0);
	/** 
	 * The static integer values. Used for readonly data.
	 */
	public static final Point3D unitZ  = new Point3D (0,    0,    1024);
	static {
		new Point3D (-1024, 0,    0);
		new Point3D (0,    -1024, 0);
		new Point3D (0,    0,    -1024);
		new Vector();
	}
	/**
	 * The (x, y, z) coordinates of the point.
	 */
    private int x;
	/**
	 * The (x, y, z) coordinates of the point.
	 */
    private int y;
	/**
	 * The (x, y, z) coordinates of the point.
	 */
    private int z;

	/**
	 * Create a new empty Point3D.
	 */
	public Point3D () {
	}

	/**
	 * Create and initialize a new Point3D.
	 */
	private Point3D (int x, int y, int z) {
		// Private, so only the constants above are built from raw coordinates. Other callers start
		// empty or copy an existing point.
		this.x = x; this.y = y; this.z = z;
	}
	
	public Point3D (Point3D other) {
		x = other.x; y = other.y; z = other.z;
	}
	
	public final int length () {
		long x = this.x;
		long y = this.y;
		long z = this.z;
		// The squares are summed in long so that coordinates near 1024 per axis cannot overflow.
		// The shift by 10 must leave a value that fits in int. For unitX: 1024*1024 = 1048576, and
		// after the shift 1024 is passed to sqrt.
		return MathUtil.sqrt( (int)((x*x + y*y + z*z) >> 10) );
	}

	
	public String toString() {
		return new StringBuffer()
		.append("pt[").append(x).append(",").append(y).append(",").append(z).append("]")
		.toString();
	}
}
