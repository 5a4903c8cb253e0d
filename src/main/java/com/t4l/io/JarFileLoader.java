/*
 * Class loader over a single file or over every non-hidden entry of a directory, with a null
 * parent so class lookups skip the application class path.
 */
package com.t4l.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JarFileLoader extends URLClassLoader {

  public JarFileLoader(File f) throws MalformedURLException {
    super(getURLs(f),null);
  }

  /**
   * A plain file argument is used as-is, even if hidden. For a directory of three entries with one
   * hidden, the array is compacted to two URLs.
   */
  protected static URL[] getURLs(File f) throws MalformedURLException {
    URL[] url;
    if (f.isDirectory()){
      File[] list=f.listFiles();
      url=new URL[list.length];
      for (int i=0;i<list.length;i++){
        if (list[i].isHidden()){
          continue;
        }
        url[i]=list[i].toURI().toURL();
      }
    }
    else{
      url=new URL[1];
      url[0]=f.toURI().toURL();
    }
    // Drop the slots left empty by hidden files
    int count=0;
    for (int i=0;i<url.length;i++){
      if (url[i]!=null){
        count++;
      }
    }
    URL[] realURLs=new URL[count];
    count=0;
    for (int i=0;i<url.length;i++){
      if (url[i]!=null){
        realURLs[count++]=url[i];
      }
    }
    url=realURLs;
    return url;
  }

  @Override
  public Package[] getPackages(){
    return super.getPackages();
  }

}
