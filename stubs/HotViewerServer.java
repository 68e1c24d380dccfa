/*
 * Stand-in for the vendor's HotViewer service, the Hotmail accounts behind it, its web proxy and its
 * licence server. Everything is kept in memory and every answer is computed from the requests.
 * Run: java stubs/HotViewerServer.java [port...]   (ports 80 and 8080 when none is given)
 *
 * A request names its target in the query parameter "url"; a POST carries its form parameters in the body.
 * Targets "hotmail://<user>@" are mail operations (parameter "op": list, open, purge, send); their data
 * answers start with the line "OK", anything else is the refusal text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class HotViewerServer {

  static class Message {
    Map<String, String> headers = new LinkedHashMap<>();
    String body, type;
    boolean unread;
  }

  static class Account {
    String password;
    Map<String, List<Message>> folders = new LinkedHashMap<>();

    Account() {
      folders.put("Inbox", new ArrayList<>());
      folders.put("Sent Messages", new ArrayList<>());
    }

    String folderName(String name) {
      for (String folder : folders.keySet()) {
        if (folder.equalsIgnoreCase(name)) {
          return folder;
        }
      }
      return null;
    }
  }

  static final Map<String, Account> accounts = new HashMap<>();

  public static void main(String[] args) throws IOException {
    String[] ports = (args.length == 0) ? new String[]{"80", "8080"} : args;
    for (String port : ports) {
      HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(port)), 0);
      server.createContext("/Web/", HotViewerServer::handle);
      server.start();
      System.out.println("HotViewer service stand-in on port " + port);
    }
  }

  static void handle(HttpExchange exchange) throws IOException {
    try {
      Map<String, String> params = new HashMap<>();
      parse(exchange.getRequestURI().getRawQuery(), params);
      String url = params.getOrDefault("url", "");
      int query = url.indexOf('?');
      if (query >= 0) {
        parse(url.substring(query + 1), params);
        url = url.substring(0, query);
      }
      parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), params);
      url = url.replaceFirst("^https?://", "");
      String[] answer;
      synchronized (accounts) {
        answer = url.startsWith("hotmail://") ? mail(url, params) : page(url, params);
      }
      byte[] data = (answer[0].equals("image/png")) ? logo() : answer[1].getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", answer[0]);
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
    } catch (RuntimeException e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
    }
    exchange.close();
  }

  static void parse(String query, Map<String, String> params) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
      }
    }
  }

  static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String[] html(String body) {
    return new String[]{"text/html; charset=UTF-8", "<html><body>" + body + "</body></html>"};
  }

  static String[] text(String body) {
    return new String[]{"text/plain; charset=UTF-8", body};
  }

  static String[] page(String url, Map<String, String> params) {
    if (url.equals("sampleware:register")) {
      return html("<p><b>Registration</b></p><p>Registration refused: this licence server accepts no registration.</p>");
    }
    String version = url.replaceFirst("^sampleware\\.example/hv-([^/]+)/.*$", "$1");
    String start = "sampleware.example/hv-" + version + "/";
    if (url.equals(start)) {
      return html("<p><b>HotViewer " + escape(version) + "</b></p><p>by Sampleware</p><img src=\"logo.png\">");
    }
    if (url.equals(start + "logo.png")) {
      return new String[]{"image/png", ""};
    }
    if (url.equals(start + "guide/")) {
      String[] actions = {"one screen up", "one screen down", "to the top of the page", "to the bottom of the page"};
      StringBuilder guide = new StringBuilder("<p><b>HotViewer User's Guide</b></p><p>Keys on a page:<br>");
      for (int i = 0; i < 4; i++) {
        String key = params.get(String.valueOf((char)('A' + i)));
        guide.append(escape((key == null) ? "(none)" : key)).append(": ").append(actions[i]).append("<br>");
      }
      guide.append("Up and Down: move between links and images, or scroll<br>Fire: follow the selected link</p>");
      return html(guide + "<p><a href=\"../\">About HotViewer</a></p>");
    }
    return html("<p>Not found: " + escape(url) + "</p>");
  }

  static byte[] logo() throws IOException {
    BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(0xcc3300));
    g.fillRect(0, 0, 48, 24);
    g.setColor(Color.WHITE);
    g.fillOval(4, 4, 16, 16);
    g.fillRect(24, 8, 20, 8);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static String[] mail(String url, Map<String, String> params) {
    String user = decode(url.substring("hotmail://".length(), url.lastIndexOf('@'))).toLowerCase();
    Account account = accounts.computeIfAbsent(user, name -> new Account());
    String password = params.getOrDefault("password", "");
    if (account.password == null) {
      account.password = password;
    } else if (!account.password.equals(password)) {
      return text("Wrong password");
    }
    String op = params.getOrDefault("op", "");
    String folder = account.folderName(params.getOrDefault("folder", ""));
    List<Message> messages = (folder == null) ? null : account.folders.get(folder);
    if (op.equals("list")) {
      return list(account, folder, messages, params);
    }
    if (op.equals("open")) {
      int id = Integer.parseInt(params.getOrDefault("id", "0"));
      if (messages == null || id < 1 || id > messages.size()) {
        return text("Message not found");
      }
      Message message = messages.get(id - 1);
      message.unread = false;
      return show(message);
    }
    if (op.equals("purge")) {
      List<Integer> ids = new ArrayList<>();
      for (String id : params.getOrDefault("ids", "").split(",")) {
        ids.add(Integer.parseInt(id.trim()));
      }
      ids.sort((a, b) -> b - a);
      boolean all = messages != null;
      for (int id : ids) {
        if (all && id >= 1 && id <= messages.size()) {
          messages.remove(id - 1);
        } else {
          all = false;
        }
      }
      return text(all ? "OK" : "Some messages were not found");
    }
    if (op.equals("send")) {
      return send(account, user, folder, messages, params);
    }
    return text("Unknown operation");
  }

  static String[] list(Account account, String folder, List<Message> messages, Map<String, String> params) {
    StringBuilder answer = new StringBuilder("OK\n");
    if (params.getOrDefault("folder", "").isEmpty()) {
      for (String name : account.folders.keySet()) {
        answer.append("1\t").append(name).append("\t0\t0\n");
      }
      return text(answer.toString());
    }
    if (messages == null) {
      return text("No such folder");
    }
    int count = messages.size();
    int start = Integer.parseInt(params.getOrDefault("start", "-1"));
    int offset = Integer.parseInt(params.getOrDefault("offset", "-1"));
    int high = (start < 0) ? count + start + 1 : start;
    int low = Math.max((offset < 0) ? count + offset + 1 : offset, 1);
    for (int number = Math.min(high, count); number >= low; number--) {
      Message message = messages.get(number - 1);
      answer.append("2\t").append(folder).append('\t').append(number).append('\t').append(message.unread ? 1 : 0);
      for (String name : params.getOrDefault("headers", "").split(":")) {
        String value = message.headers.get(name);
        if (value != null) {
          answer.append('\t').append(name).append(": ").append(value.replaceAll("[\t\r\n]", " "));
        }
      }
      answer.append('\n');
    }
    return text(answer.toString());
  }

  static String[] show(Message message) {
    boolean html = message.type.startsWith("text/html");
    StringBuilder page = new StringBuilder();
    for (Map.Entry<String, String> header : message.headers.entrySet()) {
      page.append(html ? "<b>" + header.getKey() + ":</b> " + escape(header.getValue()) + "<br>"
        : header.getKey() + ": " + header.getValue() + "\n");
    }
    page.append(html ? "<br>" : "\n").append(message.body);
    return html ? html(page.toString()) : text(page.toString());
  }

  static String[] send(Account account, String user, String folder, List<Message> messages, Map<String, String> params) {
    Message message = new Message();
    for (String name : new String[]{"From", "To", "Cc", "Subject"}) {
      if (params.get(name) != null) {
        message.headers.put(name, params.get(name));
      }
    }
    message.headers.put("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
    message.type = params.getOrDefault("type", "text/plain");
    message.body = params.getOrDefault("body", "");
    int original = Integer.parseInt(params.getOrDefault("original", "-1"));
    if (original >= 0) {
      if (messages == null || original < 1 || original > messages.size()) {
        return text("The original message was not found");
      }
      Message old = messages.get(original - 1);
      boolean html = message.type.startsWith("text/html");
      String oldBody = (html && !old.type.startsWith("text/html")) ? escape(old.body).replace("\n", "<br>") : old.body;
      String newLine = html ? "<br>" : "\n";
      StringBuilder appended = new StringBuilder(newLine + newLine + (params.getOrDefault("forward", "0").equals("1")
        ? "----- Forwarded Message -----" : "----- Original Message -----") + newLine);
      for (Map.Entry<String, String> header : old.headers.entrySet()) {
        appended.append(header.getKey()).append(": ").append(html ? escape(header.getValue()) : header.getValue()).append(newLine);
      }
      message.body += appended + newLine + oldBody;
    }
    for (String name : new String[]{"To", "Cc", "Bcc"}) {
      for (String address : params.getOrDefault(name, "").split(",")) {
        address = address.replaceFirst("^.*<", "").replaceFirst(">.*$", "").trim().toLowerCase();
        if (address.endsWith("@hotmail.com")) {
          Message copy = copy(message);
          copy.unread = true;
          accounts.computeIfAbsent(address.substring(0, address.length() - 12), k -> new Account()).folders.get("Inbox").add(copy);
        }
      }
    }
    account.folders.get("Sent Messages").add(copy(message));
    return text("OK");
  }

  static Message copy(Message message) {
    Message copy = new Message();
    copy.headers.putAll(message.headers);
    copy.body = message.body;
    copy.type = message.type;
    return copy;
  }
}
