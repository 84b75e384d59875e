/*
 * Keypad flow for creating a passcode: a four-digit code is typed, then typed again, and only a
 * matching second entry is stored. reentering and firstEntry carry the first entry between the two
 * steps, and a mismatch restarts from the first step. Saving swaps PasscodeSettingsFragment back
 * into content_main_general. The exit key does the same after storing an empty passcode, which
 * leaves the lock off.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.unlimited.R;

/**
 * Asks for a new passcode twice and stores it.
 */
public class PasscodeSetupFragment extends PasscodeFragment {


    private String firstEntry = "";
    private boolean reentering = false;

    public PasscodeSetupFragment() {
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
        // Boxes fill and empty from the left, so this count is also the index of the next free
        // box.
        for(int i = 0; i < 4; i++) {
            if(passcodeViews.get(i).getText().length() > 0) {
                pos++;
            }
        }

        switch (index) {
            case 10: //Exit Button
                disablePasscode();
                break;
            case 11: //Delete Button
                // Delete removes the last filled digit and does nothing when all boxes are empty.
                if(pos != 0) {
                    passcodeViews.get(pos - 1).setText("");
                    passcodeViews.get(pos - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    pos--;
                }
                break;
            default:
                // Digits past the fourth are ignored; the fourth one brings pos to 4 and triggers
                // the check below.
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
            confirmNewPasscode(passcode);
        }

    }

    private void confirmNewPasscode(String passcode) {
        // Example: 5,0,2,9 becomes firstEntry and the prompt asks again. Entering 5,0,2,9 then
        // stores "5029", while 5,0,2,8 shows the mismatch toast and starts over.
        if(!reentering) {
            reentering = true;
            firstEntry = passcode;
            prompt.setText(R.string.reenter_passcode);
            clearDigits();
        } else {
            if (firstEntry.contentEquals(passcode)) {
                savePasscode(passcode);
            } else {
                reentering = false;
                prompt.setText(R.string.enter_passcode);
                clearDigits();
                Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clearDigits() {
        for(int i = 0; i < 4; i++) {
            passcodeViews.get(i).setText("");
            passcodeViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void disablePasscode() {
        // An empty passcode is what PasscodeActivity and PasscodeSettingsFragment treat as no
        // lock, since its length is not four.
        savePasscode("");
    }


    private void savePasscode(String passcode) {
        settings.setPasscode(passcode);
        FragmentManager fragmentManager = getFragmentManager();
        PasscodeSettingsFragment fragment = new PasscodeSettingsFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.content_main_general, fragment)
                .commit();
    }



}
