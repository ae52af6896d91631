// Stand-in for the support library's ArraySet: a plain HashSet (the framework's
// android.util.ArraySet is final).
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
