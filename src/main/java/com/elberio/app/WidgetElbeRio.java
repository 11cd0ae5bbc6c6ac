package com.elberio.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONObject;

// Widget de escritorio. Muestra el resumen del día que calcula la app
// (ej: "1240 / 2500 ml") y tiene un botón para sumar un vaso de agua sin abrir
// la app. El vaso guarda los ml sumados en una cola ("pendiente") que después
// la app sincroniza.
public class WidgetElbeRio extends AppWidgetProvider {

    /**
     * These must match WidgetPlugin, which writes the data and drains the pending counter.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String CLAVE_DATOS = "widget-datos";
    private static final String CLAVE_PENDIENTE = "widget-agua-pendiente";
    // Acción del botón de agua.
    private static final String ACCION_VASO = "com.elberio.app.SUMAR_VASO";
    // Tamaño del vaso rápido: 250 ml, sumado al instante en el widget.
    private static final int VASO_ML = 250;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) dibujar(context, manager, id);
    }

    // Redibuja TODOS los widgets que haya puestos en la pantalla del celular.
    public static void refrescarTodos(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // With no widgets placed this array is empty and nothing is drawn.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, WidgetElbeRio.class));
        for (int id : ids) dibujar(context, mgr, id);
    }

    private static void dibujar(Context context, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_elberio);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        int aguaMl = 0;
        int metaMl = 0;
        String detalle = "Abrí ElbeRio para empezar";
        try {
            // Missing or malformed JSON leaves 0 ml, no goal and the default text. Fields read
            // before a failure are kept.
            JSONObject json = new JSONObject(sp.getString(CLAVE_DATOS, "{}"));
            aguaMl = json.optInt("aguaMl", 0);
            metaMl = json.optInt("metaMl", 0);
            String det = json.optString("detalle", "");
            if (!det.isEmpty()) detalle = det;
        } catch (Exception ignored) {}

        // Fila de agua: "1240 / 2500 ml" (o solo "1240 ml" si todavía no hay meta).
        String titulo = metaMl > 0 ? aguaMl + " / " + metaMl + " ml" : aguaMl + " ml";
        v.setTextViewText(R.id.widget_agua, titulo);
        v.setTextViewText(R.id.widget_detalle, detalle);
        // Integer percentage capped at 100. For example, 1240 * 100 / 2500 = 49. A goal of 0 shows
        // 0 and avoids dividing by zero.
        v.setProgressBar(R.id.widget_barra, 100,
            metaMl > 0 ? Math.min(100, aguaMl * 100 / metaMl) : 0, false);

        // Botón del vaso: suma VASO_ML directo en todos los widgets.
        Intent sumar = new Intent(context, WidgetElbeRio.class).setAction(ACCION_VASO);
        // The intent carries no widget id, so every widget shares this PendingIntent and one tap
        // updates all of them.
        PendingIntent piSumar = PendingIntent.getBroadcast(context, 0, sumar,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_vaso, piSumar);

        // Tocar la fila de agua abre la app.
        Intent abrir = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this PendingIntent distinct from the button's code 0.
        PendingIntent piAbrir = PendingIntent.getActivity(context, 1, abrir,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_agua, piAbrir);

        mgr.updateAppWidget(id, v);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        if (ACCION_VASO.equals(intent.getAction())) {
            // Anotamos el agua sumada: se muestra al toque y queda pendiente de sincro.
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            try {
                JSONObject json = new JSONObject(sp.getString(CLAVE_DATOS, "{}"));
                // The shown total rises at once, for example from 1240 to 1490. pendiente
                // accumulates taps until tomarPendiente clears it.
                json.put("aguaMl", json.optInt("aguaMl", 0) + VASO_ML);
                int pendiente = sp.getInt(CLAVE_PENDIENTE, 0) + VASO_ML;
                sp.edit()
                    .putString(CLAVE_DATOS, json.toString())
                    .putInt(CLAVE_PENDIENTE, pendiente)
                    .apply();
            } catch (Exception e) {
                // If the stored JSON cannot be parsed, the tap still counts as pending, but the
                // displayed total stays the same.
                sp.edit().putInt(CLAVE_PENDIENTE, sp.getInt(CLAVE_PENDIENTE, 0) + VASO_ML).apply();
            }
            refrescarTodos(context);
        }
    }
}
