package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/** Asks this package's app widgets, if any, to redraw. */
public final class WidgetRefresher {

    public static void refresh(Context ctx) {
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx.getPackageName()));
    }
}
