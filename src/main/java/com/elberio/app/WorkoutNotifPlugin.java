package com.elberio.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Puente entre la web y el servicio nativo de entrenamiento (WorkoutService).
@CapacitorPlugin(name = "WorkoutNotif")
public class WorkoutNotifPlugin extends Plugin {

    // Indica si la app está en primer plano; lo actualizan load, handleOnResume y handleOnPause.
    static volatile boolean appInForeground = true;

    // Instancia viva del plugin, para que el servicio emita eventos hacia la web.
    private static WorkoutNotifPlugin instance;

    // Una acción de la notificación → evento "workoutAction" hacia la web.
    public static void emit(String action, long endsAt) {
        // Events are dropped while no plugin instance has loaded.
        if (instance == null) return;
        JSObject d = new JSObject();
        d.put("action", action);
        // Sent as a double. A long up to 2^53 converts exactly.
        d.put("endsAt", (double) endsAt);
        instance.notifyListeners("workoutAction", d);
    }

    @Override
    public void load() {
        // The latest loaded instance replaces any earlier one.
        instance = this;
        appInForeground = true;
    }

    @Override
    public void handleOnResume() {
        appInForeground = true;
        super.handleOnResume();
    }

    @Override
    public void handleOnPause() {
        appInForeground = false;
        super.handleOnPause();
    }

    private void startSvc(Intent i) {
        // Android can refuse a service start, for example from the background. That failure is
        // swallowed and callers still resolve.
        try { getContext().startService(i); } catch (Exception ignored) {}
    }

    // Arranca el descanso en el servicio con título, detalle, duración y total.
    @PluginMethod
    public void startRest(PluginCall call) {
        Intent i = new Intent(getContext(), WorkoutService.class).setAction("gp.workout.REST");
        i.putExtra("title", call.getString("title", "Entrenamiento en curso"));
        i.putExtra("body", call.getString("body", ""));
        // A missing durationSec becomes 0, and a missing totalSec takes the duration. For example,
        // durationSec 90 alone sends totalSec 90.
        Integer sec = call.getInt("durationSec", 0);
        Integer total = call.getInt("totalSec", sec);
        i.putExtra("durationSec", sec != null ? sec : 0);
        i.putExtra("totalSec", total != null ? total : (sec != null ? sec : 0));
        startSvc(i);
        call.resolve();
    }

    // Actualiza el título y el detalle del ejercicio en el servicio.
    @PluginMethod
    public void updateExercise(PluginCall call) {
        Intent i = new Intent(getContext(), WorkoutService.class).setAction("gp.workout.EXERCISE");
        i.putExtra("title", call.getString("title", "Entrenamiento en curso"));
        i.putExtra("body", call.getString("body", ""));
        startSvc(i);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Same silent failure as startSvc. stop always resolves.
            Intent i = new Intent(getContext(), WorkoutService.class).setAction("gp.workout.STOP");
            getContext().startService(i);
        } catch (Exception ignored) {}
        call.resolve();
    }
}
