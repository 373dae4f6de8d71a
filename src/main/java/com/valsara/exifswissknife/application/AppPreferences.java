/*
 * Reads two boolean user settings from the app's default SharedPreferences, under keys taken from
 * string resources once at construction. Instances come from Companion, a SingletonHolder given
 * PreferencesConstructor as its factory. PreferencesAccessKt.getAppPreferences calls getOrCreate
 * with the application context.
 */
package com.valsara.exifswissknife.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.valsara.exifswissknife.R;

import androidx.preference.PreferenceManager;
import app.singleton.SingletonHolder;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
   public static final Companion companion = new Companion(null);
   private final String overwriteKey;
   private final String ignoreAudioKey;
   private final SharedPreferences sharedPreferences;
   
   public static final class Companion extends SingletonHolder<AppPreferences, Context> {
      private Companion() {
         super(PreferencesConstructor.instance);
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
   
   /**
    * PreferencesConstructor reaches this private constructor through the public overload that
    * takes a DefaultConstructorMarker.
    */
   private AppPreferences(Context ctx) {
      overwriteKey = ctx.getResources().getString(R.string.overwriteKey);
      Intrinsics.checkNotNullExpressionValue(overwriteKey, "appContext.resources.get\u2026ng(R.string.overwriteKey)");
      ignoreAudioKey = ctx.getResources().getString(R.string.ignoreAudioKey);
      Intrinsics.checkNotNullExpressionValue(ignoreAudioKey, "appContext.resources.get\u2026(R.string.ignoreAudioKey)");
      // The default preferences are the same file that androidx.preference screens write to unless
      // told otherwise.
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
   }
   public AppPreferences(Context ctx, DefaultConstructorMarker marker) {
      this(ctx);
   }

   public final boolean isAudioIgnored() {
      // Audio counts as ignored unless the setting is saved as false; overwrite is off unless it
      // is saved as true.
      return sharedPreferences.getBoolean(ignoreAudioKey, true);
   }

   public final boolean isOverwriteEnabled() {
      return sharedPreferences.getBoolean(overwriteKey, false);
   }
}
