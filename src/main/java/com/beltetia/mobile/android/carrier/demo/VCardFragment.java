/*
 * Edits an employee card that is stored on the carrier as a protobuf file named by
 * CardUtils.cardFileName(index). Enroll asks the session to enroll; onEnroll then builds a card
 * from the form and photo, keeps a private local copy and writes the card to the carrier. Verify
 * clears the form and asks the session to verify; onVerify stores the reported index and requests
 * that file, and onFileRead strips the header and fills the form. Save writes the edited form back
 * only while selectedIndex holds a verified index. Each request goes to the primary session if it
 * is connected, otherwise to the secondary one.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beltetia.mobile.android.carrier.CarrierClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Objects;

public class VCardFragment extends Fragment implements VerifyCallbacks {

    private String logTag = "vFrag";

    // UI elements
    private EditText editTextFirstName;
    private EditText editTextSurname;
    private EditText editTextPhone;
    private EditText editTextAddress;
    private EditText editTextEmail;
    private ImageButton imageButtonSaveInfo;
    private ImageButton imageButtonDeleteInfo;

    private Button buttonEnroll;
    private Button buttonVerify;
    private Bitmap bitMapPhoto;

    View view;
    InputMethodManager imm;

    private ImageView imageViewPhoto;
    private CarrierClient primarySession;
    private CarrierClient secondarySession;
    /**
     * -1 means no verified card; only a successful onVerify sets it, and clearFields resets it.
     */
    private int selectedIndex = -1;

    /**
     * Writes to app-private storage and replaces a file of the same name; any failure, including a
     * name that contains a path separator, is only printed.
     */
    private void saveFile(String name, byte[] byteData) {
        try (FileOutputStream fos = getContext().openFileOutput(name, Context.MODE_PRIVATE)) {
            fos.write(byteData);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also resets selectedIndex, so Save does nothing until the next successful verify.
     */
    private void clearFields() {
        editTextFirstName.setText("");
        editTextSurname.setText("");
        editTextPhone.setText("");
        editTextEmail.setText("");
        editTextAddress.setText("");
        imageViewPhoto.setImageDrawable(getResources().getDrawable(R.drawable.verify_user_image));
        bitMapPhoto = null;
        selectedIndex = -1;
    }


    /**
     * A buffer that fails to parse is only printed and leaves the form as it was; so does a
     * message whose isInitialized is false. Field updates are posted to the UI thread.
     */
    private void updateVCardDisplay(final byte[] cardProto) {
        Log.d(logTag, "updateVCardDisplay: ");
        try {
            final CardProtos.EmployeeCard plainEmployee = CardProtos.EmployeeCard.parseFrom(cardProto);
            if (plainEmployee.isInitialized()) {
                getActivity().runOnUiThread(() -> {
                    editTextFirstName.setText(plainEmployee.getFirstName());
                    editTextSurname.setText(plainEmployee.getSurname());
                    editTextPhone.setText(plainEmployee.getMobilePhone());
                    editTextEmail.setText(plainEmployee.getEmailAddress());
                    editTextAddress.setText(plainEmployee.getCompanyAddress());
                    // Decode the stored photo when one is present
                    ByteString photoBlob = plainEmployee.getPhoto();
                    // The photo changes only when photoBlob is non-null and isEmpty() is false;
                    // otherwise the previous bitmap stays shown.
                    if (photoBlob != null && !photoBlob.isEmpty()) {
                        byte[] photoBytes = photoBlob.toByteArray();
                        bitMapPhoto = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                        imageViewPhoto.setImageBitmap(bitMapPhoto);
                    }
                });
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the verify and save/delete buttons and the text fields on or off together;
     * buttonEnroll and the photo view are not touched. The changes are posted with runOnUiThread,
     * so this can be called from any thread.
     */
    private void setFieldsEnabled(boolean enabled) {
        getActivity().runOnUiThread(() -> {
            buttonVerify.setEnabled(enabled);
            imageButtonSaveInfo.setEnabled(enabled);
            imageButtonDeleteInfo.setEnabled(enabled);

            editTextFirstName.setEnabled(enabled);
            editTextSurname.setEnabled(enabled);
            editTextEmail.setEnabled(enabled);
            editTextPhone.setEnabled(enabled);
            editTextEmail.setEnabled(enabled);
            editTextAddress.setEnabled(enabled);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        primarySession = MainActivity.primaryCarrier;
        secondarySession = MainActivity.secondaryCarrier;

        ((MainActivity)getActivity()).enrollFragment = this;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.vcard_fragment, container, false);
        editTextFirstName = view.findViewById(R.id.editTextFirstNameVerify);
        editTextSurname = view.findViewById(R.id.editTextSurnameVerify);
        editTextPhone = view.findViewById(R.id.editTextPhoneNumberVerify);
        editTextEmail = view.findViewById(R.id.editTextEmailVerify);
        editTextAddress = view.findViewById(R.id.editTextMailingAddressVerify);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        buttonVerify = view.findViewById(R.id.button_verify);
        // Asks the connected session to verify, then empties the form and unlocks it for a new
        // card.
        buttonVerify.setOnClickListener(view -> {
            if (primarySession.isConnected())
                primarySession.verify();
            else if (secondarySession.isConnected())
                secondarySession.verify();
            // The form is cleared right after the request is sent, before any result, so the
            // fields shown afterwards come only from onFileRead.
            clearFields();
            setFieldsEnabled(true);
        });

        imageButtonSaveInfo = view.findViewById(R.id.imageButtonSaveInfo);
        imageButtonSaveInfo.setOnClickListener(view -> {

            // Save needs a verified index; without one the click is ignored and the fields stay
            // enabled.
            if (selectedIndex < 0)
                return;

            // The card is rebuilt from the current field text and the last photo, whether it was
            // captured here or decoded from the stored card.
            byte[] cardProto = CardUtils.buildCard(
                    editTextFirstName.getText().toString(), editTextSurname.getText().toString(),
                    editTextPhone.getText().toString(), editTextAddress.getText().toString(),
                    editTextEmail.getText().toString(), bitMapPhoto);

            Date tstamp = new Date();
            if (primarySession.isConnected())
                primarySession.writeFile(CardUtils.cardFileName(selectedIndex), tstamp, cardProto);
            else if (secondarySession.isConnected())
                secondarySession.writeFile(CardUtils.cardFileName(selectedIndex), tstamp, cardProto);
            // The fields stay locked after the write request until the Verify button or a later
            // verify, read, enroll or de-enroll result enables them again.
            setFieldsEnabled(false);
        });





        imageButtonDeleteInfo = view.findViewById(R.id.imageButtonDeleteInfo);
        imageButtonDeleteInfo.setOnClickListener(view -> {
            // Delete only locks the form; it sends no request and leaves selectedIndex unchanged.
            setFieldsEnabled(false);
        });

        imageViewPhoto = view.findViewById(R.id.imageView_photoVerify);
        imageViewPhoto.setOnClickListener(view -> {
            // Request code 1 ties the capture to onActivityResult; if no camera app resolves the
            // intent, nothing happens.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, 1);
            }
        });

        buttonEnroll = view.findViewById(R.id.button_enroll);
        buttonEnroll.setOnClickListener(view -> {
            if (primarySession.isConnected())
                primarySession.enroll();
            else if (secondarySession.isConnected())
                secondarySession.enroll();
        });

        ImageButton imageButtonEnrollInfo = view.findViewById(R.id.imageButtonEnrollInfo);
        imageButtonEnrollInfo.setOnClickListener(view -> {
            if (primarySession.isConnected())
                primarySession.getEnrolledCount();
            else if (secondarySession.isConnected())
                secondarySession.getEnrolledCount();
        });


        ImageButton imageButtonDeleteAllEnrollment = view.findViewById(R.id.imageButtonDeleteAllEnrollment);
        imageButtonDeleteAllEnrollment.setOnClickListener(view -> {
            if (primarySession.isConnected())
                primarySession.deenrollAll();
            else if (secondarySession.isConnected())
                secondarySession.deenrollAll();
        });


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ACTION_IMAGE_CAPTURE without an output Uri returns a small bitmap in the "data" extra;
        // it becomes the photo used by the next enroll or save.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            assert(extras != null);
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            imageViewPhoto.setImageBitmap(imageBitmap);
            bitMapPhoto = imageBitmap;
        }
    }

    @Override
    public void onVerify(boolean success, int index) {
        Log.d(logTag, "onVerify: " + success  + index);
        if (success) {
            // Stored before the read request so that a later Save writes back to the same card
            // file.
            selectedIndex = index;
            String fileName = CardUtils.cardFileName(selectedIndex);
            Log.d(logTag, "onVerify: " + fileName);
            // Wait briefly before issuing the next request
            try {
                // Blocks the calling thread for 500 ms before the read request is sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Snackbar verifySuccess = Snackbar.make(Objects.requireNonNull(getView()), "VERIFY SUCCESS", Snackbar.LENGTH_LONG);
            View snackbarView = verifySuccess.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGreenA700));
            verifySuccess.show();
            // The card content arrives later through onFileRead.
            if (primarySession.isConnected())
                primarySession.readFile(fileName);
            else if (secondarySession.isConnected())
                secondarySession.readFile(fileName);
        } else {
            Snackbar verifyFailed = Snackbar.make(Objects.requireNonNull(getView()), "VERIFY FAILED", Snackbar.LENGTH_LONG);
            View snackbarView = verifyFailed.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRedA700));
            verifyFailed.show();
            setFieldsEnabled(true);
        }
        setFieldsEnabled(true);
    }

    @Override
    public void onFileRead(final byte[] readFile) {
        Log.d(logTag, "onFileread: ");
        // A reply of 2 bytes or fewer counts as a failed read and leaves the form unchanged.
        if (readFile.length > 2) {
            // include header
            byte[] onlyData = CardUtils.copyRange(readFile, 0, readFile.length);
            // Logs the whole reply as hex, header included.
            Log.d("ATAT", CardUtils.toHexString(onlyData));

            // strip the 8-byte header
            onlyData = CardUtils.copyRange(readFile, 8, readFile.length-8);
            updateVCardDisplay(onlyData);
            setFieldsEnabled(true);
        } else {
            Log.d(logTag, "Verify Download failed");
        }
    }

    @Override
    public void onEnroll(boolean success, int index) {
        Log.d("Enroll", "onEnroll: " + success );
        if (success) {
            // Uses the form contents at the time the result arrives, not at the moment Enroll was
            // pressed.
            byte[] cardProto = CardUtils.buildCard(
                    editTextFirstName.getText().toString(), editTextSurname.getText().toString(),
                    editTextPhone.getText().toString(), editTextAddress.getText().toString(),
                    editTextEmail.getText().toString(), bitMapPhoto);
            Date tstamp = new Date();
            String fileName = CardUtils.cardFileName(index);
            Log.d("Enroll", "onEnroll: " + fileName);
            // Wait briefly before issuing the next request
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The local copy is written before the carrier write and uses the same file name.
            saveFile(CardUtils.cardFileName(index), cardProto);
            Snackbar enrollSuccess = Snackbar.make(Objects.requireNonNull(getView()), "ENROLL SUCCESS", Snackbar.LENGTH_LONG);
            View snackbarView = enrollSuccess.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGreenA700));
            enrollSuccess.show();
            if (primarySession.isConnected())
                primarySession.writeFile(fileName, tstamp, cardProto);
            else if (secondarySession.isConnected())
                secondarySession.writeFile(fileName, tstamp, cardProto);
        } else {
            Snackbar enrollFailed = Snackbar.make(Objects.requireNonNull(getView()), "ENROLL FAILED", Snackbar.LENGTH_LONG);
            View snackbarView = enrollFailed.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRedA700));
            enrollFailed.show();
        }
        // Runs after both outcomes, so the form is unlocked after any enroll result.
        setFieldsEnabled(true);

    }

    @Override
    public void onDeenroll(boolean success) {
        Log.d(logTag, "onVerify: " + success);
        // De-enroll changes no form content and leaves selectedIndex unchanged.
        if (success) {
            Snackbar enrollSuccess = Snackbar.make(Objects.requireNonNull(getView()), "DEENROLL SUCCESS", Snackbar.LENGTH_LONG);
            View snackbarView = enrollSuccess.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGreenA700));
            enrollSuccess.show();
        } else {
            Snackbar enrollFailed = Snackbar.make(Objects.requireNonNull(getView()), "DEENROLL FAILED", Snackbar.LENGTH_LONG);
            View snackbarView = enrollFailed.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRedA700));
            enrollFailed.show();
            setFieldsEnabled(true);
        }
        setFieldsEnabled(true);


    }


    @Override
    public void onResume() {
        super.onResume();
        // Puts the photo back into a view that may have been recreated; without a photo, the
        // layout's default image stays.
        if(bitMapPhoto != null) {
            imageViewPhoto.setImageBitmap(bitMapPhoto);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
