/*
 * Runs HTTP downloads one at a time on the IntentService thread, writing to a .part file that
 * replaces the target only when it is complete. onStartCommand sees each intent as it arrives, so
 * a CANCEL records its time in cancels and can raise cancelRunning for the running download. The
 * CANCEL intent itself is skipped later in onHandleIntent. running and cancelRunning are shared
 * between the main thread and the worker, so both are volatile.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files for AudioCacheService, one at a time on its worker thread, and reports each
 * step by local broadcasts that pass on the request's extras. CANCEL is acted on in
 * onStartCommand, so it reaches the download that is running as well as the queued ones.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.brirenex.lgudjsiulkentrungofln.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brirenex.lgudjsiulkentrungofln.extra.";

    /**
     * Time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_MILLISECS = 250;

    /**
     * The latest CANCEL time of each URI: it stops the downloads of that URI asked for until then.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    private volatile Intent running;
    private volatile boolean cancelRunning;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
            {
                // merge keeps the later of the stored and new times, so a late, older CANCEL
                // cannot shorten the window; a CANCEL without TIMESTAMP uses the current time.
                cancels.merge(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), Math::max);
                Intent download = running;
                if (download != null && isCancelled(download))
                {
                    cancelRunning = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent download)
    {
        Long cancelTime = cancels.get(download.getStringExtra(EXTRA + "FROM_URI"));
        // A request stamped at or before the cancel time is cancelled. With a cancel at 1000,
        // requests stamped 900 or 1000 stop, but one stamped 1001 runs, so a new request after
        // cancelling still goes through. A request without TIMESTAMP counts as 0.
        return cancelTime != null && download.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        running = intent;
        // Computed again for each download, so the previous download's flag never carries over.
        cancelRunning = isCancelled(intent);
        try
        {
            download(intent);
        }
        finally
        {
            // Cleared so a later CANCEL cannot flag a download that has ended.
            running = null;
        }
    }

    private void download(Intent request)
    {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        if (cancelRunning)
        {
            broadcast(request, "CANCELLED");
            return;
        }
        // An existing target counts as downloaded unless OVERWRITE is set, and no connection is
        // made.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException and is reported as ERROR with the
            // code and message.
            if (code < 200 || code >= 300)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased, e.g.
            // "Text/HTML; charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            File folder = target.getParentFile();
            if (folder != null)
            {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                long lastProgress = 0;
                int n;
                // cancelRunning is checked before each read, so a cancel stops the copy within one
                // buffer of 16384 bytes.
                while (!cancelRunning && (n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastProgress starts at 0, so the first chunk always reports; after that at
                    // most one PROGRESS goes out per 250 ms.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_MILLISECS)
                    {
                        lastProgress = System.currentTimeMillis();
                        progress(request, done, total);
                    }
                }
            }
            if (cancelRunning)
            {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // A closing PROGRESS with the full count, since the throttle may have skipped the last
            // chunks.
            progress(request, done, total);
            if (target.exists())
            {
                // Only reached with OVERWRITE set or when the target appeared during the download;
                // renameTo may not replace an existing file on every platform.
                target.delete();
            }
            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + target);
            }
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // The partial file is removed on every IOException, a failed rename included.
            part.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(request, error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total)
    {
        Intent progress = new Intent(BROADCAST + "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(request, progress);
    }

    private void broadcast(Intent request, String name)
    {
        send(request, new Intent(BROADCAST + name));
    }

    /**
     * Sends the broadcast with the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void send(Intent request, Intent broadcast)
    {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
