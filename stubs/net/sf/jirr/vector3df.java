// Stand-in for Jirr's vector3df (Irrlicht's vector of three floats): Jirr is served by no
// registry, so this holds only the members that the library, the example and the tests call.
package net.sf.jirr;

public class vector3df {
	protected float x, y, z;

	public vector3df() {
	}

	public vector3df(float x, float y, float z) {
		set(x, y, z);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public void set(float x, float y, float z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}
}
