package com.dalratix.packdrums;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
	private String _location;
	ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
				
		// Prepare install button
		Button btnInstall = (Button) findViewById(R.id.install);
		// The listener reads _location only when clicked, after onCreate has assigned it below.
		btnInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Make directories if required
				File location = new File(_location);
				if (!location.exists()) location.mkdirs();
				// Install
				InstallTask task = new InstallTask();
				task.execute();
			}
			
		});
		
		// Prepare uninstall button
		Button btnUninstall = (Button) findViewById(R.id.uninstall);
		btnUninstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uninstall
				UninstallTask task = new UninstallTask();
				task.execute();
			}
			
		});
		
		// Save installation location
		_location = Environment.getExternalStorageDirectory() + "/dalratix/samples/";
		
		// Check that external storage is available
		boolean mounted = isExternalStorageMounted();
		// This only warns; the install and uninstall buttons still work.
		if (!mounted) Toast.makeText(this, R.string.error_mount, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (progress != null) {
			if (progress.isShowing()) progress.dismiss();
			// Setting the field to null makes a task that finishes after destruction skip its
			// dialog updates.
			progress = null;
		}
	}
	
	boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Writes an entry of zipfile 'zin' to disk.
	 */
	boolean writeZipEntry(ZipEntry ze, ZipInputStream zin) throws IOException {
		boolean result = false;
		
		// Write files
		if (!ze.isDirectory()) {
			// Create output stream
			FileOutputStream fout = new FileOutputStream(_location + ze.getName());
			try {
				// 8KB buffer
				byte[] buffer = new byte[8192];

				// Copy
				for (;;) {
					int length = zin.read(buffer);
					// ZipInputStream returns -1 at the end of the current entry, not at the end of the
					// whole archive.
					if (length == -1) break;
					fout.write(buffer, 0, length);
				}

				// Close entry
				zin.closeEntry();
			} finally {
				fout.close();
			}
			result = true;
		}
		// Directory
		else {
			// FileOutputStream does not create parent folders, so kit.zip must list each directory
			// entry before the files inside it.
			File location = new File(_location + ze.getName());
			if (!location.exists()) location.mkdirs();
		}
		
		return result;
	}
	
	/**
	 * Deletes the directory for zip entry 'ze' with its contents. File entries are only counted.
	 */
	boolean deleteZipEntry(ZipEntry ze, ZipInputStream zin) throws IOException {
		boolean result = false;
		
		// Files are only counted
		if (!ze.isDirectory()) {
			// File entries are counted but not deleted here; they go when their directory entry is
			// reached.
			result = true;
		}
		// Delete directory and contents
		else {
			File path = new File(_location + ze.getName());
			if (path.exists()) {
				// File.delete only removes a directory once it is empty, so its files are deleted
				// first.
				for (File file : path.listFiles()) {
					file.delete();
				}
				path.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Handles user click on social media buttons
	 */
	public void social(View view) {
		// This default is used when the view id matches none of the cases.
		String url = "http://twitter.com/sampledev";
		// View URL
		switch (view.getId()) {
		case R.id.dash_twitter:
			url = "http://twitter.com/sampledev";
			break;
		case R.id.dash_fb:
			url = "http://facebook.com/sampledev";
			break;
		case R.id.dash_rss:
			url = "http://blog.sampledev.example";
			break;
		}
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browser);
	}
	
	/*
	 * Loads samples on background thread
	 */
	class InstallTask extends AsyncTask<Void, Long, Void> {
		IOException error;
		
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(MainActivity.this, "", "Loading...", true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				install();
			} catch (IOException e) {
				// The error is kept for onPostExecute, which dismisses the dialog and tells the user.
				e.printStackTrace();
				error = e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Close dialog
			if (progress == null) return;
			// The dialog may already be gone if the activity was destroyed while the task ran.
			progress.dismiss();
			progress = null;
			if (error != null) Toast.makeText(MainActivity.this, "Install failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Progress update event
		 * @param values Array containing the number of files copied so far
		 */
		protected void onProgressUpdate(Long... values) {
			if (progress == null) return;
			progress.setMessage("Copied " + values[0] + " files");
		}
		
		protected void install() throws IOException {
			// Open kit samples zip file 
			AssetManager assets = getAssets();
			InputStream in = assets.open("kit.zip");
			ZipInputStream zin = new ZipInputStream(in);
			
			try {
				// Unzip file
				ZipEntry ze = zin.getNextEntry();
				// Only file entries advance the count, so a zip with one folder and three files
				// reports 1, 2, then 3.
				int num = 0;
				while (ze != null) {
					// The entry's data must be read before getNextEntry moves the stream on to the
					// following entry.
					boolean isFile = writeZipEntry(ze, zin);
				
					// Next entry
					ze = zin.getNextEntry();
				
					// Update progress
					if (isFile) publishProgress((long) ++num);
				}
			} finally {
				zin.close();
			}
		}
	}
	
	/*
	 * Removes samples on background thread
	 */
	class UninstallTask extends AsyncTask<Void, Long, Void> {
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(MainActivity.this, "", "Uninstalling...", true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				uninstall();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Close dialog
			if (progress == null) return;
			progress.dismiss();
			progress = null;
		}
		
		/**
		 * Progress update event
		 * @param values Array containing the number of files removed so far
		 */
		protected void onProgressUpdate(Long... values) {
			if (progress == null) return;
			progress.setMessage("Removed " + values[0] + " files");
		}
		
		protected void uninstall() throws IOException {
			// Open kit samples zip file
			AssetManager assets = getAssets();
			InputStream in = assets.open("kit.zip");
			ZipInputStream zin = new ZipInputStream(in);
			
			try {
				// Walk zip entries
				ZipEntry ze = zin.getNextEntry();
				int num = 0;
				while (ze != null) {
					boolean isFile = deleteZipEntry(ze, zin);
				
					// Next entry
					ze = zin.getNextEntry();
				
					// Update progress
					if (isFile) publishProgress((long) ++num);
				}
			} finally {
				zin.close();
			}
		}
	}
}
