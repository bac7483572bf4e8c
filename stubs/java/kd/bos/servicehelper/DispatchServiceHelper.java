// Stand-in for the platform's micro-service dispatch. Services are listed in kd-services.list (the project's) and
// kd-stub-services.list (the stand-in servers') at the classpath root, one line each:
// cloud/app/ServiceName=fully.qualified.ClassName ('#' comments). A call makes a new instance and invokes the method of
// that name and arguments.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static Map<String, String> registry;

    private static synchronized Map<String, String> registry() {
        if (registry == null) {
            registry = new HashMap<>();
            try {
                for (String list : new String[]{"kd-services.list", "kd-stub-services.list"}) {
                Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources(list);
                while (files.hasMoreElements()) {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = r.readLine()) != null; ) {
                            line = line.trim();
                            if (!line.isEmpty() && !line.startsWith("#") && line.contains("=")) {
                                registry.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                            }
                        }
                    }
                }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String cls = registry().get(cloud + "/" + app + "/" + service);
        if (cls == null) {
            throw new KDBizException("Service not found: " + cloud + "/" + app + "/" + service);
        }
        Object[] a = args == null ? new Object[0] : args;
        try {
            Class<?> c = Class.forName(cls);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && fits(m.getParameterTypes(), a)) {
                    // Each call builds a new instance in this process and invokes the first public
                    // method whose name matches and whose parameter types accept the arguments,
                    // where the platform calls the service remotely.
                    return (T) m.invoke(c.getDeclaredConstructor().newInstance(), a);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Service " + service + " failed: " + e);
        }
        throw new KDBizException("Method not found: " + service + "." + method + " with " + a.length + " arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
