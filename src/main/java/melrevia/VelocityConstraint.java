/*
 * Clamps one body's linear or angular speed, chosen by mode, on every internal tick once
 * registered on the world; the direction is kept.
 */
package melrevia;

import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.RigidBody;

import javax.vecmath.Vector3f;

public class VelocityConstraint extends InternalTickCallback {
	
	public enum Mode {
		ANGULAR_VELOCITY,
		VELOCITY
	}
	
	 RigidBody body;
	 float maxSpeed;
	 Mode mode;
	 
	 public VelocityConstraint(RigidBody body, float maxSpeed, Mode mode) {
		super();
		this.mode=mode;
		this.body=body;
		this.maxSpeed=maxSpeed;
	}

	
	@Override
	 public void internalTick(DynamicsWorld world, float timeStep)
	{
		Vector3f vel=new Vector3f();
		if( mode ==Mode.VELOCITY ){
			body.getLinearVelocity(vel); 
		}else{
			body.getAngularVelocity(vel);
		}
		
		if ( vel.length() > maxSpeed)
		{
			// Rescales to exactly maxSpeed: (6, 8, 0) has length 10, and with maxSpeed 5 it
			// becomes (3, 4, 0).
			vel.scale( maxSpeed / vel.length() ) ;
			
			if( mode ==Mode.VELOCITY ){
				body.setLinearVelocity(vel);
			}else{
				body.setAngularVelocity(vel);
			}
			
		}
	}
}
