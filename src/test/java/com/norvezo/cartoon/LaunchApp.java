/*
 * launch and cellNames are public and static so that the other tests reuse this launch path and
 * grid reader. start, the only test here, asserts nothing and just prints the title and the names.
 */
package com.norvezo.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: Robolectric plays the phone, launches the manifest's launcher activity as the launcher
 * would, and prints what the screen shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @SuppressWarnings("unchecked")
    public static <A extends Activity> A launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The unchecked cast lets each caller choose its Activity type; a wrong choice fails only
        // where the caller assigns the result, as a ClassCastException.
        Class<A> launcher = (Class<A>) Class.forName(intent.getComponent().getClassName());
        // setup drives create, start, postCreate, resume and visible, so the grid is laid out and
        // has children by the time cellNames reads it.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    public static List<String> cellNames(Activity main) {
        GridView grid = main.findViewById(R.id.gv_skin);
        List<String> names = new ArrayList<>();
        // Only the children the grid has laid out are read, not every adapter item, so a longer
        // list yields just the cells on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void start() throws Exception {
        Activity main = launch();
        System.out.println(((TextView) main.findViewById(R.id.tv_title)).getText());
        for (String name : cellNames(main)) {
            System.out.println("  " + name);
        }
    }
}
