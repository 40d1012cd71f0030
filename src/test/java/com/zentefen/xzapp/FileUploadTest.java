/*
 * Checks the activity's file-chooser flow under Robolectric by playing the system's part. Each
 * test fakes a chooser request with chosen accept types and records every callback answer. It then
 * grants or answers permissions, registers fake camera apps and feeds results to the intent the
 * activity started. The assertions cover which intents are started, where camera captures are
 * written, and what the page receives on pick, cancel, denial, timeout or a superseding request.
 */
package com.zentefen.xzapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView webView;
    /**
     * Answers are appended in order, so the size counts how often the callback was called and a
     * null entry is a cancel answer.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowActivity = shadowOf(activity);
        webView = activity.findViewById(R.id.webView);
    }

    private void showFileChooser(String... acceptTypes) {
        // Only the mode and the accept types vary here; the other getters give null or false.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return acceptTypes; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The client must take the request; false would mean the callback is never answered.
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onShowFileChooser(webView, answers::add, params));
    }

    /**
     * With CAMERA already granted the chooser starts at once; without it the flow first asks for
     * CAMERA, READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, as grantedPermissionsOpenChooser shows.
     */
    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void installCameraApp(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // Makes the package manager resolve the action, so the chooser gets a camera intent in
        // EXTRA_INITIAL_INTENTS; without any camera app that extra is absent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** Answers the started chooser and returns the intent that started it. */
    private Intent answerChooser(int resultCode, Intent data) {
        // Pops the oldest started intent, so each call moves on to the next one; it gives null
        // when nothing else was started.
        Intent chooser = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(chooser, resultCode, data);
        return chooser;
    }

    private Intent cameraIntent(Intent chooser) {
        // Takes only the first initial intent, since the tests register one camera app for the
        // requested kind of capture.
        return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    private void answerPermissions(int... grantResults) {
        // The permission dialog is an activity started for a result too.
        shadowActivity.getNextStartedActivityForResult();
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // Simulates the user's answer; the grant results line up one for one with
        // requestedPermissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                grantResults);
    }

    @Test
    public void pickOneFileWithoutCameraApp() {
        grantCamera();
        showFileChooser("*/*");
        Uri picked = Uri.parse("content://files/a.pdf");
        // A single pick comes back as the result intent's data URI.
        Intent chooser = answerChooser(Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // CAMERA is granted but no camera app is registered, so no camera intent is offered.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", content.getType());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void pickSeveralFilesInOrder() {
        grantCamera();
        showFileChooser("*/*");
        Uri first = Uri.parse("content://files/1.png");
        Uri second = Uri.parse("content://files/2.png");
        // Several picks come back as ClipData, and the answer must keep their order: first, then
        // second.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        answerChooser(Activity.RESULT_OK, data);

        assertArrayEquals(new Uri[]{first, second}, answers.get(0));
    }

    @Test
    public void cancelAnswersNull() {
        grantCamera();
        showFileChooser("*/*");
        // A cancel with no data still answers, exactly once, with null.
        answerChooser(Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    // One test for both captures: FileProvider keeps its roots in a static cache, and each test
    // gets another external files folder.
    @Test
    public void cameraCapturesIntoPreparedFiles() {
        grantCamera();
        installCameraApp(MediaStore.ACTION_IMAGE_CAPTURE);
        installCameraApp(MediaStore.ACTION_VIDEO_CAPTURE);
        showFileChooser("image/*");
        // RESULT_OK with null data means the camera wrote the photo, so the answer is the photo
        // URI that was prepared beforehand.
        Intent camera = cameraIntent(answerChooser(Activity.RESULT_OK, null));

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider authority, and its file already exists
        // in the external Pictures folder before any capture.
        assertEquals("com.zentefen.xzapp.provider", photo.getAuthority());
        assertTrue(photo.getLastPathSegment().endsWith(".jpg"));
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, photo.getLastPathSegment()).isFile());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // A video type anywhere in the list picks video capture, even after an image type.
        showFileChooser("image/*", "video/mp4");
        camera = cameraIntent(answerChooser(Activity.RESULT_CANCELED, null));

        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // Video capture asks for quality 1 and a 60 second limit, and writes an .mp4 file into the
        // external Movies folder.
        assertEquals(1, camera.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        assertEquals(60, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri video = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(video.getLastPathSegment().endsWith(".mp4"));
        File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        assertTrue(new File(movies, video.getLastPathSegment()).isFile());
    }

    @Test
    public void grantedPermissionsOpenChooser() {
        showFileChooser("*/*");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                shadowActivity.getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED);

        assertEquals(Intent.ACTION_CHOOSER,
                shadowActivity.getNextStartedActivityForResult().intent.getAction());
        // Granting only starts the chooser; the page gets no answer until it returns.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void deniedPermissionAnswersNull() {
        showFileChooser("*/*");
        // One denied permission among the three is enough: a toast, a null answer and no chooser.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED);

        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void noPermissionAnswerTimesOut() {
        showFileChooser("*/*");
        // Within 15 idle seconds without a permission answer, the callback gets null, and a late
        // grant afterwards starts nothing and adds no second answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED);
        assertNull(shadowActivity.getNextStartedActivityForResult());
        assertEquals(1, answers.size());
    }

    @Test
    public void secondRequestAnswersFirstWithNull() {
        grantCamera();
        showFileChooser("*/*");
        // A second request while the first is pending answers the first with null at once.
        showFileChooser("*/*");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Uri picked = Uri.parse("content://files/b.txt");
        // Drops the first chooser's intent, so the second chooser is the one answered and its
        // result lands at index 1.
        shadowActivity.getNextStartedActivityForResult();
        answerChooser(Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));
    }
}
