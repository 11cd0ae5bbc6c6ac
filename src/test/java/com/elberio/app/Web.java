package com.elberio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

// Hace de la app web en las pruebas: manda los mensajes que manda el JavaScript al puente de
// MainActivity y junta lo que la web recibiría ("rechazado: …" si el plugin rechaza).
class Web extends MessageHandler {

    private final LinkedBlockingQueue<String> recibido = new LinkedBlockingQueue<>();
    private int llamadas;

    // Arranca MainActivity como lo hace Android, con la WebView que pone el host.
    static ActivityController<MainActivity> abrirApp() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.android.webview";
        webview.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    Web(MainActivity app) {
        super(app.getBridge(), app.getBridge().getWebView(), null);
    }

    void enviar(String plugin, String metodo, JSObject opciones) {
        postMessage(new JSObject().put("type", "message").put("callbackId", "c" + ++llamadas)
            .put("pluginId", plugin).put("methodName", metodo).put("options", opciones).toString());
    }

    String llamar(String plugin, String metodo, JSObject opciones) throws Exception {
        enviar(plugin, metodo, opciones);
        return respuesta();
    }

    // La próxima respuesta o evento que recibe la web.
    String respuesta() throws Exception {
        return esperar(recibido::poll);
    }

    // Espera a que algo llegue desde el hilo de los plugins; mientras, corre el hilo principal.
    static <T> T esperar(Callable<T> algo) throws Exception {
        for (int i = 0; i < 500; i++) {
            T r = algo.call();
            if (r != null) return r;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no llegó a tiempo");
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        try {
            recibido.add(error != null ? "rechazado: " + new JSObject(error.toString()).getString("message")
                : ok != null ? ok.toString() : "{}");
        } catch (Exception e) {
            recibido.add(e.toString());
        }
        super.sendResponseMessage(call, ok, error);
    }
}
