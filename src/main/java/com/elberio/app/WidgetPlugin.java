package com.elberio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Conecta la app web con el widget de Android.
//  - actualizar(): recibe los datos (agua en ml, meta, detalle) que la app
//    escribe, YA resumidos, y redibuja el widget. No calcula nada.
//  - tomarPendiente(): devuelve el agua que se sumó desde el widget para que la
//    app la sincronice, y la resetea a cero.
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

    /**
     * This file name and these keys must match WidgetElbeRio, because both classes read and
     * write the same entries.
     */
    private static final String PREFS = "CapacitorStorage";
    private static final String CLAVE_DATOS = "widget-datos";
    private static final String CLAVE_PENDIENTE = "widget-agua-pendiente";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void actualizar(PluginCall call) {
        String json = call.getString("datos", "{}");
        // The string is stored unvalidated, and "{}" is used when it is missing. Malformed JSON
        // makes the widget fall back to its defaults.
        prefs().edit().putString(CLAVE_DATOS, json).apply();
        try { WidgetElbeRio.refrescarTodos(getContext()); } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void tomarPendiente(PluginCall call) {
        SharedPreferences sp = prefs();
        int ml = sp.getInt(CLAVE_PENDIENTE, 0);
        // The entry is removed only when something is pending. With nothing pending, the web side
        // receives 0.
        if (ml > 0) sp.edit().remove(CLAVE_PENDIENTE).apply();
        JSObject res = new JSObject();
        res.put("ml", ml);
        call.resolve(res);
    }
}
