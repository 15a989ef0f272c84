/*
 * Sorts a slice of an int array or of a Sortable array in place by insertion. Each public sort
 * takes a start index and a count and passes the inclusive end index to a package-private worker.
 */
package marimba.util;

final
public class InsertionSort
{
    InsertionSort () {
    }
    
    public static void
    sort (int a[], int f, int n)
    {
	// The end is inclusive: f=2, n=3 sorts a[2..4], and an n of 0 or 1 leaves the array unchanged.
	InsertionSort.sort0 (a, f, f+n-1);
    }

    static void
    sort0(int a[], int f, int t)
    {
	for (int i=f+1; i<=t; i++) {
	    int temp = a[i];
	    int j=i;
	    // The shift loop stops at the range start f. Strict comparison keeps equal elements in
	    // their order.
	    try {
		while (j > f && a[j-1] > temp) {
		    a[j] = a[j-1];
		    j--;
		}
	    }
	    catch (ArrayIndexOutOfBoundsException e) {
	    }
	    a[j] = temp;
	}
    }

    public static void
    sort (Sortable a[], int f, int n, Object param)
    {
	InsertionSort.sort0 (a, f, f+n-1, param);
    }

    static void
    sort0(Sortable a[], int f, int t, Object param)
    {
	for (int i=f+1; i<=t; i++) {
	    Sortable temp = a[i];
	    int j=i;
	    try {
		// An element shifts right only while compareTo returns a positive value, so ties keep
		// their order; param is handed unchanged to every comparison.
		while (j > f && a[j-1].compareTo (temp, param) > 0) {
		    a[j] = a[j-1];
		    j--;
		}
	    }
	    catch (ArrayIndexOutOfBoundsException e) {
	    }
	    a[j] = temp;
	}
    }

    public static void
    main(String[] args)
    {
	// Fills 1000 values in 0..999 and prints them after sorting.
	int[] array= new int[1000];
	for (int i = 0; i < 1000; i++)
	    array[i] = (int) (Math.random() * 1000);
	InsertionSort.sort (array, 0, 1000);
	for (int i = 0; i < 1000; i++)
	    System.out.println(array[i]);
    }
}
