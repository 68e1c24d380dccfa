/**
 * One form field's name and value; load leaves out any pair whose value is null.
 */
class NameValue {

  protected String name, value;

  protected NameValue(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
