/*
 * Base of the toolkit's command-line steps, giving each subclass an exec entry point plus shared
 * helpers for argument parsing, deleting and copying files, and listing files by suffix. The
 * recursive private listFiles does the walking for the public listFiles overloads, two of which
 * also write the result to a list file. The List-based exec and parseArgs turn the list into an
 * array and call the array versions.
 */
package cc.mellatro.toolkit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base class of the toolkit's command-line steps. */
public abstract class ExperimentalStep implements Serializable {

  private static final long serialVersionUID = -3019941858603591724L;

  /**
   * Groups arguments under option names. A token that starts with "-" and does not parse as a
   * number opens or reopens a key, and later tokens are appended to the most recent key. Tokens
   * before the first key are dropped, and a repeated key keeps adding to its first list. So "x -a
   * 1 -2 -b y -a z" gives -a=[1, -2, z] and -b=[y].
   */
  public static Map<String, List<String>> parseArgs(String... args) {
    List<String> arglist = null;
    boolean isnumber = false;
    // ORDERED argument name and values list.
    Map<String, List<String>> argmap = new LinkedHashMap<String, List<String>>();
    if (args == null || args.length == 0) {
      return argmap;
    }
    for (String s : args) {
      try {
        isnumber = true;
        Double.parseDouble(s);
      } catch (NumberFormatException ne) {
        isnumber = false;
      }
      if (s.startsWith("-") && !isnumber) {
        arglist = argmap.get(s);
        if (arglist == null) {
          arglist = new ArrayList<String>();
          argmap.put(s, arglist);
        }
      } else {
        if (arglist != null) {
          arglist.add(s);
        }
      }
    }
    return argmap;
  }

  /**
   * A null list becomes a null array, which yields an empty map.
   */
  public static Map<String, List<String>> parseArgs(List<String> args) {
    String[] argsarray = null;
    if (args != null) {
      argsarray = new String[args.size()];
      argsarray = args.toArray(argsarray);
    }
    return parseArgs(argsarray);
  }

  /**
   * Deletes only direct children of dir whose names end with any of the suffixes, ignoring case.
   * Failed deletions are not reported.
   */
  public void clear(File dir, String... suffix) {
    if (suffix == null) {
      return;
    }
    String[] lowerSuffixes = new String[suffix.length];
    for (int i = 0; i < suffix.length; i++) {
      lowerSuffixes[i] = suffix[i].toLowerCase();
    }
    for (File f : dir.listFiles()) {
      String name = f.getName().toLowerCase();
      for (String s : lowerSuffixes) {
        if (name.endsWith(s)) {
          f.delete();
          break;
        }
      }
    }
  }

  public void copy(File from, File to) throws IOException {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = new BufferedInputStream(new FileInputStream(from));
      out = new BufferedOutputStream(new FileOutputStream(to));
      byte[] buffer = new byte[1024];
      int c = 0;
      // read returns -1 at the end of input, which stops the loop.
      while ((c = in.read(buffer)) > 0) {
        out.write(buffer, 0, c);
      }
      // Flushed here too, so a failed write of the last bytes is reported.
      out.flush();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ei) {
      }
      try {
        if (out != null) {
          out.flush();
          out.close();
        }
      } catch (IOException eo) {
      }
    }
  }

  /**
   * Collects files depth-first under basein. Directories themselves are never listed, and with no
   * suffixes every file is listed.
   */
  public List<File> listFiles(File basein, String... suffix) {
    List<File> totallist = new ArrayList<File>();
    listFiles(basein, totallist, suffix);
    return totallist;
  }

  /**
   * Writes one absolute path per line, each ending in "\n", in the platform default charset, and
   * returns the same list.
   */
  public List<File> listFiles(File basein, File listout, String... suffix)
      throws IOException {
    BufferedWriter out = null;
    try {
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listout)));
      List<File> totallist = listFiles(basein, suffix);
      for (File f : totallist) {
        out.write(f.getAbsolutePath() + "\n");
      }
      out.flush();
      return totallist;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Works like the overload above but writes the list file in the named charset.
   */
  public List<File> listFiles(File basein, String charset, File listout,
      String... suffix) throws IOException {
    BufferedWriter out = null;
    try {
      out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(listout), charset));
      List<File> totallist = listFiles(basein, suffix);
      for (File f : totallist) {
        out.write(f.getAbsolutePath() + "\n");
      }
      out.flush();
      return totallist;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
      }
    }
  }

  private void listFiles(File basein, List<File> totallist, String... suffix) {
    if (basein.isDirectory()) {
      File[] files = basein.listFiles();
      // An unreadable directory lists as null and is skipped.
      if (files == null) {
        return;
      }
      for (File f : files) {
        listFiles(f, totallist, suffix);
      }
    } else {
      if (suffix != null && suffix.length > 0) {
        String namelow = basein.getName().toLowerCase();
        for (String ss : suffix) {
          // The break keeps a file from being added twice when several suffixes match it.
          if (namelow.endsWith(ss.toLowerCase())) {
            totallist.add(basein);
            break;
          }
        }
      } else {
        totallist.add(basein);
      }
    }
  }

  public abstract void exec(String... args);

  /**
   * A null list is passed on to exec as a null array.
   */
  public void exec(List<String> args) {
    String[] argsarray = null;
    if (args != null) {
      argsarray = new String[args.size()];
      argsarray = args.toArray(argsarray);
    }
    exec(argsarray);
  }

}
