// Stand-in for the platform's remote service dispatch: calls the method by name on the service class kd.CLOUD.APP.service.NAME.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
	private static final Map<String, Object> SERVICES = new HashMap<>();

	public static Object invokeBizService(String cloud, String app, String serviceName, String method, Object... args) {
		// Instances are kept by service name alone, so the same name under another cloud or app
		// reuses the first class found. The platform routes each call by cloud and app.
		Object service = SERVICES.computeIfAbsent(serviceName, n -> create("kd." + cloud + "." + app + ".service." + n));
		if (service == null) {
			throw new KDBizException("Service not found: " + serviceName);
		}
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
				try {
					m.setAccessible(true);
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
				} catch (IllegalAccessException e) {
					throw new KDBizException(e.toString());
				}
			}
		}
		throw new KDBizException("Method not found: " + serviceName + "." + method);
	}

	/** The service class kd.CLOUD.APP.service.NAME of stubs/java, when there is one. */
	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
