/*
 * Checks the melrevia world and the BulletTools helpers, building a fresh world in each test with
 * the shared static helpers and stepping at a fixed 1/60 s. The assertions cover static and
 * falling bodies, filter bits, concave box walls, tick callback order, speed caps, ghost bodies,
 * contact queries, scene reset and how world transforms are read. No state is shared between
 * tests.
 */
package melrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class BulletToolsTest {

	/**
	 * Only the y component of gravity is set; passing 0 lets a test see velocity changes made by
	 * tick callbacks alone.
	 */
	public static DiscreteDynamicsWorld newWorld(float gravityY) {
		DefaultCollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
		DiscreteDynamicsWorld world = new DiscreteDynamicsWorld(new CollisionDispatcher(collisionConfiguration),
				new DbvtBroadphase(), new SequentialImpulseConstraintSolver(), collisionConfiguration);
		world.setGravity(new Vector3f(0, gravityY, 0));
		return world;
	}

	public static Transform at(float x, float y, float z) {
		Transform transform = new Transform();
		transform.setIdentity();
		transform.origin.set(x, y, z);
		return transform;
	}

	/**
	 * Half extents 50, 1, 50 centred at y=-1 put the top face at y=0, and mass 0 makes the box
	 * static.
	 */
	public static RigidBody ground(DynamicsWorld world) {
		return BulletTools.localCreateRigidBody(world, 0, at(0, -1, 0), new BoxShape(new Vector3f(50, 1, 50)));
	}

	public static RigidBody sphere(DynamicsWorld world, float y) {
		return BulletTools.localCreateRigidBody(world, 1, at(0, y, 0), new SphereShape(0.5f));
	}

	public static void step(DynamicsWorld world, int steps) {
		for (int i = 0; i < steps; i++) {
			world.stepSimulation(1 / 60f);
		}
	}

	@Test
	public void massZeroIsStaticAndOtherMassesFall() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ground = ground(world);
		RigidBody ball = sphere(world, 5);
		Vector3f inverseInertia = new Vector3f();
		// Read before stepping; an all-zero inverse inertia means impulses cannot turn the body.
		ground.getInvInertiaDiagLocal(inverseInertia);

		step(world, 20);
		assertTrue(ground.isStaticObject());
		assertEquals(new Vector3f(), inverseInertia);
		assertEquals(-1, BulletTools.getWorldTransform(ground).origin.y, 1e-6);
		// Falling at -20 for 20 steps of 1/60 s drops the ball about 1.17 (20/3600 times 210) to
		// near y=3.83, so being below 4 shows it moved.
		assertTrue(BulletTools.getWorldTransform(ball).origin.y < 4);
	}

	@Test
	public void filterBitsDecideWhichBodiesCollide() {
		DiscreteDynamicsWorld world = newWorld(-20);
		// The last two arguments are group and mask, and a pair collides only when each group
		// shares a bit with the other's mask: matching gives 2&-1 and 1&1, both nonzero, while
		// other gives 1&2, which is 0.
		RigidBody ground = BulletTools.localCreateRigidBody(world, 0, at(0, -1, 0), new BoxShape(new Vector3f(50, 1, 50)), (short) 1, (short) -1);
		RigidBody matching = BulletTools.localCreateRigidBody(world, 1, at(0, 0.4f, 0), new SphereShape(0.5f), (short) 2, (short) 1);
		RigidBody other = BulletTools.localCreateRigidBody(world, 1, at(5, 0.4f, 0), new SphereShape(0.5f), (short) 2, (short) 2);

		// No step has run, and both spheres sit 0.1 into the ground's top face, so only the filter
		// bits differ.
		assertTrue(BulletTools.isColission(world, matching, ground));
		assertFalse(BulletTools.isColission(world, other, ground));
	}

	@Test
	public void concaveBoxHasSixWallsOrFiveWhenOpened() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody closed = BulletTools.createConcaveBox(world, 1, at(0, 5, 0), 1, 2, 3, 0.1f, false);
		RigidBody opened = BulletTools.createConcaveBox(world, 1, at(5, 5, 0), 1, 2, 3, 0.1f, true);

		assertEquals(6, ((CompoundShape) closed.getCollisionShape()).getNumChildShapes());
		assertEquals(5, ((CompoundShape) opened.getCollisionShape()).getNumChildShapes());
		HashMap<?, ?> userData = (HashMap<?, ?>) closed.getUserPointer();
		// assertEquals compares the boxed 1f with the stored object, so the half sizes must be
		// stored as Float.
		assertEquals(1f, userData.get("BoxHalfWidth"));
		assertEquals(2f, userData.get("BoxHalfHeight"));
		assertEquals(3f, userData.get("BoxHalfDepth"));
		assertEquals(0.1f, userData.get("BoxHalfThickness"));
	}

	@Test
	public void everyTickCallbackRunsOnEveryTickInTheOrderAdded() {
		DiscreteDynamicsWorld world = newWorld(-20);
		final List<String> calls = new ArrayList<String>();
		for (final String name : new String[] { "first", "second" }) {
			world.addInternalTickCallback(new InternalTickCallback() {
				@Override
				public void internalTick(DynamicsWorld dynamicsWorld, float timeStep) {
					calls.add(name);
				}
			});
		}

		// A 2/60 s step with up to 2 substeps runs two fixed ticks, and each tick calls both
		// callbacks in the order added, giving four entries.
		world.stepSimulation(2 / 60f, 2);
		assertEquals(Arrays.asList("first", "second", "first", "second"), calls);
	}

	@Test
	public void velocityConstraintCapsSpeedAndKeepsDirection() {
		// Zero gravity and spheres 5 apart leave the callbacks as the only source of velocity
		// change.
		DiscreteDynamicsWorld world = newWorld(0);
		RigidBody fast = sphere(world, 5);
		RigidBody slow = sphere(world, 10);
		fast.setLinearVelocity(new Vector3f(0, 0, 10));
		fast.setAngularVelocity(new Vector3f(0, 8, 0));
		slow.setLinearVelocity(new Vector3f(3, 0, 0));
		world.addInternalTickCallback(new VelocityConstraint(fast, 5, VelocityConstraint.Mode.VELOCITY));
		world.addInternalTickCallback(new VelocityConstraint(fast, 2, VelocityConstraint.Mode.ANGULAR_VELOCITY));
		world.addInternalTickCallback(new VelocityConstraint(slow, 5, VelocityConstraint.Mode.VELOCITY));

		step(world, 1);
		// Exact equality: 10 scaled to the cap 5 and 8 scaled to 2 keep their axis, and slow's
		// speed 3 is under its cap, so it is untouched.
		assertEquals(new Vector3f(0, 0, 5), fast.getLinearVelocity(new Vector3f()));
		assertEquals(new Vector3f(0, 2, 0), fast.getAngularVelocity(new Vector3f()));
		assertEquals(new Vector3f(3, 0, 0), slow.getLinearVelocity(new Vector3f()));
	}

	@Test
	public void ghostFollowsItsParentAndPushesNothing() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ground = ground(world);
		RigidBody parent = sphere(world, 5);
		GhostBody ghost = BulletTools.localCreateGhostBody(world, parent);
		// Same ground and sphere with no ghost; the parent matching this twin to 1e-6 each step
		// shows the ghost adds no force.
		DiscreteDynamicsWorld alone = newWorld(-20);
		ground(alone);
		RigidBody twin = sphere(alone, 5);

		for (int i = 0; i < 120; i++) {
			float before = BulletTools.getWorldTransform(parent).origin.y;
			step(world, 1);
			step(alone, 1);
			float parentY = parent.getWorldTransform(new Transform()).origin.y;
			float ghostY = ghost.getWorldTransform(new Transform()).origin.y;
			assertEquals(twin.getWorldTransform(new Transform()).origin.y, parentY, 1e-6);
			assertEquals(parentY, BulletTools.getWorldTransform(parent).origin.y, 1e-4);
			// The ghost's height must lie between the parent's heights before and after this step,
			// within 1e-4.
			assertTrue(ghostY <= Math.max(before, parentY) + 1e-4 && ghostY >= Math.min(before, parentY) - 1e-4);
			// After 21 steps the parent has fallen only about 1.28, to near y=3.7, so the ghost is
			// still clear of the ground.
			if (i == 20) {
				assertFalse(BulletTools.isColission(world, ghost, ground));
			}
		}
		// 120 steps is 2 s, long enough to land; at rest the centre is one radius, 0.5, above the
		// top face.
		assertEquals(0.5f, parent.getWorldTransform(new Transform()).origin.y, 0.05);
		assertTrue(BulletTools.isColission(world, ghost, ground));
	}

	@Test
	public void collisionIsReportedInEitherOrderOnlyWhileTouching() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ground = ground(world);
		RigidBody touching = sphere(world, 0.4f);
		RigidBody apart = sphere(world, 5);

		assertTrue(BulletTools.isColission(world, touching, ground));
		assertTrue(BulletTools.isColission(world, ground, touching));
		assertFalse(BulletTools.isColission(null, touching, ground));
		assertFalse(BulletTools.isColission(world, apart, ground));
	}

	@Test
	public void resetSceneRestoresStartPosesAndStopsBodies() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ground = ground(world);
		RigidBody ball = sphere(world, 5);
		// Spin and 30 steps of falling give resetScene both a pose and velocities to undo.
		ball.setAngularVelocity(new Vector3f(1, 0, 0));
		step(world, 30);

		BulletTools.resetScene(world);
		assertEquals(new Vector3f(0, 5, 0), BulletTools.getWorldTransform(ball).origin);
		assertEquals(new Vector3f(0, 5, 0), ball.getWorldTransform(new Transform()).origin);
		assertEquals(new Vector3f(), ball.getLinearVelocity(new Vector3f()));
		assertEquals(new Vector3f(), ball.getAngularVelocity(new Vector3f()));
		assertEquals(new Vector3f(0, -1, 0), BulletTools.getWorldTransform(ground).origin);
	}

	@Test
	public void worldTransformIsTheMotionStatePoseOrTheObjectsOwnAsAFreshCopy() {
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ball = sphere(world, 5);
		ball.setWorldTransform(at(9, 9, 9));
		CollisionObject plain = new CollisionObject();
		plain.setWorldTransform(at(1, 2, 3));

		// Editing the returned transform must not change the next result, and the ball still
		// reports its motion state pose (0,5,0), not the 9,9,9 set directly on the body.
		BulletTools.getWorldTransform(ball).origin.set(7, 7, 7);
		assertEquals(new Vector3f(0, 5, 0), BulletTools.getWorldTransform(ball).origin);
		// A plain CollisionObject has no motion state, so its own transform is returned.
		assertEquals(new Vector3f(1, 2, 3), BulletTools.getWorldTransform(plain).origin);
	}
}
