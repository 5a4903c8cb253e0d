package com.t4l.resources;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** Every key the code reads literally has a value, and every image it loads by a literal path ships. */
public class ResourcesTest {
  private static final Path SRC = Paths.get("src/main/java");
  private static final Pattern KEY = Pattern.compile(
      "(Strings\\.(?:Get|get)|getDefaultStrings\\(\\)\\.get|new Localized\\w+(?:\\.Basic)?|\\bmakeMenu)\\(\\s*"
      + "(?:Strings\\.getDefaultStrings\\(\\),\\s*)?\"([\\w.\\-]+)\"");
  private static final Pattern T4L_IMAGE = Pattern.compile(
      "(?:Tech4Learning\\s*\\.(?:getImage|getIcon)|\\bcreateCursor)\\(\\s*\"([^\"]+\\.(?:png|gif|jpg))\"");
  private static final Pattern OWN_IMAGE = Pattern.compile(
      "(?:getClass\\(\\)|\\b(\\w+)\\.class)\\s*\\.getResource(?:AsStream)?\\(\\s*\"([^\"]+\\.(?:png|gif|jpg))\"\\s*\\)");

  @Test
  public void literalKeysAndImagePathsResolve() throws IOException {
    ResourceBundle bundle = ResourceBundle.getBundle("com.t4l.resources.messages");
    List<String> missing = new ArrayList<>();
    try (Stream<Path> files = Files.walk(SRC)) {
      for (Path f : (Iterable<Path>) files.filter(p -> p.toString().matches(".*[^.\\d]\\.java$"))::iterator) {
        String src = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        String pkg = SRC.relativize(f.getParent()).toString().replace('\\', '/');
        for (Matcher m = KEY.matcher(src); m.find();) {
          if (!bundle.containsKey(m.group(2))) missing.add("key " + m.group(2) + " in " + f);
        }
        for (Matcher m = T4L_IMAGE.matcher(src); m.find();) {
          check(resolve("com/t4l", m.group(1)), f, missing);
        }
        for (Matcher m = OWN_IMAGE.matcher(src); m.find();) {
          String cls = m.group(1);
          Matcher imp = cls == null ? null
              : Pattern.compile("import ([\\w.]+)\\." + cls + ";").matcher(src);
          String base = imp != null && imp.find() ? imp.group(1).replace('.', '/') : pkg;
          check(resolve(base, m.group(2)), f, missing);
        }
      }
    }
    assertTrue(missing.size() + " missing: " + missing, missing.isEmpty());
  }

  private static String resolve(String base, String path) {
    return path.startsWith("/") ? path.substring(1) : Paths.get(base, path).normalize().toString().replace('\\', '/');
  }

  private static void check(String path, Path user, List<String> missing) {
    if (ResourcesTest.class.getClassLoader().getResource(path) == null) missing.add(path + " for " + user);
  }
}
