/*
 * Checks the app's own AsyncTask under Robolectric. The first test checks that onPreExecute,
 * progress and post-execute callbacks arrive in order, with only doInBackground running off the
 * main thread. The second checks that execute() runs tasks one at a time in the order they were
 * submitted. Both tests poll with a 5-second limit rather than block, since the work happens on
 * other threads.
 */
package com.telnevex.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    @Test
    public void backgroundWorkRunsOffTheMainThreadAndResultsComeBackOnIt() throws Exception {
        final Thread main = Looper.getMainLooper().getThread();
        final List<String> events = new ArrayList<>();
        // Slots 0 to 2 keep the threads of doInBackground, onProgressUpdate and onPostExecute;
        // slot 2 turning non-null is also what ends the wait loop below.
        final Thread[] threads = new Thread[3];

        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                events.add("pre");
            }

            @Override
            protected String doInBackground(Integer... params) {
                threads[0] = Thread.currentThread();
                // With execute(1) this publishes 2 and returns "done1", the two entries the final
                // assertion expects after "pre".
                publishProgress(params[0] + 1);
                return "done" + params[0];
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                threads[1] = Thread.currentThread();
                events.add("progress" + values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                threads[2] = Thread.currentThread();
                events.add(result);
            }
        }.execute(1);

        // onPreExecute runs at once on the calling thread
        assertEquals("pre", events.get(0));
        // Each pass sleeps to give the worker thread time, then runs whatever has been posted to
        // the main looper, which is where progress and the result are delivered.
        long end = System.currentTimeMillis() + 5000;
        while (threads[2] == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertNotSame(main, threads[0]);
        assertSame(main, threads[1]);
        assertSame(main, threads[2]);
        // events needs no lock: the thread checks above show that every add happens on the main
        // thread.
        assertEquals("[pre, progress2, done1]", events.toString());
    }

    @Test
    public void executeRunsTasksOneAfterAnother() throws Exception {
        final List<String> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int n = i;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // the first task is the slowest: with a serial queue it still finishes first
                    try {
                        // Sleeps 60, 40 and 20 ms: run side by side, task2 would finish first and
                        // the order would be reversed.
                        Thread.sleep(60 - n * 20);
                    } catch (InterruptedException ignore) {
                    }
                    // The list is filled from worker threads and read by the test thread, so both
                    // sides lock on it.
                    synchronized (order) {
                        order.add("task" + n);
                    }
                    return null;
                }
            }.execute();
        }
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (order) {
                if (order.size() == 3) {
                    break;
                }
            }
            Thread.sleep(5);
        }
        // The list is the failure message, so a timeout shows which tasks did finish.
        assertTrue(order.toString(), order.size() == 3);
        assertEquals("[task0, task1, task2]", order.toString());
    }
}
