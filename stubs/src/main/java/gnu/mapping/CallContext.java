// Stand-in for Kawa's CallContext (the builds Maven Central serves lack what compiled screens call).
package gnu.mapping;

/** Where a module's match method leaves the procedure it accepted and its program counter. */
public class CallContext {
    public Procedure proc;
    public int pc;
}
