/*
 * Runs the app headless in MicroEmulator against a separately started local server, and gives
 * tests small steps: giving commands, filling forms, picking menu entries, reading lists, pages
 * and alerts, restarting, and posting straight to the server. Steps that change screens wait
 * through settle or waitFor, which polls until the expected screen shows or fails after twenty
 * seconds naming the current screen. The server process and app instance are shared by all tests
 * in a class, and afterEach puts the main menu back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the service stand-in as its own process and HotViewer headless in MicroEmulator, and works its screens. */
public abstract class Harness {

  /**
   * The server process, started once per test class and destroyed after it.
   */
  static Process stub;
  static HotViewer app;

  @BeforeClass
  public static void start() throws Exception {
    startStub();
    // The MIDlet is loaded through the system class loader, so the app class the tests reference
    // is the running one and its static fields are shared.
    Headless.main(new String[]{"--appclassloader", "system", "HotViewer", "--propertiesjad", new File("HotViewer.jad").getAbsolutePath()});
    waitForApp();
  }

  @AfterClass
  public static void stopStub() throws Exception {
    stub.destroy();
    stub.waitFor();
  }

  static void startStub() throws Exception {
    // The java launcher runs the server straight from its source file, with output on this
    // process's console.
    stub = new ProcessBuilder("java", "stubs/HotViewerServer.java").inheritIO().start();
    // Ready once a socket to port 8080 on the local host connects.
    waitFor("the stub", () -> {
      try (Socket socket = new Socket("127.0.0.1", 8080)) {
        return true;
      } catch (Exception e) {
        return false;
      }
    });
  }

  @After
  public void afterEach() {
    backToTheMenu();
  }

  static void backToTheMenu() {
    // Skipped when the app is not the running MIDlet or already shows the menu.
    if (MIDletBridge.getCurrentMIDlet() == app && current() != HotViewer.mainMenu) {
      Display.getDisplay(app).setCurrent(HotViewer.mainMenu);
      settle();
    }
  }

  static void waitForApp() {
    waitFor("HotViewer", () -> MIDletBridge.getCurrentMIDlet() instanceof HotViewer && current() != null);
    app = (HotViewer)MIDletBridge.getCurrentMIDlet();
  }

  /** Ends the app as Exit does and starts it again, as a new VM would: its static fields as first loaded. */
  static void restart() {
    // Exit is given on the main menu and the MIDlet awaited gone before its static fields are
    // reset and a new instance started.
    app.commandAction(HotViewer.exitCommand, HotViewer.mainMenu);
    waitFor("the app to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof HotViewer));
    HotViewer.mainMenu = null;
    HotViewer.settings = new byte[]{1, 10, 1, 0, 0, 2};
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitForApp();
  }

  static void waitFor(String what, Supplier<Boolean> condition) {
    // Polls every 20 ms for up to 20 seconds; the timeout error names what was awaited and the
    // current screen's title and, for a form, its text.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.get()) {
      if (System.currentTimeMillis() > end) {
        Displayable screen = (MIDletBridge.getCurrentMIDlet() instanceof HotViewer) ? current() : null;
        throw new AssertionError("waiting for " + what + " on " + ((screen == null) ? null : screen.getTitle() + " "
          + ((screen instanceof Form) ? text((Form)screen) : screen)));
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static Displayable current() {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  static <T extends Displayable> T current(Class<T> type, String title) {
    // Waits until the current screen has this type and, unless title is null, this title.
    waitFor(title, () -> type.isInstance(current()) && (title == null || title.equals(current().getTitle())));
    return type.cast(current());
  }

  /** Gives the command as its key does, and waits for the screens that it set to show. */
  static void command(Command command, Displayable screen) {
    app.commandAction(command, screen);
    settle();
  }

  static void settle() {
    // callSerially runs after display events already queued, so once the latch opens the screens
    // set by the command are current.
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(app).callSerially(done::countDown);
    try {
      assertTrue(done.await(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static void command(Command command) {
    command(command, current());
  }

  static void menu(String entry) {
    List menu = current(List.class, "HotViewer");
    menu.setSelectedIndex(entries(menu).indexOf(entry), true);
    command(HotViewer.selectCommand, menu);
  }

  /** The command with this label that the screen carries, or null. */
  static Command find(Displayable screen, String label) {
    try {
      // Reads the screen's commands by reflection with access forced.
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object command : (Vector)commands.invoke(screen)) {
        if (((Command)command).getLabel().equals(label)) {
          return (Command)command;
        }
      }
      return null;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static void key(MailClient client, int gameAction) {
    // Turns the game action into this device's key code, as a real key press would arrive.
    client.keyPressed(client.getKeyCode(gameAction));
  }

  static Vector<String> entries(List list) {
    Vector<String> entries = new Vector<String>();
    for (int i = 0; i < list.size(); i++) {
      entries.add(list.getString(i));
    }
    return entries;
  }

  static Form fill(String title, String... texts) {
    Form form = current(Form.class, title);
    // Text i goes into form item i; a null keeps what that field holds.
    for (int i = 0; i < texts.length; i++) {
      if (texts[i] != null) {
        ((TextField)form.get(i)).setString(texts[i]);
      }
    }
    return form;
  }

  static void check(Form form, int item, boolean... flags) {
    ((ChoiceGroup)form.get(item)).setSelectedFlags(flags);
  }

  static String text(Form form) {
    // These forms keep their text in their last item.
    return ((StringItem)form.get(form.size() - 1)).getText();
  }

  /** Says OK to the alert with this title and returns its text. */
  static String alert(String title) {
    // Such alerts are forms with an OK command, unlike the Alert that dismiss reads.
    Form alert = current(Form.class, title);
    String text = text(alert);
    command(HotViewer.okCommand, alert);
    return text;
  }

  /** Passes the welcome screen and the short account form of the first start. */
  static void firstStart(String user, String password) {
    command(HotViewer.okCommand, current(Form.class, null));
    fill("Hotmail", user, password);
    command(HotViewer.okCommand);
  }

  /** Reads the alert shown over a screen and returns to that screen, as the alert's Done does. */
  static String dismiss(String title, Displayable behind) {
    String text = current(Alert.class, title).getString();
    Display.getDisplay(app).setCurrent(behind);
    settle();
    return text;
  }

  static void signIn(String user, String password) {
    menu("Account");
    // The last two account fields are cleared.
    fill("Hotmail", user, password, "", "");
    command(HotViewer.okCommand);
  }

  /** The page that the client shows once loaded, as its lines of text. */
  static String page(String contains) {
    MailClient client = current(MailClient.class, null);
    // Waits until no load is running and the page holds the text; whitespace is removed on both
    // sides because layout splits words into runs and lines.
    waitFor(contains, () -> client.state != 1 && pageText(client).replaceAll("\\s", "").contains(contains.replaceAll("\\s", "")));
    return pageText(client);
  }

  static String pageText(MailClient client) {
    StringBuilder text = new StringBuilder();
    for (Object line : client.lines) {
      for (Object run : (Vector)((Object[])line)[0]) {
        Object word = ((Object[])run)[0];
        // Runs are joined by spaces and lines by newlines; an image run shows as "[image]".
        text.append((word == null) ? "[image]" : word).append(' ');
      }
      text.append('\n');
    }
    return text.toString();
  }

  /** Posts a mail operation straight to the service stand-in and returns its answer. */
  static String post(String user, String password, String form) throws Exception {
    // The url parameter is the encoded scheme-prefixed user address ending in '@', the form that
    // sendMessage builds.
    HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1/Web/?url=hotmail%3A%2F%2F" + user + "%40").openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      // Password and form go as given, so callers encode the form values.
      out.write(("password=" + password + "&" + form).getBytes("UTF-8"));
    }
    return new String(connection.getInputStream().readAllBytes(), "UTF-8");
  }

  static void send(String from, String to, String subject, String type, String body) throws Exception {
    // From gets the user name followed by an encoded '@' and a domain; any answer but "OK" fails
    // the test.
    assertEquals("OK", post(from, "pw", "op=send&From=" + URLEncoder.encode(from, "UTF-8") + "%40hotmail.com&To=" + URLEncoder.encode(to, "UTF-8")
      + "&Subject=" + subject + "&type=" + type + "&body=" + URLEncoder.encode(body, "UTF-8")));
  }

  /** The folder's messages, newest first: a line each with the unread flag, From and Subject. */
  static String folder(String user, String folder) throws Exception {
    // Asks for headers From and Subject, passing start -1 and offset -99.
    return post(user, "pw", "op=list&folder=" + URLEncoder.encode(folder, "UTF-8") + "&start=-1&offset=-99&headers=From:Subject:");
  }
}
