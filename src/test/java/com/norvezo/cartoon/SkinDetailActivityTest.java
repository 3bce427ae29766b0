/*
 * Drives the detail screen from a real tap on the main grid. tapCellIn clicks a cell and takes the
 * activity start it requests, and tapCell opens that start as a SkinDetailActivity, which
 * DownloadApkServiceTest reuses. The tests check the extras and the stored id, what the screen
 * shows, the three ways to close it, and the link the button opens when the input method is
 * present.
 */
package com.norvezo.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SkinDetailActivityTest {

    /** Taps the grid cell at the position, as a user would, and returns the activity start it asks for. */
    private static Intent tapCellIn(Activity main, int position) {
        GridView grid = main.findViewById(R.id.gv_skin);
        // The id argument is the position as well, which matches QuickAdapter's position-as-id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        // getNextStartedActivity consumes the recorded start, so a later call sees only later
        // starts; null means the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Launches the app, taps the cell and opens the detail screen it asks for. */
    public static ActivityController<SkinDetailActivity> tapCell(int position) throws Exception {
        return Robolectric.buildActivity(SkinDetailActivity.class, tapCellIn(LaunchApp.launch(), position)).setup();
    }

    @Test
    public void tapOpensTheDetailWithTheSkinAndStoresItsId() throws Exception {
        Activity main = LaunchApp.launch();
        Intent detail = tapCellIn(main, 1);
        assertEquals(SkinDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Cell 1 is the second asset skin, so the extras carry its id 1002, its name, author, a
        // size of 1048576 bytes and its asset picture URL.
        assertEquals(1002L, detail.getLongExtra("skinId", 0));
        assertEquals("蓝天熊", detail.getStringExtra("skinName"));
        assertEquals("阿蓝", detail.getStringExtra("authorName"));
        assertEquals(1048576L, detail.getLongExtra("size", 0));
        assertEquals("file:///android_asset/skin_sky.png", detail.getStringExtra("imageUrl"));
        // The tap itself stores the id as a string under share_skin_id in the DownloadApkService
        // preferences, before any detail screen opens.
        assertEquals("1002", main.getSharedPreferences("DownloadApkService", Context.MODE_PRIVATE)
                .getString("share_skin_id", null));
    }

    @Test
    public void detailShowsTheSkinAndClosesOnTheFrameTheCloseImageAndBack() throws Exception {
        SkinDetailActivity detail = tapCell(0).get();
        assertEquals("粉红兔", ((TextView) detail.findViewById(R.id.tv_skin_name)).getText().toString());
        assertEquals("作者:小樱 大小:524 kB", ((TextView) detail.findViewById(R.id.tv_skin_author)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_skin_detail)).getDrawable());
        assertEquals(R.drawable.bg_skin_detail_share,
                shadowOf(detail.getWindow().getDecorView().getBackground()).getCreatedFromResId());

        View card = detail.findViewById(R.id.ll_skin_detail_content);
        // A touch in the middle of the card is handled inside the card, so the screen stays open;
        // a click on the frame itself then closes it.
        tap(detail.findViewById(R.id.fl_root), card);
        assertFalse(detail.isFinishing());
        detail.findViewById(R.id.fl_root).performClick();
        assertTrue(detail.isFinishing());

        detail = tapCell(2).get();
        detail.findViewById(R.id.iv_skin_detail_close).performClick();
        assertTrue(detail.isFinishing());

        detail = tapCell(2).get();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    /** A touch at the middle of the target, dispatched through the root as the screen would. */
    private static void tap(View root, View target) {
        int[] rootAt = new int[2];
        int[] at = new int[2];
        root.getLocationInWindow(rootAt);
        target.getLocationInWindow(at);
        // Coordinates are taken in the root's frame. For example, a root at (0,50) and a 200 by
        // 100 target at (40,150) give x = 40 + 100 = 140 and y = 100 + 50 = 150.
        float x = at[0] - rootAt[0] + target.getWidth() / 2f;
        float y = at[1] - rootAt[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The click that the UP event triggers is posted rather than run at once, so the main
        // looper is idled before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withTheInputMethodInstalledTheButtonOpensTheSkinLink() throws Exception {
        PackageInfo input = new PackageInfo();
        input.packageName = "com.tencent.qqpinyin";
        // Registering the package by name is enough for PackageUtils' getPackageInfo lookup to
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(input);

        SkinDetailActivity detail = tapCell(2).get();
        detail.findViewById(R.id.btn_skin_detail_download).performClick();

        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The link carries the tapped skin's id, 1003 for cell 2, in the input method's own
        // scheme.
        assertEquals("com.tencent.qqpinyin.skin://skin?id=1003&from=weixin", link.getDataString());
    }
}
