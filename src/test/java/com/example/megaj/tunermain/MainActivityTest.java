/*
 * Robolectric tests that drive MainActivity through its lifecycle with a synthetic sine on the
 * microphone and a capture of every PCM chunk written to an AudioTrack. setUp installs the sine
 * source, which reads micHz on each buffer, and the capture listener; each test then builds the
 * activity through launch, with or without RECORD_AUDIO. Recording and tone playback run on
 * background threads, so tests change micHz or click a button and then poll with waitFor, which
 * also idles the main looper so UI updates posted from those threads land. RunTuner reuses the
 * static helpers and shared fields.
 */
package com.example.megaj.tunermain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The microphone stand-in plays a sine of this many Hz, or silence at 0. */
    static volatile double micHz = 0;
    /**
     * Incremented on the recording thread once per buffer and read on the test thread, hence
     * volatile; a caller snapshots it and waits until it has grown by more than two, so at least
     * three whole buffers at the current micHz have been processed.
     */
    static volatile int micReads = 0;
    /**
     * Holds a clone of the latest chunk, so it stays as captured; it is null until the first
     * write, which is why the tone test checks for null first.
     */
    private volatile byte[] lastTone;
    private ActivityController<MainActivity> controller;

    /** Feeds the microphone a steady sine of micHz, paced like a real 0.37 s buffer but faster. */
    static void feedMicrophone() {
        // Replaces the data source for recordings made through AudioRecord from here on.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across calls so each buffer continues the wave of the previous one without a
            // jump.
            double phase = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Amplitude 8000 is about a quarter of full 16-bit scale. Each sample advances
                    // the phase by 2π·micHz/44100, e.g. about 0.0627 rad at 440 Hz, one cycle per
                    // about 100.2 samples.
                    data[offset + i] = (short) (micHz == 0 ? 0 : 8000 * Math.sin(phase));
                    phase += 2 * Math.PI * micHz / 44100;
                }
                micReads++;
                // The 20 ms pause paces the recording thread so it does not spin, and lets the
                // main thread and looper run between buffers; restoring the interrupt flag lets
                // the reading thread still see that it is being stopped.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Permission must be granted before setup, because setup runs onCreate, onStart and onResume,
     * where the activity decides whether to start tuning or to ask for RECORD_AUDIO.
     */
    static MainActivity launch(ActivityController<MainActivity> controller, boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return controller.setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 tries of 20 ms, about 10 s; the condition is checked first, so a condition
        // that already holds costs no wait.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        micHz = 0;
        feedMicrophone();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> lastTone = data.clone());
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        controller.close();
    }

    @Test
    public void startOpensTheScreenAndStartsRecording() {
        MainActivity activity = launch(controller, true);
        assertEquals("Play pitch", text(activity, R.id.btnToneGen));
        assertTrue(((ToggleButton) activity.findViewById(R.id.btnA)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.btnOctaveFour)).isChecked());
        assertEquals("Tuner started", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isTuning);
    }

    @Test
    public void permissionIsRequestedAndItsResultHandled() {
        MainActivity activity = launch(controller, false);
        assertFalse(activity.isTuning);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        String refused = "You must to grant permissions to use the Tuner. Go to settings on your device.";
        // An empty result array counts as a refusal, just like an explicit denial; the toast is
        // reset between the two calls so the second assertion proves a new toast appeared.
        activity.onRequestPermissionsResult(0, permissions, new int[0]);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isTuning);

        // The grant is applied to the application too, keeping the system's permission state
        // consistent with the GRANTED result passed in.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Tuner started", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isTuning);
    }

    @Test
    public void afterADenialTheRationaleComesFirst() {
        // With the rationale flag set, the activity shows a dialog instead of requesting at once,
        // as the null assertion confirms.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity activity = launch(controller, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rationale.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The same dialog is shown again so the positive button can be checked; only that path
        // issues the request.
        rationale.show();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void microphoneToneGivesTheReadout() throws Exception {
        MainActivity activity = launch(controller, true);
        ImageView needle = activity.findViewById(R.id.imgNeedle);
        // micHz changes after launch, so earlier reads may still reflect silence. The endsWith
        // check comes first and short-circuits, so hz never parses text without a number.
        micHz = 440;
        waitFor(() -> text(activity, R.id.tvPitchHZ).endsWith(" Hz") && Math.abs(hz(activity) - 440) < 0.3);
        assertEquals("A", text(activity, R.id.tvNote));
        assertEquals("4", text(activity, R.id.tvOctave));
        assertEquals("0c", text(activity, R.id.tvCents));
        assertEquals("G#", text(activity, R.id.tvNoteFlat));
        assertEquals("A#", text(activity, R.id.tvNoteSharp));
        assertEquals(R.drawable.needle_green, shadowOf(needle.getDrawable()).getCreatedFromResId());

        // 450 Hz is 1200·log2(450/440) ≈ +38.9 cents, shown as "+3…" with the red needle; 436.2 Hz
        // is about -15 cents, shown as "-1…" with the orange one.
        micHz = 450;
        waitFor(() -> text(activity, R.id.tvCents).startsWith("+3"));
        assertEquals(R.drawable.needle_red, shadowOf(needle.getDrawable()).getCreatedFromResId());
        // Half a second of looper time lets the needle animation finish, so its rotation equals
        // the target computed from the current pitch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getNeedleRotation(activity.getCents(activity.hzGlobal)), needle.getRotation(), 0.01);

        micHz = 436.2;
        waitFor(() -> text(activity, R.id.tvCents).startsWith("-1"));
        assertEquals(R.drawable.needle_orange, shadowOf(needle.getDrawable()).getCreatedFromResId());

        // After several silent buffers the readout still holds about 436.2, so silence leaves the
        // last pitch on screen instead of clearing it.
        micHz = 0;
        int reads = micReads;
        waitFor(() -> micReads > reads + 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(436.2, hz(activity), 0.5);
    }

    static double hz(MainActivity activity) {
        return Double.parseDouble(text(activity, R.id.tvPitchHZ).replace(" Hz", ""));
    }

    /** The frequency of 16-bit little-endian PCM from its rising zero crossings. */
    static double frequencyOf(byte[] pcm) {
        // Each sample is rebuilt from little-endian bytes: the low byte is masked with 0xff to
        // stop sign extension, and the shifted high byte carries the sign. Crossings at samples
        // 10, 110 and 210 give 2 periods over 200 samples, 441 Hz. With fewer than two crossings
        // the result is NaN or infinite, and every comparison with it fails, so waitFor keeps
        // polling.
        int first = -1, last = -1, count = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            short previous = (short) ((pcm[i - 1] << 8) | (pcm[i - 2] & 0xff));
            short current = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff));
            if (previous < 0 && current >= 0) {
                if (first < 0) first = i / 2;
                last = i / 2;
                count++;
            }
        }
        return (count - 1) * 44100.0 / (last - first);
    }

    @Test
    public void toggleButtonsChooseThePlayedTone() throws Exception {
        // Launched without permission, so only tone playback is exercised. Clicking sharp clears
        // flat, and C sharp in octave five is expected at 554.37 Hz; choosing D while the tone
        // plays must move it to D#5, 622.25 Hz, without pressing play again.
        MainActivity activity = launch(controller, false);
        ToggleButton flat = activity.findViewById(R.id.tglFlat);
        ToggleButton sharp = activity.findViewById(R.id.tglSharp);
        activity.findViewById(R.id.btnC).performClick();
        flat.performClick();
        sharp.performClick();
        activity.findViewById(R.id.btnOctaveFive).performClick();
        assertFalse(((ToggleButton) activity.findViewById(R.id.btnA)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.btnOctaveFour)).isChecked());
        assertFalse(flat.isChecked());

        View play = activity.findViewById(R.id.btnToneGen);
        play.performClick();
        assertEquals("Stop pitch", text(activity, R.id.btnToneGen));
        waitFor(() -> lastTone != null && Math.abs(frequencyOf(lastTone) - 554.37) < 1);

        activity.findViewById(R.id.btnD).performClick();
        waitFor(() -> Math.abs(frequencyOf(lastTone) - 622.25) < 1);

        play.performClick();
        assertEquals("Play pitch", text(activity, R.id.btnToneGen));
        assertFalse(activity.toneMaker.isPlaying());
    }

    @Test
    public void backKeyStopsToneAndRecordingAndFinishes() {
        MainActivity activity = launch(controller, true);
        activity.findViewById(R.id.btnToneGen).performClick();
        // The thread check runs right after onKeyDown returns, so it requires the recording thread
        // to have ended by then, not merely to have been told to stop.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Tuner stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isTuning);
        assertFalse(activity.toneMaker.isPlaying());
        assertTrue(activity.isFinishing());
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse(thread.getName().equals("AudioRecorder Thread") && thread.isAlive());
    }

    @Test
    public void onStopStopsRecordingAndReleasesTheBanner() {
        MainActivity activity = launch(controller, true);
        // The banner view starts GONE, so VISIBLE shows that the activity handled the loaded
        // callback; destroying the banner detaches it, which the null parent checks after onStop.
        FrameLayout container = activity.findViewById(R.id.bannerContainer);
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof IronSourceBannerLayout);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        assertEquals(View.VISIBLE, banner.getVisibility());

        controller.pause().stop();
        assertEquals("Tuner stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isTuning);
        assertTrue(activity.isFinishing());
        assertNull(banner.getParent());
    }

    @Test
    public void ratingDialogOnTheSeventhStartMailsLowRatingFeedback() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each of six full launches counts as one start, kept across activity instances, and none
        // may show the rating dialog; the seventh launch must show it.
        for (int start = 1; start < 7; start++) {
            Robolectric.buildActivity(MainActivity.class).setup().close();
            assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
        MainActivity activity = launch(controller, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rating_title),
                ((TextView) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_title)).getText().toString());
        ImageView icon = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_icon);
        assertEquals(R.drawable.icon_square, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(1);
        EditText feedback = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        View submit = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit);
        submit.performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        feedback.setText("Needle jumps & lags");
        submit.performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@tuner-app.example?cc=&subject=Chromatic%20Tuner%20Review&body=Needle%20jumps%20%26%20lags",
                mail.getData().toString());
    }

    @Test
    public void noteMaths() {
        MainActivity activity = launch(controller, false);
        assertEquals("C#", activity.getNoteAbove(261.63));
        assertEquals("C#", activity.getNoteAbove(258.0));
        assertEquals("C", activity.getNoteAbove(493.88));
        assertEquals("A#", activity.getNoteAbove(440));
        assertEquals("B", activity.getNoteBelow(261.63));
        assertEquals("B", activity.getNoteBelow(258.0));
        assertEquals("A#", activity.getNoteBelow(493.88));
        assertEquals("G#", activity.getNoteBelow(440));
        assertEquals("C#", activity.getNoteAbove("C"));
        assertEquals("C", activity.getNoteAbove("B"));
        assertEquals("B", activity.getNoteBelow("C"));
        assertEquals("G#", activity.getNoteBelow("A"));
        assertEquals("", activity.getNoteAbove("0"));

        assertEquals("A4 0.0c", activity.getNoteCents(440));
        assertEquals("C5 -14.0c", activity.getNoteCents(519));
        assertEquals(39, activity.getCents(450));
        assertEquals(-40, activity.getCents(430));
        assertEquals(0, activity.getCents(0));
        assertEquals(35.5, activity.getNeedleRotation(25), 1e-9);
        assertEquals(71, activity.getNeedleRotation(80), 1e-9);
        assertEquals(-71, activity.getNeedleRotation(-50), 1e-9);
    }
}
