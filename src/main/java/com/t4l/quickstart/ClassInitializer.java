package com.t4l.quickstart;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads (without initializing) the classes of the Java runtime, of the class path and of given
 * jars, so that their bytes are read and cached before the application itself starts.
 */
public class ClassInitializer {

    /** Above 0, every loaded class is printed; above 1, every class that fails to load too. */
    public static long debugging = 0;

    /** Loads the classes of the runtime's desktop and base modules. */
    public static void initializeRuntime() throws IOException {
        FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
        String[] modules = {"java.base", "java.desktop"};
        for (int i = 0; i < modules.length; i++) {
            Path root = jrt.getPath("modules", modules[i]);
            // try-with-resources closes the directory handles that the walk holds open.
            try (Stream<Path> paths = Files.walk(root)) {
                Iterator<Path> it = paths.iterator();
                while (it.hasNext()) {
                    Path p = it.next();
                    if (p.toString().endsWith(".class")) {
                        // Relative to the module root, the path starts at the package, as in
                        // "java/lang/Object.class".
                        load(root.relativize(p).toString());
                    }
                }
            }
        }
    }

    /** Loads every class of each jar and folder named by the "java.class.path" property. */
    public static void initializeClassPath() throws IOException {
        // An empty entry is neither a folder nor a file, so it is skipped.
        String[] entries = System.getProperty("java.class.path", "").split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++) {
            File f = new File(entries[i]);
            if (f.isDirectory()) {
                initializeDirectory(f.toPath());
            } else if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                initializeJar(f.getPath());
            }
        }
    }

    /** Loads every class that the given jar holds. */
    public static void initializeJar(String jarPath) throws IOException {
        JarFile jar = new JarFile(jarPath);
        try {
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                String name = e.nextElement().getName();
                if (name.endsWith(".class")) {
                    load(name);
                }
            }
        } finally {
            jar.close();
        }
    }

    private static void initializeDirectory(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            Iterator<Path> it = paths.iterator();
            while (it.hasNext()) {
                Path p = it.next();
                if (p.toString().endsWith(".class")) {
                    load(dir.relativize(p).toString());
                }
            }
        }
    }

    private static void load(String classFile) {
        // Strips ".class" and turns path separators into dots. For example,
        // "java/lang/String.class" becomes "java.lang.String". The backslash covers folder paths
        // on Windows.
        String name = classFile.substring(0, classFile.length() - ".class".length())
            .replace('/', '.').replace('\\', '.');
        // Module and package descriptors are skipped, because they are not loadable classes.
        if (name.endsWith("module-info") || name.endsWith("package-info")) {
            return;
        }
        try {
            // With initialize false, the class is loaded and linked as needed, but its static
            // initializers do not run.
            Class.forName(name, false, ClassInitializer.class.getClassLoader());
            if (debugging > 0) {
                System.out.println("loaded: " + name);
            }
        } catch (Throwable t) {
            if (debugging > 1) {
                System.out.println("failed: " + name + " " + t);
            }
        }
    }
}
