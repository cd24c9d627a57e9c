package com.renreria.lisa.core.modulemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * A class loader that takes the bytes of a class from a subclass (such as JarClassLoader) and
 * hands every other class to the application's loader.
 */
public abstract class MultiClassLoader extends ClassLoader {

    private Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

    public MultiClassLoader() {
        super(MultiClassLoader.class.getClassLoader());
    }

    @Override
    public synchronized Class<?> loadClass(String className, boolean resolveIt) throws ClassNotFoundException {
        Class<?> result = classes.get(className);
        if (result == null) {
            byte[] classBytes = loadClassBytes(className);
            if (classBytes == null) {
                result = getParent().loadClass(className);
            } else {
                result = defineClass(className, classBytes, 0, classBytes.length);
                classes.put(className, result);
            }
        }
        if (resolveIt) {
            resolveClass(result);
        }
        return result;
    }

    /**
     * @return the path of the class file inside a jar: "a.b.C" becomes "a/b/C.class".
     */
    protected String formatClassName(String className) {
        return className.replace('.', '/') + ".class";
    }

    protected abstract byte[] loadClassBytes(String className);
}
