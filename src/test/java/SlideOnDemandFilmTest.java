import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the applet as a page does: the stand-in host reads a page written to a temporary folder,
 * with a 100 x 100 canvas, item 0 a red 30 x 30 image and item 1 a green 40 x 40 one. The delay
 * is long, so the animation thread draws one frame and sleeps; the tests then drive paint(). The
 * window may repaint at any time, so the strip stands still (speed 0) until a test moves it.
 */
public class SlideOnDemandFilmTest {
  static final String NOTICE = "SlideOnDemandFilm (C) vendor.example 2006";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  final Map<String, String> params = new LinkedHashMap<>();
  AppletHost host;
  SlideOnDemandFilm applet;
  BufferedImage frame;

  @Before
  public void writePage() throws Exception {
    image("red.png", 30, Color.red);
    image("green.png", 40, Color.green);
    params.put("loading", "1");
    params.put("delay", "600000");
    params.put("bgcolor", "255 255 255");
    params.put("overcolor", "255 0 255");
    params.put("speed", "0");
    params.put("direction", "1");
    params.put("border", "0|0 0 0|OUT");
    params.put("total", "2");
    params.put("item0", "red.png|http://www.example.com/a|_blank");
    params.put("item1", "green.png|more.html|_self");
    params.put("regcode", "");
  }

  @After
  public void close() {
    if (host != null) {
      // Disposed first, so that no repaint still pending reaches paint() after stop().
      host.dispose();
      applet.stop();
    }
  }

  void image(String name, int size, Color color) throws Exception {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, size, size);
    ImageIO.write(image, "png", new File(folder.getRoot(), name));
  }

  /**
   * Opens the page and waits until the animation thread has drawn its first frame and sleeps, so
   * that stop() never kills it while it draws.
   */
  void open() throws Exception {
    close();
    StringBuilder page = new StringBuilder("<applet code=\"SlideOnDemandFilm.class\" width=\"100\" height=\"100\">\n");
    for (Map.Entry<String, String> param : params.entrySet()) {
      page.append("<param name=\"" + param.getKey() + "\" value=\"" + param.getValue() + "\">\n");
    }
    File file = new File(folder.getRoot(), "page.html");
    Files.writeString(file.toPath(), page + "</applet>\n");
    host = new AppletHost(file);
    applet = (SlideOnDemandFilm)host.applet;
    waitForFrame();
  }

  void waitForFrame() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!applet.loaded || applet.thread.getState() != Thread.State.TIMED_WAITING) {
      if (System.currentTimeMillis() > end) {
        // Ends a thread that hangs while holding the applet, so that the window can close.
        applet.stop();
        fail("no first frame");
      }
      Thread.sleep(10);
    }
  }

  /** Draws a frame; paint() ends by copying the off-screen buffer into the frame kept here. */
  void paint() {
    frame = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    applet.paint(frame.getGraphics());
  }

  /**
   * Moves the strip by pixels in one frame and draws the next, with no repaint of the window in
   * between; then it stands still again, so that a late repaint doesn't move it on.
   */
  void move(int pixels) {
    synchronized (applet) {
      applet.speed = pixels;
      paint();
      paint();
      applet.speed = 0;
    }
  }

  /**
   * The drawn frame along the middle line in the direction of travel, as runs of r (red), g
   * (green), . (background) and ? (any other colour): "r30 .1 g40" is 30 red pixels, a gap, 40 green.
   */
  String line(int direction) {
    StringBuilder colours = new StringBuilder();
    for (int i = 0; i < 100; i++) {
      int rgb = direction <= 2 ? frame.getRGB(i, 50) : frame.getRGB(50, i);
      colours.append(rgb == Color.red.getRGB() ? 'r' : rgb == Color.green.getRGB() ? 'g' : rgb == Color.white.getRGB() ? '.' : '?');
    }
    StringBuilder runs = new StringBuilder();
    Matcher run = Pattern.compile("(.)\\1*").matcher(colours);
    while (run.find()) {
      runs.append(" ").append(run.group(1)).append(run.group().length());
    }
    return runs.substring(1);
  }

  int[] pixels() {
    return frame.getRGB(0, 0, 100, 100, null, 0, 100);
  }

  boolean drawn(Color color) {
    return IntStream.of(pixels()).anyMatch(rgb -> rgb == color.getRGB());
  }

  void mouse(int id, int x, int y) {
    applet.dispatchEvent(new MouseEvent(applet, id, 0, 0, x, y, 1, false));
  }

  String clicks(int... points) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      for (int i = 0; i < points.length; i += 2) {
        mouse(MouseEvent.MOUSE_MOVED, points[i], points[i + 1]);
        mouse(MouseEvent.MOUSE_PRESSED, points[i], points[i + 1]);
      }
    }
    finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void pageParamsConfigureTheApplet() throws Exception {
    params.put("bgcolor", "10  20 30");
    params.put("overcolor", "40 50 60");
    params.put("speed", "3");
    params.put("direction", "4");
    params.put("border", "2|70 80 90|IN");
    params.put("item1", " green.png | more.html | _self ");
    open();
    assertEquals(new Color(10, 20, 30), applet.bgColor);
    assertEquals(new Color(40, 50, 60), applet.highlightColor);
    assertEquals(new Color(70, 80, 90), applet.borderColor);
    assertEquals(3, applet.speed);
    assertEquals(4, applet.direction);
    assertEquals(2, applet.borderWidth);
    assertFalse(applet.borderOutward);
    assertEquals(2, applet.total);
    assertEquals(Arrays.asList("green.png", "more.html", "_self"), Arrays.asList(applet.items[1]));
    paint();
    assertEquals(new Color(10, 20, 30).getRGB(), frame.getRGB(2, 50));
  }

  @Test
  public void missingParamOrItemFieldMakesInitThrow() throws Exception {
    params.remove("speed");
    try {
      open();
      fail("init passed without speed");
    }
    catch (NumberFormatException expected) {
    }
    params.put("speed", "0");
    // An empty field is skipped, so the item has only two.
    params.put("item1", "green.png||_self");
    try {
      open();
      fail("init passed with an item of two fields");
    }
    catch (ArrayIndexOutOfBoundsException expected) {
    }
  }

  // For directions 1 to 4: the first frame, then the frame after a move of 35 pixels.
  static final String[][] FRAMES = {
    {"r30 .1 g40 .1 r28", "g36 .1 r30 .1 g32"},
    {"r28 .1 g40 .1 r30", "g32 .1 r30 .1 g36"},
    {"r30 .1 g40 .1 r28", "g36 .1 r30 .1 g32"},
    {"r28 .1 g40 .1 r30", "g32 .1 r30 .1 g36"},
  };

  @Test
  public void stripFillsToTheFarEdgeWrapsAndDropsSlidesOutOfView() throws Exception {
    for (int direction = 1; direction <= 4; direction++) {
      params.put("direction", "" + direction);
      open();
      paint();
      // Item 0 at the near edge, 1-pixel gaps, item 0 again after item 1 until the far edge.
      assertEquals("direction " + direction, FRAMES[direction - 1][0], line(direction));
      assertEquals(3, applet.slides.size());
      move(35);
      // The first slide has left the canvas and is dropped; item 1 follows the last item 0.
      assertEquals("direction " + direction, FRAMES[direction - 1][1], line(direction));
      assertEquals(3, applet.slides.size());
    }
    // Images that fail to load take no room, so the fill still ends at the far edge.
    params.put("item0", "missing.png|NONE|_self");
    params.put("item1", "missing.png|NONE|_self");
    open();
    paint();
    assertEquals(".100", line(4));
  }

  @Test
  public void stripStartsAgainFromItemZeroWhenAllHaveScrolledOut() throws Exception {
    for (int direction = 1; direction <= 4; direction++) {
      params.put("direction", "" + direction);
      open();
      move(200);
      assertEquals("direction " + direction, FRAMES[direction - 1][0], line(direction));
    }
  }

  @Test
  public void borderIsRaisedForOutAndSunkenOtherwise() throws Exception {
    Color color = new Color(100, 100, 100);
    params.put("border", " 3 |100 100 100| out ");
    open();
    paint();
    assertEquals(color.brighter().getRGB(), frame.getRGB(50, 2));
    assertEquals(Color.white.getRGB(), frame.getRGB(50, 3));
    assertEquals(color.darker().getRGB(), frame.getRGB(50, 97));
    params.put("border", "3|100 100 100|IN");
    open();
    paint();
    assertEquals(color.darker().getRGB(), frame.getRGB(50, 2));
    assertEquals(color.brighter().getRGB(), frame.getRGB(50, 97));
  }

  @Test
  public void hoverDrawsHighlightAndNoticeUntilThePointerLeaves() throws Exception {
    open();
    mouse(MouseEvent.MOUSE_MOVED, 50, 50);
    paint();
    // The green slide spans 31 to 70, so its rectangle's right edge is the gap column 71.
    assertEquals(Color.magenta.getRGB(), frame.getRGB(31, 50));
    assertEquals(Color.magenta.getRGB(), frame.getRGB(71, 50));
    assertTrue(drawn(Color.cyan));
    host.showStatus("");
    mouse(MouseEvent.MOUSE_EXITED, 50, 50);
    paint();
    assertFalse(drawn(Color.magenta));
    assertFalse(drawn(Color.cyan));
    assertEquals(NOTICE, host.status.getText());
  }

  @Test
  public void clickOpensTheItemLinkInItsTarget() throws Exception {
    image("blue.png", 10, Color.blue);
    params.put("total", "3");
    params.put("item2", "blue.png|None.html|_top");
    open();
    // Item 2 spans 72 to 81 and item 0 follows it again from 83; then a click on the background.
    String absolute = "showDocument http://www.example.com/a _blank\n";
    assertEquals(absolute + "showDocument " + new URL(host.page, "more.html") + " _self\n" + absolute,
        clicks(10, 50, 50, 50, 76, 50, 90, 50, 50, 10));
  }

  @Test
  public void unregisteredShowsNoticesAndCountdownClickOpensRegistration() throws Exception {
    open();
    assertFalse(applet.registered);
    assertEquals(NOTICE, host.status.getText());
    applet.unregisteredCountdown = 15;
    paint();
    assertEquals(Color.black.getRGB(), frame.getRGB(0, 0));
    assertTrue(drawn(Color.yellow));
    int[] fifteen = pixels();
    applet.unregisteredCountdown = 5;
    paint();
    assertFalse(Arrays.equals(fifteen, pixels()));
    assertEquals("showDocument http://www.vendor.example/cgi-bin/unregistered.cgi?p=SlideOnDemandFilm _blank\n",
        clicks(10, 50));
  }

  @Test
  public void stopEndsTheThreadAndDropsTheBufferAndStartRunsAgain() throws Exception {
    open();
    Thread thread = applet.thread;
    applet.stop();
    thread.join(10000);
    assertFalse(thread.isAlive());
    assertNull(applet.offscreenImage);
    // Coming back to the page: a new thread draws, and the strip loads images again.
    applet.start();
    waitForFrame();
    move(200);
    assertEquals(FRAMES[0][0], line(1));
  }
}
