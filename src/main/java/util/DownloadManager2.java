package util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.DownloadInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The store's records of the downloads that it handed to Android's DownloadManager, by download id. */
public class DownloadManager2 {
    private static final DownloadManager2 instance = new DownloadManager2();
    private final Map<Long, DownloadInfo> downloads = new LinkedHashMap<>();

    public static DownloadManager2 getInstance() {
        return instance;
    }

    /** The running downloads. */
    public List<DownloadInfo> getDownloadInfos() {
        List<DownloadInfo> running = new ArrayList<>();
        for (DownloadInfo info : downloads.values()) {
            if (info.getDownloadStatus() == 2) {
                running.add(info);
            }
        }
        return running;
    }

    public DownloadInfo findById(long id) {
        return downloads.get(id);
    }

    public void saveDownloadInfo(DownloadInfo info) {
        downloads.put(info.getDownloadid(), info);
    }

    public void remove(long id) {
        downloads.remove(id);
    }

    /** Android's DownloadManager cursor on the download, positioned on it, or null when it has none. */
    Cursor query(long id) {
        Cursor cursor = systemManager().query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /** DownloadManager.STATUS_* of the download, -1 when Android's DownloadManager has none. */
    public int getDownloadStatus(long id) {
        Cursor cursor = query(id);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } finally {
            cursor.close();
        }
    }

    DownloadManager systemManager() {
        return (DownloadManager) MyApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
