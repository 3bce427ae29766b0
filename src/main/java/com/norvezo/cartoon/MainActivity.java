/*
 * Shows the skin list from DataManager in a grid. Tapping a skin saves its id in the
 * "DownloadApkService" preferences and then opens SkinDetailActivity. A package broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, watches for the input-method
 * package named in the receiver being installed or replaced. When it is, the receiver reads the
 * saved id back, opens that skin through a deep link, and deletes the APK whose path is stored
 * under DownloadApkService.SP_KEY_FILE_PATH in the same preferences file.
 */
package com.norvezo.cartoon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norvezo.cartoon.adapter.BaseAdapterHelper;
import com.norvezo.cartoon.adapter.QuickAdapter;
import com.norvezo.cartoon.bean.SkinDetail;
import com.norvezo.cartoon.download.DownloadApkService;
import com.norvezo.cartoon.manager.DataManager;
import com.norvezo.cartoon.utils.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	private InstallReceiver installReceiver;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		List<SkinDetail> skinItems = DataManager.readSkinDetails(this);

		GridView gridView = findViewById(R.id.gv_skin);
		QuickAdapter<SkinDetail> adapter = new QuickAdapter<SkinDetail>(this, R.layout.item_skin_main, skinItems) {

			@Override
			protected void convert(BaseAdapterHelper helper, SkinDetail item, int type) {
				helper.setText(R.id.tv_name, item.skinName);
				helper.setImageUrl(R.id.iv_img, item.imageUrl);
			}
		};

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		// This file name matches the store that holds the APK path key, so the receiver reads both
		// the skin id and the path from one place.
		preferences = getSharedPreferences("DownloadApkService", MODE_PRIVATE);

		registerInstallReceiver();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SkinDetail item = (SkinDetail) parent.getAdapter().getItem(position);

		if (item != null) {
            
            // commit() writes synchronously before returning. skinId + "" stores the number as
            // text, so 42 becomes "42" and later fills the %s in the deep-link format.
            this.preferences.edit().putString("share_skin_id", item.skinId + "").commit();
 			SkinDetailActivity.startAction(this, item);
		}
	}

	/**
	 * The null check makes repeated calls register only one receiver. addDataScheme("package") is
	 * needed because package broadcasts carry a package: URI, and a filter without that scheme
	 * would not match them.
	 */
	private void registerInstallReceiver() {
		if (installReceiver == null) {
			installReceiver = new InstallReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			registerReceiver(installReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate. Clearing the field lets a later
		// registerInstallReceiver create a fresh receiver.
		if (installReceiver != null) {
			unregisterReceiver(installReceiver);
			installReceiver = null;
		}
	}

	private class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// PACKAGE_REMOVED is in the filter but reaches no branch here, so removals do nothing.
			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				// getDataString() has the form "package:<name>", and substring(8) drops the
				// eight-character "package:" prefix. For example, "package:a.b" gives "a.b".
				String packageName = intent.getDataString().substring(8);
				String skinId = preferences.getString("share_skin_id", "");

				if ("com.tencent.qqpinyin".equals(packageName)) {
					// An empty id means no skin was tapped, so no deep link is sent, but the APK
					// cleanup below still runs.
					if (!TextUtils.isEmpty(skinId)) {
						Intent sintent = new Intent();
						sintent.setAction(Intent.ACTION_VIEW);
						sintent.addCategory(Intent.CATEGORY_BROWSABLE);
						sintent.addCategory(Intent.CATEGORY_DEFAULT);
						// With a stored id of "42", String.format fills %s and gives a URI whose
						// query begins id=42.
						String format = "com.tencent.qqpinyin.skin://skin?id=%s&from=weixin";
						String uriString = String.format(Locale.US, format, skinId);
						sintent.setData(Uri.parse(uriString));
						sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						MainActivity.this.startActivity(sintent);
					}
					
					// The APK file is removed once the package it installs is present. Any
					// exception from deleteFile is caught, so cleanup failures do not escape
					// onReceive.
					final String path = preferences.getString(DownloadApkService.SP_KEY_FILE_PATH, "");
					try {
						if (!TextUtils.isEmpty(path)) {
							FileUtils.deleteFile(new File(path));
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

}
