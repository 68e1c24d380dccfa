/**
 * Holds one contact entry: its record store id, display name and email address, plus the viewer
 * that created it.
 */
class Contact {

  protected int recordId;
  protected String displayName, address;
  private final HotViewer owner;

  protected Contact(HotViewer hotViewer, int recordId, String displayName, String address) {
    owner = hotViewer;
    this.recordId = recordId;
    this.displayName = displayName;
    this.address = address;
  }
}
