/*
 * Helpers on top of JBullet. They create rigid bodies and add them to a world, create ghost bodies
 * that share a parent's motion state, read world transforms, test for contact between two objects,
 * reset bodies to their start poses, and build a hollow box as a compound of five or six walls.
 * getWorldTransform and resetScene cast motion states to DefaultMotionState, which is the motion
 * state createRigidBodyHelper installs. Ghost creation needs the melrevia DiscreteDynamicsWorld,
 * since GhostBody registers a tick callback on it.
 */
package melrevia;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.util.HashMap;

import javax.vecmath.Vector3f;

public class BulletTools {
	/**
	 * Uses the world's default collision filtering.
	 */
	public static RigidBody localCreateRigidBody(DynamicsWorld dynamicsWorld, float mass, Transform startTransform, CollisionShape shape)
    {
		RigidBody body = createRigidBodyHelper(mass, startTransform, shape);
        dynamicsWorld.addRigidBody(body);
        return body;
    }
		
	/**
	 * Same as above, but with an explicit collision group and mask for the body.
	 */
	public static RigidBody localCreateRigidBody(DiscreteDynamicsWorld dynamicsWorld, float mass, Transform startTransform, CollisionShape shape,short collisionFilterGroup,short collisionFilterMask)
    {
		RigidBody body = createRigidBodyHelper(mass, startTransform, shape);
        dynamicsWorld.addRigidBody(body,collisionFilterGroup,collisionFilterMask);
        return body;
    }
	
	/**
	 * The GhostBody constructor registers its own tick callback; addRigidBody then puts the ghost
	 * into the simulation.
	 */
	public static GhostBody localCreateGhostBody(DiscreteDynamicsWorld dynamicsWorld, RigidBody parent, CollisionShape shape) {
		GhostBody ghost = new GhostBody(dynamicsWorld,parent,shape);
		dynamicsWorld.addRigidBody(ghost);
        return ghost;
	}
	
	public static GhostBody localCreateGhostBody(DiscreteDynamicsWorld dynamicsWorld, RigidBody parent) {
		return localCreateGhostBody(dynamicsWorld,parent,parent.getCollisionShape());
	}
	
	private static RigidBody createRigidBodyHelper(float mass, Transform startTransform, CollisionShape shape) {
        // A mass of exactly zero makes a static body whose inertia stays zero; any other mass
        // takes its inertia from the shape.
        boolean isDynamic = (mass != 0.f);

        Vector3f localInertia = new Vector3f(0.f, 0.f, 0.f);
        if (isDynamic)
            shape.calculateLocalInertia(mass, localInertia);

        // The start transform kept here is what resetScene later restores.
        DefaultMotionState myMotionState = new DefaultMotionState(startTransform);
        RigidBodyConstructionInfo cInfo = new RigidBodyConstructionInfo(mass, myMotionState, shape, localInertia);
        return new RigidBody(cInfo);
	}
	
	/**
	 * Returns a new Transform on each call. A rigid body with a motion state reports the pose last
	 * written to that state; any other object reports its collision transform.
	 */
	public static Transform getWorldTransform(CollisionObject colObj) {
		   Transform worldTrans = new Transform();
		   RigidBody body=RigidBody.upcast(colObj);
		   if ((body!=null) && (body.getMotionState()!=null)){
			   // motion state is always valid (and contains world transform)
			   DefaultMotionState myMotionState=(DefaultMotionState) body.getMotionState();
			   worldTrans.set(myMotionState.graphicsWorldTrans);
			   
		   }else{
			   // no rigid body or no motion state:
			   // retrieve world transform from collision object
			   colObj.getWorldTransform(worldTrans);
		   }
		   return worldTrans;
	}
	
	/**
	 * Ghosts get zero mass and the parent's motion state object.
	 */
	public static RigidBodyConstructionInfo createConstructionInfoForGhosts(RigidBody body, CollisionShape shape){
		 float mass=0;
    	 Vector3f localInertia = new Vector3f();
    	 body.getInvInertiaDiagLocal(localInertia);
    	 // invert back to the local inertia
    	 localInertia.set( (localInertia.x!=0)?(1/localInertia.x):0, (localInertia.y!=0)?(1/localInertia.y):0, (localInertia.z!=0)?(1/localInertia.z):0 );
    	 return  new RigidBodyConstructionInfo( mass, body.getMotionState(), shape, localInertia );
	}
	
	public static RigidBodyConstructionInfo createConstructionInfoForGhosts(RigidBody body){
		return createConstructionInfoForGhosts(body,body.getCollisionShape());
	}
	
	/**
	 * Reports true only when a manifold between the two objects holds at least one contact, in
	 * either body order. A null world answers false.
	 */
	public static boolean isColission(DiscreteDynamicsWorld dynamicsWorld, CollisionObject objectA, CollisionObject objectB) {
		if(dynamicsWorld==null) return false;
		//we have to manually perform the discrete collision detection
		dynamicsWorld.performDiscreteCollisionDetection();
		for (int i=0 ; i<dynamicsWorld.getDispatcher().getNumManifolds(); i++){
		PersistentManifold contactManifold=dynamicsWorld.getDispatcher().getManifoldByIndexInternal(i);
		CollisionObject body0=(CollisionObject) contactManifold.getBody0();
		CollisionObject body1=(CollisionObject) contactManifold.getBody1();
		if( ( body0.equals(objectA) && body1.equals(objectB) ) 
		 || ( body0.equals(objectB) && body1.equals(objectA) ) ){
			 if(contactManifold.getNumContacts()>0){
				 return true;
			 }
		 }
		}
		return false;
	}
	
	/**
	 * Bodies without a motion state keep their pose but still lose cached pairs and velocity;
	 * collision objects that are not rigid bodies are left untouched.
	 */
	public static void resetScene(DynamicsWorld dynamicsWorld) {
		 if (dynamicsWorld==null) return;
		 
		 for(int i=0;i<dynamicsWorld.getNumCollisionObjects();i++){
		   CollisionObject colObj = dynamicsWorld.getCollisionObjectArray().get(i);
		   RigidBody body=RigidBody.upcast(colObj);
		   if (body!=null){
			   if (body.getMotionState()!=null) {
				   DefaultMotionState myMotionState = (DefaultMotionState)body.getMotionState();
				   myMotionState.graphicsWorldTrans.set(myMotionState.startWorldTrans);
				   colObj.setWorldTransform(myMotionState.graphicsWorldTrans);
				   // The interpolation transform is also set to the start pose, so interpolation
				   // does not blend from the old pose.
				   colObj.setInterpolationWorldTransform(myMotionState.startWorldTrans);
				   // Wakes bodies that had gone to sleep so they simulate again from the start
				   // pose.
				   colObj.activate();
			   }
			   //removed cached contact points (this is not necessary if all objects have been removed from the dynamics world)
			   dynamicsWorld.getBroadphase().getOverlappingPairCache().cleanProxyFromPairs(colObj.getBroadphaseHandle(),dynamicsWorld.getDispatcher());
			   // Velocity is cleared only on non-static bodies.
			   if (!body.isStaticObject()){
				   body.setLinearVelocity(new Vector3f(0.f,0.f,0.f));
				   body.setAngularVelocity(new Vector3f(0.f,0.f,0.f));
			   }
		   }
		 }
	}
	
	public static RigidBody createConcaveBox(DynamicsWorld dynamicsWorld,
			float mass, Transform absolutePosition, float halfWidth,
			float halfHeight, float halfDepth, float halfThickness,
			boolean opened) {
		// Width runs along x, height along y and depth along z. With halfWidth 2, halfHeight 1,
		// halfDepth 3 and halfThickness 0.1, the front and back walls span the full face at z
		// ±2.9. The side walls at x ±1.9 reach z ±2.8, and the top and bottom walls at y ±0.9
		// reach x ±1.8 and z ±2.8, so the walls meet without overlapping.
		CollisionShape topDownSideShape = new BoxShape(new Vector3f(halfWidth-2*halfThickness,halfThickness,halfDepth-2*halfThickness));
		CollisionShape leftRightSideShape = new BoxShape(new Vector3f(halfThickness,halfHeight,halfDepth-2*halfThickness));
		CollisionShape frontBackSideShape = new BoxShape(new Vector3f(halfWidth,halfHeight,halfThickness));
		
		CompoundShape compoundShape = new CompoundShape();
		Transform startTransform = new Transform();
		
		startTransform.setIdentity();
		// An opened box leaves out the top (+y) wall, giving five walls.
		if(!opened){
			startTransform.origin.set(0,halfHeight-halfThickness,0);
			compoundShape.addChildShape(startTransform, topDownSideShape);
		}
		
		startTransform.setIdentity();
		startTransform.origin.set(0,-(halfHeight-halfThickness),0);
		compoundShape.addChildShape(startTransform, topDownSideShape);
		
		startTransform.setIdentity();
		startTransform.origin.set(halfWidth-halfThickness,0,0);
		compoundShape.addChildShape(startTransform, leftRightSideShape);
		
		startTransform.setIdentity();
		startTransform.origin.set(-(halfWidth-halfThickness),0,0);
		compoundShape.addChildShape(startTransform, leftRightSideShape);
		
		startTransform.setIdentity();
		startTransform.origin.set(0,0,halfDepth-halfThickness);
		compoundShape.addChildShape(startTransform, frontBackSideShape);
		
		startTransform.setIdentity();
		startTransform.origin.set(0,0,-(halfDepth-halfThickness));
		compoundShape.addChildShape(startTransform, frontBackSideShape);

		RigidBody body=localCreateRigidBody(dynamicsWorld,mass,absolutePosition, compoundShape);
		// createGraphicalScene reuses this map and adds its "graphicalBody" entry beside these
		// dimensions.
		HashMap<String,Object> userData = new HashMap<String,Object> ();
		userData.put("BoxHalfWidth",halfWidth);
		userData.put("BoxHalfHeight",halfHeight);
		userData.put("BoxHalfDepth",halfDepth);
		userData.put("BoxHalfThickness",halfThickness);
		body.setUserPointer(userData);
		return body;
	}

}
