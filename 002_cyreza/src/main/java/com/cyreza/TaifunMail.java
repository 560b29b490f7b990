/*
 * Sends mail over SMTP and reads the INBOX over POP3 for an App Inventor app, and reports each
 * result as an event. Properties hold the hosts, ports, account data and options; worker code
 * reads them when an operation starts, not when they are set. Send checks its input on the calling
 * thread and then hands the work to SendingMail on a background thread. Check and Fetch start
 * AsyncTasks: Check lists envelope data, while Fetch also saves attachments and images to
 * SaveDirectory and points inline image references at the saved files. Every worker posts its
 * result back to the UI thread before it raises Sent, Checked, Fetched or a progress event.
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
 * A non-visible component that needs the INTERNET permission for the mail servers and the storage
 * permissions to read outgoing attachments and write fetched ones. Its events are always raised on
 * the UI thread, either directly from a block call or through runOnUiThread from a worker.
 */
@DesignerComponent(version = TaifunMail.VERSION,
                   category = ComponentCategory.EXTENSION,
                   nonVisible = true,
                   description = "Mail extension. Version 1a as of 2016-08-11 for App Inventor version nb150 and Companion version 2.38.",
                   iconName = "https://icons.example/images/mail16.png")
@SimpleObject(external = true)
@UsesLibraries (libraries = "android-mail-1.5.5.jar, android-activation-1.5.5.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET, " +
                                   "android.permission.READ_EXTERNAL_STORAGE, " +
                                   "android.permission.WRITE_EXTERNAL_STORAGE")
public class TaifunMail extends AndroidNonvisibleComponent implements Component
{

    // ================================================================================
    // Version
    // ================================================================================
    public static final int VERSION = 1;

    // Used by every worker to post events with runOnUiThread, and given to ExceptionHandler as the
    // activity to restart; it is the same object as context.
    private final Activity activity;
    private ComponentContainer container;
    // True only inside the Companion, where completeFileName maps "//" asset paths to the
    // Companion's asset folder instead of leaving them relative.
    private boolean isRepl = false;
    private java.lang.String pop3Host;
    private java.lang.String smtpHost;
    private int pop3Port;
    private int smtpPort;
    // Upper bound on how many messages Check and Fetch read per call; getMax applies it.
    private int maxRead;
    private java.lang.String from;
    private java.lang.String username;
    private java.lang.String password;
    // Relative names such as the default "AI" are resolved against external storage by
    // completeFileName, so attachments end up in a folder like <external storage>/AI.
    private java.lang.String saveDirectory;
    private boolean htmlFormat;
    private Context context;

    private static final String LOG_TAG = "TaifunMail";

    // constructor
    public TaifunMail(final ComponentContainer container)
    {
        // The superclass stores the form in the inherited field "form", so the ReplForm check
        // below must come after this call.
        super(container.$form());
        if (form instanceof ReplForm)
            isRepl = true;
        this.container = container;
        context = container.$context();
        activity = container.$context();

        Log.d(LOG_TAG, "TaifunMail Created");


        // These defaults match the designer defaults. 465 and 995 are the implicit-TLS ports,
        // which fits the SSL socket factory used for SMTP and the "pop3s" store used for POP3.
        smtpHost = "smtp.gmail.com";
        smtpPort = 465;
        pop3Host = "pop.gmail.com";
        pop3Port = 995;
        maxRead = 10;
        saveDirectory = "AI";
        htmlFormat = false;


        // register the content handlers for the mail MIME types
        MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        // Maps each MIME type to a JavaMail content handler class, so that getContent can turn
        // fetched text into a String and a multipart into a Multipart, and so that outgoing
        // multiparts can be written. Without these entries the activation framework has no handler
        // for these types on this platform.
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        // Installing the changed map as the default lets every DataHandler made later use it. The
        // next statement replaces the process-wide default uncaught exception handler, so any
        // uncaught exception on any thread, not only in mail code, is passed to ExceptionHandler.
        // Each new instance installs its own handler.
        CommandMap.setDefaultCommandMap(mc);

        // Global exception handler
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(activity));
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "SMTP host")
    public java.lang.String SmtpHost()
    {
        return this.smtpHost;
    }

    @DesignerProperty(
            defaultValue = "smtp.gmail.com",
            editorType = "string")
    @SimpleProperty()
    public void SmtpHost(java.lang.String smtpHost)
    {
        // The new host only applies to the next Send, because SendingMail.send reads the field
        // when it builds its properties.
        this.smtpHost = smtpHost;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = " SMTP port")
    public int SmtpPort()
    {
        return this.smtpPort;
    }

    @DesignerProperty(
            defaultValue = "465",
            editorType = "non_negative_integer")
    @SimpleProperty()
    public void SmtpPort(int smtpPort)
    {
        // Used both as the SMTP port and as the port of the SSL socket factory, so the server must
        // expect TLS from the first byte on this port.
        this.smtpPort = smtpPort;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "POP3 host")
    public java.lang.String Pop3Host()
    {
        return this.pop3Host;
    }

    @DesignerProperty(
            defaultValue = "pop.gmail.com",
            editorType = "string")
    @SimpleProperty()
    public void Pop3Host(java.lang.String pop3Host)
    {
        // Read by Check and Fetch when they start, for the session property and for store.connect.
        this.pop3Host = pop3Host;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "POP3 port")
    public int Pop3Port()
    {
        return this.pop3Port;
    }

    @DesignerProperty(
            defaultValue = "995",
            editorType = "non_negative_integer")
    @SimpleProperty()
    public void Pop3Port(int pop3Port)
    {
        this.pop3Port = pop3Port;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "POP3 port")
    public int MaxRead()
    {
        return this.maxRead;
    }

    @DesignerProperty(
            defaultValue = "10",
            editorType = "non_negative_integer")
    @SimpleProperty()
    public void MaxRead(int maxRead)
    {
        // getMax caps the loop with this value. With 0, no message is read, yet Checked still
        // reports the total number of messages in the INBOX.
        this.maxRead = maxRead;
    }

    @DesignerProperty(
            defaultValue = "AI",
            editorType = "string")
    @SimpleProperty()
    public void SaveDirectory(java.lang.String saveDirectory)
    {
        // Fetch creates this directory with mkdirs before saving anything, so it does not need to
        // exist beforehand.
        this.saveDirectory = saveDirectory;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "directory to save attachments after fetching emails")
    public java.lang.String SaveDirectory()
    {
        return this.saveDirectory;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "username")
    public java.lang.String Username()
    {
        return this.username;
    }

    @DesignerProperty(
            editorType = "string")
    @SimpleProperty()
    public void Username(java.lang.String username)
    {
        // Used in two places: as the POP3 login in Check and Fetch, and through
        // getPasswordAuthentication as the SMTP login.
        this.username = username;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "password")
    public java.lang.String Password()
    {
        return this.password;
    }

    @DesignerProperty(
            editorType = "string")
    @SimpleProperty()
    public void Password(java.lang.String password)
    {
        // Kept in memory in plain form and passed unchanged to the POP3 connect and to the SMTP
        // authenticator.
        this.password = password;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "from (i.e. the email address of the sender of a message)")
    public java.lang.String From()
    {
        return this.from;
    }

    @DesignerProperty(
            editorType = "string")
    @SimpleProperty()
    public void From(java.lang.String from)
    {
        // Parsed by InternetAddress when a message is built. A malformed address throws there, and
        // the send ends with Sent(false, ...) carrying the exception text.
        this.from = from;
    }

    @SimpleProperty
            (
            category = PropertyCategory.BEHAVIOR,
            description = "whether text should be sent in HTML format")
    public boolean HtmlFormat()
    {
        return this.htmlFormat;
    }

    @DesignerProperty(
            defaultValue = "False",
            editorType = "boolean")
    @SimpleProperty()
    public void HtmlFormat(boolean htmlFormat)
    {
        // Read by addBody when the message is built. True wraps the body in BODY tags and sends it
        // as text/html; false sends it as plain text.
        this.htmlFormat = htmlFormat;
    }

    // ================================================================================
    // ASYNC SENDING
    // ================================================================================

    @SimpleFunction(description = "Send email. Subject and To address are mandatory. " +
                                  "For To, Cc and Bcc you can add several addresses, use a comma as delimiter. " +
                                  "Also you can add several attachments, use a comma as delimiter. " +
                                  "You can't send attachments from the assets of the app.")
    public void Send(final java.lang.String subject,
                     final java.lang.String body,
                     final java.lang.String to,
                     final java.lang.String cc,
                     final java.lang.String bcc,
                     final java.lang.String attachments)
    {
        // cc, bcc and attachments are not checked here, but AsyncSend and send call length() on
        // them, so blocks must pass "" rather than null for "none".
        Log.d(LOG_TAG, "Send");

        // The checks run in a fixed order and only the first missing value is reported. For
        // example, with username set and password empty, Sent fires at once on the calling thread
        // with "Please set password!" and nothing is sent.
        if (username == null || username.length() == 0) {
            Sent(false, "Please set username!");
            return;
        }

        if (password == null || password.length() == 0) {
            Sent(false, "Please set password!");
            return;
        }

        if (from == null || from.length() == 0) {
            Sent(false, "Please set from address!");
            return;
        }

        if (to == null || to.length() == 0) {
            Sent(false, "Please set to address!");
            return;
        }

        if (subject == null || subject.length() == 0) {
            Sent(false, "Please set subject!");
            return;
        }

        // Network access must not run on the UI thread, so the send runs on a background thread.
        // Its result comes back through SendingMail.BackToUiThread, not as a return value.
        AsynchUtil.runAsynchronously(new Runnable() { public void run() {

            AsyncSend(subject, body, to, cc, bcc, attachments);

        }});
    }

    private void AsyncSend(java.lang.String subject,
                           java.lang.String body,
                           java.lang.String to,
                           java.lang.String cc,
                           java.lang.String bcc,
                           java.lang.String attachments)
    {
        // An empty string becomes null, so SendingMail leaves ccArray or bccArray null and the
        // message gets no CC or BCC header at all, rather than one with an empty address.
        java.lang.String _cc  = cc.length()  == 0 ? null : cc;
        java.lang.String _bcc = bcc.length() == 0 ? null : bcc;
        // The constructor splits the address strings on commas, and send then builds, sends and
        // reports the message on this background thread.
        SendingMail mail = new SendingMail(to, _cc, _bcc);
        mail.send(subject, body, attachments);
    }

    @SimpleEvent(description = "Event indicating that email has been sent.")
    public void Sent(boolean successful, java.lang.Object response)
    {
        // This is also called directly from Send for input errors, so the event can fire before
        // Send returns and without any network activity.
        Log.d(LOG_TAG, "Sent, response: " + response);
        EventDispatcher.dispatchEvent(this, "Sent", successful, response);
    }


    // ================================================================================
    // decode quoted-printable string
    // ================================================================================

    private java.lang.String completeFileName(java.lang.String fileName)
    {
        java.lang.String completeFileName;
        File sd = Environment.getExternalStorageDirectory();

        if(fileName.startsWith("file:///"))
        {
            completeFileName = fileName.substring(7);
        }
        else if(fileName.startsWith("//"))
        {
            // "//pic.png" becomes "pic.png". Outside the Companion it stays relative; in the
            // Companion it becomes <external storage>/AppInventor/assets/pic.png.
            completeFileName = fileName.substring(2);
            if(isRepl)
            {
                // the Companion keeps the assets in /sdcard/AppInventor/assets
                completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" +  completeFileName;
            }

        }
        else if (!fileName.startsWith("/"))
        {
            // With "AI/report.pdf" the result is <external storage>/AI/report.pdf.
            completeFileName = sd + java.io.File.separator + fileName;
        }
        else if (!fileName.startsWith(sd.toString()))
        {
            // Absolute paths are assumed to be relative to external storage, so "/AI/x.jpg"
            // becomes <external storage>/AI/x.jpg. Only a path that already starts with the
            // storage path is left unchanged.
            completeFileName = sd + fileName;
        }
        else
            completeFileName = fileName;

        Log.d(LOG_TAG, "completeFileName= " + completeFileName);

        return completeFileName;
    }

    private java.lang.String baseFileName(java.lang.String fileName)
    {
        // Reduces a name from a mail part to its last path segment, so the saved file stays inside
        // SaveDirectory. A null name stays null.
        if (fileName == null) return null;
        // Both separators are cut in turn, so "a/b\\c.pdf" ends as "c.pdf", and "../../x" ends as
        // "x".
        java.lang.String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf('\\') + 1);
        // A bare "." or ".." would name a directory; they become "_" and "__".
        if (name.equals(".") || name.equals("..")) name = name.replace('.', '_');
        return name;
    }

    // Decodes one RFC 2047 "Q" encoded word, e.g. "=?utf-8?Q?Jane_D=C3=B6e?=". The encoding name
    // selects the charset used to turn the decoded bytes into text.
    @SimpleFunction(description = "decode a quoted-printable string, which can be found in an email address. Example: =?utf-8?Q?Jane_D=C3=B6e?= will be coverted to Jane D\ufffde")
    public java.lang.String QpDecode(java.lang.String string)
    {
        // The string must not be null, since replaceAll is called on it.
        Log.d(LOG_TAG, "QpDecode, string: " + string);

        // =?<encoding>?Q?<quoted-printable text>?=

        java.lang.String dl1 = "=\\?";
        java.lang.String dl2 = "\\?Q\\?";
        java.lang.String dl3 = "\\?=";

        // Both "=?" and "?=" are turned into the "?Q?" separator, so one split yields [prefix,
        // encoding, text, suffix...]. The limit -1 keeps an empty suffix, so input ending
        // exactly in "?=" still yields four pieces.
        string = string.replaceAll(dl1, dl2).replaceAll(dl3, dl2);
        java.lang.String[] tokens = string.split(dl2, -1);

        // Input without an encoded word gives fewer than four tokens and is returned unchanged;
        // for example "Jane Doe" splits into one token.
        if(tokens.length > 3)
        {
            // Example: encoding: utf-8, string: Jane_D=C3=B6e
            java.lang.String encoding = tokens[1];
            java.lang.String qpString = tokens[2];

            try
            {
                // In Q encoding "_" stands for a space. It is replaced before decoding, so an
                // encoded "=5F" stays "_". Text after the encoded word (tokens[3]) is kept.
                InputStream isOut = MimeUtility.decode(new ByteArrayInputStream(qpString.replace("_", " ").getBytes()), "quoted-printable");
                // The decoded bytes are read in the charset named by the encoding token, so
                // "=C3=B6" gives the two bytes 0xC3 0xB6, which utf-8 reads as one character. An
                // unknown charset name throws UnsupportedEncodingException from the reader.
                string = getStringFromInputStream(isOut, encoding) + tokens[3];
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
                // On failure the exception message is returned as the result string. No event is
                // raised, so the caller gets the message in place of decoded text.
                return e.getMessage();
            }
            catch (MessagingException e)
            {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
                return e.getMessage();
            }
        }

        return string;
    }

    // readLine strips line terminators and lines are joined without a separator, so "a\nb" becomes
    // "ab". Returns "" for a null stream. After an IOException it returns whatever was read so
    // far. The bytes are read in the given charset; an unknown one throws.
    private java.lang.String getStringFromInputStream(InputStream inputStream, java.lang.String charset) throws UnsupportedEncodingException
    {
        java.lang.String retVal = "";
        java.lang.String line;

        if(inputStream != null)
        {
            // The charset conversion happens in InputStreamReader, so this is where an unknown
            // charset name fails, before any line is read.
            BufferedReader br     = new BufferedReader(new InputStreamReader(inputStream, charset));
            StringBuilder  sb     = new StringBuilder();

            try
            {
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // Reached after a read error as well, so the result can be a partial text.
            retVal = sb.toString();
        }

        return retVal;
    }

    // ================================================================================
    // CHECK EMAILS
    // ================================================================================

    @SimpleFunction(description = "Check emails")
    public void Check()
    {
        // Each call starts a new AsyncTask with execute(), which uses the shared serial executor.
        // Check and Fetch tasks therefore run one after another, not at the same time.
        Log.d(LOG_TAG, "Check");
        new CheckingMails().execute();
    }

    @SimpleEvent(description = "Event indicating that emails have been checked. " +
                               "If Check was successful, the flag 'successful' is true, 'number' will be the number of available messages " +
                               "and the following information will be provided in the 'response' in JSON format for each message: " +
                               "number, from, subject, sentDate.")
    public void Checked(boolean successful, int number, java.lang.Object response)
    {
        Log.d(LOG_TAG, "Checked, number: " + number + ", response: " + response);
        // On failure, number is 0 and response is the exception text instead of a JSON array, so
        // blocks should test successful before they parse the response.
        EventDispatcher.dispatchEvent(this, "Checked", successful, number, response);
    }

    @SimpleEvent(description = "Event indicating the progress of the checking process.")
    public void CheckingProgress(int number, int max)
    {
        Log.d(LOG_TAG, "CheckingProgress: " + number + " of " + max);
        // number counts from 1 up to max, which is the capped count, not the total in the INBOX.
        EventDispatcher.dispatchEvent(this, "CheckingProgress", number, max);
    }

    private int getMax(int length)
    {
        // Returns the smaller of length and maxRead. With 25 messages and maxRead 10 it gives 10;
        // with 3 messages it gives 3. The loops then read indexes 0 to max-1, that is, the first
        // messages in folder order.
        return length >= this.maxRead ? this.maxRead : length;
    }

    // Closes the store, and with it the connection, whether or not reading succeeded.
    private void close(Store store)
    {
        try
        {
            // Called from finally blocks, so a failed close is only logged and cannot hide the
            // event already sent.
            if (store != null) store.close();
        }
        catch (MessagingException e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    // Reads the envelope data of up to maxRead INBOX messages on the AsyncTask worker thread and
    // ends by posting Checked to the UI thread.
    public class CheckingMails extends AsyncTask<Void, Integer, java.lang.String>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(LOG_TAG, "onPreExceute");
        }

        @Override
        protected java.lang.String doInBackground(Void... params)
        {
            Log.d(LOG_TAG, "doInBackground");

            // Starts as null so that close() in finally is skipped when the failure happens before
            // getStore returns.
            Store store = null;
            try
            {
                Properties props = new Properties();
                props.put("mail.pop3.host", pop3Host);
                props.put("mail.pop3.port", String.valueOf(pop3Port));
                props.put("mail.pop3.starttls.enable", "true");

                // getDefaultInstance returns a session shared by the process. Because connect gets
                // the host, port and credentials directly, the current property values are used on
                // each call.
                Session emailSession = Session.getDefaultInstance(props);

                //create the POP3 store object and connect with the pop server
                store = emailSession.getStore("pop3s");
                // Wrong credentials or an unreachable host throw here. The catch below turns that
                // into Checked(false, 0, text).
                store.connect(pop3Host, pop3Port, username, password);

                //create the folder object and open it
                Folder emailFolder = store.getFolder("INBOX");
                // The folder is opened READ_ONLY and later closed with false, so reading never
                // deletes or changes a message on the server.
                emailFolder.open(Folder.READ_ONLY);

                // retrieve the messages from the folder in an array
                Message[] messages = emailFolder.getMessages();
                int max = getMax(messages.length);
                Log.d(LOG_TAG, "max:" + max);

                JSONArray responseArray = new JSONArray();

                for(int i = 0; i < max; i++)
                {
                    // Progress counts from 1, so three messages give 1 of 3, 2 of 3 and 3 of 3.
                    publishProgress(i + 1, max);

                    Message message = messages[i];

                    JSONObject messageObj = new JSONObject();
                    // The number is the position in the fetched array plus one, which is what a
                    // block can later match against Fetch results.
                    messageObj.put("number", i + 1);
                    // Only the first From address is kept. A message without From or Date gets no
                    // "from" or "sentDate" entry.
                    if (message.getFrom() != null && message.getFrom().length > 0)
                        messageObj.put("from", message.getFrom()[0]);
                    // org.json drops a key whose value is null, so a message without a subject has
                    // no "subject" entry.
                    messageObj.put("subject", message.getSubject());
                    if (message.getSentDate() != null)
                        messageObj.put("sentDate", message.getSentDate().toString());
                    responseArray.put(messageObj);
                }

                emailFolder.close(false);
                // The store is closed here on success; the finally block below closes it again for
                // the error path.
                store.close();

                // The count is the full INBOX size, not max. With 25 messages and maxRead 10,
                // number is 25 while the array holds 10 entries.
                BackToUiThread(true, messages.length, responseArray);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
                // Any failure, including a JSON or connection error in the middle of the loop,
                // discards the partial list and reports only the exception text.
                BackToUiThread(false, 0, e.toString());
            }
            finally
            {
                close(store);
            }

            // The return value only reaches onPostExecute, which logs it; results travel through
            // the events.
            return "onPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // AsyncTask already calls onProgressUpdate on the main thread, so runOnUiThread runs
            // the event right away; values[0] is the current number and values[1] is max.
            Log.d(LOG_TAG, "onProgressUpdate: " + values[0] + " of " + values[1]);

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    CheckingProgress(values[0], values[1]);
                }
            });
        }

        @Override
        protected void onPostExecute(java.lang.String result)
        {
            // Only logs. Checked was already posted from doInBackground, so it can reach the
            // blocks before this runs.
            Log.d(LOG_TAG, result);
        }

        /**
         * doInBackground runs on a worker thread, and events must be dispatched on the UI thread,
         * so the call is posted through the activity.
         */
        private void BackToUiThread(final boolean successful, final int numberOfMessages, final java.lang.Object response)
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Checked(successful, numberOfMessages, response);
                }
            });
        }
    }

    // ================================================================================
    // FETCH EMAILS
    // ================================================================================

    @SimpleFunction(description = "Fetch emails.")
    public void Fetch()
    {
        // The AsyncTask reads up to maxRead messages in full, saves attachment and image files
        // under SaveDirectory, and reports a JSON array through Fetched.
        Log.d(LOG_TAG, "Fetch");
        new FetchingMails().execute();
    }

    @SimpleEvent(description = "Event indicating the progress of the fetching process.")
    public void FetchingProgress(int number, int max)
    {
        Log.d(LOG_TAG, "FetchingProgress: " + number + " of " + max);
        // Fired once per message before that message is parsed, with the same 1-based numbering as
        // CheckingProgress.
        EventDispatcher.dispatchEvent(this, "FetchingProgress", number, max);
    }

    @SimpleEvent(description = "Event indicating that emails have been fetched. " +
                               "If Fetch was successful, the flag 'successful' is true and " +
                               "the following information will be provided in the 'response' in JSON format for each message: " +
                               "from, to, cc, subject, sentDate, contentType, content, attachments. " +
                               "To keep it simple, only the first To and Cc address will be provided (in case there is one). " +
                               "You can set the directory for the attachments to be stored in the property 'SaveDirectory'.")
    public void Fetched(boolean successful, java.lang.Object response)
    {
        // response is a JSON array of message objects on success, and the exception text on
        // failure.
        Log.d(LOG_TAG, "Fetched, response: " + response);
        EventDispatcher.dispatchEvent(this, "Fetched", successful, response);
    }

    // Like CheckingMails, but for each message it also reads the content, saves files and rewrites
    // inline image references, which makes this task slower and able to write to storage.
    public class FetchingMails extends AsyncTask<Void, Integer, java.lang.String>
    {
        @Override
        protected void onPreExecute()
        {
            Log.d(LOG_TAG, "onPreExceute");
        }

        @Override
        protected java.lang.String doInBackground(Void... params)
        {
            Log.d(LOG_TAG, "doInBackground");

            Store store = null;
            try
            {
                Properties props = new Properties();
                // Fetch sets the same host and TLS settings as Check and uses the same "pop3s"
                // store; the port is handed to the store where it connects.
                props.put("mail.store.protocol", "pop3");
                props.put("mail.pop3.host", pop3Host);
                props.put("mail.pop3.port", pop3Port);
                props.put("mail.pop3.starttls.enable", "true");

                Session emailSession = Session.getDefaultInstance(props);

                //create the POP3 store object and connect with the pop server
                store = emailSession.getStore("pop3s");
                // Host, port and credentials come from the current fields; any failure here ends
                // in Fetched(false, text).
                store.connect(pop3Host, pop3Port, username, password);

                //create the folder object and open it
                Folder emailFolder = store.getFolder("INBOX");
                emailFolder.open(Folder.READ_ONLY);

                // retrieve the messages from the folder in an array
                Message[] messages = emailFolder.getMessages();

                int max = getMax(messages.length);
                Log.d(LOG_TAG, "max:" + max);

                JSONArray responseArray = new JSONArray();
                // The directory must exist before part.saveFile writes into it. mkdirs does
                // nothing if it already exists, and its result is not checked.
                new File(completeFileName(saveDirectory)).mkdirs();

                for(int i = 0; i < max; i++)
                {
                    publishProgress(i + 1, max);

                    Message message = messages[i];
                    // writeMessage adds an "inline" list only when it saved image parts; only then
                    // are the cid references in the content replaced with the saved paths.
                    JSONObject messageObj = writeMessage(message);
                    if (messageObj.has("inline")) messageObj = replaceContent(messageObj);

                    responseArray.put(messageObj);
                }

                emailFolder.close(false);
                store.close();

                // Each entry holds envelope fields, contentType, content, and where present
                // "attachments" and "inline" arrays of saved file paths.
                BackToUiThread(true, responseArray);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
                // An exception in any message, for example a failed saveFile, ends the whole
                // fetch; files saved before it remain on storage.
                BackToUiThread(false, e.toString());
            }
            finally
            {
                close(store);
            }

            return "OnPostExecute";
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            Log.d(LOG_TAG, "onProgressUpdate: " + values[0] + " of " + values[1]);

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Runs on the UI thread, so the event is dispatched directly with the current
                    // number and max.
                    FetchingProgress(values[0], values[1]);
                }
            });
        }

        @Override
        protected void onPostExecute(java.lang.String result)
        {
            Log.d(LOG_TAG, result);
        }
        /**
         * Builds one JSON object per message: envelope fields first, then the content chosen by
         * the MIME type of the message.
         */
        private JSONObject writeMessage(Message m) throws Exception
        {
            Log.d(LOG_TAG, "writeMessage");
            Log.d(LOG_TAG, "------------");

            JSONObject messageObj = writeEnvelope(m);

            // With the text handlers registered in the constructor, getContent returns a String
            // for these types, and it becomes "content" as it is.
            if(m.isMimeType("text/plain") ||
               m.isMimeType("text/html"))
            {
                Log.d(LOG_TAG, "This is text/plain or text/html");
                Log.d(LOG_TAG, m.getContent().toString());
                messageObj.put("content", m.getContent().toString());
            }
            else if(m.isMimeType("multipart/*"))
            {
                Log.d(LOG_TAG, "This is a multipart");
                // For multipart types getContent returns a Multipart, which writeMultipart walks
                // and fills into the same object.
                Multipart multiPart = (Multipart) m.getContent();
                messageObj = writeMultipart(messageObj, multiPart);
            }
            else
            {
                Log.d(LOG_TAG, "This is an unknown type: " + m.getContentType());
                Log.d(LOG_TAG, m.getContent().toString());
                // Other top-level types, such as a single attachment, get only this fixed text as
                // content.
                messageObj.put("content", "undefined content type");
            }

            return messageObj;
        }

        /**
         * Walks the parts in order and writes into messageObj, which is shared with nested calls.
         * Files are saved as it goes; the lists of saved paths are added at the end.
         */
        private JSONObject writeMultipart(JSONObject messageObj, Multipart multiPart) throws Exception
        {
            Log.d(LOG_TAG, "writeMultipart");
            Log.d(LOG_TAG, "--------------");

            int numberOfParts = multiPart.getCount();
            ArrayList<java.lang.String> attachments = new ArrayList<java.lang.String>();
            ArrayList<java.lang.String> inline = new ArrayList<java.lang.String>();

            for (int i = 0; i < numberOfParts; i++)
            {

                // Assumes every part is a MimeBodyPart, which saveFile needs; any other class
                // throws ClassCastException and fails the fetch.
                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(i);

                Log.d(LOG_TAG, "content-type(" + i + "): " + part.getContentType());

                // The disposition is checked before the type, so a text file sent as an attachment
                // is saved to storage and does not replace "content".
                if ("attachment".equalsIgnoreCase(part.getDisposition()))
                {
                    java.lang.String fileName = baseFileName(part.getFileName());
                    // With SaveDirectory "AI" and a part named "report.pdf" this gives <external
                    // storage>/AI/report.pdf. A second attachment with the same name in the same
                    // directory overwrites the file.
                    java.lang.String saveTo = completeFileName(saveDirectory + java.io.File.separator + fileName);

                    attachments.add(saveTo);

                    Log.d(LOG_TAG, "part is attachment: " + saveTo);
                    // saveFile writes the decoded content, so base64 or quoted-printable data is
                    // stored as the original bytes.
                    part.saveFile(saveTo);
                }
                else if (part.isMimeType("text/plain") ||
                        part.isMimeType("text/html")
                        )
                {
                    Log.d(LOG_TAG, "part is text/plain or text/html");
                    // Each text part overwrites "content". In a list with text/plain followed by
                    // text/html, the HTML text is the one kept.
                    messageObj.put("content", part.getContent().toString());
                }
                else if(part.isMimeType("multipart/*"))
                {
                    Log.d(LOG_TAG, "part is multipart");
                    Multipart _multiPart = (Multipart) part.getContent();
                    // The nested call writes into the same object and returns it, so text found at
                    // any depth can end in "content".
                    messageObj = writeMultipart(messageObj, _multiPart);
                }
                else if(part.isMimeType("image/jpeg") || part.getContentType().contains("image/"))
                {
                    // Any content type that contains "image/" matches, so PNG or GIF images are
                    // saved too, always with a .jpg extension.
                    Log.d(LOG_TAG, "part is image/*");

                    // The name is the current time in milliseconds plus the part index, for
                    // example <millis>-2.jpg, so images of different messages do not share a name.
                    java.lang.String saveTo = completeFileName(saveDirectory + java.io.File.separator + new Date().getTime() + "-" + i + ".jpg");
                    inline.add(saveTo);

                    // The decoded image, whatever its transfer encoding, is saved as an
                    // attachment is.
                    part.saveFile(saveTo);
                }
                else
                {
                    // Other parts, such as calendar data, are only logged and leave no trace in
                    // the JSON.
                    Log.d(LOG_TAG, "ELSE: " + part.getContent().toString());
                }

            }

            // The keys are added only when the lists are not empty, so a message without
            // attachments has no "attachments" key at all.
            if (!attachments.isEmpty()) messageObj.put("attachments", new JSONArray(attachments));
            if (!inline.isEmpty()) messageObj.put("inline", new JSONArray(inline));

            return messageObj;
        }

        private JSONObject replaceContent(JSONObject messageObj) throws Exception
        {
            Log.d(LOG_TAG, "replaceContent");

            // Takes the saved image paths in order and puts each one into the next src="cid..."
            // attribute of the content, so images are paired with references by order only, not by
            // cid value.
            JSONArray inline = (JSONArray) messageObj.get("inline");
            java.lang.String content = messageObj.get("content").toString();
            Log.d(LOG_TAG, "content before: " + content);
            Log.d(LOG_TAG, "----------------------------");

            for (int i = 0; i < inline.length(); i++)
            {
                // The new attribute keeps the src="..." form, so the rewritten HTML can load the
                // saved file by its path.
                java.lang.String filename = "src=\"" + inline.get(i).toString() + "\"";

                // For content <img src="cid:a1"> the match starts at 5; the search for the closing
                // quote starts at 11, finds it at 16, so index2 is 17.
                int index1 = content.indexOf("src=\"cid");
                int index2 = content.indexOf("\"", index1 + 6) + 1;

                Log.d(LOG_TAG, "index1: " + index1 + ", index2: " + index2);

                // indexOf gives -1 when no further cid attribute or closing quote exists, and
                // index2 is then 0. The loop stops and any remaining paths stay unused.
                if(index1 <= 0 || index2 <= 0) {
                    Log.d(LOG_TAG, "break!");
                    break;
                }

                // Continuing the example, content1 is "<img " and content2 is ">". The replaced
                // attribute no longer starts with "cid", so the next pass finds the next
                // reference.
                java.lang.String content1 = content.substring(0, index1);
                java.lang.String content2 = content.substring(index2);

                Log.d(LOG_TAG, "filename(" + i + "): " + filename);

                content = content1 + filename + content2;
            }

            // The rewritten text replaces "content"; the "inline" array stays in the object.
            messageObj.put("content", content);

            return messageObj;
        }

        private JSONObject writeEnvelope(Message m) throws Exception
        {
            Log.d(LOG_TAG, "writeEnvelope: This is the message envelope");
            Log.d(LOG_TAG, "-------------------------------------------");

            // Only the first From, To and CC address is stored. Fields the message lacks are left
            // out, not set to empty values.
            JSONObject messageObj = new JSONObject();

            int length;

            // getFrom returns null when the message has no From header.
            length = m.getFrom() == null ? 0 : m.getFrom().length;
            Log.d(LOG_TAG, "from.length: " + length);
            // The loop below logs all senders, but only the first is put into the object.
            if(length > 0)
            {
                Address[] from = m.getFrom();
                for(int i = 0; i < length; i++)
                    Log.d(LOG_TAG, "FROM: " + from[i].toString());

                messageObj.put("from", m.getFrom()[0]);
            }

            // getRecipients gives null when the header is missing, so the null check has to come
            // before length is read.
            if(m.getRecipients(Message.RecipientType.TO) != null)
            {
                length = m.getRecipients(Message.RecipientType.TO).length;
                Log.d(LOG_TAG, "to.length: " + length);
                if (length > 0)
                {
                    Address[] to = m.getRecipients(Message.RecipientType.TO);
                    for (int i = 0; i < length; i++)
                        Log.d(LOG_TAG, "TO: " + to[i].toString());

                    // Every To recipient after the first is not reported.
                    messageObj.put("to", m.getRecipients(Message.RecipientType.TO)[0]);
                }
            }

            if(m.getRecipients(Message.RecipientType.CC) != null) // it happens, that getRecipients(Message.RecipientType.CC) returns null
            {
                length = m.getRecipients(Message.RecipientType.CC).length;
                Log.d(LOG_TAG, "cc.length: " + length);
                if (length > 0)
                {
                    Address[] cc = m.getRecipients(Message.RecipientType.CC);
                    for(int i = 0; i < length; i++)
                        Log.d(LOG_TAG, "CC: " + cc[i].toString());

                    // As with To, only the first CC address goes into the object.
                    messageObj.put("cc", m.getRecipients(Message.RecipientType.CC)[0]);
                }
            }

            if(m.getSubject() != null)    // it sometime happens, that getSubject returns null
            {
                Log.d(LOG_TAG, "SUBJECT: " + m.getSubject());
                messageObj.put("subject", m.getSubject());
            }

            if(m.getSentDate() != null)    // null when the message has no Date header
            {
                Log.d(LOG_TAG, "SENT DATE: " + m.getSentDate().toString());
                messageObj.put("sentDate", m.getSentDate().toString());
            }

            // Only the part before the first ";" is kept, so "multipart/alternative; boundary=xyz"
            // is stored as "multipart/alternative".
            java.lang.String[] contentType = m.getContentType().split(";");
            Log.d(LOG_TAG, "CONTENT TYPE: " + contentType[0] + ", " + m.getContentType());
            messageObj.put("contentType", contentType[0]);
            Log.d(LOG_TAG, "----------------------------");

            return messageObj;
        }

        private void BackToUiThread(final boolean successful, final java.lang.Object response)
        {
            // Posts Fetched to the UI thread, because this runs on the AsyncTask worker thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Fetched(successful, response);
                }
            });
        }
    }

    // ================================================================================
    // SendingMail class
    // ================================================================================

    public class SendingMail extends Authenticator
    {
        /**
         * Created fresh inside send, then filled by addAttachments and addBody before it becomes
         * the message content.
         */
        private Multipart multipart;
        /**
         * Each list holds one raw address string per comma-separated entry. ccArray and bccArray
         * stay null when AsyncSend passed null.
         */
        private ArrayList<java.lang.String> toArray;
        private ArrayList<java.lang.String> ccArray;
        private ArrayList<java.lang.String> bccArray;

        public SendingMail(java.lang.String to, java.lang.String cc, java.lang.String bcc)
        {
            toArray = new ArrayList<java.lang.String>(Arrays.asList(to.split(",")));
            if(cc != null)
                ccArray = new ArrayList<java.lang.String>(Arrays.asList(cc.split(",")));
            if(bcc != null)
                bccArray = new ArrayList<java.lang.String>(Arrays.asList(bcc.split(",")));
        }

        public void send(java.lang.String subject,
                         java.lang.String body,
                         java.lang.String attachments)
        {
            Log.d(LOG_TAG, "send");

            // A new Properties object is made for each send, so the current SMTP host and port are
            // used.
            final Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.debug", "false");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", String.valueOf(smtpPort));
            // The SSL socket factory on the SMTP port makes the connection TLS from the start.
            // With fallback false, a failed TLS connection is not retried in plain text.
            props.put("mail.smtp.socketFactory.port", String.valueOf(smtpPort));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");

            Log.d(LOG_TAG, "_user: " + username + ", _to.size(): " + toArray.size() + ", subject: " + subject);

            // Repeats the checks from Send on the worker thread; the else branch reports failure
            // through Sent instead of throwing.
            if(!username.equals("") &&
               !password.equals("") && toArray.size() > 0 &&
               !subject.equals("")
               ) {
                // getInstance makes a new session each time, with this object as the
                // authenticator, so the current username and password are used for SMTP.
                Session session = Session.getInstance(props, this);
                MimeMessage msg = new MimeMessage(session);

                //set message headers
                try
                {
                    msg.setFrom(new InternetAddress(from));

                    // getAddresses throws on a malformed entry, which ends the send with
                    // Sent(false, text).
                    msg.setRecipients(Message.RecipientType.TO, getAddresses(toArray));

                    if(ccArray != null) {
                        Log.d(LOG_TAG, "cc is not empty");
                        msg.setRecipients(Message.RecipientType.CC, getAddresses(ccArray));
                    }

                    if(bccArray != null) {
                        Log.d(LOG_TAG, "bcc is not empty");
                        msg.setRecipients(Message.RecipientType.BCC, getAddresses(bccArray));
                    }

                    msg.setSubject(subject);
                    // The Date header is set to the local device time when the message is built.
                    msg.setSentDate(new Date());

                    //Multipart
                    multipart = new MimeMultipart();

                    // Attachments are added before the body, so in the message the body is the
                    // last part.
                    if(attachments.length() > 0)
                    {
                        // add the attachment parts
                        addAttachments(attachments);
                    }

                    addBody(body);

                    // Put parts in message
                    msg.setContent(multipart);

                    Log.d(LOG_TAG, "Transport.send");
                    // Transport.send connects, sends and closes in one call. Authentication,
                    // connection or file errors all throw and are caught below.
                    Transport.send(msg);

                    // Success means the SMTP server accepted the message; it says nothing about
                    // delivery.
                    BackToUiThread(true, "success");
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                    // The response is e.toString(), so it starts with the exception class name,
                    // followed by its message.
                    BackToUiThread(false, e.toString());
                }
            }
            else
            {
                // Reports the failure through Sent like every other outcome, so blocks see one
                // result event per Send.
                BackToUiThread(false, "username, password, from, to or subject is empty string");
            }
        }

        private void BackToUiThread(final boolean successful, final java.lang.Object response)
        {
            // send runs on the AsynchUtil background thread, so Sent has to be posted to the UI
            // thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Sent(successful, response);
                }
            });
        }

        private InternetAddress[] getAddresses(ArrayList<java.lang.String> type) throws Exception
        {
            // Builds one InternetAddress per entry in list order; the first malformed entry throws
            // and no array is returned.
            InternetAddress[] address = new InternetAddress[type.size()];
            for(int i = 0; i < type.size(); i++)
            {
                address[i] = new InternetAddress(type.get(i));
            }

            return address;
        }

        private void addBody(java.lang.String body) throws MessagingException, IOException
        {
            Log.d(LOG_TAG, "addBody");

            BodyPart messageBodyPart = new MimeBodyPart();

            // In HTML mode the body text goes in as markup, so characters such as < in the text
            // are read as HTML.
            if(htmlFormat) {
                Log.d(LOG_TAG, "sendHtmlFormat == true");

                messageBodyPart.setDataHandler(
                        new DataHandler(
                                new ByteArrayDataSource("<BODY>" + body + "</BODY>",
                                        "text/html"
                                )
                        )
                );
            }
            else {
                Log.d(LOG_TAG, "sendHtmlFormat == false");
                // setText sends the body as text/plain.
                messageBodyPart.setText(body);
            }

            multipart.addBodyPart(messageBodyPart);
        }

        private void addAttachments(java.lang.String attachments) throws MessagingException, TaifunCustomException
        {
            Log.d(LOG_TAG, "addAttachments");

            // Split on commas, so a file name that itself contains a comma cannot be attached.
            ArrayList<java.lang.String> filenames = new ArrayList<java.lang.String>(Arrays.asList(attachments.split(",")));

            for (int i = 0; i < filenames.size(); i++)
            {
                Log.d(LOG_TAG, filenames.get(i).replace("\"", ""));

                // Double quotes are stripped first, so "\"//a.png\"" is also rejected. The
                // exception stops the send before Transport.send, and its message reaches Sent.
                if(filenames.get(i).replace("\"", "").startsWith("//")) {
                    throw new TaifunCustomException("Sorry, can't send files from the assets");
                }

                // Resolved like any other app path, so "photo.jpg" means <external
                // storage>/photo.jpg.
                java.lang.String filename = completeFileName(filenames.get(i).replace("\"", ""));
                BodyPart messageBodyPart = new MimeBodyPart();

                // FileDataSource only keeps the file; a missing or unreadable file is found when
                // Transport.send reads the data, and then fails the send.
                DataSource source = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // The receiver sees only the last path segment, so "/sdcard/Download/report.pdf"
                // arrives as "report.pdf".
                messageBodyPart.setFileName(filename.substring(filename.lastIndexOf("/") + 1));

                multipart.addBodyPart(messageBodyPart);
            }

        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            // The session calls this when the server asks for a login; it reads the fields at that
            // time, not at construction.
            return new PasswordAuthentication(username, password);
        }


    }

    // Used to stop a send with a readable message; send catches it like any other exception and
    // reports e.toString() through Sent.
    class TaifunCustomException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public TaifunCustomException(String message)
        {
            super(message);
        }
    }

    // ================================================================================
    // GLOBAL EXCEPTION HANDLER
    // ================================================================================

    public class ExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        /**
         * Separates the device and firmware lines of the report; the headers use their own "\n"
         * characters.
         */
        private final String LINE_SEPARATOR = "\n";
        private final Activity myContext;

        public ExceptionHandler(Activity context) {
            // The activity whose class is started again with the report.
            myContext = context;
        }

        /**
         * Builds a report from the stack trace and device build fields and starts the screen's
         * own activity again, carrying it as the "error" extra. It then kills the process, so no
         * code after startActivity in the app keeps running.
         */
        public void uncaughtException(Thread thread, Throwable exception) {
            // printStackTrace on the StringWriter captures the full trace, including causes, as
            // text.
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            java.lang.String errorReport = stackTrace.toString();

            java.lang.String brand = Build.BRAND;
            java.lang.String device = Build.DEVICE;
            java.lang.String model = Build.MODEL;
            java.lang.String id = Build.ID;
            java.lang.String product = Build.PRODUCT;
            java.lang.String sdk = Build.VERSION.SDK;
            java.lang.String release = Build.VERSION.RELEASE;
            java.lang.String incremental = Build.VERSION.INCREMENTAL;

            // The intent targets the activity's own class, so the same screen starts again and
            // receives the report in the "error" extra.
            Intent intent = new Intent(myContext, myContext.getClass());
            intent.putExtra(
                    "error",
                    "************ CAUSE OF ERROR ************\n\n"
                            + errorReport
                            + "\n************ DEVICE INFORMATION ***********\n"
                            + "Brand: "
                            + brand
                            + LINE_SEPARATOR
                            + "Device: "
                            + device
                            + LINE_SEPARATOR
                            + "Model: "
                            + model
                            + LINE_SEPARATOR
                            + "Id: "
                            + id
                            + LINE_SEPARATOR
                            + "Product: "
                            + product
                            + LINE_SEPARATOR
                            + "\n************ FIRMWARE ************\n"
                            + "SDK: "
                            + sdk
                            + LINE_SEPARATOR
                            + "Release: "
                            + release
                            + LINE_SEPARATOR
                            + "Incremental: "
                            + incremental
                            + LINE_SEPARATOR);

            // Called from the thread that crashed; the new activity is started before the process
            // is ended.
            myContext.startActivity(intent);

            // killProcess ends the process at once; System.exit is only reached if the process is
            // still alive.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

}
