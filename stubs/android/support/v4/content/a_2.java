package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's context helper under the obfuscated name the players use;
 * it hands on to {@link ContextCompat}.
 */
public final class a_2 {

    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
