/*
 * A Vector of tick callbacks that forwards each tick to every entry in insertion order.
 */
package melrevia;

import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;

import java.util.Vector;

public class InternalTickCallbackVector extends Vector<InternalTickCallback> {
	public void internalTick(DynamicsWorld world, float timeStep){
		for(InternalTickCallback callback:this ){
			callback.internalTick(world, timeStep);
		}
	}
}
