/*
 * Tests MainActivity, the hospital web screen, and holds the helpers ListDriveTest reuses. Every
 * helper reads Robolectric shadows: the WebView by id, the next started intent, the "Ads" log
 * lines that the stub ad classes write, and the latest alert dialog. dropNetwork() must run before
 * whatever check should see no connection. checkPageCallbacks and checkMenu accept any Activity,
 * so both screens go through identical assertions.
 */
package example.hospital;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the main screen loads at start; it also serves as the origin URL handed to
     * onJsAlert.
     */
    static final String PAGE = "https://hospital.example/system/app_Hospital_4/index.asp";
    /**
     * The ad log lines in the order the stub classes write them at startup: banner load, then the
     * interstitial's unit id, then its load.
     */
    static final List<String> AD_CALLS_AT_START = List.of("banner loadAd",
            "interstitial unit ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", "interstitial loadAd");
    /**
     * A key-down event for back, passed to onKeyDown together with its key code.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static MainActivity start() {
        // A launcher intent, as the home screen would send; setup() runs the activity through
        // resume.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static WebView browser(Activity activity) {
        return activity.findViewById(R.id.mybrowser);
    }

    /** The action and data of the next activity started, as "ACTION data". */
    static String started(Activity activity) {
        // The shadow hands out started intents one at a time, so consecutive calls see consecutive
        // starts; with none left it returns null and the next line throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    static void dropNetwork() {
        // A null active network is what the app treats as no connection.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static List<String> adCalls() {
        List<String> calls = new ArrayList<>();
        // Only messages tagged "Ads" are kept, in logged order, so other log output never disturbs
        // the comparisons.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            calls.add(item.msg);
        }
        return calls;
    }

    static AlertDialog shownDialog(String message) {
        // If no dialog has been shown this returns null, and the test fails on isShowing rather
        // than on the message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage());
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        // The dialog passes the click to its listener and dismisses itself through main-looper
        // messages, so idling the looper makes the listener's effects, such as finishing, visible
        // before the next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Progress titles, the interstitial at 100, a page's alert, and a lost network. */
    static void checkPageCallbacks(Activity activity) {
        WebView browser = browser(activity);
        // The chrome client the activity installed; calling it directly stands in for the WebView
        // reporting progress.
        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        // At 40 the title shows the percentage and the interstitial is not shown yet; only 100
        // restores the app title and shows the ad.
        chrome.onProgressChanged(browser, 40);
        assertEquals("目前載入...40%", activity.getTitle().toString());
        assertFalse(adCalls().contains("interstitial show"));
        chrome.onProgressChanged(browser, 100);
        assertEquals("看診進度", activity.getTitle().toString());
        assertTrue(adCalls().contains("interstitial show"));

        // A one-element array, because the lambda below can only write to an effectively final
        // variable.
        boolean[] confirmed = {false};
        // Returning true means the app shows the alert itself; the receiver records the result, so
        // confirmed[0] becomes true only if the positive button confirms it.
        assertTrue(chrome.onJsAlert(browser, PAGE, "請稍候", new JsResult(r -> confirmed[0] = r.getResult())));
        AlertDialog alert = shownDialog("請稍候");
        assertEquals("JavaScript Dialog", shadowOf(alert).getTitle().toString());
        press(alert, BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        dropNetwork();
        // Any progress update re-checks the network, so losing it mid-load brings up the
        // no-network dialog.
        chrome.onProgressChanged(browser, 60);
        shownDialog("網路無法使用,請開啟網路");
    }

    /** 分享, 幫我加油 and 離開, as the screen's options menu offers them. */
    static void checkMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // The app fills the RoboMenu, and its items are read by position: 0 share, 1 rate, 2 exit.
        activity.onCreateOptionsMenu(menu);
        assertEquals("分享", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("「看診進度」分享方式：", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real share intent, a plain-text store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=example.hospital",
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("幫我加油", menu.getItem(1).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(1));
        // Rating opens the store through a market: URI instead of the web link used for sharing.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=example.hospital", started(activity));

        assertEquals("離開", menu.getItem(2).getTitle().toString());
        assertFalse(activity.isFinishing());
        activity.onOptionsItemSelected(menu.getItem(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsOnTheHospitalPage() {
        WebView browser = browser(start());
        assertEquals(PAGE, shadowOf(browser).getLastLoadedUrl());
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertTrue(browser.getSettings().supportZoom());
        assertEquals(AD_CALLS_AT_START, adCalls());
    }

    @Test
    public void withoutNetworkAtStartShowsTheNoNetworkDialog() {
        dropNetwork();
        MainActivity activity = start();
        AlertDialog dialog = shownDialog("網路無法使用,請開啟網路");
        // The no-network dialog carries the app title and the qa icon, and with no connection
        // nothing is loaded at all.
        assertEquals("看診進度", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.qa, shadowOf(dialog).getIconId());
        assertNull(shadowOf(browser(activity)).getLastLoadedUrl());
    }

    @Test
    public void pageCallbacksShowProgressAlertsAndLostNetwork() {
        checkPageCallbacks(start());
    }

    @Test
    public void pageLinksReachTheirActions() {
        MainActivity activity = start();
        WebView browser = browser(activity);
        WebViewClient links = shadowOf(browser).getWebViewClient();

        // True means the WebView does not load the link itself. A tel: link starts ACTION_VIEW,
        // while the public myPhone starts ACTION_DIAL.
        assertTrue(links.shouldOverrideUrlLoading(browser, "tel:0212345678"));
        assertEquals(Intent.ACTION_VIEW + " tel:0212345678", started(activity));
        // The place after geo: becomes a map query, as in geo:台北車站 giving geo:0,0?q=台北車站.
        links.shouldOverrideUrlLoading(browser, "geo:台北車站");
        assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=台北車站", started(activity));

        links.shouldOverrideUrlLoading(browser, "myshock:");
        // The values are those the app passes to the vibrator; the pattern alternates wait and
        // vibrate times in milliseconds.
        assertArrayEquals(new long[] {10, 300, 30, 300},
                shadowOf(app().getSystemService(Vibrator.class)).getPattern());

        // the host gets a notification sound and ring volume, as a phone has
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The shadow media player only accepts data sources it has info for (a 1000 ms clip that
        // prepares at once); the listener then collects every player the app creates, so the first
        // one must be playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        links.shouldOverrideUrlLoading(browser, "mysound:");
        assertTrue(players.get(0).isPlaying());

        // The number after mytoast: is put into a centred toast, so 17 gives 目前看診號碼:17.
        links.shouldOverrideUrlLoading(browser, "mytoast:17");
        assertEquals("目前看診號碼:17", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Title and text are each URI-encoded, so the comma inside "快到了, 請準備" stays in the text;
        // only the unencoded comma separates the two fields.
        links.shouldOverrideUrlLoading(browser,
                "mynotimanager:" + Uri.encode("看診提醒") + "," + Uri.encode("快到了, 請準備"));
        // The notification is posted under id 119 on channel "119", and tapping it reopens
        // MainActivity.
        Notification notification = shadowOf(notifications).getNotification(119);
        assertEquals("119", notification.getChannelId());
        assertEquals("看診提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快到了, 請準備", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The scheme is spelled mycancle as the app expects; it removes notification 119.
        links.shouldOverrideUrlLoading(browser, "mycancle:");
        assertNull(shadowOf(notifications).getNotification(119));

        // Everything after myurl: goes to ListDrive as its "ID" extra.
        links.shouldOverrideUrlLoading(browser, "myurl:http://hospital.example/list.asp");
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListDrive.class.getName(), list.getComponent().getClassName());
        assertEquals("http://hospital.example/list.asp", list.getStringExtra("ID"));

        // Any other URL is loaded in the same WebView.
        links.shouldOverrideUrlLoading(browser, "http://hospital.example/next.asp");
        assertEquals("http://hospital.example/next.asp", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void optionsMenuSharesRatesAndCloses() {
        checkMenu(start());
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeLeaving() {
        MainActivity activity = start();
        WebView browser = browser(activity);
        // With no history, back asks before leaving, and the negative button keeps the app open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        press(shownDialog("確定離開程式?"), BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // Two entries give one page to go back to, so back calls goBack once instead of asking.
        shadowOf(browser).pushEntryToHistory(PAGE);
        shadowOf(browser).pushEntryToHistory("http://hospital.example/next.asp");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        // Keys other than back are not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void publicCallsDialAndMap() {
        MainActivity activity = start();
        // The public calls dial with ACTION_DIAL, unlike the tel: link, which uses ACTION_VIEW.
        activity.myPhone("0212345678");
        assertEquals(Intent.ACTION_DIAL + " tel:0212345678", started(activity));
        activity.myMap("台北車站");
        assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=台北車站", started(activity));
    }
}
