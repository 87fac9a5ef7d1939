/*
 * Shows the page whose address arrives in the launching intent's "ID" extra inside a WebView, with
 * a banner ad and an interstitial ad. onCreate checks connectivity first. It either configures and
 * loads the WebView, or shows a blocking dialog whose only button closes this activity. The
 * WebChromeClient rechecks connectivity on every progress update and reuses that same dialog. The
 * options menu offers share, store-page and exit entries. onKeyDown steps back through WebView
 * history and uses exitTime to turn two back presses within two seconds into closing the screen.
 */
package example.hospital;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ListDrive extends Activity {
    public Toast tmsg;
    /**
     * Time in milliseconds of the last back press that moved the WebView back; it starts at 0, so
     * the first press always counts as more than 2000 ms later.
     */
    private long exitTime = 0;
    /**
     * Created and loaded in onCreate; show() is called each time page progress reaches 100.
     */
    private InterstitialAd interstitial;
    /**
     * Item ids are Menu.FIRST plus an offset; onOptionsItemSelected switches on these same
     * constants, so they must stay distinct.
     */
    private static final int MENU_ITEM_R2 = Menu.FIRST + 1;
    private static final int MENU_ITEM_R4 = Menu.FIRST + 3;
    private static final int MENU_ITEM_EXIT = Menu.FIRST + 8;


    /**
     * Works in a fixed order: ads first, then the offline dialog, then either the WebView set-up
     * or that dialog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView AdView1 = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView1.loadAd(adRequest);

        String myID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(myID);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        // Loading starts here so that it runs alongside the page load that later triggers show().
        interstitial.loadAd(adRequest2);


        // getExtras() returns null when the intent carries no extras, so this screen expects to be
        // started with an "ID" string, as MainActivity.myurl does.
        Bundle bundle = getIntent().getExtras();
        final String myURL = bundle.getString("ID");

        // One non-cancelable dialog serves both the initial offline case and the offline check
        // during loading; its only button finishes this activity and returns to the caller.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ListDrive.this);
        dialog.setTitle("看診進度");
        dialog.setMessage("網路無法使用,請開啟網路");
        dialog.setIcon(R.drawable.qa);
        dialog.setCancelable(false);
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // A null active network means no connection at all; isAvailable covers a network that
        // exists but cannot be used.
        if ((activeNetwork != null) && activeNetwork.isAvailable()) {

            WebView myBrowser = findViewById(R.id.mybrowser);
            myBrowser.setWebViewClient(new WebViewClient() {
            });
            final Context app = this;
            myBrowser.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Connectivity is read again on each progress callback, so losing the network
                    // mid-load raises the same dialog.
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if ((activeNetwork == null) || !activeNetwork.isAvailable()) {
                        dialog.show();
                    }

                    // The activity title tracks load progress, e.g. 45 gives a title ending in
                    // 45%; at 100 it is reset to the screen's name.
                    setTitle("目前載入..." + newProgress + "%");
                    if (newProgress == 100) {
                        setTitle("看診進度");
                        interstitial.show();
                    }
                }

                // Assures that javascript alerts are shown
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Uses the activity context captured in app, because inside this anonymous
                    // class this is the WebChromeClient. Returning true tells the WebView the
                    // alert is handled, and the page's script waits until result.confirm() runs
                    // from the OK button; setCancelable(false) keeps the dialog from closing
                    // without that confirm.
                    new AlertDialog.Builder(app)
                            .setTitle("JavaScript Dialog")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

            });

            WebSettings websettings = myBrowser.getSettings();
            websettings.setSupportZoom(true);
            websettings.setBuiltInZoomControls(true);
            websettings.setDisplayZoomControls(false);
            websettings.setJavaScriptEnabled(true);

            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser; it replaces the client set earlier.
            myBrowser.setWebViewClient(new WebViewClient());
            myBrowser.loadUrl(myURL);

            // Together these settings lay out wide pages zoomed out to the screen width.
            myBrowser.getSettings().setLoadWithOverviewMode(true);
            myBrowser.getSettings().setUseWideViewPort(true);
        } else {
            dialog.show();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Group id and order are 2, 4 and 9, so the entries appear as share, rate, then exit.
        menu.add(2, MENU_ITEM_R2, 2, "分享");
        menu.add(4, MENU_ITEM_R4, 4, "幫我加油");
        menu.add(9, MENU_ITEM_EXIT, 9, "離開");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every case breaks and then defers to the superclass, so the return value is always whatever
     * Activity returns.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case MENU_ITEM_EXIT:
                finish();
                break;
            case MENU_ITEM_R4:
                Uri uri4 = Uri.parse("market://details?id=example.hospital");
                Intent intent4 = new Intent(Intent.ACTION_VIEW, uri4);
                startActivity(intent4);
                break;
            case MENU_ITEM_R2:
                // Shares the store link as plain text through a chooser, so the user picks the
                // target app each time.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=example.hospital";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "「看診進度」分享方式："));

                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The exit-confirm dialog is built on every key press but shown only for back when there
        // is no history.
        final WebView myBrowser2 = findViewById(R.id.mybrowser);

        AlertDialog.Builder dialog = new AlertDialog.Builder(ListDrive.this);
        dialog.setTitle("看診進度");
        dialog.setMessage("確定離開此畫面?");
        dialog.setIcon(R.drawable.qa);
        dialog.setCancelable(false);
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Stays true in both back branches, so the back key is consumed; any other key falls
        // through to super.
        boolean result = true;

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (keyCode == KeyEvent.KEYCODE_BACK && myBrowser2.canGoBack()) {
                // With exitTime 0, the first back press goes back in history and records the time.
                // A second press 1500 ms later finishes the screen with a toast. A press 2500 ms
                // later goes back again and restarts the two-second window.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    exitTime = System.currentTimeMillis();
                    myBrowser2.goBack();
                } else {
                    Toast.makeText(getApplicationContext(), "連按2次直接離開畫面!!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (!myBrowser2.canGoBack()) {
                dialog.show();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
