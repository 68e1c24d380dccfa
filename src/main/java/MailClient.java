/*
 * Fetches pages and mail operations over HTTP through a relay address and hands the results to the
 * canvas or to result fields. Each request stops the one before and runs on a new thread tagged
 * with the current loadNumber; stopLoading bumps that number and closes the open connection, and
 * any result, listener event or state change from a stale number is dropped. Pages and opened
 * messages become the shown page and then have their images fetched; list, purge and send answers
 * are parsed by readResults for the getters, and progress goes to the MailListener as operation
 * and status codes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

class MailClient extends MailCanvas {

  /**
   * request sends every address through one of these, proxyUrl when secure, with the target as its
   * url parameter.
   */
  String proxyUrl, baseUrl;
  String requestMethod;
  NameValue[] requestParams;

  /**
   * state: 0 = idle, 1 = loading, 3 = shut down
   */
  int state;
  private MailListener listener;
  private HttpConnection connection;
  /**
   * A load keeps the value it started with and acts only while it still matches.
   */
  private int loadNumber;
  /**
   * Set by request and read by load right after it returns, on the same loading thread.
   */
  private int responseCode;
  private String responseType;

  /**
   * Number of slots in the array that readResults makes for a list.
   */
  private int pageSize;
  private MailMessage[] messages;
  private String errorMessage, purgeResult, sendStatus;

  MailClient(Display display) {
  }

  void setListener(MailListener listener) {
    this.listener = listener;
  }

  String getCurrentUrl() {
    return currentUrl;
  }

  MailMessage[] getMessages() {
    return messages;
  }

  String getErrorMessage() {
    return errorMessage;
  }

  String getPurgeResult() {
    return purgeResult;
  }

  String getSendStatus() {
    return sendStatus;
  }

  void loadUrl(String url, boolean secure) {
    loadRequest(url, null, null, null, null, secure);
  }

  /**
   * operation: null for a page; "open" for a message shown as the page;
   * "list", "purge" or "send" for a mail operation whose answer is read into its results
   */
  void loadRequest(final String url, final String method, final String operation, final NameValue[] params,
    final String charset, final boolean secure) {
    // Stops any earlier load first, so its results are discarded.
    stopLoading();
    final int number = loadNumber;
    state = 1;
    setStatus("Loading...");
    new Thread() {
      public void run() {
        load(number, url, method, operation, params, (charset == null) ? "UTF-8" : charset, secure);
      }
    }.start();
  }

  void stopLoading() {
    loadNumber++;
    state = 0;
    HttpConnection current = connection;
    if (current != null) {
      try {
        // Closing makes a blocked read in the old thread fail; its number is stale, so load
        // ignores the failure.
        current.close();
      } catch (IOException e) {
      }
    }
    if (status != null) {
      setStatus(null);
    }
  }

  void shutdown() {
    stopLoading();
    // Set after stopLoading, which leaves the state at 0.
    state = 3;
  }

  void listMessages(String accountUrl, int startId, int startOffset, String password, String folder, String headerNames) {
    // Both ends count: start 20 and offset 11 give 10 slots.
    pageSize = startId - startOffset + 1;
    loadRequest(accountUrl, "POST", "list", new NameValue[]{
      new NameValue("op", "list"),
      new NameValue("password", password),
      new NameValue("folder", folder),
      new NameValue("start", "" + startId),
      new NameValue("offset", "" + startOffset),
      new NameValue("headers", headerNames)
    }, null, false);
  }

  void openMessage(int id, String folder, String accountUrl, String password) {
    loadRequest(accountUrl, "POST", "open", new NameValue[]{
      new NameValue("op", "open"),
      new NameValue("password", password),
      new NameValue("folder", folder),
      new NameValue("id", "" + id)
    }, null, false);
  }

  void purgeMessages(int[] ids, String accountUrl, String password, String folder) {
    StringBuffer idList = new StringBuffer();
    for (int i = 0; i < ids.length; i++) {
      // Ids are joined with commas, so {3, 7} gives "3,7"; an empty array sends an empty list.
      idList.append((i == 0) ? "" : ",").append(ids[i]);
    }
    loadRequest(accountUrl, "POST", "purge", new NameValue[]{
      new NameValue("op", "purge"),
      new NameValue("password", password),
      new NameValue("folder", folder),
      new NameValue("ids", idList.toString())
    }, null, false);
  }

  // the service sends through the user's own account; the original is read from that account too
  void sendMessage(MailMessage message, String contentType, int originalNumber, String originalFolder, boolean forward,
    String accountUrl, String accountPassword, String server, String user, String password) {
    // The target is the scheme-prefixed, URL-encoded user name ending in '@'; headers the message
    // lacks come back null and load leaves them out.
    loadRequest("hotmail://" + urlEncode(user) + "@", "POST", "send", new NameValue[]{
      new NameValue("op", "send"),
      new NameValue("password", password),
      new NameValue("type", contentType),
      new NameValue("From", message.getHeader("From")),
      new NameValue("To", message.getHeader("To")),
      new NameValue("Cc", message.getHeader("Cc")),
      new NameValue("Bcc", message.getHeader("Bcc")),
      new NameValue("Subject", message.getSubject()),
      new NameValue("body", message.body),
      new NameValue("original", "" + originalNumber),
      new NameValue("folder", originalFolder),
      new NameValue("forward", forward ? "1" : "0")
    }, null, false);
  }

  private void load(int number, String url, String method, String operation, NameValue[] params, String charset,
    boolean secure) {
    try {
      fire(number, 1, 0, null);
      StringBuffer query = new StringBuffer();
      // Pairs with null values are skipped; name "a b" with value "x&y" adds "a%20b=x%26y".
      for (int i = 0; params != null && i < params.length; i++) {
        if (params[i].value != null) {
          query.append((query.length() == 0) ? "" : "&").append(urlEncode(params[i].name, charset));
          query.append('=').append(urlEncode(params[i].value, charset));
        }
      }
      boolean post = "POST".equals(method);
      // A GET carries the query on the address, after '&' if it already has a '?'; a POST sends it
      // as the body.
      if (!post && query.length() > 0) {
        url += ((url.indexOf('?') < 0) ? "?" : "&") + query;
      }
      byte[] data = request(url, post ? query.toString() : null, secure);
      if (number != loadNumber) {
        return;
      }
      int code = responseCode;
      String type = (responseType == null) ? "text/html" : responseType;
      int i = type.toLowerCase().indexOf("charset=");
      // Decodes with the charset named in the Content-Type, so "text/html; charset=ISO-8859-1"
      // gives ISO-8859-1, else UTF-8; an unknown charset throws and becomes an error page.
      String text = new String(data, (i < 0) ? "UTF-8" : type.substring(i + 8).trim());
      fire(number, 1, code, null);
      // A page or opened message replaces the shown page and becomes the base for its links, with
      // its method and parameters kept.
      if (operation == null || operation.equals("open")) {
        currentUrl = url;
        requestMethod = method;
        requestParams = params;
        setPage(text, type);
        if (operation != null) {
          fire(number, 16, 100, null);
        }
        // Images load before state returns to 0, so state stays 1 until they are done or a newer
        // load starts.
        loadImages(number, secure);
      } else {
        readResults(operation, text);
        setStatus(null);
        fire(number, 16, 100, null);
      }
      // Checked again because loadImages may have been overtaken by a newer load.
      if (number == loadNumber) {
        state = 0;
        fire(number, 64, code, null);
      }
    } catch (Exception e) {
      if (number == loadNumber) {
        state = 0;
        setPage("Error: " + e.toString(), "text/plain");
        fire(number, (operation == null) ? 1 : 16, 0, e);
      }
    }
  }

  private void loadImages(int number, boolean secure) {
    Vector pageItems = items;
    // Stops as soon as a newer load begins.
    for (int i = 0; i < pageItems.size() && number == loadNumber; i++) {
      String src = (String)((Object[])pageItems.elementAt(i))[1];
      // Each src is fetched once per page; a failed fetch or undecodable picture is skipped and
      // keeps its placeholder.
      if (src != null && images.get(src) == null) {
        try {
          byte[] data = request(resolve(currentUrl, src), null, secure);
          images.put(src, Image.createImage(data, 0, data.length));
        } catch (Exception e) {
        }
      }
    }
    if (number == loadNumber) {
      // One new layout at the end gives the loaded images their real sizes.
      layout();
    }
  }

  private void readResults(String operation, String text) {
    // All results are cleared first, so only the one for this operation is set.
    messages = null;
    errorMessage = purgeResult = sendStatus = null;
    if (!text.startsWith("OK")) {
      errorMessage = text.trim();
    } else if (operation.equals("purge")) {
      purgeResult = text.trim();
    } else if (operation.equals("send")) {
      sendStatus = "sent";
    } else {
      // The first line is skipped; each later line is tab-separated: type, folder, number, unread
      // flag "1", then "Name: value" headers. "2\tInbox\t5\t1\tSubject: Hi" gives message 5 in
      // Inbox, unread, subject "Hi".
      Vector entries = split(text, '\n');
      messages = new MailMessage[pageSize];
      for (int i = 1, count = 0; i < entries.size() && count < pageSize; i++) {
        Vector fields = split((String)entries.elementAt(i), '\t');
        // Lines with fewer than four fields, such as a trailing empty one, are skipped; slots
        // beyond the messages read stay null.
        if (fields.size() < 4) {
          continue;
        }
        MailMessage message = new MailMessage();
        message.type = Integer.parseInt((String)fields.elementAt(0));
        message.folder = (String)fields.elementAt(1);
        message.messageNumber = Integer.parseInt((String)fields.elementAt(2));
        message.unread = fields.elementAt(3).equals("1");
        for (int j = 4; j < fields.size(); j++) {
          String header = (String)fields.elementAt(j);
          int colon = header.indexOf(':');
          // The header name is what comes before the first colon, which cannot be the first
          // character.
          if (colon > 0) {
            message.headers.put(header.substring(0, colon), header.substring(colon + 1).trim());
          }
        }
        messages[count++] = message;
      }
    }
  }

  private byte[] request(String url, String body, boolean secure) throws IOException {
    HttpConnection httpConnection = (HttpConnection)Connector.open((secure ? proxyUrl : baseUrl) + "?url=" + urlEncode(url));
    // Kept so stopLoading can close it from another thread.
    connection = httpConnection;
    try {
      if (body != null) {
        httpConnection.setRequestMethod(HttpConnection.POST);
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = httpConnection.openOutputStream();
        out.write(body.getBytes());
        out.close();
      }
      responseCode = httpConnection.getResponseCode();
      responseType = httpConnection.getType();
      InputStream in = httpConnection.openInputStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Reads until the stream reports no more data; finally closes the connection on success or
      // failure.
      for (int n; (n = in.read(buffer)) > 0; ) {
        data.write(buffer, 0, n);
      }
      in.close();
      return data.toByteArray();
    } finally {
      httpConnection.close();
    }
  }

  private void fire(int number, int operation, int status, Throwable error) {
    if (number == loadNumber && listener != null) {
      listener.onClientStatus(operation, status, error);
    }
  }

  static Vector split(String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    // Empty parts are kept: "a,,b" gives "a", "", "b", and text without the separator comes back
    // as its only part.
    for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
      parts.addElement(text.substring(start, end));
    }
    parts.addElement(text.substring(start));
    return parts;
  }

  static String urlEncode(String text) {
    return urlEncode(text, "UTF-8");
  }

  private static String urlEncode(String text, String charset) {
    byte[] bytes;
    try {
      bytes = text.getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      bytes = text.getBytes();
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xff;
      // Letters, digits and "-_.*" pass through; every other byte becomes %XX in upper-case hex,
      // so a space gives "%20" and '@' gives "%40". An unsupported charset falls back to the
      // platform default.
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
        buffer.append((char)c);
      } else {
        buffer.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return buffer.toString();
  }
}
