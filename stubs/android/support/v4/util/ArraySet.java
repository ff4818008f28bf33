// Stand-in for the Android support library class ArraySet, written for this project.
package android.support.v4.util;

import java.util.HashSet;

/** A plain Set; the memory-saving layout of the library class is not needed here. */
public class ArraySet<E> extends HashSet<E> {
}
