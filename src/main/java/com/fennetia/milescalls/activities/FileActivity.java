/*
 * Base activity that lets subclasses export a GPX track to a document the user creates, pick a
 * document to open, and take a photo for a trip, with the storage permission and activity results
 * each flow needs. requestFile and takeTrackPhoto store their inputs in fields, then either ask
 * for storage permission or start a system activity. onRequestPermissionsResult resumes the same
 * flow from those fields, and onActivityResult finishes it. Request code 422 marks the document
 * picker, 1 the camera, and 1341 and 3 the permission prompts for the picker and the photo.
 */
package com.fennetia.milescalls.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Track;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.Utils;

import java.io.File;

import photo.PhotoFiles;

public abstract class FileActivity extends FragmentActivity {

    static private final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Pending state for the document flow, set by requestFile and read when the picker launches
     * and when its result arrives; a new request overwrites the previous one.
     */
    private String documentTitle;
    private Track pendingFile;
    private UriCallback uriCallback;
    private boolean creatingDocument;
    /**
     * Trip awaiting a photo, kept across the permission prompt and cleared when the camera result
     * arrives.
     */
    private Trip pendingTrack = null;

    /**
     * Writes the pending track as GPX to the chosen document; a missing track or URI only shows
     * the error toast.
     */
    private void saveExportedFile(final Uri uri) {
        if (pendingFile != null && uri != null) {
            Utils.saveGpxToUri(pendingFile, uri, this);
        } else {
            Toast.makeText(this, R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One intent serves both modes, filtered to openable GPX documents; only a created document
     * gets the suggested title.
     */
    private void launchFilePicker() {
        Intent intent = new Intent(
                creatingDocument ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/gpx+xml");
        if (creatingDocument) {
            intent.putExtra(Intent.EXTRA_TITLE, documentTitle);
        }

        startActivityForResult(intent, 422);
    }

    /**
     * The trip is stored first so the permission grant handler can call this method again with it.
     */
    void takeTrackPhoto(final Trip trip) {
        this.pendingTrack = trip;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Utils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(storagePermissions, 3);
        } else {
            try {
                final long now = System.currentTimeMillis();
                // The same timestamp is stored on the trip and names the photo file, so the result
                // handler finds the file again through trip.getLastUpdate().
                this.pendingTrack.setLastUpdate(now);
                File file = PhotoFiles.photoFile(now);

                Uri photoURI = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider",
                        file);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            } catch (Exception e) {
                Toast.makeText(this, R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks where to create a document named by Utils.gpxFileName and saves the track there once a
     * location is picked.
     */
    void shareFile(final Track file) {
        requestFile(file, new UriCallback() {
            @Override
            public void onUriPicked(final Uri uri) {
                saveExportedFile(uri);
            }
        }, true, Utils.gpxFileName());
    }

    void requestFile(final Track file, final UriCallback callback, boolean creatingDocument,
                     String documentTitle) {
        this.pendingFile = file;
        this.uriCallback = callback;
        this.creatingDocument = creatingDocument;
        this.documentTitle = documentTitle;

        // Write permission is requested only when creating a document on API 23 or later; opening
        // a document goes straight to the picker.
        if (creatingDocument
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(storagePermissions, 1341);
        } else {
            try {
                launchFilePicker();
            } catch (Exception ignore) {
                Toast.makeText(this, R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 422) {
            // A cancelled picker returns a code other than RESULT_OK and is dropped without a
            // message.
            if (resultCode == RESULT_OK) {
                if (resultData == null) {
                    Toast.makeText(this, R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = resultData.getData();
                    uriCallback.onUriPicked(uri);
                }
            }
        } else if (requestCode == 1) {
            // The trip is cleared before the result code is checked, so a cancelled photo also
            // ends the flow.
            final Trip trip = this.pendingTrack;
            this.pendingTrack = null;

            if (resultCode == RESULT_OK) {
                // One-element array so the decode step can hand its bitmap to the follow-up; it
                // stays null if decoding throws, and the follow-up then shows the error toast.
                final Bitmap[] bitmap = new Bitmap[]{null};
                Utils.runWithProgress(this, new Utils.Action() {
                    @Override
                    public void invoke() {
                        try {
                            bitmap[0] = PhotoFiles.decodeScaled(trip.getLastUpdate(), 600, 600);
                        } catch (Exception ignore) {
                        }
                    }
                }, new Utils.Action() {
                    @Override
                    public void invoke() {
                        if (bitmap[0] != null) {
                            Utils.shareImage(bitmap[0], trip, FileActivity.this);
                        } else {
                            Toast.makeText(FileActivity.this, R.string.someErrorOccured, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1341) {
            // Returns without action when no export is pending.
            if (this.pendingFile == null) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            // The current permission state is checked here rather than grantResults.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                launchFilePicker();
                return;
            }
            Toast.makeText(this, R.string.sorryPermissionIsNeeded, Toast.LENGTH_LONG).show();
        } else if (requestCode == 3) {
            // Only the first result is read, matching the single permission in storagePermissions;
            // on grant the photo flow restarts with the saved trip.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeTrackPhoto(this.pendingTrack);
                return;
            }
            Toast.makeText(this, getString(R.string.someErrorOccured), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the document URI from the 422 result; it is whatever getData returned, so it may be
     * null.
     */
    interface UriCallback {
        void onUriPicked(Uri uri);
    }

}
