/*
 * Holds one shared thread pool, created on the first getInstance call through a holder class, and
 * hands each submitted Runnable to it.
 */
package com.sina.push.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    ThreadPoolExecutor executor;

    {
        // Two core threads run tasks first. Further tasks queue up to 5, and only then do extra
        // threads start, up to 10. When all 10 threads are busy and the queue is full, as with a
        // 16th concurrent task, CallerRunsPolicy runs the task on the submitting thread. Extra
        // threads exit after 10 idle seconds.
        executor = new ThreadPoolExecutor(2, 10, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5), new DefaultThreadFactory()
            , new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public static synchronized TaskExecutor getInstance(){
        return InstanceHolder.instance;
    }

    public void execute(Runnable command) {
        executor.execute(command);
    }

    private static class InstanceHolder{
        private static final TaskExecutor instance = new TaskExecutor();
    }

    private class DefaultThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    }


}
