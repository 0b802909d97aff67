/*
 * Builds a small C source tree in a temporary folder, runs ExtractCode on one entry file, and
 * checks both what it prints and what it copies to a destination folder. The tree has a chain of
 * quoted includes (main.c to fft.h to util.h), one angle-bracket include, a dsp/fft.c that
 * includes fft.h, and a dsp/unused.c that nothing includes and that must not show up in the
 * output.
 */
package cc.mellatro.toolkit;

import static cc.mellatro.TestAudio.stdout;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractCodeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates the parent directories first, so a nested path such as include/dsp/fft.h can be
   * written in one call; the text is stored as UTF-8.
   */
  private void write(File base, String path, String text) throws Exception {
    File f = new File(base, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  @Test
  public void collectsIncludeClosureAndCopiesIt() throws Exception {
    File modules = tmp.newFolder("modules");
    write(modules, "app/main.c", "#include \"dsp/fft.h\"\n#include <stdio.h>\n");
    write(modules, "include/dsp/fft.h", "#include \"dsp/util.h\"\n");
    write(modules, "include/dsp/util.h", "\n");
    write(modules, "dsp/fft.c", "#include \"dsp/fft.h\"\n");
    write(modules, "dsp/unused.c", "\n");
    File dest = tmp.newFolder("dest");

    String out = stdout(() -> new ExtractCode().exec(new File(modules, "app/main.c").getPath(), dest.getPath()));

    // The expected fe_src block lists the entry file and then dsp/fft.c, each under
    // FE_MODULE_SRC_ROOT_PATH, while the header util.h shows up only as a comment line.
    assertTrue(out, out.contains("set(fe_src\n  ${FE_MODULE_SRC_ROOT_PATH}/app/main.c\n"
        + "  ${FE_MODULE_SRC_ROOT_PATH}/dsp/fft.c\n)"));
    assertTrue(out, out.contains("# include/dsp/util.h"));
    assertFalse(out, out.contains("unused"));
    assertTrue(new File(dest, "dsp/fft.c").isFile());
    assertTrue(new File(dest, "include/dsp/util.h").isFile());
  }
}
