// Stand-in for Kawa's ModuleMethod (the builds Maven Central serves lack what compiled screens call).
package gnu.expr;

import gnu.mapping.CallContext;
import gnu.mapping.Procedure;

/** A procedure of a module, run by the module's apply methods under its selector. */
public class ModuleMethod extends Procedure {
    public final ModuleBody module;
    public final int selector;
    public final int numArgs;

    public ModuleMethod(ModuleBody module, int selector, Object name, int numArgs) {
        this.module = module;
        this.selector = selector;
        this.numArgs = numArgs;
    }

    /** Asks the module to match a call with no arguments, then runs the procedure it accepted. */
    public Object apply0() throws Throwable {
        CallContext callContext = new CallContext();
        if (module.match0(this, callContext) != 0) {
            throw new IllegalArgumentException("wrong number of arguments: procedure " + selector + " takes " + numArgs);
        }
        return module.apply0((ModuleMethod) callContext.proc);
    }

    @Override
    public Object applyN(Object[] args) throws Throwable {
        if (args.length != 0) {
            throw new IllegalArgumentException("wrong number of arguments: procedure " + selector + " takes " + numArgs);
        }
        return apply0();
    }
}
