/*
 * Tests the Widget plugin and the home-screen widget WidgetElbeRio with two widget instances.
 * actualizar sends JSON that both widgets redraw from. A tap on the glass adds water in every
 * widget and builds up a pending amount that tomarPendiente hands to the web once. Tapping the
 * water text opens the app.
 */
package com.elberio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

// Widget.actualizar, Widget.tomarPendiente y el widget de escritorio WidgetElbeRio.
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private MainActivity app;
    private Web web;
    private ShadowAppWidgetManager widgets;
    private int[] ids;

    @Before
    public void ponerDosWidgets() {
        app = Web.abrirApp().get();
        web = new Web(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two instances are created to check that updates and taps reach all of them, not only the
        // one touched.
        ids = widgets.createWidgets(WidgetElbeRio.class, R.layout.widget_elberio, 2);
    }

    private void actualizar(String datos) throws Exception {
        assertEquals("{}", web.llamar("Widget", "actualizar", new JSObject().put("datos", datos)));
    }

    private String texto(int widget, int vista) {
        return ((TextView) widgets.getViewFor(widget).findViewById(vista)).getText().toString();
    }

    private int barra(int widget) {
        return ((ProgressBar) widgets.getViewFor(widget).findViewById(R.id.widget_barra)).getProgress();
    }

    @Test
    public void actualizarRedibujaCadaWidget() throws Exception {
        actualizar("{\"aguaMl\":1240,\"metaMl\":2500,\"detalle\":\"Faltan 1260 ml\"}");
        for (int id : ids) {
            assertEquals("1240 / 2500 ml", texto(id, R.id.widget_agua));
            assertEquals("Faltan 1260 ml", texto(id, R.id.widget_detalle));
            // The bar is the whole-number percentage: 1240 * 100 / 2500 = 49.6, shown as 49.
            assertEquals(49, barra(id));
        }
    }

    @Test
    public void sinMetaOConDatosRotosUsaLosValoresPorDefecto() throws Exception {
        // Without metaMl the text shows only the amount, and the bar stays at 0.
        actualizar("{\"aguaMl\":1240}");
        assertEquals("1240 ml", texto(ids[0], R.id.widget_agua));
        assertEquals(0, barra(ids[0]));
        // Text that is not JSON falls back to 0 ml and the default hint.
        actualizar("no es json");
        assertEquals("0 ml", texto(ids[0], R.id.widget_agua));
        assertEquals("Abrí ElbeRio para empezar", texto(ids[0], R.id.widget_detalle));
    }

    @Test
    public void elVasoSumaEnTodosYQuedaPendienteHastaTomarlo() throws Exception {
        actualizar("{\"aguaMl\":1240,\"metaMl\":2500}");
        widgets.getViewFor(ids[0]).findViewById(R.id.widget_vaso).performClick();
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_vaso).performClick();
        // Idling the main looper lets the tap broadcasts be handled before the views are read.
        shadowOf(app.getMainLooper()).idle();
        // Two taps take 1240 to 1740, so each tap adds 250 ml and both widgets show the same
        // total.
        for (int id : ids) assertEquals("1740 / 2500 ml", texto(id, R.id.widget_agua));
        assertEquals("{\"ml\":500}", web.llamar("Widget", "tomarPendiente", new JSObject()));
        // Taking the pending amount resets it, so the second call returns 0.
        assertEquals("{\"ml\":0}", web.llamar("Widget", "tomarPendiente", new JSObject()));
    }

    @Test
    public void tocarElAguaAbreLaApp() {
        widgets.getViewFor(ids[0]).findViewById(R.id.widget_agua).performClick();
        assertEquals(MainActivity.class.getName(),
            shadowOf((Application) app.getApplicationContext()).getNextStartedActivity().getComponent().getClassName());
    }
}
