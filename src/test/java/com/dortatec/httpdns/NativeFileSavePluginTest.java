package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the NativeFileSave plugin through the bridge. It checks that saves land in the MediaStore
 * Downloads or Images collection with a cleaned file name, a mime type and a fixed subfolder, are
 * published by clearing IS_PENDING, and show a toast. Download failures reject with SAVE_FAILED,
 * and openUri opens a chooser for a saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeFileSavePluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.call(activity, "NativeFileSave", method, options);
    }

    /** Checks the last MediaStore entry: collection, values, no longer pending, bytes; returns its uri. */
    private Uri assertSaved(JSONObject answer, Uri collection, String name, String mime, String folder, String body)
            throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Only the latest insert and update are checked, so each call must be verified right after
        // it is made.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(collection, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(mime, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Files go into a fixed subfolder under the standard Download or Pictures folder.
        assertEquals(folder + "/VVS IM", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(uri, update.getUri());
        // After the bytes are written, the same uri is updated with IS_PENDING 0 so it becomes
        // visible.
        assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(body, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        return uri;
    }

    @Test
    public void saveBase64WritesDownloadsAndPictures() throws Exception {
        // '/' and ':' become '_', ".txt" is added from text/plain, and the data: URL prefix is
        // stripped before decoding, giving "hello".
        assertSaved(call("saveBase64", "{fileName:'a/b:c', mimeType:'text/plain', data:'data:text/plain;base64,aGVsbG8='}"),
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, "a_b_c.txt", "text/plain", "Download", "hello");
        // An image mime selects Images and Pictures, and the existing ".gif" name is kept even
        // though the mime is png.
        assertSaved(call("saveBase64", "{fileName:'pic.gif', mimeType:'image/png', data:'aGk='}"),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "pic.gif", "image/png", "Pictures", "hi");
        // Missing data rejects before anything is inserted.
        assertEquals("data is required", AppHost.rejection(call("saveBase64", "{fileName:'x'}")));
    }

    @Test
    public void saveUrlSavesTheBodyAndRejectsFailures() throws Exception {
        HttpServer server = AppHost.serve("127.0.0.1", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/report");
            // The charset parameter is dropped: the mime becomes application/pdf and "report" gets
            // ".pdf".
            AppHost.respond(exchange, found ? 200 : 404, "application/pdf; charset=binary", "%PDF-1");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertSaved(call("saveUrl", "{url:'" + base + "/report', fileName:'report'}"),
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, "report.pdf", "application/pdf", "Download", "%PDF-1");
            // A 404 download and an ftp URL both reject with SAVE_FAILED, while a missing url gets
            // its own message.
            assertEquals("SAVE_FAILED", AppHost.rejection(call("saveUrl", "{url:'" + base + "/missing', fileName:'x'}")));
        } finally {
            server.stop(0);
        }
        assertEquals("SAVE_FAILED", AppHost.rejection(call("saveUrl", "{url:'ftp://127.0.0.1/file'}")));
        assertEquals("url is required", AppHost.rejection(call("saveUrl", "{fileName:'x'}")));
    }

    @Test
    public void openUriStartsAChooserForASavedFile() throws Exception {
        String uri = call("saveBase64", "{fileName:'a.pdf', mimeType:'application/pdf', data:'aGk='}")
            .getJSONObject("data").getString("uri");
        // The uri from the save is opened as ACTION_VIEW inside a chooser, with the given type and
        // read permission granted.
        assertTrue(call("openUri", "{uri:'" + uri + "', mimeType:'application/pdf'}").getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(uri), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
