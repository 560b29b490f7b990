/*
 * Finds each named member by reflection: setters must carry @DesignerProperty and take one
 * argument, the function is picked by name and argument count, and each text value is converted to
 * the parameter's int, boolean or String type. A function with a return value has that printed at
 * once; otherwise the main looper is idled in a polling loop and events are printed as they
 * arrive.
 */
package com.cyreza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.runtime.ComponentContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays App Inventor's part for one call of an extension, under Robolectric: makes a screen,
 * creates the component, sets its designer properties, calls one function and prints the events
 * the component dispatches until its result event (or the function's return value). Not a test:
 * run it as the README says, with -Dcomponent, -Dproperties, -Dfunction and -Dargs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /** Separates properties and arguments: the functions themselves take comma lists. */
    private static final String SEPARATOR = ";";

    @Test
    public void run() throws Exception {
        // Only with -DtrustStore is the default SSL context replaced, so TLS servers with
        // certificates from that PKCS12 store are accepted.
        if (System.getProperty("trustStore") != null) {
            trust(new File(System.getProperty("trustStore")), System.getProperty("trustStorePassword", "changeit"));
        }
        RecordingScreen screen = Robolectric.buildActivity(RecordingScreen.class).setup().get();
        Class<?> type = Class.forName("com.cyreza." + System.getProperty("component"));
        Object component = type.getConstructor(ComponentContainer.class).newInstance(screen);
        for (String setting : System.getProperty("properties", "").split(SEPARATOR)) {
            if (!setting.isEmpty()) {
                // Limit 2 keeps any later equals signs in the value: "P=a=b" sets P to "a=b".
                String[] nameValue = setting.split("=", 2);
                Method setter = method(type, nameValue[0], 1, true);
                setter.invoke(component, value(setter.getParameterTypes()[0], nameValue[1]));
            }
        }
        String args = System.getProperty("args", "");
        // Limit -1 keeps trailing empty arguments, so "a;;" gives three arguments "a", "" and "";
        // an empty property gives none, because "".split would give one empty argument.
        String[] given = args.isEmpty() ? new String[0] : args.split(SEPARATOR, -1);
        // The first public method with this name and count wins; overloads differing only in types
        // are not told apart.
        Method function = method(type, System.getProperty("function"), given.length, false);
        Object[] values = new Object[given.length];
        for (int i = 0; i < given.length; i++) {
            values[i] = value(function.getParameterTypes()[i], given[i]);
        }
        Object result = function.invoke(component, values);
        if (function.getReturnType() != void.class) {
            System.out.println(result);
            return;
        }
        long end = System.currentTimeMillis() + 120000;
        // printed counts the events already shown, so each one is printed once across polls.
        for (int printed = 0; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; printed < screen.events.size(); printed++) {
                Object[] event = screen.events.get(printed);
                System.out.println(event[0] + Arrays.asList(event).subList(1, event.length).toString());
                // Progress events are printed and waiting goes on; the first other event, such as
                // Checked after two CheckingProgress, ends the run.
                if (!event[0].toString().endsWith("Progress")) {
                    return;
                }
            }
        }
        System.out.println("no result event within 120 s");
    }

    private static Method method(Class<?> type, String name, int parameters, boolean designerProperty) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters
                    && (!designerProperty || method.isAnnotationPresent(DesignerProperty.class))) {
                return method;
            }
        }
        throw new IllegalArgumentException("no " + (designerProperty ? "designer property " : "function ") + name
                + " with " + parameters + " arguments in " + type.getSimpleName());
    }

    /**
     * Only int and boolean parameters are parsed; any other parameter type gets the text
     * unchanged, and Integer.valueOf throws NumberFormatException on non-numeric text.
     */
    private static Object value(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** Makes the JVM trust the certificates of a PKCS12 key store; the old default context. */
    static SSLContext trust(File keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; null randomness takes the default
        // source.
        context.init(null, trust.getTrustManagers(), null);
        // The replaced default is returned so the caller can restore it, as TaifunMailTest does
        // after its class.
        SSLContext old = SSLContext.getDefault();
        SSLContext.setDefault(context);
        return old;
    }
}
