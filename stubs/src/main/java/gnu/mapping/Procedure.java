// Stand-in for Kawa's Procedure (the builds Maven Central serves lack what compiled screens call).
package gnu.mapping;

public abstract class Procedure {
    /** Applies the procedure to the arguments. */
    public abstract Object applyN(Object[] args) throws Throwable;
}
