// Stand-in for Kawa's LList (the builds Maven Central serves lack what compiled screens call).
package gnu.lists;

import java.util.ArrayList;
import java.util.Arrays;

/** A list of values. */
public class LList extends ArrayList<Object> {
    private LList(Object... items) {
        super(Arrays.asList(items));
    }

    public static LList list1(Object x1) {
        return new LList(x1);
    }

    public static LList list2(Object x1, Object x2) {
        return new LList(x1, x2);
    }
}
