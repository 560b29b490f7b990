/*
 * Starts a GreenMail server with SMTPS and POP3S per test and points a TaifunMail at it as user a,
 * after a class-wide setup has made a self-signed key with keytool, given it to GreenMail through
 * system properties and made the JVM trust it. Sending tests check what each recipient's mailbox
 * received; checking and fetching tests deliver messages straight into a's inbox, then wait for
 * the result event and parse its JSON. A security manager traps System.exit to test the crash
 * handler the component installs.
 */
package com.cyreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TaifunMail against GreenMail's SMTPS and POP3S on loopback; runs in 002 and in 003. */
@RunWith(RobolectricTestRunner.class)
public class TaifunMailTest {
    /**
     * Filled in trustServer with byte i = (byte) (i * 7), so index 40 holds 280 wrapped to 24; the
     * same bytes serve as attachment and inline image.
     */
    private static final byte[] BINARY = new byte[300];

    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();
    private static SSLContext oldDefault;

    private GreenMail greenMail;
    private GreenMailUser alice;
    private RecordingScreen screen;
    private TaifunMail mail;
    private File sd;

    /** A key store for GreenMail's TLS, trusted through the JVM's default SSL context. */
    @BeforeClass
    public static void trustServer() throws Exception {
        for (int i = 0; i < BINARY.length; i++) {
            BINARY[i] = (byte) (i * 7);
        }
        File store = new File(keys.getRoot(), "greenmail.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "greenmail", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // GreenMail reads its TLS key store from these properties, so they must be set before
        // setUp starts the first server.
        System.setProperty("greenmail.tls.keystore.file", store.getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        // The client side trusts the same certificate through the default SSL context; the
        // previous default is kept for restoreTrust.
        oldDefault = Example.trust(store, "changeit");
    }

    @AfterClass
    public static void restoreTrust() {
        SSLContext.setDefault(oldDefault);
    }

    @Before
    public void setUp() {
        // SMTPS and POP3S on GreenMail's test ports; the ports below are read from the same
        // setups, so they stay in step with the server.
        greenMail = new GreenMail(ServerSetupTest.SMTPS_POP3S);
        greenMail.start();
        // a receives the checked and fetched mail; its login is "a" with password "pa", matched by
        // Username and Password below.
        alice = greenMail.setUser("a@localhost", "a", "pa");
        screen = Robolectric.buildActivity(RecordingScreen.class).setup().get();
        mail = newMail();
        mail.SmtpHost("127.0.0.1");
        mail.SmtpPort(ServerSetupTest.SMTPS.getPort());
        mail.Pop3Host("127.0.0.1");
        mail.Pop3Port(ServerSetupTest.POP3S.getPort());
        mail.Username("a");
        mail.Password("pa");
        mail.From("a@localhost");
        sd = Environment.getExternalStorageDirectory();
    }

    /** The component, with the process-wide crash handler it installs taken back out. */
    private TaifunMail newMail() {
        // Constructing TaifunMail replaces the default uncaught-exception handler, as
        // crashReportStartsActivityAndExitsWithStatus10 shows; restoring it keeps that handler
        // from calling exit for failures in later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        TaifunMail component = new TaifunMail(screen);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return component;
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void sendsToEveryRecipientWithAttachments() throws Exception {
        Files.write(new File(sd, "one.bin").toPath(), BINARY);
        Files.write(new File(sd, "two.txt").toPath(), "second".getBytes());

        // Three comma lists of recipients, then attachments: "/one.bin" and "two.txt" both resolve
        // under external storage, with or without the leading slash.
        mail.Send("Hello", "the body", "b@localhost,c@localhost", "d@localhost", "e@localhost", "/one.bin,two.txt");

        assertEquals(Arrays.asList(true, "success"), screen.await("Sent"));
        // Each of b, c, d and e gets its own copy; attachments come first in the given order and
        // the body text is the last part.
        for (String user : new String[] {"b", "c", "d", "e"}) {
            GreenMailUser recipient = greenMail.getUserManager().getUserByEmail(user + "@localhost");
            MimeMessage message = greenMail.getManagers().getImapHostManager().getInbox(recipient)
                    .getMessages().get(0).getMimeMessage();
            assertEquals("Hello", message.getSubject());
            Multipart parts = (Multipart) message.getContent();
            assertEquals("one.bin", parts.getBodyPart(0).getFileName());
            assertArrayEquals(BINARY, parts.getBodyPart(0).getInputStream().readAllBytes());
            assertArrayEquals("second".getBytes(), parts.getBodyPart(1).getInputStream().readAllBytes());
            assertEquals("the body", parts.getBodyPart(2).getContent());
        }
    }

    @Test
    public void sendsHtmlBodyInBodyTags() throws Exception {
        mail.HtmlFormat(true);
        mail.Send("Html", "<b>bold</b>", "b@localhost", "", "", "");

        assertEquals(Arrays.asList(true, "success"), screen.await("Sent"));
        Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        // The HTML body is wrapped in upper-case BODY tags and sent as a text/html part.
        assertEquals("<BODY><b>bold</b></BODY>", parts.getBodyPart(0).getContent());
    }

    @Test
    public void refusesSendWithoutRequiredFieldsOrWithAssets() throws Exception {
        // Each refusal is recorded as a Sent event with false before Send returns, which is why
        // sentResponses reads events without waiting.
        mail.Send("", "body", "b@localhost", "", "", "");
        mail.Send("Subject", "body", "", "", "", "");
        mail.From("");
        mail.Send("Subject", "body", "b@localhost", "", "", "");
        mail.Password("");
        mail.Send("Subject", "body", "b@localhost", "", "", "");
        mail.Username(null);
        mail.Send("Subject", "body", "b@localhost", "", "", "");
        // Order of the checks: the call at 638 lacks username, password and from at once and names
        // username, and the one at 636 lacks password and from and names password, so username
        // comes before password before from.
        assertEquals(Arrays.asList("Please set subject!", "Please set to address!", "Please set from address!",
                "Please set password!", "Please set username!"), sentResponses());

        screen.events.clear();
        mail.Username("a");
        mail.Password("pa");
        mail.From("a@localhost");
        // A path with two leading slashes means assets; the send fails with that message and
        // nothing is delivered.
        mail.Send("Subject", "body", "b@localhost", "", "", "//asset.png");
        List<Object> sent = screen.await("Sent");
        assertEquals(false, sent.get(0));
        assertTrue(sent.get(1).toString().endsWith("Sorry, can't send files from the assets"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /**
     * Expects every recorded event to be a failed Sent and returns its messages in order.
     */
    private List<Object> sentResponses() {
        Object[] responses = new Object[screen.events.size()];
        for (int i = 0; i < responses.length; i++) {
            assertEquals("Sent", screen.events.get(i)[0]);
            assertEquals(false, screen.events.get(i)[1]);
            responses[i] = screen.events.get(i)[2];
        }
        return Arrays.asList(responses);
    }

    @Test
    public void checksAtMostMaxReadMessages() throws Exception {
        for (int i = 1; i <= 3; i++) {
            alice.deliver(message("Subject " + i, "text " + i));
        }
        // MaxRead limits how many messages are described, not the count reported.
        mail.MaxRead(2);

        mail.Check();

        List<Object> checked = screen.await("Checked");
        assertEquals(true, checked.get(0));
        // Total messages in the inbox is 3, while the entry list holds only the first 2; numbers
        // start at 1.
        assertEquals(3, checked.get(1));
        JSONArray entries = new JSONArray(checked.get(2).toString());
        assertEquals(2, entries.length());
        JSONObject second = entries.getJSONObject(1);
        assertEquals(2, second.getInt("number"));
        assertEquals("b@localhost", second.getString("from"));
        assertEquals("Subject 2", second.getString("subject"));
        assertTrue(second.has("sentDate"));
        // Progress events carry the current message number and the number to read: 1 of 2, then 2
        // of 2.
        assertArrayEquals(new Object[] {"CheckingProgress", 1, 2}, screen.events.get(0));
        assertArrayEquals(new Object[] {"CheckingProgress", 2, 2}, screen.events.get(1));
    }

    @Test
    public void fetchSavesAttachmentsAndInlineImages() throws Exception {
        MimeBodyPart attachment = binaryPart("application/octet-stream", Part.ATTACHMENT);
        attachment.setFileName("data.bin");
        // First message: multipart/mixed holding plain text and a named attachment.
        deliver("Files", new MimeMultipart(), textPart("see attached", "text/plain"), attachment);
        MimeBodyPart image = binaryPart("image/jpeg", Part.INLINE);
        image.setContentID("<pic>");
        // Second message: multipart/related whose HTML refers to the inline image by its
        // Content-ID pic.
        deliver("Picture", new MimeMultipart("related"), textPart("<p><img src=\"cid:pic\"></p>", "text/html"), image);

        mail.Fetch();

        List<Object> fetched = screen.await("Fetched");
        assertEquals(true, fetched.get(0));
        assertArrayEquals(new Object[] {"FetchingProgress", 1, 2}, screen.events.get(0));
        JSONArray messages = new JSONArray(fetched.get(1).toString());
        JSONObject first = messages.getJSONObject(0);
        assertEquals("a@localhost", first.getString("to"));
        assertEquals("Files", first.getString("subject"));
        assertEquals("multipart/mixed", first.getString("contentType"));
        assertEquals("see attached", first.getString("content"));
        String saved = first.getJSONArray("attachments").getString(0);
        // Attachments are saved under AI in external storage by their file name.
        assertEquals(sd + "/AI/data.bin", saved);
        assertArrayEquals(BINARY, Files.readAllBytes(new File(saved).toPath()));

        JSONObject second = messages.getJSONObject(1);
        String picture = second.getJSONArray("inline").getString(0);
        // The cid:pic reference in the HTML is replaced by the path where the inline image was
        // saved.
        assertEquals("<p><img src=\"" + picture + "\"></p>", second.getString("content"));
        assertArrayEquals(BINARY, Files.readAllBytes(new File(picture).toPath()));
    }

    @Test
    public void reportsWrongPop3Login() throws Exception {
        mail.Password("wrong");
        mail.Check();
        List<Object> checked = screen.await("Checked");
        assertEquals(false, checked.get(0));
        // A failed login reports 0 messages, and the message names the JavaMail exception.
        assertEquals(0, checked.get(1));
        assertTrue(checked.get(2).toString().contains("AuthenticationFailedException"));
    }

    @Test
    public void decodesQuotedPrintableWord() {
        // Encoded words in Q form: underscore stands for a space and =XX for a byte in the named
        // charset, so =C3=B6 in UTF-8 is ö.
        assertEquals("Jane Döe", mail.QpDecode("=?utf-8?Q?Jane_D=C3=B6e?="));
        assertEquals("Grüße aus Berlin", mail.QpDecode("=?iso-8859-1?Q?Gr=FC=DFe?= aus Berlin"));
        // A literal underscore must be written =5F, which decodes to _ while the plain _ still
        // gives a space.
        assertEquals("file_name here", mail.QpDecode("=?utf-8?Q?file=5Fname_here?="));
    }

    @Test
    public void crashReportStartsActivityAndExitsWithStatus10() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final int[] status = {-1};
        // Replaces the security manager so every permission check passes but System.exit records
        // its status and throws, leaving the JVM running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            new TaifunMail(screen);
            Thread failing = new Thread(new Runnable() {
                public void run() {
                    // Dies without a handler of its own, so the default handler installed by
                    // TaifunMail receives the exception.
                    throw new IllegalStateException("boom");
                }
            });
            failing.start();
            failing.join();
        } finally {
            // Restored in finally so a failed assertion inside cannot leave exit trapped or the
            // crash handler installed.
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(10, status[0]);
        // The handler starts the screen's own activity class with the report in the "error" extra,
        // before exiting with status 10.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordingScreen.class.getName(), intent.getComponent().getClassName());
        String error = intent.getStringExtra("error");
        assertTrue(error.contains("CAUSE OF ERROR"));
        assertTrue(error.contains("java.lang.IllegalStateException: boom"));
        assertTrue(error.contains("DEVICE INFORMATION"));
    }

    private static MimeMessage message(String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("b@localhost"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("a@localhost"));
        message.setSubject(subject);
        message.setSentDate(new java.util.Date());
        if (text != null) {
            message.setText(text);
        }
        return message;
    }

    /** Delivers to a's inbox a message whose body is the multipart with the parts. */
    private void deliver(String subject, MimeMultipart body, MimeBodyPart... parts) throws Exception {
        for (MimeBodyPart part : parts) {
            body.addBodyPart(part);
        }
        MimeMessage message = message(subject, null);
        message.setContent(body);
        alice.deliver(message);
    }

    private static MimeBodyPart binaryPart(String type, String disposition) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // The data source carries the given MIME type, which becomes the part's content type.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(BINARY, type)));
        part.setDisposition(disposition);
        return part;
    }

    private static MimeBodyPart textPart(String text, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(text, type);
        return part;
    }
}
