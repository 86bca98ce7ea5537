/*
 * Reflection helpers: collecting the declared methods up a class hierarchy, and scanning the class
 * path for a package's classes. getClasses asks the context class loader for every location of the
 * package path. It reads class file names from jar entries, or from folders through
 * collectFromDirectory. It then loads each name without initializing it and keeps those that
 * isAccepted passes.
 */
package com.company.product.utils.clazz;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtils {

    /**
     * The methods of the class and of its superclasses, public or not.
     */
    public static Method[] getAllMethods(Class clazz) {
        List<Method> methods = new ArrayList<>();
        // The walk goes up to and including Object. Interface methods are not collected, and an
        // overridden method appears once for each class that declares it.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                methods.add(method);
            }
        }
        return methods.toArray(new Method[0]);
    }

    /**
     * The classes of a package found on the class path, in directories and jars, that every filter accepts.
     *
     * @param recursive also the classes of its subpackages
     */
    public static Set<Class<?>> getClasses(String packageName, boolean recursive, ClassFilter[] filters)
            throws IOException, URISyntaxException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String path = packageName.replace('.', '/');
        // The insertion-ordered set records a name found in several class path locations only
        // once, in discovery order.
        Set<String> classNames = new LinkedHashSet<>();
        Enumeration<URL> resources = loader.getResources(path);
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            if ("jar".equals(resource.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) resource.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // For a non-recursive scan, an entry qualifies only if no slash follows
                        // the package prefix: with path a/b, a/b/C.class is kept and a/b/c/D.class
                        // is not. Nested class files such as C$D.class pass too. The six
                        // characters cut off are ".class".
                        if (name.startsWith(path + "/") && name.endsWith(".class")
                                && (recursive || name.indexOf('/', path.length() + 1) < 0)) {
                            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            } else {
                // Any other protocol is treated as a file URL. The File constructor rejects
                // non-file schemes with IllegalArgumentException.
                collectFromDirectory(new File(resource.toURI()), packageName, recursive, classNames);
            }
        }

        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String className : classNames) {
            // Passing false skips static initializers, so the scan runs no class code. A name that
            // cannot be loaded throws and ends the whole scan.
            Class<?> clazz = Class.forName(className, false, loader);
            if (isAccepted(clazz, filters)) {
                classes.add(clazz);
            }
        }
        return classes;
    }

    private static void collectFromDirectory(File dir, String packageName, boolean recursive, Set<String> classNames) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    // The subfolder name is appended to the package name, so nested classes come
                    // out with dot-separated names.
                    collectFromDirectory(file, packageName + "." + name, true, classNames);
                }
            } else if (name.endsWith(".class")) {
                classNames.add(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }

    private static boolean isAccepted(Class<?> clazz, ClassFilter[] filters) {
        if (filters != null) {
            for (ClassFilter filter : filters) {
                // Every filter must accept the class, and a null answer counts as a rejection. A
                // null or empty array accepts every class.
                if (!Boolean.TRUE.equals(filter.isValidClass(clazz))) {
                    return false;
                }
            }
        }
        return true;
    }
}
