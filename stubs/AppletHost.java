import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a browser's applet host (its Java plug-in), not part of the applet: it reads the
 * {@code <applet>} tag of a local HTML page, creates the class that {@code code} names, hands it the
 * tag's {@code <param>}s and a context, and shows it in a window with a status line under it. It
 * opens no browser: showDocument prints the URL and the target on standard output.
 *
 * <p>Usage: {@code java -cp target/classes AppletHost page.html}
 */
public class AppletHost extends Frame implements AppletStub, AppletContext {
  final Applet applet;
  final URL page;
  final URL folder;
  final Map<String, String> params = new HashMap<>();
  final Label status = new Label();

  public static void main(String[] args) throws Exception {
    new AppletHost(new File(args[0]));
  }

  AppletHost(File file) throws Exception {
    page = file.toURI().toURL();
    folder = new URL(page, ".");
    String html = Files.readString(file.toPath());
    Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
    if (!tag.find()) {
      throw new IllegalArgumentException("No <applet> tag in " + file);
    }
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = Pattern.compile("(?i)<param\\b([^>]*)>").matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> fields = attributes(param.group(1));
      params.put(fields.get("name").toLowerCase(), fields.get("value"));
    }
    String code = attributes.get("code").replaceFirst("\\.class$", "");
    applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(
        Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
    setTitle(file.getName());
    add(applet, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    // The applet must have a peer before init(), which calls createImage.
    pack();
    applet.init();
    setVisible(true);
    applet.start();
  }

  /**
   * Reads name=value pairs of a tag, the value in double quotes or bare; names are lower-cased.
   */
  static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<>();
    Matcher pair = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>]+))").matcher(text);
    while (pair.find()) {
      map.put(pair.group(1).toLowerCase(), pair.group(2) != null ? pair.group(2) : pair.group(3));
    }
    return map;
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    return folder;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
    applet.setPreferredSize(new Dimension(width, height));
    pack();
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public void showStatus(String text) {
    status.setText(text);
  }

  public void showDocument(URL url) {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target) {
    System.out.println("showDocument " + url + " " + target);
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return null;
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return null;
  }
}
