/*
 * Builds and sets up MainActivity under Robolectric, then indexes its EditTexts once, in
 * depth-first order, so the index constants pick fields by position. Clicks find a button by its
 * label anywhere under the form and then drain the main looper. The status lines are read by
 * counting back from the form's last child. await polls a condition while idling the looper, so
 * results that worker threads post can arrive.
 */
package com.bralarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as a person uses it: its fields in screen order, its buttons and its lines. */
final class Screen {
    /**
     * Positions in fields. They hold only while the form has these EditTexts in this order; a
     * field added earlier shifts every later index.
     */
    static final int API_HOST = 0;
    static final int API_PORT = 1;
    static final int PIN = 2;
    static final int NETWORK = 3;
    static final int DEVICE = 4;
    static final int EDGE_HOST = 5;
    static final int EDGE_PORT = 6;
    static final int SECRET = 7;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * The content view's first child holds the form as its own first child. The casts throw
     * ClassCastException if that layout changes.
     */
    private final LinearLayout root = (LinearLayout) ((ViewGroup) ((ViewGroup) activity
            .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    private final List<EditText> fields = new ArrayList<>();

    Screen() {
        collect(root);
    }

    EditText field(int index) {
        return fields.get(index);
    }

    Screen type(int index, String text) {
        fields.get(index).setText(text);
        return this;
    }

    void click(String label) {
        for (View view : views(root, new ArrayList<>())) {
            // The first matching button in pre-order wins, so a duplicate label further down is
            // never clicked.
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                // Runs whatever the click posted to the main looper before returning.
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    String status() {
        return line(1);
    }

    String battery() {
        return line(2);
    }

    String networkInfo() {
        return line(3);
    }

    /** Joins the form's network with a pin in place, so no trust dialog comes first. */
    String join() {
        type(PIN, "pin-a").type(SECRET, "s3cret").click("Join network");
        await(() -> status().startsWith("Joined"));
        // Returns the status's last space-separated word, or the whole status if it has no space,
        // since lastIndexOf then gives -1.
        return status().substring(status().lastIndexOf(' ') + 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker threads' results arrive. */
    static void await(BooleanSupplier done) {
        // Ten-second wall-clock limit. A condition that is already true returns before any sleep
        // or idle.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            idle();
        }
    }

    private String line(int fromEnd) {
        // A fromEnd of 1 is the last child; with 12 children, line(3) reads child 9.
        return ((TextView) root.getChildAt(root.getChildCount() - fromEnd)).getText().toString();
    }

    private void collect(View view) {
        for (View child : views(view, new ArrayList<>())) {
            if (child instanceof EditText) {
                fields.add((EditText) child);
            }
        }
    }

    /**
     * Adds each view before its descendants, so collect gathers fields in layout order.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
