/*
 * Downloads the whole body of a URL on a new thread for each request. request resets finished,
 * failed and data, then run reads the stream in 256-byte chunks into memory while the caller polls
 * finished or failed. An outcome is published only while the thread field still refers to the
 * running thread. After close or a newer request, an older thread therefore reports nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL over HTTP on its own thread. finished (with data) or failed tells the waiting
 * caller how it ended; each request starts fresh.
 */
public final class NetClient implements Runnable {

    public volatile boolean finished;
    public volatile boolean failed;
    public volatile byte[] data;
    private volatile Thread thread;
    private String url;

    public static NetClient create() {
        return new NetClient();
    }

    public void request(String url) {
        // Reset before the thread starts, so a poll never sees the previous request's outcome.
        finished = false;
        failed = false;
        data = null;
        this.url = url;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Ends the request; a thread still reading reports nothing.
     */
    public void close() {
        thread = null;
    }

    public void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            if (thread == Thread.currentThread()) {
                // data is written before finished, so a caller that sees finished true also sees
                // the bytes.
                data = out.toByteArray();
                finished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (thread == Thread.currentThread()) {
                failed = true;
            }
        } finally {
            // Closes the connection on success and on failure alike.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
