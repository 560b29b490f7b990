/*
 * Sends mail over SMTP with SSL and reads the POP3 inbox for App Inventor blocks, reporting every
 * outcome through events. Send checks the credentials and addresses, then runs SendingMail on a
 * background thread. Check and Fetch each start an AsyncTask that connects to a pop3s store, walks
 * at most maxRead messages of the INBOX, publishes progress and builds a JSON array. Background
 * results go back through activity.runOnUiThread, so Sent, Checked and Fetched fire on the UI
 * thread. Hosts, ports, credentials, the save directory and the HTML flag are fields shared by all
 * three paths and read when each operation runs, so properties set before a call take effect for
 * it. The constructor also registers mail content handlers and installs a handler for uncaught
 * exceptions across the whole process.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The version attribute points at VERSION. The two listed jars supply the javax.mail and
 * javax.activation classes used below. INTERNET covers the SMTP and POP3 connections, and the
 * storage permissions cover reading files to attach and saving fetched attachments and images.
 */
@ DesignerComponent(
		category = ComponentCategory.EXTENSION,
		description = "Mail extension. Version 1a as of 2016-08-11 for App Inventor version nb150 and Companion version 2.38.",
        iconName = "https://extensions.example/images/icon16.png",
		nonVisible = true,
		version = TaifunMail.VERSION)
@ SimpleObject(external = true)
@UsesLibraries(libraries = "android-mail-1.5.5.jar, android-activation-1.5.5.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET, "
        + "android.permission.READ_EXTERNAL_STORAGE, "
        + "android.permission.WRITE_EXTERNAL_STORAGE")

public class TaifunMail extends AndroidNonvisibleComponent implements Component {
    // Compile-time constant, so the annotation above can use it as its version value.
    public static final int VERSION = 1;

	private static final String LOG_TAG = "TaifunMail";
	// Turns a crash into a text report made of the full stack trace followed by device and
	// firmware fields from Build. It hands that report to a new start of the same activity class,
	// then ends the process.
	public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
		  private final Activity myContext;
		  private final String LINE_SEPARATOR = "\n";
		  public ExceptionHandler(Activity context) {
		    myContext = context;
		  }
		  public void uncaughtException (Thread thread, Throwable exception) {
		    StringWriter stackTrace = new StringWriter();
		    exception.printStackTrace(new PrintWriter(stackTrace));
		    String errorReport = stackTrace.toString();
		    String brand = Build.BRAND;
		    String device = Build.DEVICE;
		    String model = Build.MODEL;
		    String id = Build.ID;
		    String product = Build.PRODUCT;
		    String sdk = Build.VERSION.SDK;
		    String release = Build.VERSION.RELEASE;
		    String incremental = Build.VERSION.INCREMENTAL;
		    // The intent targets the class of the stored activity, so the screen that created the
		    // component is the one started again.
		    Intent intent = new Intent (myContext, myContext.getClass());
		    errorReport = "************ CAUSE OF ERROR ************\n\n" + errorReport +
		      "\n************ DEVICE INFORMATION ***********\n" +
		      "Brand: " + brand + "\n" +
		      "Device: " + device + "\n" +
		      "Model: " + model + "\n" +
		      "Id: " + id + "\n" +
		      "Product: " + product + "\n" +
		      "\n************ FIRMWARE ************\n" +
		      "SDK: " + sdk + "\n" +
		      "Release: " + release + "\n" +
		      "Incremental: " + incremental + "\n";
		    // The whole report travels as a string extra under the key "error", where the
		    // restarted activity can read it.
		    intent.putExtra("error", errorReport);
		    
		    myContext.startActivity(intent);
		    // The process is killed right after startActivity is requested. System.exit with
		    // status 10 is reached only if the process is still running after killProcess.
		    android.os.Process.killProcess(android.os.Process.myPid());
		    System.exit(10);        
		  }
		}
	// define variables
	private boolean isRepl = false;
	private ComponentContainer container;
	// Username, password and from are null until set. Send rejects null or empty values before any
	// background work starts.
	private String username;
    private String password;
    private String from;
    private Context context;
    // Used for runOnUiThread in every background path and given to the ExceptionHandler, so it
    // must be the hosting Activity.
    private final Activity activity;
    
    // These defaults match the designer defaults below. Port 465 fits the SSL socket factory that
    // SendingMail configures, and 995 fits the pop3s store.
    private String smtpHost = "smtp.gmail.com";
    private int smtpPort = 465;
    private String pop3Host = "pop.gmail.com";
    private int pop3Port = 995;
    // Caps how many messages Check and Fetch read per call (see getMax).
    private int maxRead = 10;
    // Relative name resolved against external storage by completeFileName, so the default "AI"
    // ends up as <external storage>/AI.
    private String saveDirectory = "AI";
    // Read by addBody each time a message is built, so a change affects only later sends.
    private boolean htmlFormat = false;

	
    public TaifunMail(ComponentContainer container){
		super(container.$form());
		
		// determine if running in Companion or standalone app
	    if (this.form instanceof ReplForm) {
	      this.isRepl = true;
	    }

	    this.container = container;
        this.context = container.$context();
        // The same context object is stored twice, once as Context and once as the Activity needed
        // for runOnUiThread.
        this.activity = container.$context();
		Log.d(LOG_TAG, "TaifunMail Created");
		
		// adding text handlers to the command map
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		  // With these entries, getContent returns a String for text parts and a Multipart for
		  // multipart content. writeMessage and writeMultipart depend on this when they call
		  // toString or cast to Multipart.
		  mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		  mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		  mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		  mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		  mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		// The command map is process-wide. Each new instance of the component adds the same
		// entries to it again.
		CommandMap.setDefaultCommandMap(mc);
		// Replaces the handler for the whole process. Any uncaught exception on any thread starts
		// the screen's own activity again with the error report and then kills the process.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(activity));
	}
    
    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "SMTP host")
    public String SmtpHost() {
      return smtpHost;
    }

    @DesignerProperty(
        defaultValue = "smtp.gmail.com",
        editorType = "string")
    @SimpleProperty
    public void SmtpHost(String smtpHost) {
      this.smtpHost = smtpHost;
    }

    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = " SMTP port")
    public int SmtpPort() {
      return smtpPort;
    }

    @DesignerProperty(
        defaultValue = "465",
        editorType = "non_negative_integer")
    @SimpleProperty
    public void SmtpPort(int smtpPort) {
      this.smtpPort = smtpPort;
    }
    
    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "POP3 host")
    public String Pop3Host() {
      return pop3Host;
    }

    @DesignerProperty(
        defaultValue = "pop.gmail.com",
        editorType = "string")
    @SimpleProperty
    public void Pop3Host(String pop3Host) {
      this.pop3Host = pop3Host;
    }

    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "POP3 port")
    public int Pop3Port() {
      return pop3Port;
    }

    @DesignerProperty(
        defaultValue = "995",
        editorType = "non_negative_integer")
    @SimpleProperty
    public void Pop3Port(int pop3Port) {
      this.pop3Port = pop3Port;
    }
    
    // With 0, no messages are read, yet Checked still reports the full inbox count as number.
    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "POP3 port")
    public int MaxRead() {
      return maxRead;
    }

    @DesignerProperty(
        defaultValue = "10",
        editorType = "non_negative_integer")
    @SimpleProperty
    public void MaxRead(int maxRead) {
      this.maxRead = maxRead;
    }
    
    @DesignerProperty(
        defaultValue = "AI",
        editorType = "string")
    @SimpleProperty
    public void SaveDirectory(String saveDirectory) {
      this.saveDirectory = saveDirectory;
    }

    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "directory to save attachments after fetching emails")
    public String SaveDirectory() {
      return saveDirectory;
    }
    
    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "username")
    public String Username() {
      return username;
    }

    @DesignerProperty(
        editorType = "string")
    @SimpleProperty
    public void Username(String username) {
      this.username = username;
    }
    

    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "password")
    public String Password() {
      return password;
    }

    // Read by getPasswordAuthentication when sending and by store.connect when checking or
    // fetching.
    @DesignerProperty(
        editorType = "string")
    @SimpleProperty
    public void Password(String password) {
      this.password = password;
    }
    
    @SimpleProperty(
      category = PropertyCategory.BEHAVIOR,
      description = "from (i.e. the email address of the sender of a message)")
    public String From() {
      return from;
    }
    
    @DesignerProperty(
        editorType = "string")
    @SimpleProperty
    public void From(String from) {
      this.from = from;
    }
    
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "whether text should be sent in HTML format")
    public boolean HtmlFormat() {
        return htmlFormat;
    }

    // True wraps the body in BODY tags and sends it as text/html. False sends it as plain text.
    @DesignerProperty(
            defaultValue = "False",
            editorType = "boolean")
    @SimpleProperty
    public void HtmlFormat(boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }
    
    @SimpleFunction (description = "Send email. Subject and To address are mandatory. For To, Cc and Bcc you can add several addresses, use a comma as delimiter. "
            + "Also you can add several attachments, use a comma as delimiter. You can't send attachments from the assets of the app.")
	public void Send(final String subject, final String body, final String to, final String cc, final String bcc, final String attachments) {
    	Log.d(LOG_TAG, "Send");
    	if (username == null || username.length() == 0) {
            Sent(false, "Please set username!");
    	} else if (password == null || password.length() == 0) {
            Sent(false, "Please set password!");
    	} else if (from == null || from.length() == 0) {
            Sent(false, "Please set from address!");
    	} else if (to == null || to.length() == 0) {
            Sent(false, "Please set to address!");
    	} else if (subject == null || subject.length() == 0) {
            Sent(false, "Please set subject!");
    	} else {
	    	AsynchUtil.runAsynchronously(new Runnable() {
	            @Override
				public void run() {
	                AsyncSend(subject, body, to, cc, bcc, attachments);
	            }
	        });
        }
	}
    private void AsyncSend(String subject, String body, String to, String cc, String bcc, String attachments) {
    	String ccOrNull = (cc.length() == 0) ? null : cc;
    	String bccOrNull = (bcc.length() == 0) ? null : bcc;
    	SendingMail sender = new SendingMail(to, ccOrNull, bccOrNull);
        sender.send(subject, body, attachments);
    }
	// Called on the UI thread from the validation branch of Send and from
	// SendingMail.BackToUiThread. The response is a status text.
	@SimpleEvent (description = "Event indicating that email has been sent.")
	public void Sent(boolean successful, Object response) {
		Log.d(LOG_TAG, "Sent, response: " + response);
		EventDispatcher.dispatchEvent(this, "Sent", successful, response);
	}
	
	// Maps a user path to an absolute path on external storage. Fetch uses it for the save
	// directory, attachments and images, and addAttachments uses it for files to send.
	private String completeFileName(String fileName){
  	  File storageDir = Environment.getExternalStorageDirectory();
  	  String completeFileName = fileName;    
  	  if (fileName.startsWith("file:///")){
  	    completeFileName = fileName.substring(7);
  	  } else if (fileName.startsWith("//")){
  	    completeFileName = fileName.substring(2);
  	    if (isRepl) completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + completeFileName;
  	  } else if (fileName.startsWith("/")) {
  	    if (!fileName.startsWith(storageDir.toString())) completeFileName = storageDir + fileName;
  	  } else {
  	    completeFileName = storageDir + File.separator + fileName;
  	  }
  	  
  	  Log.d(LOG_TAG, "completeFileName= " + completeFileName);
  	  return completeFileName;
  }

	@SimpleFunction (description = "decode a quoted-printable string, which can be found in an email address. " +
	        "Example: =?utf-8?Q?Jane_D=C3=B6e?= will be coverted to Jane D\uFFFDe")
    public String QpDecode(String string) {
		Log.d(LOG_TAG, "QpDecode, string: " + string);
		String dl1 = "=\\?";
	    String dl2 = "\\?Q\\?";
	    String dl3 = "\\?=";
		
	    // Turns both the opening "=?" and the closing "?=" of an encoded word into "?Q?", so one
	    // split yields [prefix, charset, text, suffix]. For "=?utf-8?Q?Jane_D=C3=B6e?=" the tokens
	    // are "", "utf-8", "Jane_D=C3=B6e" and "": the limit -1 keeps the trailing empty token.
	    // Input with a lowercase "?q?" is not matched.
	    String decoded = string.replaceAll(dl1, dl2).replaceAll(dl3, dl2);
	    String[] tokens = decoded.split(dl2, -1);

	    // With fewer than four tokens, the string is returned after the replacements only. That
	    // equals the input whenever the input contains none of "=?", "?Q?" or "?=".
	    if (tokens.length > 3) {
	        String encoding = tokens[1];
	        String qpString = tokens[2];
	        try {
	            // Underscores are turned into spaces before decoding, as quoted-printable in
	            // encoded words uses "_" for a space. Only the first encoded word and the token
	            // after it are kept.
	            InputStream isOut = MimeUtility.decode(new ByteArrayInputStream(qpString.replace("_", " ").getBytes()), "quoted-printable");
	            // An unknown charset name makes getStringFromInputStream throw
	            // UnsupportedEncodingException, which is caught just below.
	            decoded = getStringFromInputStream(isOut, encoding) + tokens[3];
	        } catch (UnsupportedEncodingException e) {
	            Log.e(LOG_TAG, e.getMessage());
	            e.printStackTrace();
	            // On either failure, the exception message is returned as the result, so the block
	            // receives error text instead of an error.
	            decoded = e.getMessage();
	        } catch (MessagingException e) {
	            Log.e(LOG_TAG, e.getMessage());
	            e.printStackTrace();
	            decoded = e.getMessage();
	        }
	    }
	    return decoded;
	}
	
	// Reads the stream line by line with the given charset. readLine drops line terminators and
	// the lines are joined without separators, so "a\r\nb" comes back as "ab". A null stream gives
	// "". A read error is logged and the text read so far is returned.
	private String getStringFromInputStream(InputStream inputStream, String charset) throws UnsupportedEncodingException {
        Log.d(LOG_TAG, "getStringFromInputStream");

        String result = "";
        if (inputStream != null) {
                // The InputStreamReader constructor throws UnsupportedEncodingException for an
                // unknown charset name, before anything is read.
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset));
                StringBuilder sb = new StringBuilder();
                String line;

                try {
                        while ((line = br.readLine()) != null) {
                                sb.append(line);
                        }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                } finally {
                        if (br != null) {
                                try {
                                        br.close();
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                        e.printStackTrace();
                                }
                        }
                }

                result = sb.toString();
        }

        return result;

	}
	    
	@SimpleFunction (description = "Check emails")
	public void Check() {
		Log.d(LOG_TAG, "Check");
    	// Each call creates a new AsyncTask, since one task can run only once. Results arrive
    	// later through CheckingProgress and Checked.
    	new CheckingMails().execute();
	}
	@SimpleEvent (description = "Event indicating that emails have been checked. If Check was successful, the flag 'successful' is true, "
			+ "'number' will be the number of available messages and the following information will be provided in the 'response' "
			+ "in JSON format for each message: number, from, subject, sentDate.")
	public void Checked(boolean successful, int number, Object response) {
		Log.d(LOG_TAG, "Checked, number: " + number + ", response: " + response);
		EventDispatcher.dispatchEvent(this, "Checked", successful, number, response);
	}
    
	@SimpleEvent(description = "Event indicating the progress of the checking process.")
	public void CheckingProgress(int number, int max) {
		Log.d(LOG_TAG, "CheckingProgress: " + number + " of " + max);
		EventDispatcher.dispatchEvent(this, "CheckingProgress", number, max);
	}
	
	 // Returns the smaller of length and maxRead. For example, length 3 gives 3 and length 25
	 // gives 10 when maxRead is 10.
	 private int getMax(int length){
	    	if (length >= maxRead) { 
	    		return maxRead;
	    	} else {
	    		return length;
	    	}
	    }
	
	// Closes the store, and with it the connection, whether or not reading succeeded.
	private void close(Store store) {
		try {
			if (store != null) store.close();
		} catch (MessagingException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@SimpleFunction (description = "Fetch emails.")
	public void Fetch() {
		Log.d(LOG_TAG, "Fetch");
    	// Like Check, a new task is created per call. Results arrive through FetchingProgress and
    	// Fetched.
    	new FetchingMails().execute();
	}
	    
	@SimpleEvent(description = "Event indicating the progress of the fetching process.")
	public void FetchingProgress(int number, int max) {
		Log.d(LOG_TAG, "FetchingProgress: " + number + " of " + max);
		EventDispatcher.dispatchEvent(this, "FetchingProgress", number, max);
	}
	
	@SimpleEvent(description = "Event indicating that emails have been fetched. If Fetch was successful, the flag " 
	        + "'successful' is true and the following information will be provided " 
			+ "in the 'response' in JSON format for each message: from, to, cc, subject, sentDate, contentType, content, " 
	        + "attachments. To keep it simple, only the first To and Cc address will be provided (in case there is one). "
	        + "You can set the directory for the attachments to be stored in the property 'SaveDirectory'.")
	public void Fetched(boolean successful, Object response) {
		Log.d(LOG_TAG, "Fetched, response: " + response);
		EventDispatcher.dispatchEvent(this, "Fetched", successful, response);
	}
    
    // Thrown by addAttachments for asset paths. It is caught in SendingMail.send and reported
    // through Sent(false, ...) with its toString text.
    class TaifunCustomException extends Exception {
		private static final long serialVersionUID = 1L;

		public TaifunCustomException(String message) {
            super(message);
        }
    }
    
    // Connects, lists the first max messages with number, from, subject and sentDate, then reports
    // through Checked. doInBackground runs on a worker thread, and its returned string is only
    // logged by onPostExecute.
    public class CheckingMails extends AsyncTask<Void, Integer, String> {
    	@Override
    	protected void onPreExecute() {
    		Log.d(LOG_TAG, "onPreExceute");
    	}
    	
    	@Override
    	protected String doInBackground(Void... params) {
    	Log.d(LOG_TAG, "doInBackground");
    	    Store store = null;
    	    try{
    	    	Properties props = new Properties();
    	    	props.put("mail.pop3.host", pop3Host);
    	    	props.put("mail.pop3.port", String.valueOf(pop3Port));
    	    	props.put("mail.pop3.starttls.enable", "true");

    	    	// getDefaultInstance caches the first Session per process, and Fetch shares it, so
    	    	// host and port are handed to the store where it connects.
    	    	Session session = Session.getDefaultInstance(props);
    	      
    	    	// "pop3s" selects the SSL variant of POP3, which fits the default port 995.
    	    	store = session.getStore("pop3s");
    	    	store.connect(pop3Host, pop3Port, username, password);

    	    	Folder emailFolder = store.getFolder("INBOX");
    	    	// Opened read-only and closed with close(false), so reading does not delete or
    	    	// expunge messages.
    	    	emailFolder.open(Folder.READ_ONLY);
    	      
    	    	// get msgs
    	    	Message[] messages = emailFolder.getMessages();
    	    	// using a fixed number of message to be retrieved !
    	    	int max = getMax(messages.length);
    	    	Log.d(LOG_TAG, "max:" + max);
    	    	
    	    	JSONArray jsonArray = new JSONArray();
    	    	for (int i = 0; i < max; i++) {
    	    		// Progress is reported 1-based before each message is read. With max 3,
    	    		// CheckingProgress fires with 1 of 3, 2 of 3 and 3 of 3.
    	    		publishProgress(i+1, max);
    	    		
    	    		Message message = messages[i];

    	    		JSONObject jsonMessage = new JSONObject();
    	    		jsonMessage.put("number", i+1);
    	    		// getFrom and getSentDate return null for a message without a From or Date
    	    		// header; its entry then has no "from" or "sentDate".
    	    		if (message.getFrom() != null && message.getFrom().length > 0) {
    	    			jsonMessage.put("from", message.getFrom()[0]);
    	    		}
    	    		// A null subject makes JSONObject.put drop the key, so such an entry has no
    	    		// "subject".
    	    		jsonMessage.put("subject", message.getSubject());
    	    		if (message.getSentDate() != null) {
    	    			jsonMessage.put("sentDate", message.getSentDate().toString());
    	    		}
    	    		jsonArray.put(jsonMessage);
    	    	}
    	    	// The folder is closed before the store. The finally block still calls
    	    	// close(store), which also covers the path where an exception skipped these lines.
    	    	emailFolder.close(false);
    	    	store.close();
                BackToUiThread(true, messages.length, jsonArray);
    	    } catch (Exception e) {
    	    	Log.e(LOG_TAG, e.getMessage());
    	    	e.printStackTrace();
                // Any failure, from connecting to reading a message, gives successful false,
                // number 0 and the exception's toString as the response.
                BackToUiThread(false, 0, e.toString());
    	    } finally {
    	    	close(store);
    	    }
    	    return "onPostExecute";
    	}
    	
    	@Override
    	protected void onProgressUpdate(final Integer... progress) {
    		Log.d(LOG_TAG, "onProgressUpdate: " + progress[0] + " of " + progress[1]);
    		// onProgressUpdate already runs on the UI thread, so runOnUiThread runs the event at
    		// once.
    		activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run(){
    				CheckingProgress(progress[0], progress[1]);
    			}
    		});
    	}

    	@Override
    	protected void onPostExecute(final String result) {
    		Log.d(LOG_TAG, result);
    	}
    	
    	/**
    	 * Posts Checked to the UI thread, because it is called from doInBackground on the worker
    	 * thread.
    	 */
    	private void BackToUiThread(final boolean successful, final int numberOfMessages, final Object response) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                	Checked(successful, numberOfMessages, response);
                }
            });
        }
    }
	    
    // Same connection steps as CheckingMails, but each message is read in full. Attachments and
    // inline images are saved under saveDirectory, and the JSON array is reported through Fetched.
    public class FetchingMails extends AsyncTask<Void, Integer, String> {
    	@Override
    	protected void onPreExecute() {
    		Log.d(LOG_TAG, "onPreExceute");
    	}
    	
    	@Override
    	protected String doInBackground(Void... params) {
    	Log.d(LOG_TAG, "doInBackground");
    	    Store store = null;
    	    try{
    	    	Properties props = new Properties();
    	    	// The store type actually used comes from the getStore argument below, which asks
    	    	// for "pop3s".
    	    	props.put("mail.store.protocol", "pop3");
    	    	props.put("mail.pop3.host", pop3Host);
    	    	// The port is stored as an Integer here, which Properties.getProperty ignores; the
    	    	// store is given pop3Port where it connects.
    	    	props.put("mail.pop3.port", pop3Port);
    	    	props.put("mail.pop3.starttls.enable", "true");
    	    	Session session = Session.getDefaultInstance(props);
    	      
    	    	store = session.getStore("pop3s");
    	    	store.connect(pop3Host, pop3Port, username, password);

    	    	Folder emailFolder = store.getFolder("INBOX");
    	    	emailFolder.open(Folder.READ_ONLY);
    	      
    	    	// get msgs
    	    	Message[] messages = emailFolder.getMessages();
    	    	// using a fixed number of message to be retrieved !
    	    	int max = getMax(messages.length);
    	    	Log.d(LOG_TAG, "max:" + max);
    	    	
    	    	JSONArray jsonArray = new JSONArray();
    	    	// Creates the save directory and any missing parents before the first part is
    	    	// saved. The result is ignored, so an existing directory is fine.
    	    	new File(completeFileName(saveDirectory)).mkdirs();
    	    	for (int i = 0; i < max; i++) {
    	    		publishProgress(i+1, max);
    	    		
    	    		Message message = messages[i];

    	    		JSONObject jsonMessage = writeMessage(message);
    	    		// The "inline" key exists only when writeMultipart saved at least one image,
    	    		// so replaceContent runs only for those messages.
    	    		if (jsonMessage.has("inline")){
                        jsonMessage = replaceContent(jsonMessage);
                    }
    	    		jsonArray.put(jsonMessage);
    	    	}
    	    	emailFolder.close(false);
    	    	store.close();
                BackToUiThread(true, jsonArray);
    	    } catch (Exception e) {
    	    	Log.e(LOG_TAG, e.getMessage());
    	    	e.printStackTrace();
                BackToUiThread(false, e.toString());
    	    } finally {
    	    	close(store);
    	    }
    	    return "OnPostExecute";
    	}
    	
    	@Override
    	protected void onProgressUpdate(final Integer... progress) {
    		Log.d(LOG_TAG, "onProgressUpdate: " + progress[0] + " of " + progress[1]);
    		activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run(){
    				FetchingProgress(progress[0], progress[1]);
    			}
    		});
    	}

    	@Override
    	protected void onPostExecute(final String result) {
    		Log.d(LOG_TAG, result);
    	}
    	
    	/**
    	 * Starts from the envelope fields, then fills "content" according to the top-level MIME
    	 * type: text directly, multipart through writeMultipart, and anything else as the text
    	 * "undefined content type".
    	 */
    	private JSONObject writeMessage(Message msg) throws Exception {
    	    Log.d(LOG_TAG, "writeMessage");
    	    Log.d(LOG_TAG, "------------");
    	    JSONObject jsonMessage = writeEnvelope(msg);

    	    if (msg.isMimeType("text/plain") || msg.isMimeType("text/html")) {
    	        Log.d(LOG_TAG, "This is text/plain or text/html");
    	        Log.d(LOG_TAG, msg.getContent().toString());
    	        jsonMessage.put("content", msg.getContent().toString());
    	    } else if (msg.isMimeType("multipart/*")) {
    	        Log.d(LOG_TAG, "This is a multipart");
    	        Multipart multiPart = (Multipart) msg.getContent();
    	        jsonMessage = writeMultipart(jsonMessage, multiPart);
    	    } else {
    	        Log.d(LOG_TAG, "This is an unknown type: " + msg.getContentType());
    	        Log.d(LOG_TAG, msg.getContent().toString());
    	        jsonMessage.put("content", "undefined content type");
    	    }
    	    return jsonMessage;
    	}

    	/**
    	 * Walks the parts in order, and descends into nested multiparts with the same JSON object.
    	 * A disposition of "attachment" is checked first, so an attached text file is saved rather
    	 * than used as content. Each text part overwrites "content": a multipart/alternative with
    	 * text/plain followed by text/html ends up with the HTML text.
    	 */
    	private JSONObject writeMultipart(JSONObject jsonMessage, Multipart multiPart) throws Exception {
    	    Log.d(LOG_TAG, "writeMultipart");
    	    Log.d(LOG_TAG, "--------------");
    	    int numberOfParts = multiPart.getCount();
    	    String fileName;
    	    String fileNameComplete;
    	    ArrayList<String> attachments = new ArrayList<String>();
    	    ArrayList<String> inline = new ArrayList<String>();
    	    for (int partCount = 0; partCount < numberOfParts; partCount++) {
    	        MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
    	        Log.d(LOG_TAG, "content-type(" + partCount + "): " + part.getContentType());
    	        if ("attachment".equalsIgnoreCase(part.getDisposition())) {
    	            // getName keeps only the last path segment of the name given in the message,
    	            // so "../docs/x.pdf" is saved as "x.pdf". A missing name becomes the text
    	            // "null" through String.valueOf.
    	            fileName = new File(String.valueOf(part.getFileName())).getName();
    	            if (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")) {
    	                // An empty or dot-only name is replaced by the current time in
    	                // milliseconds plus the part index, for example "<millis>-2" for the third
    	                // part.
    	                fileName = new Date().getTime() + "-" + partCount;
    	            }
    	            // With the default "AI" and "x.pdf", this gives "AI/x.pdf", which
    	            // completeFileName turns into <storage>/AI/x.pdf. The full path is what the
    	            // JSON "attachments" list reports.
    	            fileNameComplete = completeFileName(saveDirectory + File.separator + fileName);
    	            attachments.add(fileNameComplete);
    	            Log.d(LOG_TAG, "part is attachment: " + fileNameComplete);
    	            // saveFile writes the decoded part content to that path, replacing any
    	            // existing file of the same name.
    	            part.saveFile(fileNameComplete);
    	        } else if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
    	            Log.d(LOG_TAG, "part is text/plain or text/html");
    	            jsonMessage.put("content", part.getContent().toString());
    	        } else if (part.isMimeType("multipart/*")) {
    	            Log.d(LOG_TAG, "part is multipart");
    	            Multipart multiPart2 = (Multipart) part.getContent();  // recurse
    	            jsonMessage = writeMultipart(jsonMessage, multiPart2);
    	        } else if (part.isMimeType("image/jpeg") || part.getContentType().contains("image/")){
    	            Log.d(LOG_TAG, "part is image/*");
    	            // Each image gets a time-plus-index name with a ".jpg" extension, whatever its
    	            // image subtype.
    	            fileNameComplete = completeFileName(saveDirectory + File.separator + new Date().getTime() + "-" + partCount + ".jpg");
    	            inline.add(fileNameComplete);
    	            // The decoded image, whatever its transfer encoding, is saved as an
    	            // attachment is.
    	            part.saveFile(fileNameComplete);
    	        } else {
    	            Log.d(LOG_TAG, "ELSE: " + part.getContent().toString());
    	        }
    	    }
    	    // The keys are added only when non-empty, so a message without attachments has no
    	    // "attachments" key in its JSON.
    	    if (!attachments.isEmpty()) {
    	    	jsonMessage.put("attachments", new JSONArray(attachments));
    	    }
    	    if (!inline.isEmpty()) {
    	    	jsonMessage.put("inline", new JSONArray(inline));
    	    }
    	return jsonMessage;
    	}

    	/**
    	 * Replaces each src="cid..." attribute in the content with src="<saved path>" of the next
    	 * saved image, in order of appearance, not by Content-ID. Searching from index1+6 skips
    	 * the opening quote, and +1 keeps the closing quote inside the cut. For example, <img
    	 * src="cid:a1"> becomes <img src="<storage>/AI/<millis>-1.jpg">. If the message has no
    	 * "content", get throws, and the whole fetch reports failure.
    	 */
    	private JSONObject replaceContent(JSONObject jsonMessage) throws Exception {
    	    Log.d(LOG_TAG, "replaceContent");
    	    JSONArray inline = (JSONArray) jsonMessage.get("inline");
    	    String content = jsonMessage.get("content").toString();
    	    Log.d(LOG_TAG, "content before: " + content);
    	    Log.d(LOG_TAG, "----------------------------");
    	    for(int i = 0; i < inline.length(); i++) {
    	    	String filename = "src=\"" + inline.get(i).toString() + "\""; 
    	    	int index1 = content.indexOf("src=\"cid");
    	    	int index2 = content.indexOf("\"", index1+6)+1;
    	    	Log.d(LOG_TAG, "index1: " + index1 + ", index2: " + index2);
    	    	// The loop ends when no reference remains. A reference at index 0 also ends it,
    	    	// and any images left over are not placed.
    	    	if (index1 <= 0 || index2 <= 0) {
    	    		Log.d(LOG_TAG, "break!");
    	    		break;
    	    	} else {
    	    		String content1 = content.substring(0, index1);
    	    		String content2 = content.substring(index2);
    	    		Log.d(LOG_TAG, "filename(" + i + "): " + filename);
    	    		content = content1 + filename + content2;
    	    	}
    	    }
    	    jsonMessage.put("content", content);
    	    return jsonMessage;
    	}

    	/**
    	 * Every From, To and Cc address is logged, but only the first of each goes into the JSON.
    	 * Header fields that are missing are left out of the JSON.
    	 */
    	private JSONObject writeEnvelope(Message msg) throws Exception {
    	    Log.d(LOG_TAG, "writeEnvelope: This is the message envelope");
    	    Log.d(LOG_TAG, "-------------------------------------------");
    	    JSONObject jsonMessage = new JSONObject();
    	    // getFrom returns null for a message without a From header.
    	    int length = msg.getFrom() == null ? 0 : msg.getFrom().length;
    	    Log.d(LOG_TAG, "from.length: " + length);
    	    if (length > 0) {
    	        Address[] fromAddresses = msg.getFrom();
    	        for (int j = 0; j < length; j++) {
    	            Log.d(LOG_TAG, "FROM: " + fromAddresses[j].toString());
    	        }
    	        jsonMessage.put("from", msg.getFrom()[0]);
    	    }
    	    if (msg.getRecipients(Message.RecipientType.TO) != null) {
    	        length = msg.getRecipients(Message.RecipientType.TO).length;
    	        Log.d(LOG_TAG, "to.length: " + length);
    	        if (length > 0) {
    	            Address[] toAddresses = msg.getRecipients(Message.RecipientType.TO);
    	            for (int j = 0; j < length; j++) {
    	                Log.d(LOG_TAG, "TO: " + toAddresses[j].toString());
    	            }
    	            jsonMessage.put("to", msg.getRecipients(Message.RecipientType.TO)[0]);
    	        }
    	    }
    	    if (msg.getRecipients(Message.RecipientType.CC) != null) {
    	        length = msg.getRecipients(Message.RecipientType.CC).length;
    	        Log.d(LOG_TAG, "cc.length: " + length);
    	        if (length > 0) {
    	            Address[] ccAddresses = msg.getRecipients(Message.RecipientType.CC);
    	            for (int j = 0; j < length; j++) {
    	                Log.d(LOG_TAG, "CC: " + ccAddresses[j].toString());
    	            }
    	            jsonMessage.put("cc", msg.getRecipients(Message.RecipientType.CC)[0]);
    	        }
    	    }
    	    if (msg.getSubject() != null) {
    	        Log.d(LOG_TAG, "SUBJECT: " + msg.getSubject());
    	        jsonMessage.put("subject", msg.getSubject());
    	    }
    	    if (msg.getSentDate() != null) {
    	        Log.d(LOG_TAG, "SENT DATE: " + msg.getSentDate().toString());
    	        jsonMessage.put("sentDate", msg.getSentDate().toString());
    	    }
    	    // Only the media type before the first ";" is kept, so "text/plain; charset=UTF-8"
    	    // gives "text/plain".
    	    String[] ct = msg.getContentType().split(";");
    	    Log.d(LOG_TAG, "CONTENT TYPE: " + ct[0] + ", " + msg.getContentType());
    	    jsonMessage.put("contentType", ct[0]);
    	    Log.d(LOG_TAG, "----------------------------");
    	return jsonMessage;
    	}

    	/**
    	 * Posts Fetched to the UI thread, because it is called from doInBackground on the worker
    	 * thread.
    	 */
    	private void BackToUiThread(final boolean successful, final Object response) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                	Fetched(successful, response);
                }
            });
        }
	}
    
    // Extends Authenticator so the SMTP session can ask it for credentials. One instance is built
    // per send and holds the recipient lists and the multipart being assembled.
    public class SendingMail extends Authenticator {
        private Multipart multipart;
        private ArrayList<String> _toArray;
        private ArrayList<String> _ccArray;
        private ArrayList<String> _bccArray;
        
        public SendingMail(String to, String cc, String bcc) {
            _toArray = new ArrayList<String>(Arrays.asList(to.split(",")));
            if (cc != null) _ccArray = new ArrayList<String>(Arrays.asList(cc.split(",")));
            if (bcc != null) _bccArray = new ArrayList<String>(Arrays.asList(bcc.split(",")));
        }
        
        /**
         * Sends over SSL: the socket factory settings open an SSL socket on smtpPort with no plain
         * fallback, and mail.debug makes the session log the protocol exchange. Every outcome goes
         * to Sent through BackToUiThread.
         */
        public void send(String subject, String body, String attachments) {
    		Log.d(LOG_TAG, "send");

            Properties props = new Properties();
            
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.debug", "true");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", String.valueOf(smtpPort));
            props.put("mail.smtp.socketFactory.port", String.valueOf(smtpPort));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");

            Log.d(LOG_TAG, "_user: " + username + ", _to.size(): " + _toArray.size() + ", subject: " + subject);
        
            if (!username.equals("") && !password.equals("") && _toArray.size() > 0 && !subject.equals("")) {
            
                // getInstance builds a new session for each send with the current properties,
                // unlike the cached default session used by Check and Fetch.
                Session session = Session.getInstance(props, this);   
                
                MimeMessage msg = new MimeMessage(session);
                
                try {
                    // InternetAddress throws for a malformed from address. That is caught below
                    // and reported as a failed send.
                    msg.setFrom(new InternetAddress(from));
                    msg.setRecipients(MimeMessage.RecipientType.TO, getAddresses(_toArray));
                    if (_ccArray != null) {
                        Log.d(LOG_TAG, "cc is not empty");
                        msg.setRecipients(MimeMessage.RecipientType.CC, getAddresses(_ccArray));
                    }
                    if (_bccArray != null) {
                        Log.d(LOG_TAG, "bcc is not empty");
                        msg.setRecipients(MimeMessage.RecipientType.BCC, getAddresses(_bccArray));
                    }
                    msg.setSubject(subject);
                    msg.setSentDate(new Date());
                    
                    // The multipart field must be set here before addAttachments and addBody add
                    // to it. Attachments are added first, so the body is the last part.
                    multipart = new MimeMultipart();
                    
                    if (attachments.length() > 0 ) {
                        addAttachments(attachments);
                    }
                    
                    addBody(body);
                    
                    msg.setContent(multipart);
                    
                    Log.d(LOG_TAG, "Transport.send");
                    // Transport.send connects, authenticates through getPasswordAuthentication,
                    // sends and closes the connection in one call.
                    Transport.send(msg);
                    BackToUiThread(true, "success");
                } catch (Exception e) {
                	Log.e(LOG_TAG, e.getMessage());
                	e.printStackTrace();
                    // Any failure, including an asset path rejected by addAttachments or an
                    // unreadable attachment file, ends as Sent(false, e.toString()).
                    BackToUiThread(false, e.toString());
                }
            } else {
                BackToUiThread(false, "username, password, from, to or subject is empty string");
            }
        }
        
        private void BackToUiThread(final boolean successful, final Object response) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run(){
                	Sent(successful, response);
                }
            });
        }
        
        /**
         * Builds one InternetAddress per list entry in order. A malformed entry throws, which
         * makes the whole send fail.
         */
        private InternetAddress[] getAddresses(ArrayList<String> type) throws Exception {
            InternetAddress[] address = new InternetAddress[type.size()];
            for (int i = 0; i < type.size(); i++) address[i] = new InternetAddress(type.get(i));
            return address;
        }
        
        private void addBody(String body) throws MessagingException, IOException {
            Log.d(LOG_TAG, "addBody");
            BodyPart messageBodyPart = new MimeBodyPart();
            if (htmlFormat) {
                Log.d(LOG_TAG, "sendHtmlFormat == true");
                // In HTML mode the body is wrapped in BODY tags and given as a text/html data
                // source. Otherwise setText sends it as plain text.
                messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource("<BODY>" + body + "</BODY>", "text/html")));
            } else {
                Log.d(LOG_TAG, "sendHtmlFormat == false");
                messageBodyPart.setText(body);
            }
            multipart.addBodyPart(messageBodyPart);
        }
        
        /**
         * Each comma-separated name has its double quotes removed. A "//" asset path throws before
         * its part is added, which aborts the whole send. Other names go through completeFileName,
         * and the attachment is named after the text following the last "/".
         */
        private void addAttachments(String attachments) throws MessagingException, TaifunCustomException {
            Log.d(LOG_TAG, "addAttachments");
            ArrayList<String> filenames = new ArrayList<String>(Arrays.asList(attachments.split(",")));
            for (int i = 0; i < filenames.size(); i++){
                Log.d(LOG_TAG, filenames.get(i).replace("\"", ""));
                String filename;
                if (filenames.get(i).replace("\"", "").startsWith("//")) {
                	throw new TaifunCustomException("Sorry, can't send files from the assets");
            	} else {
                	filename = completeFileName(filenames.get(i).replace("\"", ""));
            	}
                BodyPart messageBodyPart = new MimeBodyPart();
                // FileDataSource reads the file only when the message is written, so a missing
                // file makes Transport.send fail rather than this method.
                DataSource source = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(filename.substring(filename.lastIndexOf("/")+1));
                multipart.addBodyPart(messageBodyPart);
            }
        }
        
        /**
         * Returns the username and password fields as they are when the session asks for them.
         */
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }
}
