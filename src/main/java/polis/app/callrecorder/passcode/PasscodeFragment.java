/*
 * Shared base for the unlock, setup and change keypads. onCreateView inflates fragment_passcode,
 * initialises the AppSettings singleton, collects the four digit boxes and twelve keypad buttons
 * into lists, and then calls the subclass hook setupButtons. Subclasses read the lists by
 * position, so the add order here defines their key indices and the left-to-right order of the
 * digit boxes.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * Base fragment for the four-digit passcode keypad screens.
 */
public abstract class PasscodeFragment extends Fragment {

    public View rootView;

    public AppSettings settings;

    public TextView prompt;

    /**
     * Holds the four digit boxes from left to right; subclasses build the entered code by
     * concatenating their texts in this order.
     */
    public ArrayList<TextView> passcodeViews = new ArrayList<TextView>();
    /**
     * Positions 0 to 9 hold the button for that same digit, so a subclass can use the index as the
     * digit value; 10 is exit and 11 is delete.
     */
    public ArrayList<Button> keypadButtons = new ArrayList<Button>();


    public PasscodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Declares that this fragment takes part in the options menu of the hosting activity.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_passcode, container, false);
        settings = AppSettings.getInstance();
        settings.init(rootView.getContext());

        //Initialise Components
        prompt = (TextView) rootView.findViewById(R.id.text_enter_passcode);
        TextView p1 = (TextView) rootView.findViewById(R.id.text_passcode1);
        passcodeViews.add(p1);
        TextView p2 = (TextView) rootView.findViewById(R.id.text_passcode2);
        passcodeViews.add(p2);
        TextView p3 = (TextView) rootView.findViewById(R.id.text_passcode3);
        passcodeViews.add(p3);
        TextView p4 = (TextView) rootView.findViewById(R.id.text_passcode4);
        passcodeViews.add(p4);

        Button b0 = (Button) rootView.findViewById(R.id.button_passcode0);
        keypadButtons.add(b0);
        Button b1 = (Button) rootView.findViewById(R.id.button_passcode1);
        keypadButtons.add(b1);
        Button b2 = (Button) rootView.findViewById(R.id.button_passcode2);
        keypadButtons.add(b2);
        Button b3 = (Button) rootView.findViewById(R.id.button_passcode3);
        keypadButtons.add(b3);
        Button b4 = (Button) rootView.findViewById(R.id.button_passcode4);
        keypadButtons.add(b4);
        Button b5 = (Button) rootView.findViewById(R.id.button_passcode5);
        keypadButtons.add(b5);
        Button b6 = (Button) rootView.findViewById(R.id.button_passcode6);
        keypadButtons.add(b6);
        Button b7 = (Button) rootView.findViewById(R.id.button_passcode7);
        keypadButtons.add(b7);
        Button b8 = (Button) rootView.findViewById(R.id.button_passcode8);
        keypadButtons.add(b8);
        Button b9 = (Button) rootView.findViewById(R.id.button_passcode9);
        keypadButtons.add(b9);
        Button bexit = (Button) rootView.findViewById(R.id.button_passcode_exit);
        keypadButtons.add(bexit);
        Button bdel = (Button) rootView.findViewById(R.id.button_passcode_del);
        keypadButtons.add(bdel);

        // Called last, after every list entry and the settings singleton are in place, because
        // subclasses attach listeners by index and read settings when keys are pressed.
        setupButtons();

        return rootView;
    }

    abstract void setupButtons();
}
