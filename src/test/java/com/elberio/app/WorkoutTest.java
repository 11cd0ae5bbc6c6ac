/*
 * Drives WorkoutNotif from the web side and WorkoutService by hand, delivering each service intent
 * the plugin or a notification button starts to a single live service, as Android would. Time is
 * moved forward on Robolectric's main looper, so the service's delayed end-of-rest callback runs
 * without real waiting. Pausing the activity stands in for the app leaving the screen, which
 * decides whether the end-of-rest alert appears.
 */
package com.elberio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

// WorkoutNotif y WorkoutService: descanso, ejercicio, fin, botones de la notificación.
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    private ActivityController<MainActivity> control;
    private MainActivity app;
    private Web web;
    private NotificationManager nm;
    private ServiceController<WorkoutService> servicio;
    /**
     * Each delivery gets a new, increasing start id.
     */
    private int arranques;

    @Before
    public void abrir() {
        control = Web.abrirApp();
        app = control.get();
        web = new Web(app);
        nm = app.getSystemService(NotificationManager.class);
    }

    // Hace lo de Android: entrega al servicio (uno solo, vivo) el próximo intent que le mandaron.
    private Intent entregar() {
        Intent i = shadowOf(app).getNextStartedService();
        // The service is created only for the first intent and then reused, so endsAt and the
        // texts carry over between commands.
        if (servicio == null) servicio = Robolectric.buildService(WorkoutService.class, i).create();
        servicio.withIntent(i).startCommand(0, ++arranques);
        return i;
    }

    private Notification fija() {
        // Id 1 is the service's ongoing notification.
        return shadowOf(nm).getNotification(1);
    }

    private Intent descanso() throws Exception {
        assertEquals("{}", web.llamar("WorkoutNotif", "startRest",
            new JSObject().put("title", "Sentadillas").put("durationSec", 90)));
        return entregar();
    }

    private void pasan(int segundos) {
        // Advancing the looper clock runs any delayed callback that falls due, including the end
        // of the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    @Test
    public void startRestMuestraLaCuentaRegresivaConSusBotones() throws Exception {
        long antes = System.currentTimeMillis();
        assertEquals(90, descanso().getIntExtra("totalSec", 0));
        Notification n = fija();
        assertEquals("Sentadillas", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        // The notification's time is the end of the rest: about 90000 ms after the call, within 1
        // s.
        assertEquals(90_000, n.when - antes, 1000);
        assertEquals(90, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("+30 s", n.actions[0].title);
        assertEquals("Saltar", n.actions[1].title);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void updateExerciseMuestraElEjercicioSinCuentaRegresiva() throws Exception {
        descanso();
        web.llamar("WorkoutNotif", "updateExercise", new JSObject().put("title", "Press").put("body", "3 x 10"));
        entregar();
        Notification n = fija();
        assertEquals("Press", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 x 10", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // After an exercise update there is no chronometer and no buttons, because the rest was
        // cancelled.
        assertNull(n.actions);
    }

    @Test
    public void stopQuitaLaNotificacionYTerminaElServicio() throws Exception {
        descanso();
        // The app is paused before stopping, so an end-of-rest callback left pending would raise
        // the alert. Zero notifications after 120 s proves the rest was cancelled and the ongoing
        // notification removed.
        control.pause();
        web.llamar("WorkoutNotif", "stop", new JSObject());
        entregar();
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        pasan(120);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void losBotonesLleganALaWebComoWorkoutAction() throws Exception {
        // The listener is registered first, so the events raised by the buttons come back through
        // web.respuesta.
        web.enviar("WorkoutNotif", "addListener", new JSObject().put("eventName", "workoutAction"));
        descanso();
        long fin = fija().when;
        // Action 0 is "+30 s". send() starts the service intent, which entregar then delivers.
        fija().actions[0].actionIntent.send();
        entregar();
        JSONObject evento = new JSONObject(web.respuesta());
        assertEquals("add30", evento.getString("action"));
        // The event carries the new end, which is the old end plus 30000 ms, and the notification
        // shows the same value.
        assertEquals(fin + 30_000, evento.getLong("endsAt"));
        assertEquals(fin + 30_000, fija().when);

        fija().actions[1].actionIntent.send();
        entregar();
        evento = new JSONObject(web.respuesta());
        assertEquals("skip", evento.getString("action"));
        // Skip reports the current time as endsAt, and the buttons go away.
        assertEquals(System.currentTimeMillis(), evento.getLong("endsAt"), 1000);
        assertNull(fija().actions);
    }

    @Test
    public void alTerminarElDescansoAvisaSoloSiLaAppNoEstaALaVista() throws Exception {
        descanso();
        // With the app in the foreground, 91 s pass the end of the 90 s rest with no alert. Only
        // the ongoing notification is left, without buttons.
        pasan(91);
        assertEquals(1, shadowOf(nm).size());
        assertNull(fija().actions);

        control.pause();
        descanso();
        // At 89 s the rest has not ended yet. Two more seconds pass the end, and with the app
        // paused, alert 2 appears on the high-importance channel.
        pasan(89);
        assertEquals(1, shadowOf(nm).size());
        pasan(2);
        Notification alerta = shadowOf(nm).getNotification(2);
        assertEquals("Descanso terminado", alerta.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(alerta.getChannelId()).getImportance());
    }
}
