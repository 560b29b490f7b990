// Stand-in for Kawa's ModuleBody (the builds Maven Central serves lack what compiled screens call).
package gnu.expr;

import gnu.mapping.CallContext;

/** A compiled module: its procedures are ModuleMethods that it runs by selector. */
public abstract class ModuleBody {
    /** Answered by match0 for a procedure the module does not hold. */
    public static final int NO_MATCH = -1;

    public Object apply0(ModuleMethod method) throws Throwable {
        throw new IllegalArgumentException("no procedure " + method.selector + " of no arguments");
    }

    public int match0(ModuleMethod method, CallContext callContext) {
        return NO_MATCH;
    }
}
