/*
 * Re-encodes a tree of text files from one charset to another and mirrors the input directory
 * layout under the output directory. exec reads the two charset names and the two roots from the
 * arguments. process walks the input recursively and picks files by suffix, and convert rewrites
 * each chosen file line by line. Files with any other suffix are not written to the output at all.
 */
package cc.mellatro.toolkit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Set;

public class ConvertCharset extends ExperimentalStep {

  private static final long serialVersionUID = 7629513343958927504L;

  /**
   * Suffixes are matched case-insensitively against the end of the file name, so ".TextGrid" also
   * selects "a.textgrid".
   */
  private static final Set<String> SUPPORTED_SUFFIX = Set.of(".h", ".c", ".cpp", ".java", ".txt",
      ".conf", ".TextGrid");

  private String charsetin = "GBK";
  private String charsetout = "UTF-8";

  /**
   * Decodes fin with charsetin and encodes fout with charsetout. Every line is written with a "\n"
   * ending, so "\r\n" endings become "\n" and a last line without an ending gains one.
   */
  private void convert(File fin, File fout) throws UnsupportedEncodingException, IOException {
    BufferedReader in = null;
    BufferedWriter out = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(fin), charsetin));
      out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fout), charsetout));
      String ts = null;
      while ((ts = in.readLine()) != null) {
        out.write(ts + "\n");
      }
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
          out.close();
        }
      } catch (IOException eo) {
      }
    }
  }

  private void process(File basein, File baseout) throws UnsupportedEncodingException, IOException {
    if (basein.isDirectory()) {
      for (File f : basein.listFiles()) {
        // The output path mirrors the input name at each level, so in/a/b.txt becomes out/a/b.txt.
        process(f, new File(baseout, f.getName()));
      }
    } else {
      String namelow = basein.getName().toLowerCase();
      for (String suffix : SUPPORTED_SUFFIX) {
        suffix = suffix.toLowerCase();
        if (namelow.endsWith(suffix)) {
          System.out.println(basein);
          File parent = baseout.getParentFile();
          // Directories are created only as parents of converted files, so a folder holding no
          // supported file is not recreated.
          if (!parent.exists()) {
            parent.mkdirs();
          }
          convert(basein, baseout);
          break;
        }
      }
    }
  }

  @Override
  public void exec(String... args) {
    try {
      // These assignments replace the GBK and UTF-8 defaults. Fewer than four arguments, an
      // unknown charset or an I/O failure ends in a stack trace and the usage text.
      charsetin = args[0];
      charsetout = args[1];
      File basein = new File(args[2]);
      File baseout = new File(args[3]);
      process(basein, baseout);
    } catch (Exception e) {
      e.printStackTrace();
      usage();
    }
  }

  private void usage() {
    System.err.println("Convert text files between different charsets.");
    System.err.println("Usage:");
    System.err.println(
        "ConvertCharset <input charset> <output charset> <input directory> <output directory>");
  }

  public static void main(String[] args) {
    new ConvertCharset().exec(args);
  }

}
