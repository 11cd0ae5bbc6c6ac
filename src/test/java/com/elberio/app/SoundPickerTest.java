/*
 * Exercises the SoundPicker plugin through the Web test double. It checks channel creation with a
 * custom sound and the URI grants that go with it, importing a picked file into app storage, the
 * system sound picker, and audio preview. Picker flows are driven by capturing the activity the
 * plugin starts and feeding back a result as the user would.
 */
package com.elberio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// SoundPicker: canales con sonido, importar, previsualizar y elegir sonidos del sistema.
@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    /**
     * This URI uses the app's own FileProvider authority, the only kind of URI for which the tests
     * expect permission grants.
     */
    private static final String PROPIA = "content://com.elberio.app.fileprovider/sounds/1_tono.mp3";

    private MainActivity app;
    private Web web;
    private NotificationManager nm;
    private Intent pedido;

    @Before
    public void abrir() {
        app = Web.abrirApp().get();
        web = new Web(app);
        nm = app.getSystemService(NotificationManager.class);
        // The list of grants is static, so it is cleared before each test to keep earlier tests
        // from leaking into it.
        Anfitrion.Permisos.otorgados.clear();
    }

    private String canal(String id, String uri) throws Exception {
        return web.llamar("SoundPicker", "ensureUriChannel", new JSObject().put("id", id).put("uri", uri));
    }

    // Pide el selector (queda en pedido) y contesta como lo haría el usuario.
    private String elegir(String metodo, int resultado, Intent datos) throws Exception {
        // enviar is used instead of llamar because the plugin only answers after the picker
        // activity returns. esperar polls until the plugin has started that activity, pumping the
        // main looper while it waits.
        web.enviar("SoundPicker", metodo, new JSObject());
        pedido = Web.esperar(shadowOf(app)::getNextStartedActivityForResult).intent;
        // receiveResult delivers the result for that exact request, which lets the plugin resolve
        // the pending call.
        shadowOf(app).receiveResult(pedido, resultado, datos);
        return web.respuesta();
    }

    @Test
    public void ensureUriChannelCreaElCanalConEseSonido() throws Exception {
        // "{}" means the call resolved with no data.
        assertEquals("{}", canal("tono", PROPIA));
        NotificationChannel ch = nm.getNotificationChannel("tono");
        assertEquals("Sonido", ch.getName());
        assertEquals(Uri.parse(PROPIA), ch.getSound());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, ch.getAudioAttributes().getUsage());
        // Read access (mode 1, FLAG_GRANT_READ_URI_PERMISSION) must be granted to both system UI
        // and the android package, in that order.
        assertEquals(List.of("com.android.systemui " + PROPIA + " 1", "android " + PROPIA + " 1"),
            Anfitrion.Permisos.otorgados);
    }

    @Test
    public void ensureUriChannelSinDatosRechazaYSoloPermiteLasUrisPropias() throws Exception {
        // A missing id or uri rejects the call before any channel exists.
        assertEquals("rechazado: Faltan datos del canal", canal(null, PROPIA));
        assertEquals("rechazado: Faltan datos del canal", canal("tono", null));
        assertTrue(nm.getNotificationChannels().isEmpty());
        // The responses here go unchecked. The only check is that URIs outside the app's provider
        // lead to no grants.
        canal("sistema", "content://settings/system/notification_sound");
        canal("otro", "content://otra.app.fileprovider/sounds/1_tono.mp3");
        assertTrue(Anfitrion.Permisos.otorgados.isEmpty());
    }

    @Test
    public void importSoundCopiaElArchivoElegido() throws Exception {
        // The name has a space and parentheses, to exercise the renaming of the copy.
        File origen = new File(app.getFilesDir(), "sounds/descargas/Mi tono (1).mp3");
        origen.getParentFile().mkdirs();
        Files.write(origen.toPath(), "RIFF tono".getBytes(StandardCharsets.UTF_8));
        Uri fuente = FileProvider.getUriForFile(app, "com.elberio.app.fileprovider", origen);

        JSONObject r = new JSONObject(elegir("importSound", Activity.RESULT_OK, new Intent().setData(fuente)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.getAction());
        assertEquals("audio/*", pedido.getType());
        assertFalse(r.getBoolean("cancelled"));
        assertEquals("Mi tono (1).mp3", r.getString("title"));
        // The copy is named with a numeric prefix and an underscore, with spaces and parentheses
        // replaced by underscores, so "Mi tono (1).mp3" becomes something like
        // 1234_Mi_tono__1_.mp3. The title still keeps the original name.
        String[] copias = new File(app.getFilesDir(), "sounds").list((d, n) -> n.matches("\\d+_Mi_tono__1_\\.mp3"));
        assertEquals(1, copias.length);
        assertEquals("content://com.elberio.app.fileprovider/sounds/" + copias[0], r.getString("uri"));
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(origen.toPath()),
            Files.readAllBytes(new File(app.getFilesDir(), "sounds/" + copias[0]).toPath()));
    }

    @Test
    public void cancelarSinElegirOSinAccesoAlArchivo() throws Exception {
        String cancelado = "{\"cancelled\":true}";
        assertEquals(cancelado, elegir("importSound", Activity.RESULT_CANCELED, null));
        assertEquals(cancelado, elegir("pickNotificationSound", Activity.RESULT_CANCELED, null));
        // An OK result without a picked URI counts as a cancellation, the same as RESULT_CANCELED.
        assertEquals(cancelado, elegir("pickNotificationSound", Activity.RESULT_OK, new Intent()));
        // In this test no file exists behind PROPIA, so the import fails and the call is rejected
        // instead of cancelled.
        assertEquals("rechazado: No se pudo importar el sonido",
            elegir("importSound", Activity.RESULT_OK, new Intent().setData(Uri.parse(PROPIA))));
    }

    @Test
    public void pickNotificationSoundDevuelveElSonidoElegido() throws Exception {
        Uri sonido = Uri.parse("content://media/internal/audio/media/7");
        JSONObject r = new JSONObject(elegir("pickNotificationSound", Activity.RESULT_OK,
            new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sonido)));
        // The ringtone picker must be limited to notification sounds.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, pedido.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        assertFalse(r.getBoolean("cancelled"));
        assertEquals(sonido.toString(), r.getString("uri"));
        // System sounds come back with a fixed title, not their own name.
        assertEquals("Sonido del sistema", r.getString("title"));
    }

    @Test
    public void previewReemplazaLaAnteriorYStopPreviewLaCorta() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer in creation order, so the first and second
        // previews can be inspected afterwards.
        ShadowMediaPlayer.setCreateListener((player, sombra) -> players.add(player));
        for (String uri : new String[] {"content://media/1", "content://media/2"}) {
            // Registering media info for each data source (5000 ms) lets the shadow player prepare
            // and start it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));
            assertEquals("{}", web.llamar("SoundPicker", "preview", new JSObject().put("uri", uri)));
        }
        // The first player has reached END, so it was released when the second preview began.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, shadowOf(players.get(1)).getAudioAttributes().getUsage());
        assertEquals("{}", web.llamar("SoundPicker", "stopPreview", new JSObject()));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // A preview without uri is rejected.
        assertEquals("rechazado: Falta uri", web.llamar("SoundPicker", "preview", new JSObject()));
    }
}
