/*
 * Main screen: loads a fixed start page in a WebView with banner and interstitial ads, and lets
 * that page drive device features through custom URL schemes. After the connectivity check,
 * shouldOverrideUrlLoading intercepts navigations. tel: and geo: go to other apps; myshock:,
 * mysound:, mytoast:, mycancle:, mynotimanager: and myurl: call the public helpers below; anything
 * else loads in the same WebView. All notification work shares id 119 (notification, channel and
 * pending-intent request code), so mycancle and both exit buttons clear the one notification
 * myNotiManager posts.
 */
package example.hospital;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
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

public class MainActivity extends Activity {
    /**
     * Holds the most recent toast built by myToast.
     */
    public Toast tmsg;
    /**
     * Loaded in onCreate and shown each time a page reaches 100 percent progress.
     */
    private InterstitialAd interstitial;
    private static final int MENU_ITEM_R2 = Menu.FIRST + 1;
    private static final int MENU_ITEM_R4 = Menu.FIRST + 3;
    private static final int MENU_ITEM_EXIT = Menu.FIRST + 8;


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
        interstitial.loadAd(adRequest2);

        // Its button first cancels notification 119, then finishes and ends the whole process with
        // System.exit(0), unlike the matching dialog in ListDrive, which only closes that screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("看診進度");
        dialog.setMessage("網路無法使用,請開啟網路");
        dialog.setIcon(R.drawable.qa);
        dialog.setCancelable(false);
        dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(119);
                finish();
                System.exit(0);
            }
        });


        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // A null active network means no connection; isAvailable covers a network that exists but
        // cannot be used.
        if ((activeNetwork != null) && activeNetwork.isAvailable()) {


            final String myURL = "https://hospital.example/system/app_Hospital_4/index.asp";


            WebView myBrowser = findViewById(R.id.mybrowser);
            myBrowser.setWebViewClient(new WebViewClient() {

            });
            final Context app = this;
            myBrowser.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Rechecked on every progress update, so a connection lost mid-load raises the
                    // same exit dialog.
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if ((activeNetwork == null) || !activeNetwork.isAvailable()) {
                        dialog.show();
                    }
                    // Title shows the percentage while loading, e.g. 60 gives a title ending in
                    // 60%, and returns to the app title at 100.
                    setTitle("目前載入..." + newProgress + "%");
                    if (newProgress == 100) {
                        setTitle("看診進度");
                        interstitial.show();
                    }
                }

                // Shows page alerts as a native dialog on the activity context app. Returning true
                // marks the alert as handled; the script resumes only when OK calls
                // result.confirm().
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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
            websettings.setJavaScriptEnabled(true);
            // Three clients are set in turn; only the last one, below, stays in effect for the
            // page's later navigations.
            myBrowser.setWebViewClient(new WebViewClient());

            myBrowser.loadUrl(myURL);

            myBrowser.setWebViewClient(new WebViewClient() {
                // Returning true for every URL means the WebView never navigates on its own:
                // ordinary links load through the explicit view.loadUrl at the end, and scheme
                // URLs run native code instead of loading. Prefixes are tested in order, and each
                // URL takes only the first branch that matches.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else if (url.startsWith("geo:")) {
                        // geo:Taipei becomes geo:0,0?q=Taipei, a place search rather than fixed
                        // coordinates.
                        String newurl = url.replace("geo:", "");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + newurl));
                        startActivity(intent);
                    } else if (url.startsWith("myshock:")) {
                        // The argument is a fixed "OK"; any text after the scheme is ignored, as
                        // it is for mysound:.
                        myShock("OK");
                    } else if (url.startsWith("mysound:")) {
                        mySound("OK");
                    } else if (url.startsWith("mytoast:")) {
                        // mytoast:12 shows a centered toast ending in 12; this text is passed on
                        // without URL-decoding.
                        String orderstr = url.replace("mytoast:", "");
                        myToast(orderstr);
                    }else if (url.startsWith("mycancle:")) {
                        String orderstr = url.replace("mycancle:", "");
                        mycancle(orderstr);
                    }else if (url.startsWith("mynotimanager:")) {
                        String orderstr = url.replace("mynotimanager:", "");
                        // mynotimanager:A%20B,C gives title "A B" and body "C". A missing comma
                        // gives an empty body, and anything after a second comma is dropped.
                        // Commas inside the text must therefore be percent-encoded, which
                        // Uri.decode then restores.
                        String aryorderstr[] = orderstr.split(",");
                        String  remindmsg=aryorderstr[0].trim();
                        String  remindcontent=aryorderstr.length > 1 ? aryorderstr[1].trim() : "";
                        remindmsg=Uri.decode(remindmsg);
                        remindcontent=Uri.decode(remindcontent);
                        myNotiManager(remindmsg,remindcontent);
                    }else if (url.startsWith("myurl:")) {
                        String orderstr = url.replace("myurl:", "");
                        myurl(orderstr);
                    }else {
                        view.loadUrl(url);
                    }
                    return true;
                }

            });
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
     * Every case breaks and then defers to super, so the return value is always Activity's own.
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
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=example.hospital";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "「看診進度」分享方式："));

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike ListDrive there is no double-press timer: back always goes back in history while any
     * exists.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final WebView myBrowser2 = findViewById(R.id.mybrowser);

        // Stays true in both back branches, so the key is consumed; other keys go to super.
        boolean result = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (keyCode == KeyEvent.KEYCODE_BACK && myBrowser2.canGoBack()) {
                myBrowser2.goBack();
            } else if (!myBrowser2.canGoBack()) {
                // Built only when there is no history, asking before the app exits.
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle("看診進度");
                dialog.setMessage("確定離開程式?");
                dialog.setIcon(R.drawable.qa);
                dialog.setCancelable(false);
                dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(119);
                        finish();
                        System.exit(0);
                    }
                });

                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.show();
            }


        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; the
     * tel: branch in the URL handler uses ACTION_VIEW instead of this method.
     */
    public void myPhone(String phone) {
        Uri uri = Uri.parse("tel:" + phone);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(it);
    }

    /**
     * Builds the same geo:0,0?q= search URI as the geo: branch of the URL handler.
     */
    public void myMap(String place) {
        Uri uri6 = Uri.parse("geo:0,0?q=" + place);
        Intent intent6 = new Intent(Intent.ACTION_VIEW, uri6);
        startActivity(intent6);

    }

    public void myShock(String toast) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Durations in ms alternate off and on, starting with off: wait 10, buzz 300, pause 30,
        // buzz 300. A repeat index of -1 plays the pattern once.
        long[] pattern = {10, 300, 30, 300};   // OFF/ON/OFF/ON...
        vibrator.vibrate(pattern, -1);

    }

    /**
     * Plays the default notification sound once; the argument is ignored.
     */
    public void mySound(String toast) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        r.play();
    }


    /**
     * Starts ListDrive with the URL under the "ID" key, which ListDrive reads back with
     * getString("ID"), so the key must match on both sides.
     */
    public void myurl(String url) {
        Intent it = new Intent(MainActivity.this,ListDrive.class);
        Bundle bundle = new Bundle();
        bundle.putString("ID", url);
        it.putExtras(bundle);
        startActivity(it);

    }

    public void myToast(String toast) {
        // Each call replaces tmsg with a new long toast centered on screen.
        tmsg = Toast.makeText(getApplicationContext(), "目前看診號碼:" + toast, Toast.LENGTH_LONG);
        tmsg.setGravity(Gravity.CENTER, 0, 0);
        tmsg.show();

    }


    /**
     * Cancels notification 119 posted by myNotiManager; the argument is ignored.
     */
    public void mycancle(String toast) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(119);

    }

    /**
     * Reuses this activity's own intent, recast as a launcher intent, as the notification's tap
     * target. Request code 119 with FLAG_UPDATE_CURRENT updates the same pending intent on every
     * call instead of adding another.
     */
    public void myNotiManager(String title,String text) {
        Intent intent = getIntent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 119, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id is the string 119 and must match setChannelId below; low importance posts
        // without sound.
        NotificationChannel channel = new NotificationChannel(String.valueOf(119), MainActivity.class.getName(), NotificationManager.IMPORTANCE_LOW);

        // 註冊 Channel
        notificationManager.createNotificationChannel(channel);


        Notification notification = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.qa)
                .setChannelId(String.valueOf(119))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
        // Notifying with id 119 replaces any earlier notification from this method, so only one is
        // ever shown, and cancel(119) elsewhere removes it.
        notificationManager.notify(119, notification);
    }



}
