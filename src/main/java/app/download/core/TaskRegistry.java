/*
 * Tracks registered downloads in a map keyed by info.url, which holds the task id, runs at most
 * three and queues the rest in order, and keeps up to 100 snapshots of ended tasks. The three
 * collections are touched only while LOCK is held. DownloadTask.start calls register, and each
 * outcome callback calls unregister, which also starts the next queued task.
 */
package app.download.core;

import android.text.TextUtils;

import net.jalvovia.DownloadEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TaskRegistry {
    public static final byte[] LOCK = new byte[0];
    public static HashMap<String, DownloadTask> tasks = new HashMap<>();
    public static List<DownloadEntry> history = new ArrayList<>();
    public static List<DownloadTask> pending = new ArrayList<>();

    public static TaskConfig createConfig() {
        String id = null;
        if (TextUtils.isEmpty(id)) {
            // id is null here, so a random UUID with its dashes removed, 32 hex characters, is
            // always used.
            id = UUID.randomUUID().toString().replace("-", "");
        }

        return new TaskConfig(id);
    }

    // Returns 0 when the task may start, 1 for a duplicate, 2 when it has to wait.
    public static int register(DownloadTask task) {
        synchronized(LOCK) {
            DownloadEntry info = task.info;
            Iterator<DownloadTask> running = tasks.values().iterator();

            DownloadTask t;
            // Scans every registered task; one whose info equals the new task's info makes this a
            // duplicate.
            do {
                if (!running.hasNext()) {
                    // Sets cancelled on every registered task and forgets them and the queue;
                    // those tasks see the flag in their loops or in startDownload, and their later
                    // unregister finds no entry.
                    if (task.replaceExisting) {
                        Iterator<DownloadTask> others = tasks.values().iterator();

                        while(others.hasNext()) {
                            DownloadTask other = others.next();
                            other.cancelled.set(true);
                        }

                        pending.clear();
                        tasks.clear();
                    }

                    tasks.put(info.url, task);
                    // A queued task is in the map too, so it counts toward the limit: with three
                    // registered, a fourth gets 2.
                    if (tasks.size() > 3) {
                        pending.add(task);
                        return 2;
                    }
                    return 0;
                }

                t = running.next();
            } while(!info.equals(t.info));

            return 1;
        }
    }

    public static void unregister(String id) {
        synchronized(LOCK) {
            // An absent id returns here, before any queued task is started.
            if (!tasks.containsKey(id)) {
                return;
            }

            DownloadTask task = tasks.remove(id);
            if (task != null) {
                history.add(task.info.clone());
                // Keeps the newest 100 snapshots by dropping the oldest.
                if (history.size() > 100) {
                    history.remove(0);
                }
            }

            if (pending.size() > 0) {
                DownloadTask next = pending.remove(0);
                // startDownload runs on the caller's thread while LOCK is still held.
                next.startDownload();
            }
        }

    }
}
