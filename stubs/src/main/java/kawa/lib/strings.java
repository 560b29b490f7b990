// Stand-in for Kawa's kawa.lib.strings (the builds Maven Central serves lack what compiled screens call).
package kawa.lib;

public class strings {
    /** Joins the display forms of its arguments. */
    public static CharSequence stringAppend(Object... args) {
        StringBuilder result = new StringBuilder();
        for (Object arg : args) {
            result.append(arg);
        }
        return result;
    }
}
