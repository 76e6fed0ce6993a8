/*
 * Launches whichever activity the package's launch intent names, with RECORD_AUDIO granted and the
 * sine source of MainActivityTest on the microphone, waits for a few buffers to pass, then prints
 * the pitch, note with its neighbours, octave and cents from the screen. It shares micHz, micReads
 * and the helpers with MainActivityTest.
 */
package com.example.megaj.tunermain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher would, under Robolectric, with RECORD_AUDIO granted and the
 * microphone fed a steady tone (-Dtone=Hz, 440 by default), and prints what the screen shows.
 * Not part of the test suite: README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunTuner {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // A value that is not a number throws NumberFormatException before anything launches; 0
        // feeds silence.
        MainActivityTest.micHz = Double.parseDouble(System.getProperty("tone", "440"));
        MainActivityTest.feedMicrophone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cast to MainActivity below holds only if the launch intent names it. Closing the
        // controller tears the activity down even if the wait times out.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup()) {
            MainActivity activity = (MainActivity) controller.get();
            int reads = MainActivityTest.micReads;
            // Three or more buffers at the chosen tone have been processed once the count passes
            // the snapshot by more than two.
            MainActivityTest.waitFor(() -> MainActivityTest.micReads > reads + 2);
            System.out.println("Pitch:  " + MainActivityTest.text(activity, R.id.tvPitchHZ));
            System.out.println("Note:   " + MainActivityTest.text(activity, R.id.tvNote)
                    + "  (below " + MainActivityTest.text(activity, R.id.tvNoteFlat)
                    + ", above " + MainActivityTest.text(activity, R.id.tvNoteSharp) + ")");
            System.out.println("Octave: " + MainActivityTest.text(activity, R.id.tvOctave));
            System.out.println("Cents:  " + MainActivityTest.text(activity, R.id.tvCents));
        }
    }
}
