/*
 * Keeps one ongoing foreground notification for a workout, showing either the current exercise or
 * a rest countdown, and acts on the actions sent to it by WorkoutNotifPlugin and by the
 * notification's own buttons. onStartCommand dispatches on the intent action, and every branch
 * that changes something redraws through mostrar. The fields titulo, detalle, endsAt and totalSec
 * are shared by all commands, and endsAt above zero means a rest is running. The end of a rest is
 * a delayed Runnable on the main-thread Handler. When it fires, terminarDescanso raises a separate
 * alert if the app is not in the foreground.
 */
package com.elberio.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

// Servicio del entrenamiento: mantiene la notificación fija con el ejercicio o la cuenta
// regresiva del descanso. Lo manejan WorkoutNotifPlugin y los botones de la notificación.
public class WorkoutService extends Service {

    private static final String CANAL = "entrenamiento";
    private static final String CANAL_ALERTA = "descanso-terminado";
    /**
     * Different ids keep the end-of-rest alert from replacing the ongoing notification, and the
     * tests read the two back as 1 and 2.
     */
    private static final int ID_NOTIF = 1;
    private static final int ID_ALERTA = 2;
    // Botones de la notificación del descanso.
    private static final String ACCION_SUMAR_30 = "gp.workout.ADD30";
    private static final String ACCION_SALTAR = "gp.workout.SKIP";

    /**
     * Because the Handler is on the main looper, the end-of-rest callback runs on the main thread,
     * and Robolectric's main-looper clock can drive it in tests.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance is needed because removeCallbacks only cancels callbacks that
     * match that same object.
     */
    private final Runnable finDescanso = this::terminarDescanso;
    private String titulo = "Entrenamiento en curso";
    private String detalle = "";
    // Fin del descanso en ms (0 = sin descanso) y su duración total en segundos.
    private long endsAt;
    private int totalSec;

    /**
     * Returning null means the service is only started with intents and never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // La fija no suena; la del fin del descanso suena y vibra.
        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // The ongoing channel uses low importance so that redrawing the countdown makes no sound,
        // while the alert channel below uses high importance with vibration.
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(CANAL, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName("Entrenamiento").build());
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(CANAL_ALERTA, NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName("Fin del descanso").setVibrationEnabled(true).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the action is null, no branch matches, and the command does nothing.
        String accion = intent != null ? intent.getAction() : null;
        if ("gp.workout.REST".equals(accion)) {
            leerTextos(intent);
            // totalSec is the maximum of the progress bar and is read apart from durationSec,
            // which only sets the end time.
            totalSec = intent.getIntExtra("totalSec", 0);
            // Multiplying by 1000L makes the arithmetic long. For example, durationSec 90 gives an
            // end time of now plus 90000 ms.
            programar(System.currentTimeMillis() + intent.getIntExtra("durationSec", 0) * 1000L);
        } else if ("gp.workout.EXERCISE".equals(accion)) {
            leerTextos(intent);
            // Cancelling the pending end stops a rest that is still running from firing its alert
            // later, during the exercise.
            cancelarDescanso();
            mostrar();
        } else if ("gp.workout.STOP".equals(accion)) {
            cancelarDescanso();
            // STOP_FOREGROUND_REMOVE takes the ongoing notification away before the service stops
            // itself.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        } else if (ACCION_SUMAR_30.equals(accion) && endsAt > 0) {
            programar(endsAt + 30_000);
            WorkoutNotifPlugin.emit("add30", endsAt);
        } else if (ACCION_SALTAR.equals(accion) && endsAt > 0) {
            // The time is read before the rest is cancelled and is reported to the web as the
            // moment the rest ended.
            long ahora = System.currentTimeMillis();
            cancelarDescanso();
            mostrar();
            WorkoutNotifPlugin.emit("skip", ahora);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the callback keeps terminarDescanso from posting notifications after the
        // service is gone.
        handler.removeCallbacks(finDescanso);
        super.onDestroy();
    }

    private void leerTextos(Intent intent) {
        titulo = intent.getStringExtra("title");
        detalle = intent.getStringExtra("body");
    }

    /**
     * Any earlier callback is removed first, so only one end is ever pending. A negative delay is
     * clamped to 0, so an end time already in the past fires on the next loop.
     */
    private void programar(long fin) {
        endsAt = fin;
        handler.removeCallbacks(finDescanso);
        handler.postDelayed(finDescanso, Math.max(0, fin - System.currentTimeMillis()));
        mostrar();
    }

    private void cancelarDescanso() {
        handler.removeCallbacks(finDescanso);
        endsAt = 0;
    }

    // Si la app está a la vista, la web avisa sola; si no, suena la alerta.
    private void terminarDescanso() {
        if (!WorkoutNotifPlugin.appInForeground) {
            NotificationManagerCompat.from(this).notify(ID_ALERTA, base(CANAL_ALERTA, "Descanso terminado", titulo)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .build());
        }
        // With endsAt reset, mostrar draws the plain notification without the countdown, progress
        // bar or buttons.
        endsAt = 0;
        mostrar();
    }

    private NotificationCompat.Builder base(String canal, String tituloNotif, String texto) {
        // NEW_TASK is needed because the activity is started from outside an activity context.
        // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
        Intent abrir = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, canal)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(tituloNotif)
            .setContentText(texto)
            .setContentIntent(PendingIntent.getActivity(this, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    // La notificación fija: con descanso, cuenta regresiva hasta endsAt, avance y botones.
    private void mostrar() {
        // setOnlyAlertOnce keeps each redraw of the same notification from alerting again.
        NotificationCompat.Builder b = base(CANAL, titulo, detalle).setOngoing(true).setOnlyAlertOnce(true);
        if (endsAt > 0) {
            // The remaining time is truncated to whole seconds, and the bar shows the elapsed
            // part. For example, totalSec 90 with 60 s left gives 30 of 90. If +30 s leaves more
            // time than totalSec, the progress is clamped to 0.
            long faltanSec = Math.max(0, (endsAt - System.currentTimeMillis()) / 1000);
            b.setWhen(endsAt).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
                .setProgress(totalSec, (int) Math.max(0, totalSec - faltanSec), false)
                .addAction(0, "+30 s", boton(ACCION_SUMAR_30))
                .addAction(0, "Saltar", boton(ACCION_SALTAR));
        }
        // Calling startForeground each time both updates notification 1 in place and keeps the
        // service in the foreground.
        startForeground(ID_NOTIF, b.build());
    }

    /**
     * Both buttons use request code 0. Their intents differ by action, so they get separate
     * PendingIntents rather than overwriting each other.
     */
    private PendingIntent boton(String accion) {
        Intent i = new Intent(this, WorkoutService.class).setAction(accion);
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
