/*
 * Robolectric tests that drive MainActivity with a chosen external-storage state. They click its
 * buttons and check the visible results. Install must unpack every file of the kit.zip asset byte
 * for byte under the samples folder, and uninstall must empty that folder. The social buttons must
 * start VIEW intents, and a long toast must appear only when storage is not mounted. The click
 * helper waits for the background task a button starts and then drains the main looper, so the
 * final progress-dialog state can be asserted.
 */
package com.dalratix.packdrums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Folder where install is expected to unpack and which uninstall must leave empty; both file
	 * tests read it.
	 */
	private final File samples = new File(Environment.getExternalStorageDirectory(), "dalratix/samples");

	private MainActivity start(String storageState) {
		// Set before the activity is built so the state is already in place while the activity is
		// created; the storage-warning test relies on this.
		ShadowEnvironment.setExternalStorageState(storageState);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks a button, waits for the task it started and runs the task's callbacks. */
	private ProgressDialog click(MainActivity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs queued work one item at a time in order, so this countdown runs
		// only after the clicked task's background work, provided the task was queued there.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs callbacks posted to the main thread, such as the task's completion step that sets
		// the final message and dismisses the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		// The cast assumes the newest dialog is the task's progress dialog.
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensAboutScreenWithItsButtons() {
		MainActivity activity = start(Environment.MEDIA_MOUNTED);
		assertEquals("Install", ((Button) activity.findViewById(R.id.install)).getText().toString());
		assertEquals("Uninstall", ((Button) activity.findViewById(R.id.uninstall)).getText().toString());
		for (int id : new int[] { R.id.dash_twitter, R.id.dash_fb, R.id.dash_rss }) {
			assertFalse(((Button) activity.findViewById(id)).getText().toString().isEmpty());
		}
	}

	@Test
	public void installUnpacksKitWithItsBytes() throws Exception {
		MainActivity activity = start(Environment.MEDIA_MOUNTED);
		ProgressDialog dialog = click(activity, R.id.install);
		int files = 0;
		try (ZipInputStream zin = new ZipInputStream(activity.getAssets().open("kit.zip"))) {
			for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
				File file = new File(samples, ze.getName());
				if (ze.isDirectory()) {
					assertTrue(file.isDirectory());
				} else {
					// readAllBytes stops at the end of the current entry; the entry name labels
					// any mismatch.
					assertArrayEquals(ze.getName(), zin.readAllBytes(), Files.readAllBytes(file.toPath()));
					files++;
				}
			}
		}
		assertTrue(files > 0);
		// Only regular files are counted, so directory entries never add to the reported number.
		assertEquals("Copied " + files + " files", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void uninstallRemovesKitFolders() throws Exception {
		MainActivity activity = start(Environment.MEDIA_MOUNTED);
		click(activity, R.id.install);
		ProgressDialog dialog = click(activity, R.id.uninstall);
		// list returns null for a missing folder, so this also requires the samples folder itself
		// to remain.
		assertEquals(0, samples.list().length);
		assertEquals("Removed 3 files", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void socialButtonsViewTheirLinks() {
		MainActivity activity = start(Environment.MEDIA_MOUNTED);
		int[] ids = { R.id.dash_twitter, R.id.dash_fb, R.id.dash_rss };
		String[] urls = { "http://twitter.com/sampledev", "http://facebook.com/sampledev", "http://blog.sampledev.example" };
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			// Each call takes the next queued intent, keeping every intent paired with the button
			// just clicked.
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
	}

	@Test
	public void warnsOnlyWhenStorageIsNotMounted() {
		MainActivity activity = start(Environment.MEDIA_REMOVED);
		assertEquals(activity.getString(R.string.error_mount), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// Clears the recorded toast so the next check sees only what the mounted start shows.
		ShadowToast.reset();
		start(Environment.MEDIA_MOUNTED);
		assertNull(ShadowToast.getLatestToast());
	}
}
