/*
 * Scans an image for text and opens the translation screen with what it finds. The user either
 * takes a photo into a new MediaStore entry or picks one from the gallery, and both paths go
 * through the crop screen. The cropped image is scaled so its longer side is 1200 pixels, sent as
 * JPEG to Google Cloud Vision TEXT_DETECTION on a background task, and the detected text is read
 * back. If no text comes back, a searchable language dialog lets the user pick a hint and
 * recognise the same crop again. Otherwise, after an ad, the remaining scan count is sent to the
 * server and TranslateActivity is started with the text.
 */
package com.multi.translator.b;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.ImageContext;
import com.google.gson.Gson;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.adapters.FavoritesHelper;
import com.multi.translator.activities.LanguageActivity;
import com.multi.translator.activities.MainActivity;
import com.multi.translator.activities.ProPacks;
import com.multi.translator.activities.TranslateActivity;
import com.multi.translator.c.CompletionCallback;
import com.multi.translator.d.AppConfig;
import com.multi.translator.utilitis.AppUtils;
import com.multi.translator.utilitis.LanguageItem;
import com.multi.translator.utilitis.LanguageManager;
import com.multi.translator.utilitis.Security;
import com.multi.translator.utilitis.network.ApiClient;
import com.multi.translator.utilitis.network.ResponseCallback;
import com.multi.translator.utilitis.permission.PermissionGrantedListener;
import com.multi.translator.utilitis.permission.PermissionHelper;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class ImageFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    ShimmerFrameLayout shimmerFrame;

    /**
     * Never used as is: recognize passes it through Security.getInstance().decrypt and gives the
     * result to VisionRequestInitializer as its key.
     */
    public static String encryptedValue = "6A34B395504A64E4BAAD66027C2DBC26417F5BA311ECEFCA1FB609BD10354E0B547E246D7AB93C2E7BECE7629800ED4F";

    TextView animatedText;

    int count = 0;

    List<LanguageItem> languages;

    CardView cameraCard, imageCard;

    /**
     * Static, so it outlives this fragment instance. It holds the MediaStore entry the camera
     * writes into, and the request 1234 result reads it back to start cropping.
     */
    public static Uri imageUri;

    /**
     * Kept after each crop so that a language picked in the dialog can run recognition again on
     * the same image.
     */
    Uri croppedUri;

    TextView sourceLanguageText, targetLanguageText;

    FavoritesHelper adapter;
    AlertDialog languageDialog;

    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    String[] cameraPermissions = {Manifest.permission.CAMERA};

    String logTag = "DEBUG";

    boolean enabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragments, container, false);

        shimmerFrame = view.findViewById(R.id.mainFrame);
        animatedText = view.findViewById(R.id.anim);
        adapter = new FavoritesHelper(getContext());
        shimmerFrame.setRepeatDelay(1000);
        shimmerFrame.setBaseAlpha(0.6f);
        shimmerFrame.startShimmerAnimation();
        shimmerFrame.setOnClickListener(this);

        // Shared by the language dialog's adapter and the search filter; the filter builds new
        // lists from it and leaves this list unchanged.
        languages = LanguageManager.getInstance().getSortedLanguages(false);

        cameraCard = view.findViewById(R.id.camera);
        imageCard = view.findViewById(R.id.image);


        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Scanning is allowed only while the stored scan count is positive; at zero or
                // below the pro/reward dialog is shown.
                if (AppUtils.scanCount > 0) {
                    String[] cameraPermissions = {Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionHelper permissionHelper = new PermissionHelper(getActivity(), cameraPermissions);

                    permissionHelper.requestPermissions(new PermissionGrantedListener() {
                        @Override
                        public void onPermissionsGranted() {
                            // captureImage returns null when no camera app can take the intent;
                            // the request 1234 result then finds imageUri null and shows a failure
                            // toast.
                            imageUri = captureImage(1234);


                        }
                    });
                } else {
                    showProDialog(v);
                }

            }
        });

        imageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.scanCount > 0) {

                    // With storage permission already held the gallery opens at once; otherwise
                    // request code 1212 is used, and onRequestPermissionsResult opens the gallery
                    // when that grant arrives.
                    if (EasyPermissions.hasPermissions(getActivity(), AppUtils.storagePermissions)) {
                        pickImageFromGallery();
                    } else {
                        EasyPermissions.requestPermissions(ImageFragment.this, getString(R.string.read_permission_message),
                                1212, AppUtils.storagePermissions);
                    }
                } else {
                    showProDialog(v);
                }
            }
        });

        sourceLanguageText = view.findViewById(R.id.source_lg);
        targetLanguageText = view.findViewById(R.id.target_lg);

        // The stored codes become Locales only to get a readable language name; the stored "auto"
        // value is shown as "Auto Detect" in place of its display name.
        Locale sourceLanguage = new Locale(AppUtils.getSourceLanguage(getContext()));
        Locale targetLanguage = new Locale(AppUtils.getTargetLanguage(getContext()));

        if (sourceLanguage.getDisplayLanguage().equals("auto")) {
            sourceLanguageText.setText("Auto Detect");
        } else {
            sourceLanguageText.setText(sourceLanguage.getDisplayLanguage());
        }

        if (targetLanguage.getDisplayLanguage().equals("auto")) {
            targetLanguageText.setText("Auto Detect");
        } else {
            targetLanguageText.setText(targetLanguage.getDisplayLanguage());
        }

        sourceLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LanguageActivity.class);
                // The "FROM" extra tells LanguageActivity whether the pick updates the source or
                // the target language.
                intent.putExtra("FROM", "SOURCE");
                startActivity(intent);
            }
        });

        targetLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LanguageActivity.class);
                intent.putExtra("FROM", "TARGET");
                startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        shimmerFrame.stopShimmerAnimation();

    }

    @Override
    public void onResume() {
        super.onResume();
        shimmerFrame.startShimmerAnimation();

        // Reading the preferences again here makes a choice made in LanguageActivity show up as
        // soon as this fragment comes back to the front.
        Locale sourceLanguage = new Locale(AppUtils.getSourceLanguage(getContext()));
        Locale targetLanguage = new Locale(AppUtils.getTargetLanguage(getContext()));

        if (sourceLanguage.getDisplayLanguage().equals("auto")) {
            sourceLanguageText.setText("Auto Detect");
        } else {
            sourceLanguageText.setText(sourceLanguage.getDisplayLanguage());
        }

        if (targetLanguage.getDisplayLanguage().equals("auto")) {
            targetLanguageText.setText("Auto Detect");
        } else {
            targetLanguageText.setText(targetLanguage.getDisplayLanguage());
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mainFrame) {
            Intent intent = new Intent(getActivity(), TranslateActivity.class);
            intent.putExtra("FROM", "TRANSLATEFRAG");
            // animatedText is the shared element of the scene transition, under the name "text",
            // so the target screen must use that same transition name.
            startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), animatedText, "text").toBundle());

        }
    }

    /**
     * Spends one scan on the server before translating. With scanCount 5 it posts "4"; the reply's
     * scan count then replaces the local count, so the server's value wins over the local
     * subtraction.
     */
    public void updateScansAndTranslate(final String text) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AppUtils.getDeviceId(getContext()));
        params.put("scans", String.valueOf(AppUtils.scanCount - 1));
        ApiClient.postWithToken("users/update", params, new ResponseCallback() {
            @Override
            public void onResponse(String response, Gson gson) {
                AppConfig config = new Gson().fromJson(response, AppConfig.class);
                AppUtils.scanCount = config.getScans();
                Intent intent = new Intent(getActivity(), TranslateActivity.class);
                intent.putExtra("FROM", "CAMERA");
                intent.putExtra("text", text);
                // TranslateActivity opens only after the server accepts the update, with "FROM"
                // set to "CAMERA" and the recognised text attached.
                startActivity(intent);
            }

            @Override
            public void onError() {
                // On failure no translation starts and the local scan count stays as it was.
                Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop error code is let through here so the crop branch below can tell the user the
        // crop failed.
        if (resultCode == Activity.RESULT_OK || resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            switch (requestCode) {
                // Camera result: the photo is already in imageUri (set when the camera was
                // started), so data is not read here.
                case 1234:
                    if (imageUri != null) {
                        CropImage.activity(imageUri).start(getContext(), this);
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 123:
                    if (data.getData() != null) {
                        imageUri = data.getData();
                        startActivity(new Intent(getActivity(), TranslateActivity.class));
                    } else {
                        Toast.makeText(getActivity(), R.string.coundnt_load_img, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The crop library's own request code. Its result carries the cropped image's Uri,
                // and that Uri is what is scanned, with the stored source language as the hint.
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (resultCode == Activity.RESULT_OK) {
                        croppedUri = result.getUri();
                        uploadImage(croppedUri, AppUtils.getSourceLanguage(getActivity()));
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        result.getError();
                        Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Gallery result from pickImageFromGallery; the picked Uri goes straight to the
                // crop screen.
                case 12345:
                    if (data.getData() != null) {
                        CropImage.activity(data.getData()).start(getContext(), this);
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row and asks the camera app to write the photo into it. It
     * returns that row's Uri, or null when no activity can handle the capture intent.
     */
    public Uri captureImage(int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New_Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));

        Uri imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            startActivityForResult(intent, requestCode);
            return imageUri;
        } catch (ActivityNotFoundException e ) {
            e.printStackTrace();
            // The empty row inserted above is removed again so that no blank image entry is left
            // behind.
            getActivity().getContentResolver().delete(imageUri, null, null);
            Toast.makeText(getActivity(), R.string.coundnt_load_img, Toast.LENGTH_SHORT).show();
        }
        return null;

    }

    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // A chooser is shown over ACTION_GET_CONTENT, and the result comes back under request code
        // 12345.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_img)), 12345);
    }

    /**
     * Does nothing for a null Uri. A failed image load shows a toast and sends no request.
     */
    public void uploadImage(Uri mImageCaptureUri, String language) {
        Log.e(logTag, "uploadImage: " + language);

        if (mImageCaptureUri != null) {
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mImageCaptureUri);
                int bitmapWidth = 1200;
                // The longer side becomes 1200 pixels, which limits the size of the upload
                // whatever the source resolution.
                Bitmap mBitmap = scaleBitmap(bitmap, bitmapWidth);
                // "auto" becomes an empty string, which recognize turns into an empty
                // language-hint list so Vision detects the language itself.
                if (!language.equals("auto")) {
                    recognizeText(mBitmap, language);
                } else {
                    recognizeText(mBitmap, "");
                }

                AppUtils.logLanguageEvent(getActivity(), "SCAN");
            } catch (IOException e) {
                Toast.makeText(getActivity(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void recognizeText(final Bitmap bitmap, final String language) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.fetching_text));
        progress.setCancelable(false);
        progress.show();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return recognize(objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                showResult((String) result);
            }

            protected String recognize(Object... params) {
                String text;
                try {
                    HttpTransport httpTransport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
                    com.google.api.client.json.gson.GsonFactory jsonFactory =
                            com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

                    com.google.api.services.vision.v1.Vision.Builder builder =
                            new com.google.api.services.vision.v1.Vision.Builder(
                                    httpTransport, jsonFactory, null);
                    // The initializer runs for each Vision request: it adds the decrypted key,
                    // then the package name and the signing-certificate hash as headers. When the
                    // certificate lookup fails, the header value is null.
                    builder.setVisionRequestInitializer(new com.google.api.services.vision.v1.VisionRequestInitializer(
                            Security.getInstance().decrypt(encryptedValue)) {
                        @Override
                        protected void initializeVisionRequest(com.google.api.services.vision.v1.VisionRequest<?> abstractGoogleClientRequest) throws IOException {
                            super.initializeVisionRequest(abstractGoogleClientRequest);

                            // Restrict this app to access only this Android certificate
                            String packageName = ImageFragment.this.getActivity().getPackageName();
                            abstractGoogleClientRequest.getRequestHeaders().set("X-Android-Package", packageName);
                            String sig = getCertificateHash(ImageFragment.this.getActivity().getPackageManager(), packageName);
                            abstractGoogleClientRequest.getRequestHeaders().set("X-Android-Cert", sig);
                        }
                    });


                    com.google.api.services.vision.v1.Vision vision = builder.build();

                    com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                            new com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest();
                    batchAnnotateImagesRequest.setRequests(new ArrayList<com.google.api.services.vision.v1.model.AnnotateImageRequest>() {
                        {
                            com.google.api.services.vision.v1.model.AnnotateImageRequest annotateImageRequest =
                                    new com.google.api.services.vision.v1.model.AnnotateImageRequest();

                            Image base64EncodedImage = new Image();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // JPEG at quality 50 keeps the base64 payload small;
                            // Image.encodeContent does the base64 step.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                            byte[] imageBytes = byteArrayOutputStream.toByteArray();

                            base64EncodedImage.encodeContent(imageBytes);
                            annotateImageRequest.setImage(base64EncodedImage);
                            ImageContext imageContext = new ImageContext();
                            List<String> languageHints = new ArrayList<>();
                            // An empty language adds no hint at all rather than an empty-string
                            // hint.
                            if (language.length() > 0) {
                                languageHints.add(language);
                            }
                            imageContext.setLanguageHints(languageHints);

                            // add the features we want
                            annotateImageRequest.setFeatures(new ArrayList<Feature>() {
                                {
                                    Feature textDetection = new Feature();
                                    textDetection.setType("TEXT_DETECTION");
                                    // Up to 10 text annotations are asked for, but extractText
                                    // reads only the first.
                                    textDetection.setMaxResults(10);
                                    add(textDetection);
                                }
                            });
                            annotateImageRequest.setImageContext(imageContext);
                            // Add the list of one thing to the request
                            add(annotateImageRequest);
                        }
                    });
                    com.google.api.services.vision.v1.Vision.Images.Annotate annotateRequest =
                            vision.images().annotate(batchAnnotateImagesRequest);

                    annotateRequest.setDisableGZipContent(true);
                    System.currentTimeMillis();
                    com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse response = annotateRequest.execute();
                    text = extractText(response);
                } catch (IOException e) {
                    // Any network or API IOException becomes null, which showResult reports as a
                    // generic error.
                    return null;
                }
                return text;
            }

            protected void showResult(final String text) {
                // The dialog is dismissed before anything else, so it closes on success, on
                // failure and on the no-text path alike.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                if (text == null) {
                    Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Matches the text extractText appends when Vision returns no text annotations,
                // and opens the language dialog so the user can retry with a hint.
                if (text.contains("Couldn't recognized text")) {
                    showLanguageDialog();
                } else {

                    // The ad is shown first; the scan is spent and translation starts only when
                    // its callback completes.
                    AppController.showAdThen(new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            updateScansAndTranslate(text);
                        }
                    });
                }
            }
        }.execute();
    }


    /**
     * Keeps the aspect ratio and sets the longer side to maxDimension, scaling up as well as down.
     * For 4000x3000, the width becomes 1200 and the height (int)(1200*3000/4000) = 900; for
     * 3000x4000 it is 900x1200; a square image becomes 1200x1200.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxDimension) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int resizedWidth = maxDimension;
        int resizedHeight = maxDimension;
        if (originalHeight > originalWidth) {
            resizedHeight = maxDimension;
            resizedWidth = (int) (resizedHeight * (float) originalWidth / (float) originalHeight);
        } else if (originalWidth > originalHeight) {
            resizedWidth = maxDimension;
            resizedHeight = (int) (resizedWidth * (float) originalHeight / (float) originalWidth);
        }
        // false turns off bilinear filtering, so the resize is faster and rougher.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
        return resizedBitmap;
    }

    /**
     * Reads only the first image's response, since one image is sent. Null annotations give the
     * no-text text; an empty list gives an empty string; otherwise the first annotation's
     * description is returned, which in Vision holds the whole detected text block.
     */
    private String extractText(com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse response) {
        String text = "";
        StringBuilder message = new StringBuilder(text);
        List<com.google.api.services.vision.v1.model.AnnotateImageResponse> labels = response.getResponses();
        List<EntityAnnotation> annotations = labels.get(0).getTextAnnotations();
        if (annotations != null) {
            if (annotations.size() > 0) {
                message.append(annotations.get(0).getDescription());
            }
        } else {
            message.append("Couldn't recognized text!");
        }
        return message.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions is passed the result so its own callbacks run; the request codes below
        // then carry on the step that was waiting.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Request 1010 with camera permission granted: capture starts if storage is also granted,
        // and otherwise storage is asked for under 1313, which starts capture once it is granted.
        if (EasyPermissions.hasPermissions(getActivity(), AppUtils.cameraPermissions) && requestCode == 1010) {
            if (EasyPermissions.hasPermissions(getActivity(), AppUtils.storagePermissions)) {
                imageUri = AppUtils.captureImage(getActivity(), 1234);
            } else {
                EasyPermissions.requestPermissions(ImageFragment.this, getString(R.string.read_permission_message),
                        1313, AppUtils.storagePermissions);
            }
        } else if (EasyPermissions.hasPermissions(getActivity(), AppUtils.storagePermissions) && requestCode == 1212) {
            pickImageFromGallery();
        } else if (EasyPermissions.hasPermissions(getActivity(), AppUtils.storagePermissions) && requestCode == 1313) {
            imageUri = AppUtils.captureImage(getActivity(), 1234);
        }
    }

    /**
     * Lists languages in the no-text dialog. Tapping a row recognises the saved crop again using
     * that language as the hint.
     */
    class LanguageAdapter extends RecyclerView.Adapter {
        List<LanguageItem> languages;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLanguage((LanguageViewHolder) holder, position);
        }

        public LanguageAdapter(List<LanguageItem> languages) {
            this.languages = languages;
        }

        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(ImageFragment.this.getContext()).inflate(R.layout.language_list_item, parent, false);
            return new LanguageViewHolder(itemView);
        }

        public void bindLanguage(LanguageViewHolder holder, int position) {
            holder.languageName.setText(languages.get(position).locale.getDisplayLanguage());
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        /**
         * Replaces the whole list and redraws; positions read later in a click refer to this
         * newest list.
         */
        public void updateLanguages(List<LanguageItem> non_auto_languages) {
            languages = non_auto_languages;
            notifyDataSetChanged();
        }


        class LanguageViewHolder extends RecyclerView.ViewHolder {
            TextView languageName;
            TextView flagView;

            public LanguageViewHolder(View itemView) {
                super(itemView);
                languageName = itemView.findViewById(R.id.language);
                flagView = itemView.findViewById(R.id.flag);
                // The flag view in the shared row layout is hidden, so each row shows only the
                // language name.
                flagView.setVisibility(View.GONE);
                languageName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition indexes the list currently shown, which may be a
                        // filtered one. The language code, not the display name, is passed on as
                        // the hint.
                        uploadImage(croppedUri, languages.get(getAdapterPosition()).locale.getLanguage());
                        languageDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Returns the lowercase hex SHA-1 of the app's first signing certificate. It returns null when
     * the package is not found or has no signatures.
     */
    public static String getCertificateHash(PackageManager pm, String packageName) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null
                    || packageInfo.signatures == null
                    || packageInfo.signatures.length == 0
                    || packageInfo.signatures[0] == null) {
                return null;
            }
            return hashSignature(packageInfo.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String hashSignature(Signature sig) {
        final byte[] sigBytes = sig.toByteArray();
        try {
            MessageDigest messageDigest;
            // If SHA-1 is not available, hashSignature returns null, which then becomes the
            // certificate header value.
            messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(sigBytes);

            return com.google.common.io.BaseEncoding.base16().lowerCase().encode(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Filters on each keystroke with a case-insensitive substring match on the display name and
     * always leaves out the auto-detect entry. An empty query therefore lists every language
     * except auto.
     */
    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            List<LanguageItem> list = new ArrayList<>();
            for (LanguageItem currentWord : languages) {
                if (!currentWord.auto) {
                    String word = currentWord.locale.getDisplayLanguage().toLowerCase();
                    if (word.contains(newText.toLowerCase())) {
                        list.add(currentWord);
                    }
                }
            }
            languageAdapter.updateLanguages(list);
            // Returning false lets the SearchView carry on with its default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    private LanguageAdapter languageAdapter;

    /**
     * Each call builds a new dialog and adapter and stores both in fields; the adapter starts with
     * the full list, auto entry included, until the user types.
     */
    public void showLanguageDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, null);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);


        RecyclerView recyclerView = view.findViewById(R.id.languageList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        languageAdapter = new LanguageAdapter(languages);
        recyclerView.setAdapter(languageAdapter);

        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(onQueryTextListener);

        languageDialog = dialogBuilder.create();
        languageDialog.show();
    }


    /**
     * The dialog cannot be cancelled: the user must either open ProPacks or watch a rewarded video
     * to go on.
     */
    public void showProDialog(View v) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getLayoutInflater().inflate(R.layout.material_pro, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).show();
        dialogView.findViewById(R.id.goPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(getActivity(), ProPacks.class));
            }
        });

        dialogView.findViewById(R.id.watchVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video path asks for phone-state permission first. After the grant, the ad is
                // shown only if MainActivity's rewarded ad has already loaded; otherwise the
                // dialog just closes.
                new PermissionHelper(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE})
                        .requestPermissions(new PermissionGrantedListener() {
                            @Override
                            public void onPermissionsGranted() {
                                dialog.dismiss();
                                if (MainActivity.rewardedVideoAd.isLoaded()) {
                                    MainActivity.rewardedVideoAd.show();
                                }
                            }
                        });
            }
        });
        dialog.show();

    }

}
