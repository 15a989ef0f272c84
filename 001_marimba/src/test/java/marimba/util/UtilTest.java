/*
 * Checks that InsertionSort touches only its range and that Props keys ignore case in remove and
 * clone.
 */
package marimba.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
	static class Num implements Sortable {
		int n;

		Num(int n) {
			this.n = n;
		}

		public int compareTo(Sortable other, Object param) {
			// Subtraction is enough for these small values.
			return n - ((Num) other).n;
		}
	}

	@Test
	public void insertionSortKeepsToItsRange() {
		int[] a = {5, 9, 3, 1};
		// Index 2 with 2 elements sorts only {3, 1} into {1, 3}; 5 and 9 are not compared with
		// them.
		InsertionSort.sort(a, 2, 2);
		assertArrayEquals(new int[] {5, 9, 1, 3}, a);

		Num[] s = {new Num(5), new Num(9), new Num(3), new Num(1)};
		InsertionSort.sort(s, 2, 2, null);
		assertEquals(5, s[0].n);
		assertEquals(9, s[1].n);
		assertEquals(1, s[2].n);
		assertEquals(3, s[3].n);
	}

	@Test
	public void propsIgnoringCase() {
		Props props = new Props("header", "props.txt");
		props.put("Foo", "1");
		assertEquals("1", props.remove("Foo"));
		assertNull(props.get("foo"));

		props.put("Bar", "2");
		Props copy = (Props) props.clone();
		assertEquals("2", copy.get("bar"));
	}
}
