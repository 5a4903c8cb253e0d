/*
 * Acts as a Remote client for an HTTP server that takes each command as a POST to /xml.php, with a
 * q value naming the action, and answers in XML. Each operation gets a request from makeMethod,
 * which also records it in currentMethod so abort can cancel it. It runs that request on a client
 * from getHttpClient and hands the body to logReply. It then releases the connection and reads the
 * stored text back through getLastReply to look for an error element. currentDirectory holds the
 * working category that delete, put, rename and rmdir act on, and events are forwarded to the one
 * registered RemoteListener.
 */
package com.t4l.io.remote.cloud;

import com.t4l.error.ErrorManager;
import com.t4l.io.UploadInputStream;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.DomUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cloud
 * 
 * A remote client that talks to a cloud server through POST requests to
 * xml.php and reads its XML replies.
 */
public class Cloud implements Remote {

    /**
     * Window passed in at construction and kept as given.
     */
    JFrame frame;
    /**
     * Port placed in the URI that makeMethod builds; loadAccount replaces it with the account's
     * port.
     */
    int port = 80;
    /**
     * Socket timeout in milliseconds, applied to the client on every getHttpClient call; it stays
     * 0 until setTimeout or loadAccount sets it.
     */
    int timeout;
    String host;
    String user;
    String password;
    String md5password;
    String basicAuthentication;
    /**
     * Working category; null until set, and several methods use it as the default when given a
     * null path.
     */
    CloudRemoteFile currentDirectory;
    /**
     * The request most recently built by makeMethod, which abort cancels.
     */
    HttpMethod currentMethod;

    /**
     * Scheme used with host and port to build each request URI.
     */
    String scheme = "http";

    /**
     * Constructs an unconnected cloud client.
     */
    public Cloud(JFrame _frame) {
        super();
        frame = _frame;
    }

    public Cloud(JFrame _frame, RemoteAccount account) throws Exception {
        this(_frame);
        loadAccount(account);
    }

    /**
     * Any exception from the abort is ignored, so calling this when no request has been built
     * simply does nothing.
     */
    public void abort() {
        try {
            if (currentMethod != null)
                currentMethod.abort();
        } catch (Exception e) {
        }
    }

    /**
     * Only one listener is held, so a second call replaces the first.
     */
    public void addRemoteListener(RemoteListener r) {
        remoteListener = r;
    }

    /**
     * Answers true for every path without asking the server.
     */
    public boolean canWrite(RemoteFile path) {
        return true;
    }

    /**
     * Stops without a request when there is no current directory, no parent, or a parent with the
     * same id, which marks the top category.
     */
    public void cdup() throws Exception {
        if (currentDirectory == null)
            return;
        if (currentDirectory.getParentFile() == null)
            return;
        if (Objects.equals(currentDirectory.getId(), currentDirectory.getParentFile().getId()))
            return;

        chdir(currentDirectory.getParentFile());
    }

    /**
     * The listing of d is the step that can fail; if it throws, currentDirectory is put back to
     * its earlier value and the same exception is rethrown.
     */
    public void chdir(RemoteFile d) throws Exception {
        RemoteFile oldDir = currentDirectory;
        Exception ex = null;

        try {
            dir(d);
        } // Try to change the directory using the new directoryName
        catch (Exception e) {
            currentDirectory = (CloudRemoteFile) oldDir;
            ex = e;
        }

        if (ex != null)
            throw ex;
    }

    /**
     * Sends a full login with the stored user and password, so setLogin or loadAccount must come
     * first.
     */
    public void connect(RemoteFile path) throws Exception {
        checkConnection(path, true);
    }

    /**
     * Needs a current directory, because that directory's type is sent along with the delete.
     */
    public void delete(RemoteFile file) throws Exception {
        delete((CloudRemoteFile) file, currentDirectory.getType());
    }

    public void delete(CloudRemoteFile file, String type) throws Exception {
        HttpClient httpClient;
        HttpMethod method;

        int status;

        // Make a client command and send it to the server
        httpClient = getHttpClient();

        method = null;

        // When the target is the current category itself, it is removed with deleteproject;
        // otherwise deletefile sends the current category's id as fileId and the target's id as
        // name.
        if (file.getId().equals(currentDirectory.getId())) {
            // Delete the current category
            method = makeMethod("deleteproject");
            ((PostMethod) method).addParameter("fileId", file.getId());
            ((PostMethod) method).addParameter("type", type);
        } else {
            // Delete a file from current category
            method = makeMethod("deletefile");
            ((PostMethod) method).addParameter("fileId", currentDirectory.getId());
            ((PostMethod) method).addParameter("name", file.getId());
            ((PostMethod) method).addParameter("type", type);
        }

        // The body must be read by logReply before releaseConnection returns the connection,
        // because getLastReply only sees the text stored by that read.
        status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status 207, 200, 301 is ok.
        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Check the XML reply for an error.
            if (response != null && response.length() > 0) {
                Element xml = DomUtils.parseXML(response);
                String err = DomUtils.getError(xml);
                if (err != null)// there was an error 
                    throw new IllegalArgumentException("Unable to delete file " + file
                            + ": " + err);
            }

        }
    }

    /**
     * Lists a category by its id, or the server's default when both path and currentDirectory are
     * null; excludeFiles=0 asks for files as well as subcategories.
     */
    public RemoteFile[] dir(RemoteFile path) throws Exception {
        HttpClient httpClient;
        HttpMethod method;

        int status;

        if (path == null && currentDirectory != null)
            path = currentDirectory;

        // Make a client command and send it to the server
        httpClient = getHttpClient();

        method = makeMethod("listprojects");
        if (path != null)
            ((PostMethod) method).addParameter("catId", ((CloudRemoteFile) path).getId());

        // Include files in list?
        ((PostMethod) method).addParameter("excludeFiles", "0");

        status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        //  Get the reply control
        String response = getLastReply();

        // If the status is 207, the call went through. Watch for Multi status
        // results
        if (status == HttpStatus.SC_MULTI_STATUS
                || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Returns null for an empty body, an unparsable root, or a reply missing the
            // Categories, Category chain, and also for any status other than 207, 200 or 301.
            if (response != null && response.length() > 0) {
                Element root = DomUtils.parseXML(response);
                Vector files = new Vector();

                if (root == null)
                    return null;

                // Expected layout: root, then Categories, then the first Category (the one
                // listed), whose own Categories and Files children hold its entries.
                Node cats = DomUtils.findChildNode(root, "Categories");

                if (cats == null)
                    return null;

                Node category = DomUtils.findChildNode(cats, "Category"); // Get current category

                if (category == null)
                    return null;

                Node subcats = DomUtils.findChildNode(category, "Categories"); // Get subcategories

                if (subcats != null) {
                    NodeList subcatNodes = subcats.getChildNodes();
                    for (int i = 0; i < subcatNodes.getLength(); i++) {
                        Node node = subcatNodes.item(i);
                    }
                }

                Node subfiles = DomUtils.findChildNode(category, "Files"); // Get subfiles

                if (subfiles != null) {
                    NodeList fileNodes = subfiles.getChildNodes();
                    for (int i = 0; i < fileNodes.getLength(); i++) {
                        Node node = fileNodes.item(i);
                        if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                        }
                    }
                }

                return (RemoteFile[]) files.toArray(new RemoteFile[files.size()]);
            }
        }

        return null;
    }

    /**
     * A null file name only asks whether the path can be listed, meaning dir returned a non-null
     * array; otherwise an entry matches by its name or by its id.
     */
    public boolean exists(RemoteFile path, String file) {
        RemoteFile oldDir = currentDirectory;

        try {
            RemoteFile[] dirs = dir(path);

            if (file == null)
                return dirs != null;

            for (int i = 0; i < dirs.length; i++) {
                if (Objects.equals(dirs[i].getName(), file)
                        || Objects.equals(((CloudRemoteFile) dirs[i]).id, file))
                    return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure, including a failed listing, is reported as false rather than thrown.
            return false;
        } finally {
            // Runs on every exit path, so probing never leaves currentDirectory changed.
            currentDirectory = (CloudRemoteFile) oldDir;
        }
    }

    public boolean exists(RemoteFile path) {
        return exists(path, null);
    }

    /**
     * Streams the body of a loadfile request into out, which this method leaves open for the
     * caller.
     */
    public void get(java.io.OutputStream out, RemoteFile file) throws Exception {

        HttpClient httpClient;
        HttpMethod method;

        httpClient = getHttpClient();

        method = makeMethod("loadfile");
        ((PostMethod) method).addParameter("fileId", ((CloudRemoteFile) file).getId());

        int status = httpClient.executeMethod(method);

        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {
            DataInputStream in = new DataInputStream(method.getResponseBodyAsStream());

            byte[] buffer = new byte[1024];
            int count;

            // The loop ends when read returns 0 or -1.
            while (0 < (count = in.read(buffer))) {
                out.write(buffer, 0, count);
            }

            in.close();

        } else {
            // Released before throwing, so the connection is not held on the error path.
            method.releaseConnection();
            throw new IllegalArgumentException("Server Error: " + status
                    + " Could not download file.");
        }

        method.releaseConnection();
    }

    /**
     * Collects the whole download in memory and returns it as one array.
     */
    public byte[] get(RemoteFile file) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        get(bos, file);
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Downloads an individual file from the remote host.
     */
    public void get(String local, RemoteFile file) throws Exception {
        // Creates or truncates the local file and writes the download into it.
        FileOutputStream fos = new FileOutputStream(local);
        get(fos, file);
        fos.close();
    }

    /**
     * Stored and returned by isIgnoringExistingFileCheck.
     */
    boolean ignoreExistingFiles = false;

    public void ignoreExistingFileCheck(boolean _ignoreExistingFiles) {
        ignoreExistingFiles = _ignoreExistingFiles;
    }

    /**
     * Each call performs a full login request, and any exception, including a server error reply,
     * gives false.
     */
    public boolean isConnected() {
        try {
            checkConnection(null, true);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean isIgnoringExistingFileCheck() {
        return ignoreExistingFiles;
    }

    /**
     * Copies host, user, password, port and timeout from the account; its default directory is not
     * used here.
     */
    public void loadAccount(RemoteAccount account) throws Exception {
        setRemoteHost(account.getHost());
        setLogin(account.getUser(), account.getPassword());
        setPort(account.getPort());
        setTimeout(account.getTimeout());
    }

    /**
     * A null dir means the current directory, whose id becomes parentId of the new category.
     */
    public void mkdir(RemoteFile dir, String name) throws Exception {
        if (dir == null) // use the current dir
            dir = currentDirectory;

        HttpClient httpClient;
        HttpMethod method;

        int status;

        // Make a client command and send it to the server
        httpClient = getHttpClient();

        method = makeMethod("createcategory");
        ((PostMethod) method).addParameter("name", name);
        ((PostMethod) method).addParameter("parentId", ((CloudRemoteFile) dir).getId());

        status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status 207, 200, 301 is ok.
        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Check the XML reply for an error.
            if (response != null && response.length() > 0) {
                Element xml = DomUtils.parseXML(response);
                String err = DomUtils.getError(xml);
                if (err != null)// there was an error 
                    throw new IllegalArgumentException("Server Error: " + err);
            }

        } else
            throw new IllegalArgumentException("Server Error: " + status
                    + " Could not create directory: \"" + name + "\"");
    }

    public void put(byte[] b, RemoteFile name) throws Exception {
        put(b, name, false);
    }

    /**
     * The array length is passed on as the content length of the upload.
     */
    public void put(byte[] b, RemoteFile name, boolean overwrite) throws Exception {
        java.io.ByteArrayInputStream is = new java.io.ByteArrayInputStream(b);
        put(is, b.length, name, overwrite);
        is.close();
    }

    /**
     * Uploads a file to the remote host.
     */
    public void put(String localPath, RemoteFile name) throws Exception {
        put(localPath, name, false, null);
    }

    /**
     * A null task description is replaced by a fresh one, so the progress wrapper always has one.
     */
    public void put(String localPath, RemoteFile name, boolean overwrite,
            TaskDescription taskDescription) throws Exception {
        if (taskDescription == null)
            taskDescription = new TaskDescription();

        File f = new File(localPath);
        if (!f.exists() && !f.canWrite())
            throw new NullPointerException();

        File file = new File(localPath);
        InputStream in = new FileInputStream(file);
        in = new UploadInputStream(in, file.length(), taskDescription,
                UploadInputStream.MessageType.UPLOADING);
        try {
            put(in, (int) f.length(), name, overwrite);
        } finally {
            in.close();
        }
    }

    /**
     * Sends one url-encoded form body whose last field, file, is followed directly by the raw
     * bytes read from in.
     */
    private void put(InputStream in, int byteLength, RemoteFile file, boolean overwrite)
            throws Exception {

        String action = "savefileimmediately";

        // Make the pre-multipart content of the POST. The URLEncoded name is important
        // to be in this format.
        StringBuffer params = new StringBuffer();
        // The action travels inside the body here instead of as a request parameter.
        params.append("q=");
        params.append(action);
        params.append("&fileId=");
        params.append(currentDirectory);
        params.append("&type=");
        params.append((currentDirectory).type);
        params.append("&name=");
        // Only the name is url-encoded; the directory and type are appended as their string forms.
        params.append(urlCodec.encode(file.getName()));
        params.append("&file=");

        byte[] pb = params.toString().getBytes("utf-8");
        ByteArrayInputStream bis = new ByteArrayInputStream(params.toString().getBytes(
                "utf-8"));

        // The content length must cover prefix and data together; for a 60-byte prefix and a
        // 1000-byte file it becomes 1060.
        byteLength += pb.length;
        // The prefix is read first, then the file stream, so the server receives them as one
        // continuous body.
        SequenceInputStream sis = new SequenceInputStream(bis, in);

        HttpClient httpClient;
        HttpMethod method;

        // Make a client command and send it to the server
        httpClient = getHttpClient();

        method = makeMethod("listprojects");

        NameValuePair p[] = ((PostMethod) method).getParameters(); // we don't need any paramters for this call

        // Removes every parameter, including the q value added by makeMethod, so the request
        // carries only the prepared entity.
        for (int i = 0; i < p.length; i++)
            ((PostMethod) method).removeParameter(p[i].getName());

        // Send the prepared parameters followed by the file data as the request body.
        ((PostMethod) method).setRequestEntity(new InputStreamRequestEntity(sis,
                byteLength));

        int status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status 207, 200, 301 is ok.
        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Check the XML reply for an error.
            if (response != null && response.length() > 0) {
                Element xml = DomUtils.parseXML(response);
                String err = DomUtils.getError(xml);
                // The exception names the directory and file rather than the server's error text.
                if (err != null)// there was an error 
                    throw new IllegalArgumentException("Unable to save file "
                            + currentDirectory + ": " + file.getName());
            }

        }

    }

    /**
     * Returns the stored working category without a server call; it may be null.
     */
    public RemoteFile pwd() throws Exception {
        return currentDirectory;
    }

    /**
     * Ends the session on the server.
     */
    public void quit() throws Exception {

        HttpClient httpClient;
        HttpMethod method;

        // Make a client command and send it to the server
        httpClient = getHttpClient();

        method = makeMethod("remotelogout");

        httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();
    }

    public void removeRemoteListener(RemoteListener r) {
        // Only the listener currently held is removed; any other argument is ignored.
        if (r == remoteListener)
            remoteListener = null;
    }

    /**
     * Scans the current directory for a file with the same name and renames that listed entry;
     * with no match the given object is renamed as is.
     */
    public void rename(RemoteFile file, String newname) throws Exception {
        CloudRemoteFile cf = (CloudRemoteFile) file;

        // Check if the file actually exists.
        RemoteFile[] files = dir(currentDirectory);

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && Objects.equals(files[i].getName(), file.getName())) {
                cf = (CloudRemoteFile) files[i];
                break;
            }
        }

        if (cf == null)
            throw new FileNotFoundException("Unable to find file " + file.getName());

        renameCloud(cf, newname);
    }

    /**
     * Categories are renamed through renamecategory with catId, and files through rename with
     * fileId.
     */
    private void renameCloud(CloudRemoteFile file, String newname) throws Exception {
        HttpClient httpClient;
        HttpMethod method;

        httpClient = getHttpClient();

        if (file.isDirectory()) {
            method = makeMethod("renamecategory");
            ((PostMethod) method).addParameter("catId", file.getId());
            ((PostMethod) method).addParameter("name", newname);
        } else {
            method = makeMethod("rename");
            ((PostMethod) method).addParameter("fileId", file.getId());
            ((PostMethod) method).addParameter("name", newname);
        }

        int status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status 207, 200, 301 is ok.
        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Check the XML reply for an error.
            if (response != null && response.length() > 0) {
                Element xml = DomUtils.parseXML(response);
                String err = DomUtils.getError(xml);
                if (err != null)// there was an error 
                    throw new IllegalArgumentException("Unable to rename file " + file
                            + ": " + err);
            }

        }

    }

    /**
     * Removes a directory on the server, including its contents.
     */
    public void rmdir(RemoteFile dir) throws Exception {
        rmdir(dir, true);
    }

    /**
     * Only a non-file entry of the current directory's listing with the same id is removed; if
     * none is found, a FileNotFoundException is thrown.
     */
    public void rmdir(RemoteFile dir, boolean recurse) throws Exception {
        CloudRemoteFile delFile = null;
        RemoteFile[] files = dir(currentDirectory);

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isFile()
                    && Objects.equals(((CloudRemoteFile) files[i]).getId(), ((CloudRemoteFile) dir)
                            .getId())) {
                delFile = (CloudRemoteFile) files[i];
                break;
            }
        }

        if (delFile == null)
            throw new FileNotFoundException("Unable to find file " + dir);

        rmdirCloud(delFile, recurse);
    }

    /**
     * Depth-first: with recurse set, subcategories are removed and files deleted using this
     * category's type before the category itself goes.
     */
    private void rmdirCloud(CloudRemoteFile dir, boolean recurse) throws Exception {
        if (recurse) {
            RemoteFile[] files = dir(dir);

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    rmdirCloud((CloudRemoteFile) files[i], true);
                else
                    delete((CloudRemoteFile) files[i], dir.type);
            }
        }

        HttpClient httpClient;
        HttpMethod method;

        httpClient = getHttpClient();

        // Delete the category
        method = makeMethod("deletecategory");
        ((PostMethod) method).addParameter("catId", dir.getId());
        ((PostMethod) method).addParameter("uncategorizeFiles", "1");

        int status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status 207, 200, 301 is ok.
        if (status == HttpStatus.SC_MULTI_STATUS || status == HttpStatus.SC_OK
                || status == HttpStatus.SC_MOVED_PERMANENTLY) {

            // Check the XML reply for an error.
            if (response != null && response.length() > 0) {
                Element xml = DomUtils.parseXML(response);
                String err = DomUtils.getError(xml);
                if (err != null)// there was an error 
                    throw new IllegalArgumentException("Unable to delete file " + dir
                            + ": " + err);
            }

        }

    }

    /**
     * Sets the user name and password for the remote host.
     */
    public void setLogin(String _user, String _password) {
        // Both values are stored as given; the password is sent as a plain form parameter on the
        // next login.
        user = _user;
        password = _password;
    }

    /**
     * Sets the port to connect with the remote host.
     */
    public void setPort(int i) {
        port = i;
    }

    /**
     * Sets the remote host to connect with.
     */
    public void setRemoteHost(String host) {
        this.host = host;
    }

    /**
     * Sets the time out for the server in milliseconds.
     */
    public void setTimeout(int i) {
        timeout = i;
    }

    /**
     * With authenticate set, this posts remotelogin with the stored credentials; otherwise it
     * posts whoami.
     */
    private void checkConnection(RemoteFile path, boolean authenticate) throws Exception {
        if (path == null)
            path = currentDirectory;

        HttpClient httpClient;
        HttpMethod method;

        httpClient = getHttpClient();

        if (authenticate) {
            method = makeMethod("remotelogin");
            ((PostMethod) method).addParameter("username", user);
            ((PostMethod) method).addParameter("password", password);
        } else {
            method = makeMethod("whoami");
        }

        int status = httpClient.executeMethod(method);

        logReply(method.getResponseBodyAsStream());
        method.releaseConnection();

        String response = getLastReply();

        // Any status other than 207, 200, 301 is a failure.
        if (status != HttpStatus.SC_MULTI_STATUS && status != HttpStatus.SC_OK
                && status != HttpStatus.SC_MOVED_PERMANENTLY) {
            // 401 and 405 get their own messages; every other unexpected status reports that the
            // client could not connect.
            if (status == HttpStatus.SC_UNAUTHORIZED)
                throw new IllegalArgumentException("Server Error: \"" + status
                        + "\" Authorization Required.");
            else if (status == HttpStatus.SC_METHOD_NOT_ALLOWED)
                throw new IllegalArgumentException("Server Error: \"" + status
                        + "\" Method Not Allowed.");

            throw new IllegalArgumentException("Server Error: \"" + status
                    + "\" Could not connect.");
        }

        // Check the XML reply for an error.
        if (response != null && response.length() > 0) {
            Element xml = DomUtils.parseXML(response);
            String err = DomUtils.getError(xml);
            if (err != null)// there was an error 
                throw new IllegalArgumentException("Server Error: " + err);
        }

    }

    /**
     * Applies the current timeout and the compatibility cookie policy to the factory's client each
     * time one is requested.
     */
    private HttpClient getHttpClient() {
        HttpClient client = HttpClientFactory.getClient();
        client.getParams().setSoTimeout(timeout);
        client.getParams().setCookiePolicy("compatibility");
        return client;
    }

    private HttpMethod makeMethod(String action) throws java.net.URISyntaxException {
        java.net.URI uri = new java.net.URI(scheme, null, // user info
                host, port, "/xml.php", null, // query
                null // anchor
        );

        PostMethod method = new PostMethod(uri.toString());
        method.addParameter("q", action);

        // Recorded so abort can reach the request that is about to run.
        currentMethod = method;
        return method;
    }

    /**
     * Single listener that receives transfer counts and the logged commands and replies.
     */
    RemoteListener remoteListener = null;

    public void bytesTransferred(long count, long tot) {
        if (remoteListener != null)
            remoteListener.bytesTransferred(count, tot);
    }

    public void bytesTransferred(long count) {
        if (remoteListener != null)
            remoteListener.bytesTransferred(count);
    }

    public void logCommand(String cmd) {
        if (remoteListener != null)
            remoteListener.logCommand(cmd);
    }

    /**
     * Encodes file names for the form body that the upload builds.
     */
    URLCodec urlCodec = new URLCodec();

    /**
     * Text of the last reply, written only by logReply and read through getLastReply.
     */
    String lastReply = "";

    /**
     * Reset first so that a null stream or a read failure leaves an empty reply, not the one from
     * the previous request.
     */
    public void logReply(InputStream reply) {
        lastReply = "";

        if (reply == null)
            return;

        BufferedReader in;

        try {
            in = new BufferedReader(new InputStreamReader(reply));
            StringBuffer buffer = new StringBuffer();
            String line = "";

            // Lines are joined without separators, so a reply of "<a>" and "<b/>" on two lines is
            // stored as "<a><b/>".
            while ((line = in.readLine()) != null)
                buffer.append(line);

            lastReply = buffer.toString();
            _logReply(lastReply);

        } catch (Exception e) {
            // Read errors are printed, not thrown, and lastReply stays empty.
            ErrorManager.println(e);
        }
    }

    public void _logReply(String reply) {
        if (remoteListener != null)
            remoteListener.logReply(reply);
    }

    private String getLastReply() {
        return lastReply;
    }
}
