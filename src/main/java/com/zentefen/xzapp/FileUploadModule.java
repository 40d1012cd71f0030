/*
 * Serves WebView file-input requests by opening a system chooser with document pickers and, when a
 * camera app exists, a photo or video capture entry, then hands the picked URIs back to the page.
 * onShowFileChooser stores the WebView callback and chooser params and asks for the camera
 * permission if it is missing. openFileChooser then builds the chooser, and its result returns
 * through the registered launcher to handleFileChooserResult. The stored callback, camera output
 * URI and params make up one pending request that resetUploadState clears. A 15-second timer
 * answers null if a permission request gets no reply in time.
 */
package com.zentefen.xzapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FileUploadModule {
    private static final String TAG = "FileUploadModule";
    private final AppCompatActivity activity;
    /**
     * The WebView's pending callback; non-null means a request is open and unanswered. Each place
     * that answers it also nulls it, so a request is answered once.
     */
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * FileProvider content URI of the file the camera app writes into; it is returned when the
     * chooser comes back OK without any data.
     */
    private Uri cameraPhotoUri;
    private WebChromeClient.FileChooserParams fileChooserParams;

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;

    // 超时处理
    private Handler uploadTimeoutHandler;
    private Runnable uploadTimeoutRunnable;
    private static final long UPLOAD_TIMEOUT_MS = 15000; // 15秒超时

    /**
     * Must be constructed before the activity reaches STARTED, typically in onCreate, because
     * registerForActivityResult throws IllegalStateException after that.
     */
    public FileUploadModule(AppCompatActivity activity) {
        this.activity = activity;
        initActivityResultLaunchers();
        initTimeoutHandler();
    }

    private void initActivityResultLaunchers() {
        fileChooserLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFileChooserActivityResult
        );

        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::handlePermissionResult
        );
    }

    private void initTimeoutHandler() {
        uploadTimeoutHandler = new Handler(Looper.getMainLooper());
        // Pending only while a permission request is open; it answers the page with null so its
        // file input is not left waiting, and clears the request.
        uploadTimeoutRunnable = () -> {
            if (uploadMessages != null) {
                uploadMessages.onReceiveValue(null);
                resetUploadState();
            }
        };
    }

    /**
     * Returning true tells WebView that this class owns the request and will call filePathCallback
     * itself.
     */
    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        // A request still open from an earlier input is answered with null first, because its
        // callback would never be called once the field is overwritten.
        if (uploadMessages != null) {
            uploadMessages.onReceiveValue(null);
            resetUploadState();
        }

        this.uploadMessages = filePathCallback;
        this.fileChooserParams = fileChooserParams;

        if (checkPermissions()) {
            openFileChooser();
        } else {
            // The timer runs only while the permission dialog is up; handlePermissionResult and
            // openFileChooser both remove it.
            uploadTimeoutHandler.postDelayed(uploadTimeoutRunnable, UPLOAD_TIMEOUT_MS);
        }

        return true;
    }

    /**
     * Only the camera grant decides here: when it is held, the storage or media permissions listed
     * in requestPermissions are not asked for. Below Android 6.0 permissions are granted at
     * install time, so it returns true.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions();
                return false;
            }
        }
        return true;
    }

    private void requestPermissions() {
        String[] permissions;
        // Android 13 replaced READ_EXTERNAL_STORAGE with per-media-type permissions, so the
        // requested set depends on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        permissionLauncher.launch(permissions);
    }

    private void handlePermissionResult(Map<String, Boolean> result) {
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        // Every entry in the map must be true; an empty map leaves allGranted true and leads to
        // the chooser.
        boolean allGranted = true;
        for (Boolean granted : result.values()) {
            if (!granted) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // Null here means the timeout already answered the page, so no chooser is opened.
            if (uploadMessages != null) {
                openFileChooser();
            }
        } else {
            showToast("权限被拒绝");
            // The timeout may already have answered the callback.
            if (uploadMessages != null) {
                uploadMessages.onReceiveValue(null);
            }
            resetUploadState();
        }
    }

    private void openFileChooser() {
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        try {
            Intent cameraIntent = createCameraIntent();

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");

            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "选择文件");

            // Put in EXTRA_INITIAL_INTENTS, the camera intent appears as an extra entry beside the
            // pickers; without a camera app only pickers are listed.
            if (cameraIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }

            fileChooserLauncher.launch(chooserIntent);

        } catch (Exception e) {
            showToast("无法打开文件选择器");
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
            uploadMessages.onReceiveValue(null);
            resetUploadState();
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private Intent createCameraIntent() {
        try {
            boolean isVideo = false;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type != null && type.startsWith("video/")) {
                        isVideo = true;
                        break;
                    }
                }
            }

            Intent cameraIntent;
            if (isVideo) {
                cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            // Checked before the file is created, so no empty file is made when no camera app
            // exists.
            if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
                return null;
            }

            File photoFile = isVideo ? createVideoFile() : createImageFile();
            // The authority, package name plus ".provider", must match a FileProvider declared in
            // the manifest whose paths cover this directory; otherwise getUriForFile throws and
            // the catch returns null.
            cameraPhotoUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".provider",
                    photoFile
            );

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);

            if (isVideo) {
                // Quality 1 asks for high quality; the duration limit is in seconds.
                cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            }

            return cameraIntent;

        } catch (Exception e) {
            showToast("创建相机Intent失败");
            return null;
        }
    }

    /**
     * createTempFile inserts random digits between prefix and suffix, so names stay unique within
     * the same second, e.g. JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg. If getExternalFilesDir returns
     * null, createTempFile falls back to the default temp directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Same as createImageFile, with a VIDEO_ prefix, an .mp4 suffix and the app's Movies
     * directory.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

        return File.createTempFile(videoFileName, ".mp4", storageDir);
    }

    private void onFileChooserActivityResult(ActivityResult result) {
        handleFileChooserResult(result.getResultCode(), result.getData());
    }

    /**
     * Turns an activity result into the array for the page: null for cancel or nothing chosen,
     * every ClipData item for multi-select, the single data URI otherwise, or the camera output
     * URI when an OK result carries no data.
     */
    private void handleFileChooserResult(int resultCode, Intent data) {
        // Null means the request was already answered by the timeout or a reset, so a late result
        // is dropped.
        if (uploadMessages == null) {
            return;
        }

        Uri[] results = null;
        // The field is cleared before the callback runs, so no other path can answer the same
        // request again.
        ValueCallback<Uri[]> callback = uploadMessages;
        uploadMessages = null;
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        if (resultCode == Activity.RESULT_OK) {
            // Camera apps given EXTRA_OUTPUT usually return OK with no data, so an empty OK result
            // is taken as a capture into cameraPhotoUri.
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                if (cameraPhotoUri != null) {
                    try {
                        results = new Uri[]{cameraPhotoUri};
                    } catch (Exception e) {
                        showToast("无法访问相机文件");
                    }
                } else {
                    showToast("未选择文件");
                }
            } else {
                // ClipData is checked first because a multi-select result may also set getData;
                // three picked files give a three-element array.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
        }

        // Exceptions from the page callback are swallowed so resetUploadState still runs.
        try {
            callback.onReceiveValue(results);
        } catch (Exception e) {
            // 忽略回调异常
        }

        resetUploadState();
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The null checks cover the handler and runnable having been dropped by cleanup.
     */
    private void resetUploadState() {
        if (uploadTimeoutHandler != null && uploadTimeoutRunnable != null) {
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
        }
        uploadMessages = null;
        cameraPhotoUri = null;
        fileChooserParams = null;
    }

    /**
     * Releases everything when the host is done; afterwards the handler and launchers are null, so
     * the module cannot start another chooser.
     */
    public void cleanup() {
        resetUploadState();
        if (uploadTimeoutHandler != null) {
            uploadTimeoutHandler.removeCallbacksAndMessages(null);
            uploadTimeoutHandler = null;
        }
        uploadTimeoutRunnable = null;
        fileChooserLauncher = null;
        permissionLauncher = null;
    }
}
