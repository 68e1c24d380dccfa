/*
 * Tests the page view that MailClient shows for the guide, About and Register pages. They cover
 * following links by keys, stopping a load, the service being down, pause and resume,
 * MailCanvas.resolve, and the HTML subset rendering. Several tests read or set client fields
 * (images, lines, state, baseUrl) directly. The tests that change Settings or baseUrl restore them
 * before they end, so the run order does not matter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** User's Guide, About and Register: pages loaded through the service into the page view. */
public class PageTest extends Harness {

  /**
   * One start for the whole class, so all tests share the app session signed in as pat.
   */
  @BeforeClass
  public static void signedIn() {
    firstStart("pat", "pw");
  }

  @Test
  public void theGuideNamesTheKeysAndLinksToAboutAndBackReturnsStepByStep() {
    menu("User's Guide");
    MailClient client = current(MailClient.class, null);
    String guide = page("User's Guide");
    // The guide must name the device key bound to GAME_A and to GAME_D beside their actions, so it
    // reflects this client's key mapping.
    assertTrue(guide, guide.contains(client.getKeyName(client.getKeyCode(Canvas.GAME_A)) + ": one screen up"));
    assertTrue(guide, guide.contains(client.getKeyName(client.getKeyCode(Canvas.GAME_D)) + ": to the bottom"));
    // Down selects the About link at the foot of the guide, and Fire follows it.
    key(client, Canvas.DOWN);
    key(client, Canvas.FIRE);
    page("HotViewer 1.0");
    command(HotViewer.backCommand);
    // Back must restore the same guide text. A second Back reaches the menu.
    assertEquals(guide, page("User's Guide"));
    command(HotViewer.backCommand);
    current(List.class, "HotViewer");
  }

  @Test
  public void aboutShowsTheImageOnlyWhileImagesAreEnabledInTheChosenFont() {
    menu("About");
    MailClient client = current(MailClient.class, null);
    // The "[image]" placeholder is in the page text while images are enabled.
    assertTrue(page("by Sampleware").contains("[image]"));
    waitFor("the image", () -> client.images.size() == 1);
    int medium = lineHeight(client);
    command(HotViewer.backCommand);
    menu("Settings");
    // This Settings change turns images off and picks a smaller font. The placeholder must
    // disappear and the first line must become lower.
    check(current(javax.microedition.lcdui.Form.class, "Settings"), 0, false, true, false);
    command(HotViewer.okCommand);
    menu("About");
    assertFalse(page("by Sampleware").contains("[image]"));
    assertTrue(lineHeight(client) < medium);
    command(HotViewer.backCommand);
    menu("Settings");
    // Restores the first group of Settings for the other tests.
    check(current(javax.microedition.lcdui.Form.class, "Settings"), 0, true, false, false);
    command(HotViewer.okCommand);
  }

  /**
   * lines holds one Object[] per line, with the height as an Integer at index 1. The cast fails if
   * that shape changes.
   */
  static int lineHeight(MailClient client) {
    return (Integer)((Object[])client.lines.elementAt(0))[1];
  }

  @Test
  public void registerShowsTheRefusalAndStaysInTheMenu() {
    menu("Register");
    page("Registration refused");
    command(HotViewer.backCommand);
    assertTrue(entries(current(List.class, "HotViewer")).contains("Register"));
  }

  @Test
  public void theKeysScrollAndMoveBetweenTheLinksInView() {
    menu("About");
    MailClient client = current(MailClient.class, null);
    page("by Sampleware");
    // A link, 60 lines, then a second link, long enough to need several screens.
    StringBuilder html = new StringBuilder("<a href=\"first/\">first</a>");
    for (int i = 0; i < 60; i++) {
      html.append("<br>line ").append(i);
    }
    client.setPage(html + "<br><a href=\"/last/\">last</a>", "text/html");
    // Twenty screens down and twenty up, then to the bottom and back to the top, so that Down
    // selects the first link.
    for (int i = 0; i < 20; i++) {
      key(client, Canvas.GAME_B);
    }
    for (int i = 0; i < 20; i++) {
      key(client, Canvas.GAME_A);
    }
    key(client, Canvas.GAME_D);
    key(client, Canvas.GAME_C);
    key(client, Canvas.DOWN);
    key(client, Canvas.FIRE);
    // "first/" resolves against the About URL sampleware.example/hv-1.0/, which gives a page the
    // service does not know.
    page("Not found: sampleware.example/hv-1.0/first/");
    client.setPage(html + "<br><a href=\"/last/\">last</a>", "text/html");
    // From the bottom, Up selects the last link. "/last/" is host-relative and gives
    // sampleware.example/last/.
    key(client, Canvas.GAME_D);
    key(client, Canvas.UP);
    key(client, Canvas.FIRE);
    page("Not found: sampleware.example/last/");
  }

  @Test
  public void stopStopsTheLoadingPage() throws Exception {
    // A socket on a free port that never answers keeps the load pending, so the Stop command
    // appears.
    try (ServerSocket silent = new ServerSocket(0)) {
      menu("About");
      MailClient client = current(MailClient.class, null);
      page("by Sampleware");
      String baseUrl = client.baseUrl;
      // Requests go to the silent port until baseUrl is put back, which happens before leaving so
      // later tests reach the service again.
      client.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/Web/";
      client.loadUrl("sampleware.example/hv-1.0/", false);
      waitFor("Stop", () -> find(client, "Stop") != null);
      command(HotViewer.stopCommand);
      // Stop must reset state to 0 and remove the Stop command.
      assertEquals(0, client.state);
      assertEquals(null, find(client, "Stop"));
      client.baseUrl = baseUrl;
      command(HotViewer.backCommand);
    }
  }

  @Test
  public void withTheServiceDownThePageShowsTheErrorAndBackReturns() throws Exception {
    // The finally block starts the service again even if an assertion fails, because the other
    // tests need it.
    stopStub();
    try {
      menu("About");
      page("Connection refused");
      command(HotViewer.backCommand);
      current(List.class, "HotViewer");
    } finally {
      startStub();
    }
  }

  @Test
  public void pauseShutsTheClientDownAndPagesLoadAfterResuming() throws Exception {
    menu("About");
    MailClient client = current(MailClient.class, null);
    page("by Sampleware");
    // Pausing through the MicroEmulator bridge must put the client in state 3. After startApp,
    // About must load again.
    MIDletBridge.getMIDletAccess(app).pauseApp();
    assertEquals(3, client.state);
    MIDletBridge.getMIDletAccess(app).startApp();
    command(HotViewer.backCommand);
    menu("About");
    page("by Sampleware");
    command(HotViewer.backCommand);
  }

  @Test
  public void linksResolveAgainstThePageUrl() {
    // The base is guide/ with the query dropped. "../" gives hv-1.0/, "./x/y.png" stays under
    // guide/, and "/top" goes to the host root. "../../up" from a/ stops at the host. Absolute and
    // sampleware: URLs pass through unchanged.
    String guide = "sampleware.example/hv-1.0/guide/?A=1";
    assertEquals("sampleware.example/hv-1.0/", MailCanvas.resolve(guide, "../"));
    assertEquals("sampleware.example/hv-1.0/guide/x/y.png", MailCanvas.resolve(guide, "./x/y.png"));
    assertEquals("sampleware.example/top", MailCanvas.resolve(guide, "/top"));
    assertEquals("sampleware.example/up", MailCanvas.resolve("sampleware.example/a/", "../../up"));
    assertEquals("http://other.example/", MailCanvas.resolve(guide, "http://other.example/"));
    assertEquals("sampleware:register", MailCanvas.resolve(guide, "sampleware:register"));
  }

  @Test
  public void theHtmlSubsetBreaksLinesAndDecodesEntitiesAndPlainTextStaysAsItIs() {
    menu("About");
    MailClient client = current(MailClient.class, null);
    page("by Sampleware");
    // Named and numeric entities decode (&#65; gives A, &nbsp; gives U+00A0) while &bogus; stays
    // literal. Runs of spaces collapse to one. Paragraph and break tags end lines. Unknown tags
    // such as script are dropped but their text is kept.
    client.setPage("<p>a&amp;b &lt;c&gt;  &quot;d&quot;&#65;&nbsp;e</p><p>x<br/><br>y <i>z</i> &bogus;<script>q</script></p>", "text/html");
    assertEquals("a&b <c> \"d\"A\u00a0e \nx \n\ny z &bogus; q \n\n", pageText(client));
    // Plain text keeps markup and entities as written, along with the blank line, even with a
    // charset parameter in the type.
    client.setPage("<b>as &amp; is</b>\n\nend", "text/plain; charset=UTF-8");
    assertEquals("<b>as &amp; is</b> \n\nend \n", pageText(client));
    command(HotViewer.backCommand);
  }
}
