/*
 * Gives the web layer four notification-sound features: a high-importance notification channel
 * tied to a sound URI, importing an audio file into app storage, previewing any sound, and the
 * system notification-sound picker. Import and picker each start an activity and finish in an
 * @ActivityCallback that resolves the same call with cancelled:false plus uri and title, or with
 * cancelled:true. Imported files are copied under filesDir/sounds and returned as FileProvider
 * URIs with authority packageName + ".fileprovider"; ensureUriChannel grants system processes read
 * access to exactly those URIs. Preview keeps one MediaPlayer in a field, which stopPlayer
 * releases.
 */
package com.elberio.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Elige, importa y reproduce los sonidos de notificación del celular.
@CapacitorPlugin(name = "SoundPicker")
public class SoundPickerPlugin extends Plugin {

    /**
     * The single preview player; null whenever nothing is playing through MediaPlayer.
     */
    private MediaPlayer player;

    // ── Canal de notificación con un sonido dado ──
    @PluginMethod
    public void ensureUriChannel(PluginCall call) {
        // id and uri are required and reject when absent; name falls back to "Sonido".
        String id = call.getString("id");
        String name = call.getString("name", "Sonido");
        String uriStr = call.getString("uri");
        if (id == null || uriStr == null) { call.reject("Faltan datos del canal"); return; }
        Uri uri = Uri.parse(uriStr);

        // Un archivo guardado (content://) necesita permiso explícito para que el
        // sonido pueda leerse desde Android al sonar la notificación.
        grantReadIfNeeded(uri);

        NotificationManager nm =
            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The platform keeps the sound of a channel that already exists, so passing an id created
        // earlier will not change which sound it plays.
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(uri, notifAttrs());
        ch.enableVibration(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
        call.resolve();
    }

    // ── Sonido propio: importar y previsualizar ──
    // Abre el selector de archivos de audio; cuando el usuario elige uno, importResult
    // lo copia a la carpeta interna de la app y devuelve una URI content:// de
    // FileProvider para que el sistema pueda leerlo.
    @PluginMethod
    public void importSound(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        // "importResult" must match the callback method's name below, or the result never reaches
        // the call.
        startActivityForResult(call, i, "importResult");
    }

    @ActivityCallback
    private void importResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        // Backing out or picking nothing resolves with cancelled:true instead of rejecting, so the
        // web side handles it as a normal outcome.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.resolve(cancelled());
            return;
        }
        Uri src = data.getData();
        try {
            Context ctx = getContext();
            String name = displayName(src);
            File dir = new File(ctx.getFilesDir(), "sounds");
            if (!dir.exists()) dir.mkdirs();
            // For example "Mi tono (1).mp3" becomes "Mi_tono__1_.mp3", stored as
            // "<millis>_Mi_tono__1_.mp3"; the millisecond prefix keeps two imports of the same
            // name from sharing one file.
            String safe = name.replaceAll("[^a-zA-Z0-9._-]", "_");
            File dest = new File(dir, System.currentTimeMillis() + "_" + safe);

            // Copiamos el contenido a la carpeta interna de la app.
            try (InputStream in = ctx.getContentResolver().openInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                // openInputStream can return null; throwing here sends that case to the catch,
                // which rejects the call.
                if (in == null) throw new Exception("sin acceso al archivo");
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
            // Devolvemos una URI de FileProvider para el archivo copiado.
            Uri stable = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", dest);
            JSObject res = new JSObject();
            res.put("cancelled", false);
            res.put("uri", stable.toString());
            res.put("title", name);
            call.resolve(res);
        } catch (Exception e) {
            // Any failure in naming, copying or building the URI ends in this single rejection.
            call.reject("No se pudo importar el sonido");
        }
    }

    private JSObject cancelled() {
        JSObject r = new JSObject();
        r.put("cancelled", true);
        return r;
    }

    /**
     * Reads the provider's DISPLAY_NAME column; a missing row, missing column, empty value or any
     * query error yields "Sonido importado", so callers never get null.
     */
    private String displayName(Uri uri) {
        String name = null;
        try {
            try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) name = c.getString(idx);
                }
            }
        } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) name = "Sonido importado";
        return name;
    }

    // Autorizá a los procesos de sistema a LEER una URI de file provider, para que el
    // canal pueda sonar ese archivo desde Android.
    private void grantReadIfNeeded(Uri uri) {
        // Only URIs from this app's own FileProvider are granted; picker URIs and other schemes
        // pass through unchanged.
        if (!"content".equals(uri.getScheme())) return;
        String auth = uri.getAuthority();
        if (auth == null) return;
        if (!auth.equals(getContext().getPackageName() + ".fileprovider")) return;
        // Each package is granted separately and its failure ignored, so one failed grant neither
        // blocks the other nor stops channel creation.
        String[] targets = {"com.android.systemui", "android"};
        for (String t : targets) {
            try {
                getContext().grantUriPermission(t, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shared by the channel and by preview, so a previewed sound is played as notification audio,
     * like the channel will play it.
     */
    private static AudioAttributes notifAttrs() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    // ── Previsualizar cualquier sonido ──
    @PluginMethod
    public void preview(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) { call.reject("Falta uri"); return; }
        Uri uri = Uri.parse(uriStr);
        try {
            // Releasing any earlier preview first keeps at most one player alive.
            stopPlayer();
            player = new MediaPlayer();
            player.setAudioAttributes(notifAttrs());
            player.setDataSource(getContext(), uri);
            // Releases the player and clears the field once the sound ends by itself.
            player.setOnCompletionListener(mp -> stopPlayer());
            player.prepare();
            player.start();
            call.resolve();
        } catch (Exception e) {
            // Si MediaPlayer falla, probamos con un tono del sistema.
            try {
                // Fallback when MediaPlayer fails; this Ringtone is not kept in player, so
                // stopPlayer and stopPreview do not reach it, and a null ringtone still resolves
                // the call silently.
                Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                if (r != null) r.play();
                call.resolve();
            } catch (Exception e2) {
                call.reject("No se pudo reproducir el sonido");
            }
        }
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        stopPlayer();
        call.resolve();
    }

    // ── Selector de sonido de notificación del sistema ──
    @PluginMethod
    public void pickNotificationSound(PluginCall call) {
        // Limits the picker to notification sounds, hides the silent entry and offers a default
        // entry, so the picked URI may be DEFAULT_NOTIFICATION_URI itself.
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Elegí un sonido");
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        startActivityForResult(call, i, "ringtoneResult");
    }

    @ActivityCallback
    private void ringtoneResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(cancelled());
            return;
        }
        // A null picked URI is reported as cancelled too.
        Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri == null) { call.resolve(cancelled()); return; }
        JSObject res = new JSObject();
        res.put("cancelled", false);
        res.put("uri", uri.toString());
        res.put("title", titleFor(uri));
        call.resolve(res);
    }

    /**
     * Falls back to "Sonido del sistema" when no ringtone is found, its title is empty, or lookup
     * throws.
     */
    private String titleFor(Uri uri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
            String t = r != null ? r.getTitle(getContext()) : null;
            if (t != null && !t.isEmpty()) return t;
        } catch (Exception ignored) {}
        return "Sonido del sistema";
    }

    /**
     * stop and release sit in separate try blocks so a failing stop, for example on a player that
     * never started, still lets release run; the field is cleared in both cases.
     */
    private void stopPlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }
}
