package marimba.util;

/**
 * Sorts in ascending order. A range is given, as in InsertionSort, by its
 * first index f and its number of elements n.
 */
final
public class QuickSort
{
    /**
     * Not public: only the static sort methods are used.
     */
    QuickSort () {
    }

    public static void
    sort (String a[], int f, int n)
    {
	// An n of 0 gives t = f-1, so the loop does not run and nothing is touched.
	QuickSort.sort0 (a, f, f+n-1);
    }

    static void
    sort0(String a[], int f, int t)
    {
	// Partitions around the middle element, recurses into the smaller
	// part and loops on the larger one.
	while (f < t) {
	    // The unsigned shift keeps the middle index nonnegative even if f+t overflows an int.
	    String pivot = a[(f+t) >>> 1];
	    int i = f;
	    int j = t;
	    while (i <= j) {
		// The pivot, or an element swapped past it, stops these scans, so they need no bound
		// checks.
		while (a[i].compareTo (pivot) < 0)
		    i++;
		while (a[j].compareTo (pivot) > 0)
		    j--;
		if (i <= j) {
		    String temp = a[i];
		    a[i++] = a[j];
		    a[j--] = temp;
		}
	    }
	    // Recursing only into the smaller part keeps the stack depth within about log2(n) levels.
	    if (j-f < t-i) {
		QuickSort.sort0 (a, f, j);
		f = i;
	    } else {
		QuickSort.sort0 (a, i, t);
		t = j;
	    }
	}
    }

    public static void
    sort (Sortable a[], int f, int n, Object param)
    {
	// Same rules as the String version; param is passed unchanged to every compareTo.
	QuickSort.sort0 (a, f, f+n-1, param);
    }

    static void
    sort0(Sortable a[], int f, int t, Object param)
    {
	while (f < t) {
	    Sortable pivot = a[(f+t) >>> 1];
	    int i = f;
	    int j = t;
	    while (i <= j) {
		while (a[i].compareTo (pivot, param) < 0)
		    i++;
		while (a[j].compareTo (pivot, param) > 0)
		    j--;
		if (i <= j) {
		    Sortable temp = a[i];
		    a[i++] = a[j];
		    a[j--] = temp;
		}
	    }
	    if (j-f < t-i) {
		QuickSort.sort0 (a, f, j, param);
		f = i;
	    } else {
		QuickSort.sort0 (a, i, t, param);
		t = j;
	    }
	}
    }
}
