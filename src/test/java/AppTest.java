/*
 * Drives the app through its first start and its Account, Contacts and Settings screens, checking
 * after each restart that what was saved came back. The tests run in name order, so the
 * first-start test runs first and leaves the account that later tests read back; each test ends on
 * the main menu through Harness.afterEach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, Account, Contacts and Settings, each kept across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest extends Harness {

  @Test
  public void startShowsWelcomeThenTheShortAccountFormThenTheMenu() {
    // The welcome form's last item is its text; OK then opens the account form, which on a first
    // start has just two fields.
    assertEquals("\nHotViewer 1.0\nby Sampleware", text(current(Form.class, null)));
    command(HotViewer.okCommand);
    assertEquals(2, fill("Hotmail", "Alice@Hotmail.com", "secret").size());
    command(HotViewer.okCommand);
    assertEquals(Arrays.asList("Receive", "Compose", "Account", "Contacts", "Settings", "Register", "User's Guide", "About"),
      entries(current(List.class, "HotViewer")));
    // With an account saved, OK on the welcome screen after a restart goes straight to the menu.
    restart();
    command(HotViewer.okCommand, current(Form.class, null));
    current(List.class, "HotViewer");
  }

  @Test
  public void theAccountIsKeptAndCancelKeepsTheOldValues() {
    menu("Account");
    // null keeps the user and password from the first test; only the last two fields are set.
    Form account = fill("Hotmail", null, null, "Alice A", "-- Alice");
    check(account, 4, false, true);
    command(HotViewer.okCommand);
    menu("Account");
    // These changes are cancelled, so the values read back after the restart are the ones saved
    // with OK.
    fill("Hotmail", "mallory", "other", "Mallory", "");
    command(HotViewer.cancelCommand);
    restart();
    command(HotViewer.okCommand, current(Form.class, null));
    menu("Account");
    account = current(Form.class, "Hotmail");
    String values = "";
    for (int i = 0; i < 4; i++) {
      values += ((TextField)account.get(i)).getString() + "|";
    }
    assertEquals("Alice|secret|Alice A|-- Alice|", values);
    assertEquals(1, ((ChoiceGroup)account.get(4)).getSelectedIndex());
    command(HotViewer.cancelCommand);
  }

  @Test
  public void theContactsAreSortedCheckedEditedDeletedAfterAskingAndKept() {
    menu("Contacts");
    // With no contacts yet, the Contacts entry opens the New form directly.
    fill("New", "Zed", "zed@example.com");
    command(HotViewer.okCommand);
    List contacts = current(List.class, "Contacts");
    command(HotViewer.newCommand, contacts);
    Form form = fill("New", "Amy", "amy-at-example");
    command(HotViewer.okCommand);
    // The form stays open under the alert and is shown again after it.
    assertEquals("A valid email address must be entered", dismiss("Error", form));
    // An empty name is allowed; the list then shows the address.
    fill("New", "", "bea@example.com");
    command(HotViewer.okCommand, current(Form.class, "New"));
    command(HotViewer.newCommand, contacts);
    fill("New", "Cy", "cy@example.com");
    command(HotViewer.okCommand);
    assertEquals(Arrays.asList("bea@example.com", "Cy", "Zed"), entries(current(List.class, "Contacts")));
    contacts.setSelectedIndex(1, true);
    command(HotViewer.editCommand, contacts);
    fill("Edit", "Abe", null);
    command(HotViewer.okCommand);
    contacts.setSelectedIndex(2, true);
    // Once Cy has become Abe, index 2 is Zed; deleting asks first.
    command(HotViewer.deleteCommand, contacts);
    assertEquals("Delete contact \"Zed\"?", text(current(Form.class, "Delete")));
    command(HotViewer.okCommand);
    assertEquals(Arrays.asList("Abe", "bea@example.com"), entries(current(List.class, "Contacts")));
    restart();
    command(HotViewer.okCommand, current(Form.class, null));
    menu("Contacts");
    assertEquals(Arrays.asList("Abe", "bea@example.com"), entries(current(List.class, "Contacts")));
    command(HotViewer.backCommand);
  }

  @Test
  public void theSettingsAreKeptCancelKeepsThemAndThePortChangesTheServiceUrl() {
    menu("Settings");
    Form settings = fill("Settings", null, null, "0");
    check(settings, 0, false, true, true);
    check(settings, 1, true, false);
    command(HotViewer.advancedCommand);
    check(current(Form.class, "Advanced"), 0, false, true);
    command(HotViewer.okCommand);
    command(HotViewer.okCommand, current(Form.class, "Settings"));
    menu("Settings");
    // "0" was saved and this "25" is cancelled; after the restart the field reads "10".
    check(fill("Settings", null, null, "25"), 0, true, false, false);
    command(HotViewer.cancelCommand);
    restart();
    command(HotViewer.okCommand, current(Form.class, null));
    // restart reset this array to its initial values, so a match shows the saved settings were
    // read back.
    assertTrue(Arrays.equals(new byte[]{0, 10, 0, 1, 1, 1}, HotViewer.settings));
    menu("Settings");
    settings = current(Form.class, "Settings");
    assertEquals("10", ((TextField)settings.get(2)).getString());
    command(HotViewer.cancelCommand);
    menu("About");
    // The About entry shows the client, whose baseUrl is checked here.
    assertEquals("http://127.0.0.1:8080/Web/", current(MailClient.class, null).baseUrl);
    command(HotViewer.backCommand);
  }
}
