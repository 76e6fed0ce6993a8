/*
 * Turns the phone into a chromatic tuner and a reference-tone player. startRecording opens a 44100
 * Hz mono 16-bit AudioRecord and runs collectData on a worker thread. That thread estimates pitch
 * with findFreqCorr, stores it in hzGlobal and centsGlobal, and posts updateViews to the UI
 * thread, where the note, octave, cents, neighbour-note and needle helpers turn the frequency into
 * labels and an angle. Recording starts in onCreate when the microphone permission is held,
 * otherwise after a grant in onRequestPermissionsResult, and stops on the back key and in onStop.
 * The note, accidental and octave toggles build noteToneMaker and octaveToneMaker, which
 * getFrequency converts for ToneMaker.
 */
package com.example.megaj.tunermain;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.SubscriptSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.codemybrainsout.ratingdialog.RatingDialog;

import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Other_Tuner";
    /**
     * Last detected frequency and its cents offset. The worker thread writes them only when
     * findFreqCorr finds a pitch, so after silence updateViews keeps showing the previous reading.
     */
    double hzGlobal=0 , centsGlobal=0;
    final int RECORD_PERMISSION_REQUEST = 0;
    /**
     * Middle C (C4) in hertz. getLogNote maps it to 4.0, and getFrequency treats it as note index
     * 0 of octave 4, so every displayed note and generated tone is measured from it.
     */
    double baseFrequency = 261.6255653;
    /**
     * Needle animation length in milliseconds.
     */
    private final int ROTATION_DURATION = 400;
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private ToggleButton[] tglOctaves, tglNotes;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Marked volatile so the collectData loop on the worker thread sees the false that
     * stopRecording writes on the UI thread.
     */
    private volatile boolean isRecording = false;
    boolean isTuning = false;

    /**
     * Samples per microphone read, about 0.37 s at 44100 Hz; findFreqCorr and findFreq return -1
     * for shorter arrays.
     */
    int BufferElements2Rec = 16384;
    /**
     * Multiplied by BufferElements2Rec, this gives the 32768-byte AudioRecord buffer.
     */
    int BytesPerElement = 2;                // 2 bytes in 16bit format

    ToneMaker toneMaker = new ToneMaker();
    /**
     * Tone generator note: a letter from a note button, optionally followed by "(flat)" or
     * "(sharp)"; getFrequency reads the first character and the suffix.
     */
    private String noteToneMaker = "A";
    private int octaveToneMaker = 4;
    private MyAds ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Built and shown on every onCreate; a submitted feedback form is turned into a mailto
        // intent.
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .icon(AppCompatResources.getDrawable(this,R.drawable.icon_square))
                .session(7)
                .threshold(2)
                .title(getResources().getString(R.string.rating_title))
                .titleTextColor(R.color.black)
                .positiveButtonText("Not Now")
                .negativeButtonText("Never")
                .positiveButtonTextColor(R.color.black)
                .negativeButtonTextColor(R.color.grey_500)
                .formTitle("Submit Feedback")
                .formHint("What can we do better?")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .ratingBarColor(R.color.colorYellow)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        // Subject and feedback are URI-encoded so spaces, ampersands or line
                        // breaks in the text cannot break the mailto query.
                        String mailto = "mailto:feedback@tuner-app.example?cc=&subject=" + Uri.encode("Chromatic Tuner Review") + "&body=" + Uri.encode(feedback);

                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse(mailto));
                        // If no app on the device handles the mailto intent,
                        // ActivityNotFoundException is thrown and a toast says the feedback was
                        // not sent.
                        try
                        {
                            startActivity(emailIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // cannot send email for some reason
                            Toast.makeText(getApplicationContext(), "No mail app found: the feedback was not sent.", Toast.LENGTH_LONG).show();
                        }
                    }
                }).build();

        ratingDialog.show();

//Start IronSource SDK Initialization
        FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
        // MyAds puts a banner into bannerContainer; onStop calls ads.destroy, so this must run
        // before the activity can stop.
        ads = new MyAds(this,bannerContainer);

        // The toggle arrays let the click handlers uncheck every button of a group before checking
        // the clicked one, so each group acts like a radio group.
        tglOctaves = new ToggleButton[]{
            findViewById(R.id.btnOctaveThree),
            findViewById(R.id.btnOctaveFour),
            findViewById(R.id.btnOctaveFive),
            findViewById(R.id.btnOctaveSix)};

        tglNotes = new ToggleButton[]{
            findViewById(R.id.btnA),
            findViewById(R.id.btnB),
            findViewById(R.id.btnC),
            findViewById(R.id.btnD),
            findViewById(R.id.btnE),
            findViewById(R.id.btnF),
            findViewById(R.id.btnG)};

        // Without the permission, recording starts later from onRequestPermissionsResult once the
        // user grants it.
        if(checkRecordPermissionGranted())
            startRecording();
         else
            requestRecordPermission();
    }


    /**
     * The fractional part of getLogNote is the distance above that octave's C, in cents from 0 to
     * 1200. Each 100-cent band centred on semitone i has 100*i subtracted, and values from 1150 up
     * are measured against the next C, so the result is the offset from the nearest semitone, from
     * -50 to +50. Example: 445 Hz gives logNote about 4.7663, so 919.6 cents; that falls in band
     * i=9 (850 to 950), giving 19.6, which rounds to 20. Zero hz returns 0.
     */
    public int getCents(double hz){
        if (hz == 0) return 0;

        double cents;
        double logNote = getLogNote(hz);
        double flrNote = Math.floor(logNote);
        cents = (logNote - flrNote) * 1200;

        // Values under 50 skip both branches because they already are the positive offset from C.
        if (cents >= 50 && cents < 1150){
            int startCents = 50;
            int endCents = 150;

            for (int i=1; i<=11; i++){
                if (cents >= startCents && cents < endCents){
                    cents -= (100 * i);
                    break;
                }
                startCents += 100;
                endCents += 100;
            }
        }else if (cents >= 1150){
            cents -= 1200;
        }
        return (int) Math.round(cents);
    }

    /**
     * Uses the same 100-cent bands as getCents but returns only the name: band i gives notes[i],
     * and under 50 or from 1150 up the nearest note is C, of this octave or the next. Example: 440
     * Hz is exactly 900 cents, band 9, so "A". The empty string at the end is reached only when
     * cents fails every comparison, as NaN does.
     */
    private String getNote(double hz){
        if (hz == 0) return "0";

        double logNote;
        int index = 0;
        double cents;
        double flrNote;
        String noteLabel = "C";
        String[] notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B"};
        logNote = getLogNote(hz);
        flrNote = Math.floor(logNote);
        cents = (logNote - flrNote) * 1200;

        if (cents < 50)
            return noteLabel;

        if (cents >= 50 && cents < 1150){
            int startCents = 50;
            int endCents = 150;

            for (int i=1; i<=11; i++){
                if (cents >= startCents && cents < endCents){
                    // index trails the loop counter by one, so notes[index+1] is notes[i].
                    noteLabel = notes[index+1];
                    return noteLabel;
                }
                index += 1;
                startCents += 100;
                endCents += 100;
            }
        }else if (cents >= 1150)
            return noteLabel;

        noteLabel = "";
        return noteLabel;
    }

    /**
     * Takes the integer part of getLogNote and raises it by one when the pitch is within 50 cents
     * under the next C, so it matches the C that getNote reports. Example: 259 Hz gives logNote
     * about 3.9854, which is 1182.5 cents, so the result is octave 4, with note C at -17 cents.
     */
    private int getOctave(double hz){
        if (hz == 0) return 0;
        double flrNote;
        double logNote = getLogNote(hz);
        flrNote = Math.floor(logNote);
        double cents = (logNote - flrNote) * 1200;

        return (int) (cents >= 1150 ? flrNote + 1 : flrNote);
    }

    /**
     * Repeats the band logic of getNote, getCents and getOctave to build one string such as "A4
     * 0.0c" for 440 Hz. The cents are a rounded double, so they print with ".0". The SubscriptSpan
     * on the octave digit does not survive toString, so the returned text is plain.
     */
    public String getNoteCents(double hz){
        if (hz == 0) return "0";

        double cents;
        double startCents;
        double endCents;
        int index = 0;
        double logNote = getLogNote(hz);
        double flrNote = Math.floor(logNote);
        String noteLabel = "C";
        int octave = (int) flrNote;
        cents = (logNote - flrNote) * 1200;
        String[] notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B"};

        if (cents >= 50 && cents < 1150){
            startCents = 50;
            endCents = 150;

            for (int i=1; i<=11; i++){
                if (cents >= startCents && cents < endCents){
                    noteLabel = notes[index + 1];            //get the note
                    cents -= (100 * i);                   //get cents
                    break;
                }
                index += 1;
                startCents += 100;
                endCents += 100;
            }
        }else if (cents >= 1150){
            noteLabel = notes[index];
            cents -= 1200;
            octave += 1;
        }
        double roundCents = Math.round(cents);
        SpannableStringBuilder str = new SpannableStringBuilder(Integer.toString(octave));
        str.setSpan(new SubscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.insert(0, noteLabel);
        str.append(" ").append(String.valueOf(roundCents)).append("c");
        return str.toString();
    }

    /**
     * After the band search, index is one below the matched note's position, so index+2 is the
     * semitone above it. Example: 440 Hz matches A in band 9, leaving index 8, and notes[10] gives
     * "A#". A C, whether under 50 cents or from 1150 up, is handled by the reset below.
     */
    public String getNoteAbove(double hz){
        if (hz == 0) return "0";

        double cents;
        double startCents;
        double endCents;
        int index = 0;
        double logNote;
        double flrNote;
        String noteLabel = "C";
        String[] notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B"};

        logNote = getLogNote(hz);
        flrNote = Math.floor(logNote);
        cents = (logNote - flrNote) * 1200;

        if (cents >= 50 && cents < 1150){
            startCents = 50;
            endCents = 150;

            for (int i=1; i<=11; i++){
                if (cents >= startCents && cents < endCents){
                    noteLabel = notes[index+1];
                    break;
                }
                index += 1;
                startCents += 100;
                endCents += 100;
            }
        }else if (cents >= 1150){
            noteLabel = notes[index];
        }

        // A matched C is notes[0], so index -1 makes index+2 its note above, C#.
        if (noteLabel.equals("C")) index = -1;
        // A matched B leaves index 10, where index+2 would run past the 12 names, so it wraps to
        // C.
        if (index == 10){
            noteLabel = notes[0];     //return C
        }else{
            noteLabel = notes[index+2];
        }
        return noteLabel;
    }

    /**
     * Returns notes[index], one semitone under the matched note, which itself would be
     * notes[index+1]. Below a matched C it wraps to B.
     */
    public String getNoteBelow(double hz){
        if (hz == 0) return "0";

        double cents;
        double startCents;
        double endCents;
        int index = 0;
        double logNote;
        double flrNote;
        String noteLabel = "C";
        String[] notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B"};

        logNote = getLogNote(hz);
        flrNote = Math.floor(logNote);
        cents = (logNote - flrNote) * 1200;

        // Under 50 cents the nearest note is C, whose lower neighbour is B.
        if (cents < 50)
            return "B";

        if (cents >= 50 && cents < 1150){
            startCents = 50;
            endCents = 150;

            for (int i=1; i<=11; i++){
                if (cents >= startCents && cents < endCents){
                    // notes[index] is one semitone under the band's note. Example: 440 Hz, band 9,
                    // gives "G#".
                    noteLabel = notes[index];
                    break;
                }
                index += 1;
                startCents += 100;
                endCents += 100;
            }
        }else if (cents >= 1150){
            // From 1150 cents up the nearest note is the next octave's C, so the note below is
            // again B.
            noteLabel = "B";
        }
        return noteLabel;
    }

    /**
     * Looks the label up by name; the extra trailing "C" makes B, at position 11, map to
     * notes[12], which is "C". Example: "E" gives "F". "0", which getNote returns for zero hz,
     * gives an empty label.
     */
    public String getNoteAbove(String noteLabel){
        String[] notes;

        if (noteLabel.equals("0"))
            return "";
        notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B", "C"};

        int index;
        for (index=0; index<13; index++)
            if (noteLabel.equals(notes[index]))
                break;

        index += 1;
        if (index == 13){
            noteLabel = notes[0];     //return C
        }else{
            noteLabel = notes[index];
        }
        return noteLabel;
    }

    /**
     * Looks the label up and returns the previous name, so "F" gives "E". "0" gives an empty
     * label, and a label not in the list leaves index at 12 and yields "B".
     */
    public String getNoteBelow(String noteLabel){
        String[] notes;

        if (noteLabel.equals("0"))
            return "";
        notes = new String[]{"C", "C#", "D", "D#","E", "F", "F#", "G", "G#", "A", "A#", "B"};

        int index;
        for (index=0; index<12; index++)
            if (noteLabel.equals(notes[index]))
                break;

        //Below C wraps around to B
        if (index == 0){
            noteLabel = "B";
        }else{
            noteLabel = notes[index - 1];
        }
        return noteLabel;
    }

    //baseFrequency (middle C) gives logNote = 4
    private double getLogNote(double hz){
        double n = Math.log(2.0);
        // log2 of hz over baseFrequency is the distance from middle C in octaves; 440 Hz gives
        // 0.75, so 4.75 after the offset. hz must be positive for a finite result.
        double logNote = (Math.log(hz) - Math.log(baseFrequency)) / n;
        logNote += 4;
        return logNote;
    }

    /**
     * arrayRef puts the natural letters at their semitone positions (C 0, D 2, E 4, F 5, G 7, A 9,
     * B 11), and '#' fills the black keys so a letter never matches them. The index shifts by 12
     * per octave away from 4 and by one for a "(flat)" or "(sharp)" suffix, and middle C is then
     * multiplied by 2^(index/12). Example: "A", 4 gives 440 Hz; "B(flat)", 3 gives 11 - 12 - 1 =
     * -2, about 233.08 Hz. An unknown first letter returns -1.
     */
    private double getFrequency(String note, int octave){
        char[] arrayRef = {'C', '#', 'D', '#', 'E', 'F', '#', 'G', '#', 'A', '#', 'B'};

        int index = - 1;
        for (int i=0; i <12; i++){
            if (note.charAt(0) == arrayRef[i]) {
                index = i;
                break;
            }
        }

        if (index == -1) return -1;
        int octaveChange = (octave - 4);

        index = index + (octaveChange * 12);
        if (note.contains("(flat)")) index -= 1;          //Flat is one less than note
        if (note.contains("(sharp)")) index += 1;         //Sharp is one more than note
        double pitch = Math.pow(1.059463094359, index);     //1.059463094359 = 12th root of 2 = value to multiply to get next half note
        double frequency = baseFrequency * pitch;
        return frequency;
    }

    /**
     * The button's text is parsed as the octave number, so octave buttons must be labelled with
     * digits only. A playing tone is refreshed so the new pitch is heard at once.
     */
    public void onOctaveClick(View view){
        ToggleButton toggle;

        for (ToggleButton tglOctave : tglOctaves)
            tglOctave.setChecked(false);

        toggle = (ToggleButton) view;
        toggle.setChecked(true);

        String stOctave = toggle.getText().toString();

        octaveToneMaker = Integer.parseInt(stOctave);
        toneMaker.setSoundFrequency(getFrequency(noteToneMaker, octaveToneMaker));
        if (toneMaker.isPlaying()) toneMaker.refresh();
    }

    /**
     * Flat and sharp uncheck each other, and toggling either rebuilds noteToneMaker from its first
     * letter, so a suffix is never doubled. A note button replaces the letter and re-applies
     * whichever accidental is still checked. In every case the tone frequency is recomputed
     * afterwards.
     */
    public void onNoteClick(View view){
        ToggleButton toggle;

        switch(view.getId()){
            case R.id.tglFlat:
                toggle = findViewById(R.id.tglSharp);
                toggle.setChecked(false);
                toggle = findViewById(R.id.tglFlat);

                if (toggle.isChecked())
                    noteToneMaker = noteToneMaker.charAt(0) + "(flat)";
                else
                    noteToneMaker = String.valueOf(noteToneMaker.charAt(0));

                break;

            case R.id.tglSharp:
                toggle = findViewById(R.id.tglFlat);
                toggle.setChecked(false);
                toggle = findViewById(R.id.tglSharp);

                if (toggle.isChecked())
                    noteToneMaker = noteToneMaker.charAt(0) + "(sharp)";
                else
                    noteToneMaker = String.valueOf(noteToneMaker.charAt(0));

                break;

            default:
                for (ToggleButton tglNote : tglNotes)
                    tglNote.setChecked(false);

                toggle = (ToggleButton) view;
                toggle.setChecked(true);

                // The button text becomes the note, so getFrequency relies on note buttons being
                // labelled with the note letter first.
                noteToneMaker = toggle.getText().toString();
                toggle = findViewById(R.id.tglFlat);

                if (toggle.isChecked()) noteToneMaker += "(flat)";

                toggle = findViewById(R.id.tglSharp);

                if (toggle.isChecked()) noteToneMaker += "(sharp)";

                break;
        }
        toneMaker.setSoundFrequency(getFrequency(noteToneMaker, octaveToneMaker));
        if (toneMaker.isPlaying()) toneMaker.refresh();
    }

    /**
     * The tone button toggles ToneMaker and its own label; the frequency is set again before start
     * so the tone matches the current note and octave selection.
     */
    public void buttonClick(View view){
        switch (view.getId()){
            case R.id.btnToneGen:
                if (toneMaker.isPlaying()){
                    toneMaker.stop();
                    ((Button) view).setText(getResources().getString(R.string.play_pitch));
                }else{
                    toneMaker.setSoundFrequency(getFrequency(noteToneMaker, octaveToneMaker));
                    toneMaker.start();
                    ((Button) view).setText(getResources().getString(R.string.stop_pitch));
                }
                break;
        }
    }

    public boolean checkRecordPermissionGranted(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * When Android says a rationale is due, a dialog explains the need and asks again only on
     * "Okay"; "Cancel" just closes it. startRecording runs only from onCreate and after a grant,
     * so in that case tuning stays off until the activity is created again.
     */
    private void requestRecordPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)){
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Permission Needed")
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage("Microphone access is required to use Tuner")
                .create();
            alertDialog.show();
        }else{
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
        }
    }

    /**
     * A grant for RECORD_PERMISSION_REQUEST starts recording; an empty result array counts as a
     * refusal and only shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case RECORD_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRecording();
                else{
                    Toast.makeText(getApplicationContext(),
                            "You must to grant permissions to use the Tuner. Go to settings on your device.",
                            Toast.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    //Returns the needle rotation in degrees for the given cents
        public double getNeedleRotation(double pCents){
        double degRot = 0;
        double rotAdjust = 71;
        double maxCents = 50;

        if (pCents >= maxCents) return rotAdjust;

        if (pCents <= -maxCents) return -rotAdjust;

        degRot = pCents * rotAdjust;
        degRot /= maxCents;

        return degRot;
    }

    /**
     * Runs on the UI thread after every microphone read. It colours the needle by the size of
     * centsGlobal (25 or more red, 10 or more orange, else green), shows hertz to one decimal, the
     * note, the octave and the signed cents, fills in the neighbouring notes, and animates the
     * needle to its new angle.
     */
    Runnable updateViews = new Runnable() {
        @Override
        public void run() {

            //update the views on the main UI thread
            ImageView imgNeedle = findViewById(R.id.imgNeedle);

            if (Math.abs(centsGlobal) >= 25)
                imgNeedle.setImageDrawable(getDrawable(R.drawable.needle_red));
            else if (Math.abs(centsGlobal) >= 10)
                imgNeedle.setImageDrawable(getDrawable(R.drawable.needle_orange));
            else
                imgNeedle.setImageDrawable(getDrawable(R.drawable.needle_green));

            // hzGlobal is read once so every label below describes the same reading, even if the
            // worker thread stores a new one meanwhile.
            double hzLocal = hzGlobal;

            //Round off Hz to nearest tenth for display
            double hzRounded = Math.round(hzLocal * 10) / 10.0;

            String centsString;
            String hzString = Double.toString(hzRounded) + " Hz";
            TextView txtPitchHZ = findViewById(R.id.tvPitchHZ);
            txtPitchHZ.setText(hzString);

            String noteLabel = getNote(hzLocal);
            TextView txtNote = findViewById(R.id.tvNote);
            txtNote.setText(noteLabel);

            String octaveLabel = String.valueOf(getOctave(hzLocal));

            //cents text
            centsString = String.valueOf(getCents(hzLocal)) + "c";

            // Only positive offsets get a "+"; negative numbers already carry "-", and zero shows
            // "0c".
            if (getCents(hzLocal) > 0) centsString = "+" + centsString;

            TextView txtOctave = findViewById(R.id.tvOctave);
            txtOctave.setText(octaveLabel);

            TextView txtCents = findViewById(R.id.tvCents);
            txtCents.setText(centsString);

            // Both neighbours come from the displayed label. Before any detection hzGlobal is 0,
            // so the note shows "0" and both neighbours show empty text.
            noteLabel = getNoteBelow(noteLabel);

            TextView txtNoteBelow = findViewById(R.id.tvNoteFlat);
            txtNoteBelow.setText(noteLabel);

            noteLabel = getNoteAbove(txtNote.getText().toString());

            TextView txtNoteAbove = findViewById(R.id.tvNoteSharp);
            txtNoteAbove.setText(noteLabel);

            //rotate the ImageView (needle) image
            ObjectAnimator needleAnim = ObjectAnimator.ofFloat(imgNeedle, "rotation",
                    (float) getNeedleRotation(getCents(hzLocal)));

            needleAnim.setDuration(ROTATION_DURATION);
            AnimatorSet needleAnimSet = new AnimatorSet();
            needleAnimSet.playTogether(needleAnim);
            needleAnimSet.start();
            needleAnim.start();
        }
    };

    //Starts reading the microphone and analysing the data on a background thread
    private void startRecording()
    {
        if (!checkRecordPermissionGranted()){
            requestRecordPermission();
            return;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.start_msg), Toast.LENGTH_LONG).show();
        isTuning = true;

        int bufferSize = BufferElements2Rec * BytesPerElement;
        recorder = new AudioRecord( MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE,
                                    RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
        recorder.startRecording();
        isRecording = true;
        recordingThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            collectData();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    /**
     * Loops until stopRecording clears isRecording. Each pass blocks on a read of up to 16384
     * samples, estimates the pitch, stores it only when one was found, and posts updateViews, so
     * the display refreshes about 2.7 times a second.
     */
    private void collectData()
    {
        short shortBuffer[] = new short[BufferElements2Rec];
        while(isRecording)
        {
            //populate buffer with the data from the mike
            recorder.read(shortBuffer,0, BufferElements2Rec);

            double frequency = findFreqCorr(shortBuffer);
            if(frequency!=-1)
            {
                hzGlobal = frequency;
                centsGlobal = getCents(frequency);
            }
            runOnUiThread(updateViews);
        }
    }

    //This method uses an autocorrelation algorithm
    private double findFreqCorr(short[] sData)
    {
        final int startPos = 1000, lengthSample = 1200;
        double peakVal = -1;

        if (sData.length < BufferElements2Rec)
            return -1;
        double avgAmp = 0;

        for (int i=startPos; i<startPos+lengthSample; i++)
            avgAmp += sData[i] * sData[i];

        if (avgAmp < 4800)
            return - 1;

        int pos = 0;
        boolean pastPeak = false;
        int minFreqPos = 30;
        int maxFreqPos = 1102;
        for (int i = minFreqPos; i<maxFreqPos; i++){
            // Above lag 400 this step plus the loop's own moves the search two lags at a time,
            // halving the work where periods are long.
            if (i > 400) i++;
            double currVal = 0;
            for (int j=startPos; j<startPos+lengthSample; j++){
                currVal += sData[j] * sData[j+i];       //Built-in auto correlation
            }
            if (pastPeak == true){
                if (currVal > peakVal){
                    peakVal = currVal;
                    pos = i;
                }else{
                    break;
                }
            }else{
                if (currVal > 0.8 * avgAmp){
                    pastPeak = true;
                    peakVal = currVal;
                    pos = i;
                }
            }
            // While the correlation is still negative no peak is near, so two more lags are
            // skipped.
            if (pastPeak == false && currVal < 0) i += 2;
        }

        if (pastPeak == false) return -1;

        //Scale the lag to a multiple of the period for a finer estimate
        int periods = 1;

        if (pos < 350){
            pos *= 20;
            periods = 20;
        }else if (pos < 700){
            pos *= 10;
            periods = 10;
        }else if (pos < 1400){
            pos *= 5;
            periods = 5;
        }else if (pos < 3500){
            pos *= 2;
            periods = 2;
        }
        // The search widens with the period count, since a coarse lag that is off by one sample
        // lands that many samples away once scaled.
        int impulseCount = 2 + periods;

        double bestPeakSum = 0;
        int bestPeriod = pos;

        //Search the neighbourhood of the scaled lag for the best peak
        for (int i=pos - impulseCount; i<pos+impulseCount; i++){
            double peakSum = 0;
            for (int j=startPos; j<startPos+lengthSample; j++){
                // Each product is divided by 512 before summing; only the relative size of peakSum
                // matters for picking bestPeriod.
                peakSum += sData[j] * sData[j+i]/512;
            }
            if (peakSum > bestPeakSum) {
                bestPeakSum = peakSum;
                bestPeriod = i;
            }
        }
        // The frequency is the sample rate times the number of periods the chosen lag spans,
        // divided by that lag.
        return ((double) RECORDER_SAMPLERATE * periods)/bestPeriod;
    }

    /**
     * Estimates pitch by zero crossings instead of correlation. Sums of six consecutive samples
     * give hysteresis: the state turns negative below -5000 and counts an upward crossing above
     * +5000, so noise near zero is ignored. The pitch is the number of intervals between the first
     * and last crossing, divided by the time they span. Example: crossings at 100, 200 and 300
     * give 2 * 44100 / 200 = 441 Hz. Fewer than two crossings return -1.
     */
    private double findFreq(short[] sData, int sampleFreq)
    {
        int lastCrossing = -1, firstCrossing = -1, numCrossings = 0, i;
        double pitch;

        if (sData.length < BufferElements2Rec)
        {
            Log.d(TAG, "findFreq: BufferSize too small");
            return -1;
        }

        //Check for Zero Axis Crossing - ZeroCrossing Data in (array) crossingPositions
        List<Integer> crossingPositions = new LinkedList<>();
        int secPerSlice = 5;

        boolean isPositive = (sData[0] + sData[1] + sData[2] + sData[3]  + sData[4] + sData[5]< -secPerSlice * 1000) ? false: true;      //Start Data is positive

        // Stopping 50 short keeps sData[i+5] inside the buffer.
        for (i=0; i < BufferElements2Rec - 50; i++)
        {
            int avgUp = sData[i] + sData[i+1] + sData[i+2] + sData[i+3] + sData[i+4]+ sData[i+5];
            if (isPositive)
            {
                if (avgUp < -secPerSlice * 1000) isPositive = false;
            }
            else if (avgUp > secPerSlice * 1000)
            {
                isPositive = true;
                numCrossings += 1;
                crossingPositions.add(i);
                if (firstCrossing == -1)
                    firstCrossing = i;
                else
                    lastCrossing = i;
            }
        }

        if (numCrossings < 2){
            Log.d(TAG, "findFreq Zero Crossings: "+ numCrossings);
            return -1;
        }
        int deltaMinMax = lastCrossing - firstCrossing;
        pitch = (numCrossings - 1) * (double) RECORDER_SAMPLERATE / deltaMinMax;

        return pitch;
    }

    /**
     * Clearing isRecording ends the collectData loop, and the recorder is released only once that
     * thread has ended. Because of the null check, a second call
     * (back key, then onStop) skips the recorder and only shows the toast.
     */
    private void stopRecording()
    {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.stop_msg), Toast.LENGTH_LONG).show();

        isTuning = false;

        if (null != recorder)
        {
            isRecording = false;
            recorder.stop();
            try
            {
                recordingThread.join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status that the thrown InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key finishes the activity and stops the tone and the recording before super
        // handles the key.
        if(keyCode==KeyEvent.KEYCODE_BACK){    // capture back button
             finish();
             toneMaker.stop();
             stopRecording();
         }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Because the activity finishes whenever it stops, leaving it ends tuning. A later launch
        // runs onCreate again, which restarts recording and shows the rating dialog again.
        finish();
        toneMaker.stop();
        stopRecording();
        ads.destroy();
        super.onStop();
    }
}
