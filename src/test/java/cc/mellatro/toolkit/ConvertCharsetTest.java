/*
 * Converts a tree from GBK to UTF-8 with ConvertCharset and checks the mirrored output: a text
 * file in a subfolder is re-encoded, its CRLF becomes LF and a final newline is added, while the
 * .bin file is not copied.
 */
package cc.mellatro.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertCharsetTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reencodesSupportedFilesIntoMirroredTree() throws Exception {
    File in = tmp.newFolder("in");
    File sub = new File(in, "sub");
    sub.mkdirs();
    String text = "语音识别\r\n第二行";
    // The upper-case .TXT extension is still taken as text.
    Files.write(new File(sub, "a.TXT").toPath(), text.getBytes(Charset.forName("GBK")));
    Files.write(new File(in, "b.bin").toPath(), new byte[] {1, 2, 3});
    // The output folder does not exist yet, so the tool has to create it.
    File out = new File(tmp.getRoot(), "out");

    new ConvertCharset().exec("GBK", "UTF-8", in.getPath(), out.getPath());

    assertEquals("语音识别\n第二行\n",
        new String(Files.readAllBytes(new File(out, "sub/a.TXT").toPath()), "UTF-8"));
    assertFalse(new File(out, "b.bin").exists());
  }
}
