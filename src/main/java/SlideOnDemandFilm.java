/*
 * Scrolls an endless strip of linked images across the applet and follows an item's link when its
 * image is clicked. init reads the applet parameters, runs the registration check and makes the
 * offscreen buffer. start then launches a thread whose run loop loads the first image and calls
 * paint every delay milliseconds. Each paint clears the buffer, tops up the strip through
 * fillSlides and loadImage, draws the slides, shifts them with moveSlides and copies the buffer to
 * the screen. The mouse handlers record which slide is under the pointer, so paint can outline it
 * and mouseDown can open its link.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class SlideOnDemandFilm extends Applet implements Runnable {
  Thread thread = null;
  Image offscreenImage = null;
  MediaTracker tracker = null;
  Graphics offscreenGraphics = null;
  /**
   * Taken from size() in init; every placement, visibility and border calculation uses these.
   */
  int canvasWidth = 0, canvasHeight = 0;
  Color bgColor = Color.white;
  Color highlightColor = Color.red;
  int total;
  /**
   * One row per item: image path, link, and link target, already trimmed.
   */
  String items[][];
  /**
   * Set once the first image is loaded in run; until then paint only fills the background.
   */
  boolean loaded = false;
  /**
   * Milliseconds the run loop sleeps between frames.
   */
  int delay = 100;
  /**
   * Number of nested one-pixel 3D rectangles drawn as the frame; 0 draws none.
   */
  int borderWidth = 0;
  Color borderColor;
  boolean borderOutward = true;
  boolean hovering = false;
  boolean registered = false;
  /**
   * Seconds left in the unregistered notice window; while above 0, paint shows the notice instead
   * of the strip and a click opens the registration page.
   */
  int unregisteredCountdown = 0;

  /**
   * Item that the next loadImage call appends; wraps back to 0 after the last item.
   */
  int nextIndex = 0;
  /**
   * Slides in load order; the last element is always the leading edge where new slides are added.
   */
  Vector slides = new Vector();
  /**
   * Pixels moved per frame, and the scroll direction: 1 left, 2 right, 3 up, 4 down.
   */
  int speed = 1;
  int direction = 1;
  /**
   * hoveredItem is an item index into items, while highlighted is a position in slides; both are
   * -1 when nothing is under the pointer.
   */
  int hoveredItem = -1;
  int highlighted = -1;  
  boolean nagOpened = false;

  public final void init() {
    super.init();
    
    checkRegistration();

    // Each colour parameter is three space-separated integers, for example "255 255 255".
    int loading = Integer.parseInt(getParameter("loading"));
    delay = Integer.parseInt(getParameter("delay"));
    int[] bgarray = parseInts(getParameter("bgcolor"));    
    bgColor = new Color(bgarray[0], bgarray[1], bgarray[2]);
    int[] hiarray = parseInts(getParameter("overcolor")); 
    highlightColor = new Color(hiarray[0], hiarray[1], hiarray[2]);
    speed = Integer.parseInt(getParameter("speed"));
    direction = Integer.parseInt(getParameter("direction"));
    // The border parameter is "width|r g b|style", for example "2|0 0 0|OUT" for a two-pixel black
    // raised frame.
    String[] fields = splitTokens(getParameter("border"));
    borderWidth = parseInts(fields[0])[0];
    int[] brarray = parseInts(fields[1]);
    borderColor = new Color(brarray[0], brarray[1], brarray[2]);    
    // Any style starting with OUT in any case draws raised edges; anything else draws them sunken.
    if (fields[2].trim().toUpperCase().startsWith("OUT")) {
      borderOutward = true;
    }
    else {
      borderOutward = false;
    }

    total = Integer.parseInt(getParameter("total"));    
    items = new String[total][3];
    for (int i = 0; i < total; i++) {
      showStatus("Reading item " + i + "...");
      String item = getParameter("item" + i);
      // Each item is "image|link|target"; all three fields must be present or fields[k] is out
      // of range.
      fields = splitTokens(item);
      for (int k = 0; k<3; k++) {
        items[i][k] = fields[k].trim();
      }
    }

    // The canvas keeps the applet's own size, so the resize call does not change it.
    canvasWidth = size().width;
    canvasHeight = size().height;

    resize(canvasWidth, canvasHeight);
    // Only the buffer is made here; the tracker is first made in run, before the first image
    // loads.
    offscreenImage = createImage(canvasWidth, canvasHeight);
    offscreenGraphics = offscreenImage.getGraphics();
  }  
  
  /**
   * StringTokenizer skips empty fields, so "a||b" yields two tokens rather than three, which
   * shifts later fields left.
   */
  final String[] splitTokens(String value) {
    StringTokenizer tokens = new StringTokenizer(value, "|");
    String[] strings = new String[tokens.countTokens()];
    for (int i = 0; i<strings.length; i++) {
      strings[i] = tokens.nextToken();
    }
    return strings;
  } 
  
  /**
   * Parses "255 0 0" into {255, 0, 0}; a non-numeric token throws NumberFormatException, which
   * escapes from init.
   */
  final int[] parseInts(String value) {    
    StringTokenizer tokens = new StringTokenizer(value, " ");
    int[] numbers = new int[tokens.countTokens()];
    for (int i = 0; i<numbers.length; i++) {
      numbers[i] = Integer.parseInt(tokens.nextToken());
    }
    return numbers;
  }  

  public final void start() {
    // stop() drops the buffer and the tracker, so coming back to the page makes them again.
    if (offscreenImage == null) {
      offscreenImage = createImage(canvasWidth, canvasHeight);
      offscreenGraphics = offscreenImage.getGraphics();
      tracker = new MediaTracker(this);
    }
    // Only one animation thread runs at a time; stop clears this field so the next start makes a
    // new one.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Nulling the thread also ends run's loop, which checks that it is still the current thread.
   */
  public final void stop() {    
    if ((thread != null) && (thread.isAlive())) {
      thread.stop();
    }
    thread = null;
    if (offscreenImage != null) {
      offscreenImage.flush();
    }
    offscreenImage = null;
    if (offscreenGraphics != null) {
      offscreenGraphics.dispose();
    }
    offscreenGraphics = null;
    tracker = null;
    System.gc();
  }  
  
  public final void destroy() {
      System.gc();
  }

  /**
   * Blocks until the tracker reports the image finished; the item index serves as the tracker ID
   * and is removed afterwards, so the tracker only ever waits on this one image.
   */
  final void loadImage(int index) {    
      showStatus("Loading image '" + items[index][0] + "'...");
      Image image = getImage(getDocumentBase(), items[index][0]);
      tracker.addImage(image, index);
      try {
          tracker.waitForAll();
      }
      catch (InterruptedException ie) {
      }
      tracker.removeImage(image, index);
      Slide slide = new Slide();
      slide.index = index;
      slide.image = image;
      // An image that failed to load reports -1; it takes no room, so the strip still fills.
      slide.width = Math.max(0, image.getWidth(this));
      slide.height = Math.max(0, image.getHeight(this));

      // Direction 1 places the slide one pixel right of the previous slide and centres it
      // vertically; for example, previous x 90 and width 50 give x 141, and canvas height 100 with
      // image height 60 gives y 20. Any direction outside 1 to 4 leaves the slide at 0,0.
      switch (direction) {
          case 1:
              if (slides.size() > 0) {
                  slide.x = ((Slide)slides.elementAt(slides.size()-1)).x + ((Slide)slides.elementAt(slides.size()-1)).width+1; 
                  slide.y = (canvasHeight - slide.height) / 2;
              }
              else {
                  slide.x = 0;
                  slide.y = (canvasHeight - slide.height) / 2;
              }
              break;
              
          // Direction 2 grows leftwards: previous x 10 and a new width of 50 give x -41; the first
          // slide sits flush with the right edge.
          case 2:
              if (slides.size() > 0) {
                  slide.x = ((Slide)slides.elementAt(slides.size()-1)).x - slide.width-1; 
                  slide.y = (canvasHeight - slide.height) / 2;
              }
              else {
                  slide.x = canvasWidth - slide.width;
                  slide.y = (canvasHeight - slide.height) / 2;
              }
              break;         

          // Directions 3 and 4 stack slides vertically in the same way, centred horizontally.
          case 3:
              if (slides.size() > 0) {
                  slide.y = ((Slide)slides.elementAt(slides.size()-1)).y + ((Slide)slides.elementAt(slides.size()-1)).height+1; 
                  slide.x = (canvasWidth - slide.width) / 2;
              }
              else {
                  slide.y = 0;
                  slide.x = (canvasWidth - slide.width) / 2;
              }
              break;

          case 4:
            if (slides.size() > 0) {
                slide.y = ((Slide)slides.elementAt(slides.size()-1)).y - slide.height-1; 
                slide.x = (canvasWidth - slide.width) / 2;
            }
            else {
                slide.y = canvasHeight - slide.height;
                slide.x = (canvasWidth - slide.width) / 2;
            }
            break;             
      }
      slides.addElement(slide);
      
      // With total 3, loading item 2 sets the next item to 0.
      nextIndex = (index+1) % total;
      if (!registered) {
          showStatus("SlideOnDemandFilm (C) vendor.example 2006");        
      }
      else {
          showStatus("");
      }
  }
  
  /**
   * Reads each key character as a base-36 digit, with 0 to 9 as 0 to 9 and A to Z as 10 to 35. It
   * outputs the text digit minus the key digit, modulo 36, as a base-36 character; text C with key
   * A gives "2". The key position advances only after a match, and a key character outside that
   * range reuses the previous key value.
   */
  private String scrambleWithKey(String text, String key) {
      int keyPos = 0;
      int keyValue = 0;
      int keyPosValue = 0;
      String svalue = "";
      
      String skey = key;
      int keyLength = skey.length();
      String upperText = text.toUpperCase();
      String upperKey = skey.toUpperCase();
      
      int i = 0;
      while (i < upperText.length()) {
          char letterChar = upperKey.charAt(keyPos);
          if (letterChar >= '0' && letterChar <= '9') {
              keyValue = letterChar - '0';
          } 
          else if (letterChar >= 'A' && letterChar <= 'Z') {
              keyValue = (letterChar - 'A')+10;
          }
          char textChar = upperText.charAt(i);
          boolean found = false;
          int j = 0;
          while (!found) {
              keyPosValue = (j+keyValue) % 36;
              char finalChar;
              if (keyPosValue < 10) {
                  finalChar = (char)((keyPosValue) + '0');
              }
              else {
                  finalChar = (char)((keyPosValue-10) + 'A');
              }
              if (textChar == finalChar) {    
                  if (j < 10) {
                      svalue += ""+j;
                  }
                  else {
                      svalue += ""+(char)(j-10+'A');
                  }
                  found = true;
                  keyPos = (keyPos+1)%keyLength;
              }
              j++;    
          }
          i++;
      }    
      return svalue;
  }
  
  /**
   * Sums the base-36 values of the last num letters or digits, scanning from the end and skipping
   * other characters; "AB.1" with num 2 gives 1 + 11 = 12, and an empty string gives 0.
   */
  private int digitChecksum(String text, int num) {
      int len = text.length();
      int payload = 0;
      int count = 0;
      for (int i = len-1; i >= 0; i--) {
          if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
              count++;
              payload += (text.charAt(i) - 'A') + 10;
          }
          else if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
              count++;
              payload += text.charAt(i) - '0';
          }
          if (count >= num) break;
      }
      return payload;
  }    
  
  private void checkRegistration() {
      String proginfo = "";
      String regcode = getParameter("regcode").trim();
      // The host of the page's URL, upper-cased, is what the host-based checks sum over.
      String domain = getDocumentBase().getHost().toUpperCase();
      if (proginfo.length() > 5 && proginfo.compareTo(regcode) == 0) {
          registered = true;
      }
      else if (digitChecksum(domain, 12) == 230) {
          registered = true;
      }
      else if (regcode.length() == 20) {
         // A 20-character code is unscrambled first, then read as fixed-width decimal fields at
         // positions 0-2, 2-5, 5-7, 7-10, 10-16 and 16-20.
         String rcode = scrambleWithKey(regcode, "SlideOnDemandFilm");         
         regcode = rcode;
          
         int subid = 0;
         // A decoded field that is not all digits throws NumberFormatException out of init.
         int maxw = new Integer(rcode.substring(0,2)).intValue();
         int maxh = new Integer(rcode.substring(2,5)).intValue();
         int maxs = new Integer(rcode.substring(5,7)).intValue();
         int regid = new Integer(rcode.substring(7,10)).intValue();
         int expiry = new Integer(rcode.substring(10,16)).intValue();
         int checksum = new Integer(rcode.substring(16,20)).intValue();
          
         if (domain.length() > 0) {
              // The first field sets how many trailing host characters are summed.
              subid = digitChecksum(domain, maxw);
         }
         else {
             checksum = 4444;
         }
         
         if (138 == regid && checksum == ((subid*regid + 4444) % 10000)) {
                 registered = true;
         }
     }
     
     System.out.println("proginfo: " + domain + " " + regcode);
  }
  
  /**
   * A slide counts as visible when any part overlaps the canvas along the scroll axis, touching
   * edges included; with x -50 and width 50 it is still visible, and at x -51 it is not. Any other
   * direction returns false.
   */
  final boolean isSlideVisible(int index) {
      boolean visible = false;
      Slide slide = (Slide)slides.elementAt(index);
      
      switch (direction) {
          case 1:
          case 2:
            if ((slide.x+slide.width)>=0 && slide.x<canvasWidth) {
                visible = true;
            }
            else if (slide.x >= 0 && slide.x < canvasWidth) {
                visible = true;
            }
            break;
            
          case 3:
          case 4:
            if ((slide.y+slide.height)>= 0 && slide.y<canvasHeight) {
                visible = true;
            }
            else if (slide.y >= 0 && slide.y < canvasHeight) {
                visible = true;
            }        
            break;
      }
      return visible;
  }
  
  final void fillSlides() {
      int i = 0;
      while (i < slides.size()) {
          // Stepping back after a removal keeps the element that shifted into slot i from being
          // skipped.
          if (!isSlideVisible(i)) {
              slides.removeElementAt(i);
              i--;
          }
          i++;
      }
      
      // An empty strip restarts from item 0, so the loop below always has a last slide to read.
      if (slides.size() == 0) {
          nextIndex = 0;
          loadImage(nextIndex);
      }  
      
      boolean done = false;
      
      // Keeps appending at the leading edge until the last slide reaches the far side; for
      // example, with direction 1 and canvas width 200, a last slide at x 100 with width 90 ends
      // at 190, below 199, so another image loads.
      while (!done) {
          Slide lastSlide = (Slide)slides.elementAt(slides.size()-1);
          
          if (direction == 1 && (lastSlide.x + lastSlide.width < canvasWidth-1)) {
              loadImage(nextIndex);
          }
          else if (direction == 2 && (lastSlide.x > 0)) {
              loadImage(nextIndex);
          }      
          else if (direction == 3 && (lastSlide.y + lastSlide.height < canvasHeight-1)) {
              loadImage(nextIndex);
          }
          else if (direction == 4 && (lastSlide.y > 0)) {
              loadImage(nextIndex);
          }      
          else {            
              done = true;
          }          
      }
  }  
  
  /**
   * Shifts every slide by speed per call; paint calls this once per frame, so mouse-driven
   * repaints also advance the strip.
   */
  final void moveSlides() {        
      for (int i = 0; i < slides.size(); i++) {
          switch (direction) {
              case 1:
                  ((Slide)slides.elementAt(i)).x -= speed;
                    break;
                
              case 2:
                    ((Slide)slides.elementAt(i)).x += speed;
                    break;         
                    
              case 3:
                    ((Slide)slides.elementAt(i)).y -= speed;
                    break;
                    
              case 4:                    
                  ((Slide)slides.elementAt(i)).y += speed;
                    break;
          }
      }
  }

  public final void run() {
          // A restarted thread skips the first load, because loaded stays set.
          if (!loaded) {
              tracker = new MediaTracker(this);
            
              loadImage(nextIndex);
            
              loaded = true;
          }
        
          System.gc();
          Graphics g = getGraphics();
          int count = 0;
          // paint is called directly with the applet's own Graphics rather than through repaint,
          // and the loop ends once stop replaces or clears the thread.
          while (Thread.currentThread() == thread) {
              paint(g);    
              try {
                  Thread.sleep(delay);
                
                  // Forces a collection about every 101 frames.
                  if (count++ > 100) {
                      count = 0;
                      System.gc();
                  }
              }
              catch (InterruptedException ie) {
              }
          
              if (!registered) {
                  Date dt = new Date();
                  // During the first 20 seconds of every tenth minute, the countdown is 20 minus
                  // the seconds; at seconds 5 it is 15. From second 18 to 20, the registration
                  // page opens in this window unless the user has already clicked the notice.
                  if ((dt.getMinutes() % 10) == 0 && dt.getSeconds() <= 20) {
                      unregisteredCountdown = (20-dt.getSeconds());
                      if (unregisteredCountdown < 3) {
                        if (!nagOpened) {
                          try {
                            URL url = new URL(getDocumentBase(),"http://www.vendor.example/cgi-bin/unregistered.cgi?p=SlideOnDemandFilm");
                            getAppletContext ( ).showDocument (url);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                      }
                  }
                  else {
                      unregisteredCountdown = 0;
                  }
              }
          }
  }  
  
  /**
   * Drawing straight through paint skips the default clear, so the buffered frame replaces the old
   * one in one copy; both methods are synchronized so the run thread and the AWT thread never draw
   * into the buffer together.
   */
  public final synchronized void update(Graphics g) {
    paint(g);
  }

  public final synchronized void paint(Graphics g) {
      offscreenGraphics.setColor(bgColor);
      offscreenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
      
      if (!loaded) {
          return;
      }      
    
      // Centres four lines starting 30 pixels above the middle; the gaps after lines are 16, 13
      // and 20 pixels, and the last line is yellow. Returning early here also freezes the strip
      // for the whole notice.
      if (unregisteredCountdown>0) {
          offscreenGraphics.setColor(Color.black);
          offscreenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
          offscreenGraphics.setColor(Color.white);
          String[] values = new String[] {
              "\"SlideOnDemandFilm\"",
              "by",
              "www.vendor.example",
              "Click to register: " + unregisteredCountdown
          };
          int y = (canvasHeight/2) - 30;
          for (int i = 0; i<values.length; i++) {
              if (i == 0) {
                  offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));                
              }
              else {
                  offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
              }
              int sw = offscreenGraphics.getFontMetrics().stringWidth(values[i]);
              int x = (canvasWidth-sw)/2;
              offscreenGraphics.drawString(values[i], x, y);
              if (i == 0) {
                y += 16;                  
              }
              else if (i == 2) {                                
                  offscreenGraphics.setColor(Color.yellow);
                  y += 20;
              }
              else {
                y += 13;                  
              }
          }
          
          g.drawImage(offscreenImage, 0, 0, this);          
          
          return;
      }      
      
      // Filling before drawing ensures the strip covers the canvas in this frame.
      fillSlides();
      
      for (int i = 0; i < slides.size(); i++) {
          offscreenGraphics.drawImage(
              ((Slide)slides.elementAt(i)).image, 
              ((Slide)slides.elementAt(i)).x, 
              ((Slide)slides.elementAt(i)).y, 
              this);   
          
          // Compares a position in slides, so the outline follows whichever slide now holds the
          // position that mouseMove recorded.
          if (highlighted == i) {
              offscreenGraphics.setColor(highlightColor);
              offscreenGraphics.drawRect(
                  ((Slide)slides.elementAt(i)).x, 
                  ((Slide)slides.elementAt(i)).y,
                  ((Slide)slides.elementAt(i)).width, 
                  ((Slide)slides.elementAt(i)).height); 
      
          }
      }
      
      // Moving after drawing means the new positions show in the next frame.
      moveSlides();
      
      if (borderWidth != 0) {
          offscreenGraphics.setColor(borderColor);
          // Each pass insets by one pixel; width 2 on a 200 by 100 canvas draws (0,0,199,99) and
          // then (1,1,197,97).
          for (int i = 0; i<borderWidth; i++) {
              offscreenGraphics.draw3DRect(i, i, (canvasWidth - 1 - i*2), (canvasHeight - 1 - i*2), borderOutward);
          }
      }

      // The text sits bottom-right inside the border; drawing it four times offset by one pixel in
      // blue, then once in cyan, gives an outlined look.
      if (!registered && hovering) {
        offscreenGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
        String sl = "SlideOnDemandFilm (C) vendor.example 2006";
        int sw = offscreenGraphics.getFontMetrics().stringWidth(sl);
        int x = canvasWidth - sw - 3 - borderWidth;
        int y = canvasHeight - 3 - borderWidth;
        offscreenGraphics.setColor(Color.blue);
        offscreenGraphics.drawString(sl, x, y-1);
        offscreenGraphics.drawString(sl, x, y+1);
        offscreenGraphics.drawString(sl, x-1, y);
        offscreenGraphics.drawString(sl, x+1, y);
        offscreenGraphics.setColor(Color.cyan);
        offscreenGraphics.drawString(sl, x, y);
      }      
      g.drawImage(offscreenImage, 0, 0, this);
      
  }

  public final boolean mouseExit(Event event, int x, int y) {
      if (!registered) {
          showStatus("SlideOnDemandFilm (C) vendor.example 2006");     
      }
      else {
          showStatus("");
      }
    hovering = false;
    // Clearing both indices removes the outline, and repaint shows the change at once.
    highlighted = -1;
    hoveredItem = -1;
    repaint();
    return true;
  }

  /**
   * The hit test includes the right and bottom edges, and the first match in strip order wins; no
   * repaint is needed, since the next frame draws the outline.
   */
  public final boolean mouseMove(Event event, int x, int y) {
      hovering = true;
      highlighted = -1;
      hoveredItem = -1;
      for (int i = 0; i < slides.size() ; i++) {
          Slide slide = (Slide)slides.elementAt(i);
          if (x >= slide.x && x <= (slide.x + slide.width) && y >= slide.y && y <= (slide.y + slide.height)) {
              highlighted = i;              
              hoveredItem = slide.index;
              break;
          }
      }
    return true;
  }  
  
  public final boolean mouseDown(Event event, int x, int y) {
      
      // A click during the notice opens the registration page in a new window; nagOpened then
      // stops run from opening it again.
      if (unregisteredCountdown>0) {
        try {
          URL url = new URL(getDocumentBase(),"http://www.vendor.example/cgi-bin/unregistered.cgi?p=SlideOnDemandFilm");
          getAppletContext ( ).showDocument (url, "_blank");
          }
          catch (Exception e) {
              e.printStackTrace();
          }        
        nagOpened = true;
          return true;
      }
      
      if (hoveredItem >= 0) {
      
        // A link starting with NONE, in any case, makes the item unclickable; other links resolve
        // against the page URL and open in the item's target. A malformed link is printed and
        // otherwise ignored.
        if (!items[hoveredItem][1].trim().toUpperCase().startsWith("NONE")) {
                try {    
                    showStatus("Connecting " + items[hoveredItem][1]+ "...");
                    URL url = new URL(getDocumentBase(),items[hoveredItem][1]);
                    getAppletContext ( ).showDocument (url, items[hoveredItem][2]);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
      
    repaint();    
    return true;
  }  
}
