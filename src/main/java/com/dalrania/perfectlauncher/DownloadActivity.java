/*
 * Runs a full-screen update screen that downloads a launcher APK, a client APK or game data files,
 * then hands off to MainActivity. onCreate sets up the UI Handler and the downloader, reads the
 * "mode" extra and starts one worker thread. That thread calls the blocking download methods in a
 * fixed order, and each one polls the volatile flags while the downloader's callbacks and the UI
 * Handler flip them. APK installs are started with startActivityForResult. onActivityResult sets
 * installCompleted only once the installed version code matches the one in FileUtils.settingsJson,
 * which releases the waiting worker thread.
 */
package com.dalrania.perfectlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Owns the shared state for one update session; every download helper runs on the single worker
 * thread started in onCreate, and all view changes are posted through handler.
 */
public class DownloadActivity extends AppCompatActivity {
	/**
	 * Replaced in onCreate by the intent's "mode" extra; startDownloadThread branches on it.
	 */
	private String mode = "None";
	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
	 * thread, where view access is allowed.
	 */
	private Handler handler = null;
	private Thread thread = null;
	/**
	 * Polled by the worker every 100 ms: set true before each request starts and set false by
	 * onError or onDownloadComplete, which ends the wait for that attempt.
	 */
	private volatile boolean downloading = false;
	/**
	 * Set only by onActivityResult after a version check passes; downloadClient and
	 * downloadLauncher spin on it after asking for an install.
	 */
	private volatile boolean installCompleted = false;
	private File appDataDir = null;

	/**
	 * Reads the installed client's version code, or 0 when the package is not installed; API 28+
	 * uses the long version code and older releases the int field.
	 */
	private long getClientVersionCode() {
		PackageInfo packageInfo = null;
		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			try {
				packageInfo = packageManager.getPackageInfo("com.rockstargames.prpcr", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException ex) {
				return 0;
			}
		}


		long versionCode = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (packageInfo != null) {
				versionCode = packageInfo.getLongVersionCode();
			}
		} else {
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		}

		return versionCode;
	}

	/**
	 * Same lookup as getClientVersionCode but for this launcher's own package; onActivityResult
	 * compares its result with settingsJson's "launcher_version".
	 */
	private long getLauncherVersionCode() {
		PackageInfo packageInfo = null;
		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			try {
				packageInfo = packageManager.getPackageInfo("com.dalrania.perfectlauncher", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException ex) {
				return 0;
			}
		}


		long versionCode = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (packageInfo != null) {
				versionCode = packageInfo.getLongVersionCode();
			}
		} else {
			if (packageInfo != null) {
				versionCode = packageInfo.versionCode;
			}
		}

		return versionCode;
	}

	/**
	 * Guards extraction against entries that escape the target: both paths are canonicalised, and
	 * the result must equal the base or sit under base plus a separator. Example with base
	 * "/sdcard/Android/data/": entry "x/a.bin" is accepted, while "../x" resolves to
	 * "/sdcard/Android/x" and throws.
	 */
	private static File resolveZipEntry(String extractToPath, String entryName) throws IOException {
		File baseDir = new File(extractToPath).getCanonicalFile();
		// Joined by plain string concatenation, so extractToPath must already end with a
		// separator, which downloadAndExtractArchives ensures.
		File target = new File(extractToPath + entryName).getCanonicalFile();
		if (!target.equals(baseDir) && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Streams each entry straight to disk through a 1 KB buffer and returns true only if the whole
	 * archive is read; any IOException, including a rejected entry path, stops the run and returns
	 * false, leaving entries already written on disk.
	 */
	private boolean extractZip(String extractToPath, String zipFile) {
		try (FileInputStream is = new FileInputStream(zipFile);
			 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
			String filename;
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) {
				filename = ze.getName();
				File entryFile = resolveZipEntry(extractToPath, filename);

				if (ze.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}

				// Entries for files may come before, or without, their directory entries, so the
				// parent directory is created on demand.
				if (!entryFile.getParentFile().exists()) {
					entryFile.getParentFile().mkdirs();
				}
				try (FileOutputStream fout = new FileOutputStream(entryFile)) {
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				}
				zis.closeEntry();
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Launcher mode only downloads and installs the launcher and returns without opening
	 * MainActivity. "files" runs downloadFiles, and "client" runs downloadFiles and then
	 * downloadClient, before MainActivity starts. Any other mode goes straight to MainActivity. An
	 * exception, including JSONException from the settings, is only logged, and then MainActivity
	 * is not started.
	 */
	void startDownloadThread() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mode.equals("launcher")) {
						downloadLauncher();
						return;
					}

					if (mode.equals("files") || mode.equals("client")) {
						downloadFiles();
					}

					if (mode.equals("client")) {
						downloadClient();
					}

					startMainActivity();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Formats a byte count in SI units with one decimal place. Values between -999 and 999 print
	 * as bytes. Larger ones are divided by 1000 per step while the iterator moves from 'k' up.
	 * Example: 1,500,000 becomes 1500 after one step at 'M' and prints "1.5 MB"; 1500 takes no
	 * step and prints "1.5 kB". Integer division drops digits before the final /1000.0.
	 */
	String formatBytes(long v) {
		if (-1000 < v && v < 1000) {
			return v + " B";
		}
		CharacterIterator ci = new StringCharacterIterator("kMGTPE");
		// The 999_950 bound stops the loop one unit early, so the value left is below one million
		// and the printed mantissa stays under 1000.
		while (v <= -999_950 || v >= 999_950) {
			v /= 1000;
			ci.next();
		}
		return String.format("%.1f %cB", (double) v / 1000.0, ci.current());
	}

	void startMainActivity() {
		// Called from the worker thread, so the navigation is posted to the UI thread; finish
		// removes this screen from the back stack.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before startDownloadThread, because every download method posts through
		// it.
		handler = new Handler();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_download);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Shared download folder for the APKs and the cache archives; the helpers create it on
		// demand.
		appDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrania.perfectlauncher");
		((TextView) findViewById(R.id.status)).setText("Загрузка");
		((TextView) findViewById(R.id.totalsize)).setText("0 MB из 0 MB");
		ProgressBar progressBar = findViewById(R.id.progressBar);
		// Stays indeterminate until the first throttled progress callback switches it to a
		// byte-based scale.
		progressBar.setIndeterminate(true);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		Context context = getApplicationContext();
		PRDownloaderConfig.Builder configBuilder = PRDownloaderConfig.newBuilder();
		configBuilder.setDatabaseEnabled(true);
		configBuilder.setReadTimeout(30000);
		configBuilder.setConnectTimeout(30000);
		// The downloader is set up before the worker thread issues any request; both timeouts are
		// 30,000 ms.
		PRDownloader.initialize(context, configBuilder.build());
		mode = getIntent().getStringExtra("mode");
		Log.e("Launcher", "Mode: " + mode);
		// Started last, so handler, appDataDir and mode are already set when the worker reads
		// them.
		startDownloadThread();
	}

	/**
	 * Sums getSize over FileUtils.targetFiles; downloadFiles uses the total to choose between
	 * per-file and archive updates.
	 */
	long getTotalCacheSize() {
		long totalSize = 0L;
		for (ClientFile obj : FileUtils.targetFiles) {
			totalSize += obj.getSize();
		}

		return totalSize;
	}

	void installClientApk() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent promptInstall;

				File apkFile = new File(appDataDir, "perfect_client.apk");

				promptInstall = new Intent(Intent.ACTION_VIEW);
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Context appContext = getApplicationContext();
					Uri apkURI = FileProvider.getUriForFile(appContext, "com.dalrania.perfectlauncher.contentprovider", apkFile);
					promptInstall.setData(apkURI);
				} else {
					promptInstall.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
				}

				sendBroadcast(promptInstall);
				startActivityForResult(promptInstall,1);}
		});
	}

	/**
	 * Same installer flow as installClientApk, but for perfect_launcher.apk with request code 0.
	 */
	void installLauncherApk() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent promptInstall;

				File apkFile = new File(appDataDir, "perfect_launcher.apk");

				promptInstall = new Intent(Intent.ACTION_VIEW);
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Context appContext = getApplicationContext();
					Uri apkURI = FileProvider.getUriForFile(appContext, "com.dalrania.perfectlauncher.contentprovider", apkFile);
					promptInstall.setData(apkURI);
				} else {
					promptInstall.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
				}

				sendBroadcast(promptInstall);
				startActivityForResult(promptInstall,0);
			}
		});
	}

	/**
	 * Downloads the client APK to appDataDir, retrying as soon as an error comes, then waits for
	 * the install to be confirmed. After that it stores the installed version code in
	 * settingsJson.
	 */
	void downloadClient() throws JSONException {
		// The holder is a mutable object because the anonymous listeners can only capture
		// effectively final locals.
		ToggleHolder toggle = new ToggleHolder();
		toggle.enabled = false;

		if (!appDataDir.exists()) {
			appDataDir.mkdirs();
		}

		// Each pass builds a fresh request; only onDownloadComplete sets toggle.enabled and ends
		// the loop, so an error leads straight to another attempt.
		while (!toggle.enabled) {
			downloading = true;
			TimestampHolder ts = new TimestampHolder();
			ts.time = System.currentTimeMillis();
			String clientUrl = FileUtils.settingsJson.getString("client_url");
			final DownloadRequest downloadRequest = PRDownloader.download(clientUrl, appDataDir.toString(), "perfect_client.apk").build();
			downloadRequest.setOnStartOrResumeListener(null);
			downloadRequest.setOnPauseListener(null);
			downloadRequest.setOnCancelListener(null);
			downloadRequest.setOnProgressListener(new OnProgressListener() {
				@Override
				public void onProgress(Progress progress) {
					downloading = true;

					// Limits UI updates to about one every 100 ms; ts is reset only when an update
					// is posted.
					if ((System.currentTimeMillis() - ts.time) > 100L) {
						ts.time = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.status)).setText("Скачивание клиента");
								((TextView) findViewById(R.id.totalsize)).setText(formatBytes(progress.currentBytes) + " из " + formatBytes(progress.totalBytes));
								ProgressBar progressBar = findViewById(R.id.progressBar);
								progressBar.setIndeterminate(false);
								// Byte counts are cast to int for the ProgressBar, so totals must
								// fit in an int for the bar to be right.
								progressBar.setMax((int) progress.totalBytes);
								progressBar.setProgress((int) progress.currentBytes);
							}
						});
					}
				}
			});
			downloadRequest.start(new OnDownloadListener() {
				@Override
				public void onError(Error error) {
					downloading = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.status)).setText("Ожидаем подключение к интернету");
							((TextView) findViewById(R.id.totalsize)).setText("0 MB из 0 MB");
							ProgressBar progressBar = findViewById(R.id.progressBar);
							progressBar.setIndeterminate(true);
							progressBar.setMax(100);
							progressBar.setProgress(0);
						}
					});
				}

				@Override
				public void onDownloadComplete() {
					downloading = false;
					toggle.enabled = true;
					handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressBar progressBar = findViewById(R.id.progressBar);
							progressBar.setIndeterminate(true);
							progressBar.setMax(100);
							progressBar.setProgress(0);
						}
					});
				}
			});
			// Blocks the worker until a callback clears downloading; the outer loop then checks
			// whether it ended in success or error.
			while (downloading) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		installClientApk();

		// onActivityResult sets this flag only after the installed version matches, and it
		// re-prompts until then, so this wait ends only once the install is confirmed.
		while (!installCompleted) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		FileUtils.settingsJson.put("client_version", getClientVersionCode());
	}

	/**
	 * Does nothing when no target list is loaded. The list is cleared after either path, so a
	 * second call downloads nothing.
	 */
	void downloadFiles() throws JSONException {
		if (FileUtils.targetFiles == null) {
			return;
		}

		// Large updates are fetched as archives instead of single files
		if (getTotalCacheSize() >= (500L * 1024L * 1024L)) {
			downloadAndExtractArchives();
		} else {
			downloadGameFiles();
		}

		FileUtils.targetFiles.clear();
	}

	/**
	 * Downloads FileUtils.targetFiles one at a time and in order, retrying each file until it
	 * completes before going on to the next.
	 */
	void downloadGameFiles() {
		final int count = FileUtils.targetFiles.size();
		// Shared with the progress Runnable so the status can show the 1-based position, e.g.
		// "[3/10]" while index 2 is downloading.
		CounterHolder counter = new CounterHolder();
		counter.count = 0;

		while (true) {
			if (counter.count >= count) {
				return;
			}
			final ToggleHolder toggle = new ToggleHolder();
			toggle.enabled = false;
			final ClientFile file = FileUtils.targetFiles.get(counter.count);
			while (!toggle.enabled) {
				downloading = true;
				TimestampHolder ts = new TimestampHolder();
				ts.time = System.currentTimeMillis();
				// The file's relative path is placed under the client data folder, and its parent
				// becomes the save directory; the file name is passed separately to the
				// downloader.
				File saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data/com.rockstargames.prpcr/", file.getPath()).getParentFile();
				if (!saveDir.exists()) {
					saveDir.mkdirs();
				}
				final DownloadRequest downloadRequest = PRDownloader.download(file.getUrl(), saveDir.toString(), file.getName()).build();
				downloadRequest.setOnStartOrResumeListener(null);
				downloadRequest.setOnPauseListener(null);
				downloadRequest.setOnCancelListener(null);
				downloadRequest.setOnProgressListener(new OnProgressListener() {
					@Override
					public void onProgress(Progress progress) {
						downloading = true;

						if ((System.currentTimeMillis() - ts.time) > 100L) {
							ts.time = System.currentTimeMillis();
							handler.post(new Runnable() {
								@Override
								public void run() {
									((TextView) findViewById(R.id.status)).setText("[" + (counter.count + 1) + "/" + count + "] Обновление файлов игры");
									((TextView) findViewById(R.id.totalsize)).setText(formatBytes(progress.currentBytes) + " из " + formatBytes(progress.totalBytes));
									ProgressBar progressBar = findViewById(R.id.progressBar);
									progressBar.setIndeterminate(false);
									progressBar.setMax((int) progress.totalBytes);
									progressBar.setProgress((int) progress.currentBytes);
								}
							});
						}
					}
				});
				downloadRequest.start(new OnDownloadListener() {
					@Override
					public void onError(Error error) {
						downloading = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.status)).setText("Ожидаем подключение к интернету");
								((TextView) findViewById(R.id.totalsize)).setText("0 MB из 0 MB");
								ProgressBar progressBar = findViewById(R.id.progressBar);
								progressBar.setIndeterminate(true);
								progressBar.setMax(100);
								progressBar.setProgress(0);
							}
						});
					}

					@Override
					public void onDownloadComplete() {
						downloading = false;
						toggle.enabled = true;
						handler.post(new Runnable() {
							@Override
							public void run() {
								ProgressBar progressBar = findViewById(R.id.progressBar);
								progressBar.setIndeterminate(true);
								progressBar.setMax(100);
								progressBar.setProgress(0);
							}
						});
					}
				});
				while (downloading) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			counter.count++;
		}
	}

	/**
	 * Deletes the existing game folder, downloads every archive listed under settingsJson "cache"
	 * as cache1.zip, cache2.zip and so on into appDataDir, and then extracts them in the same
	 * order.
	 */
	void downloadAndExtractArchives() throws JSONException {
		File gameDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/");
		FileUtils.deleteRecursively(gameDir);

		if (!appDataDir.exists()) {
			appDataDir.mkdirs();
		}

		JSONArray cacheList = FileUtils.settingsJson.getJSONArray("cache");
		final int count = cacheList.length();
		final CounterHolder counter = new CounterHolder();
		counter.count = 0;
		while (counter.count < count) {
			File archive = new File(appDataDir, "cache" + (counter.count + 1) + ".zip");
			// An archive left over from an earlier run is reused without a download.
			if (!archive.exists()) {
				final ToggleHolder toggle = new ToggleHolder();
				toggle.enabled = false;
				while (!toggle.enabled) {
					downloading = true;
					TimestampHolder ts = new TimestampHolder();
					ts.time = System.currentTimeMillis();
					// Entry i of the "cache" array is saved as cache(i+1).zip, which the
					// extraction pass below reopens by the same name.
					final DownloadRequest downloadRequest = PRDownloader.download(cacheList.getJSONObject(counter.count).getString("url"), appDataDir.toString(), "cache" + (counter.count + 1) + ".zip").build();
					downloadRequest.setOnStartOrResumeListener(null);
					downloadRequest.setOnPauseListener(null);
					downloadRequest.setOnCancelListener(null);
					downloadRequest.setOnProgressListener(new OnProgressListener() {
						@Override
						public void onProgress(Progress progress) {
							downloading = true;

							if ((System.currentTimeMillis() - ts.time) > 100L) {
								ts.time = System.currentTimeMillis();
								handler.post(new Runnable() {
									@Override
									public void run() {
										((TextView) findViewById(R.id.status)).setText("[" + (counter.count + 1) + "/" + count + "] Скачивание архивов игры");
										((TextView) findViewById(R.id.totalsize)).setText(formatBytes(progress.currentBytes) + " из " + formatBytes(progress.totalBytes));
										ProgressBar progressBar = findViewById(R.id.progressBar);
										progressBar.setIndeterminate(false);
										progressBar.setMax((int) progress.totalBytes);
										progressBar.setProgress((int) progress.currentBytes);
									}
								});
							}
						}
					});
					downloadRequest.start(new OnDownloadListener() {
						@Override
						public void onError(Error error) {
							downloading = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									((TextView) findViewById(R.id.status)).setText("Ожидаем подключение к интернету");
									((TextView) findViewById(R.id.totalsize)).setText("0 MB из 0 MB");
									ProgressBar progressBar = findViewById(R.id.progressBar);
									progressBar.setIndeterminate(true);
									progressBar.setMax(100);
									progressBar.setProgress(0);
								}
							});
						}

						@Override
						public void onDownloadComplete() {
							downloading = false;
							toggle.enabled = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									ProgressBar progressBar = findViewById(R.id.progressBar);
									progressBar.setIndeterminate(true);
									progressBar.setMax(100);
									progressBar.setProgress(0);
								}
							});
						}
					});
					while (downloading) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			counter.count++;
		}

		File fileDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.prpcr/");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		// Extraction starts only after every archive is present, because the counter is reset and
		// walks the list again.
		counter.count = 0;
		while (counter.count < count) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					((TextView) findViewById(R.id.status)).setText("[" + (counter.count + 1) + "/" + count + "] Распаковка архивов игры");
					((TextView) findViewById(R.id.totalsize)).setText("");
					ProgressBar progressBar = findViewById(R.id.progressBar);
					progressBar.setIndeterminate(true);
				}
			});
			File archive = new File(appDataDir, "cache" + (counter.count + 1) + ".zip");
			// An archive that fails to extract is kept, so the next try needs no new download.
			if (extractZip(fileDir.getParentFile().toString() + File.separator, archive.toString()))
				archive.delete();
			counter.count++;
		}
	}

	/**
	 * Same download, install and version flow as downloadClient, but for the launcher APK, using
	 * settingsJson "launcher_url" and "launcher_version".
	 */
	void downloadLauncher() throws JSONException {
		ToggleHolder toggle = new ToggleHolder();
		toggle.enabled = false;

		if (!appDataDir.exists()) {
			appDataDir.mkdirs();
		}

		while (!toggle.enabled) {
			downloading = true;
			TimestampHolder ts = new TimestampHolder();
			ts.time = System.currentTimeMillis();
			String launcherUrl = FileUtils.settingsJson.getString("launcher_url");
			final DownloadRequest downloadRequest = PRDownloader.download(launcherUrl, appDataDir.toString(), "perfect_launcher.apk").build();
			downloadRequest.setOnStartOrResumeListener(null);
			downloadRequest.setOnPauseListener(null);
			downloadRequest.setOnCancelListener(null);
			downloadRequest.setOnProgressListener(new OnProgressListener() {
				@Override
				public void onProgress(Progress progress) {
					downloading = true;
					if ((System.currentTimeMillis() - ts.time) > 100L) {
						ts.time = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.status)).setText("Скачивание лаунчера");
								((TextView) findViewById(R.id.totalsize)).setText(formatBytes(progress.currentBytes) + " из " + formatBytes(progress.totalBytes));
								ProgressBar progressBar = findViewById(R.id.progressBar);
								progressBar.setIndeterminate(false);
								progressBar.setMax((int) progress.totalBytes);
								progressBar.setProgress((int) progress.currentBytes);
							}
						});
					}
				}
			});
			downloadRequest.start(new OnDownloadListener() {
				@Override
				public void onError(Error error) {
					downloading = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.status)).setText("Ожидаем подключение к интернету");
							((TextView) findViewById(R.id.totalsize)).setText("0 MB из 0 MB");
							ProgressBar progressBar = findViewById(R.id.progressBar);
							progressBar.setIndeterminate(true);
							progressBar.setMax(100);
							progressBar.setProgress(0);
						}
					});
				}

				@Override
				public void onDownloadComplete() {
					downloading = false;
					toggle.enabled = true;
					handler.post(new Runnable() {
						@Override
						public void run() {
							ProgressBar progressBar = findViewById(R.id.progressBar);
							progressBar.setIndeterminate(true);
							progressBar.setMax(100);
							progressBar.setProgress(0);
						}
					});
				}
			});
			while (downloading) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		installLauncherApk();

		while (!installCompleted) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		FileUtils.settingsJson.put("launcher_version", getLauncherVersionCode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Launcher", "onActivityResult -> code quest: " + requestCode + ", resultCode: " + resultCode);
		try {
			if (requestCode == 0) {
				// The compared value is read before downloadLauncher writes "launcher_version", so
				// it must already be in settingsJson; if it is missing, the JSONException is only
				// logged and the flag stays false.
				if (getLauncherVersionCode() != FileUtils.settingsJson.getLong("launcher_version")) {
					installLauncherApk();
					return;
				}
			} else {
				if (requestCode == 1) {
					if (getClientVersionCode() != FileUtils.settingsJson.getLong("client_version")) {
						installClientApk();
						return;
					}
				} else {
					return;
				}
			}
			installCompleted = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
