/*
 * Builds an ACTION_VIEW intent typed as an Android package archive and starts it from
 * MainActivity.mActivity with FLAG_ACTIVITY_NEW_TASK. On newer releases the content uri also
 * carries a read grant so the installer can open the file; older ones get a plain file uri.
 */
package com.org.sanguoqy02.Update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.org.sanguoqy02.MainActivity;

import java.io.File;

/**
 * Opens the system installer on a downloaded apk; from API 24 the file is shared through the
 * manifest's FileProvider ("<package>.fileprovider").
 */
public class ApkInstall {

	public void startInstall(String apkPath) {
		Context context = MainActivity.mActivity;
		File file = new File(apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
