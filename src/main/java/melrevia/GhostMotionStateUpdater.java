package melrevia;

import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;

// callback to update the ghost body's motion state with the rigid body's motion state
class GhostMotionStateUpdater extends InternalTickCallback {

	protected GhostBody ghost;
	public GhostMotionStateUpdater(GhostBody ghost) {
		super();
		// load a reference
		this.ghost=ghost;
	}
	
	@Override
	public void internalTick(DynamicsWorld world, float timeStep) {
		// Runs on every internal tick so the ghost picks up any motion state change on the parent.
		ghost.setMotionState(ghost.getParent().getMotionState());
	}
}
