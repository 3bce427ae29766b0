/*
 * Loads skin entries from a bundled JSON asset into SkinDetail objects. readSkinDetails reads the
 * whole asset into one string, pulls out each brace-delimited block with a regex, and hands each
 * block to parseJsonToDetail, which builds one SkinDetail from it. Blocks that fail to parse are
 * skipped. An I/O failure is printed, and the list gathered up to that point is returned, which is
 * empty if reading never finished.
 */
package com.norvezo.cartoon.manager;

import android.content.Context;

import com.norvezo.cartoon.bean.SkinDetail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    public static List<SkinDetail> readSkinDetails(Context context) {
        List<SkinDetail> list = new ArrayList<>();
        try {
            InputStream inputStream = context.getAssets().open("skindetail.json");
            InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
            LineNumberReader reader = new LineNumberReader(in);
            StringBuilder source = new StringBuilder();
            String temp;
            while ((temp = reader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with no separator between
                // them.
                source.append(temp);
            }
            reader.close();
            // Each flat {...} block (no nested braces) is parsed as one skin entry
            Pattern p = Pattern.compile("\\{{1}[^\\{\\}]+\\}{1}");
            Matcher m = p.matcher(source.toString());
            while (m.find()) {
                String json = m.group();
                SkinDetail skinDetail = parseJsonToDetail(json);
                // A null result means the block was not valid JSON; that entry is dropped and the
                // rest still load.
                if (skinDetail != null) {
                    list.add(skinDetail);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static SkinDetail parseJsonToDetail(String json) {
        SkinDetail skinDetail = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Missing keys fall back to 0 or an empty string, so a block with none of these keys
            // still yields a SkinDetail.
            long skinId = jsonObject.optLong("skinId", 0);
            String skinName = jsonObject.optString("skinName", "");
            String authorName = jsonObject.optString("authorName", "");
            long size = jsonObject.optLong("size", 0);
            String zipUrl = jsonObject.optString("zipUrl", "");
            String imageUrl = jsonObject.optString("imageUrl", "");
            skinDetail = new SkinDetail(skinId, skinName, authorName, size, zipUrl, imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skinDetail;
    }

}
