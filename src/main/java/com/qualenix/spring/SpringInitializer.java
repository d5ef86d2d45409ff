package com.qualenix.spring;

import android.content.Context;

import com.qualenix.spring.annotation.Component;
import com.qualenix.spring.annotation.Configuration;
import com.qualenix.spring.core.InstanceFactory;
import com.qualenix.spring.utils.AndroidSpringLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Start-up of the app's components: finds the classes under a package prefix that carry
 * {@link Configuration} or {@link Component}, creates each once through its no-argument
 * constructor (configurations first) and registers the instances with {@link InstanceFactory}.
 * The classes are listed from the app's dex file, or, where the class path is made of
 * directories and jars (a JVM), from those.
 */
public class SpringInitializer {

    private static boolean sInit = false;

    /**
     * Turns on the debug messages of the scan.
     */
    public static void devMode() {
        AndroidSpringLog.setDebug(true);
    }

    /**
     * Runs once; later calls do nothing.
     *
     * @param packagePrefix e.g. "com.telnevex.iorder." (the trailing dot keeps "com.telnevex.iorderx"
     *                      out)
     */
    public static synchronized void init(Context app, String packagePrefix) {
        if (sInit) {
            return;
        }
        sInit = true;
        ClassLoader loader = app.getClassLoader();
        Set<String> names = listClassNames(app, loader, packagePrefix);
        AndroidSpringLog.d("scan " + packagePrefix + ": " + names.size() + " classes");

        List<Class<?>> configurations = new ArrayList<>();
        List<Class<?>> components = new ArrayList<>();
        for (String name : names) {
            Class<?> clazz;
            try {
                clazz = Class.forName(name, false, loader);
            } catch (Throwable e) {
                AndroidSpringLog.d("skip " + name + ": " + e);
                continue;
            }
            if (clazz.isInterface() || clazz.isAnnotation() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            if (clazz.isAnnotationPresent(Configuration.class)) {
                configurations.add(clazz);
            } else if (clazz.isAnnotationPresent(Component.class)) {
                components.add(clazz);
            }
        }
        for (Class<?> clazz : configurations) {
            create(clazz);
        }
        for (Class<?> clazz : components) {
            create(clazz);
        }
    }

    private static void create(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            InstanceFactory.register(constructor.newInstance());
            AndroidSpringLog.d("created " + clazz.getName());
        } catch (Throwable e) {
            AndroidSpringLog.w("can not create " + clazz.getName(), e);
        }
    }

    private static Set<String> listClassNames(Context app, ClassLoader loader, String packagePrefix) {
        Set<String> names = new TreeSet<>();
        String path = packagePrefix.replace('.', '/');
        String dir = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        try {
            Enumeration<URL> urls = loader.getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    listDirectory(new File(url.toURI()), dir, names);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection connection = url.openConnection();
                    if (connection instanceof JarURLConnection) {
                        listJar(((JarURLConnection) connection).getJarFile(), path, names);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            AndroidSpringLog.w("class path scan failed", e);
        }
        if (names.isEmpty()) {
            listDex(app, packagePrefix, names);
        }
        return names;
    }

    private static void listDirectory(File directory, String relative, Set<String> names) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String child = relative + "/" + file.getName();
            if (file.isDirectory()) {
                listDirectory(file, child, names);
            } else if (file.getName().endsWith(".class")) {
                names.add(child.substring(0, child.length() - ".class".length()).replace('/', '.'));
            }
        }
    }

    private static void listJar(JarFile jar, String path, Set<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.startsWith(path) && name.endsWith(".class")) {
                names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void listDex(Context app, String packagePrefix, Set<String> names) {
        dalvik.system.DexFile dexFile = null;
        try {
            dexFile = new dalvik.system.DexFile(app.getPackageCodePath());
            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement();
                if (name.startsWith(packagePrefix)) {
                    names.add(name);
                }
            }
        } catch (Throwable e) {
            AndroidSpringLog.w("dex scan failed", e);
        } finally {
            if (dexFile != null) {
                try {
                    dexFile.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
