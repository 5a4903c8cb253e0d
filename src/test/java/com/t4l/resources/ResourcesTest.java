/*
 * Reads every .java file under src/main/java as text and uses regular expressions to find string
 * lookups and image loads, then checks them against the messages bundle and the class path. The
 * first test handles literal keys and image paths. The second first gathers String constants from
 * all files, then for each lookup reads its first argument and turns a constant, a choice between
 * two literals, an array element or a concatenation into keys or a key pattern. Each test collects
 * every problem in one list, so a single failure reports all of them.
 */
package com.t4l.resources;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every key the code reads has a value: literal keys, keys held in a String constant or an array,
 * a choice between two literals, and keys built with '+' from a computed prefix (some key must
 * fit); every image it loads by a literal path ships.
 */
public class ResourcesTest {
  /**
   * This is a relative path, so it resolves against the working directory and the tests must run
   * from the project root.
   */
  private static final Path SRC = Paths.get("src/main/java");
  /**
   * Group 2 is the literal key, limited to word characters, dots and dashes; a leading
   * Strings.getDefaultStrings() argument is skipped, so makeMenu(Strings.getDefaultStrings(), "x")
   * yields x.
   */
  private static final Pattern KEY = Pattern.compile(
      "(Strings\\.(?:Get|get)|getDefaultStrings\\(\\)\\.get|new Localized\\w+(?:\\.Basic)?|\\bmakeMenu)\\(\\s*"
      + "(?:Strings\\.getDefaultStrings\\(\\),\\s*)?\"([\\w.\\-]+)\"");
  /**
   * Matches only up to the start of the first argument, so that firstArgument can read whatever
   * expression follows; it also covers getStrings().get and getString, which KEY does not.
   */
  private static final Pattern LOOKUP = Pattern.compile(
      "(?:Strings\\.(?:Get|get)|getDefaultStrings\\(\\)\\.get|getStrings\\(\\)\\.get(?:String)?"
      + "|new Localized\\w+(?:\\.Basic)?|\\bmakeMenu)\\(\\s*(?:Strings\\s*\\.getDefaultStrings\\(\\),\\s*)?");
  private static final String LIT = "\"(?:[^\"\\\\]|\\\\.)*\"";
  /**
   * Group 1 is the name and group 2 the literal of a String declared with a single literal and
   * ended by ';' or ','.
   */
  private static final Pattern CONSTANT = Pattern.compile("\\bString\\s+(\\w+)\\s*=\\s*(" + LIT + ")\\s*[;,]");
  /**
   * Group 2 is the raw text between the braces of an initialiser, and only an initialiser without
   * nested braces matches.
   */
  private static final Pattern ARRAY = Pattern.compile(
      "(\\w+)\\s*(?:\\[\\s*\\])*\\s*=\\s*(?:new\\s+String\\s*\\[\\s*\\]\\s*)?\\{([^{}]*)\\}");
  private static final Pattern T4L_IMAGE = Pattern.compile(
      "(?:Tech4Learning\\s*\\.(?:getImage|getIcon)|\\bcreateCursor)\\(\\s*\"([^\"]+\\.(?:png|gif|jpg))\"");
  /**
   * Group 1 is the class name for X.class.getResource and is null for getClass(); group 2 is the
   * image path.
   */
  private static final Pattern OWN_IMAGE = Pattern.compile(
      "(?:getClass\\(\\)|\\b(\\w+)\\.class)\\s*\\.getResource(?:AsStream)?\\(\\s*\"([^\"]+\\.(?:png|gif|jpg))\"\\s*\\)");

  @Test
  public void literalKeysAndImagePathsResolve() throws IOException {
    ResourceBundle bundle = ResourceBundle.getBundle("com.t4l.resources.messages");
    List<String> missing = new ArrayList<>();
    try (Stream<Path> files = Files.walk(SRC)) {
      // The filter keeps names where the character before ".java" is neither a dot nor a digit, so
      // Foo.java is scanned but Foo2.java is not.
      for (Path f : (Iterable<Path>) files.filter(p -> p.toString().matches(".*[^.\\d]\\.java$"))::iterator) {
        String src = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        // The file's package directory with forward slashes, used as the base for relative image
        // paths.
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
          // For X.class, the base is the package named in X's import; when no import names X, or
          // for getClass(), the base is the file's own package.
          String base = imp != null && imp.find() ? imp.group(1).replace('.', '/') : pkg;
          check(resolve(base, m.group(2)), f, missing);
        }
      }
    }
    assertTrue(missing.size() + " missing: " + missing, missing.isEmpty());
  }

  @Test
  public void keysHeldInConstantsArraysOrBuiltResolve() throws IOException {
    ResourceBundle bundle = ResourceBundle.getBundle("com.t4l.resources.messages");
    Map<String, String> src = new HashMap<>();
    Map<String, String> global = new HashMap<>();
    try (Stream<Path> files = Files.walk(SRC)) {
      for (Path f : (Iterable<Path>) files.filter(p -> p.toString().matches(".*[^.\\d]\\.java$"))::iterator) {
        String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        src.put(f.toString(), text);
        String cls = f.getFileName().toString().replace(".java", "");
        // Keyed as FileName.CONSTANT so that arguments written as Other.KEY resolve; a later file
        // with the same name and constant overwrites the earlier entry.
        for (Matcher m = CONSTANT.matcher(text); m.find();) global.put(cls + "." + m.group(1), unquote(m.group(2)));
      }
    }
    List<String> missing = new ArrayList<>();
    for (Map.Entry<String, String> e : src.entrySet()) {
      String text = e.getValue();
      Map<String, String> constants = new HashMap<>();
      for (Matcher m = CONSTANT.matcher(text); m.find();) constants.put(m.group(1), unquote(m.group(2)));
      Map<String, String> arrays = new HashMap<>();
      for (Matcher m = ARRAY.matcher(text); m.find();) arrays.put(m.group(1), m.group(2));
      for (Matcher m = LOOKUP.matcher(text); m.find();) {
        String arg = firstArgument(text, m.end());
        List<String> keys = new ArrayList<>();
        // An argument such as flag ? "a" : "b" gives both keys; the condition must contain no '?'.
        Matcher choice = Pattern.compile("[^?]*\\?\\s*(" + LIT + ")\\s*:\\s*(" + LIT + ")").matcher(arg);
        Matcher element = Pattern.compile("(\\w+)\\s*\\[.*\\]").matcher(arg);
        // A plain NAME or Cls.NAME argument; the file's own constants win over the global ones.
        if (arg.matches("\\w+(\\.\\w+)?") && (constants.containsKey(arg) || global.containsKey(arg))) {
          keys.add(constants.containsKey(arg) ? constants.get(arg) : global.get(arg));
        } else if (choice.matches()) {
          keys.add(unquote(choice.group(1)));
          keys.add(unquote(choice.group(2)));
        } else if (element.matches() && arrays.containsKey(element.group(1))) {
          for (String item : arrays.get(element.group(1)).split(",")) {
            item = item.trim();
            if (item.matches(LIT)) keys.add(unquote(item));
            else if (constants.containsKey(item)) keys.add(constants.get(item));
          }
        } else if (arg.contains("+") && !arg.matches(LIT)) {
          String pattern = built(arg, constants);
          // A null pattern means the argument cannot be checked, so nothing is reported for it.
          if (pattern != null && !keysMatch(bundle, pattern)) missing.add("no key fits " + pattern + " in " + e.getKey());
        }
        for (String k : keys) if (!bundle.containsKey(k)) missing.add("key " + k + " in " + e.getKey());
      }
    }
    assertTrue(missing.size() + " missing: " + missing, missing.isEmpty());
  }

  /** The key as a pattern, '*' for each computed prefix; null when a part is a variable holding a whole key. */
  private static String built(String arg, Map<String, String> constants) {
    StringBuilder pattern = new StringBuilder();
    boolean computed = false;
    // The split is made only at a '+' followed by an even number of quotes, that is, outside any
    // literal: "x." + getName() + ".title" gives the parts "x.", getName() and ".title", and the
    // pattern x.*.title.
    for (String part : arg.split("\\+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
      part = part.trim();
      if (part.matches(LIT)) pattern.append(unquote(part));
      else if (constants.containsKey(part)) pattern.append(constants.get(part));
      else if (part.matches("[\\w.]*\\w\\(\\)")) { pattern.append('*'); computed = true; }
      else return null;
    }
    // When nothing was computed but a literal holds '*', the star would be read as a wildcard, so
    // null is returned instead.
    return computed || pattern.indexOf("*") < 0 ? pattern.toString() : null;
  }

  private static boolean keysMatch(ResourceBundle bundle, String pattern) {
    // Everything is quoted literally except each '*', which becomes .* : "a.*.b" turns into
    // \Qa.\E.*\Q.b\E.
    Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
    return Collections.list(bundle.getKeys()).stream().anyMatch(k -> p.matcher(k).matches());
  }

  /**
   * Scans from the argument's start to the first ',' or unmatched closing bracket at depth 0; for
   * get(key[i], x) this returns key[i]. Reaching the end of the text gives "".
   */
  private static String firstArgument(String text, int from) {
    int depth = 0;
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      // Skips to the closing quote, jumping over each escaped character, so commas and brackets
      // inside a literal are ignored.
      if (c == '"') while (text.charAt(++i) != '"') i += text.charAt(i) == '\\' ? 1 : 0;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && depth-- == 0 || c == ',' && depth == 0) return text.substring(from, i).trim();
    }
    return "";
  }

  /**
   * Removes only the surrounding quotes; escape sequences stay as written.
   */
  private static String unquote(String literal) {
    return literal.substring(1, literal.length() - 1);
  }

  private static String resolve(String base, String path) {
    // A leading '/' means the class-path root; otherwise the path is joined to the base and ".."
    // is collapsed, so base com/t4l/a with "../img/b.png" gives com/t4l/img/b.png.
    return path.startsWith("/") ? path.substring(1) : Paths.get(base, path).normalize().toString().replace('\\', '/');
  }

  private static void check(String path, Path user, List<String> missing) {
    // The lookup goes through this test's class loader, so the image must be on the test run's
    // class path.
    if (ResourcesTest.class.getClassLoader().getResource(path) == null) missing.add(path + " for " + user);
  }
}
