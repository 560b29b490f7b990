/*
 * Runs an Apache FtpServer in the test process on loopback, with a writing user and a read-only
 * one sharing a temporary home, and drives TaifunFTP against it from a RecordingScreen. Each call
 * returns before its result, so the tests wait for the After event, then check both the event's
 * arguments and the files on the server side or in Robolectric's external storage.
 */
package com.cyreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaifunFTPTest {
    /**
     * Compared byte for byte after each transfer, so any change a transfer makes to the content
     * fails the test.
     */
    private static final byte[] BINARY = {0, 13, 10, (byte) 0xff, 'x', 10, (byte) 0x80};

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private FtpServer server;
    private RecordingScreen screen;
    private TaifunFTP ftp;
    private File sd;

    @Before
    public void setUp() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Standard FTP port; ftp below is given an address but no port.
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        // Passive data connections go to loopback ports in this range.
        data.setPassivePorts("30000-30100");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Clear-text encryption keeps "secret" as given, so the plain password sent by ftp
        // matches.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getRoot().getPath());
        // WritePermission lets "user" store files and make directories; reader, saved without it,
        // can only read, which reportsWhatTheServerRefuses relies on.
        user.setAuthorities(Arrays.asList(new WritePermission()));
        userManager.save(user);
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("secret");
        reader.setHomeDirectory(home.getRoot().getPath());
        userManager.save(reader);
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();

        screen = Robolectric.buildActivity(RecordingScreen.class).setup().get();
        ftp = new TaifunFTP(screen);
        ftp.ServerAddress("127.0.0.1");
        ftp.UserId("user");
        ftp.Password("secret");
        // Local paths given to ftp are taken under this directory, as the expected paths built
        // from sd show: "/dl/new" with file a.bin is expected at sd + "/dl/new/a.bin".
        sd = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsOneFileIntoNewDirectory() throws Exception {
        home.newFolder("remote");
        Files.write(new File(home.getRoot(), "remote/a.bin").toPath(), BINARY);

        // Arguments are local directory, remote directory and file name; /dl/new does not exist
        // yet and is expected to be created.
        ftp.Download("/dl/new", "/remote", "a.bin");

        String local = sd + "/dl/new/a.bin";
        // AfterDownload carries success and the list of saved local paths.
        assertEquals(Arrays.asList(true, Arrays.asList(local)), screen.await("AfterDownload"));
        assertArrayEquals(BINARY, Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void downloadsAllPlainFilesOfDirectory() throws Exception {
        home.newFolder("remote", "sub");
        Files.write(new File(home.getRoot(), "remote/a.txt").toPath(), "a".getBytes());
        Files.write(new File(home.getRoot(), "remote/b.txt").toPath(), "b".getBytes());

        // An empty file name asks for the whole remote directory: both plain files arrive, in no
        // checked order, and the subdirectory is skipped.
        ftp.Download("/all", "/remote", "");

        List<Object> result = screen.await("AfterDownload");
        assertEquals(true, result.get(0));
        List<?> paths = (List<?>) result.get(1);
        assertEquals(2, paths.size());
        assertEquals(true, paths.containsAll(Arrays.asList(sd + "/all/a.txt", sd + "/all/b.txt")));
        assertEquals("b", new String(Files.readAllBytes(new File(sd, "all/b.txt").toPath())));
        assertFalse(new File(sd, "all/sub").exists());
    }

    @Test
    public void uploadsFromStorageAndFromFullPath() throws Exception {
        Files.write(new File(sd, "up.bin").toPath(), BINARY);
        File elsewhere = home.newFile("there.txt");
        Files.write(elsewhere.toPath(), "full path".getBytes());
        File remote = home.newFolder("in");

        // A path starting with one slash is read under external storage.
        ftp.Upload("/up.bin", "/in");
        assertEquals(Arrays.asList(true, "successfully uploaded"), screen.await("AfterUpload"));
        assertArrayEquals(BINARY, Files.readAllBytes(new File(remote, "up.bin").toPath()));

        // await returns the first matching event in the list, so the earlier AfterUpload must go
        // before waiting again.
        screen.events.clear();
        ftp.Upload("file://" + elsewhere.getPath(), "/in");
        assertEquals(Arrays.asList(true, "successfully uploaded"), screen.await("AfterUpload"));
        assertEquals("full path", new String(Files.readAllBytes(new File(remote, "there.txt").toPath())));
    }

    @Test
    public void createsDirectoryOnce() throws Exception {
        ftp.CreateDirectory("/made");
        assertEquals(Arrays.asList(true, "directory successfully created"), screen.await("AfterCreatingDirectory"));
        assertEquals(true, new File(home.getRoot(), "made").isDirectory());

        screen.events.clear();
        ftp.CreateDirectory("/made");
        // The directory now exists, so the second create reports failure.
        assertEquals(Arrays.asList(false, "failed to create directory"), screen.await("AfterCreatingDirectory"));
    }

    @Test
    public void reportsWhatTheServerRefuses() throws Exception {
        Files.write(new File(sd, "up.txt").toPath(), "up".getBytes());
        home.newFolder("remote");

        ftp.Download("/dl", "/remote", "missing.txt");
        assertEquals(Arrays.asList(false, "failed to download missing.txt"), screen.await("AfterDownload"));
        assertFalse(new File(sd, "dl/missing.txt").exists());

        screen.events.clear();
        home.newFile("top.txt");
        ftp.Download("/all", "/nowhere", "");
        assertEquals(Arrays.asList(false, "failed to change to directory /nowhere"), screen.await("AfterDownload"));

        // No clear is needed here: this waits for AfterUpload, and only AfterDownload events are
        // recorded so far.
        ftp.Upload("/up.txt", "/nowhere");
        assertEquals(Arrays.asList(false, "failed to change to directory /nowhere"), screen.await("AfterUpload"));
        // The refused change of directory leaves nothing stored in the home root either.
        assertFalse(new File(home.getRoot(), "up.txt").exists());

        screen.events.clear();
        ftp.UserId("reader");
        // reader logs in but lacks write permission, so the store itself fails after the change of
        // directory succeeds.
        ftp.Upload("/up.txt", "/remote");
        assertEquals(Arrays.asList(false, "failed to upload up.txt"), screen.await("AfterUpload"));
        assertFalse(new File(home.getRoot(), "remote/up.txt").exists());
    }

    @Test
    public void reportsCheckedMistakes() throws Exception {
        // A path starting with two slashes is treated as the app's assets, refused in both
        // directions.
        ftp.Download("//assets", "/", "a.txt");
        assertEquals(Arrays.asList(false, "Sorry, can't download files to the assets."), screen.await("AfterDownload"));
        ftp.Upload("//a.txt", "/");
        assertEquals(Arrays.asList(false, "Sorry, can't upload files from the assets."), screen.await("AfterUpload"));

        screen.events.clear();
        // A file name climbing out with .. is rejected with its own message.
        ftp.Download("/dl", "/", "../x");
        assertEquals(Arrays.asList(false, "invalid file name: ../x"), screen.await("AfterDownload"));

        // With a wrong password each of the three operations reports the same login error; one
        // clear suffices since the three wait for different event names.
        ftp.Password("wrong");
        String loginError = "Error during login: check userid and password";
        screen.events.clear();
        ftp.Download("/dl", "/", "a.txt");
        assertEquals(Arrays.asList(false, loginError), screen.await("AfterDownload"));
        ftp.Upload("/a.txt", "/");
        assertEquals(Arrays.asList(false, loginError), screen.await("AfterUpload"));
        ftp.CreateDirectory("/d");
        assertEquals(Arrays.asList(false, loginError), screen.await("AfterCreatingDirectory"));
    }
}
