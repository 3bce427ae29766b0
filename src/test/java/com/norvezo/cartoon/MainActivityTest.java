/*
 * Checks the main screen against its bundled skins. After launch the grid must list three names in
 * asset order and, once Picasso's loads have had time, show a bitmap in every cell. A second test
 * feeds DataManager.readSkinDetails an asset archive whose JSON holds one malformed entry and
 * expects the other two back in order.
 */
package com.norvezo.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import com.norvezo.cartoon.bean.SkinDetail;
import com.norvezo.cartoon.manager.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void gridShowsTheAssetSkinsWithTheirPictures() throws Exception {
        Activity main = LaunchApp.launch();
        assertEquals(Arrays.asList("粉红兔", "蓝天熊", "青柠猫"), LaunchApp.cellNames(main));

        // Picasso decodes off the main thread and posts results back to it. The loop alternates
        // ten times between running the main looper 100 ms forward and sleeping 50 ms of real
        // time, so the posted results get applied.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        GridView grid = main.findViewById(R.id.gv_skin);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView picture = grid.getChildAt(i).findViewById(R.id.iv_img);
            assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void dataManagerDropsABrokenEntryAndKeepsTheOthers() throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/skindetail.json"));
            // The second object has no value after skinName, so only skins 1 and 3 are expected to
            // survive.
            zip.write(("[{\"skinId\": 1, \"skinName\": \"a\"},\n{\"skinId\": 2, \"skinName\": },\n"
                    + "{\"skinId\": 3, \"skinName\": \"c\"}]").getBytes(StandardCharsets.UTF_8));
        }
        // An AssetManager over the temp zip, returned by the wrapper's getAssets, lets the reader
        // see this JSON while the app's own assets stay as they are.
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        List<SkinDetail> skins = DataManager.readSkinDetails(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        assertEquals(2, skins.size());
        assertEquals("a", skins.get(0).skinName);
        assertEquals(3, skins.get(1).skinId);
    }
}
