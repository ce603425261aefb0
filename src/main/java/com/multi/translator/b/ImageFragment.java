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
import com.google.a.a.c.v;
import com.google.a.b.a.a.a.i;
import com.google.a.b.a.a.a.k;
import com.google.a.b.a.a.a.l;
import com.google.a.b.a.a.a.m;
import com.google.gson.e;
import com.multi.translator.AppController;
import com.multi.translator.R;
import com.multi.translator.a.FavoritesHelper;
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
import com.theartofdev.edmodo.cropper.d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.c;

public class ImageFragment extends android.support.v4.app.j implements View.OnClickListener {
    ShimmerFrameLayout shimmerFrame;

    public static String encryptedValue = "6A34B395504A64E4BAAD66027C2DBC26417F5BA311ECEFCA1FB609BD10354E0B547E246D7AB93C2E7BECE7629800ED4F";

    TextView animatedText;

    int count = 0;

    List<LanguageItem> languages;

    CardView cameraCard, imageCard;

    public static Uri imageUri;

    Uri croppedUri;

    TextView sourceLanguageText, targetLanguageText;

    FavoritesHelper adapter;
    AlertDialog languageDialog;

    String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    String[] cameraPermissions = {Manifest.permission.CAMERA};

    String logTag = "DEBUG";

    boolean enabled = true;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragments, container, false);

        shimmerFrame = view.findViewById(R.id.mainFrame);
        animatedText = view.findViewById(R.id.anim);
        adapter = new FavoritesHelper(j());
        shimmerFrame.setRepeatDelay(1000);
        shimmerFrame.setBaseAlpha(0.6f);
        shimmerFrame.b();
        shimmerFrame.setOnClickListener(this);

        languages = LanguageManager.getInstance().getSortedLanguages(false);

        cameraCard = view.findViewById(R.id.camera);
        imageCard = view.findViewById(R.id.image);


        cameraCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (AppUtils.launchCount > 0) {
                    String[] cameraPermissions = {Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionHelper permissionHelper = new PermissionHelper(l(), cameraPermissions);

                    permissionHelper.requestPermissions(new PermissionGrantedListener() {
                        @Override
                        public void onPermissionsGranted() {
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
                if (AppUtils.launchCount > 0) {

                    if (c.a(l(), AppUtils.storagePermissions)) {
                        pickImageFromGallery();
                    } else {
                        c.a(ImageFragment.this, a(R.string.read_permission_message),
                                1212, AppUtils.storagePermissions);
                    }
                } else {
                    showProDialog(v);
                }
            }
        });

        sourceLanguageText = view.findViewById(R.id.source_lg);
        targetLanguageText = view.findViewById(R.id.target_lg);

        Locale sourceLanguage = new Locale(AppUtils.getSourceLanguage(j()));
        Locale targetLanguage = new Locale(AppUtils.getTargetLanguage(j()));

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
                Intent intent = new Intent(l(), LanguageActivity.class);
                intent.putExtra("FROM", "SOURCE");
                a(intent);
            }
        });

        targetLanguageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(l(), LanguageActivity.class);
                intent.putExtra("FROM", "TARGET");
                a(intent);
            }
        });


        return view;
    }

    @Override
    public void w() {
        super.w();
        shimmerFrame.c();

    }

    @Override
    public void v() {
        super.v();
        shimmerFrame.b();

        Locale sourceLanguage = new Locale(AppUtils.getSourceLanguage(j()));
        Locale targetLanguage = new Locale(AppUtils.getTargetLanguage(j()));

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
            Intent intent = new Intent(l(), TranslateActivity.class);
            intent.putExtra("FROM", "TRANSLATEFRAG");
            a(intent, android.support.v4.app.b.a(l(), animatedText, "text").a());

        }
    }

    public void updateScansAndTranslate(final String text) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AppUtils.getDeviceId2(j()));
        params.put("scans", String.valueOf(AppUtils.launchCount - 1));
        ApiClient.postWithToken("users/update", params, new ResponseCallback() {
            @Override
            public void onResponse(String response, e gson) {
                AppConfig config = new e().a(response, AppConfig.class);
                AppUtils.launchCount = config.getScans();
                Intent intent = new Intent(l(), TranslateActivity.class);
                intent.putExtra("FROM", "CAMERA");
                intent.putExtra("text", text);
                a(intent);
            }

            @Override
            public void onError() {

            }
        });


    }


    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1234:
                    if (imageUri != null) {
                        d.a(imageUri).a(j(), this);
                    } else {
                        Toast.makeText(l(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 123:
                    if (data.getData() != null) {
                        imageUri = data.getData();
                        a(new Intent(l(), TranslateActivity.class));
                    } else {
                        Toast.makeText(l(), R.string.coundnt_load_img, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 203:
                    d.b result = d.a(data);
                    if (resultCode == Activity.RESULT_OK) {
                        croppedUri = result.b();
                        uploadImage(croppedUri, AppUtils.getSourceLanguage(l()));
                    } else if (resultCode == 204) {
                        result.c();
                    }
                    break;
                case 12345:
                    if (data.getData() != null) {
                        d.a(data.getData()).a(j(), this);
                    } else {
                        Toast.makeText(l(), R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    public Uri captureImage(int requestCode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New_Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, a(R.string.app_name));

        Uri imageUri = l().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            a(intent, requestCode);
            return imageUri;
        } catch (ActivityNotFoundException e ) {
            e.printStackTrace();
            Toast.makeText(l(), R.string.coundnt_load_img, Toast.LENGTH_SHORT).show();
        }
        return null;

    }

    public void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        a(Intent.createChooser(intent, a(R.string.select_img)), 12345);
    }

    public void uploadImage(Uri mImageCaptureUri, String language) {
        Log.e(logTag, "uploadImage: " + language);

        if (mImageCaptureUri != null) {
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(l().getContentResolver(), mImageCaptureUri);
                int bitmapWidth = 1200;
                Bitmap mBitmap = scaleBitmap(bitmap, bitmapWidth);
                if (!language.equals("auto")) {
                    recognizeText(mBitmap, language);
                } else {
                    recognizeText(mBitmap, "");
                }

                AppUtils.logLanguageEvent(l(), "SCAN");
            } catch (IOException e) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void recognizeText(final Bitmap bitmap, final String language) {
        final ProgressDialog progress = new ProgressDialog(j());
        progress.setMessage(a(R.string.fetching_text));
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
                    v httpTransport = com.google.a.a.a.a.a.a_2.a();
                    com.google.a.a.d.a.a_2 jsonFactory =
                            com.google.a.a.d.a.a_2.a();

                    com.google.a.b.a.a.a_2.a_3 builder =
                            new com.google.a.b.a.a.a_2.a_3(
                                    httpTransport, jsonFactory, null);
                    builder.a(new com.google.a.b.a.a.c(
                            Security.getInstance().decrypt(encryptedValue)) {
                        @Override
                        protected void a(com.google.a.b.a.a.b<?> abstractGoogleClientRequest) {
                            super.a(abstractGoogleClientRequest);

                            // Restrict this app to access only this Android certificate
                            String packageName = ImageFragment.this.l().getPackageName();
                            abstractGoogleClientRequest.b().a("X-Android-Package", packageName);
                            String sig = getCertificateHash(ImageFragment.this.l().getPackageManager(), packageName);
                            abstractGoogleClientRequest.b().a("X-Android-Cert", sig);
                        }
                    });


                    com.google.a.b.a.a.a_2 vision = builder.a();

                    com.google.a.b.a.a.a.c batchAnnotateImagesRequest =
                            new com.google.a.b.a.a.a.c();
                    batchAnnotateImagesRequest.a(new ArrayList<com.google.a.b.a.a.a.a_2>() {
                        {
                            com.google.a.b.a.a.a.a_2 annotateImageRequest =
                                    new com.google.a.b.a.a.a.a_2();

                            l base64EncodedImage = new l();
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                            byte[] imageBytes = byteArrayOutputStream.toByteArray();

                            base64EncodedImage.a(imageBytes);
                            annotateImageRequest.a(base64EncodedImage);
                            m imageContext = new m();
                            List<String> languageHints = new ArrayList<>();
                            if (language.length() > 0) {
                                languageHints.add(language);
                            }
                            imageContext.a(languageHints);

                            // add the features we want
                            annotateImageRequest.a(new ArrayList<k>() {
                                {
                                    k textDetection = new k();
                                    textDetection.a("TEXT_DETECTION");
                                    textDetection.a(10);
                                    add(textDetection);
                                }
                            });
                            annotateImageRequest.a(imageContext);
                            // Add the list of one thing to the request
                            add(annotateImageRequest);
                        }
                    });
                    com.google.a.b.a.a.a_2.b.a_3 annotateRequest =
                            vision.h().a(batchAnnotateImagesRequest);

                    annotateRequest.c(true);
                    System.currentTimeMillis();
                    com.google.a.b.a.a.a.d response = annotateRequest.f();
                    text = extractText(response);
                } catch (IOException e) {
                    return a(R.string.something_went_wrong);
                }
                return text;
            }

            protected void showResult(final String text) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                if (text.contains("Couldn't recognized text")) {
                    showLanguageDialog();
                } else {

                    AppController.runWithCallback(new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            updateScansAndTranslate(text);
                        }
                    });
                }
            }
        }.execute();
    }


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
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
        return resizedBitmap;
    }

    private String extractText(com.google.a.b.a.a.a.d response) {
        String text = "";
        StringBuilder message = new StringBuilder(text);
        List<com.google.a.b.a.a.a.b> labels = response.a();
        List<i> annotations = labels.get(0).a();
        if (annotations != null) {
            if (annotations.size() > 0) {
                message.append(annotations.get(0).a());
            }
        } else {
            message.append("Couldn't recognized text!");
        }
        return message.toString();
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        super.a(requestCode, permissions, grantResults);
        c.a(requestCode, permissions, grantResults, this);

        if (c.a(l(), AppUtils.cameraPermissions) && requestCode == 1010) {
            if (c.a(l(), AppUtils.storagePermissions)) {
                imageUri = AppUtils.captureImage(l(), 1234);
            } else {
                c.a(ImageFragment.this, a(R.string.read_permission_message),
                        1313, AppUtils.storagePermissions);
            }
        } else if (c.a(l(), AppUtils.storagePermissions) && requestCode == 1212) {
            pickImageFromGallery();
        } else if (c.a(l(), AppUtils.storagePermissions) && requestCode == 1313) {
            imageUri = AppUtils.captureImage(l(), 1234);
        }
    }

    class LanguageAdapter extends RecyclerView.a_2 {
        List<LanguageItem> languages;

        @Override
        public void a(RecyclerView.x holder, int position) {
            bindLanguage((LanguageViewHolder) holder, position);
        }

        @Override
        public RecyclerView.x b(ViewGroup parent, int viewType) {
            return createViewHolder(parent, viewType);
        }

        public LanguageAdapter(List<LanguageItem> languages) {
            this.languages = languages;
        }

        public LanguageViewHolder createViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(ImageFragment.this.j()).inflate(R.layout.language_list_item, parent, false);
            return new LanguageViewHolder(itemView);
        }

        public void bindLanguage(LanguageViewHolder holder, int position) {
            holder.languageName.setText(languages.get(position).locale.getDisplayLanguage());
        }

        @Override
        public int a() {
            return languages.size();
        }

        public void updateLanguages(List<LanguageItem> non_auto_languages) {
            languages = non_auto_languages;
            e();
        }


        class LanguageViewHolder extends RecyclerView.x {
            TextView languageName;
            TextView flagView;

            public LanguageViewHolder(View itemView) {
                super(itemView);
                languageName = itemView.findViewById(R.id.language);
                flagView = itemView.findViewById(R.id.flag);
                flagView.setVisibility(View.GONE);
                languageName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uploadImage(croppedUri, languages.get(e()).locale.getLanguage());
                        languageDialog.dismiss();
                    }
                });
            }
        }
    }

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
            messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(sigBytes);

            return com.google.b.b.a_2.b().a().a(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    SearchView.c onQueryTextListener = new SearchView.c() {
        @Override
        public boolean b(String newText) {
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
            return false;
        }

        @Override
        public boolean a(String query) {
            return false;
        }
    };

    private LanguageAdapter languageAdapter;

    public void showLanguageDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(j());

        View view = l().getLayoutInflater().inflate(R.layout.dialog_layout, null);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);


        RecyclerView recyclerView = view.findViewById(R.id.languageList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(j()));
        languageAdapter = new LanguageAdapter(languages);
        recyclerView.setAdapter(languageAdapter);

        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(onQueryTextListener);

        languageDialog = dialogBuilder.create();
        languageDialog.show();
    }


    public void showProDialog(View v) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(l());
        View dialogView = t().inflate(R.layout.material_pro, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final AlertDialog dialog = new AlertDialog.Builder(l()).setView(dialogView).setCancelable(false).show();
        dialogView.findViewById(R.id.goPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                a(new Intent(l(), ProPacks.class));
            }
        });

        dialogView.findViewById(R.id.watchVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PermissionHelper(l(), new String[]{Manifest.permission.READ_PHONE_STATE})
                        .requestPermissions(new PermissionGrantedListener() {
                            @Override
                            public void onPermissionsGranted() {
                                dialog.dismiss();
                                if (MainActivity.rewardedVideoAd.a()) {
                                    MainActivity.rewardedVideoAd.b();
                                }
                            }
                        });
            }
        });
        dialog.show();

    }

}
