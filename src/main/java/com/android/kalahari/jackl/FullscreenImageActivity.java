/*
 * Shows one image full screen, taken from the "URL" intent extra and loaded with Glide into a
 * zoomable PhotoView, with top and bottom bars that a tap on the image slides in or out. The
 * bottom bar's buttons open the "LINK" extra in a browser, share the image address as plain text,
 * or save the image. Saving needs write permission: isPermissionGranted asks for it under request
 * code 1 when it is missing, and onRequestPermissionsResult starts the save once it is granted.
 * The saveImage task downloads the address again over its own connection into the folder named by
 * the pref_save_folder preference, then reports the outcome with a toast.
 */
package com.android.kalahari.jackl;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FullscreenImageActivity extends AppCompatActivity {

    /**
     * Handed to saveImage, which holds it only through a weak reference.
     */
    private PhotoView fullscreenImageView;
    private ProgressBar progressBar;

    /**
     * Set from the "URL" extra in onCreate and read again by the share and save paths; stays null
     * if the activity has no intent.
     */
    private String imageAddress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        fullscreenImageView = findViewById(R.id.fullscreenImageView);
        // Top and bottom bars shown around the image
        final ConstraintLayout bottomView = findViewById(R.id.bottomView);
        final ConstraintLayout topView = findViewById(R.id.topView);
        // declares buttons in and around bottom button view
        final TextView linkText = findViewById(R.id.linkText);
        final ImageView saveButton = findViewById(R.id.saveButton);
        final ImageView shareButton = findViewById(R.id.shareButton);
        // Sets progress bar to be visible by default
        progressBar = findViewById(R.id.progressBar);
        // Only onResourceReady hides it after a load, or the swf check below hides it at once.
        progressBar.setVisibility(View.VISIBLE);

        // Puts the intent of the calling activity in a variable
        Intent callingIntent = getIntent();

        if(callingIntent != null) {
            // Get download URL of the photo
            imageAddress = Objects.requireNonNull(callingIntent.getExtras()).getString("URL");
            // Check if has swf extension
            String checkExtension = Objects.requireNonNull(imageAddress).substring(imageAddress.length() - 3);
            // Compares the last three characters only, so "x/anim.swf" gives "swf"; an address
            // shorter than three characters makes substring throw.
            if(checkExtension.equals("swf"))
                progressBar.setVisibility(View.GONE);

            if(imageAddress != null && fullscreenImageView != null) {
                // Returning false from both callbacks lets Glide go on to set the image on the
                // view, or run its usual failure handling; the listener only adds hiding the bar.
                GlideApp
                        .with(this)
                        .load(imageAddress)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Return false if loading failed
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Hide progress bar and return false if loading succeeded
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(fullscreenImageView);

                // Both bars follow bottomView's visibility, so they are shown and hidden as a
                // pair.
                fullscreenImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(bottomView.getVisibility() == View.GONE) {
                            // Each bar starts 100 px off its edge (bottom below, top above) and
                            // slides back while fading in over 100 ms. setListener(null) clears
                            // the hide listener left by an earlier hide animation; without it,
                            // that listener's onAnimationEnd would set the bar GONE again right
                            // after it is shown.
                            bottomView.setTranslationY(100);
                            bottomView.setVisibility(View.VISIBLE);
                            bottomView.animate()
                                    .alpha(1f)
                                    .translationY(0f)
                                    .setDuration(100)
                                    .setListener(null);
                            topView.setTranslationY(-100);
                            topView.setVisibility(View.VISIBLE);
                            topView.animate()
                                    .alpha(1f)
                                    .translationY(0f)
                                    .setDuration(100)
                                    .setListener(null);
                        }
                        else {
                            // The bars fade and slide out, and become GONE only when the animation
                            // ends, so the motion stays visible; GONE is what sends the next tap
                            // into the show branch.
                            bottomView.animate()
                                    .alpha(0.0F)
                                    .translationY(100f)
                                    .setDuration(100)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            bottomView.setVisibility(View.GONE);
                                        }
                                    });
                            topView.animate()
                                    .alpha(0.0F)
                                    .translationY(-100f)
                                    .setDuration(100)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            topView.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    }
                });
            }
            // May be null, in which case the link text gets no label and no click listener.
            final String imageLink = callingIntent.getExtras().getString("LINK");
            // Button listener on the button items
            final View.OnClickListener clickListener = new View.OnClickListener() {

                // One listener serves all three views and picks the action from the clicked view's
                // id.
                public void onClick(View v) {

                    switch (v.getId()) {
                        case R.id.linkText:
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLink));
                            startActivity(intent);
                            break;
                        case R.id.saveButton:
                            // When permission is missing, isPermissionGranted asks for it and
                            // returns false; the save then starts from onRequestPermissionsResult
                            // instead.
                            if(isPermissionGranted()) {
                                //call method to save image to storage
                                new saveImage(getApplicationContext(), imageAddress, fullscreenImageView, progressBar).execute();
                            }
                            break;
                        case R.id.shareButton:
                            shareUrl(imageAddress);
                            break;
                    }
                }
            };

            if (imageLink != null && linkText != null) {
                // The label is filled with MainActivity.domain through the view_on string
                // resource.
                linkText.setText(getString(R.string.view_on, MainActivity.domain));
                linkText.setOnClickListener(clickListener);
            }
            saveButton.setOnClickListener(clickListener);
            shareButton.setOnClickListener(clickListener);
        }
    }

    /**
     * checkSelfPermission is the API 23 Activity method. Request code 1 must match the check in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isPermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults can be empty when the permission dialog is cancelled, so the length is
        // checked before index 0 is read.
        if (requestCode == 1) {
            if(grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //call method to save image to storage
                new saveImage(getApplicationContext(), imageAddress, fullscreenImageView, progressBar).execute();
            }
            else {
                Toast.makeText(FullscreenImageActivity.this, R.string.save_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the address as plain text with a fixed subject, through a chooser so the user picks
     * the receiving app.
     */
    private void shareUrl(String imageUrl) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Shared with jackl");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, imageUrl);
        startActivity(Intent.createChooser(sendIntent, "Share link"));
    }

    /**
     * Downloads imageAddress to a file and returns true when the byte count checks out. It holds
     * the view, the bar and the context weakly, so a task that is still running does not keep a
     * closed screen in memory.
     */
    private static class saveImage extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<PhotoView> fullscreenImageView;
        /**
         * Set in doInBackground and read in onPostExecute for the toast; AsyncTask runs
         * onPostExecute only after doInBackground has returned.
         */
        private File directory;
        private String imageAddress;
        private WeakReference<ProgressBar> progressBar;
        private WeakReference<Context> context;

        saveImage(final Context context, final String imageAddress, final PhotoView fullscreenImageView, final ProgressBar progressBar) {
            this.context = new WeakReference<>(context);
            this.imageAddress = imageAddress;
            this.fullscreenImageView = new WeakReference<>(fullscreenImageView);
            this.progressBar = new WeakReference<>(progressBar);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the bar shows during the download.
            progressBar.get().setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean isDownloaded = false;
            // The file name runs from the last slash on, slash included: ".../a/b.png" gives
            // "/b.png", which new File(directory, name) still places inside directory.
            //get filename of file through URL
            @SuppressWarnings("ConstantConditions")
            String name = imageAddress.substring(imageAddress.lastIndexOf("/"));

            // Gets working(save) directory
            switch (MainActivity.preferences.getString("pref_save_folder", "Downloads")) {
                case "Downloads":
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    break;
                case "Pictures":
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    break;
                case "Jackl":
                    directory = Environment.getExternalStoragePublicDirectory("Jackl");
                    break;
                // Any unknown preference value falls back to the Downloads folder.
                default:
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            // Check if directory exists
            if (!directory.exists()) {
                directory.mkdir();
            }
            //the file
            File file = new File(directory, name);

            // Turn on drawingCache
            fullscreenImageView.get().setDrawingCacheEnabled(true);
            try {
                // An address without a known scheme throws MalformedURLException here, before any
                // file is created.
                URL url = new URL(imageAddress);

                // Either scheme works: an https address gives an HttpsURLConnection, a subclass.
                final HttpURLConnection httpsURLConnection = (HttpURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod("GET");

                if (file.createNewFile()) {
                    file.createNewFile();
                }

                // FileOutputStream truncates an existing file, so saving the same name twice
                // replaces the earlier copy.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                InputStream inputStream = httpsURLConnection.getInputStream();

                // getContentLength is -1 when the server sends no length, as with a chunked or
                // compressed response.
                int totalSize = httpsURLConnection.getContentLength();
                int downloadedSize = 0;

                // Reads in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop. For 2500 bytes the reads give 1024, 1024 and 452, and downloadedSize ends
                // at 2500.
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalSize);
                }
                //Close output stream
                fileOutputStream.close();
                inputStream.close();

                // Counts as saved when the byte count equals the announced length, or when no
                // length was announced and the stream ended; otherwise onPostExecute shows the
                // unsupported-filetype message.
                if (totalSize < 0 || downloadedSize == totalSize)
                    isDownloaded = true;

            } catch (MalformedURLException e) {
                // isDownloaded stays false, so the failure toast is shown.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A read or write error leaves part of the file; it is not kept.
                file.delete();
            }
            return isDownloaded;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The bar is held weakly and is gone once a closed screen has been collected.
            ProgressBar bar = progressBar.get();
            if (bar != null) {
                bar.setVisibility(View.GONE);
            }
            // doInBackground returns a boxed primitive, so aBoolean is never null here.
            if(aBoolean) {
                // The message shows the folder's path from File.toString.
                Toast.makeText(context.get(), "Saved to " + directory, Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(context.get(), "Unsupported filetype. Please download from source.", Toast.LENGTH_SHORT).show();
            super.onPostExecute(aBoolean);
        }
    }

}
