package pelnelia;

import java.util.HashMap;
import java.util.Vector;

import net.sf.jirr.ISceneNode;

/**
 * All state is static, so one map is shared across every scene.
 */
public class ISceneChildManager {
    /**
     * a map denoting all children as the from a scene node view
     */
    public static HashMap<ISceneNode, Vector<ISceneNode>> children =
            new HashMap<ISceneNode, Vector<ISceneNode>>();
   
    /**
     * @param parent the scene node for which to return all children
     * @return all children of <tt>parent</tt>
     */
    public static Vector<ISceneNode> getChildrenForParent(ISceneNode parent) {
        // Returns null, not an empty Vector, when parent has no entry; the live Vector is
        // returned, so callers' edits change the shared map.
        return children.get(parent);
    }
}
