/*
 * Maps a saved "lang" value to a locale: configWrap builds a context set to Simplified Chinese for
 * 1 or English for 2, and selectLanguage stores a new value and recreates an Activity.
 */
package com.welvetra.iconnect.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 语言切换：保存的 "lang" 为 1 中文、2 英文、0 不改
 */
public final class LangUtils {

    /** 返回按保存的语言配置的 Context */
    public static Context configWrap(Context context) {
        int lang = AppUtils.getInt(context, "lang");
        // Any other value, including 0, returns the context unchanged.
        if (lang != 1 && lang != 2) {
            return context;
        }
        // Copies the configuration so the original stays unmodified.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(lang == 1 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        return context.createConfigurationContext(configuration);
    }

    /** 保存语言，当前界面是 Activity 时重建以显示新语言 */
    public static void selectLanguage(Context context, int lang) {
        // Saved before recreate, so later configWrap calls read the new value.
        AppUtils.saveInt(context, "lang", lang);
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }
}
