/*
 * Holds one message's list data, body and headers, with address headers read and written as
 * comma-separated "Name <address>" lists through MailAddress.
 */
import java.util.Hashtable;
import java.util.Vector;

class MailMessage {

  public int messageNumber;
  public boolean unread;
  int type = 2;
  String folder, body;
  Hashtable headers = new Hashtable();

  int getType() {
    return type;
  }

  String getFolder() {
    return folder;
  }

  int getId() {
    return messageNumber;
  }

  boolean isNew() {
    return unread;
  }

  String getHeader(String name) {
    // Names must match as stored, such as "Subject".
    return (String)headers.get(name);
  }

  String getSubject() {
    return getHeader("Subject");
  }

  MailAddress getFrom() {
    MailAddress[] from = getAddresses("From");
    // Only the first address of the From header is returned.
    return (from == null) ? null : from[0];
  }

  MailAddress[] getTo() {
    return getAddresses("To");
  }

  MailAddress[] getCc() {
    return getAddresses("Cc");
  }

  void setSubject(String subject) {
    headers.put("Subject", subject);
  }

  void setFrom(MailAddress from) {
    setAddresses("From", new MailAddress[]{from});
  }

  void setTo(MailAddress[] to) {
    setAddresses("To", to);
  }

  void setCc(MailAddress[] cc) {
    setAddresses("Cc", cc);
  }

  void setBcc(MailAddress[] bcc) {
    setAddresses("Bcc", bcc);
  }

  void setBody(String body) {
    this.body = body;
  }

  private MailAddress[] getAddresses(String name) {
    String value = getHeader(name);
    if (value == null) {
      return null;
    }
    // Splits on every comma, so "A <a@x>, b@y" gives two addresses, each trimmed by parse; a
    // missing header gives null.
    Vector parts = MailClient.split(value, ',');
    MailAddress[] addresses = new MailAddress[parts.size()];
    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = MailAddress.parse((String)parts.elementAt(i));
    }
    return addresses;
  }

  private void setAddresses(String name, MailAddress[] addresses) {
    // A null array removes the header; otherwise the addresses are joined with ", ".
    if (addresses == null) {
      headers.remove(name);
      return;
    }
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < addresses.length; i++) {
      value.append((i == 0) ? "" : ", ").append(addresses[i].toString());
    }
    headers.put(name, value.toString());
  }
}
