/*
 * Presents buttons that send commands to one of two CarrierClient readers taken from MainActivity,
 * and shows the replies that arrive through the ConnectionListener callbacks. Each command goes to
 * the primary reader when it is connected, otherwise to the secondary, and is dropped when neither
 * is. Enroll, verify and delete first reset the three action buttons to grey. Their result
 * callbacks then tint the matching button green or red and post text through
 * MainActivity.showMessage.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.beltetia.mobile.android.carrier.CarrierClient;
import com.beltetia.mobile.android.carrier.ConnectionListener;
import com.beltetia.mobile.android.carrier.ConnectionState;

import java.util.Objects;

public class SimpleCommandFragment extends Fragment implements ConnectionListener {

    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Read from MainActivity's static fields when the view is created; every click handler
     * dereferences them, so MainActivity must have set them before then.
     */
    private CarrierClient primaryScanner, secondaryScanner;
    private String logTag = "SimpleCommandFragment";
    private ImageButton enrollButton, verifyButton, deenrollButton;

    /**
     * ARGB colors with full alpha, applied as button tints by onEnroll and onDeenroll.
     */
    private final int colorSuccess = 0xFF32C800;
    private final int colorFailure = 0xFFD50000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View.OnClickListener ledButtons;

        View result = inflater.inflate(R.layout.simple_command, container, false);

        primaryScanner = MainActivity.primaryCarrier;
        secondaryScanner = MainActivity.secondaryCarrier;

        enrollButton = result.findViewById(R.id.btnEnroll);
        // Starts enrollment on the chosen reader; the outcome comes back later through onEnroll.
        enrollButton.setOnClickListener(v -> {
            enroll();
            Log.d(logTag, "onClick: ");
        });

        verifyButton = result.findViewById(R.id.btnVerify);
        verifyButton.setOnClickListener(v -> {
            // Restores the verify icon before a new attempt, undoing the denied icon that a failed
            // onVerify may have set.
            verifyButton = result.findViewById(R.id.btnVerify);
            verifyButton.setImageResource(R.drawable.verify_user);
            verify();
        });

        deenrollButton = result.findViewById(R.id.btnDeenroll);
        deenrollButton.setOnClickListener(v -> deleteAllEnrollments());

        // One listener shared by the three LED buttons and told apart by view id; an id outside
        // the three cases does nothing.
        ledButtons = v -> {
            CarrierClient reader;

            // Reader choice used by every button here: the primary wins when both readers are
            // connected, and the click is ignored when neither is.
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            switch (v.getId()) {
                case R.id.led_r:
                    reader.lightRedLed();
                    break;
                case R.id.led_g:
                    reader.lightGreenLed();
                    break;
                case R.id.led_b:
                    reader.lightBlueLed();
                    break;
            }
        };
        result.findViewById(R.id.led_g).setOnClickListener(ledButtons);
        result.findViewById(R.id.btn_vStatus).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            reader.getVStatus();
        });
        result.findViewById(R.id.led_b).setOnClickListener(ledButtons);
        result.findViewById(R.id.led_r).setOnClickListener(ledButtons);
        result.findViewById(R.id.btn_chase).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            reader.ledChase();
        });
        result.findViewById(R.id.btn_enroll_count).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            reader.getEnrolledCount();
        });
        result.findViewById(R.id.btn_random).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            reader.getRandomNumber();
        });
        result.findViewById(R.id.customer_number).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;

            reader.getCustomerNumber();
        });
        result.findViewById(R.id.card_number).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;

            reader.getCardSerial();
        });
        result.findViewById(R.id.btn_fingerprint).setOnClickListener(v -> {
            CarrierClient reader;
            if (primaryScanner.isConnected()) {
                reader = primaryScanner;
            } else if (secondaryScanner.isConnected()) {
                reader = secondaryScanner;
            } else return;
            reader.getFingerprint();
        });
        return result;
    }

    /**
     * The host activity is cast to MainActivity in this and the other callbacks, so the fragment
     * only works hosted there.
     */
    @Override
    public void onEnrolledCount(int enrolled) {
        ((MainActivity) getActivity()).showMessage("Total Enrolled: " + enrolled);
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        ((MainActivity) getActivity()).applyConnectionState(state);
    }

    /**
     * The template number is shown only on success. runOnUiThread applies the tint, running it at
     * once when already on the UI thread and posting it otherwise.
     */
    @Override
    public void onEnroll(boolean state, int tempNo) {
        ((MainActivity) getActivity()).showMessage(state ?
                "Enrolled Successful, id=" + tempNo : "Enroll Failed");

        getActivity().runOnUiThread(() -> {
            enrollButton.setImageTintList(
                    ColorStateList.valueOf(state ? colorSuccess : colorFailure));
        });
    }

    /**
     * Only a success flag is reported; the delete button gets the same green or red tint as the
     * enroll button does.
     */
    @Override
    public void onDeenroll(boolean state) {
        ((MainActivity) getActivity()).showMessage(state ?
                "De-enrolled Successful" : "De-enroll Failed");

        getActivity().runOnUiThread(() ->
                deenrollButton.setImageTintList(
                        ColorStateList.valueOf(state ? colorSuccess : colorFailure)));
    }

    /**
     * On failure the verify icon switches to the denied image, and in both cases a long Snackbar
     * on this fragment's view shows the verdict on a green or red background. requireNonNull
     * throws if the fragment has no view at that moment.
     */
    @Override
    public void onVerify(boolean state, int tempNo) {
        ((MainActivity) getActivity()).showMessage(state ?
                "Verified Successful, id=" + tempNo : "Verify Failed");
        View v;
        if (!state) {
            verifyButton.setImageResource(R.drawable.ic_denied);

        }
        Snackbar snackbar;
        if (state) {

            snackbar = Snackbar.make(Objects.requireNonNull(getView())
                    , "VERIFY SUCCESS", Snackbar.LENGTH_LONG);
            v = snackbar.getView();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGreenA700));
        } else {
            snackbar = Snackbar.make(Objects.requireNonNull(getView())
                    , "VERIFY FAILED", Snackbar.LENGTH_LONG);
            v = snackbar.getView();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRedA700));

        }
        snackbar.show();
    }

    /**
     * A null payload is ignored; otherwise the bytes are logged and shown as hex text.
     */
    @Override
    public void onDataReceived(byte[] data) {
        if (data != null) {
            String value = MainActivity.bytesToHex(data);
            Log.i(logTag, "OnDeviceData: " + value);
            ((MainActivity) getActivity()).showMessage(value);
        }
    }

    @Override
    public void onFileWrite(boolean success) {
        ((MainActivity) getActivity()).showMessage(success ? "File write successful" : "File write error");
    }

    /**
     * Shows the payload as hex; a null payload produces no message.
     */
    @Override
    public void onRandomNumber(byte[] payload) {
        if (payload != null) {
            ((MainActivity) getActivity()).showMessage("Random Number: " + MainActivity.bytesToHex(payload));
        }
    }

    @Override
    public void onFileDelete(boolean success) {
        ((MainActivity) getActivity()).showMessage(success ? "File delete successful" : "File delete error");
    }

    @Override
    public void onFingerprint(byte[] data) {
        // Not used
    }

    @Override
    public void onProgress(int percent) {
        // Not Used
    }

    @Override
    public void onFileRead(byte[] data) {
        // Not Used
    }

    @Override
    public void onDirectoryList(String[] fileNames) {
        // Not used
    }


    /**
     * Resets the tints first so an old result does not linger, then sends enroll to the connected
     * reader; the prompt is shown even when neither reader is connected.
     */
    public void enroll() {
        resetButtons();
        if (primaryScanner.isConnected()) {
            primaryScanner.enroll();
        } else if (secondaryScanner.isConnected()) {
            secondaryScanner.enroll();
        }
        Log.d(logTag, "btnEnroll2: ");
        ((MainActivity) getActivity())
                .showMessage("Wait for Blue LED- Then place finger on scanner");
        showMessage("Wait for Blue LED- Then place finger on scanner");
    }

    /**
     * Same flow as enroll; the activity text and the helper text differ, so two messages reach the
     * activity one after the other.
     */
    public void verify() {
        resetButtons();
        if (primaryScanner.isConnected()) {
            primaryScanner.verify();
        } else if (secondaryScanner.isConnected()) {
            secondaryScanner.verify();
        }
        ((MainActivity) getActivity()).showMessage("Verifying --- Wait for Blue LED");
        showMessage("Wait for Blue LED- Then place finger on scanner");
    }

    /**
     * Same reset-then-send pattern with deenrollAll; only one status message is shown.
     */
    public void deleteAllEnrollments() {
        resetButtons();
        if (primaryScanner.isConnected()) {
            primaryScanner.deenrollAll();
        } else if (secondaryScanner.isConnected()) {
            secondaryScanner.deenrollAll();
        }
        ((MainActivity) getActivity()).showMessage("Deleting all Enrollments...");
    }

    /**
     * Returns all three action buttons to their base icons in dark grey; the work is posted to the
     * UI thread so that this method can be called from any thread.
     */
    public void resetButtons() {
        getActivity().runOnUiThread(() -> {
            verifyButton.setImageResource(R.drawable.verify_user);
            verifyButton.setImageTintList(
                    ColorStateList.valueOf(Color.DKGRAY));

            enrollButton.setImageResource(R.drawable.enroll);
            enrollButton.setImageTintList(
                    ColorStateList.valueOf(Color.DKGRAY));

            deenrollButton.setImageResource(R.drawable.deenroll);
            deenrollButton.setImageTintList(
                    ColorStateList.valueOf(Color.DKGRAY));

        });
    }

    /**
     * getActivity is null while the fragment is detached, so this must only be called while the
     * fragment is attached.
     */
    public void showMessage(String message) {
        ((MainActivity) getActivity()).showMessage(message);
    }
}
