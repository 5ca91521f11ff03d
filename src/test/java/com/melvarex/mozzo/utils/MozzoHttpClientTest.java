/*
 * Sends a GET to a port with no listener and checks that MozzoHttpClient calls its listener once
 * it fails, with no response, error set and on the main looper's thread. The listener stores its
 * arguments and thread in fields that stay null until it runs.
 */
package com.melvarex.mozzo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MozzoHttpClientTest {

	private Boolean error;
	private HttpResponse response;
	private Thread thread;

	@Test
	public void aRequestThatGetsNoAnswerReportsAnErrorOnTheMainThread() throws Exception {
		// nothing listens on port 1
		MozzoHttpClient.sendRequest(new HttpGet("http://127.0.0.1:1/"), new MozzoResponseListener() {
			public void onResponseReceived(HttpResponse r, boolean e) {
				response = r;
				error = e;
				thread = Thread.currentThread();
			}
		}, true);

		// Polls at most 200 × 50 ms, 10 s in all, idling the main looper each time so a callback
		// posted there runs; error stays null until it does.
		for (int i = 0; i < 200 && error == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Boolean.TRUE, error);
		assertNull(response);
		assertSame(Looper.getMainLooper().getThread(), thread);
	}
}
