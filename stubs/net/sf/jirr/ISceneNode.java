// Stand-in for Jirr's ISceneNode (a node of Irrlicht's scene graph): Jirr is served by no
// registry, so this node renders nothing and only holds what is set on it.
package net.sf.jirr;

import java.util.Vector;

public class ISceneNode {
	protected vector3df position = new vector3df();
	protected vector3df rotation = new vector3df();
	protected vector3df scale = new vector3df(1, 1, 1);
	protected Vector<ISceneNode> children = new Vector<ISceneNode>();

	public void setPosition(vector3df position) {
		this.position=position;
	}

	public vector3df getPosition() {
		return position;
	}

	public void setRotation(vector3df rotation) {
		this.rotation=rotation;
	}

	public vector3df getRotation() {
		return rotation;
	}

	public void setScale(vector3df scale) {
		this.scale=scale;
	}

	public vector3df getScale() {
		return scale;
	}

	/**
	 * Irrlicht also reparents the child; this stub only appends it.
	 */
	public void addChild(ISceneNode child) {
		children.add(child);
	}
}
