package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio503509Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> others = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio503509> controller;
    private Audio503509 screen;

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /** Starts the screen and runs what it starts: the service's commands, the manager's work. */
    private Audio503509 start() {
        controller = Robolectric.buildActivity(Audio503509.class).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(Audio503509_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio503509_PlaylistManager.class).create().get().onHandleIntent(intent);
            else
                others.add(intent);
        }
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void showsThePlaylistItsManagerBuiltSavedAndLoads() {
        start();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Tone 2", rowTitle(1));
    }
}
