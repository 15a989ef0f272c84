package marimba.util;

/**
 * An object that can be sorted by InsertionSort and QuickSort.
 */
public interface Sortable {
    /**
     * Compares this object with another one.
     * @param param the value passed to the sort method.
     * @return less than, equal to or greater than 0 when this object
     * sorts before, with or after the other one.
     */
    int compareTo(Sortable other, Object param);
}
