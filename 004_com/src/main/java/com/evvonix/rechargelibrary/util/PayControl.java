/*
 * Checks that a companion app is installed at a minimum version and, when it is not, guides the
 * user to get it. checkUpdateInfo calls isPayControlInstalled, which records the package in the
 * static packetName and sets versionIsNew, and those two values pick the notice dialog's text and
 * its action. For PayPackageName the positive button downloads an APK on a background thread into
 * the app's external files directory. Progress and completion travel through mHandler, so the
 * dialog updates and the install start on the handler's thread. For any other package the button
 * opens a web page, and nStatus tracks where the flow stands.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evvonix.rechargelibrary.ConnectionActivity;
import com.evvonix.rechargelibrary.impl.FinishCallbackInterface;
import com.evvonix.rechargelibrary.view.DialogCollections;
import com.evvonix.rechargelibrary.view.DialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * packetName, versionIsNew and saveFileName are static, so two instances checking different
 * packages overwrite each other's values.
 */
public class PayControl {

	private Context mContext;
	private String mVersion = "1.0";

	private String PayapkUrl = "https://www.paycontrol.example/download/pay.apk";//安全支付apk
	private String WatchApkUrl = "https://www.watchapp.example/download/app.html";//watch apk页面 
	private DialogCollections mDialogShConnect;
	private DialogCollections mDialogShConnect_;

	public static final String WatchPackagename = "com.garbebex.sharkeyII";
	public static final String PayPackageName = "com.lingnanpass.pay";

	private static String packetName = "";
	/* 保存(本应用自己的外部存储目录之下) */
	private static final String savePath = "updatedemo/";
	private static final String PaySaveFileName = savePath + "lntpay" + ".apk";
	private static final String WatchSaveFileName = savePath + "WatchApp.apk";
	/**
	 * It starts true, so a package that is simply absent gets the not-installed wording. It
	 * becomes false only when an installed version is below the minimum.
	 */
	private static boolean versionIsNew = true;
	private FinishCallbackInterface finishCallback;

	private static String saveFileName;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int STATUS_START = 0;
	private static final int STATUS_USER_CANCEL = 1;
	private static final int STAUTS_DOWNLOAD_ERROR = 2;
	private static final int STATUS_DOWNLOAD_SUCESS = 3;
	private int progress;
	private Thread downLoadThread;
	private boolean interceptFlag = false;
	/**
	 * Moves from STATUS_START to user cancel, download error or download success, and is written
	 * from both the dialog listener and the download thread.
	 */
	public int nStatus = STATUS_START;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds PayControl, and the
	 * download thread posts here so dialog and install calls run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mDialogShConnect_.setprogressBar(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			default:
				break;
			}
		};
	};

	public PayControl(Context context) {
		mContext = context;
		// Takes the callback ConnectionActivity holds at construction time; a null callback is
		// skipped where it is used.
		finishCallback = ConnectionActivity.finishCallback;
	}

	/**
	 * 检测软件是否需要更新
	 */
	public boolean checkUpdateInfo(String packageName) {
		if (!isPayControlInstalled(mContext, packageName)) {
			showNoticeDialog();
			return false;
		}
		return true;
	}

	/**
	 * 是否已安装指定应用且版本足够新
	 */
	public boolean isPayControlInstalled(Context context, String packageName) {

		// Stored first, so the dialog and download code use this package even when the method
		// returns false.
		packetName = packageName;
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				// Names match ignoring case, but the version rule is chosen with exact equals, so
				// a match that differs only in case returns false.
				if (pn.equalsIgnoreCase(packageName)) {
					mVersion = pinfo.get(i).versionName;
					LNTReData.LntLog("LNT", "PayControl verion: " + mVersion);
					if (packageName.equals(WatchPackagename)) {
						// Installed 2.2.9 against 2.3.0 ties on the first segment, then gives 2 <
						// 3, so the version counts as too old.
						if (compareVersion(mVersion, "2.3.0") < 0) {
							versionIsNew = false;
							return false;
						} else {
							versionIsNew = true;
							return true;
						}
					} else if (packageName.equals(PayPackageName)) {
						// The minimum is paycontrol_version when that is non-empty, otherwise 2.0.
						// Installed 2.0.1 ties twice and then compares 1 with a missing segment
						// read as 0, so it passes.
						String v = "2.0";
						if (!TextUtils.isEmpty(LNTReData.paycontrol_version)) {
							v = LNTReData.paycontrol_version;
						}
						LNTReData.LntLog("LNT", "服务器返回 PayControl version = "
								+ v);
						if (compareVersion(mVersion, v) < 0) {
							versionIsNew = false;
							return false;
						} else {
							versionIsNew = true;
							return true;
						}
					} else
						return false;
				}
				pName.add(pn);
			}
		}
		// Reached when no installed package matches, and versionIsNew keeps its previous value.
		return false;
	}

	/**
	 * 按点分段逐段比较版本号(每段取开头的数字, 缺的段按0), 返回负数、0或正数
	 */
	private static int compareVersion(String a, String b) {
		// Each segment keeps its leading digits, so "10b" becomes 10 and "beta" becomes 0. For
		// example, "2.10b" against "2.9" compares 10 with 9 and returns positive.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
			String q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
			int d = Integer.compare(p.isEmpty() ? 0 : Integer.parseInt(p), q.isEmpty() ? 0 : Integer.parseInt(q));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * 提示下载
	 */
	private void showNoticeDialog() {
		nStatus = STATUS_START;
		mDialogShConnect = new DialogCollections(mContext);
		if (packetName.equals(PayPackageName)) {
			if (versionIsNew) {
				mDialogShConnect.setDialogText("未安装云卡安全支付控件是否下载安装?");
			} else {
				mDialogShConnect
						.setDialogText("云卡安全支付控件版本过低不支持该功能,是否进入下载链接下载最新版本?");
			}
		} else {
			if (versionIsNew) {
				mDialogShConnect.setDialogText("未安装星辰手环APP是否进入下载链接进行下载安装?");
			} else {
				mDialogShConnect.setDialogText("星辰穿戴APP版本过低不支持该功能,是否进入下载链接下载最新版本?");
			}
		}

		mDialogShConnect.setDialogListener(new DialogListener() {

			@Override
			public void positive(Object... params) {
				// Only the pay package is downloaded in-app; any other package notifies onShow and
				// opens the web page.
				if (packetName.equals(PayPackageName)) {
					showDownloadDialog();
				} else {
					if (finishCallback != null)
						finishCallback.onShow();
					Uri uri = Uri.parse(WatchApkUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mContext.startActivity(intent);
				}
			}

			@Override
			public void negative() {
				// Declining sets user cancel only for the pay package; other packages call
				// onFinish and leave nStatus unchanged.
				if (packetName.equals(PayPackageName)) {
					nStatus = STATUS_USER_CANCEL;
				} else {
					if (finishCallback != null)
						finishCallback.onFinish();
				}
			}
		});
		mDialogShConnect.show();
	}

	/**
	 * 显示更新软件进度对话框
	 */
	private void showDownloadDialog() {
		LNTReData.LntLog("LNT", "showDownloadDialog");
		mDialogShConnect_ = new DialogCollections(mContext);
		if (packetName.equals(PayPackageName)) {
			mDialogShConnect_.setDialogText("正在下载云卡安全支付控件");
		} else {
			mDialogShConnect_.setDialogText("正在下载星辰手环APP");
		}
		// The progress dialog is created before the thread starts, because the thread updates it
		// and later dismisses it.
		mDialogShConnect_.showProgressBar();
		downloadApk();
	}

	/**
	 * 下载软件的线程
	 */
	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// URL and file name are chosen from packetName when the thread runs, not when it
				// was started.
				URL url = new URL(PayapkUrl);
				String apkFile = PaySaveFileName;
				if (!packetName.equals(PayPackageName)) {
					url = new URL(WatchApkUrl);
					apkFile = WatchSaveFileName;
				}
				File dir = mContext.getExternalFilesDir(null);
				// saveFileName is set here, so installApk, triggered by DOWN_OVER, opens the file
				// this run wrote.
				saveFileName = new File(dir, apkFile).getPath();
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				is = conn.getInputStream();

				File file = new File(dir, savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(saveFileName);
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// Progress is bytes read over the content length, times 100; 51200 of 102400
					// gives 50.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// At end of stream, DOWN_OVER is posted, and the handler then runs installApk
					// on its own thread.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						if (mDialogShConnect_.isShowing())
							mDialogShConnect_.dismiss();
						nStatus = STATUS_DOWNLOAD_SUCESS;
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);

				fos.close();
				is.close();

			} catch (MalformedURLException e) {
				nStatus = STAUTS_DOWNLOAD_ERROR;
			} catch (IOException e) {
				// An IO failure dismisses the dialog and closes the streams quietly, while a
				// malformed URL only records the error status.
				nStatus = STAUTS_DOWNLOAD_ERROR;
				if (mDialogShConnect_.isShowing())
					mDialogShConnect_.dismiss();
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (IOException ignored) {
				}
			} finally {
				// The connection is released on every path, success included.
				if (conn != null)
					conn.disconnect();
			}

		}
	};

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// Each call starts a new thread running the same runnable over the shared fields.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		// Returns without action if the download left no file.
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);

		// The file URI and package-archive type pass the APK to the system installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

}
