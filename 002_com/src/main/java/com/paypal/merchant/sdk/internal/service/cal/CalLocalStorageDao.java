/*
 * Persists batches of CalMessage in two app-private files, a main queue file and a history file,
 * whose names come only from the setters. Saving turns each message into JSON with toJsonObject,
 * joins them into one JSON array text and replaces the file's contents. Reading loads the whole
 * file and rebuilds one CalMessage per array element. Read and write errors are logged, not
 * thrown, so callers get null or a partial list, or nothing written, rather than an exception.
 */
package com.paypal.merchant.sdk.internal.service.cal;

import android.content.Context;

import com.paypal.merchant.sdk.internal.util.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CalLocalStorageDao {

    /**
     * Context through which every open, read and delete of the two files goes, so files live in
     * the app's own storage.
     */
    private Context appContext;
    private String fileName;
    private String historyFileName;

    public CalLocalStorageDao(Context context) {
        appContext = context;
    }

    /**
     * Does nothing until setFileName has given a non-null name.
     */
    public void saveToLocalStorage(Collection<CalMessage> calRequestLogs) {
        if (fileName != null) {
            flushQueueToBufferStream(calRequestLogs, fileName);
        }
    }

    public void saveHistoryToLocalStorage(Collection<CalMessage> calRequestLogs) {
        if (historyFileName != null) {
            flushQueueToBufferStream(calRequestLogs, historyFileName);
        }
    }

    /**
     * Returns null when no name is set, and also when the file is missing or is not a JSON array;
     * a file holding "[]" yields an empty list.
     */
    public Collection<CalMessage> readFromLocalStorage() {
        if (fileName != null) {
            return readQueueFromStream(fileName);
        }
        return null;
    }

    public Collection<CalMessage> readHistoryFromLocalStorage() {
        if (historyFileName != null) {
            return readQueueFromStream(historyFileName);
        }
        return null;
    }

    /**
     * Unlike the save and read methods, this does not check for a null name before passing it on.
     */
    public void deleteLocalStorage() {
        delete(fileName);
    }

    public void deleteHistoryLocalStorage() {
        delete(historyFileName);
    }

    /**
     * Builds the whole array text in memory before writing; two messages give "[{...},{...}]" and
     * an empty collection gives "[]".
     */
    private void flushQueueToBufferStream(Collection<CalMessage> calRequestLogs,
                                          String fileName) {
        FileOutputStream fOutStream = null;
        try {
            fOutStream = appContext.openFileOutput(fileName, appContext.MODE_PRIVATE);
            BufferedOutputStream writeStream = new BufferedOutputStream(fOutStream);
            StringBuilder strBuilder = new StringBuilder("[");
            Iterator<CalMessage> iter = calRequestLogs.iterator();
            CalMessage msg;
            while (iter.hasNext()) {
                msg = iter.next();
                strBuilder.append(msg.toJsonObject().toString());

                // The comma goes only between elements, so the text stays a valid JSON array with
                // no trailing comma.
                if (iter.hasNext()) {
                    strBuilder.append(",");
                }
            }

            strBuilder.append("]");
            // getBytes uses the platform default charset, which matches the decoding in
            // readQueueFromStream.
            writeStream.write(strBuilder.toString().getBytes());
            writeStream.flush();
            writeStream.close();
        } catch (Exception e) {
            Logging.d(CalLoggingService.LOG_TAG, "Exception catched in flushQueueToBufferStream: " + e.toString());
        } finally {
            // Still closes the underlying stream when an exception skipped the close above.
            try {
                if (fOutStream != null) {
                    fOutStream.close();
                }
            } catch (IOException e) {
                Logging.d(CalLoggingService.LOG_TAG, "IOException catched in closing FileOutputStream: " + e.toString());
            }
        }
    }

    /**
     * Returns null if the file cannot be opened or its text is not a JSON array, since the list is
     * created only after parsing; if a later element fails, the messages read before it are
     * returned.
     */
    private List<CalMessage> readQueueFromStream(String fileName) {
        FileInputStream fInStream = null;
        List<CalMessage> queue = null;
        try {
            fInStream = appContext.openFileInput(fileName);
            BufferedInputStream readStream = new BufferedInputStream(fInStream);
            // Reads in 1024-byte chunks until read returns -1, collecting every byte before any
            // parsing.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int count;
            while ((count = readStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, count);
            }
            String jsonString = byteStream.toString();

            // Convert each JSON object of the array to a CalMessage
            JSONArray jsonArr = new JSONArray(jsonString);
            queue = new ArrayList<CalMessage>();
            CalMessage msg;
            if (jsonArr != null) {
                // Indexes 0 through length minus 1, keeping file order in the list.
                for (int i = 0; i <= jsonArr.length() - 1; i++) {
                    msg = new CalMessage(jsonArr.getJSONObject(i));
                    queue.add(msg);
                }
            }

        } catch (FileNotFoundException e) {
            Logging.e(CalLoggingService.LOG_TAG, "FileNotFound exception catched in readQueueFromStream: " + e.toString());
        } catch (JSONException e) {
            Logging.e(CalLoggingService.LOG_TAG, "Json Exception catched in readQueueFromStream: " + e.toString());
        } catch (IOException e) {
            Logging.e(CalLoggingService.LOG_TAG, "IOException Exception catched in readQueueFromStream: " + e.toString());
        } finally {
            try {
                if (fInStream != null) {
                    fInStream.close();
                }
            } catch (IOException e) {
                Logging.e(CalLoggingService.LOG_TAG, "IOException catched in closing FileInputStream: " + e.toString());
            }
        }

        return queue;
    }

    private void delete(String fileName) {
        appContext.deleteFile(fileName);
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * A null name turns saving and reading of the main file back into no-ops.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHistoryFileName() {
        return historyFileName;
    }

    /**
     * Must be set before the history save or read has any effect.
     */
    public void setHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }
}
