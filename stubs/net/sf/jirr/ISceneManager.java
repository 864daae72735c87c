// Stand-in for Jirr's ISceneManager (Irrlicht's scene manager): Jirr is served by no registry,
// so this makes plain nodes that render nothing; the size or radius asked for is not drawn.
package net.sf.jirr;

public class ISceneManager {
	public ISceneNode addEmptySceneNode() {
		return new ISceneNode();
	}

	public ISceneNode addCubeSceneNode(float size) {
		return new ISceneNode();
	}

	public ISceneNode addSphereSceneNode(float radius) {
		return new ISceneNode();
	}
}
