package com.elberio.app;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

// La parte del host que Robolectric no trae: no hay proveedor de WebView, así que el
// ServiceWorkerController que pide el puente de Capacitor lo da esta sombra (ver Web.abrirApp).
// Permisos anota los permisos de URI que Android daría, que Robolectric no guarda.
public class Anfitrion {

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Permisos extends ShadowContextImpl {
        static final List<String> otorgados = new ArrayList<>();

        @Implementation
        protected void grantUriPermission(String paquete, Uri uri, int modo) {
            otorgados.add(paquete + " " + uri + " " + modo);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
