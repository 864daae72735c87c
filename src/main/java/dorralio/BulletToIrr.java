/*
 * Mirrors JBullet collision objects as Irrlicht scene nodes through jirr. createGraphicalScene
 * walks the world's collision objects and builds a node for each compound, box or sphere shape;
 * any other shape type yields null. It stores the node under the "graphicalBody" key of a HashMap
 * user pointer, reusing a map that is already there. updateGraphicalBodies later reads that key
 * and copies each object's world rotation, in Euler degrees, and its position onto the node, so
 * creation must come first. Both methods cast user pointers to HashMap<String,Object>.
 */
package dorralio;

import com.bulletphysics.collision.broadphase.BroadphaseNativeType;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.linearmath.Transform;

import java.util.HashMap;
import java.util.Vector;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import melrevia.BulletTools;

import pelnelia.ISceneChildManager;

import net.sf.jirr.ISceneManager;
import net.sf.jirr.ISceneNode;
import net.sf.jirr.quaternion;
import net.sf.jirr.vector3df;

public class BulletToIrr {

	/**
	 * Scales the half extents, so a factor of 2 turns them into full edge lengths for the unit
	 * cube; a half extent of 0.5 gives scale 1.0.
	 */
	public static vector3df boxScale = new vector3df(2.0f,2.0f,2.0f);
	
	/**
	 * Rotation sits at index 0 and position at index 1; updateIrrRotPos reads them in that order.
	 */
	public static vector3df[] getIrrRotPosTuple(Transform worldTrans){
		return new vector3df[]{getIrrRotation(worldTrans), getIrrPosition(worldTrans)};
	}
	
	public static vector3df getIrrRotation(Transform worldTrans){
		Quat4f btRot=new Quat4f();
		worldTrans.getRotation(btRot);
		return getIrrRotation(btRot);
	}
	
	public static vector3df getIrrRotation(Quat4f btRot){
		quaternion irrQuat=new quaternion(btRot.x,btRot.y,btRot.z,btRot.w);
		vector3df irrRot = new vector3df();
		irrQuat.toEuler(irrRot);
		// toEuler yields radians, and the Irrlicht node rotation is set in degrees, so each angle
		// is multiplied by 180/π; 1.5708 becomes about 90.
		irrRot.set(irrRot.getX()*180/(float)Math.PI, irrRot.getY()*180/(float)Math.PI, irrRot.getZ()*180/(float)Math.PI);
		return irrRot;
	}
	
	/**
	 * Takes only the origin; the basis is handled by getIrrRotation.
	 */
	public static vector3df getIrrPosition(Transform worldTrans){
		return new vector3df(
				worldTrans.origin.x,worldTrans.origin.y,worldTrans.origin.z);
	}

	public static void updateIrrRotPos(Transform worldTrans, ISceneNode graphicalBody){
		vector3df[] rotAndPos = getIrrRotPosTuple(worldTrans);
		graphicalBody.setRotation(rotAndPos[0]);
		graphicalBody.setPosition(rotAndPos[1]);
	}

	
	/**
	 * worldTrans places the node relative to its Irrlicht parent. It is the world pose for a
	 * top-level body and the local child transform for a compound child, which recurses through
	 * this same method.
	 */
	public static ISceneNode createGraphicalBody(ISceneManager sceneManager, CollisionShape shape, Transform worldTrans) {
		ISceneNode graphicalBody = null;
	    	
		switch (shape.getShapeType()) {
			// Compound children are placed by their local child transform under an empty parent
			// node, which is placed by worldTrans.
			case COMPOUND_SHAPE_PROXYTYPE:
			{
				//first create a new scene node
				graphicalBody=sceneManager.addEmptySceneNode();
				// The empty parent takes the compound's world pose, so children positioned by
				// local transforms follow it.
				updateIrrRotPos(worldTrans, graphicalBody);
				
				//extract the set of children shapes and transformations
				//and instantiate an irr scene node hierachy accordingly
	        	CompoundShape compoundShape = (CompoundShape) shape;
	        	// One Transform is reused for every child; each call copies its values into new
	        	// vector3df objects before the next getChildTransform overwrites it.
	        	Transform childTrans = new Transform();
	        	ISceneNode child=null;
	        	Vector<ISceneNode> children = new Vector<ISceneNode>();
	        	// Children are visited from the last index down, so the children list holds nodes
	        	// in reverse child-index order.
	        	for(int i=compoundShape.getNumChildShapes()-1;i>=0;i--){
	        		compoundShape.getChildTransform(i, childTrans);
	        		CollisionShape childShape = compoundShape.getChildShape(i);
	        		child = createGraphicalBody(sceneManager, childShape,childTrans);
	        		// A child node that is null, from an unsupported shape type, is still stored.
	        		// A shape instance added to the compound more than once keeps the node from
	        		// the lowest index, which is written last.
	        		if(childShape.getUserPointer()==null){
	        			HashMap<String,Object> userData = new HashMap<String,Object> ();
	        			userData.put("graphicalBody", child);
	        			childShape.setUserPointer(userData);
	        		}else{
	        			((HashMap<String,Object> ) childShape.getUserPointer()).put("graphicalBody", child); 
	        		}
	        		
					graphicalBody.addChild(child);
					children.add(child);
		   	    	// Rewrites the same key with the same growing list on every pass, so the
		   	    	// parent ends up mapped to all its children; a compound with no children
		   	    	// registers nothing.
		   	    	ISceneChildManager.children.put(graphicalBody, children);
	        	}
				break;
			}
			case BOX_SHAPE_PROXYTYPE:
				 // A unit cube is scaled by boxScale times the half extents, margin included; half
				 // extents (1, 0.5, 2) give scale (2, 1, 4).
				 graphicalBody = sceneManager.addCubeSceneNode(1.0f);
		         Vector3f halfExtent = new Vector3f();
		         ((BoxShape)shape).getHalfExtentsWithMargin(halfExtent);
		         graphicalBody.setScale(new vector3df(
    			   		boxScale.getX()*halfExtent.x,
		            	boxScale.getY()*halfExtent.y,
		            	boxScale.getZ()*halfExtent.z));
		         updateIrrRotPos(worldTrans, graphicalBody);
				break;
			case SPHERE_SHAPE_PROXYTYPE:
		         // The shape's margin is used as the sphere radius.
		         graphicalBody = sceneManager.addSphereSceneNode(shape.getMargin());
		         updateIrrRotPos(worldTrans, graphicalBody);
				break;
			default:
				break;
		   }
		
		 return graphicalBody;
	}
	
	/**
	 * The pose comes from BulletTools.getWorldTransform, which prefers a rigid body's motion state
	 * over the collision object's own transform.
	 */
	public static ISceneNode createGraphicalBody(ISceneManager sceneManager, CollisionObject colObj) {
		// make sure colObj is not null
		if (colObj==null) return null;
		Transform worldTrans=BulletTools.getWorldTransform(colObj);
		 
		   return createGraphicalBody(sceneManager,colObj.getCollisionShape(), worldTrans);
	}
	
	public static void updateIrrRotPos(CollisionObject colObj, ISceneNode graphicalBody) {
		Transform worldTrans=BulletTools.getWorldTransform(colObj);

		updateIrrRotPos(worldTrans, graphicalBody);
	}
	
	/**
	 * A null typesToCreate selects every shape type. Unsupported shapes get a null "graphicalBody"
	 * entry, which updateGraphicalBodies skips.
	 */
	public static void createGraphicalScene(ISceneManager sceneManager, DynamicsWorld dynamicsWorld, Vector<BroadphaseNativeType> typesToCreate) {
		if(dynamicsWorld!=null){
			for(int i=0;i<dynamicsWorld.getNumCollisionObjects();i++){
		           CollisionObject colObj = dynamicsWorld.getCollisionObjectArray().get(i);
		           // only create graphical bodies for the requested shape types (all if null)
		           if((typesToCreate==null) || typesToCreate.contains(colObj.getCollisionShape().getShapeType())){
		        	   if (colObj.getUserPointer()==null){
		        		   HashMap<String,Object> userData = new HashMap<String,Object> ();
		        		   userData.put("graphicalBody",createGraphicalBody(sceneManager,colObj));
		        		   colObj.setUserPointer(userData);
		        	   }else{
		        		   ((HashMap<String,Object> ) colObj.getUserPointer()).put("graphicalBody",createGraphicalBody(sceneManager,colObj) ); 
		        	   }
		           }
			}
		}
	}
	
	/**
	 * Objects are skipped if they have no user pointer, are not of a selected type (all types when
	 * typesToUpdate is null), or have no stored node.
	 */
	public static void updateGraphicalBodies(ISceneManager sceneManager, DynamicsWorld dynamicsWorld, Vector<BroadphaseNativeType> typesToUpdate) {
		if(dynamicsWorld!=null){
			for(int i=0;i<dynamicsWorld.getNumCollisionObjects();i++){
		           CollisionObject colObj = dynamicsWorld.getCollisionObjectArray().get(i);
		           if (colObj.getUserPointer()!=null){
		        	   HashMap<String,Object> userData = (HashMap<String,Object> ) colObj.getUserPointer();
		        	   if( ( (typesToUpdate==null) 
			  	    		|| (typesToUpdate.contains(colObj.getCollisionShape().getShapeType())) )
			  	    				&& (userData.get("graphicalBody")!=null) ) {
		        	   		updateIrrRotPos(colObj,(ISceneNode) userData.get("graphicalBody"));
		        	   	}
		           }
			}
		}
	}

}
