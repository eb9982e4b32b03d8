/*
 * Holds key-down and key-up tasks in arrival order until the JS side takes them by id. Task ids
 * cycle through 1..65535 from nextId. Up tasks can be taken only from the head. Down tasks are
 * matched by walking back from the newest down and counting the queued sync downs, and every older
 * task is dropped. syncDownCount counts queued sync downs, lastDown remembers the last down taken
 * for repeat checks, and idleSince records when the queue last emptied. Every public method except
 * getIdleSince is synchronized.
 */
package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.util.LinkedList;
import java.util.ListIterator;

public class JsKeyQueue {
    private int nextId = 1;
    private LinkedList<Task> tasks;
    private int syncDownCount;
    private DownTask lastDown;
    private long idleSince;

    public JsKeyQueue() {
        this.tasks = new LinkedList<Task>();
        this.syncDownCount = 0;
        this.lastDown = null;
        this.idleSince = 0L;
    }

    /**
     * Besides emptying the list, this resets both counters and stamps idleSince, so the queue
     * counts as idle from now.
     */
    private void expireAll() {
        if (!this.tasks.isEmpty()) {
            for(Task obj : this.tasks) {
                this.logTask("Expire inClear", obj);
            }
        }

        this.syncDownCount = 0;
        this.lastDown = null;
        this.tasks.clear();
        this.idleSince = System.currentTimeMillis();
    }

    public synchronized UpTask takeUpTask(int id) {
        // lastDown is cleared even when nothing is returned, so a repeating down taken after any
        // up request gets its repeat count reset.
        this.lastDown = null;
        UpTask upTask;
        // A wrong id leaves the queue untouched.
        if (!this.tasks.isEmpty() && this.tasks.peekFirst().taskId == id) {
            upTask = (UpTask)this.tasks.pollFirst();
            if (this.tasks.size() == 0) {
                this.idleSince = System.currentTimeMillis();
            }

            return upTask;
        } else {
            return null;
        }
    }

    public synchronized void clear() {
        this.expireAll();
    }

    public synchronized int enqueueDown(Info info, int repeatCount) {
        Task newTask = new DownTask(info, repeatCount);
        this.tasks.addLast(newTask);
        if (info.deliverToJs) {
            ++this.syncDownCount;
        }

        return newTask.taskId;
    }

    public synchronized int enqueueUp(Info info) {
        Task newTask = new UpTask(info);
        this.tasks.addLast(newTask);
        return newTask.taskId;
    }

    public synchronized boolean hasTasks() {
        return !this.tasks.isEmpty();
    }

    /**
     * compareWith is read before lastDown is replaced, so the repeat check compares with the
     * previously taken down.
     */
    public synchronized DownTask takeDownTask(int id) {
        DownTask compareWith = this.lastDown;
        if (!this.isTaskQueued(id, true)) {
            return null;
        }

        // Walk back from the newest key-down, counting down the pending sync downs
        int countDown = this.syncDownCount;
        ListIterator<Task> iter = this.tasks.listIterator(this.tasks.size());
        DownTask taskMatched;
        while (true) {
            if (!iter.hasPrevious()) {
                taskMatched = null;
                break;
            }
            Task obj = iter.previous();
            if (!obj.down) {
                continue;
            }
            if (obj.info.deliverToJs) {
                --countDown;
            }
            if (countDown == 0) {
                taskMatched = (DownTask)obj;
                break;
            }
        }

        if (taskMatched == null) {
            Log.d("JsKeyQueue", "not any key-down in queue");
            this.expireAll();
            return null;
        }

        // Drop every task queued before the matched one
        do {
            Task obj = this.tasks.peekFirst();
            if (obj.taskId == taskMatched.taskId) {
                // A request for any other id gets null, even though the older tasks have already
                // been dropped.
                if (taskMatched.taskId != id) {
                    return null;
                }
                this.removeFirstTask(obj);
                break;
            }

            this.logTask("Expire queued-task", obj);
            this.removeFirstTask(obj);
        } while (this.tasks.size() > 0);

        // A repeat count of 2 or more is kept only when the previous down taken had the same key
        // code; otherwise it becomes 0.
        if (taskMatched.repeatCount >= 2) {
            if (compareWith != null) {
                if (compareWith.info.keyCode != taskMatched.info.keyCode) {
                    taskMatched.repeatCount = 0;
                }
            } else {
                taskMatched.repeatCount = 0;
            }
        }

        this.lastDown = taskMatched;
        if (this.tasks.size() == 0) {
            this.idleSince = System.currentTimeMillis();
        }

        return taskMatched;
    }

    public long getIdleSince() {
        return this.idleSince;
    }

    /**
     * Accepts ids between the head and tail ids. With wraparound, for example head 65534 and tail
     * 2, ids 65534, 65535, 1 and 2 pass and 3 fails.
     */
    private boolean isTaskQueued(int id, boolean isDown) {
        if (this.tasks.isEmpty()) {
            Log.d("JsKeyQueue", "taskInQueue:queue empty " + (isDown ? "down" : "up"));
            return false;
        } else {
            Task lastTask = this.tasks.peekLast();
            Task firstTask = this.tasks.peekFirst();
            // Task ids wrap around after 65535
            if (lastTask.taskId < firstTask.taskId) {
                if (firstTask.taskId > id || id > '\uffff') {
                    if (id < 0 || lastTask.taskId < id) {
                        return false;
                    }
                }
            } else if (firstTask.taskId > id || id > lastTask.taskId) {
                return false;
            }

            Log.d("JsKeyQueue", "checking passed id=" + id);
            return true;
        }
    }

    /**
     * t must be the current head. The sync count drops only for sync downs, which keeps it equal
     * to the number queued.
     */
    private Task removeFirstTask(Task t) {
        if (t.info.deliverToJs && t.down) {
            if (this.syncDownCount > 0) {
                --this.syncDownCount;
            } else {
                Log.e("JsKeyQueue", "Error: sync count mismatch");
            }
        }

        return this.tasks.pollFirst();
    }

    private void logTask(String msg, Task task) {
        Log.d("JsKeyQueue", msg + " code=" + task.info.keyCode + " tid=" + task.taskId + (task.down ? " down" : " up"));
    }

    /**
     * repeatCount starts as the Android repeat count and may be reset by takeDownTask.
     */
    class DownTask extends Task{
        public int repeatCount = 0;
        DownTask(Info key, int repeatCount) {
            super(key, true);
            this.repeatCount = repeatCount;
        }
    }

    class UpTask extends Task {
        UpTask(Info key) {
            super(key, false);
        }
    }

    class Task {
        public Info info;
        public long timeStamp;
        public int taskId;
        public boolean down;

        Task(Info keyIn, boolean isDown) {
            this.info = keyIn;
            this.down = isDown;
            this.timeStamp = System.currentTimeMillis();
            // 65535 % 65535 + 1 gives 1, so ids run 1..65535. Because nextId starts at 1, the
            // first task gets id 2.
            JsKeyQueue.this.nextId = JsKeyQueue.this.nextId % 65535 + 1;
            this.taskId = JsKeyQueue.this.nextId;
        }
    }

    /**
     * deliverToJs marks a key whose dispatch waits for the JS answer; only such downs count toward
     * syncDownCount.
     */
    public static class Info {
        public int keyCode;
        public String key;
        public String code;
        public boolean deliverToJs;
        public boolean pickMatched;
    }

    public static class KeyDef {
        int keyCode;
        String key;
        String code;

        KeyDef(int keyCode, String key, String code) {
            this.keyCode = keyCode;
            this.key = key;
            this.code = code;
        }
    }
}
