/*
 * Exposes FTP download, upload and remote directory creation as a non-visible App Inventor
 * component, with server address, user id, password and transfer file type set as properties. Each
 * public function checks its input on the caller's thread, then hands the work to a background
 * runnable that opens a fresh FTPClient and logs in through login. Download and upload then select
 * binary or ASCII type and change to the remote directory before transferring. Background results
 * are posted to the UI thread through the activity as an After... event carrying a success flag
 * and either a message or, for downloads, a list of local paths. Local paths are resolved against
 * external storage by completeFileName.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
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
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.common.PropertyTypeConstants;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.ReplForm;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Registers the class as a non-visible extension and bundles the commons-net library that supplies
 * FTPClient; the description string embeds VERSION.
 */
@DesignerComponent(version = TaifunFTP.VERSION,
        description = "FTP extension. Version " + TaifunFTP.VERSION + "b as of 2016-10-16 for App Inventor version nb151 and Companion version 2.39.",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "https://icons.example/images/icon16.png")
@SimpleObject(external = true)
@UsesLibraries(libraries = "commons-net-3.4.jar")

public class TaifunFTP extends AndroidNonvisibleComponent implements Component {

    /**
     * Shown to the designer both as the component version and inside the description text.
     */
    public static final int VERSION = 3;

    /**
     * Used only to post events back to the UI thread from the background workers through
     * runOnUiThread.
     */
    private final Activity activity;

    private static final String LOG_TAG = "TaifunFTP";

    /**
     * True when running inside the Companion's ReplForm; completeFileName then maps // asset names
     * under the AppInventor/assets folder on external storage.
     */
    private boolean isRepl = false;
    /**
     * Transfer mode read by the download and upload workers; starts as true to match the designer
     * default.
     */
    private boolean useFileTypeBinary = true;

    private Context context;
    private ComponentContainer container;
    /**
     * Connection settings read by login when a worker thread runs it, not when the public function
     * is called.
     */
    private String serverAddress, userId, password;

    /**
     * Records whether the form is a ReplForm and keeps the container's context, which is an
     * Activity, for posting events.
     */
    public TaifunFTP(ComponentContainer container) {
        super(container.$form());

        this.container = container;

        if (form instanceof ReplForm) {
            isRepl = true;
        }

        context = container.$context();
        activity = container.$context();

        Log.d(LOG_TAG, "TaifunFTP Created");
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "whether filetype binary should be used for upload/download,"
            + " alternatively filetype ASCII will be used")
    public boolean UseFileTypeBinary() {
        return useFileTypeBinary;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_BOOLEAN,
            defaultValue = "True")
    @SimpleProperty
    public void UseFileTypeBinary(boolean useFileTypeBinary) {
        this.useFileTypeBinary = useFileTypeBinary;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "server address")
    public String ServerAddress() {
        return serverAddress;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING)
    @SimpleProperty
    public void ServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "user id")
    public String UserId() {
        return userId;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING)
    @SimpleProperty
    public void UserId(String userId) {
        this.userId = userId;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "password")
    public String Password() {
        return password;
    }

    @DesignerProperty(editorType = PropertyTypeConstants.PROPERTY_TYPE_STRING)
    @SimpleProperty
    public void Password(String password) {
        this.password = password;
    }

    @SimpleFunction(description = "Download one or all files from remote directory into "
            + "local directory on SD card. In case the local directory does not exist, it "
            + "will be created. If the localDirectoryName starts with file:/// you can specify "
            + "a complete path for example to download to the external SD card. "
            + "To download all files from a remote directory, use an empty string as remoteFileName.")

    public void Download(final String localDirectoryName, final String remoteDirectoryName, final String remoteFileName) {
        Log.d(LOG_TAG, "Download");

        // A leading // marks an app asset, which cannot be written, so the request fails at once
        // and AfterDownload fires on the calling thread without any network work.
        if (localDirectoryName.startsWith("//")) {
            Log.d(LOG_TAG, "Sorry, can't download files to the assets.");
            AfterDownload(false, "Sorry, can't download files to the assets.");
        } else {
            // Resolved on the calling thread so the local directory can be created before the
            // transfer starts; see completeFileName for the path rules.
            final String completeDirName = completeFileName(localDirectoryName);

            File dir = new File(completeDirName);
            // Missing directories, parents included, are created so getFile has a folder to open
            // its output stream in.
            if (dir.exists() == false) {
                Log.d(LOG_TAG, "Directory " + completeDirName + " created.");
                dir.mkdirs();
            }

            // Network I/O runs off the UI thread; the worker reports back only through
            // AfterDownload.
            AsynchUtil.runAsynchronously(new Runnable() {
                public void run() {
                    AsyncDownload(completeDirName, remoteDirectoryName, remoteFileName);
                }
            });
        }
    }

    private void AsyncDownload(String completeDirName, String remoteDir, String remoteFile) {
        Log.d(LOG_TAG, "AsyncDownload, completeDirName: " + completeDirName + ", remoteDir: " + remoteDir + ", remoteFile: <" + remoteFile + ">");

        // A new client per call, so separate downloads share no connection state.
        final FTPClient ftp = new FTPClient();
        try {
            // login returns its SUCCESS literal on success, otherwise an error message that is
            // forwarded in the event.
            String loginResponse = login(ftp);

            if (loginResponse != "SUCCESS") {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AfterDownload(false, "Error during login: " + loginResponse);
                    }
                });
            } else {
                // Default FileType is ASCII. Need to set it to Binary if requested
                Log.d(LOG_TAG, "useFileTypeBinary: " + useFileTypeBinary);

                if (useFileTypeBinary)
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                else
                    ftp.setFileType(FTP.ASCII_FILE_TYPE);

                // need to change working directory
                if (!ftp.changeWorkingDirectory(remoteDir)) {
                    // Thrown so the catch block below reports the failure through AfterDownload
                    // with this message.
                    throw new IOException("failed to change to directory " + remoteDir);
                }
                Log.d(LOG_TAG, "Current directory is " + ftp.printWorkingDirectory());

                // Collects the local path of each file written, in listing order; this list
                // becomes the success response.
                final List<String> fileNames = new ArrayList<String>();

                if (remoteFile.length() == 0) { // download all files from the remote directory
                    // A null or empty listing leaves fileNames empty, so the event still reports
                    // success with an empty list.
                    FTPFile[] ftpFiles = ftp.listFiles();
                    if (ftpFiles != null && ftpFiles.length > 0) {
                        for (FTPFile file : ftpFiles) {
                            // skip directories, symbolic links and unknown file types
                            if (file.isFile()) {
                                Log.d(LOG_TAG, "File is " + file.getName());
                                // An exception from any single file ends the loop; files already
                                // written stay on disk and the event reports failure.
                                fileNames.add(getFile(ftp, completeDirName, file.getName()));
                            }
                        }
                    }
                } else { // download one single file
                    Log.d(LOG_TAG, "only one File: " + remoteFile);
                    fileNames.add(getFile(ftp, completeDirName, remoteFile));
                }

                ftp.logout();
                ftp.disconnect();

                // Success is posted through the activity so the event handlers run on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AfterDownload(true, fileNames);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage(), e);
            // Any failure, including the IOExceptions thrown above, is reported as unsuccessful
            // with the exception message, which can be null.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AfterDownload(false, e.getMessage());
                }
            });
        } finally {
            // Runs on every path so the client is closed even after an exception; errors while
            // closing are only logged.
            disconnect(ftp);
        }
    }

    /**
     * Downloads one file from the current remote working directory into completeDirName and
     * returns its local path. Both paths are made canonical and the target must lie inside the
     * directory: with directory /sdcard/ftp, the name ../x.txt resolves to /sdcard/x.txt and is
     * rejected with an IOException.
     */
    private String getFile(FTPClient ftp, String completeDirName, String fileName) throws IOException {
        File dir = new File(completeDirName).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        String base = dir.getPath();
        // The trailing separator keeps a sibling such as /sdcard/ftp2/x, reached by ../ftp2/x,
        // from passing the prefix test against /sdcard/ftp.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!target.getPath().startsWith(base)) {
            throw new IOException("invalid file name: " + fileName);
        }

        OutputStream output = new FileOutputStream(target);
        // The stream is closed before the result is checked, so the handle is released either way;
        // a failed retrieval deletes the partial file and then raises.
        boolean retrieved = ftp.retrieveFile(fileName, output);
        output.close();
        if (!retrieved) {
            target.delete();
            throw new IOException("failed to download " + fileName);
        }

        // The returned path is built from the caller's directory string, not from the canonical
        // target.
        return completeDirName + File.separator + fileName;
    }

    @SimpleEvent(description = "Event indicating that a download has finished.")
    public void AfterDownload(boolean successful, Object response) {
        Log.d(LOG_TAG, "AfterDownload: " + successful + ", message: " + response);
        EventDispatcher.dispatchEvent(this, "AfterDownload", successful, response);
    }

    @SimpleFunction(description = "Upload file to remote directory. Prefix the filename with "
            + "/ (i.e. relative path) to upload a file from the SD card. For instance "
            + "/myFile.txt will upload the file /mnt/sdcard/myFile.txt. To upload assets packaged "
            + "with an application does not make sense and has been disabled therefore. "
            + "If a fileName starts with file:/// you can specify a complete path to the file.")
    public void Upload(final String fileName, final String remoteDirectoryName) {
        Log.d(LOG_TAG, "Upload");

        // Assets cannot be uploaded, so this fails at once and AfterUpload fires on the calling
        // thread.
        if (fileName.startsWith("//")) {
            Log.d(LOG_TAG, "Sorry, can't upload files from the assets.");
            AfterUpload(false, "Sorry, can't upload files from the assets.");
        } else {
            // Unlike Download, the local path is not resolved here but inside the worker.
            AsynchUtil.runAsynchronously(new Runnable() {
                public void run() {
                    AsyncUpload(fileName, remoteDirectoryName);
                }
            });
        }
    }

    private void AsyncUpload(String fileName, String remoteDirectoryName) {
        Log.d(LOG_TAG, "AsyncUpload, fileName: " + fileName + ", remoteDirectoryName: " + remoteDirectoryName);

        final FTPClient ftp = new FTPClient();
        try {
            String loginResponse = login(ftp);

            if (loginResponse != "SUCCESS") {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AfterUpload(false, "Error during login: " + loginResponse);
                    }
                });
            } else {

                // Default FileType is ASCII. Need to set it to Binary, otherwise no images
                Log.d(LOG_TAG, "useFileTypeBinary: " + useFileTypeBinary);

                if (useFileTypeBinary)
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                else
                    ftp.setFileType(FTP.ASCII_FILE_TYPE);

                // need to change working directory
                if (!ftp.changeWorkingDirectory(remoteDirectoryName)) {
                    // Thrown so the catch block reports the failure through AfterUpload with this
                    // message.
                    throw new IOException("failed to change to directory " + remoteDirectoryName);
                }

                Log.d(LOG_TAG, "Current directory is " + ftp.printWorkingDirectory());

                String completeFileName = completeFileName(fileName);
                // The remote name is the text after the last slash: /mnt/sdcard/docs/a.txt is
                // stored as a.txt in the remote working directory; with no slash, lastIndexOf
                // gives -1 and the whole string is kept.
                String fileNameWithoutPath = completeFileName.substring(completeFileName.lastIndexOf("/") + 1);
                Log.d(LOG_TAG, "fileNameWithoutPath = " + fileNameWithoutPath);

                final File file = new File(completeFileName);
                // A missing local file throws here, and the catch block reports it through
                // AfterUpload.
                FileInputStream fis = new FileInputStream(file);

                final boolean stored;
                // The inner try closes the input stream even when storeFile throws, before the
                // outer catch reports the error.
                try {
                    stored = ftp.storeFile(fileNameWithoutPath, fis);
                } finally {
                    fis.close();
                }

                ftp.logout();
                ftp.disconnect();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // storeFile's boolean sets the event flag, so a store the server refuses
                        // is reported without any exception.
                        AfterUpload(stored, stored ? "successfully uploaded" : "failed to upload " + fileNameWithoutPath);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage(), e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AfterUpload(false, e.getMessage());
                }
            });
        } finally {
            disconnect(ftp);
        }
    }

    @SimpleEvent(description = "Event indicating that an upload has finished.")
    public void AfterUpload(boolean successful, Object response) {
        Log.d(LOG_TAG, "AfterUpload: " + successful + ", message: " + response);
        EventDispatcher.dispatchEvent(this, "AfterUpload", successful, response);
    }

    //
    // helper functions
    //
    private String login(FTPClient ftp) {
        Log.d(LOG_TAG, "login");
        String s;

        try {
            // Set before connect so the new control connection uses UTF-8 for commands and file
            // names.
            ftp.setAutodetectUTF8(true);
            ftp.setControlEncoding("UTF-8");
            ftp.connect(serverAddress);
            // On a rejected login the client is logged out and disconnected here, and the reason
            // is returned instead of SUCCESS.
            if (!ftp.login(userId, password)) {
                ftp.logout();
                ftp.disconnect();
                s = "check userid and password";
            } else {
                // Checks the reply to the last command, the login, for a 2xx positive completion
                // code.
                int reply = ftp.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    ftp.disconnect();
                    s = "connection could not be completed, reply code was " + reply;
                } else {
                    // Passive mode governs later data connections, so it is set before any listing
                    // or transfer; the client then opens those connections to the server.
                    ftp.enterLocalPassiveMode();
                    Log.d(LOG_TAG, "Remote system is " + ftp.getSystemType());
                    s = "SUCCESS";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage(), e);
            // The message can be null, which callers treat as failure because it is not SUCCESS.
            s = e.getMessage();
        }

        return s;
    }

    /**
     * Closes the client and logs instead of rethrowing I/O errors, so cleanup in a finally block
     * cannot replace the result already reported.
     */
    private void disconnect(FTPClient ftp) {
        try {
            ftp.disconnect();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Turns an App Inventor style file name into an absolute path, using the external storage root
     * as sd.
     */
    private String completeFileName(String fileName) {
        String completeFileName;

        File sd = Environment.getExternalStorageDirectory();

        // we need to find out the full path name of the file
        int prefix = "file:///".length();
        if (fileName.startsWith("file:///")) {
            completeFileName = fileName.substring(prefix - 1);
        } else if (fileName.startsWith("//")) {
            // Strips the // asset marker; outside the Companion the remaining relative name is
            // returned unchanged.
            completeFileName = fileName.substring(2);
            // if executed from Repl, get the complete path name
            if (isRepl == true) {
                completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + completeFileName;
            }
        } else if (fileName.startsWith("/")) {
            // A leading slash means relative to external storage unless the name already starts
            // with that root: with root /storage/emulated/0, /a.txt becomes
            // /storage/emulated/0/a.txt, while /storage/emulated/0/a.txt is kept as is.
            if (fileName.startsWith(sd.toString()) == false) {
                completeFileName = sd + fileName;
            } else {
                completeFileName = fileName;
            }
        } else {
            // A name with no prefix, such as a.txt, is placed directly in the external storage
            // root.
            completeFileName = sd + File.separator + fileName;
        }

        Log.d(LOG_TAG, "completeFileName= " + completeFileName);

        return completeFileName;
    }

    @SimpleFunction(
            description = "Create remote directory. Always begin the remote directory name with a"
            + " forward slash to create a directory in the server's root directory.")
    public void CreateDirectory(final String remoteDirectoryName) {
        Log.d(LOG_TAG, "CreateDirectory");

        // No local checks or file type are needed here, so the request goes straight to the
        // worker.
        AsynchUtil.runAsynchronously(new Runnable() {
            public void run() {
                AsyncCreateDirectory(remoteDirectoryName);
            }
        });

    }

    /**
     * Logs in, asks the server to create the directory and posts AfterCreatingDirectory on the UI
     * thread with a fixed message for each outcome.
     */
    private void AsyncCreateDirectory(final String remoteDirectoryName) {
        Log.d(LOG_TAG, "AsyncCreateDir, remoteDirectoryName: " + remoteDirectoryName);
        try {
            final FTPClient ftp = new FTPClient();
            String loginResponse = login(ftp);

            if (loginResponse != "SUCCESS") {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AfterCreatingDirectory(false, "Error during login: " + loginResponse);
                    }
                });
            } else {
                // makeDirectory returns false rather than throwing when the server refuses, which
                // leads to the failure message below.
                boolean success = ftp.makeDirectory(remoteDirectoryName);
                // The connection is closed before posting, since no further commands follow.
                ftp.logout();
                ftp.disconnect();

                if (success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AfterCreatingDirectory(true, "directory successfully created");
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AfterCreatingDirectory(false, "failed to create directory");
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Exceptions from login setup or makeDirectory are reported with their message, which
            // can be null.
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage(), e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AfterCreatingDirectory(false, e.getMessage());
                }
            });
        }
    }

    @SimpleEvent(description = "Event indicating that creating a directory has finished.")
    public void AfterCreatingDirectory(boolean successful, Object response) {
        Log.d(LOG_TAG, "AfterCreatingDirectory: " + successful + ", message: " + response);
        EventDispatcher.dispatchEvent(this, "AfterCreatingDirectory", successful, response);
    }

}
