/*
 * End-to-end tests of the mail screens that use the service itself. Each test first puts messages
 * into the service through send or post. It then signs in as its own user through the UI, drives
 * the lists, forms and message view with commands and keys, and asserts on labels, alerts, page
 * text and the service's folder listings. NAME_ASCENDING runs the wrong-password test first. It
 * leaves the From and Subject flags on, but every later test that reads list labels calls inbox(),
 * which sets those flags again. Only the compose test skips inbox(), and it reads no list labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Receive, Open, Details, Delete and Purge, Compose and Send, Reply, Reply All and Forward against the service stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailTest extends Harness {

  /**
   * One start for the whole class, so all tests share one app session and sign in per user
   * afterwards.
   */
  @BeforeClass
  public static void signedIn() {
    // Whoever signs in as a user first sets that user's password for the rest of the run, so every
    // later sign-in for the same user must use "pw".
    firstStart("mia", "pw");
  }

  /**
   * Reaches a user's Inbox list with a given page size and header display. It returns to the menu,
   * puts perDisplay as the third value of the Settings form and the from and subject choices
   * through check at item 1, signs in with "pw", and opens the first entry of the folder list.
   * Each test passes a user no other test sends to, so the mailbox holds only that test's
   * messages.
   */
  static List inbox(int perDisplay, boolean from, boolean subject, String user) {
    backToTheMenu();
    menu("Settings");
    check(fill("Settings", null, null, "" + perDisplay), 1, from, subject);
    command(HotViewer.okCommand);
    signIn(user, "pw");
    menu("Receive");
    List folders = current(List.class, "Hotmail");
    folders.setSelectedIndex(0, true);
    command(HotViewer.openCommand, folders);
    return current(List.class, "Inbox");
  }

  /**
   * Opens the entry at index. It waits for the Reply command, so callers act only once the message
   * view offers it.
   */
  static MailClient open(List list, int index) {
    list.setSelectedIndex(index, true);
    command(HotViewer.openCommand, list);
    MailClient client = current(MailClient.class, null);
    waitFor("Reply", () -> find(client, "Reply") != null);
    return client;
  }

  @Test
  public void receiveListsTheFoldersThenPagesNewestFirstAndBackWalksBack() throws Exception {
    // Sent in order s1, s2, s3. At two per display, the first page holds the newest two (s3 then
    // s2) and the next page the remaining s1.
    for (String subject : new String[]{"s1", "s2", "s3"}) {
      send("ned", "rob@hotmail.com", subject, "text/plain", "body");
    }
    List inbox = inbox(2, false, true, "rob");
    assertEquals(Arrays.asList("s3", "s2"), entries(inbox));
    // An unread entry carries an icon.
    assertNotNull(inbox.getImage(0));
    command(HotViewer.nextPageCommand, inbox);
    List oldest = current(List.class, "Inbox");
    assertEquals(Arrays.asList("s1"), entries(oldest));
    // Next Page past the last page only raises the alert and keeps the s1 page on screen.
    command(HotViewer.nextPageCommand, oldest);
    assertEquals("No more messages were found", alert("Messages"));
    assertEquals(Arrays.asList("s1"), entries(current(List.class, "Inbox")));
    // Back walks the pages in reverse, then to the folder list, then to the menu.
    command(HotViewer.backCommand);
    assertEquals(Arrays.asList("s3", "s2"), entries(current(List.class, "Inbox")));
    command(HotViewer.backCommand);
    assertEquals(Arrays.asList("Inbox", "Sent Messages"), entries(current(List.class, "Hotmail")));
    command(HotViewer.backCommand);
    menu("Settings");
    // With the third box of the first group set, Receive lands on the Inbox list directly, as
    // asserted below. The next Settings visit clears that box again, so later tests see the folder
    // list first.
    check(current(Form.class, "Settings"), 0, true, false, true);
    command(HotViewer.okCommand);
    menu("Receive");
    assertEquals(Arrays.asList("s3", "s2"), entries(current(List.class, "Inbox")));
    command(HotViewer.backCommand);
    menu("Settings");
    check(current(Form.class, "Settings"), 0, true, false, false);
    command(HotViewer.okCommand);
  }

  @Test
  public void openShowsTheMessageItsImageAndLinksAndMessagesReturnsToTheList() throws Exception {
    // The plain-text body holds markup that must show literally. The HTML body links to the About
    // page and embeds the logo image.
    send("ned", "oli@hotmail.com", "plain", "text/plain", "<b>as is</b>");
    send("ned", "oli@hotmail.com", "html", "text/html", "<p>Hello <a href=\"http://sampleware.example/hv-1.0/\">about</a></p>"
      + "<img src=\"http://sampleware.example/hv-1.0/logo.png\">");
    List inbox = inbox(10, false, true, "oli");
    // Index 0 is the HTML message, because it was sent last and the list is newest first.
    MailClient client = open(inbox, 0);
    assertTrue(page("Hello").contains("Subject: html"));
    // images reaching one entry means the logo was fetched.
    waitFor("the image", () -> client.images.size() == 1);
    // This key sequence views the image full size and then follows the link. The link must end on
    // the About page, and Back returns to the message.
    key(client, Canvas.DOWN);
    key(client, Canvas.DOWN);
    command(find(client, "Full Image"));
    key(client, Canvas.FIRE);
    key(client, Canvas.UP);
    key(client, Canvas.FIRE);
    page("by Sampleware");
    command(HotViewer.backCommand);
    page("Hello");
    // Messages returns to the list with the opened entry still selected. Its icon is gone because
    // the message is now read.
    command(HotViewer.messagesCommand);
    List list = current(List.class, "Inbox");
    assertEquals(0, list.getSelectedIndex());
    assertNull(list.getImage(0));
    open(list, 1);
    page("<b>as is</b>");
  }

  @Test
  public void detailsShowTheHeadersOfAMessageAndTheNameOfAFolder() throws Exception {
    // The To header holds a bare address and a named one, and the Details alert must repeat it
    // unchanged.
    send("ned", "dan@hotmail.com,Eve <eve@hotmail.com>", "hi", "text/plain", "body");
    List inbox = inbox(10, false, true, "dan");
    command(HotViewer.detailsCommand, inbox);
    String details = alert("Details");
    // The Date value changes per run, so only the text before it is compared.
    assertTrue(details, details.startsWith("From: ned@hotmail.com\nTo: dan@hotmail.com,Eve <eve@hotmail.com>\nSubject: hi\nDate: "));
    command(HotViewer.backCommand, current(List.class, "Inbox"));
    // Details on a folder entry shows just its name.
    command(HotViewer.detailsCommand, current(List.class, "Hotmail"));
    assertEquals("Name: Inbox\n", alert("Details"));
  }

  @Test
  public void deleteMarksPurgeDeletesOnTheServiceAndLeavingAsksFirst() throws Exception {
    for (String subject : new String[]{"d1", "d2", "d3"}) {
      send("ned", "pia@hotmail.com", subject, "text/plain", "body");
    }
    // The list reads d3, d2, d1, newest first.
    List inbox = inbox(10, false, true, "pia");
    command(HotViewer.backCommand, inbox);
    List folders = current(List.class, "Hotmail");
    // Delete on a folder is refused with an alert, and the folder list stays.
    command(HotViewer.deleteCommand, folders);
    assertEquals("Cannot delete a folder", dismiss("Delete", folders));
    command(HotViewer.openCommand, folders);
    inbox = current(List.class, "Inbox");
    // The unread icon is kept to compare against the deleted-mark icon and the restored one.
    Object unread = inbox.getImage(0);
    command(HotViewer.deleteCommand, inbox);
    Object marked = inbox.getImage(0);
    command(HotViewer.undeleteCommand, inbox);
    assertEquals(unread, inbox.getImage(0));
    assertTrue(marked != unread);
    command(HotViewer.deleteCommand, inbox);
    // Leaving the folder list with a marked message brings up the Purge Confirmation form. Back on
    // it declines. After reopening the Inbox the mark is gone and entry 0 shows the unread icon
    // again.
    command(HotViewer.backCommand, inbox);
    command(HotViewer.backCommand, current(List.class, "Hotmail"));
    command(HotViewer.backCommand, current(Form.class, "Purge Confirmation"));
    menu("Receive");
    command(HotViewer.openCommand, current(List.class, "Hotmail"));
    inbox = current(List.class, "Inbox");
    assertEquals(unread, inbox.getImage(0));
    // Index 1 is d2.
    inbox.setSelectedIndex(1, true);
    command(HotViewer.deleteCommand, inbox);
    command(HotViewer.purgeCommand, inbox);
    assertEquals("All marked messages were successfully purged from the Inbox folder.", alert("Purge Results"));
    // Purging message 2 of d1, d2, d3 leaves d1 as number 1 and renumbers d3 from 3 to 2. Both
    // keep unread flag 1 because neither was opened. From headers are cut out before comparing.
    assertEquals("OK\n2\tInbox\t2\t1\tSubject: d3\n2\tInbox\t1\t1\tSubject: d1\n", folder("pia", "Inbox").replaceAll("\tFrom: [^\t]*", ""));
  }

  @Test
  public void composeSendsToThePickedContactsWithTheSignature() throws Exception {
    signIn("sam", "pw");
    menu("Account");
    // The Account form's third and fourth values become the sender's display name and the
    // signature added to the body.
    fill("Hotmail", null, null, "Sam", "-- Sam");
    command(HotViewer.okCommand);
    menu("Compose");
    Form compose = fill("Compose", "hello", "Hi there");
    // Sending with no To is refused with an Error alert, and the compose form stays.
    command(HotViewer.sendCommand, compose);
    assertEquals("At least one primary recipient is required", dismiss("Error", compose));
    command(HotViewer.toCommand, compose);
    List to = current(List.class, "To");
    // New adds a contact to the picker. Tia and Outside are added, but only Tia is chosen for To.
    command(HotViewer.newCommand, to);
    fill("New", "Tia", "tia@hotmail.com");
    command(HotViewer.okCommand);
    command(HotViewer.newCommand, current(List.class, "To"));
    fill("New", "Outside", "out@example.com");
    command(HotViewer.okCommand);
    to.setSelectedIndex(entries(to).indexOf("Tia"), true);
    command(HotViewer.okCommand, current(List.class, "To"));
    command(HotViewer.bccCommand, current(Form.class, "Compose"));
    List bcc = current(List.class, "Bcc");
    // Outside goes to Bcc. Its address is outside hotmail.com, so no inbox is checked for it.
    bcc.setSelectedIndex(entries(bcc).indexOf("Outside"), true);
    command(HotViewer.okCommand, bcc);
    command(HotViewer.ccCommand, current(Form.class, "Compose"));
    List cc = current(List.class, "Cc");
    command(HotViewer.newCommand, cc);
    fill("New", "Al", "al@hotmail.com");
    command(HotViewer.okCommand);
    cc.setSelectedIndex(entries(cc).indexOf("Al"), true);
    command(HotViewer.okCommand, cc);
    command(HotViewer.sendCommand, current(Form.class, "Compose"));
    assertEquals("The message \"hello\" was sent successfully.", alert("Send"));
    current(List.class, "HotViewer");
    assertEquals("OK\n2\tInbox\t1\t1\tFrom: Sam <sam@hotmail.com>\tSubject: hello\n", folder("tia", "Inbox"));
    assertEquals("OK\n2\tSent Messages\t1\t0\tFrom: Sam <sam@hotmail.com>\tSubject: hello\n", folder("sam", "Sent Messages"));
    assertTrue(folder("al", "Inbox").contains("Subject: hello\n"));
    // The body opened from Tia's account ends with the typed text, a <br/> and the signature.
    assertTrue(post("tia", "pw", "op=open&folder=Inbox&id=1").endsWith("<br>Hi there<br/>-- Sam</body></html>"));
  }

  @Test
  public void replyReplyAllAndForwardFillTheRecipientsAndAppendTheOriginal() throws Exception {
    // Posted directly, so the message has both To una and Cc zoe.
    post("ned", "pw", "op=send&From=ned%40hotmail.com&To=una%40hotmail.com&Cc=zoe%40hotmail.com&Subject=plan&type=text/plain&body=the+plan");
    List inbox = inbox(10, false, true, "una");
    MailClient client = open(inbox, 0);
    command(find(client, "Reply"));
    // Item 0 of the Reply form is the subject field, prefixed with "Re: ".
    assertEquals("Re: plan", ((javax.microedition.lcdui.TextField)current(Form.class, "Reply").get(0)).getString());
    command(HotViewer.sendCommand);
    assertEquals("The message \"Re: plan\" was sent successfully.", alert("Send"));
    // The reply reaching ned quotes the original under an Original Message line, followed by its
    // headers.
    assertTrue(post("ned", "pw", "op=open&folder=Inbox&id=1").contains("----- Original Message -----<br>From: ned@hotmail.com<br>"));
    // Reply All from una's copy must also reach the Cc, zoe.
    command(HotViewer.replyAllCommand, open(current(List.class, "Inbox"), 0));
    command(HotViewer.sendCommand, current(Form.class, "Reply All"));
    alert("Send");
    assertTrue(folder("zoe", "Inbox").contains("Subject: Re: plan\n"));
    command(HotViewer.forwardCommand, open(current(List.class, "Inbox"), 0));
    // The Forward form has two items. Only the second gets a value, the typed text.
    Form forward = fill("Forward", null, "see below");
    assertEquals(2, forward.size());
    command(HotViewer.toCommand, forward);
    List to = current(List.class, "To");
    to.setSelectedIndex(entries(to).indexOf("zoe@hotmail.com"), true);
    command(HotViewer.okCommand, to);
    command(HotViewer.sendCommand, current(Form.class, "Forward"));
    alert("Send");
    // zoe's Inbox holds plan, Re: plan and this forward, so the forward is id 3. The typed text
    // comes before the Forwarded Message block.
    assertTrue(post("zoe", "pw", "op=open&folder=Inbox&id=3").contains("<br>see below<br><br>----- Forwarded Message -----"));
    // A message with a Cc but no To: Reply All must still deliver to kit.
    post("ned", "pw", "op=send&From=ned%40hotmail.com&Cc=kit%40hotmail.com&Subject=note&type=text/plain&body=x");
    command(HotViewer.replyAllCommand, open(inbox(10, false, true, "kit"), 0));
    command(HotViewer.sendCommand, current(Form.class, "Reply All"));
    alert("Send");
    assertTrue(folder("kit", "Inbox").contains("Subject: Re: note\n"));
    // A message with no From: Reply All must still deliver to lou.
    post("ned", "pw", "op=send&To=lou%40hotmail.com&Subject=memo&type=text/plain&body=x");
    command(HotViewer.replyAllCommand, open(inbox(10, false, true, "lou"), 0));
    command(HotViewer.sendCommand, current(Form.class, "Reply All"));
    alert("Send");
    assertTrue(folder("lou", "Inbox").contains("Subject: Re: memo\n"));
  }

  @Test
  public void aWrongPasswordShowsTheRefusalAndTheHeaderDisplayModesLabelTheMessages() throws Exception {
    send("ned", "ivy@hotmail.com", "RE: x", "text/plain", "body");
    // From alone shows the sender. With both flags the label is sender, a space, a newline, then
    // the subject.
    assertEquals(Arrays.asList("ned@hotmail.com"), entries(inbox(10, true, false, "ivy")));
    assertEquals(Arrays.asList("ned@hotmail.com \nRE: x"), entries(inbox(10, true, true, "ivy")));
    command(HotViewer.replyCommand, open(current(List.class, "Inbox"), 0));
    // A subject already starting with "RE: " is kept as it is in the Reply form, with no second
    // prefix.
    assertEquals("RE: x", ((javax.microedition.lcdui.TextField)current(Form.class, "Reply").get(0)).getString());
    command(HotViewer.backCommand);
    backToTheMenu();
    // ivy's password is already "pw", so "wrong" is refused. The refusal appears as a Messages
    // alert when Receive asks the service.
    signIn("ivy", "wrong");
    menu("Receive");
    assertEquals("Wrong password", alert("Messages"));
  }
}
