package dorralio;

import static melrevia.BulletToolsTest.at;
import static melrevia.BulletToolsTest.ground;
import static melrevia.BulletToolsTest.newWorld;
import static melrevia.BulletToolsTest.sphere;
import static melrevia.BulletToolsTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bulletphysics.collision.broadphase.BroadphaseNativeType;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.collision.shapes.CylinderShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.linearmath.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import melrevia.BulletTools;
import melrevia.DiscreteDynamicsWorld;

import net.sf.jirr.ISceneManager;
import net.sf.jirr.ISceneNode;
import net.sf.jirr.vector3df;

import org.junit.Test;

import pelnelia.ISceneChildManager;

public class BulletToIrrTest {

	/**
	 * The 1e-4 tolerance absorbs float rounding from the quaternion-to-degrees conversion.
	 */
	static void assertVector(float x, float y, float z, vector3df actual) {
		assertEquals(x, actual.getX(), 1e-4);
		assertEquals(y, actual.getY(), 1e-4);
		assertEquals(z, actual.getZ(), 1e-4);
	}

	/**
	 * The node is kept in the body's user-pointer map under "graphicalBody". This gives null for a
	 * body that got none.
	 */
	static ISceneNode graphicalBody(Object userPointer) {
		return (ISceneNode) ((HashMap<?, ?>) userPointer).get("graphicalBody");
	}

	@Test
	public void poseBecomesRotationInDegreesThenPositionOnTheNode() {
		Transform worldTrans = at(1, 2, 3);
		// (sin 45°, 0, 0, cos 45°) is a 90° turn about X. The expected (90, 0, 0) shows that node
		// rotations are in degrees.
		worldTrans.setRotation(new Quat4f((float) Math.sin(Math.PI / 4), 0, 0, (float) Math.cos(Math.PI / 4)));
		RigidBody ball = sphere(newWorld(-20), 5);
		ISceneNode node = new ISceneNode();

		// Index 0 holds the rotation and index 1 the position.
		vector3df[] rotAndPos = BulletToIrr.getIrrRotPosTuple(worldTrans);
		assertVector(90, 0, 0, rotAndPos[0]);
		assertVector(1, 2, 3, rotAndPos[1]);
		BulletToIrr.updateIrrRotPos(worldTrans, node);
		assertVector(90, 0, 0, node.getRotation());
		assertVector(1, 2, 3, node.getPosition());
		// The body overload reads the ball's pose in an unstepped world: unrotated, at (0, 5, 0).
		BulletToIrr.updateIrrRotPos(ball, node);
		assertVector(0, 0, 0, node.getRotation());
		assertVector(0, 5, 0, node.getPosition());
	}

	@Test
	public void graphicalBodiesFollowTheShapeType() {
		final List<Float> sizes = new ArrayList<Float>();
		// Records the size and radius passed, because the stub's nodes keep neither.
		ISceneManager sceneManager = new ISceneManager() {
			@Override
			public ISceneNode addCubeSceneNode(float size) {
				sizes.add(size);
				return super.addCubeSceneNode(size);
			}

			@Override
			public ISceneNode addSphereSceneNode(float radius) {
				sizes.add(radius);
				return super.addSphereSceneNode(radius);
			}
		};
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody box = BulletTools.localCreateRigidBody(world, 1, at(0, 3, 0), new BoxShape(new Vector3f(1, 2, 3)));
		RigidBody concaveBox = BulletTools.createConcaveBox(world, 1, at(3, 5, 0), 1, 1, 1, 0.1f, false);

		ISceneNode boxNode = BulletToIrr.createGraphicalBody(sceneManager, box);
		ISceneNode sphereNode = BulletToIrr.createGraphicalBody(sceneManager, sphere(world, 5));
		// A box is made as a cube of size 1 and then scaled to its full extents, so half extents
		// (1, 2, 3) give scale (2, 4, 6).
		assertEquals(Arrays.asList(1f, 0.5f), sizes);
		assertVector(2, 4, 6, boxNode.getScale());
		assertVector(0, 3, 0, boxNode.getPosition());
		assertVector(0, 5, 0, sphereNode.getPosition());
		ISceneNode compoundNode = BulletToIrr.createGraphicalBody(sceneManager, concaveBox);
		// A closed concave box (false) gives one child node per wall, six in all.
		assertEquals(6, ISceneChildManager.getChildrenForParent(compoundNode).size());
		assertVector(3, 5, 0, compoundNode.getPosition());
		// A cylinder shape is not mirrored and gives null. A null body also gives null rather than
		// throwing.
		assertNull(BulletToIrr.createGraphicalBody(sceneManager, new CylinderShape(new Vector3f(1, 1, 1)), at(0, 0, 0)));
		assertNull(BulletToIrr.createGraphicalBody(sceneManager, null));
	}

	@Test
	public void compoundChildrenAreTheNodesOfItsChildShapes() {
		RigidBody concaveBox = BulletTools.createConcaveBox(newWorld(-20), 1, at(0, 0, 0), 1, 1, 1, 0.1f, true);
		CompoundShape shape = (CompoundShape) concaveBox.getCollisionShape();

		Vector<ISceneNode> children = ISceneChildManager.getChildrenForParent(BulletToIrr.createGraphicalBody(new ISceneManager(), concaveBox));
		assertEquals(5, children.size());
		for (int i = 0; i < shape.getNumChildShapes(); i++) {
			Vector3f origin = shape.getChildTransform(i, new Transform()).origin;
			// Child nodes come out in reverse order of the child shapes, so shape i matches node
			// size - 1 - i.
			assertVector(origin.x, origin.y, origin.z, children.get(children.size() - 1 - i).getPosition());
		}
	}

	@Test
	public void sceneNodesMoveWithTheirBodiesAfterAStep() {
		ISceneManager sceneManager = new ISceneManager();
		DiscreteDynamicsWorld world = newWorld(-20);
		RigidBody ground = ground(world);
		RigidBody concaveBox = BulletTools.createConcaveBox(world, 0, at(5, 1, 0), 1, 1, 1, 0.1f, true);
		RigidBody ball = sphere(world, 5);
		RigidBody plane = BulletTools.localCreateRigidBody(world, 0, at(0, -3, 0), new StaticPlaneShape(new Vector3f(0, 1, 0), 0));
		// Only box and sphere types are allowed, so the compound concave box and the plane get no
		// node.
		BulletToIrr.createGraphicalScene(sceneManager, world, new Vector<BroadphaseNativeType>(Arrays.asList(
				BroadphaseNativeType.BOX_SHAPE_PROXYTYPE, BroadphaseNativeType.SPHERE_SHAPE_PROXYTYPE)));
		assertFalse(((HashMap<?, ?>) concaveBox.getUserPointer()).containsKey("graphicalBody"));
		step(world, 30);

		// With only the box type allowed, the ball's node stays at its starting (0, 5, 0) even
		// though the ball has fallen for 30 steps.
		BulletToIrr.updateGraphicalBodies(sceneManager, world, new Vector<BroadphaseNativeType>(Arrays.asList(BroadphaseNativeType.BOX_SHAPE_PROXYTYPE)));
		assertVector(0, -1, 0, graphicalBody(ground.getUserPointer()).getPosition());
		assertVector(0, 5, 0, graphicalBody(ball.getUserPointer()).getPosition());
		// A null filter updates every type.
		BulletToIrr.updateGraphicalBodies(sceneManager, world, null);
		assertVector(0, BulletTools.getWorldTransform(ball).origin.y, 0, graphicalBody(ball.getUserPointer()).getPosition());
		// Even unfiltered, a static plane gets no node.
		BulletToIrr.createGraphicalScene(sceneManager, world, null);
		assertNull(graphicalBody(plane.getUserPointer()));
		// Updating must not fail on a body that has no node.
		BulletToIrr.updateGraphicalBodies(sceneManager, world, null);
	}
}
