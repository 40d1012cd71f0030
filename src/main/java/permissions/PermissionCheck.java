package permissions;

import android.Manifest;
import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionCheck {
    /**
     * Answers whether the camera permission, which every file-upload permission request asks for,
     * is granted.
     */
    public static int checkSelf(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
    }
}
