package com.elberio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Pantalla principal: la app web de Capacitor con los plugins nativos propios.
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Los plugins se registran antes de que super.onCreate arme el puente.
        registerPlugin(SoundPickerPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(WorkoutNotifPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
