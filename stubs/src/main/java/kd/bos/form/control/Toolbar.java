// Stand-in for the host platform's type: a toolbar; itemClick(key) plays the user's click on one of its items,
// upload(name, bytes) the user's upload of a file through it.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.TempFileCache;
import kd.bos.form.control.events.BeforeUploadEvent;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /**
     * The user uploads a file: its bytes are kept as a temporary file, beforeUpload gets its info (name, a new uid),
     * afterUpload its url with the callback key "upload_file". Returns the url.
     */
    public String upload(String name, byte[] bytes) throws IOException {
        String url = new TempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes), 3600);
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("uid", UUID.randomUUID().toString());
        List<Map<String, Object>> infos = Collections.singletonList(info);
        for (UploadListener listener : uploadListeners) {
            listener.beforeUpload(new BeforeUploadEvent(this, infos));
            listener.afterUpload(new UploadEvent(this, new Object[]{url}, "upload_file"));
        }
        return url;
    }

    public void itemClick(String itemKey) {
        for (ItemClickListener listener : itemClickListeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
