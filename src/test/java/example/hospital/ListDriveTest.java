/*
 * Checks ListDrive, the second web screen, which loads whatever URL it gets in its "ID" extra.
 * open() builds a fresh, fully set up screen for each test. The shared helpers in MainActivityTest
 * run the page callback and menu checks, so both screens are held to the same behaviour. The tests
 * here cover what differs: the zoom and overview settings, closing when the network dialog is
 * confirmed, and a back key that closes on a quick second press.
 */
package example.hospital;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static example.hospital.MainActivityTest.BACK;
import static example.hospital.MainActivityTest.browser;
import static example.hospital.MainActivityTest.press;
import static example.hospital.MainActivityTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListDriveTest {
    /**
     * Both the URL open() hands over and the prefix of the fake history pages, so each loaded-URL
     * assertion compares against this one value.
     */
    private static final String LIST = "http://hospital.example/list.asp";

    private static ListDrive open() {
        Intent intent = new Intent(MainActivityTest.app(), ListDrive.class).putExtra("ID", LIST);
        // setup() drives the activity through create, start and resume, so the WebView has already
        // been given its URL when get() returns.
        return Robolectric.buildActivity(ListDrive.class, intent).setup().get();
    }

    @Test
    public void opensTheGivenUrlWithItsSettingsAndAds() {
        WebView browser = browser(open());
        assertEquals(LIST, shadowOf(browser).getLastLoadedUrl());
        WebSettings settings = browser.getSettings();
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(settings.getLoadWithOverviewMode());
        assertTrue(settings.getUseWideViewPort());
        // Equality with the whole list, not containment, means ListDrive logged exactly the three
        // startup ad calls, in the same order as the main screen.
        assertEquals(MainActivityTest.AD_CALLS_AT_START, MainActivityTest.adCalls());
    }

    @Test
    public void pageCallbacksShowProgressAlertsAndLostNetwork() {
        MainActivityTest.checkPageCallbacks(open());
    }

    @Test
    public void withoutNetworkTheDialogClosesTheScreen() {
        // The network must be dropped before open(), because the screen checks connectivity while
        // it is being set up.
        MainActivityTest.dropNetwork();
        ListDrive activity = open();
        // Unlike the main screen, confirming the no-network dialog here finishes the activity.
        press(shownDialog("網路無法使用,請開啟網路"), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuSharesRatesAndCloses() {
        MainActivityTest.checkMenu(open());
    }

    @Test
    public void backGoesBackAndASecondBackWithinTwoSecondsCloses() {
        ListDrive activity = open();
        WebView browser = browser(activity);
        // Three pushed entries leave page=3 as current with two pages behind it, so the WebView
        // can go back.
        for (int page = 1; page <= 3; page++) {
            shadowOf(browser).pushEntryToHistory(LIST + "?page=" + page);
        }
        // The first press with history goes back one page and keeps the screen open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // No clock time is advanced between the two presses, so the second counts as inside the
        // window: the go-back count stays at 1 and the toast is shown instead of a second step
        // back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals("連按2次直接離開畫面!!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryAsksBeforeClosing() {
        ListDrive activity = open();
        // With no history, back asks for confirmation instead of closing at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        press(shownDialog("確定離開此畫面?"), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
