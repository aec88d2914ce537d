/*
 * Saves each outgoing JSON document as its own file, with the target URL on the first line, and
 * then tries to post every stored file through one Volley queue. The inFlight set is shared by
 * sendPending and the request callbacks; it keeps a file from being posted twice while its request
 * is pending. A file is deleted only after a successful response. After a failure it only leaves
 * inFlight, so the next store or sendPending call tries it again.
 */
package com.selnofen.core.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selnofen.core.Exceptions.CaughtExceptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Store and forward: each JSON document is written to a file of its own, then posted to its URL.
 * A document the server accepted is removed; one that failed stays for the next send, and one
 * whose request is still under way is not posted again.
 */
public class SafStorage {
    private final File directory;
    private final RequestQueue queue;
    /**
     * Synchronized, because sendPending adds entries while the request callbacks remove them,
     * possibly from different threads.
     */
    private final Set<File> inFlight = Collections.synchronizedSet(new HashSet<File>());

    public SafStorage(Context context, String name) throws IOException {
        directory = new File(context.getFilesDir(), name);
        // An existing directory is reused. If a missing directory cannot be created, construction
        // fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /** Writes the document (its URL on the first line) and sends everything stored. */
    public void store(String json, String url) throws IOException {
        // The millisecond prefix makes names sort in creation order while timestamps have the same
        // number of digits, and the random UUID keeps two files from the same millisecond apart.
        File file = new File(directory, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json");
        OutputStream out = new FileOutputStream(file);
        try {
            // Layout is the URL, a newline, then the JSON, all in UTF-8. send splits at the first
            // newline only, so the JSON itself may contain newlines.
            out.write((url + "\n" + json).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // Sending everything, not just the new file, also retries documents that failed earlier.
        sendPending();
    }

    /** The stored documents, oldest first. */
    public File[] getPending() {
        File[] files = directory.listFiles();
        if (files == null) return new File[0];
        // File sorts by path name, so the timestamp prefix puts the oldest first.
        Arrays.sort(files);
        return files;
    }

    public void sendPending() {
        for (File file : getPending()) {
            // add returns false when the file is already pending, and then it is skipped.
            if (!inFlight.add(file)) continue;
            try {
                send(file);
            } catch (IOException e) {
                // A read failure releases the file so that a later pass can try it again.
                inFlight.remove(file);
                CaughtExceptionManager.handleException(e);
            }
        }
    }

    private void send(final File file) throws IOException {
        String content = read(file);
        int newline = content.indexOf('\n');
        // A file with no newline has no URL: it is released, but it is neither sent nor deleted,
        // so it stays on disk.
        if (newline < 0) {
            inFlight.remove(file);
            return;
        }
        String url = content.substring(0, newline);
        byte[] body = content.substring(newline + 1).getBytes("UTF-8");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        JsonNetworkRequest request = new JsonNetworkRequest(url, body, headers, new NetworkCallback<JSONObject>() {
            @Override
            public void onFinished(JSONObject result) {
                // The file is deleted before it leaves inFlight, so it is gone from disk before it
                // stops being marked as pending.
                file.delete();
                inFlight.remove(file);
            }

            @Override
            public void onError(BaseNetworkError error) {
                // kept for the next send
                inFlight.remove(file);
            }
        });
        IRequest<?, ?> wrapper = new RequestWrapper<JSONObject>(request);
        wrapper.setRequestShouldCache(false);
        queue.add(request);
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from file.length(), and the loop reads until the buffer is full
            // or the stream ends. off counts the bytes actually read, so a file that shrank yields
            // only what was there.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
            return new String(data, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }
}
