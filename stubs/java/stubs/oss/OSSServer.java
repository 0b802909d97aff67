/*
 * STAND-IN for an Aliyun OSS server, for toolkit/AFEBatch: serves one folder as one bucket over
 * HTTP on 127.0.0.1. Run: ./run.sh stubs.oss.OSSServer <port> <folder> [bucket name]; clients
 * reach it with --osshost 127.0.0.1:<port>, which they address with the bucket in the path. It
 * answers GET /<bucket>/?prefix=&marker=&max-keys= with a ListBucketResult, GET /<bucket>/<key>
 * with the object and PUT /<bucket>/<key> by storing the body; a path without the bucket works
 * as well. The signature of the requests is not checked.
 */
package stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** One bucket over HTTP. */
public class OSSServer {

  private final Path root;
  private final String bucket;

  private OSSServer(Path root, String bucket) {
    this.root = root;
    this.bucket = bucket;
  }

  public static void main(String[] args) throws IOException {
    OSSServer oss = new OSSServer(new File(args[1]).getAbsoluteFile().toPath(), args.length > 2 ? args[2] : "bucket");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", oss::handle);
    server.start();
    System.out.println("OSS stand-in serving " + oss.root + " on " + server.getAddress());
  }

  private static String time(long millis, String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(millis));
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
      if (key.equals(bucket) || key.startsWith(bucket + "/")) key = key.substring(Math.min(key.length(), bucket.length() + 1));
      Path file = root.resolve(key).normalize();
      if (!file.startsWith(root)) {
        error(ex, 400, "InvalidObjectName", key);
      } else if (ex.getRequestMethod().equals("PUT")) {
        Files.createDirectories(file.getParent());
        try (InputStream in = ex.getRequestBody()) {
          Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        // The ETag here is built in hex from the file's size and modification time, whereas OSS
        // derives the ETag of a simply uploaded object from its content, so the same bytes written
        // twice get different tags here.
        ex.getResponseHeaders().set("ETag", etag(file));
        ex.sendResponseHeaders(200, -1);
      } else if (key.isEmpty()) {
        list(ex);
      } else if (Files.isRegularFile(file)) {
        ex.getResponseHeaders().set("ETag", etag(file));
        ex.getResponseHeaders().set("Last-Modified", time(Files.getLastModifiedTime(file).toMillis(), "EEE, dd MMM yyyy HH:mm:ss 'GMT'"));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
          Files.copy(file, out);
        }
      } else {
        error(ex, 404, "NoSuchKey", key);
      }
    } finally {
      ex.close();
    }
  }

  private static String etag(Path file) throws IOException {
    return "\"" + Long.toHexString(Files.size(file)) + "-" + Long.toHexString(Files.getLastModifiedTime(file).toMillis()) + "\"";
  }

  private void list(HttpExchange ex) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw != null)
      for (String kv : raw.split("&")) {
        int i = kv.indexOf('=');
        q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
    String prefix = q.getOrDefault("prefix", ""), marker = q.getOrDefault("marker", "");
    int max = Integer.parseInt(q.getOrDefault("max-keys", "100"));
    List<String> keys;
    try (Stream<Path> s = Files.walk(root)) {
      keys = s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
          .filter(k -> k.startsWith(prefix) && k.compareTo(marker) > 0).sorted().collect(Collectors.toList());
    }
    boolean truncated = keys.size() > max;
    if (truncated) keys = keys.subList(0, max);
    StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
    s.append("<Name>").append(xml(bucket)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>");
    s.append("<Marker>").append(xml(marker)).append("</Marker><MaxKeys>").append(max).append("</MaxKeys>");
    // The delimiter is never read and is always sent back empty with no CommonPrefixes, so unlike
    // OSS a listing cannot group keys into folders and returns every key under the prefix.
    s.append("<Delimiter></Delimiter><IsTruncated>").append(truncated).append("</IsTruncated>");
    if (truncated) s.append("<NextMarker>").append(xml(keys.get(keys.size() - 1))).append("</NextMarker>");
    for (String k : keys) {
      Path f = root.resolve(k);
      // Every entry names the same fixed owner, where OSS reports the bucket owner's ID and
      // display name.
      s.append("<Contents><Key>").append(xml(k)).append("</Key><LastModified>")
          .append(time(Files.getLastModifiedTime(f).toMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
          .append("</LastModified><ETag>").append(xml(etag(f))).append("</ETag><Type>Normal</Type><Size>")
          .append(Files.size(f)).append("</Size><StorageClass>Standard</StorageClass>")
          .append("<Owner><ID>stand-in</ID><DisplayName>stand-in</DisplayName></Owner></Contents>");
    }
    s.append("</ListBucketResult>");
    send(ex, 200, s.toString());
  }

  private static void error(HttpExchange ex, int status, String code, String key) throws IOException {
    send(ex, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
        + xml(key) + "</Message><RequestId>stand-in</RequestId><HostId>127.0.0.1</HostId></Error>");
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/xml");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(b);
    }
  }
}
