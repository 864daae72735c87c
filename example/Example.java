// The library's start: a caller's part, with the real classes. It builds a world with a ground box,
// a falling sphere capped in speed and a concave box, mirrors it as scene nodes (on the Jirr
// stand-in in stubs/) and prints each node as the world steps.
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.Transform;

import java.util.HashMap;

import javax.vecmath.Vector3f;

import melrevia.BulletTools;
import melrevia.DiscreteDynamicsWorld;
import melrevia.VelocityConstraint;

import dorralio.BulletToIrr;

import net.sf.jirr.ISceneManager;
import net.sf.jirr.ISceneNode;
import net.sf.jirr.vector3df;

public class Example {

	public static void main(String[] args) {
		DefaultCollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
		DiscreteDynamicsWorld world = new DiscreteDynamicsWorld(new CollisionDispatcher(collisionConfiguration),
				new DbvtBroadphase(), new SequentialImpulseConstraintSolver(), collisionConfiguration);
		world.setGravity(new Vector3f(0, -20, 0));

		// BoxShape takes half extents, so the ground's top face lies at y=0; the tests expect mass
		// 0 to give a static body.
		RigidBody ground = BulletTools.localCreateRigidBody(world, 0, at(0, -1, 0), new BoxShape(new Vector3f(50, 1, 50)));
		// Resting on the ground, this radius-0.5 sphere settles with its centre near y=0.5.
		RigidBody sphere = BulletTools.localCreateRigidBody(world, 1, at(0, 5, 0), new SphereShape(0.5f));
		// Half sizes 1 and wall half thickness 0.1; true leaves one wall off, giving five walls
		// instead of six.
		BulletTools.createConcaveBox(world, 1, at(3, 3, 0), 1, 1, 1, 0.1f, true);
		// Runs on every internal tick, capping the sphere's linear speed at 5 while keeping its
		// direction.
		world.addInternalTickCallback(new VelocityConstraint(sphere, 5, VelocityConstraint.Mode.VELOCITY));

		ISceneManager sceneManager = new ISceneManager();
		BulletToIrr.createGraphicalScene(sceneManager, world, null);
		// 90 steps of 1/60 s simulate 1.5 s, with a report at steps 30, 60 and 90.
		for (int step = 1; step <= 90; step++) {
			world.stepSimulation(1 / 60f);
			BulletToIrr.updateGraphicalBodies(sceneManager, world, null);
			if (step % 30 == 0) {
				System.out.println("step " + step + ", sphere touches ground: " + BulletTools.isColission(world, sphere, ground));
				for (int i = 0; i < world.getNumCollisionObjects(); i++) {
					CollisionObject colObj = world.getCollisionObjectArray().get(i);
					// The cast assumes every object's user pointer is a HashMap holding a
					// graphicalBody node.
					ISceneNode node = (ISceneNode) ((HashMap<?, ?>) colObj.getUserPointer()).get("graphicalBody");
					System.out.println("  " + colObj.getCollisionShape().getName() + " node at " + text(node.getPosition())
							+ " rotated " + text(node.getRotation()));
				}
			}
		}
	}

	/**
	 * setIdentity gives an unrotated basis, so the result is a pure translation.
	 */
	static Transform at(float x, float y, float z) {
		Transform transform = new Transform();
		transform.setIdentity();
		transform.origin.set(x, y, z);
		return transform;
	}

	static String text(vector3df v) {
		return String.format("(%.2f, %.2f, %.2f)", v.getX(), v.getY(), v.getZ());
	}
}
