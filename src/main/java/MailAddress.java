/**
 * Holds a mail address with an optional display name, read from and printed as "Name <address>"; a
 * blank name becomes null, so toString gives just the address.
 */
class MailAddress {

  private String address, name;

  MailAddress(String address, String name) {
    this.address = address;
    this.name = (name == null || name.trim().length() == 0) ? null : name;
  }

  // reads "Name <address>" or a bare address
  static MailAddress parse(String value) {
    value = value.trim();
    int start = value.indexOf('<');
    if (start < 0) {
      return new MailAddress(value, null);
    }
    int end = value.indexOf('>', start);
    return new MailAddress(value.substring(start + 1, (end < 0) ? value.length() : end).trim(), value.substring(0, start).trim());
  }

  String getAddress() {
    return address;
  }

  String getName() {
    return name;
  }

  public String toString() {
    return (name == null) ? address : name + " <" + address + ">";
  }
}
