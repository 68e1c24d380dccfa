/*
 * Lays out a small subset of HTML, or plain text, into wrapped screen lines and draws them with a
 * focusable list of links and images. setPage stores the text and calls layout, which scans it
 * once into fresh vectors and assigns them to lines and items only at the end, so paint reads a
 * finished layout. items holds each link or image once, with the line of its first run. Keys move
 * focus among the items on screen, scroll, or pass the focused link's resolved address to loadUrl;
 * loaded pictures are found in images by their src, and a new layout picks up their real sizes.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class MailCanvas extends Canvas {

  static boolean registered;

  /**
   * Base against which link and image addresses are resolved.
   */
  String currentUrl;
  /**
   * When not null, drawn in a bar one font height tall at the bottom, which viewHeight takes from
   * the text area.
   */
  String status;
  private boolean imagesEnabled;
  /**
   * Loaded pictures keyed by the src exactly as written in the tag, not the resolved address;
   * setPage empties it.
   */
  Hashtable images = new Hashtable();

  /**
   * lines: Object[] {Vector runs, Integer height}
   * runs: Object[] {String text (null for an image), Integer x, Object[] item}
   * items, the links and images: Object[] {String href, String src, Integer line}
   */
  Vector lines = new Vector();
  Vector items = new Vector();

  private String page, pageType;
  private Font font = Font.getDefaultFont();
  private Command imageCommand;
  private Image fullImage;
  /**
   * top is the index of the first line drawn; focus indexes items, with -1 for nothing focused.
   */
  private int top, focus = -1;

  // building a layout
  private Vector newLines, newItems, runs;
  private int x;
  private boolean space;

  abstract void loadUrl(String url, boolean secure);

  void setTextFont(Font font) {
    this.font = font;
    layout();
  }

  void setImagesEnabled(boolean enabled) {
    imagesEnabled = enabled;
  }

  void setImageCommand(Command command) {
    imageCommand = command;
  }

  void showFullImage() {
    // Stays null, leaving the page on screen, unless the focused item is an image that has loaded.
    fullImage = focusedImage();
    repaint();
  }

  void setPage(String text, String type) {
    page = text;
    pageType = type;
    status = null;
    top = 0;
    focus = -1;
    images.clear();
    layout();
  }

  void setStatus(String text) {
    status = text;
    repaint();
  }

  static String resolve(String base, String href) {
    int colon = href.indexOf(':');
    int slash = href.indexOf('/');
    if (base == null || colon >= 0 && (slash < 0 || colon < slash)) {
      return href;
    }
    int i = base.indexOf('?');
    if (i >= 0) {
      base = base.substring(0, i);
    }
    i = base.indexOf("://");
    // hostEnd is the first slash after the host; a base with no path gets a trailing slash so the
    // directory cut below keeps the host.
    int hostEnd = base.indexOf('/', (i < 0) ? 0 : i + 3);
    if (hostEnd < 0) {
      hostEnd = base.length();
      base += '/';
    }
    // An href starting with '/' replaces everything after the host.
    if (slash == 0) {
      return base.substring(0, hostEnd) + href;
    }
    String path = base.substring(0, base.lastIndexOf('/') + 1) + href;
    // Searches start at hostEnd so the "//" after the scheme is never touched; each "/./" loses
    // its "/.".
    while ((i = path.indexOf("/./", hostEnd)) >= 0) {
      path = path.substring(0, i) + path.substring(i + 2);
    }
    while ((i = path.indexOf("/../", hostEnd)) >= 0) {
      // j is the slash before the previous segment; right after the host there is none, so only
      // "/.." is dropped and the path stays at the host.
      int j = (i == hostEnd) ? i : path.lastIndexOf('/', i - 1);
      path = path.substring(0, j) + path.substring(i + 3);
    }
    return path;
  }

  /**
   * synchronized because the builder fields newLines, newItems, runs, x and space are shared
   * state, and layout is reached from the loading thread through setPage and loadImages as well as
   * from font and size changes.
   */
  synchronized void layout() {
    newLines = new Vector();
    newItems = new Vector();
    newLine();
    // A text/plain type turns off tags and entities and makes each newline a line break.
    boolean plain = pageType != null && pageType.startsWith("text/plain");
    String text = (page == null) ? "" : page;
    Object[] link = null;
    StringBuffer word = new StringBuffer();
    for (int i = 0; i <= text.length(); i++) {
      // One pass past the end feeds a space, which flushes the last word.
      char c = (i < text.length()) ? text.charAt(i) : ' ';
      int end = (c == '<' || c == '&') ? text.indexOf((c == '<') ? '>' : ';', i) : -1;
      if (c == '<' && !plain) {
        addWord(word, link);
        // An unclosed tag swallows the rest of the text.
        end = (end < 0) ? text.length() : end;
        String tag = text.substring(i + 1, end).trim();
        // The tag name is the lower-cased text up to the first whitespace, with a trailing slash
        // dropped, so "<BR/>" and "<br>" both break the line.
        String name = (tag + " ").toLowerCase().replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
        name = name.substring(0, name.indexOf(' '));
        if (name.length() > 1 && name.endsWith("/")) {
          name = name.substring(0, name.length() - 1);
        }
        // Paragraph tags break only a line that already has runs, so several in a row leave no
        // blank lines.
        if (name.equals("br") || (name.equals("p") || name.equals("/p")) && !runs.isEmpty()) {
          newLine();
        } else if (name.equals("a")) {
          // This one array is shared by every run of the anchor's text; addRun fills its line slot
          // and adds it to newItems only on the first run.
          link = new Object[]{attribute(tag, "href"), null, null};
        } else if (name.equals("/a")) {
          link = null;
        } else if (name.equals("img") && imagesEnabled && attribute(tag, "src") != null) {
          // An image run carries its own item, with the enclosing link's href if any, so FIRE on
          // it follows that link.
          addRun(null, new Object[]{(link == null) ? null : link[0], attribute(tag, "src"), null});
        }
        // The loop's increment then steps past the '>'.
        i = end;
      } else if (c == '\n' && plain) {
        addWord(word, link);
        newLine();
      } else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        addWord(word, link);
        space = true;
      } else if (c == '&' && !plain && end > i + 1 && end < i + 8 && entity(text.substring(i + 1, end)) != 0) {
        word.append(entity(text.substring(i + 1, end)));
        i = end;
      } else {
        word.append(c);
      }
    }
    // Each field is replaced in one assignment; top and focus are kept only while still in range.
    lines = newLines;
    items = newItems;
    if (top >= lines.size()) {
      top = 0;
    }
    if (focus >= items.size()) {
      focus = -1;
    }
    updateImageCommand();
    repaint();
  }

  /**
   * Maps a few named entities, and decimal references such as "#65" to 'A'; anything else,
   * including "#0" and hex forms, gives 0, which the caller reads as not an entity.
   */
  private static char entity(String name) {
    if (name.equals("amp")) return '&';
    if (name.equals("lt")) return '<';
    if (name.equals("gt")) return '>';
    if (name.equals("quot")) return '"';
    if (name.equals("nbsp")) return '\u00a0';
    try {
      return name.charAt(0) == '#' ? (char)Integer.parseInt(name.substring(1)) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Finds the name directly followed by '=' ignoring case, but takes the value from the original
   * tag so its case is kept; a quoted value runs to the matching quote or the end, an unquoted one
   * to a space or '>'.
   */
  private static String attribute(String tag, String name) {
    String lower = tag.toLowerCase();
    int i = lower.indexOf(name + "=");
    if (i < 0) {
      return null;
    }
    i += name.length() + 1;
    char quote = (i < tag.length()) ? tag.charAt(i) : ' ';
    if (quote == '"' || quote == '\'') {
      int end = tag.indexOf(quote, i + 1);
      return tag.substring(i + 1, (end < 0) ? tag.length() : end);
    }
    int end = i;
    while (end < tag.length() && tag.charAt(end) != ' ' && tag.charAt(end) != '>') {
      end++;
    }
    return tag.substring(i, end);
  }

  private void newLine() {
    runs = new Vector();
    // Each line starts at the font height; addRun raises it for taller images.
    newLines.addElement(new Object[]{runs, new Integer(font.getHeight())});
    x = 0;
    space = false;
  }

  private void addWord(StringBuffer word, Object[] link) {
    String text = word.toString();
    word.setLength(0);
    while (text.length() > 0) {
      int length = text.length();
      // Shortens the piece one character at a time until it fits the width, keeping at least one:
      // at 20 pixels a character on a 100 pixel screen, "abcdefgh" becomes "abcde" then "fgh". An
      // empty word adds nothing.
      while (length > 1 && font.stringWidth(text.substring(0, length)) > getWidth()) {
        length--;
      }
      addRun(text.substring(0, length), link);
      text = text.substring(length);
    }
  }

  private void addRun(String text, Object[] item) {
    // A null text marks an image; until its picture is in images it takes a 12 by 12 placeholder.
    Image image = (text == null) ? (Image)images.get(item[1]) : null;
    int width = (text != null) ? font.stringWidth(text) : (image == null) ? 12 : image.getWidth();
    int height = (text != null) ? font.getHeight() : (image == null) ? 12 : image.getHeight();
    // Whitespace seen since the last run becomes one space width, but not at the start of a line.
    int gap = (space && x > 0) ? font.charWidth(' ') : 0;
    // Wraps only when the line already has something, so an over-wide run still goes on an empty
    // line. On a 120 pixel screen at x 100 with a 4 pixel gap, a 30 pixel run needs 134 and moves
    // down.
    if (x > 0 && x + gap + width > getWidth()) {
      newLine();
      gap = 0;
    }
    Object[] line = (Object[])newLines.lastElement();
    // The line is as tall as its tallest run; paint aligns runs to its bottom.
    if (height > ((Integer)line[1]).intValue()) {
      line[1] = new Integer(height);
    }
    // The line slot stays null until the item's first run, so an item is added once and records
    // where it starts.
    if (item != null && item[2] == null) {
      item[2] = new Integer(newLines.size() - 1);
      newItems.addElement(item);
    }
    runs.addElement(new Object[]{text, new Integer(x + gap), item});
    x += gap + width;
    space = false;
  }

  private int viewHeight() {
    return getHeight() - ((status == null) ? 0 : font.getHeight());
  }

  // the number of lines from the given one that fit on the screen, at least one
  private int linesInView(int first, int step) {
    int count = 0;
    // Adds line heights in the step direction; the line that overflows is not counted unless it is
    // the first. With a 100 pixel view and lines of 40, 40 and 40, the sums are 40, 80 and 120,
    // giving 2.
    for (int y = 0, i = first; i >= 0 && i < lines.size(); i += step, count++) {
      y += ((Integer)((Object[])lines.elementAt(i))[1]).intValue();
      if (y > viewHeight() && count > 0) {
        break;
      }
    }
    return Math.max(count, 1);
  }

  private void scroll(int step) {
    // The largest top is the line count minus the lines that fit counting back from the last, so
    // the final screen is full; the result is then held at zero or above.
    top = Math.max(0, Math.min(top + step, lines.size() - linesInView(lines.size() - 1, -1)));
    if (focus >= 0 && !inView(focus)) {
      focus = -1;
    }
  }

  private boolean inView(int index) {
    int line = ((Integer)((Object[])items.elementAt(index))[2]).intValue();
    // An item is on screen by the line of its first run.
    return line >= top && line < top + linesInView(top, 1);
  }

  private void moveFocus(int step) {
    // With nothing focused, moving down starts at the first item and moving up at the last. Focus
    // goes to the next item on screen; if there is none, the page scrolls one line instead.
    int i = (focus < 0 && step < 0) ? items.size() - 1 : focus + step;
    for (; i >= 0 && i < items.size(); i += step) {
      if (inView(i)) {
        focus = i;
        return;
      }
    }
    scroll(step);
  }

  private Image focusedImage() {
    if (focus < 0) {
      return null;
    }
    Object[] item = (Object[])items.elementAt(focus);
    return (item[1] == null) ? null : (Image)images.get(item[1]);
  }

  /**
   * Shows the image command only while the focused item is a loaded image; does nothing until
   * setImageCommand is called.
   */
  private void updateImageCommand() {
    if (imageCommand != null) {
      if (focusedImage() != null) {
        addCommand(imageCommand);
      } else {
        removeCommand(imageCommand);
      }
    }
  }

  protected void keyPressed(int keyCode) {
    // Any key while a full image is shown only closes it.
    if (fullImage != null) {
      fullImage = null;
    } else {
      switch (getGameAction(keyCode)) {
      case DOWN:
        moveFocus(1);
        break;
      case UP:
        moveFocus(-1);
        break;
      case FIRE:
        if (focus >= 0 && ((Object[])items.elementAt(focus))[0] != null) {
          // Links are resolved against currentUrl and always loaded with secure false.
          loadUrl(resolve(currentUrl, (String)((Object[])items.elementAt(focus))[0]), false);
        }
        break;
      case GAME_A:
        // GAME_A and GAME_B move by a screenful, GAME_C and GAME_D by the whole page, which scroll
        // holds at the top or the last screen.
        scroll(-linesInView(top, 1));
        break;
      case GAME_B:
        scroll(linesInView(top, 1));
        break;
      case GAME_C:
        scroll(-lines.size());
        break;
      case GAME_D:
        scroll(lines.size());
        break;
      }
      updateImageCommand();
    }
    repaint();
  }

  protected void sizeChanged(int width, int height) {
    layout();
  }

  protected void paint(Graphics g) {
    int width = getWidth();
    int height = viewHeight();
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, getHeight());
    if (fullImage != null) {
      g.drawImage(fullImage, width / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    // Read once, as layout on the loading thread may replace the field during drawing.
    Vector lines = this.lines;
    Object[] focused = (focus >= 0 && focus < items.size()) ? (Object[])items.elementAt(focus) : null;
    g.setFont(font);
    for (int i = top, y = 0; i < lines.size() && y < height; i++) {
      Object[] line = (Object[])lines.elementAt(i);
      int lineHeight = ((Integer)line[1]).intValue();
      Vector runs = (Vector)line[0];
      for (int j = 0; j < runs.size(); j++) {
        Object[] run = (Object[])runs.elementAt(j);
        int runX = ((Integer)run[1]).intValue();
        Object[] item = (Object[])run[2];
        String text = (String)run[0];
        if (text == null) {
          Image image = (Image)images.get(item[1]);
          // Images sit on the bottom of the line; an unloaded one gets a grey 12 pixel outline,
          // and a focused image a blue one.
          int size = (image == null) ? 12 : image.getHeight();
          if (image != null) {
            g.drawImage(image, runX, y + lineHeight - size, Graphics.TOP | Graphics.LEFT);
          }
          g.setColor((item == focused) ? 0x0000ff : 0x999999);
          if (image == null || item == focused) {
            g.drawRect(runX, y + lineHeight - size, (image == null) ? 11 : image.getWidth() - 1, size - 1);
          }
          continue;
        }
        int textWidth = font.stringWidth(text);
        int textY = y + lineHeight - font.getHeight();
        // Focus is matched by the same item array, so every run of a focused link is drawn
        // inverted; other link text is blue and underlined.
        if (item != null && item == focused) {
          g.setColor(0x0000ff);
          g.fillRect(runX, textY, textWidth, font.getHeight());
          g.setColor(0xffffff);
        } else {
          g.setColor((item == null) ? 0x000000 : 0x0000ff);
        }
        g.drawString(text, runX, textY, Graphics.TOP | Graphics.LEFT);
        if (item != null) {
          g.drawLine(runX, textY + font.getHeight() - 1, runX + textWidth, textY + font.getHeight() - 1);
        }
      }
      y += lineHeight;
    }
    if (status != null) {
      g.setColor(0xdddddd);
      g.fillRect(0, height, width, getHeight() - height);
      g.setColor(0x000000);
      g.drawString(status, 0, height, Graphics.TOP | Graphics.LEFT);
    }
  }
}
