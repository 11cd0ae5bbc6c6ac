/*
 * Checks that MainActivity builds the Capacitor bridge with its three plugins registered, and that
 * a call sent from the web side reaches one of them.
 */
package com.elberio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Arranque: MainActivity levanta el puente de Capacitor con los tres plugins.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosTresPluginsYLaWebLosLlama() throws Exception {
        MainActivity app = Web.abrirApp().get();
        Bridge puente = app.getBridge();
        for (String plugin : new String[] {"SoundPicker", "Widget", "WorkoutNotif"}) {
            // getPlugin looks plugins up by their registered names, which differ from the class
            // names.
            assertNotNull(plugin, puente.getPlugin(plugin));
        }
        // With no widget taps, the pending amount taken is 0 ml.
        assertEquals("{\"ml\":0}", new Web(app).llamar("Widget", "tomarPendiente", new JSObject()));
    }
}
