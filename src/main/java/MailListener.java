/**
 * Receives the client's progress events as operation, status and any error.
 */
interface MailListener {

  void onClientStatus(int operation, int status, Throwable error);
}
