/*
 * Checks the floating button and its menu under Robolectric. Touches are sent straight to the
 * button, the menu is read as the application's latest popup window, and dialogs come from
 * ShadowDialog. ShadowWebView counts reloads, history moves and cache clears. The tests cover tap
 * versus drag, snapping to the nearer side edge, navigation, confirming exit and the two levels of
 * cleaning.
 */
package com.zentefen.xzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private FloatingActionButton fab;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        fab = activity.findViewById(R.id.fab);
    }

    private void touch(int action, float x, float y) {
        // Sent straight to the button, so x and y arrive as given and only their differences
        // matter.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private PopupWindow tapButton(float moveBy) {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The same offset moves both axes; 8 pixels still counts as a tap, as the slop test shows.
        touch(MotionEvent.ACTION_MOVE, 100 + moveBy, 100 + moveBy);
        touch(MotionEvent.ACTION_UP, 100 + moveBy, 100 + moveBy);
        // Null when no popup has been shown, which the drag test relies on.
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private void clickMenuItem(int id) {
        PopupWindow popup = tapButton(0);
        popup.getContentView().findViewById(id).performClick();
        // Every menu item also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        // Runs work posted by the click before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsBaseUrlAndShowsButton() {
        // The base_url string holds this address in the test build.
        assertEquals("https://example.com/", shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void tapWithinSlopTogglesMenuWithoutMovingButton() {
        float x = fab.getX();
        PopupWindow popup = tapButton(8);
        assertTrue(popup.isShowing());
        // A tap within slop leaves the button where it was; a second tap closes the same popup.
        assertEquals(x, fab.getX(), 0f);
        tapButton(0);
        assertFalse(popup.isShowing());
    }

    @Test
    public void dragFollowsFingerAndSnapsToNearerEdge() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        float x = fab.getX();
        float y = fab.getY();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 80, 60);
        // Dragging from (100, 100) to (80, 60) moves the button by (-20, -40), so it follows the
        // finger.
        assertEquals(x - 20, fab.getX(), 0f);
        assertEquals(y - 40, fab.getY(), 0f);
        touch(MotionEvent.ACTION_UP, 80, 60);
        // One idle second lets the snap animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The button was released nearer the right side, so only x changes, to screenWidth minus
        // the button width; y stays where the drag left it.
        assertEquals(screenWidth - fab.getWidth(), fab.getX(), 0f);
        assertEquals(y - 40, fab.getY(), 0f);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());

        touch(MotionEvent.ACTION_DOWN, 300, 100);
        // Moving left by half the screen width from the right edge passes the centre, so the
        // button snaps to x 0.
        touch(MotionEvent.ACTION_MOVE, 300 - screenWidth / 2f, 100);
        touch(MotionEvent.ACTION_UP, 300 - screenWidth / 2f, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, fab.getX(), 0f);
    }

    @Test
    public void refreshReloadsAndHomeLoadsBaseUrl() {
        clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowWebView.getReloadInvocations());
        webView.loadUrl("https://example.com/other");
        clickMenuItem(R.id.menu_home);
        assertEquals("https://example.com/", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backAndForwardWalkHistory() {
        shadowWebView.pushEntryToHistory("https://example.com/");
        shadowWebView.pushEntryToHistory("https://example.com/a");
        clickMenuItem(R.id.menu_forward);
        // With no forward entry, forward makes no goForward call.
        assertEquals(0, shadowWebView.getGoForwardInvocations());
        clickMenuItem(R.id.menu_back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        // With history to go back to, back shows no exit dialog.
        assertNull(ShadowDialog.getLatestDialog());
        clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadowWebView.getGoForwardInvocations());
    }

    @Test
    public void backWithoutHistoryAsksToExit() {
        clickMenuItem(R.id.menu_back);
        // With no history, back does not call goBack and asks to exit instead; the positive button
        // finishes the activity.
        assertEquals(0, shadowWebView.getGoBackInvocations());
        assertTrue(latestDialog().isShowing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitCancelKeepsAppRunning() {
        clickMenuItem(R.id.menu_exit);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quickCleanDeletesCacheFilesAndReloads() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        clickMenuItem(R.id.menu_clear_cache);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The quick clean deletes files in the cache folder, clears the WebView cache, shows a
        // toast and reloads once.
        assertFalse(cached.exists());
        assertTrue(shadowWebView.wasClearCacheCalled());
        assertEquals("缓存已清理，正在重新加载页面", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void deepCleanAsksAgainThenRemovesCookies() throws Exception {
        CookieManager.getInstance().setCookie("https://example.com/", "session=1");
        File cached = new File(activity.getExternalCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        clickMenuItem(R.id.menu_clear_cache);
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button only opens a second confirmation, so nothing is deleted until its
        // positive button is pressed.
        assertTrue(cached.exists());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        // The deep clean also empties the external cache folder and removes cookies.
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
        assertEquals("深度清理已完成，正在重新加载页面", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void clearCacheCancelDoesNothing() {
        clickMenuItem(R.id.menu_clear_cache);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button leaves the cache alone and does not reload.
        assertFalse(shadowWebView.wasClearCacheCalled());
        assertEquals(0, shadowWebView.getReloadInvocations());
    }
}
