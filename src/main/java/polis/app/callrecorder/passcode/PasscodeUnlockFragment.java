/*
 * Lock-screen keypad shown by PasscodeActivity. After four digits it compares the entry with the
 * stored passcode; on a match it opens MainActivity and resets the failed-attempt count. On a
 * mismatch it clears the boxes, and if wiping is enabled it counts the failure in settings and
 * deletes the storage directory once ten failures are reached. The exit key closes the hosting
 * activity without unlocking.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.unlimited.R;

/**
 * Asks for the passcode before the main screen is opened.
 */
public class PasscodeUnlockFragment extends PasscodeFragment {

    public PasscodeUnlockFragment() {
    }

    @Override
    void setupButtons() {
        setupKeypad();
    }


    private void onKeypadClick(int index, View v) {
        onKeyPressed(index);
    }


    public void setupKeypad() {
        for(int i = 0; i < 12; i++) {
            final int index = i;
            keypadButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKeypadClick(index, v);
                }
            });
        }
    }

    private void onKeyPressed(int index) {

        // Get how many digits are populated
        int pos = 0;
        // Boxes are filled and cleared from the left, so this count is the index of the next free
        // box.
        for(int i = 0; i < 4; i++) {
            if(passcodeViews.get(i).getText().length() > 0) {
                pos++;
            }
        }

        switch (index) {
            case 10: //Exit Button
                // Exit finishes the hosting activity, so nothing behind the lock screen opens.
                getActivity().finish();
                break;
            case 11: //Delete Button
                if(pos != 0) {
                    passcodeViews.get(pos - 1).setText("");
                    passcodeViews.get(pos - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    pos--;
                }
                break;
            default:
                if(pos < 4) {
                    passcodeViews.get(pos).setText(String.valueOf(index));
                    passcodeViews.get(pos).setBackgroundResource(R.drawable.text_rounded_filled);
                    pos++;
                }
                break;
        }

        if(pos >= 4) { //All of the digits filled
            String passcode = "";
            for(int i = 0; i < 4; i++) {
                passcode += passcodeViews.get(i).getText();
            }
            checkPasscode(passcode);
        }

    }

    private void checkPasscode(String passcode) {
        // When this fragment is shown from PasscodeActivity, the stored passcode has four
        // characters.
        if(passcode.contentEquals(settings.getPasscode())) {
            openMainActivity();
            settings.setFailedAttempts(0);
        } else {
            clearDigits();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
            if(settings.isWipeOnFailedAttemptsEnabled()) {
                // The count lives in settings rather than in this fragment, and only a correct
                // entry resets it; with wiping disabled, failures are not counted. Example: nine
                // earlier failures plus this one gives 10, which reaches the limit and triggers
                // the wipe.
                settings.setFailedAttempts(settings.getFailedAttempts() + 1);
                if(settings.getFailedAttempts() >= 10) {
                    wipeRecordings();
                }
            }
        }


    }

    private void clearDigits() {
        for(int i = 0; i < 4; i++) {
            passcodeViews.get(i).setText("");
            passcodeViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void wipeRecordings() {
        File dir = new File(settings.getStoragePath());
        deleteRecursively(dir);
    }

    private void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty; the storage directory itself is deleted last.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }
}
