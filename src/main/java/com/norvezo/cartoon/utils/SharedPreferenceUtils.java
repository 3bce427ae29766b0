/*
 * Holds one shared EditorCompat whose apply saves an editor's changes through Editor.apply, which
 * writes to disk asynchronously, so callers never block on the write.
 */
package com.norvezo.cartoon.utils;

import android.content.SharedPreferences;

public class SharedPreferenceUtils {

    public static class EditorCompat {
        private static final EditorCompat INSTANCE = new EditorCompat();

        public static EditorCompat getInstance() {
            return INSTANCE;
        }

        public void apply(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
