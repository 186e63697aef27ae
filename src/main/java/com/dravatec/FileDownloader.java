/*
 * Handles each download request on the IntentService worker thread. The request passes through a
 * chain of checks: the target file, the HTTP status and the MIME type. Any IOException, including
 * one raised by those checks, ends in a single ERROR broadcast. A download that passes sends
 * DOWNLOADING, a PROGRESS every 64 KiB, a final PROGRESS and then DOWNLOADED. The connection is
 * always closed in the finally block.
 */
package com.dravatec;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR. Every broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME; DOWNLOADED carries every extra of the request.
 */
public class FileDownloader
extends IntentService
{
    private static final String BROADCAST = "com.dravatec.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dravatec.extra.";

    /**
     * Bytes read between two PROGRESS broadcasts
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            // Without OVERWRITE, which defaults to false, an existing file is reported as ERROR
            // before any connection is opened.
            if(file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
            {
                throw new IOException("File already exists: " + file);
            }

            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) connection.setRequestProperty("Accept", accept);

            // Any status of 400 or above is an error, and the status text becomes the error
            // message.
            int code = connection.getResponseCode();
            if(code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String mimeType = connection.getContentType();
            // Parameters and case are dropped, so Audio/MPEG; charset=x becomes audio/mpeg before
            // the lookup.
            if(mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(unacceptable != null && unacceptable.contains(mimeType))
            {
                throw new IOException("Unacceptable MIME type: " + mimeType);
            }

            // Sent only after the status and type checks pass, so DOWNLOADING means the body is
            // about to be read.
            send(result(intent, "DOWNLOADING"));

            // getContentLength returns -1 when the server gives no length, so TOTAL_BYTES can be
            // -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                long reported = 0;
                for(int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // With 8192-byte reads, the first report comes after eight full reads, at
                    // 65536 bytes. A file of 100000 bytes is reported at 65536 here and at 100000
                    // after the loop.
                    if(progressBytes - reported >= PROGRESS_STEP)
                    {
                        reported = progressBytes;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            catch(IOException ex)
            {
                // A partly written file is removed before the error is passed on, so a failed
                // download leaves no file behind.
                file.delete();
                throw ex;
            }
            // Always sent after the loop, so the last report matches the full byte count even when
            // it is below a step.
            sendProgress(intent, progressBytes, totalBytes);

            Intent downloaded = result(intent, "DOWNLOADED");
            // Every extra of the request is copied, so the receiver gets back whatever context it
            // sent, such as autoplay data.
            downloaded.putExtras(intent.getExtras());
            send(downloaded);
        }
        catch(IOException ex)
        {
            Intent error = result(intent, "ERROR");
            // The message may be null when the exception carries none.
            error.putExtra(EXTRA + "ERROR_MESSAGE", ex.getMessage());
            send(error);
        }
        finally
        {
            if(connection != null) connection.disconnect();
        }
    }

    private void sendProgress(Intent intent, long progressBytes, long totalBytes)
    {
        Intent progress = result(intent, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        send(progress);
    }

    private Intent result(Intent intent, String event)
    {
        Intent result = new Intent(BROADCAST + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        result.putExtra(EXTRA + "TO_PATH", intent.getStringExtra(EXTRA + "TO_PATH"));
        result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return result;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
