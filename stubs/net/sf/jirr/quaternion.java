// Stand-in for Jirr's quaternion (Irrlicht's rotation quaternion): Jirr is served by no registry,
// so this holds only the members that the library calls.
package net.sf.jirr;

public class quaternion {
	protected float x, y, z, w;

	public quaternion(float x, float y, float z, float w) {
		this.x=x;
		this.y=y;
		this.z=z;
		this.w=w;
	}

	/**
	 * Writes the Euler angles of this unit quaternion into euler, in radians, rotating about X,
	 * then Y, then Z.
	 */
	public void toEuler(vector3df euler) {
		double sqx=x*x, sqy=y*y, sqz=z*z, sqw=w*w;
		euler.set((float) Math.atan2(2.0*(y*z+x*w), -sqx-sqy+sqz+sqw),
				(float) Math.asin(Math.max(-1.0, Math.min(1.0, -2.0*(x*z-y*w)))),
				(float) Math.atan2(2.0*(x*y+z*w), sqx-sqy-sqz+sqw));
	}
}
