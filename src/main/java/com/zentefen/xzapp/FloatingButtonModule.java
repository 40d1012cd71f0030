/*
 * Makes a floating action button draggable, snaps it to a side edge on release, and turns a tap
 * into a popup menu for a WebView. A single touch listener separates taps from drags with an
 * 8-pixel slop and forwards taps to the click listener, which toggles a lazily built PopupWindow.
 * Menu entries reload, go home, navigate back or forward, ask to exit, or open a cache-clearing
 * dialog, and each handler dismisses the popup afterwards. Quick clearing empties the WebView and
 * app cache directories; deep clearing also removes cookies and web storage; both then reload the
 * page.
 */
package com.zentefen.xzapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class FloatingButtonModule {
    private final AppCompatActivity activity;
    private final FloatingActionButton fab;
    private final WebView webView;
    private PopupWindow actionMenuPopup;

    /**
     * Pixels of finger movement on either axis before a touch counts as a drag instead of a tap.
     */
    private static final int TOUCH_SLOP = 8;

    public FloatingButtonModule(AppCompatActivity activity, FloatingActionButton fab, WebView webView) {
        this.activity = activity;
        this.fab = fab;
        this.webView = webView;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupFloatingButton() {
        // Arrays let the lambda keep state across events, since captured locals must be
        // effectively final; startPos holds the button's position at touch down, rawTouch the
        // finger's screen position.
        final int[] startPos = new int[2];
        final float[] rawTouch = new float[2];
        final boolean[] dragged = new boolean[]{false};

        fab.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Storing the start lets each move place the button at start plus the total
                    // finger delta, instead of adding up per-event steps.
                    startPos[0] = (int) fab.getX();
                    startPos[1] = (int) fab.getY();
                    rawTouch[0] = event.getRawX();
                    rawTouch[1] = event.getRawY();
                    dragged[0] = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dX = event.getRawX() - rawTouch[0];
                    float dY = event.getRawY() - rawTouch[1];
                    // The button stays put until the finger passes the slop; once dragged is set
                    // it stays true until the next touch down.
                    if (Math.abs(dX) > TOUCH_SLOP || Math.abs(dY) > TOUCH_SLOP) {
                        dragged[0] = true;
                        fab.setX(startPos[0] + dX);
                        fab.setY(startPos[1] + dY);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (dragged[0]) {
                        performEdgeSnap();
                    } else {
                        // The touch listener consumes every touch, so a tap reaches the click
                        // listener only through this call.
                        fab.performClick();
                    }
                    return true;
            }
            return false;
        });

        fab.setOnClickListener(this::onFabClick);
    }

    private void onFabClick(View v) {
        toggleMenuPopup();
    }

    private void onHomeMenuClick(View v) {
        // Home needs MainActivity's base URL, so with any other host activity only the popup is
        // dismissed.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            webView.loadUrl(mainActivity.getBaseUrl());
        }
        actionMenuPopup.dismiss();
    }

    // 清除缓存菜单点击处理
    private void onClearCacheMenuClick(View v) {
        clearAppCache();
        actionMenuPopup.dismiss();
    }

    // 快速清除缓存确认
    private void onCacheClearConfirm(DialogInterface dialog, int which) {
        // 清除WebView缓存
        webView.clearCache(true);

        // 清除应用缓存目录
        clearCacheDirs();

        showToast("缓存已清理，正在重新加载页面");
        webView.reload();
    }

    // 清除缓存目录
    private void clearCacheDirs() {
        // 清除应用缓存目录
        deleteDir(activity.getCacheDir());

        // 清除外部缓存目录
        File externalCacheDir = activity.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so that directory
        // is only deleted when present.
        if (externalCacheDir != null) {
            deleteDir(externalCacheDir);
        }
    }

    // 清除应用数据和缓存
    private void clearAppCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("清除缓存");
        builder.setMessage("请选择清理范围：\n\n" +
                "• 快速清理：仅清除临时文件\n" +
                "• 深度清理：包括登录数据等");
        builder.setPositiveButton("快速清理", this::onCacheClearConfirm);
        // Deep clearing asks a second time before it also removes cookies and web storage, which
        // signs the user out of sites.
        builder.setNeutralButton("深度清理", (dialog, which) -> {
            // 二次确认深度清理
            AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
            confirmBuilder.setTitle("警告");
            confirmBuilder.setMessage("深度清理将清除所有网站数据(包括登录信息)，确定继续？");
            confirmBuilder.setPositiveButton("确定", (d, w) -> {
                webView.clearCache(true);
                clearCacheDirs();
                // With a null callback the cookie removal runs asynchronously and its completion
                // is not reported.
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();
                showToast("深度清理已完成，正在重新加载页面");
                webView.reload();
            });
            confirmBuilder.setNegativeButton("取消", null);
            confirmBuilder.create().show();
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    // 递归删除目录
    private boolean deleteDir(File dir) {
        // Deletes depth-first, because File.delete fails on a non-empty directory; the given
        // directory itself is deleted too. It stops and returns false at the first failure, and
        // returns false for null or a path that is neither file nor directory, such as a missing
        // one.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Built on first use by toggleMenuPopup. Inflating against the content view with attachToRoot
     * false gives the menu root layout params without adding it to the activity.
     */
    private void initMenuPopup() {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.menu_layout, contentView, false);

        popupView.findViewById(R.id.menu_refresh).setOnClickListener(this::onRefreshMenuClick);
        popupView.findViewById(R.id.menu_home).setOnClickListener(this::onHomeMenuClick);
        popupView.findViewById(R.id.menu_back).setOnClickListener(this::onBackMenuClick);
        popupView.findViewById(R.id.menu_forward).setOnClickListener(this::onForwardMenuClick);
        popupView.findViewById(R.id.menu_exit).setOnClickListener(this::onExitMenuClick);
        popupView.findViewById(R.id.menu_clear_cache).setOnClickListener(this::onClearCacheMenuClick);

        // The final true makes the popup focusable, so it takes key input such as back, which
        // dismisses it.
        actionMenuPopup = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // On older Android versions outside taps dismiss a popup only when it has a background
        // drawable, hence the transparent one.
        actionMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionMenuPopup.setOutsideTouchable(true);
        actionMenuPopup.setElevation(16f);
    }

    private void onRefreshMenuClick(View v) {
        webView.reload();
        actionMenuPopup.dismiss();
    }

    /**
     * At the start of history, Back turns into the exit prompt instead of doing nothing.
     */
    private void onBackMenuClick(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitConfirmation();
        }
        actionMenuPopup.dismiss();
    }

    private void onForwardMenuClick(View v) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
        actionMenuPopup.dismiss();
    }

    private void onExitMenuClick(View v) {
        showExitConfirmation();
        actionMenuPopup.dismiss();
    }

    /**
     * Every branch animates x to 0 or screenWidth - w, so the button always ends flush with a
     * side: the outer quarters go straight there and the middle half goes to the nearer side.
     * Example: width 1080, button 140, threshold 270; center 200 goes to 0, center 900 to 940, and
     * center 600 is past 540 so it also goes to 940. Only x moves; y keeps the dragged value.
     */
    private void performEdgeSnap() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        float w = fab.getWidth();
        float centerX = fab.getX() + w / 2f;

        float edgeThreshold = screenWidth / 4f;

        if (centerX < edgeThreshold) {
            fab.animate().x(0f).setDuration(280).start();
        } else if (centerX > screenWidth - edgeThreshold) {
            fab.animate().x(screenWidth - w).setDuration(280).start();
        } else {
            float targetX = centerX < screenWidth / 2f ? 0f : (screenWidth - w);
            fab.animate().x(targetX).setDuration(280).start();
        }
    }

    private void toggleMenuPopup() {
        if (actionMenuPopup == null) {
            initMenuPopup();
        }

        if (actionMenuPopup.isShowing()) {
            actionMenuPopup.dismiss();
        } else {
            // showAsDropDown puts the popup's top at the anchor's bottom plus yoff, so subtracting
            // the fab height and offsetY places it offsetY pixels above the fab's top; height 168
            // and offset 24 give yoff -192.
            int offsetY = activity.getResources()
                    .getDimensionPixelSize(R.dimen.popup_menu_vertical_offset);
            actionMenuPopup.showAsDropDown(fab, 0, -fab.getHeight() - offsetY);
        }
    }

    private void showExitConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("退出应用");
        builder.setMessage("确定要退出应用吗？");
        // finishAndRemoveTask ends the activity and also removes its task from the recents list.
        builder.setPositiveButton("确定", (dialog, which) -> activity.finishAndRemoveTask());
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
