package core;

import java.util.Vector;

/**
 * This is a 3D to 3D matrix.
 * It performs no arithmetic at all and only holds its three axes.
 */
public class Matrix33 {
	/**
	 * Each axis is a copy made by the Point3D copy constructor, so changing an axis never alters
	 * the shared unit constants.
	 */
	private Point3D xAxis = new Point3D( Point3D.unitX );
	private Point3D yAxis = new Point3D( Point3D.unitY );
	private Point3D zAxis = new Point3D( Point3D.unitZ );

	static {
		new Matrix33();
		new Vector();
	}

	public String toString() {
		return new StringBuffer()
		.append("-----" + "\n")
		.append(xAxis).append(xAxis.length()).append("\n")
		.append(yAxis).append(yAxis.length()).append("\n")
		.append(zAxis).append(zAxis.length()).append("\n")
		.toString();
	}
}
