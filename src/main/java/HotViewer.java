/*
 * Runs a mobile mail reader as a MIDlet. On first start it loads settings, account and contacts
 * from record stores and builds the main menu. After that, every command is routed through
 * commandAction, which compares the displayed screen with the screen fields. Network work goes to
 * the MailClient canvas; pendingAction records which request is in flight, so onClientStatus can
 * react when operation 16 ends with status 100. Message lists are kept as a stack of pages in
 * messagePages, and the last element is the page on screen. Marked messages wait in markedMessages
 * until they are purged one folder at a time. Contacts are kept sorted in memory, mirrored in the
 * record store and in any open recipient list, and pages loaded inside the canvas are recorded so
 * Back can replay them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements RecordComparator so that enumerating the contact store returns records already sorted
 * by compare, the same order that saveContact keeps when inserting.
 */
public class HotViewer extends MIDlet implements CommandListener, MailListener, RecordComparator {

  /**
   * Screen that Back on the client canvas returns to once no undo steps remain; null means the
   * current message page is rebuilt instead.
   */
  private Displayable previousScreen; 
  /**
   * True when the canvas was opened from a mail flow (receive, open, purge, send); only then are
   * pendingAction completions handled and unknown canvas commands passed on to the message list
   * handler.
   */
  private boolean fromMessageList;
  /**
   * Parallel to undoParams: each entry is the first letter of the request method followed by the
   * URL, and both vectors always grow and shrink together.
   */
  private Vector undoSteps; 
  private Vector undoParams; 
  /**
   * Set just before a step is replayed, so the load it triggers is not recorded again as a new
   * step.
   */
  private boolean skipNextUndo; 
  /**
   * The first completed load after prepareClientScreen is not recorded, so Back from it leaves the
   * canvas rather than reloading the same page.
   */
  private boolean firstLoad; 

  static final Command exitCommand = new Command("Exit",Command.EXIT,999);
  static final Command backCommand = new Command("Back",Command.BACK,1);
  static final Command cancelCommand = new Command("Cancel",Command.CANCEL,1);
  static final Command selectCommand = new Command("Select",Command.SCREEN,2);
  static final Command okCommand = new Command("OK",Command.OK,2);
  static final Command stopCommand = new Command("Stop",Command.SCREEN,999);
  static final Command editCommand = new Command("Edit",Command.SCREEN,500);
  static final Command newCommand = new Command("New",Command.SCREEN,490);
  static final Command deleteCommand = new Command("Delete",Command.SCREEN,510);
  static final Command openCommand = new Command("Open",Command.SCREEN,10);
  static final Command sendCommand = new Command("Send",Command.SCREEN,900);
  /**
   * Not final because its label shows the page size; it is rebuilt at startup and whenever the
   * settings are saved.
   */
  static Command nextPageCommand; 
  static final Command detailsCommand = new Command("Details",Command.SCREEN,400);
  static final Command undeleteCommand = new Command("Undelete",Command.SCREEN,520);
  static final Command purgeCommand = new Command("Purge",Command.SCREEN,530);
  static final Command replyCommand = new Command("Reply",Command.SCREEN,301);
  static final Command replyAllCommand = new Command("Reply All",Command.SCREEN,302);
  static final Command forwardCommand = new Command("Forward",Command.SCREEN,303);
  static final Command messagesCommand = new Command("Messages",Command.SCREEN,300);
  static final Command toCommand = new Command("To",Command.SCREEN,301);
  static final Command ccCommand = new Command("Cc",Command.SCREEN,302); 
  static final Command bccCommand = new Command("Bcc",Command.SCREEN,303); 
  static final Command advancedCommand = new Command("Advanced",Command.SCREEN,999);
  /**
   * Attached to the canvas only while a message opened from the list is shown.
   */
  private static final Command fullImageCommand = new Command("Full Image",Command.SCREEN,6969); 

  private Form welcomeForm;
  static Display display;

  /**
   * settings[0] = show images (0 or 1)
   * settings[1] = messages per page
   * settings[2] = default header type (0=from, 1=subject, 2=from with subject)
   * settings[3] = use small fonts (0=large, 1=small)
   * settings[4] = show inbox on startup (0 or 1)
   * settings[5] = connection port (0=80, 1=8080, 2=auto)
   */
  static byte[] settings = {1, 10, 1, 0, 0, 2};
  private Form settingsForm;
  private Form advancedForm;

  /**
   * Contacts sorted case-insensitively by contactLabel; position i here matches row i in every
   * contact List, which selectedRecipients and the delete path rely on.
   */
  private Vector contacts;
  private List contactList;
  /**
   * contactReturnScreen is where Back or Cancel leaves the contact screens; composeReturnScreen is
   * where OK on a recipient list goes.
   */
  private Displayable contactReturnScreen, composeReturnScreen;
  private Form contactForm;

  private Form accountForm;
  private MailClient client;
  public static List mainMenu;
  /**
   * 1 = list messages, 2 = purge, 3 = open a message, 4 = send; it is read when the client reports
   * completion.
   */
  private int pendingAction;

  private String userName, password, displayName, signature;
  /**
   * 0 sends HTML and 1 plain text, matching the order of the choice on the account form.
   */
  private byte sendAsFormat; 
  
  /**
   * Together with pageStartOffset, this is passed to listMessages; resetPaging sets them to -1 and
   * minus the page size, and Next page derives them from the last id shown.
   */
  private int pageStartId; 
  private int pageStartOffset; 
  /**
   * Stack of fetched pages, each a MailMessage array; Back pops one page and showMessages always
   * draws the last one.
   */
  private Vector messagePages; 
  private List messageList;
  /**
   * Row of the message that was opened; showMessages reselects it once and then sets it back to
   * -1, and the send path uses it to find the original message.
   */
  private int selectedMessageIndex; 

  private Displayable alertReturnScreen;
  /**
   * When set, the alert acts as a confirmation: OK re-dispatches a null command to this screen and
   * Cancel simply shows it.
   */
  private Displayable alertNextScreen; 
  private Form alertForm;

  
  /**
   * Built by listFolder and reused by open, purge and reply/forward sends.
   */
  private String accountUrl; 
  
  /**
   * Null for a fresh compose or receive; otherwise the reply, reply-all or forward command that
   * opened the compose form.
   */
  private Command lastCommand; 
  private List toList, ccList, bccList;
  private Displayable replySourceScreen; 
  private Form composeForm;
  private MailMessage outgoingMessage; 
  /**
   * Recipients prefilled by reply and reply-all; they apply only while the matching recipient list
   * has not been opened.
   */
  private MailAddress[] toRecipients, ccRecipients;

  /**
   * Messages marked for deletion, possibly from several folders; purgeMarked removes one folder's
   * marks per request.
   */
  private Vector markedMessages; 
  private Form purgeForm; 
  /**
   * Folder named in the purge result message.
   */
  private String purgeFolder; 
  private static Image newIcon, folderIcon, deletedIcon;

  /**
   * If an image fails to load, the icons after it stay null, and List rows accept a null image.
   */
  public HotViewer(){
    userName=null;
    password=null;
    selectedMessageIndex=-1;
    contacts=new Vector();

    welcomeForm=new Form(null);
    try {
      welcomeForm.append(Image.createImage("/r.png"));
      deletedIcon=Image.createImage("/d.png");
      newIcon=Image.createImage("/n.png");
      folderIcon=Image.createImage("/f.png");
    } catch (IOException e) {
    }
    welcomeForm.append("\nHotViewer 1.0\nby Sampleware");
    welcomeForm.addCommand(okCommand);
    welcomeForm.setCommandListener(this);
  }


  /**
   * Removes every context command the canvas may carry, so each use starts with only Back; callers
   * then add commands for their case (opening a message adds reply and related commands on
   * completion). It also clears the undo history for the new session.
   */
  private MailClient prepareClientScreen(Displayable returnScreen,boolean fromMessageList){
    previousScreen=returnScreen;
    this.fromMessageList=fromMessageList;
    client.removeCommand(purgeCommand);
    client.removeCommand(replyCommand);
    client.removeCommand(forwardCommand);
    client.removeCommand(replyAllCommand);
    client.removeCommand(detailsCommand);
    client.removeCommand(backCommand);
    client.removeCommand(stopCommand);
    client.removeCommand(messagesCommand);
    // When coming from the message list, the open path sets the full-image command itself straight
    // after this call.
    if (!fromMessageList) { 
      client.removeCommand(fullImageCommand);
      client.setImageCommand(null);
    }
    client.addCommand(backCommand);

    // settings[3] chooses between small and medium proportional text.
    client.setTextFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,(settings[3]==1) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM));
    client.setImagesEnabled(settings[0]==1);
    undoSteps=null;
    undoParams=null;
    skipNextUndo=false;
    firstLoad=true; 
    return client;
  }

  /**
   * Receives progress from the client: an operation code, a status (0 for start, 100 or more when
   * finished) and an optional error.
   */
  public void onClientStatus(
    int operation,
    int status,
    Throwable error){

    // On any error, or when operation 64 finishes, only the Stop command is removed; no pending
    // action or undo step is processed.
    if (error != null || status >= 100 && operation == 64) {
      client.removeCommand(stopCommand);
      return;
    }
    // Completion of a mail request is handled by pendingAction, and only when the canvas was
    // opened from a mail flow.
    if (operation == 16) {
      if (status == 100 && fromMessageList) {
        switch (pendingAction) {
        case 1: 
          // A null trimmed page means the server returned nothing; the alert then returns through
          // showMessages to the previous page, because nothing was pushed.
          MailMessage[] page=trimMessages(client.getMessages());
          if (page==null) {
            String message=client.getErrorMessage();
            if (message==null) {
              message="No more messages were found";
            }
            showAlert("Messages",message,null,null);
          } else {
            messagePages.addElement(page);
            showMessages();
          }
          break;

        case 2: 
          String message="";
          if (client.getPurgeResult()!=null) {
            message="All marked messages were successfully purged";
          } else {
            message="There was a problem purging some of the marked messages";
          }
          message+=" from the "+purgeFolder+" folder.";
          // Clearing the stack means OK on the alert goes through showMessages to a purge prompt
          // for marks left in other folders, or to the main menu.
          messagePages=null;
          purgeForm=null;
          showAlert("Purge Results",message,null,null);
          break;

        case 3: 
          // The message is now shown, so the reply, forward, details and back-to-list commands
          // become available.
          client.addCommand(replyCommand);
          client.addCommand(replyAllCommand);
          client.addCommand(forwardCommand);
          client.addCommand(detailsCommand);
          client.addCommand(messagesCommand);
          break;

        case 4: 
          String sendStatus=client.getSendStatus();
          if (sendStatus==null) {
            message=client.getErrorMessage();
            if (message==null) {
              message="Unknown status of sent message.";
            }
          } else if (sendStatus.equals("sent")) {
            message=outgoingMessage.getSubject();
            if (message==null) {
              message="";
            }
            message="The message \""+message+"\" was sent successfully.";
          } else {
            message="Unknown status of sent message.";
          }

          // A fresh compose (lastCommand null) returns to the main menu after OK; a reply or
          // forward returns to the current message page.
          showAlert("Send",message,(lastCommand != null) ? null : mainMenu,null);
          outgoingMessage=null;
          break;
        }

      }
      return;
    }

    // Operation 1 is a page load: status 0 adds Stop, and a finished load may become an undo step.
    if (operation == 1) {
      if (status == 0) {
        client.addCommand(stopCommand);
        return;
      }

      
      if (status >= 100) {
        if (skipNextUndo) {
          skipNextUndo = false; 

        } else {
          String undoUrl = client.getCurrentUrl();
          // No step is recorded when the client has no URL or when this is the session's first
          // page.
          if (undoUrl == null || firstLoad) {
            firstLoad = false;
          } else {
            if (undoSteps == null) {
              undoSteps = new Vector();
              undoParams = new Vector();
            }

            // each step starts with the first letter of its request method
            undoSteps.addElement(((client.requestMethod == null) ? 'G' : client.requestMethod.charAt(0)) + undoUrl);
            undoParams.addElement(client.requestParams);
          }
        }
      }
    }
  }

  
  /**
   * Keeps a single-record store: record 1 is overwritten, and if it does not exist yet the data is
   * added. Every store failure is ignored, so a save can be lost silently.
   */
  private void saveRecord(byte[] data,String recordName){
    RecordStore store=null;
    try{
      store=RecordStore.openRecordStore(recordName,true);
      try{
        store.setRecord(1,data,0,data.length);
      }catch(InvalidRecordIDException e){
        store.addRecord(data,0,data.length);
      }
    }catch(RecordStoreException e){
    }finally{
      try{
        if (store!=null) store.closeRecordStore();
      }catch (RecordStoreException closeException) {
      }
    }
  }

 
  /**
   * A null cmd opens the contact manager, an implicit list rebuilt on every call. To, Cc and Bcc
   * reuse cached multiple-choice lists, so checks survive between visits while composing;
   * showCompose clears the cache for each new form.
   */
  private void showRecipientList(Command cmd,Command buttonCommand,Displayable returnFromCompose,String title,Displayable returnFromContact){
    int prevSize = contacts.size();
    MailAddress[] addresses=null;
    if (cmd != null) {
      if (cmd == toCommand) {
        if (toList == null) {
          toList = new List(title,Choice.MULTIPLE);
          // Prefilled reply addresses are offered for preselection only when the list is first
          // created; Bcc has none.
          addresses=toRecipients;
        }
        contactList = toList;
      }

      if (cmd == ccCommand) {
        if (ccList == null) {
          ccList = new List(title,Choice.MULTIPLE);
          addresses=ccRecipients;
        }
        contactList = ccList;
      }

      if (cmd == bccCommand) {
        if (bccList == null) {
          bccList = new List(title,Choice.MULTIPLE);
        }
        contactList = bccList;
      }

    } else {
      contactList = new List(title,Choice.IMPLICIT);
    }

    composeReturnScreen = returnFromCompose;
    contactReturnScreen = returnFromContact;
    contactList.setCommandListener(this);
    // Only new or empty lists are filled; a reused list already holds every contact, because
    // saveContact inserts into it.
    if (cmd == null || contactList.size() == 0) { 

      if (prevSize > 0) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact=(Contact)contacts.elementAt(i);
            String s=contact.address.toLowerCase();
            contactList.append(contactLabel(contact),null);
            if (addresses != null) {
              for (int j=0;j<addresses.length;j++) {
                if (addresses[j].getAddress().toLowerCase().equals(s)) {
                  // Row i was just appended from contacts[i], so this index checks that contact;
                  // addresses are matched case-insensitively.
                  contactList.setSelectedIndex(i,true);
                }
              }
            }
        }
      }
    }
    contactList.addCommand(newCommand);
    if (cmd == null) { 
      contactList.addCommand(backCommand);
      contactList.addCommand(editCommand);
      contactList.addCommand(deleteCommand);
    } else {
      contactList.addCommand(buttonCommand);
    }
    // With no contacts there is nothing to pick, so the New contact form opens straight away.
    if (prevSize == 0) { 
      commandAction(newCommand,contactList);
    } else {
      display.setCurrent(contactList);
    }
  }

  
  private void updateBaseUrl() {
    // The host comes from an application property with a fallback; port 8080 is added only when
    // settings[5] is 1, and otherwise the default HTTP port is used.
    client.baseUrl = "http://" + appProperty("HotViewer-Server", "203.0.113.10") + (settings[5] == 1 ? ":8080" : "") + "/Web/";
  }

  /**
   * Reads a descriptor or manifest attribute, returning the default when it is absent.
   */
  private String appProperty(String name, String defaultValue) {
    String value = getAppProperty(name);
    return (value == null) ? defaultValue : value;
  }

  
  public void startApp() {
    display=Display.getDisplay(this);

    // startApp also runs after pauseApp, so client, stores and contacts are loaded only on the
    // first call.
    if (client==null) {
      client=new MailClient(display);
      client.proxyUrl=appProperty("HotViewer-Proxy","https://proxy1.sampleware.example/Web/");
      client.setListener(this);
      client.setCommandListener(this);
      RecordStore store=null;
      try{
        store=RecordStore.openRecordStore("Settings",false);
        // The stored record replaces the whole array; it has the same byte layout because
        // saveRecord writes the settings array itself.
        settings=store.getRecord( 1);
      }catch(RecordStoreException e){
       
      }finally{
        try{
          if (store!=null) store.closeRecordStore();
        }catch (RecordStoreException closeException){
         
        }
      }

      // The automatic port choice (2) becomes 0 or 1 once at startup from the platform property,
      // since the advanced form offers only the two ports.
      if (settings[5] == 2) {
        String platform = System.getProperty("microedition.platform");
        if (platform != null && (platform.startsWith("Nokia7650") || platform.startsWith("Nokia3650"))) {
          settings[5] = 1;
        } else {
          settings[5] = 0;
        }
      }
      updateBaseUrl();
      nextPageCommand=new Command("Next "+settings[1],Command.SCREEN,999);
      store=null;
      try{
        // Account record layout: user name, password, display name and signature as UTF strings,
        // then one format byte; a short record leaves the unread fields unchanged.
        store=RecordStore.openRecordStore("hot_account",false);
        byte[] accountData=store.getRecord(1);
        try{
          DataInputStream in=new DataInputStream(new ByteArrayInputStream(accountData));
          userName=in.readUTF();
          password=in.readUTF();
          displayName=in.readUTF();
          signature=in.readUTF();
          sendAsFormat=in.readByte();
        }catch(Exception exception){
        }
      }catch(RecordStoreException e){
      }finally{
        try{
          if (store!=null) store.closeRecordStore();
        }catch (RecordStoreException closeException) {
        }
      }

      store=null;
      RecordEnumeration records=null;
      try{
        store=RecordStore.openRecordStore("hot_contact",false);
        // Passing this as the comparator sorts the enumeration by name, or by address when the
        // name is blank.
        records=store.enumerateRecords(null,this,false);
        do{
          if (!records.hasNextElement()) break;
          int recordId=records.nextRecordId();
          byte[] contactData=store.getRecord(recordId);
          DataInputStream in=new DataInputStream(new ByteArrayInputStream(contactData));
          try{
            // Each contact record holds the name and then the address as UTF strings; a record
            // that cannot be read is skipped.
            Contact contact=new Contact(this,recordId,in.readUTF(),in.readUTF());
            contacts.addElement(contact);
          }catch(Exception e){
          }
        }while(true);
        }catch(RecordStoreException e){
        }finally {
          if (records!=null) records.destroy();
          try{
            if (store!=null) store.closeRecordStore();
          }catch (RecordStoreException closeException){
          }
        }
    }

    // mainMenu is static and built once, so it survives pause and resume.
    if (mainMenu==null) {
      mainMenu=new List("HotViewer",Choice.IMPLICIT);
      mainMenu.setCommandListener(this);
      mainMenu.append("Receive",null);
      mainMenu.append("Compose",null);
      mainMenu.append("Account",null);
      mainMenu.append("Contacts",null);
      mainMenu.append("Settings",null);
      // When registered, the menu has no Register row, and commandAction shifts later indices to
      // compensate.
      if (!MailCanvas.registered) mainMenu.append("Register",null);
      mainMenu.append("User's Guide",null);
      mainMenu.append("About",null);
      mainMenu.addCommand(selectCommand);
      mainMenu.addCommand(exitCommand);
    }

    // The screen is set only when none is showing, so a resumed application keeps its current
    // screen.
    if (display.getCurrent()==null) {
      if (welcomeForm != null) {
        display.setCurrent(welcomeForm);
      } else {
        display.setCurrent(mainMenu);
      }
    }
  }

  public void pauseApp(){
    try {
      // The client is shut down on pause unless its state is 3; an out-of-memory error during
      // shutdown is ignored.
      if (client != null && client.state!=3) {
        if (client!=null) {
          client.shutdown();
          client.removeCommand(stopCommand);
        }
      }
    } catch (OutOfMemoryError e) {
    }
  }

  public void destroyApp(boolean unconditional){
    if (client != null) {
      client.shutdown();
    }
  }

  
  private void listFolder(String folder){
    // The account URL is the scheme plus the URL-encoded user name and '@'; open, purge and send
    // requests reuse it.
    accountUrl="hotmail://";
    accountUrl+=MailClient.urlEncode(userName)+'@';
    display.setCurrent(prepareClientScreen(mainMenu,true));
    // Mark the request as a listing so that its completion pushes the returned page and shows it.
    pendingAction=1;
    client.listMessages(accountUrl,pageStartId,pageStartOffset,password,folder,"To:Subject:From:Cc:Date:");
  }

  
  /**
   * A mark matches only when both the id and the folder are equal, so the same id in two folders
   * is treated as two messages.
   */
  private boolean isMarkedForPurge(MailMessage message){
    int markSize=markedMessages.size();
    int id=message.getId();
    String s=message.getFolder();
    for (int i=0;i<markSize;i++){
      MailMessage marked=(MailMessage)markedMessages.elementAt(i);
      if (marked.getId()==id && s.equals(marked.getFolder())) return true;
    }
    return false;
  }

  
  /**
   * An empty stack means the user has backed out of the lists: any marks left lead to a purge
   * prompt naming the first mark's folder, otherwise the main menu is shown.
   */
  private void showMessages(){
    if (messagePages==null || messagePages.size()==0) {
      if (markedMessages.size() > 0) {
        purgeForm=new Form("Purge Confirmation");
        purgeForm.append("You have messages marked for deletion in the "+((MailMessage)markedMessages.elementAt(0)).getFolder()+
          " folder. Select Purge to delete now or Back to cancel deletion.");
        purgeForm.setCommandListener(this);
        purgeForm.addCommand(purgeCommand);
        purgeForm.addCommand(backCommand);
        display.setCurrent(purgeForm);
      } else {
        display.setCurrent(mainMenu);
      }
      return;
    }
    
    MailMessage[] messageArray=(MailMessage[])messagePages.lastElement();
    int length=messageArray.length;
    byte headerMode=settings[2];
    messageList=new List("Hotmail",Choice.IMPLICIT);
    int i=0;
    do{
      if (i>=length) break;
      if (messageArray[i] !=null){
        Image icon=null;
       
        StringBuffer label=new StringBuffer();
        // Type 2 rows are messages, drawn with a deleted or new icon; any other row is a folder,
        // drawn with the folder icon and its name.
        if (messageArray[i].getType()==2) { 
          messageList.setTitle(messageArray[i].getFolder());
          if (isMarkedForPurge(messageArray[i])){
            icon=deletedIcon;
          }else if (messageArray[i].isNew()){
            icon=newIcon;
          }
          // Header mode 0 shows the sender, 1 the subject, and 2 both on two lines; the sender
          // falls back from name to address to "(No From)".
          if (headerMode==0 || headerMode==2){ 
            MailAddress mailAddress=messageArray[i].getFrom();
            if (mailAddress==null){
              label.append("(No From)");
            }else if (mailAddress.getName()!=null){
              label.append(mailAddress.getName());
            }else{
              label.append(mailAddress.getAddress());
            }
            if (headerMode==2) label.append(" \n");  
          }
          if (headerMode==1 || headerMode==2){ 
            String subject=messageArray[i].getSubject();
            if (subject==null || subject.trim().length()==0){
              label.append("(No Subject)");
            }else{
              label.append(subject);
            }
          }
        }else{ 
          icon=folderIcon;
          label.append(messageArray[i].getFolder());
        }
        messageList.append(label.toString(),icon);
      }
      i++;  
    }while(true);

    // The row of the last opened message is reselected once, when it still exists on the rebuilt
    // list.
    if (selectedMessageIndex!=-1 && selectedMessageIndex<messageList.size()){
      messageList.setSelectedIndex(selectedMessageIndex,true);
      selectedMessageIndex=-1;
    }
    messageList.setCommandListener(this);
    messageList.addCommand(backCommand);
    messageList.addCommand(openCommand);
    messageList.addCommand(detailsCommand);
    messageList.addCommand(deleteCommand);
    messageList.addCommand(undeleteCommand);
    messageList.addCommand(purgeCommand);
    messageList.addCommand(nextPageCommand);

    display.setCurrent(messageList);
  }

  
  /**
   * Builds "To: a,b" with a newline in place of the last comma, and returns an empty buffer for
   * null; an empty array yields "To:" followed by a newline.
   */
  private StringBuffer formatRecipients(String prefix,MailAddress[] addresses){
    StringBuffer buffer=new StringBuffer();
    if (addresses!=null){
      buffer.append(prefix+": ");
      for (int i=0;i<addresses.length;i++){
        buffer.append(addresses[i].toString()+',');
      }
      buffer.setCharAt(buffer.length()-1,'\n');
    }
    return buffer;
  }

  /**
   * Uses a Form instead of an Alert, so the text stays until OK. Without a return screen, OK
   * rebuilds the message page through showMessages.
   */
  private void showAlert(String title,String msg,Displayable returnScreen,Displayable nextScreen) {
    alertReturnScreen = returnScreen;
    alertNextScreen=nextScreen; 
    alertForm = new Form(title);
    alertForm.append(msg);
    alertForm.setCommandListener(this);
    alertForm.addCommand(okCommand);
    if (alertNextScreen != null) {
      alertForm.addCommand(cancelCommand);
    }
    display.setCurrent(alertForm);
  }

  private void resetPaging() {
    pageStartId = -1;
    // With a page size of 10, the offset starts at -10.
    pageStartOffset = -settings[1];
    messagePages = new Vector();
  }

  private String contactLabel(Contact contact){
    String s=contact.displayName;
    // A blank display name falls back to the address; the same rule orders contacts in both
    // compare and saveContact.
    if (s==null || s.trim().length()==0) s=contact.address;
    return s;
  }

  
  private void showDetails(Displayable displayable) {
    StringBuffer details=new StringBuffer();
    MailMessage[] page=(MailMessage[])messagePages.lastElement();
    // Looks up the message by the selection in messageList, even when called from the canvas, so
    // that list must still point at the opened message.
    MailMessage targetMessage=page[messageList.getSelectedIndex()];
    if (targetMessage.getType()==2){ 
      if (targetMessage.getFrom()!=null) details.append("From: "+targetMessage.getFrom()+'\n');
      details.append(formatRecipients("To",targetMessage.getTo()));
      details.append(formatRecipients("Cc",targetMessage.getCc()));
      if (targetMessage.getSubject()!=null) details.append("Subject: "+targetMessage.getSubject()+'\n');
      if (targetMessage.getHeader("Date")!=null) details.append("Date: "+targetMessage.getHeader("Date")+'\n');
    }else{ 
      details.append("Name: "+targetMessage.getFolder()+'\n');
    }
    showAlert("Details",details.toString(),displayable,null);
  }

  
  /**
   * Purges only the folder of the first marked message; marks in other folders stay for a later
   * purge prompt.
   */
  private void purgeMarked(){

    int size=markedMessages.size();
    if (size>0){
      
      String folderName=((MailMessage)markedMessages.elementAt(0)).getFolder();
      int idCount=1;
      // For example, marks [inbox 5, sent 2, inbox 9] give two inbox ids, {5, 9}, and leave [sent
      // 2].
      for (int i=1;i<size;i++){
        if (folderName.equals(((MailMessage)markedMessages.elementAt(i)).getFolder())) idCount++;
      }
      int[] ids=new int[idCount];
      idCount=0;
      int i=0;
      while (i<size){
        if (folderName.equals(((MailMessage)markedMessages.elementAt(i)).getFolder())){
          ids[idCount++]= ((MailMessage)markedMessages.elementAt(i)).getId();
          // i is not advanced after a removal because the next element shifts into slot i.
          markedMessages.removeElementAt(i);
          size--;
        }else{
          i++;
        }
      }

      display.setCurrent(prepareClientScreen(mainMenu,true));
      pendingAction=2;
      purgeFolder=folderName;
      client.purgeMessages(ids,accountUrl,password,folderName);
    }else{
      display.setCurrent(new Alert("Purge","No messages were marked for deletion",null,AlertType.INFO));
    }
  }

 
  private void toggleMark(Displayable returnScreen,boolean undelete) {
    int selectedIndex = messageList.getSelectedIndex();
    MailMessage targetMessage=((MailMessage[])messagePages.lastElement())[selectedIndex];
    // Type 1 rows are folders, which cannot be marked.
    if (targetMessage.getType()==1){
      
      display.setCurrent(new Alert("Delete","Cannot "+(undelete ? "un" : "")+"delete a folder",null,AlertType.ERROR));
    }else if (isMarkedForPurge(targetMessage)==undelete){
      Image icon = null;
      if (undelete) {
        markedMessages.removeElement(targetMessage);
        if (targetMessage.isNew()) {
          // After undeleting, the row goes back to the new-mail icon if the message is unread,
          // otherwise to no icon.
          icon = newIcon;
        }
      } else {
        markedMessages.addElement(targetMessage);
        icon=deletedIcon;
      }
      messageList.set(selectedIndex,messageList.getString(selectedIndex),icon);
    }
  }

  /**
   * Turns checked rows into addresses by reading contacts at the same index; it returns null when
   * the list was never opened, is empty or has nothing checked.
   */
  private MailAddress[] selectedRecipients(List list) {
    MailAddress[] recipients=null;
    if ( list !=null){
      int contactCount= list.size();
      if (contactCount!=0){
        boolean[] flags=new boolean[contactCount];
        int selectCount= list.getSelectedFlags(flags);
        if (selectCount!=0){
          recipients=new MailAddress[selectCount];
          Contact contact=null;
          int recipientCount=0;
          for (int i=0;i<contactCount;i++){
            if (flags[i]) {
              contact=(Contact)contacts.elementAt(i);
              recipients[recipientCount++]=new MailAddress(contact.address,contact.displayName);
            }
          }
        }
      }
    }
    return recipients;
  }

  
  /**
   * Saves any address not already among the contacts (case-insensitive match) as a new contact,
   * using an empty name when there is none.
   */
  private void addRecipients(MailAddress[] addresses){
    if (addresses==null) {
      return;
    }
    
    int addressCount=addresses.length;
    for (int i=0;i<addressCount;i++){
      String s=addresses[i].getAddress().toLowerCase();
      int contactCount = contacts.size();
      int index;
      for (index=0;index<contactCount && !((Contact)contacts.elementAt(index)).address.toLowerCase().equals(s);index++);
      if (index==contactCount){
        MailAddress address = addresses[i];
        String name = address.getName();
        if (name == null) {
          name = "";
        }
        saveContact(name,address.getAddress(),null);
      }
    }
  }

  /**
   * Writes the name and address as a new record, then finds the sorted position by binary search
   * on the label and inserts the contact into the vector and into each open list at that same
   * index.
   */
  private void saveContact(String name,String address,List list) {
    Contact contact;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeUTF(name);
      out.writeUTF(address);
      out.flush();
    }catch(IOException e){}

    RecordStore store=null;
    try {
      store=RecordStore.openRecordStore("hot_contact",true);
      byte[] contactData = bytes.toByteArray();
      contact=new Contact(this,-1,name,address);
      contact.recordId=store.addRecord(contactData,0,contactData.length);
      int low=0;
      int high=contacts.size()-1;
      int cResult=0;
      int mid=0;
      // Example: labels [ann, bob, dan], inserting "cat": mid 1 gives 1, so low becomes 2; mid 2
      // gives -1, so high becomes 1; the loop ends and "cat" goes at index 2.
      for(String s=contactLabel(contact);low<=high;){
        mid=(low+high)/2;
        cResult=compareStrings(s,contactLabel((Contact)contacts.elementAt(mid)));
        if (cResult==1){
          low=mid+1;
        }else if (cResult==-1){
          high=mid-1;
        }else{
          break;
        }
      }

      // If the last comparison found the new label larger, it belongs after mid; for example,
      // "eve" in the list above ends with mid 2 and is inserted at 3.
      if (cResult==1) mid++;

      contacts.insertElementAt(contact,mid);
      if ( list !=null){
        list.insert(mid,contactLabel(contact),null);
      }
      // The list passed in was already updated above, so it is skipped here to avoid inserting the
      // row twice.
      if (toList!=null && toList!=list) toList.insert(mid,contactLabel(contact),null);
      if (ccList!=null && ccList!=list) ccList.insert(mid,contactLabel(contact),null);
      if (bccList!=null && bccList!=list) bccList.insert(mid,contactLabel(contact),null);

    } catch (RecordStoreException e) {
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException closeException) {
      }
    }
  }

  
  /**
   * The client returns a fixed-size array padded with trailing nulls. A full array is returned
   * unchanged, and otherwise the leading non-null entries are copied. Null is returned when the
   * first slot is empty.
   */
  private MailMessage[] trimMessages(MailMessage[] messages) {
    int messageCount = 0; 
    if (messages==null || messages[messages.length-1] !=null){
      return messages;
    }
    messageCount=messages.length;
    int i;
    for (i=0;i<messageCount;i++){
      if (messages[i]==null){
        break;
      }
    }
    if (i==0){
      return null;
    }
    MailMessage[] newMessages=new MailMessage[i];
    for (i=newMessages.length-1;i>=0;i--){
      newMessages[i]=messages[i];
    }
    return newMessages;
  }

  private void showCompose(String subject, String screenTitle) {
    // Clears the cached recipient lists so that each compose starts with fresh checks and the
    // reply prefill applies again.
    bccList = ccList = toList = null;
    composeForm = new Form(screenTitle);

    composeForm.append(new TextField("Subject:", subject, 1024, TextField.ANY));
    // The append-original choice is offered only for reply and reply all, at item 1; the body is
    // always the last item, where the send path reads it.
    if (lastCommand != null && lastCommand != forwardCommand) {
    
      ChoiceGroup appendOriginal = new ChoiceGroup(null, Choice.MULTIPLE);
      appendOriginal.append("Append original message", null);
      appendOriginal.setSelectedIndex(0, true);
      composeForm.append(appendOriginal);
    }
    composeForm.append(new TextField("Body:", null, 1024, TextField.ANY));
    composeForm.addCommand(backCommand);
    composeForm.addCommand(toCommand);
    composeForm.addCommand(ccCommand);
    composeForm.addCommand(bccCommand);
    composeForm.addCommand(sendCommand);
    composeForm.setCommandListener(this);
    display.setCurrent(composeForm);
  }

  
  private void showAccountForm(boolean firstTime) {
    accountForm=new Form("Hotmail");
    accountForm.append(new TextField("User name: ",userName,128,TextField.ANY));
    accountForm.append(new TextField("Password: ", password, 128, TextField.ANY | TextField.PASSWORD));
    // The first-time form has only user name and password and no Cancel; the save path tells the
    // two apart by form size.
    if (!firstTime) {
      accountForm.append(new TextField("Display name: ", displayName, 128, TextField.ANY));
      accountForm.append(new TextField("Signature: ", signature, 512, TextField.ANY));
      ChoiceGroup sendAsChoice = new ChoiceGroup("Send email as: ", Choice.EXCLUSIVE,
        new String[]{"HTML", "Plain text"}, null);
        // The selected row index equals sendAsFormat, so 0 is HTML and 1 plain text.
        sendAsChoice.setSelectedIndex(sendAsFormat, true);
      accountForm.append(sendAsChoice);
      accountForm.addCommand(cancelCommand);
    }
    accountForm.addCommand(okCommand);
    accountForm.setCommandListener(this);
    display.setCurrent(accountForm);
  }

  /**
   * Dispatches on the identity of the displayed screen; each screen field is set to null once
   * left, so stale screens fall through to the final branch.
   */
  public void commandAction(Command cmd,Displayable displayed){
    int selIndex=-1;

    if (displayed==alertForm){
      // Cancel on a confirmation simply shows the next screen; OK re-dispatches a null command to
      // it, which the contact list treats as a confirmed delete.
      if (cmd==cancelCommand){
        display.setCurrent(alertNextScreen);
      }else if (alertNextScreen != null){
        commandAction(null,alertNextScreen);
      }else{
        if (alertReturnScreen != null) {
          display.setCurrent(alertReturnScreen);
        } else {
          showMessages();
        }
      }
      alertForm=null;
    }else if (displayed==messageList){
      if (cmd==backCommand){
        // Pops the current page; showMessages then draws the previous page, or the purge prompt or
        // main menu when none is left.
        messagePages.removeElement(messagePages.lastElement());
        showMessages();
      }else if (cmd==openCommand || cmd==List.SELECT_COMMAND){
        selIndex=messageList.getSelectedIndex();
        MailMessage message=((MailMessage[])messagePages.lastElement())[selIndex];
        if (message.getType()==2){
          selectedMessageIndex=selIndex;
          message.unread=false;
          display.setCurrent(prepareClientScreen(null,true));
          pendingAction=3;

          client.setImageCommand(fullImageCommand);
          client.openMessage(message.getId(),message.getFolder(),accountUrl,password);
        }else{
          // Opening a folder row restarts paging but keeps the stack, so Back from the folder's
          // first page returns to the folder list.
          pageStartId=-1;
          pageStartOffset=-settings[1];
          listFolder(message.getFolder());
        }
      }else if (cmd==detailsCommand){
        showDetails(messageList);
      }else if (cmd==deleteCommand){
        toggleMark(null,false);
      }else if (cmd==undeleteCommand){
        toggleMark(null,true);
      }else if (cmd==purgeCommand){
        purgeMarked();
      }else if (cmd==nextPageCommand){
        // The next page is computed from the last row's id: with id 25 and a page size of 10, the
        // start id becomes 24 and the offset 15, both clamped at 0. The folder is taken from the
        // first message row, or from row 0.
        String s;
        if (messagePages.size()==0) {
          // With nothing shown yet, paging restarts and the folder is null.
          resetPaging();

          s=null;
        }else{
          MailMessage[] page=(MailMessage[])messagePages.lastElement();
          int count= page.length;
          if (count==0) {
            resetPaging();
            s=null;
          } else {
            int id = page[count-1].getId();
            pageStartId = id - 1;
            pageStartOffset = id - settings[1];
            if (pageStartId < 0) {
              pageStartId = 0;
            }

            if (pageStartOffset < 0) {
              pageStartOffset = 0;
            }

            s=page[0].getFolder();
            for (int j=0;j<page.length;j++){
              if (page[j].getType()==2){
                s=page[j].getFolder();
                break;
              }
            }
          }
        }
        listFolder(s);
      }
    }else if (displayed==welcomeForm){
      welcomeForm=null;
      if (userName==null) {
        showAccountForm(true);
      } else {
        display.setCurrent(mainMenu);
      }
    }else if (displayed==mainMenu) {
      if (cmd==exitCommand){
        destroyApp(false);
        notifyDestroyed();
        return;
      }

      selIndex=mainMenu.getSelectedIndex();
      // the "Register" entry is missing once registered
      if (MailCanvas.registered && selIndex>=5) selIndex++;
      switch (selIndex){
        case 0:
        lastCommand=null;
        // Receive starts a new session with no marks and a fresh page stack, and lists the inbox
        // only when settings[4] is 1.
        markedMessages=new Vector();
        resetPaging();
        if (settings[4]==1) {
          listFolder("inbox");

        } else {
          listFolder(null);
        }
        break;

        case 1:
        lastCommand=null;
        replySourceScreen=mainMenu;
        showCompose(null,"Compose");
        break;

        case 2:
        showAccountForm(false);
        break;

        case 3:
        showRecipientList(null,selectCommand, mainMenu,"Contacts", mainMenu);
        break;

        case 4:
        int headerMode;
        boolean isSubject;
        String s;
        ChoiceGroup choices;
        settingsForm=new Form("Settings");
        settingsForm.addCommand(cancelCommand);
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(advancedCommand);
        choices=new ChoiceGroup(null,Choice.MULTIPLE);
        choices.append("Enable images",null);
        choices.setSelectedIndex(0,settings[0]==1);

        choices.append("Use small fonts",null);
        choices.setSelectedIndex(1,settings[3]==1);

        choices.append("Start in inbox",null);
        choices.setSelectedIndex(2,settings[4]==1);
        settingsForm.append(choices);
        choices=new ChoiceGroup("Header display:",Choice.MULTIPLE);
        choices.append("From",null);
        choices.append("Subject",null);
        headerMode=settings[2];
        // The stored header mode becomes two checkboxes: mode 2 checks both.
        boolean isFrom=(headerMode==0 || headerMode==2);
        isSubject=(headerMode==1 || headerMode==2);
        if (isFrom) choices.setSelectedIndex(0,true);
        if (isSubject) choices.setSelectedIndex(1,true);
        settingsForm.append(choices);

        s=""+settings[1];
        // The field holds at most two digits, so any page size entered fits in the settings byte.
        settingsForm.append(new TextField("Messages per display: ",s,2,TextField.NUMERIC));
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
        break;

        case 5:
        display.setCurrent(prepareClientScreen(mainMenu,false));
        client.loadUrl("sampleware:register",true);
        break;
        
        case 6:
        display.setCurrent(prepareClientScreen(mainMenu,false));
        // Sends the device's key names for the four game keys with the guide request.
        NameValue[] params = {
          new NameValue("A",client.getKeyName(client.getKeyCode(Canvas.GAME_A))),
          new NameValue("B",client.getKeyName(client.getKeyCode(Canvas.GAME_B))),
          new NameValue("C",client.getKeyName(client.getKeyCode(Canvas.GAME_C))),
          new NameValue("D",client.getKeyName(client.getKeyCode(Canvas.GAME_D)))
        };
        client.loadRequest("sampleware.example/hv-1.0/guide/",null,null,params,"UTF-8",false);
        break;
        
        case 7:
        display.setCurrent(prepareClientScreen(mainMenu,false));
        client.loadUrl("sampleware.example/hv-1.0/",false);
        break;
      }
    }else if (displayed==settingsForm){
      if (cmd==cancelCommand){
        display.setCurrent(mainMenu);
        settingsForm=null;
      } else if (cmd==advancedCommand){
        advancedForm=new Form("Advanced");
        advancedForm.addCommand(okCommand);
        advancedForm.addCommand(cancelCommand);
        ChoiceGroup choices=new ChoiceGroup("Connection port: ",Choice.EXCLUSIVE,new String[]{"80","8080"},null);
        choices.setSelectedIndex(settings[5],true);
        advancedForm.append(choices);
        advancedForm.setCommandListener(this);
        display.setCurrent(advancedForm);
      }else{
        // Reads the form items by position: flags at item 0, header checkboxes at item 1, page
        // size at item 2.
        ChoiceGroup choices=(ChoiceGroup)settingsForm.get(0);
        settings[0]=choices.isSelected(0) ? (byte)1 : (byte)0;
        settings[3]=choices.isSelected(1) ? (byte)1 : (byte)0;
        settings[4]=choices.isSelected(2) ? (byte)1 : (byte)0;

        choices=(ChoiceGroup)settingsForm.get(1);
        boolean isFrom=choices.isSelected(0);
        int headerMode;
        // Both boxes give mode 2 and From alone gives 0; Subject alone and no box at all both give
        // 1.
        if (isFrom && choices.isSelected(1)) {
          headerMode=2;
        } else if (isFrom) {
          headerMode=0;
        } else {
          headerMode=1;
        }
        settings[2]=(byte)headerMode;
        try{
          String s=((TextField)settingsForm.get(2)).getString();
          int i=Integer.parseInt(s);
          // Zero, a negative value or unparsable text falls back to 10 messages per page.
          if (i>0){
            settings[1]=(byte)i;
          }else{
            settings[1]=10;
          }
        }catch (Exception exception){
          settings[1]=10;
        }
        saveRecord(settings,"Settings");
       
        // A new command object; the next showMessages adds it, because the message list is rebuilt
        // each time.
        nextPageCommand=new Command("Next "+settings[1],Command.SCREEN,995);
       
        display.setCurrent(mainMenu);
        settingsForm=null;
      }
    }else if (displayed==advancedForm) {
      if (cmd != cancelCommand) {
        ChoiceGroup choices = (ChoiceGroup)advancedForm.get(0);
        // The first row selects port 80 (0) and the second port 8080 (1); the base URL is rebuilt
        // at once.
        settings[5] = choices.isSelected(0) ? (byte)0 : (byte)1;
        saveRecord(settings, "Settings");
        updateBaseUrl();
      }
      display.setCurrent(settingsForm);
      advancedForm = null;

    }else if (displayed==contactList){
      if (cmd==backCommand){
        display.setCurrent(contactReturnScreen);
      }else{
        if (cmd==List.SELECT_COMMAND){
          // Selecting a contact row opens it for editing.
          cmd=editCommand;
        }
        // OK appears only on recipient lists and returns to the compose form, keeping the checks.
        if (cmd==okCommand){
          display.setCurrent(composeReturnScreen);
        }else if (cmd==deleteCommand){
          selIndex=contactList.getSelectedIndex();
          Contact contact=(Contact)contacts.elementAt(selIndex);
          showAlert("Delete","Delete contact \""+contactLabel(contact)+"\"?",null,contactList);
        }else{
          String s;
          // A null command comes from the delete confirmation: the form is built with the title
          // "Delete" and dispatched straight back as a delete, without being shown.
          if (cmd==null){
            s="Delete";
          }else{
            s=cmd.getLabel();
          }
          contactForm=new Form(s);
          Contact contact;
          if (cmd==newCommand){
            contact=new Contact(this,-1,null,null);
          }else{
            selIndex=contactList.getSelectedIndex();
            contact=(Contact)contacts.elementAt(selIndex);
          }
          contactForm.append(new TextField("Display name: ",contact.displayName,128,TextField.ANY));
          contactForm.append(new TextField("Email address: ",contact.address,128,TextField.EMAILADDR));
          if (cmd==null){
            commandAction(deleteCommand,contactForm);
          }else{
            contactForm.addCommand(okCommand);
            contactForm.addCommand(cancelCommand);
            contactForm.setCommandListener(this);
            display.setCurrent(contactForm);
          }
        }
      }
    }else if (displayed==accountForm){
      if (cmd==okCommand){
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(bytes);
        try{
          String s=((TextField)accountForm.get(0)).getString().trim();
          // A 12-character domain suffix is removed, so only the local part is stored; the From
          // address adds the same suffix again when sending.
          if (s.toLowerCase().endsWith("@hotmail.com")){
            s=s.substring(0,s.length()-12);
          }
          userName=s;
          out.writeUTF(s);
          password=((TextField)accountForm.get(1)).getString();
          out.writeUTF(password);
          // The full form has five items; the first-time form stores empty strings and HTML format
          // for the missing fields.
          if (accountForm.size()>2){
            displayName=((TextField)accountForm.get(2)).getString();
            signature=((TextField)accountForm.get(3)).getString();
            sendAsFormat=(byte)((ChoiceGroup)accountForm.get(4)).getSelectedIndex();
          }else{
            displayName=signature="";
            sendAsFormat=0;
          }
          out.writeUTF(displayName);
          out.writeUTF(signature);
          out.writeByte(sendAsFormat);
          out.flush();
          
          saveRecord(bytes.toByteArray(),"hot_account");
        }catch (IOException e){
        }
      }
      display.setCurrent(mainMenu);
      accountForm=null;
    }else if (displayed==contactForm){
      if (cmd==cancelCommand){
        if (contacts.size()==0){
          display.setCurrent(contactReturnScreen);
        }else{
          display.setCurrent(contactList);
        }
      }else{
        boolean validEntry=true;
        String title=displayed.getTitle();
        // New and Edit require an address that contains both '@' and '.'; a delete skips this
        // check.
        if (title=="New" || title=="Edit"){
          String address=((TextField)contactForm.get(1)).getString();
          if(address==null || address.length()==0 || address.indexOf('@')== -1 || address.indexOf('.')== -1){
            display.setCurrent(new Alert("Error","A valid email address must be entered",null,AlertType.ERROR));
            validEntry=false;
          }
        }

        if (validEntry){
          // Edit deletes the old record and saves a new one, so the contact gets a new record id
          // and moves to its sorted position.
          if (title=="Delete" || title=="Edit"){
            RecordStore store=null;
            try{
              store=RecordStore.openRecordStore("hot_contact",false);
              store.deleteRecord(((Contact)contacts.elementAt(contactList.getSelectedIndex())).recordId);
            }catch (RecordStoreException e){
            }finally{
              try{
                if (store!=null) store.closeRecordStore();
              }catch(RecordStoreException closeException){
              }
              // The in-memory entry and the list row are removed in finally, so they go even when
              // the store delete fails.
              contacts.removeElementAt(contactList.getSelectedIndex());
              contactList.delete(contactList.getSelectedIndex());
            }
          }

          if (title == "Edit" || title == "New") {
            String name = ((TextField) contactForm.get(0)).getString();
            String address = ((TextField) contactForm.get(1)).getString();
            saveContact(name,address,contactList);
          }

          // Deleting the last contact leaves the empty list for the main menu.
          if (contactList.size()==0){
            display.setCurrent(mainMenu);
          }else{
            display.setCurrent(contactList);
          }
        }
      }
    }else if (displayed==client){
      if (cmd==backCommand){
        client.stopLoading();
        // Without history, Back leaves the canvas; otherwise it pops the last recorded step and
        // replays it.
        if (undoSteps==null || undoSteps.isEmpty()) {
          if (previousScreen != null) {
            display.setCurrent(previousScreen);
          } else {
            showMessages();
          }

        } else {
          NameValue[] stepParams=(NameValue[])undoParams.lastElement();
          String step=(String)undoSteps.lastElement();
          String stepUrl=step.substring(1);
          int len=undoParams.size()-1; // last element index
          undoParams.removeElementAt(len);
          undoSteps.removeElementAt(len);
          skipNextUndo=true;
          // A step starting with P or p is replayed as a POST with its saved parameters; any other
          // step is loaded by URL.
          if (step.charAt(0)=='P' || step.charAt(0)=='p'){
            client.loadRequest(stepUrl,"POST",null,stepParams,null,false);
          }else{
            client.loadUrl(stepUrl,false);
          }
        }
      }else if (cmd==stopCommand){
        client.stopLoading();
        client.removeCommand(cmd);
      }else if (cmd==messagesCommand){
        showMessages();
      }else if (cmd==detailsCommand){
        showDetails(client);
      }else if (cmd==replyCommand || cmd==replyAllCommand || cmd==forwardCommand){
        lastCommand=cmd;
        selIndex=messageList.getSelectedIndex();
        MailMessage targetMessage=((MailMessage[])messagePages.lastElement())[selIndex];
        String subject=targetMessage.getSubject();
        // Forward uses "Fw" and clears the recipients; reply and reply all prefill them from the
        // original message.
        String prefix=(lastCommand==forwardCommand) ? "Fw" : "Re";
        replySourceScreen=display.getCurrent();
        if (lastCommand==forwardCommand){
          toRecipients=ccRecipients=null;
        }else{
          MailAddress from=targetMessage.getFrom();
          if (from!=null){
            toRecipients=new MailAddress[1]; // for Reply operation
            toRecipients[0]=from;
          }else{
            toRecipients=null;
          }

          if (cmd==replyAllCommand){
            MailAddress[] toAddresses=targetMessage.getTo();
            if (toAddresses==null) toAddresses=new MailAddress[0];
            // Reply all puts the sender first and then every To address: a sender plus two To
            // addresses gives three recipients.
            int first=(from!=null) ? 1 : 0;
            toRecipients=new MailAddress[first+toAddresses.length];
            if (from!=null) toRecipients[0]=from;
            for (int j=0;j<toAddresses.length;j++) {
              toRecipients[j+first]=toAddresses[j];
            }
            ccRecipients=targetMessage.getCc();
          }else{
            ccRecipients=null;
          }

          // Unknown recipients are saved as contacts so that the recipient lists can show them and
          // preselect them.
          addRecipients(toRecipients);
          addRecipients(ccRecipients);
        }
        // The prefix is added only when the trimmed subject does not already start with it
        // (ignoring case), which avoids "Re: Re:".
        if (subject!=null && !subject.trim().toLowerCase().startsWith(prefix.toLowerCase()+":")){
          subject=prefix+": "+subject;
        }
        showCompose(subject,lastCommand.getLabel());
      }else if (cmd==fullImageCommand){
        client.showFullImage();
      }else if (fromMessageList){
        commandAction(cmd,messageList);
      }
    }else if (displayed==composeForm){
      if (cmd==backCommand){
        display.setCurrent(replySourceScreen);
        composeForm=null;
        toRecipients=ccRecipients=null;
      }else if (cmd==sendCommand){
        // hasMissingPrimary is true unless the To list has a checked row. Sending is refused when
        // nothing is checked and either no To address is prefilled or the To list has been opened,
        // so once the list is opened its checks replace the prefill.
        boolean hasMissingPrimary=true;
        if (toList !=null && toList.size()!=0){
          boolean[] b=new boolean[toList.size()];
          if ( toList.getSelectedFlags(b)!=0) hasMissingPrimary=false;
        }
        boolean hasMissingTo=true;
        if (toRecipients!=null && toRecipients.length!=0){
          hasMissingTo=false;
        }
        if (hasMissingPrimary && (hasMissingTo || toList !=null && hasMissingTo==false)){
          display.setCurrent(new Alert("Error","At least one primary recipient is required",null,AlertType.ERROR));
        }else{
          outgoingMessage=new MailMessage();
          outgoingMessage.setSubject(((TextField)composeForm.get(0)).getString());
          // Cc comes from the Cc list, except that the reply-all prefill is used when neither the
          // To nor the Cc list has been opened.
          MailAddress[] ccRecipients=selectedRecipients(ccList);
          MailAddress[] toRecipients;
          if (hasMissingPrimary){
            toRecipients=this.toRecipients;
            if (this.ccList==null) ccRecipients=this.ccRecipients;
          }else{
            toRecipients=selectedRecipients(toList);
          }
          outgoingMessage.setTo(toRecipients);
          outgoingMessage.setCc(ccRecipients);
          outgoingMessage.setBcc(selectedRecipients(bccList));
          outgoingMessage.setFrom(new MailAddress(userName+"@hotmail.com",displayName));
          String message=((TextField)composeForm.get(composeForm.size()-1)).getString();
          if (message==null) message="";
          if (signature !=null && signature.length()>0){
            // The signature follows the body after a line break that suits the format: an HTML
            // break tag or a newline.
            message=message+((sendAsFormat==0) ? "<br/>" : "\n")+signature;
          }
          outgoingMessage.setBody(message);
          display.setCurrent(prepareClientScreen(composeForm,true));
          String s="text/";
          if (sendAsFormat==0) {
            s=s+"html";
          }else {
            s=s+"plain";
          }
          pendingAction=4;
          // Reply and forward forms have titles other than "Compose"; the original message is
          // attached for a forward, or for a reply whose append box is still checked.
          if (!composeForm.getTitle().equals("Compose") 
              && (lastCommand==forwardCommand || ((ChoiceGroup)composeForm.get(1)).isSelected(0))) { 
            MailMessage original=((MailMessage[])messagePages.lastElement())[selectedMessageIndex];
            client.sendMessage(outgoingMessage,s,original.messageNumber,original.getFolder(),
              (lastCommand==forwardCommand),accountUrl,password,"<hotmail>",userName,password);
          } else {
            client.sendMessage(outgoingMessage,s,-1,null,false,null,null,"<hotmail>",userName,password);
          }
          composeForm=null;
          this.toRecipients=this.ccRecipients=null;
        }
      }else if (cmd==toCommand || cmd==bccCommand || cmd==ccCommand){
        showRecipientList(cmd,okCommand,composeForm,cmd.getLabel(),composeForm);
      }
    }else if (displayed==purgeForm){
      if (cmd==backCommand){
        // Back on the purge prompt discards every mark, not only the marks of the folder named.
        markedMessages.removeAllElements();
        display.setCurrent(mainMenu);
        purgeForm=null;
      }else{
        purgeMarked();
      }
    }else{
      display.setCurrent(mainMenu);
    }
  }

  /**
   * Reduces the case-insensitive comparison to exactly -1, 0 or 1, because saveContact tests for 1
   * and -1 and compare returns these values as RecordComparator results.
   */
  private static int compareStrings(String first,String second) {
    int i = first.toLowerCase().compareTo(second.toLowerCase());
    if (i > 0) {
      return 1;
    }
    if (i < 0) {
      return -1;
    } else {
      return 0;
    }
  }

  /**
   * Orders two contact records by name, or by address when the name is blank, matching
   * contactLabel. A record that cannot be read is ordered after the other (1).
   */
  public int compare(byte[] first,byte[] second) {
    DataInputStream firstStream=new DataInputStream(new ByteArrayInputStream(first));
    DataInputStream secondStream=new DataInputStream(new ByteArrayInputStream(second));
    String firstName;
    String secondName;
    try {
      firstName=firstStream.readUTF();
      secondName=secondStream.readUTF();
      if (firstName==null || firstName.trim().length()==0) firstName=firstStream.readUTF();
      if (secondName==null || secondName.trim().length()==0) secondName=secondStream.readUTF();
    }catch (IOException e) {
      return 1;
    }
    return compareStrings(firstName,secondName);
  }
}
