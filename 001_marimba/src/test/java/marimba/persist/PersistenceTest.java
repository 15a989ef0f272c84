/*
 * Freezes PropertyObject trees through FastOutputStream and thaws them through FastInputStream,
 * checking values, shared objects, added properties, cloned Options and damaged input.
 */
package marimba.persist;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

import org.junit.Test;

public class PersistenceTest {
	/**
	 * Public and static with a public no-argument constructor, so thawing can create it with
	 * newInstance before setting its properties.
	 */
	public static class Node implements PropertyObject {
		String name;
		int count;
		boolean flag;
		Node child;
		Object[] list;

		public Node() {
		}

		Node(String name, int count, Node child) {
			this.name = name;
			this.count = count;
			this.child = child;
		}

		/**
		 * Values equal to the given defaults need not be stored; setProperties must pass the same
		 * defaults to read them back.
		 */
		public void getProperties(PropertyList l) {
			l.setString("name", name, null);
			l.setInteger("count", count, 0);
			l.setBoolean("flag", flag, false);
			l.setObject("child", child, null);
			// A null list is written with size 0.
			l.setObjectArray("list", list == null ? 0 : list.length, list);
		}

		public void setProperties(PropertyList l) {
			name = l.getString("name", null);
			count = l.getInteger("count", 0);
			flag = l.getBoolean("flag", false);
			child = (Node) l.getObject("child", null);
			list = l.getObjectArray("list", null);
		}
	}

	byte[] write(PropertyObject o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FastOutputStream out = new FastOutputStream(bytes);
		out.writeObject(o);
		out.flush();
		return bytes.toByteArray();
	}

	@Test
	public void treeReadsBackEqual() throws Exception {
		Node leaf = new Node("leaf", 3, null);
		// 70000 is beyond 16 bits and -5 is negative, so counts must keep their full int range and
		// sign.
		Node root = new Node("root", 70000, new Node("middle", -5, leaf));
		root.flag = true;
		// leaf is both the middle node's child and list[0]; the two twins are equal but separate
		// objects.
		root.list = new Object[] {leaf, new Node("other", 1, null), new Node("twin", 2, null), new Node("twin", 2, null)};

		Node back = (Node) new FastInputStream(write(root)).readObject();

		assertEquals("root", back.name);
		assertEquals(70000, back.count);
		assertTrue(back.flag);
		assertEquals("middle", back.child.name);
		assertEquals(-5, back.child.count);
		assertFalse(back.child.flag);
		assertEquals("leaf", back.child.child.name);
		assertNull(back.child.child.child);
		assertEquals(4, back.list.length);
		assertSame("a shared object stays shared", back.child.child, back.list[0]);
		assertEquals("other", ((Node) back.list[1]).name);
		assertNotSame("equal objects stay two", back.list[2], back.list[3]);
		assertEquals("twin", ((Node) back.list[3]).name);
	}

	@Test
	public void addedIntegerThaws() {
		// add sets a property on the frozen form directly, and the thawed Node gets it through
		// setProperties.
		PersistentObject frozen = new PersistentObject(new Node());
		frozen.add("count", 42);
		assertEquals(42, ((Node) new PersistentState().thaw(frozen)).count);
	}

	@Test
	public void clonedOptionsEqualOriginal() {
		Options options = new Options();
		options.add("left", 1);
		options.add("right", 2);
		options.addSynonym("west", 1);
		Options copy = (Options) options.clone();
		assertEquals(options, copy);
		assertEquals("right", copy.get(2));
	}

	@Test
	public void damagedStreamGivesNull() throws Exception {
		byte[] data = write(new Node("root", 1, null));
		// Flipping bits of the first byte must make readObject give null rather than throw.
		data[0] ^= 0x55;
		assertNull(new FastInputStream(data).readObject());
	}
}
