/*
 * Extends JBullet's world so that any number of internal tick callbacks run on each simulation
 * substep. The constructor installs one callback that forwards to the callbacks vector in
 * registration order, and addInternalTickCallback appends to that vector.
 */
package melrevia;

import com.bulletphysics.collision.broadphase.BroadphaseInterface;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionConfiguration;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.constraintsolver.ConstraintSolver;

public class DiscreteDynamicsWorld extends com.bulletphysics.dynamics.DiscreteDynamicsWorld{

    InternalTickCallbackVector callbacks = new InternalTickCallbackVector();
    
    public DiscreteDynamicsWorld(Dispatcher dispatcher,
			BroadphaseInterface pairCache,
			ConstraintSolver constraintSolver,
			CollisionConfiguration collisionConfiguration) {
		super(dispatcher, pairCache, constraintSolver, collisionConfiguration);
		// dispatch every internal tick to all registered callbacks
		setInternalTickCallback(new InternalTickCallback() {
			@Override
			public void internalTick(DynamicsWorld world, float timeStep) {
				callbacks.internalTick(world, timeStep);
			}
		},constraintSolver);
	}
	
	public void addInternalTickCallback(InternalTickCallback callback){
           callbacks.add(callback);
	}
	


}
