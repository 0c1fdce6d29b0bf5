/*
 * Shows a dialog with an HTML description and a button that opens an SMS composer prefilled with
 * the license number, addressed to a fixed number. On KitKat and later the intent comes from
 * createSmsIntent, and older versions use the legacy mms-sms view intent. If no activity can
 * handle the intent, a centered long toast reports it. onStart makes the links in the message
 * clickable.
 */
package se.cydaza.fordonskoll.details;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import se.cydaza.fordonskoll.R;

public class SmsDialogFragment extends DialogFragment {

    /**
     * Relies on the arguments bundle set by newInstance. A fragment created any other way has no
     * arguments here.
     */
    private String getLicenseNumber() {
        return getArguments().getString("licenseNumber");
    }

    /**
     * Creates intent differently depending on if we have SMS primary app configured or not.
     *
     * @param number    to send it to
     * @param bodyTitle the text body
     * @return intent
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Intent createSmsIntent(String number, String bodyTitle) {
        // Returns null when no default SMS app is configured. In that case the intent is left
        // without a package so the system chooses the handler; otherwise both branches build the
        // same intent.
        String defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());

        final Intent sendIntent;
        if (defaultApplication != null) {
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            sendIntent.putExtra("sms_body", bodyTitle);
            sendIntent.setPackage(defaultApplication);
        } else {
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            sendIntent.putExtra("sms_body", bodyTitle);
        }

        return sendIntent;
    }

    /**
     * The license number is stored in the arguments because the framework restores arguments when
     * it recreates the fragment.
     */
    public static SmsDialogFragment newInstance(String licenseNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("licenseNumber", licenseNumber);

        SmsDialogFragment fragment = new SmsDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.owner);
        // Converts the description markup into styled text. Any links in it become clickable only
        // after onStart sets a movement method.
        builder.setMessage(Html.fromHtml(getString(R.string.owner_service_description)));

        builder.setPositiveButton(R.string.send_sms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String licenseNumber = getLicenseNumber();

                    final Intent sendIntent;
                    // The Telephony.Sms API used by createSmsIntent only exists from KitKat, hence
                    // the version check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        sendIntent = createSmsIntent("72503", licenseNumber);
                    } else {
                        // Before KitKat, the composer is reached through the mms-sms content type,
                        // with the address and body passed as extras.
                        sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        sendIntent.putExtra("address", "72503");
                        sendIntent.putExtra("sms_body", licenseNumber);
                    }

                    // Throws ActivityNotFoundException when nothing handles the intent, for
                    // example on a device without SMS, which the catch below turns into a toast.
                    SmsDialogFragment.this.startActivity(sendIntent);

                } catch (ActivityNotFoundException e) {
                    final Toast toast = Toast.makeText(getActivity(), R.string.no_sms_functionaliity, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // AlertDialog dismisses itself on a button press, so cancel needs no action.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do here
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view only exists once the dialog is shown, which happens in super.onStart.
        // This lookup must therefore come after that call.
        TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
        // enable click to links.
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
