// Stand-in for the Amazon Drive SDK (com.amazon.clouddrive, not served by any registry): the client. The drive it
// serves is a folder on this machine: the system property "clouddrive.folder", else <app files dir>/clouddrive. Node
// ids are paths relative to that folder ("root" for the folder itself); files carry their file:// URL as temporary
// link. Requests fail while the Login with Amazon stand-in is signed out.
package com.amazon.clouddrive;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.amazon.clouddrive.auth.AuthenticatedURLConnectionFactory;
import com.amazon.clouddrive.configuration.AccountConfiguration;
import com.amazon.clouddrive.configuration.ClientConfiguration;
import com.amazon.clouddrive.model.ContentProperties;
import com.amazon.clouddrive.model.ImageProperties;
import com.amazon.clouddrive.model.ListChildrenRequest;
import com.amazon.clouddrive.model.ListChildrenResponse;
import com.amazon.clouddrive.model.ListNodesRequest;
import com.amazon.clouddrive.model.ListNodesResponse;
import com.amazon.clouddrive.model.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AmazonCloudDriveClient {
    public static final String FOLDER_PROPERTY = "clouddrive.folder";
    private static final String ROOT_ID = "root";
    private static final int PAGE_SIZE = 200;

    private final AuthenticatedURLConnectionFactory account;

    /**
     * The client configuration argument is ignored in this stub, whereas the SDK's client takes
     * its request settings from it.
     */
    public AmazonCloudDriveClient(AccountConfiguration accountConfiguration, ClientConfiguration clientConfiguration) {
        this.account = accountConfiguration.getAuthenticatedURLConnectionFactory();
    }

    /** Only the root search ("isRoot:true") is offered. */
    public ListNodesResponse listNodes(ListNodesRequest request) throws IOException {
        checkSignedIn();
        if (!"isRoot:true".equals(request.getFilters())) {
            throw new IllegalArgumentException("unsupported filter: " + request.getFilters());
        }
        return new ListNodesResponse(Collections.singletonList(node(root(), ROOT_ID, null, false)));
    }

    /** Folders first, then files, each by name; pages of 200, the next token is the index to go on from. */
    public ListChildrenResponse listChildren(ListChildrenRequest request) throws IOException {
        checkSignedIn();
        File dir = ROOT_ID.equals(request.getId()) ? root() : new File(root(), request.getId());
        File[] files = dir.listFiles();
        if (!dir.isDirectory() || files == null) {
            throw new IOException("404 no folder " + request.getId());
        }
        Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
        // The start token is read as a decimal index into the sorted listing, so a token that is
        // not a number throws NumberFormatException. The service's paging tokens are opaque
        // strings instead.
        int from = request.getStartToken() == null ? 0 : Integer.parseInt(request.getStartToken());
        int to = Math.min(files.length, from + PAGE_SIZE);
        List<Node> page = new ArrayList<>();
        for (int i = from; i < to; i++) {
            page.add(node(files[i], idOf(files[i]), request.getId(), request.getTempLink()));
        }
        return new ListChildrenResponse(page, to < files.length ? String.valueOf(to) : null);
    }

    private void checkSignedIn() throws IOException {
        if (!account.isAuthenticated()) {
            throw new IOException("401 Unauthorized");
        }
    }

    private File root() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder != null ? new File(folder) : new File(account.getContext().getFilesDir(), "clouddrive");
    }

    private String idOf(File file) {
        return root().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static Node node(File file, String id, String parentId, boolean tempLink) throws IOException {
        List<String> parents = parentId == null ? Collections.<String>emptyList() : Collections.singletonList(parentId);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = iso.format(new Date(file.lastModified()));
        if (file.isDirectory()) {
            return new Node(id, "FOLDER", file.getName(), parents, null, created, null);
        }
        String name = file.getName();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String type = URLConnection.guessContentTypeFromName(name);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        ImageProperties image = bounds.outWidth > 0 ? new ImageProperties(bounds.outWidth, bounds.outHeight) : new ImageProperties(0, 0);
        ContentProperties content = new ContentProperties(type != null ? type : "application/octet-stream", extension,
                md5(file), file.length(), image);
        return new Node(id, "FILE", name, parents, content, created, tempLink ? Uri.fromFile(file).toString() : null);
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
