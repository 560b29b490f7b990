// Stand-in for App Inventor's YAIL runtime, the Scheme library that compiled screens call (no
// registry serves it): the primitives and runtime calls the screen's code uses.
package com.google.youngandroid;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import gnu.lists.LList;
import gnu.mapping.Procedure;

public class runtime {
    /** yail-equal?: equal values, numbers of equal value, or values with the same display form. */
    public static final Procedure yail$Mnequal$Qu = new Procedure() {
        @Override
        public Object applyN(Object[] args) {
            Object x1 = args[0], x2 = args[1];
            if (x1 == null ? x2 == null : x1.equals(x2)) {
                return Boolean.TRUE;
            }
            Double n1 = asNumber(x1), n2 = asNumber(x2);
            if (n1 != null && n2 != null) {
                return n1.doubleValue() == n2.doubleValue();
            }
            return getDisplayRepresentation(x1).equals(getDisplayRepresentation(x2));
        }
    };

    /** yail-not: true for false, false for any other value. */
    public static final Procedure yail$Mnnot = new Procedure() {
        @Override
        public Object applyN(Object[] args) {
            return Boolean.FALSE.equals(args[0]);
        }
    };

    /** Applies the primitive to the list of arguments. */
    public static Object callYailPrimitive(Object primitive, Object args, Object argTypes, Object codeBlocksName)
            throws Throwable {
        return ((Procedure) primitive).applyN(((LList) args).toArray());
    }

    /** The named property of the named component of the running screen. */
    public static Object getProperty$1(Object componentName, Object propertyName) throws Exception {
        Component component = Form.getActiveForm().lookupComponent(componentName.toString());
        if (component == null) {
            throw new YailRuntimeError("Component does not exist: " + componentName, "Runtime Error");
        }
        return component.getClass().getMethod(propertyName.toString()).invoke(component);
    }

    public static Object signalRuntimeError(Object message, Object errorType) {
        throw new YailRuntimeError(message.toString(), errorType.toString());
    }

    public static String getDisplayRepresentation(Object value) {
        return String.valueOf(value);
    }

    private static Double asNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
