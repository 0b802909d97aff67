/*
 * Collects the C/C++ sources and headers that some root files depend on, inside a code base rooted
 * at a directory named "modules". exec finds that base, indexes the headers under include and the
 * .c/.cpp files under the base, and runs extractCode. extractCode is a breadth-first walk that
 * follows includes into known headers and pairs each header with its source. A few fixed files
 * pull in extra groups. The result is deduplicated and sorted, printed as a CMake source list and
 * as relative paths, and optionally copied.
 */
package cc.mellatro.toolkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractCode extends ExperimentalStep {

  private static final long serialVersionUID = -651031687122860394L;

  /**
   * Group 1 is the text between the delimiters, so #include "core/Foo.h" yields core/Foo.h. Lines
   * are trimmed before matching.
   */
  private static final Pattern P_INCLUDE = Pattern
      .compile("^#include\\s+[\\\"|<](.+)[\\\"|>]$");

  private File base;
  private File baseinclude;
  /**
   * hset holds every .h under baseinclude, and cset holds every .c or .cpp under base. Together
   * they bound which files the walk can reach. exec fills both before the walk starts.
   */
  private Set<File> hset = new HashSet<File>();
  private Set<File> cset = new HashSet<File>();

  public ExtractCode() {
  }

  @Override
  public void exec(String... args) {
    try {
      File pf = new File(args[0]);
      // Climbs from the first argument's parent to the nearest ancestor named "modules", ignoring
      // case. With no such ancestor, getParentFile reaches null and the step ends in the usage
      // text.
      do {
        pf = pf.getParentFile();
      } while (!"modules".equals(pf.getName().toLowerCase()));
      base = pf;
      baseinclude = new File(base, "include");
      hset.addAll(listFiles(new File(pf, "include"), ".h"));
      cset.addAll(listFiles(pf, ".c", ".cpp"));
      File tmpf;
      List<File> rootl = new ArrayList<File>();
      // Every argument except the last is a root file. The last is also a root unless it is a
      // directory, in which case it becomes the copy destination.
      for (int i = 0; i < args.length - 1; i++) {
        rootl.add(new File(args[i]));
      }
      File lastf = new File(args[args.length - 1]);
      if (!lastf.isDirectory()) {
        rootl.add(lastf);
      }
      File[] root = new File[rootl.size()];
      root = rootl.toArray(root);
      List<File> codel = extractCode(root);
      Set<File> codes = new HashSet<File>();
      codes.addAll(codel);
      File fparams = new File(baseinclude, "Params.h");
      // These are fixed dependencies that path mapping cannot reach: Params.h needs core/Params.c,
      // the AGC wrapper header brings its whole folder, and Main.cpp brings the demo sources.
      if (codes.contains(fparams)) {
        codes.add(new File(base, "core/Params.c"));
      }
      File fagc = new File(baseinclude, "core/agc/NSAGCWrapper.h");
      if (codes.contains(fagc)) {
        codes.addAll(listFiles(new File(baseinclude, "core/agc"), ".h"));
        codes.addAll(listFiles(new File(base, "core/agc"), ".h", ".c"));
      }
      File fmain = new File(base, "Main.cpp");
      if (codes.contains(fmain)) {
        codes.addAll(listFiles(new File(base, "demo"), ".h", ".c",
            ".cpp"));
      }
      codel.clear();
      codel.addAll(codes);
      Collections.sort(codel);
      if (args.length >= 2) {
        tmpf = new File(args[args.length - 1]);
        if (tmpf.isDirectory()) {
          copyCode(codel, tmpf);
        }
      }
      printCMake(codel);
      System.out.println();
      printCodePath(codel);
    } catch (Exception e) {
      e.printStackTrace();
      usage();
    }
  }

  private void usage() {
    System.err.println("Extract only necessary code files from code base.");
    System.err.println("Usage:");
    System.err.println("ExtractCode <xxx.c or xxx.h> [yyy.c or yyy.h, ...] [dest dir]");
  }

  private Set<String> extractInclude(File path) throws IOException {
    BufferedReader in = null;
    Set<String> includes = new HashSet<String>();
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
      String ts = null;
      Matcher m = null;
      while ((ts = in.readLine()) != null) {
        ts = ts.trim();
        if (ts.length() == 0) {
          continue;
        }
        m = P_INCLUDE.matcher(ts);
        if (m.find()) {
          includes.add(m.group(1));
        }
      }
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
      }
    }
    return includes;
  }

  /**
   * Maps a header to its source by path, so base/include/core/x/Foo.h becomes base/core/x/Foo.c,
   * or Foo.cpp if only that one is in cset. It returns null if neither is in cset. A .c or .cpp
   * file maps to itself, and the name must contain a dot.
   */
  private File findCByH(File path) {
    String name = path.getName();
    String suffix = name.substring(name.lastIndexOf('.')).toLowerCase();
    name = name.substring(0, name.lastIndexOf('.'));
    if (".c".equals(suffix) || ".cpp".equals(suffix)) {
      return path;
    }
    String spath = path.getAbsolutePath().replace('\\', '/');
    String sbase = baseinclude.getAbsolutePath().replace('\\', '/');
    if (sbase.endsWith("/")) {
      sbase = sbase.substring(0, sbase.length() - 1);
    }
    String sdiff = spath.substring(sbase.length() + 1);
    File cpath = new File(new File(base, sdiff).getParent(), name + ".c");
    if (cset.contains(cpath)) {
      return cpath;
    }
    cpath = new File(new File(base, sdiff).getParent(), name + ".cpp");
    if (cset.contains(cpath)) {
      return cpath;
    }
    return null;
  }

  /**
   * Files are taken from the front of left, and each one is parsed again if it was queued more
   * than once. visited keeps first-visit order without duplicates. Includes that name no file in
   * hset, such as system headers, are not followed.
   */
  private List<File> extractCode(File... root) throws IOException {
    Set<String> sil = null;
    List<File> visited = new ArrayList<File>();
    List<File> left = new ArrayList<File>();
    for (File rootf : root) {
      left.add(rootf);
    }
    File f, fi;
    while (!left.isEmpty()) {
      f = left.remove(0);
      if (!visited.contains(f)) {
        visited.add(f);
      }
      File fc = findCByH(f);
      if (fc != null && !visited.contains(fc)) {
        left.add(fc);
      }
      sil = extractInclude(f);
      for (String sfi : sil) {
        fi = new File(baseinclude, sfi);
        if (!hset.contains(fi)) {
          continue;
        }
        if (!visited.contains(fi)) {
          left.add(fi);
        }
      }
    }
    return visited;
  }

  /**
   * Lists only sources, each with its path below base and keeping the leading slash. For example,
   * base/core/Params.c prints "  ${FE_MODULE_SRC_ROOT_PATH}/core/Params.c".
   */
  private void printCMake(List<File> codel) {
    String spath = null;
    String sdiff = null;
    String sbase = base.getAbsolutePath().replace('\\', '/');
    if (sbase.endsWith("/")) {
      sbase = sbase.substring(0, sbase.length() - 1);
    }

    System.out.println("set(fe_src");
    for (File f : codel) {
      String name = f.getName();
      if (!name.toLowerCase().endsWith(".c")
          && !name.toLowerCase().endsWith(".cpp")) {
        continue;
      }
      spath = f.getAbsolutePath().replace('\\', '/');
      sdiff = spath.substring(sbase.length());
      System.out.println("  ${FE_MODULE_SRC_ROOT_PATH}" + sdiff);
    }
    System.out.println(")");
  }

  private void printCodePath(List<File> codel) {
    String sf = null;
    String sbase = base.getAbsolutePath().replace('\\', '/');
    if (sbase.endsWith("/")) {
      sbase = sbase.substring(0, sbase.length() - 1);
    }

    for (File f : codel) {
      sf = f.getAbsolutePath().replace('\\', '/');
      // The +1 drops the separator, giving lines such as "# core/Params.c".
      System.out.println("# " + sf.substring(sbase.length() + 1));
    }
  }

  /**
   * Recreates each file's path below base under baseout, making parent directories as needed and
   * overwriting files already there.
   */
  private void copyCode(List<File> codel, File baseout) throws IOException {
    String sf = null;
    String sbase = base.getAbsolutePath().replace('\\', '/');
    if (sbase.endsWith("/")) {
      sbase = sbase.substring(0, sbase.length() - 1);
    }
    String sdiff = null;
    for (File f : codel) {
      sf = f.getAbsolutePath().replace('\\', '/');
      sdiff = sf.substring(sbase.length() + 1);
      File dest = new File(baseout, sdiff);
      dest.getParentFile().mkdirs();
      copy(f, dest);
    }
  }

  public static void main(String[] args) throws IOException {
    new ExtractCode().exec(args);
  }

}
