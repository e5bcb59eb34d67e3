package core;

import java.util.Vector;

/**
 * This is a 3D to 3D matrix with an origin.
 * It performs no arithmetic at all and only holds its three axes and origin.
 */
public class Matrix34 {
	/**
	 * Axes and origin are copies of the shared Point3D constants, so editing them here leaves
	 * Point3D.unitX, unitY, unitZ and origin unchanged.
	 */
	private Point3D xAxis = new Point3D( Point3D.unitX );
	private Point3D yAxis = new Point3D( Point3D.unitY );
	private Point3D zAxis = new Point3D( Point3D.unitZ );
	private Point3D origin = new Point3D( Point3D.origin );

	static {
		new Matrix34();
		new Vector();
	}

	public String toString() {
		return new StringBuffer()
		.append("-----" + "\n")
		.append(xAxis).append(xAxis.length()).append("\n")
		.append(yAxis).append(yAxis.length()).append("\n")
		.append(zAxis).append(zAxis.length()).append("\n")
		.append(origin).append(origin.length()).append("\n")
		.toString();
	}
}
