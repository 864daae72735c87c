package melrevia;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.dynamics.RigidBody;

// a "ghost-body" that copies the motion state of its parent body on every internal tick.
// it keeps the parent's collision flags but produces no contact response.
public class GhostBody extends RigidBody {
	protected RigidBody parent;
	
	/**
	 * Being a rigid body, the ghost follows the parent's motion state, keeps the parent's flags
	 * plus no contact response, and never deactivates.
	 */
	public GhostBody(DiscreteDynamicsWorld dynamicsWorld, RigidBody parent,
			CollisionShape shape) {
		super(BulletTools.createConstructionInfoForGhosts(parent,shape));

	    this.parent=parent;
		
		// keep the parent's flags, but do not respond to contacts
		setCollisionFlags(this.parent.getCollisionFlags () | CollisionFlags.NO_CONTACT_RESPONSE);
		// never deactivate ghost
		setActivationState(CollisionObject.DISABLE_DEACTIVATION );
		// adds the motionstate copy to the dynamics world
		dynamicsWorld.addInternalTickCallback(new GhostMotionStateUpdater(this) );
	}
	
	public GhostBody(DiscreteDynamicsWorld dynamicsWorld, RigidBody parent) {
		this(dynamicsWorld,parent,parent.getCollisionShape());
	}
	
	public RigidBody getParent() {
		return parent;
	}
	
	/**
	 * The world's steps leave the ghost to GhostMotionStateUpdater, as they would a kinematic body,
	 * so only the parent writes the shared motion state; the flags, and so the collision filter,
	 * stay the parent's.
	 */
	@Override
	public boolean isStaticOrKinematicObject() {
		return true;
	}
}
