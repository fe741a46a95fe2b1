/*
 * Exposes device, storage, ad, analytics, download and unpacking services to a Unity game, and
 * reports results back through UnityPlayer.UnitySendMessage to the "PluginsCallback" object.
 * onCreate stores the instance in the static mActivity, which most other methods and their
 * Runnables use, so none of them should run before onCreate. ReleaseAssets and UnpackResources
 * copy bundled assets to storage. Both send progress as "path,fraction" strings to
 * OnUnpackCallback and end with "OK,100" or "ERROR,0". The remaining methods forward to Umen,
 * ADHelper, ResumableDownloadManager and ApkInstall, or read device state such as storage volumes,
 * network type and a device identifier.
 */
package com.org.sanguoqy02;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.org.sanguoqy02.Download.ResumableDownloadManager;
import com.org.sanguoqy02.Update.ApkInstall;
import com.org.sanguoqy02.Util.ADHelper;
import com.org.sanguoqy02.Util.Umen;
import com.org.sanguoqy02.service.ServicePetShop;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Log tag for every Log.i and Log.d call in this class.
	 */
	public static final String TAG = "com.org.sanguoqy02";

	/**
	 * Null until onCreate assigns it; static so Runnables and listeners created anywhere in this
	 * class reach the live activity.
	 */
	public static MainActivity mActivity;
	/**
	 * Recharge stores the requested product here when islogin is false, just before calling Login.
	 */
	private static String m_productCode = "";
	private static String m_orderID = "";
	/**
	 * Decides in Recharge whether OnPayment runs at once or Login is called first.
	 */
	private static boolean islogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before addShortcut, which reads resources and the package name through
		// mActivity.
		mActivity = this;

		// umen
		Umen.init(mActivity);

		addShortcut();

		ADHelper.init(mActivity);

		// Runtime permissions, and so the prompt, begin at API 23 (Android 6.0).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Both permissions are requested together when either one is missing. Request code 100
			// is the value matched in onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			// Stops at the first denied entry, so at most one toast is shown. An empty
			// grantResults array, such as from a cancelled dialog, shows nothing.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					// Toast text asks the user to turn the permissions on.
					ShowToast("为保证你的正常使用，请开启权限", 0);
					return;
				}
			}
		}
	}

	/**
	 * Logs first, then posts the toast to the UI thread, so callers on any thread may use it. A
	 * time of 0 gives a short toast and any other value a long one.
	 */
	public void ShowToast(final String msg, final int time) {
		Log.i(TAG, msg);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (time == 0) {
					Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public int GetAndroidBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	public void SaveToAlbum(String path, String name) {
		try {
			MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
					path, name, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + path)));
	}

	/**
	 * If islogin is false, the product code is kept in m_productCode and Login runs instead of
	 * OnPayment.
	 */
	public void Recharge(String productCode) {
		if (islogin) {
			OnPayment(productCode);
		} else {
			m_productCode = productCode;
			Login();
		}
	}

	public void Login() {

	}

	public void OnPayment(String productCode) {

	}

	public boolean IsADSupport() {
		return false;
	}

	public void LoadAD() {
		ADHelper.LoadAD();
	}

	public void ShowAD() {
		ADHelper.ShowAD();
	}

	public void CloseAD() {
		ADHelper.CloseAD();
	}

	public void LoadVideoAD() {
		ADHelper.LoadVideoAD();
	}

	/**
	 * Unlike the other ad calls, the video ad is shown from the UI thread.
	 */
	public void ShowVideoAD() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ADHelper.ShowVideoAD();
			}
		});
	}

	public void Register(String Provider, String ID) {

	}

	/**
	 * level is accepted but not passed on to Umen.SignIn.
	 */
	public void SignIn(String Provider, String ID, int level) {
		Umen.SignIn(Provider, ID);
	}

	public void SignOff() {
		Umen.SignOff();
	}

	public void Pay(String orderID, int money) {
		Umen.Pay(orderID, money);
	}

	/**
	 * Besides logging the event to Umen, echoes "event: <name>" to the Log method on
	 * PluginsCallback.
	 */
	public void Event(String event_name) {
		Umen.event(event_name);
		UnityPlayer.UnitySendMessage("PluginsCallback", "Log",
				"event: " + event_name);
	}

	/**
	 * Returns the root of primary external storage, not app-internal storage.
	 */
	public String GetIntenalPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Prefers the first removable volume from getStoragePath. When there is none, or reflection
	 * fails, it falls back to primary external storage.
	 */
	public String GetSDCardPath() {

		String path = getStoragePath(mActivity, true);
		if (path == null) {
			path = GetIntenalPath();
		}
		return path;
	}

	/**
	 * StorageVolume and getVolumeList are reached by reflection. Returns the path of the first
	 * volume whose removable flag equals is_removable, or null when none matches or one of the
	 * caught exceptions is thrown.
	 */
	private String getStoragePath(Context mContext, boolean is_removable) {

		StorageManager mStorageManager = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);

		try {

			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");

			// getVolumeList returns an array whose element type is only reached by reflection, so
			// java.lang.reflect.Array reads its length and elements.
			Object result = getVolumeList.invoke(mStorageManager);

			final int length = Array.getLength(result);

			for (int i = 0; i < length; i++) {

				Object storageVolumeElement = Array.get(result, i);
				String s = (String) getPath.invoke(storageVolumeElement);
				// isRemovable returns a boxed Boolean that is unboxed here. Volumes are checked in
				// list order, and the first match wins.
				boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);

				if (is_removable == removable) {

					return s;
				}
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	// 判断一个app是否安装
	public boolean isAppInstalled(String packageName) {
		// Collects every installed package name and tests membership. Flag 0 requests no extra
		// PackageInfo fields.
		List<PackageInfo> pinfo = mActivity.getPackageManager()
				.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packageName);
	}

	public void OpenPackage(String packageName) {
		PackageManager pm = getPackageManager();
		// getLaunchIntentForPackage returns null for a missing package or one without a launcher
		// activity; nothing is started then.
		Intent it = pm.getLaunchIntentForPackage(packageName);
		if (it != null) {
			startActivity(it);
		}
	}

	public void KillPackage(String packageName) {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only processes the system treats as background are killed. The call needs the
		// KILL_BACKGROUND_PROCESSES permission.
		activityManager.killBackgroundProcesses(packageName);
	}

	/**
	 * Runs the shortcut broadcast once per installation. The "InstallShortcut" preference flag is
	 * written after the broadcast, so later launches skip it. The name and icon come from
	 * resources looked up by the names "app_name" and "app_icon". getIdentifier returns 0 when a
	 * name is missing, and getString(0) then throws.
	 */
	private void addShortcut() {
		SharedPreferences settings = getSharedPreferences("InstallShortcut", Context.MODE_PRIVATE);
		boolean installed = settings.getBoolean("InstallShortcut", false);
		if (!installed) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			Resources mRes = mActivity.getResources();
			int appNameID = mRes.getIdentifier("app_name", "string",
					mActivity.getPackageName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(appNameID));
			int iconId = mRes.getIdentifier("app_icon", "drawable",
					mActivity.getPackageName());
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, iconId);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			// Asks launchers that honour this extra not to add a second copy of the shortcut.
			shortcut.putExtra("duplicate", false);
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			// The shortcut reopens this same activity class as a launcher entry in its own task,
			// bringing an existing task to the front.
			launchIntent.setClassName(this, this.getClass().getName());
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			sendBroadcast(shortcut);

			SharedPreferences.Editor e = settings.edit();
			e.putBoolean("InstallShortcut", true);
			// commit writes the flag synchronously, so it is stored before onCreate continues.
			e.commit();
		}
	}

	// Umeng
	@Override
	public void onResume() {
		super.onResume();
		Umen.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Umen.pause();

		if (!isActive) {
			isActive = true;
		}
	}

	// log
	public void OnLog(String logstr) {
		System.out.println("petshop log:" + logstr);
	}

	// service
	public void StartService(String tipInfo) {
		// A null or empty tipInfo starts nothing.
		if (tipInfo == null || tipInfo.length() <= 0) {
			return;
		}
		Intent intent = new Intent();
		// The service is started by action string, in this app's package (Android refuses an
		// implicit service intent), while StopService targets ServicePetShop by class.
		intent.setAction("com.org.sanguoqy02.service");
		intent.setPackage(getPackageName());
		intent.putExtra("tipInfo", tipInfo);
		startService(intent);
	}

	public void StopService() {
		Intent i = new Intent();
		// Stops ServicePetShop by explicit class, then cancels every notification this app has
		// posted.
		i.setClass(this, ServicePetShop.class);
		mActivity.stopService(i);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	// apk update
	public void OnDownloadStart(String apkUrl) {
		ResumableDownloadManager.DownloadEventListener listener = new ResumableDownloadManager.DownloadEventListener() {
			@Override
			public void onStart(String url) {
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"onDownloadStart", url);
			}

			@Override
			public void onProgressUpdate(String url, int progress) {
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"onDownloadProgressUpdate", url + "+" + progress);
			}

			@Override
			public void onPause(String url) {
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"onDownloadPause", url);
			}

			@Override
			public void onFinish(String url, String fileName) {
				// The full path is getDownloadDir() concatenated directly with fileName;
				// finishDownloadTask is then called for the same url.
				String outfile = ResumableDownloadManager.getInstance()
						.getDownloadDir() + fileName;
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"onDownloadFinish", url + "+" + outfile);

				ResumableDownloadManager.getInstance()
						.finishDownloadTask(url);
			}

			@Override
			public void onError(String url, int errorCode) {
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"onDownloadError", url + "+" + errorCode);
			}
		};
		ResumableDownloadManager.getInstance().launchNewDownloadTask(apkUrl,
				listener);
	}

	public void OnDeleteDownload(String apkUrl) {

		ResumableDownloadManager.getInstance().deleteDownloadTask(apkUrl);
	}

	public void DeleteExistApk() {

		ResumableDownloadManager.getInstance().DeleteExistApk();
	}

	public void OnInstallApk(String fileName) {
		// A new ApkInstall is created on every call, and fileName is passed to it unchanged.
		ApkInstall installer = new ApkInstall();
		installer.startInstall(fileName);

	}

	public void ReportError(String text) {
		Umen.error(text);
	}

	// Photo
	public String GetPhotoDir() {
		// Directory is DCIM under the app-specific external files directory; InsertPhotoTo reads
		// its photos from here.
		return getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
	}

	/**
	 * Copies a photo from GetPhotoDir into MediaStore, then deletes the file from GetPhotoDir. A
	 * failed insert keeps the file and sends no scan.
	 */
	public void InsertPhotoTo(String name) {
		Log.i(TAG, "name : " + name);
		String photoPath = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath()
				+ "/" + name;
		String url = null;
		try {
			url = MediaStore.Images.Media.insertImage(getContentResolver(),
					photoPath, name, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "url = " + url);
		if (url == null) {
			return;
		}

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + url)));
		// The source is deleted only after a successful insert, since insertImage keeps its own
		// copy of the image.
		File file = new File(photoPath);
		if (file.isFile()) {
			file.delete();
		}
	}

	// System
	public String GetDeviceId() {
		String imei = null;

		TelephonyManager telephonyManager = (TelephonyManager) mActivity
				.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			imei = telephonyManager.getDeviceId();
		}

		if (imei == null) {
			WifiManager mgr = (WifiManager) mActivity.getApplication()
					.getSystemService(Context.WIFI_SERVICE);
			if (mgr != null) {
				WifiInfo wifiinfo = mgr.getConnectionInfo();
				if (wifiinfo != null) {
					imei = wifiinfo.getMacAddress();
				}
			}
		}

		if (imei == null)
			imei = "";
		return imei;
	}

	public int GetNetworkType() {
		// 1:wifi 2:2g 3:3g 4:4g
		int netType = 0;
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// The result stays 0 with no active network or one not yet connecting. It also stays 0 for
		// types other than Wi-Fi and mobile, and for unlisted mobile subtypes. For example, HSPAP
		// gives 3 and LTE gives 4.
		if (info == null || !info.isConnectedOrConnecting()) {

		} else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						netType = 2;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						netType = 3;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						netType = 4;
						break;
				}
			}
		}
		return netType;
	}

	// release resources
	private static String m_rootAssetDir;
	// Set by doReleaseAssets when a copy fails.
	private static boolean m_releaseFailed;

	/**
	 * Runs on the UI thread and sends "OK,100" once doReleaseAssets returns, or "ERROR,0" when a
	 * copy failed.
	 */
	public void ReleaseAssets(final String assetsDir, final String releaseDir) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Set before the walk because every recursive doReleaseAssets call reads it. The
				// failure flag is reset so each release reports only its own errors.
				m_rootAssetDir = assetsDir.endsWith("/") ? assetsDir.substring(0, assetsDir.length() - 1) : assetsDir;
				m_releaseFailed = false;
				doReleaseAssets(assetsDir, releaseDir);
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"OnUnpackCallback", m_releaseFailed ? "ERROR,0" : "OK,100");
			}
		});
	}

	/**
	 * Walks assets depth-first. AssetManager.list returns the children of a directory and an empty
	 * array for a file, which decides between recursing and copying. An empty assetsDir or "/"
	 * means the asset root. The first exception stops the rest of the current level, and
	 * m_releaseFailed is set.
	 */
	public void doReleaseAssets(String assetsDir, String releaseDir) {
		if (TextUtils.isEmpty(releaseDir))
			return;

		if (releaseDir.endsWith("/"))
			releaseDir = releaseDir.substring(0, releaseDir.length() - 1);
		if (TextUtils.isEmpty(assetsDir) || assetsDir.equals("/")) {
			assetsDir = "";
		} else {
			if (assetsDir.endsWith("/"))
				assetsDir = assetsDir.substring(0, assetsDir.length() - 1);
		}

		AssetManager assets = mActivity.getAssets();
		String[] fileNames;
		try {
			fileNames = assets.list(assetsDir);
			Log.i(TAG, "fileNames.length: " + fileNames.length);
			if (fileNames.length > 0) {
				for (String fileName : fileNames) {
					Log.i(TAG, "fileName: " + fileName);
					if (!TextUtils.isEmpty(assetsDir))
						fileName = assetsDir + "/" + fileName;

					String[] childNames = assets.list(fileName);
					// An entry with children is a directory and is walked with the same
					// releaseDir. Any other entry is opened and copied as a file.
					if (!TextUtils.isEmpty(fileName) && childNames.length > 0) {
						doReleaseAssets(fileName, releaseDir);
					} else {
						InputStream is = assets.open(fileName);
						// With root "data" and entry "data/a/b.txt", stripping "data" and the
						// leading slash gives releaseDir + "/a/b.txt".
						String outfileName = releaseDir + "/"
								+ fileName.substring(m_rootAssetDir.length()).replaceFirst("^/", "");
						Log.i(TAG, "outfileName: " + fileName);
						writeFile(outfileName, is);
					}
				}
			} else {
				Log.i(TAG, "is file");
				// Reached when assetsDir itself has no children. The full asset path is appended
				// to releaseDir without stripping the root.
				InputStream is = assets.open(assetsDir);
				writeFile(releaseDir + "/" + assetsDir, is);
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_releaseFailed = true;
		}
	}

	/**
	 * Copies into outfile + ".temp", then deletes any existing outfile and renames the temp file.
	 * An interrupted copy therefore leaves only the .temp file behind. Every 1024 reads, about 1
	 * MiB with this 1024-byte buffer, it sends "outfile,percent" to OnUnpackCallback.
	 */
	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
	private void writeFile(String outfile, InputStream myInput)
			throws IOException {

		// Output paths built by doReleaseAssets always contain a "/", which separates the parent
		// folder created here.
		String dir = outfile.substring(0, outfile.lastIndexOf("/"));
		checkFolderExists(dir);

		String tempFile = outfile + ".temp";

		File file = new File(tempFile);

		FileOutputStream myOutput = new FileOutputStream(file);

		byte[] buffer = new byte[1024];
		int length = myInput.read(buffer);

		long count = length;
		float percent = 0;
		int times = 0;
		// percent divides the bytes counted so far by available() taken after the first read.
		long inputLen = myInput.available();
		while (length > 0) {
			myOutput.write(buffer, 0, length);
			length = myInput.read(buffer);
			count += length;
			percent = 1.0f * count / inputLen;
			times++;

			if (times % 1024 == 0) {
				UnityPlayer.UnitySendMessage("PluginsCallback",
						"OnUnpackCallback", outfile + "," + percent);
			}

		}
		myOutput.flush();

		myInput.close();
		myOutput.close();

		File of = new File(outfile);
		if (of.isFile() && of.exists()) {
			of.delete();
		}

		file.renameTo(new File(outfile));

	}

	private void checkFolderExists(String path) {
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {

		} else {
			// mkdirs also creates missing parents. Its result is not checked, and a failure
			// surfaces later when FileOutputStream opens the file.
			file.mkdirs();
		}
	}

	// unpack zip resources
	public void UnpackResources(final String assetName,
			final String outputDirectory) {
		// Unzips off the UI thread; a failure is sent as "ERROR,0".
		new Thread(new Runnable() {
			public void run() {
				try {
					UnZip(mActivity, assetName, outputDirectory, true);
				} catch (IOException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("PluginsCallback",
							"OnUnpackCallback", "ERROR,0");
				}
			}
		}).start();
	}

	/**
	 * Extracts every entry of the asset zip into outputDirectory, streaming through a 1 MiB
	 * buffer, and sends a progress message after every chunk. When isReWrite is false, entries
	 * whose target already exists are skipped. Their bytes then add nothing to outputSize. An
	 * IOException propagates to UnpackResources, which reports "ERROR,0". "OK,100" is sent only
	 * after the last entry.
	 */
	public void UnZip(Context context, String assetName,
			String outputDirectory, boolean isReWrite) throws IOException {
		// create target location folder if not exist
		File file = new File(outputDirectory);
		if (!file.exists())
			file.mkdirs();

		// open asset input stream
		InputStream inputStream = context.getAssets().open(assetName);

		inputStream.reset();
		long totalSize = 0;
		long outputSize = 0;
		float percent = 0;

		// totalSize is available() on the compressed asset stream. percent compares uncompressed
		// bytes written against it.
		totalSize = inputStream.available();
		Log.d(TAG, "UnZip totalSize: " + totalSize);

		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry = zipInputStream.getNextEntry();

		byte[] buffer = new byte[1024 * 1024];
		int count = 0;
		while (zipEntry != null) {
			// for each entry to be extracted
			if (zipEntry.isDirectory()) {
				file = new File(outputDirectory + File.separator
						+ zipEntry.getName());
				if (isReWrite || !file.exists()) {
					// mkdir creates a single level only, so the parent path must already exist.
					file.mkdir();
				}
			} else {
				file = new File(outputDirectory + File.separator
						+ zipEntry.getName());
				if (isReWrite || !file.exists()) {
					file.createNewFile();
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);
					while ((count = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, count);
						outputSize += count;
						percent = 1.0f * outputSize / totalSize;
						Log.d(TAG, "UnZip percent: " + percent);
						UnityPlayer.UnitySendMessage("PluginsCallback",
								"OnUnpackCallback", file + "," + percent);
					}
					fileOutputStream.close();
				}
			}
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();

		UnityPlayer.UnitySendMessage("PluginsCallback", "OnUnpackCallback",
				"OK,100");
	}

	boolean isActive = true;

}
