/*
 * Static helpers for the messenger's Android screens: binding a contact's name, status text and
 * presence icon into views, shortening text, placing toasts, and starting the login, sign-out,
 * exit and conversation screens. Presence icons come from one process-wide drawable cache that all
 * callers share. joinConversation asks the messenger service to join, and OpenChatCallback, bound
 * to the activity's retained fragment, opens the conversation once the join succeeds and the host
 * activity reports that dialogs can be shown.
 */
package com.norberen.messenger.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norberen.messenger.android.FragmentCallback;
import com.norberen.messenger.android.LoginActivity;
import com.norberen.messenger.android.MessengerAbsActivity;
import com.norberen.messenger.android.MessengerMain;
import com.norberen.messenger.android.R;
import com.norberen.messenger.android.RetainedFragment;
import com.norberen.messenger.android.database.Contact;
import com.norberen.messenger.android.database.Conversation;
import com.novell.chat.PresenceStatus;

import java.io.InputStream;

public class ViewUtils {

    /**
     * Created lazily and keyed by drawable resource id, so each resource is loaded once, through
     * whichever context asks first, and the same Drawable instance is returned to every caller.
     */
    private static SparseArray<Drawable> drawableCache;

    /**
     * Synchronized on the class so that lazy creation and cache insertion happen one caller at a
     * time.
     */
    public static synchronized Drawable getCachedDrawable(Context context, int drawableResource) {
        if (drawableCache == null) {
            drawableCache = new SparseArray<Drawable>();
        }
        Drawable result = drawableCache.get(drawableResource);
        if (result == null) {
            result = context.getResources().getDrawable(drawableResource);
            drawableCache.put(drawableResource, result);
        }
        return result;
    }

    /**
     * Returns an empty string when the widget or its text is null.
     */
    public static String getTextOrEmpty(EditText editText) {
        return (editText != null && editText.getText() != null) ?
                editText.getText().toString() :
                "";
    }

    /**
     * Null, empty or short-enough strings come back unchanged. Otherwise the text is cut at the
     * last comma at or before maxLength, or at maxLength - 1 characters when there is none, and
     * "..." is appended, so the result can be longer than maxLength. Example: "alice, bob, carol"
     * with maxLength 10 finds the comma at index 10 and gives "alice, bob...".
     */
    public static String truncateAtComma(String str, int maxLength) {
        String res = str;
        if (!TextUtils.isEmpty(res) && ((res.length() > maxLength))) {
            int lastCommaIndex = res.lastIndexOf(',', maxLength);
            if (lastCommaIndex == -1)
                res = res.substring(0, maxLength - 1) + "...";
            else
                res = res.substring(0, lastCommaIndex) + "...";
        }
        return res;
    }

    public static void exitApp(Activity activity) {
        // FLAG_ACTIVITY_CLEAR_TOP brings a running MessengerMain forward and finishes the
        // activities above it; the "exit_app" extra is the only data passed.
        final Intent intent = new Intent(activity.getApplicationContext(), MessengerMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("exit_app", true);
        activity.startActivity(intent);
    }

    public static void signOut(Context context) {
        // Sign-out is asked for by the intent action alone, again clearing the activities above
        // MessengerMain.
        final Intent signOutIntent = new Intent(context, MessengerMain.class);
        signOutIntent.setAction("com.novell.messenger.android.SIGNOUT");
        signOutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(signOutIntent);
    }

    public static void bindContact(Context context, ImageView statusUserIcon, TextView messageUserName , TextView statusText , Contact user) {
        // A null contact leaves the views untouched, and any of the three views may be null and is
        // then skipped.
        if (user != null) {
            if (statusText != null) {
                setOptionalText(statusText,user.getDisplayStatus(context.getResources()));
            }

            if (statusUserIcon != null)
                setStatusIcon(context, statusUserIcon, user);

            if (messageUserName != null) {
                setTextSafe(messageUserName, user.getDisplayName());
                applyContactTextStyle(context, messageUserName, user);
            }
        }
    }

    private static void setStatusIcon(Context context, ImageView statusUserIcon, Contact user) {
        statusUserIcon.setImageDrawable(getStatusDrawable(context, user.getPresence()));
    }


    public static void setGroupIcon(Context context, ImageView statusUserIcon, boolean isOpen) {

        // Unlike the presence icons, these drawables are loaded fresh on each call rather than
        // taken from the cache.
        if (isOpen == true) {
            statusUserIcon
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.group));
        } else {
            statusUserIcon
                    .setImageDrawable(context.getResources().getDrawable(R.drawable.group_closed));
        }
    }

    private static void applyContactTextStyle(Context context, TextView messageUserName, Contact user) {
        // Weight and color depend on separate checks, so a contact that is neither online nor
        // offline gets normal weight and the display name color.
        if (user.isOnline())
            messageUserName.setTypeface(null, Typeface.BOLD);
        else
            messageUserName.setTypeface(null, Typeface.NORMAL);

        if (user.isOffline())
            messageUserName.setTextColor(context.getResources().getColor(R.color.generic_grey));
        else
            messageUserName.setTextColor(context.getResources().getColor(R.color.display_name_color));
    }

    /**
     * Resets the weight and color that applyContactTextStyle may have set on the same view.
     */
    public static void setPlainName(Context context, TextView name, String groupName) {
        name.setText(groupName);
        name.setTypeface(null, Typeface.NORMAL);

        name.setTextColor(context.getResources().getColor(R.color.display_name_color));
    }

    public static void startLogin(FragmentActivity activity) {
        startLoginForResult(activity,new Bundle());
    }

    public static void startLoginForResult(FragmentActivity activity, Bundle data) {
        // Does nothing for a null or finishing activity; the result comes back with request code
        // 0.
        if (activity != null && !activity.isFinishing()) {
            final Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtras(data);
            activity.startActivityForResult(loginIntent, 0);
        }
    }

    public static void showToastAbove(FragmentActivity activity, View view, String msg) {
        // The view's parent must be a View, because its height sets how far above the view the
        // toast appears.
        final int parentHeight = ((View) view.getParent()).getHeight();

        // Get the global visible rect of the view - it's x,y position
        // relative to its root's top left corner
        final Rect vr = new Rect();
        final boolean visible = view.getGlobalVisibleRect(vr);

        int toastOffsetX = 0;
        int toastOffsetY = 0;

        // CENTER gravity offsets count from the screen center. Example: a root of 1080x1920 has
        // its center at (540, 960); a view spanning x 100 to 300 and y 1500 to 1600 has its center
        // at (200, 1550); with a parent height of 200 the offsets are (-340, 390). A view that is
        // not visible leaves both offsets at 0, so the toast is centered.
        if (visible) {
            View root = view.getRootView();
            final int rootR = root.getRight();
            final int rootB = root.getBottom();

            final int rootCenterX = rootR / 2;
            final int rootCenterY = rootB / 2;

            final int positionParentCenterX = (vr.right - vr.left) / 2 + vr.left;
            final int positionParentCenterY = (vr.bottom - vr.top) / 2 + vr.top;

            toastOffsetX = positionParentCenterX - rootCenterX;
            toastOffsetY = positionParentCenterY - rootCenterY - parentHeight;
        }

        // Show toast
        final Toast t = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, toastOffsetX, toastOffsetY);
        t.show();
    }
    private static void setTextSafe(TextView textView, String text) {
        textView.setText(text);
    }

    public static void joinConversation(MessengerAbsActivity activity, String guid) {
        // The result arrives through the callback, which reaches the activity through its retained
        // fragment rather than holding the activity itself.
        activity.getMessengerService().joinConversation(guid, new OpenChatCallback(activity.getCallbackHandler()));
    }


    static private class OpenChatCallback extends FragmentCallback<Conversation> {

        public OpenChatCallback(RetainedFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Conversation entity) {
            MessengerAbsActivity activityForResult = getHostActivity();

            // Opens the conversation only when the host activity reports that dialogs can be
            // shown; otherwise the result is dropped.
            if (activityForResult.isSafeToShowDialogs()) {
                MessengerMain.openConversation(activityForResult, entity.getId(), null);
            }
        }

        @Override
        public void onError(int status, Throwable throwable) {
        }
        public MessengerAbsActivity getHostActivity() {
            // Takes whichever activity the fragment is attached to when the callback runs, cast to
            // MessengerAbsActivity.
            return (MessengerAbsActivity) getFragment().getActivity();
        }

    }

    public static void closeQuietly(InputStream is){
        // A null stream is ignored, and any exception from close is swallowed.
        if (is!=null){
            try{
                is.close();
            }catch (Exception e){}
        }
    }

    public static boolean isSameStatus(PresenceStatus status, PresenceStatus other) {
        // Both statuses must be non-null; names are compared with TextUtils.equals, so two null
        // names count as equal.
        return status.getType() == other.getType() &&
                (TextUtils.equals(status.getName(), other.getName()));
    }

    public static Drawable getStatusDrawable(Context ctx, int status) {
        Drawable d = null;
        // 0, 1 and 6 map to the offline icon, 2 to online, 3 to busy, and 4 or 5 to away; any
        // other value returns null.
        switch (status) {
            case 0:
                d = getCachedDrawable(ctx, R.drawable.offline);
                break;
            case 1:
                d = getCachedDrawable(ctx, R.drawable.offline);
                break;
            case 2:
                d = getCachedDrawable(ctx, R.drawable.online);
                break;
            case 3:
                d = getCachedDrawable(ctx, R.drawable.busy);
                break;
            case 4:
            case 5:
                d = getCachedDrawable(ctx, R.drawable.away);
                break;
            case 6:
                d = getCachedDrawable(ctx, R.drawable.offline);
                break;
        }
        return d;
    }

    private static void setOptionalText(TextView view, String text) {
        // Null or empty text hides the view with GONE, which frees its space in the layout, and
        // clears any old text.
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }
}
