package com.brirenex.lgudjsiulkentrungofln;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by track URI. It holds at most maxItems: past that the least recently
 * used item is dropped and its file deleted. Status changes are reported to listener.
 */
public class AudioCacheMap
{
    interface DeleteCallback
    {
        void onDelete(String file, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * The app's cache folder for the maps' files; AudioCacheService sets it once it has a Context.
     */
    static volatile String directory = "";

    AudioCacheListener listener;
    DeleteCallback deleteCallback;

    /**
     * The folder of this map's files when it differs from directory (a loaded map keeps its own).
     */
    String cacheDirectory;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxItems,
                  DeleteCallback deleteCallback)
    {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    public void setItem(String file, int size, CacheItem.Status status)
    {
        setItem(file, size);
        setItem(file, status);
    }

    public void setItem(String file, int size)
    {
        item(file).size = size;
    }

    public void setItem(String file, CacheItem.Status status)
    {
        CacheItem item = item(file);
        if (item.status != status)
        {
            item.status = status;
            AudioCacheListener l = listener;
            if (l != null)
            {
                l.onStatusChanged(file, status);
            }
        }
    }

    public void setItem(String file, boolean downloaded)
    {
        item(file).downloaded = downloaded;
    }

    /**
     * The item of file, made and marked as most recently used; the eldest past maxItems is dropped.
     */
    private CacheItem item(String file)
    {
        List<CacheItem> dropped = new ArrayList<>();
        List<String> droppedFiles = new ArrayList<>();
        CacheItem item;
        synchronized (items)
        {
            item = items.get(file);
            if (item == null)
            {
                item = new CacheItem();
                items.put(file, item);
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                while (items.size() > maxItems && eldest.hasNext())
                {
                    Map.Entry<String, CacheItem> entry = eldest.next();
                    droppedFiles.add(entry.getKey());
                    dropped.add(entry.getValue());
                    eldest.remove();
                }
            }
        }
        for (int i = 0; i < dropped.size(); i++)
        {
            String name = dropped.get(i).filename;
            File f = new File(getCacheDirectory(), name);
            if (name.length() > 0 && f.exists())
            {
                boolean deleted = f.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                {
                    callback.onDelete(droppedFiles.get(i), f.getPath(), deleted);
                }
            }
        }
        return item;
    }

    public CacheItem getItem(String file)
    {
        synchronized (items)
        {
            CacheItem item = items.get(file);
            return item != null ? item : CacheItem.empty();
        }
    }

    public boolean hasItem(String file)
    {
        synchronized (items)
        {
            return items.containsKey(file);
        }
    }

    public boolean isDownloaded(String file)
    {
        return getItem(file).downloaded;
    }

    public CacheItem.Status getStatus(String file)
    {
        return getItem(file).status;
    }

    /**
     * @return the item's file in the cache directory, or "" when it has no file name
     */
    public String getPath(String file)
    {
        String name = getFilename(file);
        return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    public String getFilename(String file)
    {
        return getItem(file).filename;
    }

    public void setFilename(String file, String filename)
    {
        item(file).filename = filename;
    }

    /**
     * @return a file name of the URI's own: a digest of it, with the extension of its last segment
     */
    public String createFilename(String file)
    {
        String last = file.substring(file.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        try
        {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(file.getBytes(StandardCharsets.UTF_8)))
            {
                name.append(String.format("%02x", b));
            }
            return name.append(extension).toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getCacheDirectory()
    {
        return cacheDirectory != null ? cacheDirectory : directory;
    }

    /**
     * Takes in the other map's items; where both hold a track, the other's item wins.
     */
    public void copyFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copies;
        synchronized (other.items)
        {
            copies = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copies.entrySet())
        {
            CacheItem from = entry.getValue();
            setFilename(entry.getKey(), from.filename);
            setItem(entry.getKey(), from.downloaded);
            setItem(entry.getKey(), from.size, from.status);
        }
    }

    /**
     * @return the URIs of the items, least recently used first
     */
    List<String> keys()
    {
        synchronized (items)
        {
            return new ArrayList<>(items.keySet());
        }
    }
}
