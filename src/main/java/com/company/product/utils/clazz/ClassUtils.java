/*
 * Finds classes by package on the class path and lists the methods of a class hierarchy.
 * getClasses asks the class loader for every root that holds the package path, collects class
 * names from jar entries or folder files, then loads each name and runs the filters. Names go into
 * an insertion-ordered set, so a class found under two roots is loaded once.
 */
package com.company.product.utils.clazz;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtils {

    /**
     * The methods declared by the class and by each of its superclasses, the class's own first.
     */
    public static Method[] getAllMethods(Class clazz) {
        List<Method> methods = new ArrayList<>();
        // Only the superclass chain is walked, ending with Object; interface methods are added
        // only if a class declares them.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            methods.addAll(Arrays.asList(c.getDeclaredMethods()));
        }
        return methods.toArray(new Method[0]);
    }

    /**
     * The classes of a package found on the class path, in folders and in jars, with those of its
     * sub packages when recursive; a class is kept when every filter says TRUE. Classes are
     * loaded without being initialized.
     */
    public static Set<Class<?>> getClasses(String packageName, boolean recursive, @N ClassFilter[] filters)
            throws IOException, URISyntaxException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        if (loader == null) loader = ClassUtils.class.getClassLoader();
        String packagePath = packageName.replace('.', '/');
        Set<String> classNames = new LinkedHashSet<>();
        // Each class path root holding the package yields one URL, so a package split over folders
        // and jars is merged.
        Enumeration<URL> resources = loader.getResources(packagePath);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // Without caching, getJarFile returns a private JarFile, so closing it in the try
                // leaves cached JarFiles used elsewhere open.
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(packagePath + "/") && name.endsWith(".class")
                                && (recursive || name.indexOf('/', packagePath.length() + 1) < 0)) {
                            // Removes the six characters of ".class"; nested classes keep their
                            // "$" names, e.g. "a.b.Outer$Inner".
                            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            } else if ("file".equals(url.getProtocol())) {
                // toURI decodes escaped characters such as %20 in the folder path.
                File folder = new File(url.toURI());
                collectFolder(folder, packageName, recursive, classNames);
            }
        }
        Set<Class<?>> result = new LinkedHashSet<>();
        for (String className : classNames) {
            Class<?> clazz;
            try {
                // initialize = false loads the class without running its static initializers.
                clazz = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded or linked is skipped instead of failing the whole
                // scan.
                continue;
            }
            if (isValid(clazz, filters)) result.add(clazz);
        }
        return result;
    }

    private static void collectFolder(File folder, String packageName, boolean recursive, Set<String> classNames) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // The subfolder name extends the package name, so "x" under "a.b" gives package
                // "a.b.x".
                if (recursive) collectFolder(file, packageName + "." + name, true, classNames);
            } else if (name.endsWith(".class")) {
                // Files are taken in listFiles order, which is not sorted.
                classNames.add(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }

    private static boolean isValid(Class<?> clazz, ClassFilter[] filters) {
        if (filters != null) {
            for (ClassFilter filter : filters) {
                // The first filter not answering TRUE rejects the class and the later filters are
                // not called.
                if (!Boolean.TRUE.equals(filter.isValidClass(clazz))) return false;
            }
        }
        return true;
    }
}
