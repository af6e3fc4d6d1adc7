/*
 * Shows a non-cancelable dialog after an export, with the message, the exported file path and
 * buttons to dismiss, open or share the file. newInstance saves the export type, message and path
 * as arguments. onCreateView checks once whether the file exists and passes the resulting file
 * Uri, or null, to the open and share bindings. The export type sets both the MIME type given to
 * the intents and the analytics label sent on clicks. Open and Share are hidden unless the file
 * exists and some installed activity can handle the intent.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.io.File;

// DialogFragment with an 'OK', 'Open' and 'Share' buttons
public class ExportCompleteDialog extends BaseDialog {

    /**
     * Picks the MIME type for Open and Share, CSV for the log export and PNG for both chart
     * exports, and also picks the analytics label.
     */
    public enum ExportType {
        LOG_EXPORT_COMPLETE,
        STRENGTH_CHART_EXPORT_COMPLETE,
        SPEED_CHART_EXPORT_COMPLETE
    }

    private static final String KEY_TYPE = "key_type";
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_FILE_PATH = "key_file_path";

    public static ExportCompleteDialog newInstance(ExportType type, String message, String filePath) {

        ExportCompleteDialog fragment = new ExportCompleteDialog();

        Bundle arguments = new Bundle();
        // Stored as a Serializable so that getType can cast it back from the arguments.
        arguments.putSerializable(KEY_TYPE, type);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putString(KEY_FILE_PATH, filePath);
        fragment.setArguments(arguments);

        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_export_complete, container, false);

        // A null result, from a missing path or a file that is not on disk, hides both Open and
        // Share.
        File file = getExistingFile();
        Uri fileUri = (file == null) ? null : Uri.fromFile(file);

        bindMessage(view);
        bindDetails(view);
        bindOkButton(view);
        bindOpenButton(view, fileUri);
        bindShareButton(view, fileUri);

        return view;
    }


    /**
     * Returns the File only when the path argument is non-null and the file exists at the moment
     * of the check; otherwise it returns null.
     */
    private File getExistingFile() {
        String filePath = getArguments().getString(KEY_FILE_PATH);

        File file = null;
        if (filePath != null) {
            file = new File(filePath);
            if (!file.exists()) {
                file = null;
            }
        }

        return file;
    }

    private void bindMessage(View view) {

        String message = getArguments().getString(KEY_MESSAGE);

        TextView messageView = (TextView)view.findViewById(R.id.dialog_message);
        messageView.setText(message);
    }

    private void bindDetails(View view) {

        // Shows the raw path argument, even when getExistingFile found no file there.
        String path = getArguments().getString(KEY_FILE_PATH);

        TextView detailsView = (TextView)view.findViewById(R.id.dialog_details);
        detailsView.setTypeface(TypefaceCache.getTypeface());

        detailsView.setText(path);
    }

    private void bindOkButton(View view) {

        View okButton = view.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDelayed(v);
                Analytics.sendEvent("Clicks", getAnalyticsName(), "OK");
            }
        });
    }

    private void bindOpenButton(View view, Uri fileUri) {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a Uri the intent carries no data, and the check below then hides the button.
        if (fileUri != null) {

            intent.setDataAndType(fileUri, getMimeType());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Both conditions must hold: for example, an existing CSV file with no app registered for
        // text/csv still leaves Open hidden.
        if (fileUri != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            View openButton = view.findViewById(R.id.dialog_open);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDelayed(v);
                    // The intent is wrapped in a chooser titled with the dialog_open string, so
                    // the user picks the viewer each time.
                    getContext().startActivity(Intent.createChooser(intent, getString(R.string.dialog_open)));
                    Analytics.sendEvent("Clicks", getAnalyticsName(), "Open");
                }
            });

        } else {
            View openButton = view.findViewById(R.id.dialog_open);
            openButton.setVisibility(View.GONE);
        }
    }

    private void bindShareButton(View view, Uri fileUri) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        if (fileUri != null) {
            intent.setType(getMimeType());
            // ACTION_SEND carries the file as an attachment in EXTRA_STREAM, with the type set,
            // rather than as the intent's data Uri.
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (fileUri != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            View shareButton = view.findViewById(R.id.dialog_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike OK and Open, this handler does not call dismissDelayed, so the dialog
                    // stays on screen after the chooser opens.
                    getContext().startActivity(Intent.createChooser(intent, getString(R.string.dialog_share)));
                    Analytics.sendEvent("Clicks", getAnalyticsName(), "Share");
                }
            });

        } else {
            View shareButton = view.findViewById(R.id.dialog_share);
            shareButton.setVisibility(View.GONE);
        }
    }


    private ExportType getType() {

        // Returns the enum saved by newInstance; if the key is absent, the result is null.
        return (ExportType)getArguments().get(KEY_TYPE);
    }

    /**
     * Maps each export type to a MIME type; for example, STRENGTH_CHART_EXPORT_COMPLETE gives
     * "image/png".
     */
    private String getMimeType() {

        String mimeType = null;
        switch (getType()) {

            case LOG_EXPORT_COMPLETE: {
                mimeType = "text/csv";
            } break;

            case STRENGTH_CHART_EXPORT_COMPLETE: {
                mimeType = "image/png";
            } break;

            case SPEED_CHART_EXPORT_COMPLETE: {
                mimeType = "image/png";
            } break;
        }

        return mimeType;
    }

    /**
     * Package-visible label used as the analytics action for every click in this dialog, with one
     * label per export type.
     */
    String getAnalyticsName() {

        String name = null;
        switch (getType()) {

            case LOG_EXPORT_COMPLETE: {
                name = "LogExportedDialog";
            } break;

            case STRENGTH_CHART_EXPORT_COMPLETE: {
                name = "StrengthChartExportedDialog";
            } break;

            case SPEED_CHART_EXPORT_COMPLETE: {
                name = "SpeedChartExportedDialog";
            } break;
        }

        return name;
    }
}
