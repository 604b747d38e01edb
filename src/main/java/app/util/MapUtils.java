/*
 * Turns a list of Pairs into a map from each first to its second, keeping the list order; a later
 * Pair with the same first replaces the earlier value.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class MapUtils {
    public static LinkedHashMap toMap(Iterable pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            Pair pair = (Pair) it.next();
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
