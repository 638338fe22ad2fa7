/*
 * Exposes methods to JavaScript in a WebView; each annotated method can be called from page
 * script, and the WebView calls them off the main thread. Methods that touch the WebView or press
 * back post a Runnable to the supplied handler, while the others start activities directly.
 * Answers reach the page by loading a javascript: URL that calls a page function, so
 * setCurLanguage and returnPermission must exist in the loaded page.
 */
package web.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.scanlog.BlockUtils;
import com.eldazo.tfit.controller.CustomMainActivity;
import com.eldazo.tfit.controller.PermissionInfoActivity;
import com.eldazo.tfit.controller.SplashActivity;

public class WebBridge {

    /**
     * The activity launches most intents and finishes itself, the context launches the navigation
     * intents, and the handler must run on the WebView's thread because posted tasks call webView.
     */
    public Activity activity = null;
    public Context context = null;
    public WebView webView = null;
    public Handler handler = null;

    public WebBridge(Activity activity, Context context, Handler handler, WebView webView) {
        // Unused handler; it is never kept or sent any message.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                throw new NullPointerException();
            }
        };
        this.activity = activity;
        this.context = context;
        this.handler = handler;
        this.webView = webView;
    }

    /**
     * Looks up a string resource by name; an unknown name makes getIdentifier return 0 and
     * getString throw, which is logged, and the empty string is returned.
     */
    @JavascriptInterface
    public String getString(String name) {
        String result = "";
        try{
            int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
            result = activity.getResources().getString(id);
        }catch(Exception e) {
            Log.e("CertiJavascriptMethod", e.toString());
        }
        return result;
    }

    /**
     * Loads the URL in this same WebView, unlike moveUrl, which hands it to another app through
     * ACTION_VIEW.
     */
    @JavascriptInterface
    public void goUrl(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * CLEAR_TOP removes the activities above CustomMainActivity if it is already in the task, and
     * then the current activity finishes.
     */
    @JavascriptInterface
    public void goMain() {
        Intent triggerActivityIntent = new Intent(context, CustomMainActivity.class);
        triggerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(triggerActivityIntent);
        activity.finish();
    }

    @JavascriptInterface
    public void goMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * The whole string becomes the dial Uri, so the page is expected to pass the tel: scheme, as
     * in "tel:123"; a failed launch is logged instead of thrown.
     */
    @JavascriptInterface
    public void onCallNumber(String telNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telNumber));
            webView.getContext().startActivity(intent);
        } catch(Exception e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    @JavascriptInterface
    public void moveUrl(final String url) {
        handler.post(new OpenUrlTask(WebBridge.this, url));
    }

    @JavascriptInterface
    public void showPermisionAcitivity() {
        Intent triggerActivityIntent = new Intent(context, PermissionInfoActivity.class);
        triggerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(triggerActivityIntent);
        activity.finish();
    }

    /**
     * Casts the context, so this works only when the context passed in is an Activity; any other
     * context throws ClassCastException.
     */
    @JavascriptInterface
    public void closeWebView() {
        ((Activity)context).finish();
    }

    /**
     * Nothing is returned directly; the language is sent back by calling the page's
     * setCurLanguage, with the value inside single quotes.
     */
    @JavascriptInterface
    public void getCurLanguage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String curLanguage = BlockUtils.getCurrentLanguage(context);
                webView.loadUrl("javascript:setCurLanguage('" + curLanguage + "')");
            }
        });
    }

    @JavascriptInterface
    public void backPress() {
        Log.e("CertiJavascriptMethod","backPress");
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Reads permission state on the calling thread through the static SplashActivity.instance,
     * which must already be set, then posts the answer to the page as the string 'true' or
     * 'false'.
     */
    @JavascriptInterface
    public void havePermissionCheck() {
        final boolean hasPermissions = SplashActivity.instance.hasRequiredPermissions();

        Log.e(">>>>", hasPermissions + "");

        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:returnPermission('" + hasPermissions + "')");
            }
        });
    }

    @JavascriptInterface
    public void openAppMap() {
        Uri gmmIntentUri = Uri.parse("geo:38.899533,-77.036476");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        activity.startActivity(mapIntent);
    }

    @JavascriptInterface
    public void openAppContact() {
        Intent contactIntent = new Intent(Intent.ACTION_VIEW);
        contactIntent.setData(ContactsContract.Contacts.CONTENT_URI);
        activity.startActivity(contactIntent);
    }

    /**
     * Opens the messaging app by MIME type with an empty message body.
     */
    @JavascriptInterface
    public void openAppMessage() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.putExtra("sms_body", "");
        smsIntent.setType("vnd.android-dir/mms-sms");
        activity.startActivity(smsIntent);
    }
}
