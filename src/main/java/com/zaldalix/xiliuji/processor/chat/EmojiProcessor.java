/*
 * Reads the emoji config asset line by line as UTF-8 and returns the lines, or null when the asset
 * cannot be opened or read.
 */
package com.zaldalix.xiliuji.processor.chat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天表情解析器
 */
public class EmojiProcessor {
    public static List<String> getEmojiFile(Context context) {
        try {
            List<String> list = new ArrayList<String>();
            InputStream in = context.getResources().getAssets().open("local_config/emotion/emoji.cfg");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String str;

                while ((str = br.readLine()) != null) {
                    list.add(str);
                }
                return list;
            } finally {
                // Closing the underlying stream in finally also covers the reader built on it; any
                // IOException ends up as the null return.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
