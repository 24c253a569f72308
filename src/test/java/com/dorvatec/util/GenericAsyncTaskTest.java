/*
 * Checks that an exception thrown by execTaskInBackground does not escape the task. The task
 * reports isError, holds the same exception and returns its message, and still calls
 * onPostExecutionTask with a null result. Host.setUp makes the background part run on the calling
 * thread, and Host.idle then delivers the result through the main looper.
 */
package com.dorvatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import it.evrovex.apklauncher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericAsyncTaskTest {

    @Test
    public void failedBackgroundWorkIsReportedAsAnError() {
        Host.setUp();
        final IllegalStateException failure = new IllegalStateException("disk gone");
        // A non-null marker, so the later null check proves onPostExecutionTask was actually
        // called with null.
        final Object[] delivered = {"not delivered"};
        GenericAsyncTask<String> task = new GenericAsyncTask<String>(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            protected String execTaskInBackground() {
                throw failure;
            }

            @Override
            protected void onPostExecutionTask(String result) {
                delivered[0] = result;
            }

            @Override
            protected void onCancelledTask(String result) {
            }
        };
        task.execute();
        Host.idle();

        assertNull(delivered[0]);
        assertTrue(task.isError());
        assertEquals(failure, task.getException());
        assertEquals("disk gone", task.getErrorMessage());
    }
}
