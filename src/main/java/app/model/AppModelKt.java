package app.model;

import android.content.Context;

import app.singleton.SingletonHolder;

import g.z.c.k;

public final class AppModelKt {
  public static final AppModel appModel(Context receiver) {
    k.e(receiver, "$this$appModel");
    // The shared instance is keyed on the application context, so it never holds on to the calling
    // activity or service.
    SingletonHolder<AppModel, Context> holder = AppModel.Companion;
    Context applicationContext = receiver.getApplicationContext();
    k.d(applicationContext, "applicationContext");
    return (AppModel) holder.getOrCreate(applicationContext);
  }
}
