/*
 * Exposes a Capacitor plugin that saves content from the web layer into a subfolder of the public
 * Pictures or Downloads folder, and can open a saved URI in another app. Content arrives either as
 * base64 text or as an http/https URL to download. Each save first passes the storage permission
 * gate. Below Android Q that gate may defer the call to a permission callback, which re-enters the
 * same method. The decode or download then runs on a new background thread and writes through
 * MediaStore (Q and later) or to a plain file with a FileProvider URI (earlier). The call resolves
 * with that URI on the UI thread.
 */
package com.dortatec.httpdns;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(
    name = "NativeFileSave",
    permissions = {
        @Permission(alias = "legacyStorage", strings = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
)
public class NativeFileSavePlugin extends Plugin {
    private static final String TAG = "NativeFileSave";
    // Must equal the alias declared in the annotation above, because the permission gate and both
    // callbacks look the permission up by this string.
    private static final String LEGACY_STORAGE_PERMISSION = "legacyStorage";
    // Used only by saveUrl's connection: 15 s to connect and 120 s for each blocking read.
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 120000;

    // Reads fileName (default "download", then sanitized), mimeType (default
    // application/octet-stream) and the required data, then does the decode and write off the
    // calling thread.
    @PluginMethod
    public void saveBase64(PluginCall call) {
        // False means a permission request is in flight; saveBase64PermissionCallback will call
        // this method again with the same call, so returning here leaves the call pending rather
        // than settled.
        if (!ensureLegacyStoragePermission(call, "saveBase64PermissionCallback")) {
            return;
        }

        String fileName = sanitizeFileName(call.getString("fileName", "download"));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("data is required");
            return;
        }

        new Thread(() -> {
            try {
                // Text up to and including the first comma is dropped, so a data URL such as
                // data:image/png;base64,AAAA decodes only AAAA; a decode error lands in the catch
                // and rejects.
                byte[] bytes = Base64.decode(stripDataUrlPrefix(data), Base64.DEFAULT);
                Uri uri = writeBytes(fileName, mimeType, bytes);
                JSObject result = new JSObject();
                result.put("uri", uri.toString());
                // Toast and resolve are posted to the UI thread, while the reject in the catch is
                // issued directly from the worker thread.
                runOnUiThread(() -> {
                    Toast.makeText(getContext(), "已保存", Toast.LENGTH_SHORT).show();
                    call.resolve(result);
                });
            } catch (Exception e) {
                Log.e(TAG, "saveBase64 failed", e);
                call.reject("SAVE_FAILED", e);
            }
        }).start();
    }

    // mimeType has no default here, so resolveMimeType can fall back to the response Content-Type
    // and then the file name.
    @PluginMethod
    public void saveUrl(PluginCall call) {
        if (!ensureLegacyStoragePermission(call, "saveUrlPermissionCallback")) {
            return;
        }

        String urlText = call.getString("url");
        String fileName = sanitizeFileName(call.getString("fileName", "download"));
        String mimeType = call.getString("mimeType", null);
        if (urlText == null || urlText.trim().isEmpty()) {
            call.reject("url is required");
            return;
        }

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlText);
                String protocol = url.getProtocol();
                // Schemes such as file: or content: are refused before any connection opens;
                // throwing sends them through the shared catch, which rejects the call.
                if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                    throw new IllegalArgumentException("Only http and https URLs are supported");
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status outside 200–299, for example 404 or 304, rejects with that code
                // before anything is written.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IllegalStateException("Download failed with status " + responseCode);
                }

                // fileName is passed as the last argument, so the final fallback guesses the type
                // from the file name's extension, e.g. report.pdf gives application/pdf.
                String resolvedMimeType = resolveMimeType(mimeType, connection.getContentType(), fileName);
                try (InputStream inputStream = connection.getInputStream()) {
                    Uri uri = writeStream(fileName, resolvedMimeType, inputStream);
                    JSObject result = new JSObject();
                    result.put("uri", uri.toString());
                    runOnUiThread(() -> {
                        Toast.makeText(getContext(), "已保存", Toast.LENGTH_SHORT).show();
                        call.resolve(result);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "saveUrl failed", e);
                call.reject("SAVE_FAILED", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // Runs on the calling thread and resolves as soon as the chooser is started, not when a viewer
    // app finishes with the file.
    @PluginMethod
    public void openUri(PluginCall call) {
        String uriText = call.getString("uri");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        if (uriText == null || uriText.isEmpty()) {
            call.reject("uri is required");
            return;
        }

        try {
            Uri uri = Uri.parse(uriText);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // The ClipData copy of the URI together with the read-grant flag lets the chosen app
            // read a content URI that this app owns.
            intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "file", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK is required because the activity is started from a Context rather than from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(Intent.createChooser(intent, "打开文件"));
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "openUri failed", e);
            call.reject("OPEN_FAILED", e);
        }
    }

    // Runs after the user answers the storage prompt; on grant it re-enters saveBase64, whose
    // permission check now passes, otherwise it rejects the pending call.
    @PermissionCallback
    private void saveBase64PermissionCallback(PluginCall call) {
        if (getPermissionState(LEGACY_STORAGE_PERMISSION) != PermissionState.GRANTED) {
            call.reject("WRITE_EXTERNAL_STORAGE permission denied");
            return;
        }
        saveBase64(call);
    }

    // Same pattern as the saveBase64 callback, re-entering saveUrl on grant.
    @PermissionCallback
    private void saveUrlPermissionCallback(PluginCall call) {
        if (getPermissionState(LEGACY_STORAGE_PERMISSION) != PermissionState.GRANTED) {
            call.reject("WRITE_EXTERNAL_STORAGE permission denied");
            return;
        }
        saveUrl(call);
    }

    // Returns true when writing may proceed now: on Android Q and later this method skips the
    // check entirely, and below Q it needs the permission already granted. Otherwise it starts the
    // request and returns false, and the named callback then owns the call.
    private boolean ensureLegacyStoragePermission(PluginCall call, String callbackName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        if (getPermissionState(LEGACY_STORAGE_PERMISSION) == PermissionState.GRANTED) {
            return true;
        }
        requestPermissionForAlias(LEGACY_STORAGE_PERMISSION, call, callbackName);
        return false;
    }

    // Chooses the branch by SDK level with the same Q cutoff as ensureLegacyStoragePermission, so
    // the file path below Q only runs after that permission was checked.
    private Uri writeBytes(String fileName, String mimeType, byte[] bytes) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return writeWithMediaStore(fileName, mimeType, bytes);
        }
        return writeLegacyFile(fileName, mimeType, bytes);
    }

    private Uri writeStream(String fileName, String mimeType, InputStream inputStream) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return writeStreamWithMediaStore(fileName, mimeType, inputStream);
        }
        return writeLegacyStream(fileName, mimeType, inputStream);
    }

    private Uri writeWithMediaStore(String fileName, String mimeType, byte[] bytes) throws Exception {
        boolean image = mimeType != null && mimeType.startsWith("image/");
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = image
            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Downloads.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(fileName, mimeType));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/VVS IM"
        );
        // IS_PENDING=1 hides the row from other apps while its content is still incomplete.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IllegalStateException("MediaStore insert returned null");
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("MediaStore output stream is null");
            }
            outputStream.write(bytes);
        }

        // clear() drops the earlier columns so the update changes only IS_PENDING.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    // Same flow as writeWithMediaStore but copies from a stream. If opening or copying fails, the
    // half-written row is deleted before the error is rethrown, so no pending entry is left
    // behind.
    private Uri writeStreamWithMediaStore(String fileName, String mimeType, InputStream inputStream) throws Exception {
        boolean image = mimeType != null && mimeType.startsWith("image/");
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = image
            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Downloads.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(fileName, mimeType));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/VVS IM"
        );
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IllegalStateException("MediaStore insert returned null");
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("MediaStore output stream is null");
            }
            copy(inputStream, outputStream);
        } catch (Exception error) {
            resolver.delete(uri, null, null);
            throw error;
        }

        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    // Below Q this writes straight to the public Pictures or Downloads folder under the same
    // subfolder, creating it when absent. It returns a content URI from the FileProvider whose
    // authority is the package name plus ".fileprovider", which the manifest must declare.
    private Uri writeLegacyFile(String fileName, String mimeType, byte[] bytes) throws Exception {
        boolean image = mimeType != null && mimeType.startsWith("image/");
        File root = Environment.getExternalStoragePublicDirectory(
            image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS
        );
        File directory = new File(root, "VVS IM");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + directory);
        }

        // FileOutputStream truncates, so an existing file with the same name is overwritten.
        File file = new File(directory, ensureExtension(fileName, mimeType));
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
        }
        return FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );
    }

    // Stream counterpart of writeLegacyFile, with the same folder choice, overwrite behaviour and
    // FileProvider URI.
    private Uri writeLegacyStream(String fileName, String mimeType, InputStream inputStream) throws Exception {
        boolean image = mimeType != null && mimeType.startsWith("image/");
        File root = Environment.getExternalStoragePublicDirectory(
            image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS
        );
        File directory = new File(root, "VVS IM");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + directory);
        }

        File file = new File(directory, ensureExtension(fileName, mimeType));
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            copy(inputStream, outputStream);
        }
        return FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            file
        );
    }

    // Returns everything after the first comma, or the whole string if there is none; e.g.
    // data:text/plain;base64,AAAA gives AAAA.
    private String stripDataUrlPrefix(String data) {
        int comma = data.indexOf(',');
        return comma >= 0 ? data.substring(comma + 1) : data;
    }

    // Null or blank names become "download". Otherwise the name is trimmed and each of \ / : * ? "
    // < > | becomes an underscore, e.g. a/b:c.txt gives a_b_c.txt.
    private String sanitizeFileName(String fileName) {
        String value = fileName == null ? "" : fileName.trim();
        if (value.isEmpty()) {
            return "download";
        }
        return value.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    // Any dot anywhere keeps the name as is, so only dotless names gain an extension from
    // MimeTypeMap. For example, report with application/pdf gives report.pdf, and an unknown type
    // leaves the name unchanged.
    private String ensureExtension(String fileName, String mimeType) {
        if (fileName.contains(".")) {
            return fileName;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null || extension.isEmpty() ? fileName : fileName + "." + extension;
    }

    // Tries the caller's type first, then the response Content-Type, then a lookup by the third
    // argument's extension, then application/octet-stream. Parameters after ';' are cut, e.g.
    // text/html; charset=utf-8 gives text/html.
    private String resolveMimeType(String providedMimeType, String responseMimeType, String url) {
        if (providedMimeType != null && !providedMimeType.trim().isEmpty()) {
            return providedMimeType.split(";")[0].trim();
        }
        if (responseMimeType != null && !responseMimeType.trim().isEmpty()) {
            return responseMimeType.split(";")[0].trim();
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String resolved = extension == null || extension.isEmpty()
            ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return resolved == null || resolved.isEmpty() ? "application/octet-stream" : resolved;
    }

    // Copies in 64 KiB chunks until read returns -1; neither stream is closed here, since the
    // callers' try blocks do that.
    private void copy(InputStream inputStream, OutputStream outputStream) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    // Runs the action inline when the plugin has no activity, so the toast and resolve still
    // happen, on the worker thread in that case.
    private void runOnUiThread(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        } else {
            action.run();
        }
    }
}
