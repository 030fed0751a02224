/*
 * Turns each command of the intents property into an Intent, hands it to one long-lived
 * AudioCacheService through its Robolectric controller, then lets settle() drive the main looper,
 * any services started in turn and the AsyncTask pool until nothing is left to do. Only then are
 * the broadcasts gathered by listen() printed and cleared. listen() must register before the first
 * command so no broadcast is missed. The running list and the startId counter are static and
 * shared by start() and settle().
 */
package com.elreza.moradwallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start runner, not a test: Robolectric hosts AudioCacheService here as Android would. It sends
 * the service the intents of -Dintents ("ACTION EXTRA=value ...; ACTION ..."), starts each service
 * that the code starts, waits for their work and prints every broadcast that AudioCacheService sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    /**
     * Controllers of services started during settle(); a service leaves the list only once it has
     * stopped itself, and while any remain, settle() counts as busy.
     */
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();
    /**
     * One counter for every startCommand, direct or from settle(), so start ids never repeat.
     */
    private static int startId;

    @Test
    public void start() throws Exception {
        List<Intent> broadcasts = listen();
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        // Without the property only START is sent; an empty command, as after a trailing ";",
        // yields an empty first word and is skipped.
        for (String command : System.getProperty("intents", "START").split(";")) {
            String[] words = command.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent = new Intent("com.elreza.moradwallpapers.AudioCache.action." + words[0]);
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps later '=' in the value, so "NAME=a=b" sets NAME to "a=b".
                String[] extra = words[i].split("=", 2);
                String key = "com.elreza.moradwallpapers.extra." + extra[0];
                // PROGRESS is always an int; the value parsing is case-sensitive, so "True" stays
                // a String.
                if (extra[0].equals("PROGRESS")) {
                    intent.putExtra(key, Integer.parseInt(extra[1]));
                } else if (extra[1].equals("true") || extra[1].equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(extra[1]));
                } else {
                    intent.putExtra(key, extra[1]);
                }
            }
            System.out.println("> " + command.trim());
            // All commands go to the same instance built above, each with flags 0 and the next
            // start id.
            service.withIntent(intent).startCommand(0, ++startId);
            // Settling first lets broadcasts sent from background work arrive before printing.
            settle();
            for (Intent broadcast : broadcasts) {
                StringBuilder line = new StringBuilder(broadcast.getAction().replace("com.elreza.moradwallpapers.AudioCache.broadcast.", ""));
                Bundle extras = broadcast.getExtras();
                // Keys are sorted so each printed line has a stable order.
                for (String key : extras != null ? new TreeSet<>(extras.keySet()) : new TreeSet<String>()) {
                    line.append(' ').append(key.replace("com.elreza.moradwallpapers.extra.", "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
            // Cleared so each command prints only the broadcasts it caused.
            broadcasts.clear();
        }
    }

    // Collects every broadcast that AudioCacheService sends
    static List<Intent> listen() {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.elreza.moradwallpapers.AudioCache.broadcast." + name);
        }
        // A filter matches only if it holds every category of the intent, so broadcasts carrying
        // DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Plays the system's part until all is quiet: creates and starts each service that was started,
     * one instance a start, waits for the services and AsyncTasks at work, and idles the main looper.
     */
    static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        // Ends after three busy-free passes in a row, 10 ms apart, or silently at the 30 s
        // deadline.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // One started intent is taken per pass, each getting a fresh instance: two starts make
            // two controllers.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                running.add(Robolectric.buildService(type, started).create().startCommand(0, ++startId));
                // Any new start resets the quiet count, and the loop goes back to collect further
                // starts before checking.
                quiet = 0;
                continue;
            }
            for (Iterator<ServiceController<? extends Service>> i = running.iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> controller = i.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    i.remove();
                }
            }
            // Still busy while a started service has not stopped itself, a pool task runs or
            // waits, or main-looper work remains.
            boolean busy = !running.isEmpty() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }
}
