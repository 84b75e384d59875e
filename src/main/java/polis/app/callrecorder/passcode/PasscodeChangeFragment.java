/*
 * Three-step keypad flow for changing the passcode: the stored passcode must be typed first, then
 * a new four-digit code, then the same code again. oldVerified and reentering record which step is
 * active, and firstEntry holds the first new code, so checkPasscode decides what each completed
 * four-digit entry means. Saving, or pressing the exit key, replaces this screen with
 * PasscodeSettingsFragment in content_main_general.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.unlimited.R;

/**
 * Checks the current passcode, then asks for the new one twice.
 */
public class PasscodeChangeFragment extends PasscodeFragment {


    private String firstEntry = "";
    /**
     * Set once the old passcode matched, and never reset in this fragment, so every later entry is
     * treated as a new code.
     */
    private boolean oldVerified = false;
    /**
     * True while waiting for the confirmation entry; a mismatch resets it to false but keeps
     * oldVerified.
     */
    private boolean reentering = false;

    public PasscodeChangeFragment() {
    }

    public void setupKeypad() {
        prompt.setText(R.string.enter_old_passcode);
        // Indices follow the list order in PasscodeFragment: 0 to 9 are the digit keys, 10 is exit
        // and 11 is delete.
        for (int i = 0; i < 12; i++) {
            final int index = i;
            keypadButtons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKeyPressed(index);
                }
            });
        }
    }

    private void onKeyPressed(int index) {
        // Get how many digits are populated
        int pos = 0;
        // Digits are filled and cleared from the left, so the count of non-empty boxes is also the
        // index of the next free box.
        for (int i = 0; i < 4; i++) {
            if (passcodeViews.get(i).getText().length() > 0) {
                pos++;
            }
        }

        switch (index) {
            case 10: //Exit Button
                // Exit stores the current passcode again unchanged, so it only returns to the
                // settings screen.
                confirmCurrentPasscode();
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
                }
                passcodeViews.get(pos).setBackgroundResource(R.drawable.text_rounded_filled);
                pos++;
                break;
        }

        if (pos >= 4) { //All of the digits filled
            String passcode = "";
            for (int i = 0; i < 4; i++) {
                passcode += passcodeViews.get(i).getText();
            }
            checkPasscode(passcode);
        }

    }

    private void checkPasscode(String passcode) {
        // Example: with "3702" stored, entering 3,7,0,2 sets oldVerified. Entering 1,1,4,8 then
        // becomes firstEntry, and a second 1,1,4,8 saves "1148". Any other second entry drops back
        // to asking for the new code.
        if (!oldVerified && !passcode.contentEquals(settings.getPasscode())) {
            clearDigits();
            Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
        } else if (!oldVerified && passcode.contentEquals(settings.getPasscode())) {
            oldVerified = true;
            prompt.setText(R.string.enter_new_passcode);
            clearDigits();
        } else if (!reentering) {
            reentering = true;
            firstEntry = passcode;
            prompt.setText(R.string.reenter_new_passcode);
            clearDigits();
        } else {
            if (firstEntry.contentEquals(passcode)) {
                savePasscode(passcode);
            } else {
                reentering = false;
                prompt.setText(R.string.enter_new_passcode);
                clearDigits();
                Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clearDigits() {
        for (int i = 0; i < 4; i++) {
            passcodeViews.get(i).setText("");
            passcodeViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void confirmCurrentPasscode() {
        String passcode = settings.getPasscode();
        savePasscode(passcode);
    }


    private void savePasscode(String passcode) {
        settings.setPasscode(passcode);
        FragmentManager fragmentManager = getFragmentManager();
        PasscodeSettingsFragment fragment = new PasscodeSettingsFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.content_main_general, fragment)
                .commit();
    }

    @Override
    void setupButtons() {
        setupKeypad();
    }
}
