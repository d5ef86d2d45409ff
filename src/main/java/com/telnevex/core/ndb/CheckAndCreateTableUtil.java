/*
 * Lists the class names under a package, loads each one without initializing it, and has
 * DBInterface create or update the table of each concrete Dto subclass annotated @Table. Names
 * come from the app's dex file when it can be opened. Otherwise the class loader's resources for
 * the package path are scanned, whether they are folders or jars. Subpackages and nested classes
 * are included, since only the name prefix is checked.
 */
package com.telnevex.core.ndb;

import android.content.Context;

import com.telnevex.core.ndb.inject.Table;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the @Table entity classes of a package and its subpackages and creates or updates their
 * tables.
 */
public class CheckAndCreateTableUtil {

    public static void createAllInPackage(Context context, Database db, String packageName) {
        ClassLoader loader = context.getClassLoader();
        for (String className : findClassNames(context, loader, packageName)) {
            Class<?> cls;
            try {
                // Passing false means static initializers do not run for classes that are not
                // tables. Classes that fail to load or link are skipped.
                cls = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (Dto.class.isAssignableFrom(cls) && cls.isAnnotationPresent(Table.class)
                    && !Modifier.isAbstract(cls.getModifiers())) {
                DBInterface.checkAndCreateTable(db, cls.asSubclass(Dto.class));
            }
        }
    }

    /**
     * Reads the class names from the app's dex file, or, where there is none (a JVM), from the
     * class path folders and jars that hold the package.
     */
    @SuppressWarnings("deprecation")
    private static List<String> findClassNames(Context context, ClassLoader loader, String packageName) {
        List<String> names = new ArrayList<>();
        String prefix = packageName + ".";
        try {
            dalvik.system.DexFile dexFile = new dalvik.system.DexFile(context.getPackageCodePath());
            try {
                for (Enumeration<String> entries = dexFile.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement();
                    // The "package." prefix takes subpackages and nested names such as
                    // pkg.Outer$Inner, but not a sibling package such as "pkgx".
                    if (name.startsWith(prefix)) {
                        names.add(name);
                    }
                }
            } finally {
                dexFile.close();
            }
            // Once the dex file opens, the class path is not scanned, even when no name matched.
            return names;
        } catch (IOException | RuntimeException | LinkageError e) {
            // not running from a dex file
        }
        String path = packageName.replace('.', '/');
        try {
            for (Enumeration<URL> urls = loader.getResources(path); urls.hasMoreElements(); ) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The URL path is percent-decoded, so a folder with "%20" in its URL resolves
                    // to its real name with a space.
                    addFromFolder(new File(URLDecoder.decode(url.getPath(), "UTF-8")), packageName, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        String name = entries.nextElement().getName();
                        // For example, "com/x/sub/Y.class" becomes "com.x.sub.Y".
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure while scanning becomes an unchecked exception, whereas a dex failure
            // only falls through to the scan.
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void addFromFolder(File folder, String packageName, List<String> names) {
        // listFiles gives null for an unreadable folder or a non-directory, and such a folder is
        // skipped.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // The folder name is appended to the package, so nested folders give dotted
                // subpackage names.
                addFromFolder(file, packageName + "." + name, names);
            } else if (name.endsWith(".class")) {
                names.add(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }
}
