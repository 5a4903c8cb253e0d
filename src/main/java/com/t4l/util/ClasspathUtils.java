/*
 * Lists the classpath resources under a given path as URLs, both from a directory on disk and from
 * entries inside a jar. listResources first resolves the path through the class loader. If the
 * path is not found, it falls back to the jar that holds this class, found by getJarPath. The URL
 * text then decides whether listFile lists a directory or listJar scans the jar's entries. Both
 * add into one shared insertion-ordered set. printWorkingDirectory is separate: it prints the
 * first line of the external `pwd` command.
 */
package com.t4l.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClasspathUtils
{
    /**
     * Only the first line of the command's output is printed; an IOException is printed instead of
     * thrown.
     */
    public static void printWorkingDirectory()
	{
		try
		{
			InputStream input = Runtime.getRuntime().exec("pwd").getInputStream();
			BufferedReader bin = new BufferedReader(new InputStreamReader(input));
			System.out.println("In directory: " + bin.readLine());
		}
		catch (IOException ioe)
		{
			System.out.println(ioe);
		}
	}

	public static URL[] listResources(String path) throws IOException
    {
        // The LinkedHashSet keeps discovery order and drops a URL that is added twice.
        LinkedHashSet result = new LinkedHashSet();
        URL resource = ClasspathUtils.class.getClassLoader().getResource(path);
        // The fallback is the location of the jar holding this class, e.g. "file:/lib/app.jar", so
        // the whole jar is scanned and its entries are filtered by path.
        if (resource==null)
            resource = new URL(getJarPath());
        String name = resource.toString();
        // The branch depends only on whether ".jar" or ".zip" occurs anywhere in the URL text.
        if (name.indexOf(".jar")==-1 && name.indexOf(".zip")==-1) // normal directory listing
            listFile(result, resource);
        else // Listing resources in a JAR is far more complicated.
            listJar(result, resource, path);
        return (URL[]) result.toArray(new URL[result.size()]);
    }
    private static void listFile(LinkedHashSet result, URL resource) throws MalformedURLException
    {
        // "%20" is turned back into a space so that File can locate a path containing spaces.
        String filePath = resource.getFile().replaceAll("%20", " ");
        File f = new File(filePath);
        // A missing path or a plain file adds nothing, and only the directory's direct children
        // are added.
        if (f.exists() && f.isDirectory())
        {
            File[] list = f.listFiles();
            for (int i=0;i<list.length;i++)
                result.add(list[i].toURL());
        }
    }
    private static void listJar(LinkedHashSet result, URL resource, String path) throws IOException
    {
        String fullPath = resource.getFile().replaceAll("%20", " ");
        // e.g. path = "META-INF"
        // e.g. fullPath = "file:/library.jar!/META-INF"
        int idx = fullPath.indexOf(".jar");
        // With fullPath "file:/library.jar!/META-INF", the "file:" prefix is skipped and the cut
        // ends after ".jar", which gives "/library.jar".
        String filePath = fullPath.substring(fullPath.startsWith("file:") ? 5 : 0, idx+4);
        // filePath = "/library.jar"
        fullPath = resource.getFile(); // leave %20, not ' '
        // This copy keeps its %20 escapes because it goes into a URL, while filePath, with real
        // spaces, is what JarFile opens.
        fullPath = fullPath.substring(fullPath.startsWith("file:") ? 5 : 0, fullPath.indexOf(".jar")+4);
        JarFile jarFile = new JarFile(filePath);
        Enumeration entries = jarFile.entries();
        while (entries.hasMoreElements())
        {
            JarEntry entry = (JarEntry)entries.nextElement();
            String entryPath = entry.getName();
            // e.g. entryPath = "META-INF/MANIFEST.MF"
            if (entryPath.startsWith(path))
            {
                if (entryPath.startsWith("/")==false)
                    entryPath = "/"+entryPath;
                // fix for Windows paths:
                String protocol = "jar:file:";
                // A Windows path such as "C:/lib.jar" gains a slash here, giving
                // "jar:file:/C:/lib.jar!/entry".
                if (fullPath.startsWith("/")==false)
                    protocol = protocol+"/";
                URL url = new URL(protocol+fullPath+"!"+entryPath);
                result.add(url);
            }
        }
    }

    /**
     * Looks up this class's own resource, e.g. "com/t4l/util/ClasspathUtils.class". Inside a jar
     * the path reads "file:/x.jar!/com/...", and it is cut at "!" to "file:/x.jar". Otherwise the
     * whole path is returned.
     */
    private static String getJarPath()
    {
        ClasspathUtils cpu = new ClasspathUtils();
        Class cls = ClasspathUtils.class;
        String cn = cls.getName();
        String rn = cn.replace('.', '/') + ".class";
        String path = cpu.getClass().getClassLoader().getResource(rn).getPath();
        int ix = path.indexOf("!");
        if (ix>=0)
            return path.substring(0, ix);
        return path;
    }
}
