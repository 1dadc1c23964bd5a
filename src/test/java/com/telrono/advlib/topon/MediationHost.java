package com.telrono.advlib.topon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the mediation SDK's part for the tests and the example: one Proxy serves every listener
 * interface and records each call that reaches the host, with its arguments.
 */
class MediationHost {

    private final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    private final boolean print;
    private int taken;

    MediationHost(boolean print) {
        this.print = print;
    }

    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, callArgs) -> {
            record(method.getName(), callArgs == null ? new Object[0] : callArgs);
            return null;
        });
    }

    private synchronized void record(String name, Object[] callArgs) {
        names.add(name);
        args.add(callArgs);
        if (print) {
            List<String> shown = new ArrayList<>();
            for (Object arg : callArgs) {
                shown.add(arg instanceof String ? "\"" + arg + "\"" : arg.getClass().getSimpleName());
            }
            System.out.println("  host <- " + name + "(" + String.join(", ", shown) + ")");
        }
    }

    /** The calls so far, in order. */
    synchronized List<String> calls() {
        return new ArrayList<>(names);
    }

    /**
     * Runs the main looper until a call of that name comes after the last one awaited, and gives
     * its arguments. Loads answer on the ad network's own thread.
     */
    Object[] await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (this) {
                int at = names.subList(taken, names.size()).indexOf(name);
                if (at >= 0) {
                    taken += at + 1;
                    return args.get(taken - 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " after " + calls());
    }

    static Map<String, Object> extras(String... keysAndValues) {
        Map<String, Object> extras = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /** Presses the first view under root that shows the word, as a user's tap. */
    static void press(View root, String word) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The views of the dialog that an ad opened last. */
    static ViewGroup dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(android.R.id.content);
    }
}
