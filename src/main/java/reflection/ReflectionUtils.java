/*
 * Both entry points choose a Class and pass it to invoke, which looks up a public method by name
 * and parameter types, makes it accessible and calls it. invokeStaticMethod loads the class by
 * name and passes a null target, while invokeMethod uses the target's runtime class.
 */
package reflection;

import java.lang.reflect.Method;

/**
 * Calls methods looked up by name. Every failure is thrown as an unchecked exception.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** Calls a public static method; null parameter types mean none. */
    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... args) {
        try {
            return invoke(Class.forName(className), null, methodName, parameterTypes, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a public method of the target; null parameter types mean none. */
    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes, Object... args) {
        return invoke(target.getClass(), target, methodName, parameterTypes, args);
    }

    private static Object invoke(Class<?> type, Object target, String methodName, Class[] parameterTypes, Object[] args) {
        try {
            // getMethod also finds inherited public methods; a wrong name or signature throws
            // NoSuchMethodException, which is wrapped below.
            Method method = type.getMethod(methodName, parameterTypes);
            // A public method of a class that is not public is only callable once made accessible.
            method.setAccessible(true);
            // An exception thrown inside the called method arrives as InvocationTargetException,
            // so it is wrapped too.
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
