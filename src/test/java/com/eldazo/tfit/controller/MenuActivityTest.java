/*
 * Robolectric tests of the settings menu. open builds a fully set-up MenuActivity, and click
 * presses a view, drains the main looper and returns the next started intent or null, so each
 * check sees what one row did. The tests cover switch state kept across instances, a version line
 * and update row driven by stored "MarketVersion" values, and rows that open the guide, survey and
 * web pages. They also cover an admin entry reached after six taps and a logout that clears the
 * stored admin flags.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import web.bridge.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private MenuActivity open() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    /**
     * Returns null when the click started nothing. getNextStartedActivity also takes the intent
     * off Robolectric's queue, so a later click sees only what it started.
     */
    private Intent click(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        // Idling first lets handlers that post to the main looper start their activity before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void switchesKeepTheirStateAcrossAReopen() {
        ActivityController<MenuActivity> first = Robolectric.buildActivity(MenuActivity.class).setup();
        assertTrue(((Switch) first.get().findViewById(R.id.swtSound)).isChecked());
        ((Switch) first.get().findViewById(R.id.swtSound)).setChecked(false);
        // Destroying the first instance before reopening shows that the unchecked sound switch was
        // stored, not just kept in a live view.
        first.pause().stop().destroy();

        MenuActivity menu = open();
        assertFalse(((Switch) menu.findViewById(R.id.swtSound)).isChecked());
        // Vibration was never touched, so it shows its default checked state.
        assertTrue(((Switch) menu.findViewById(R.id.swtVibration)).isChecked());
    }

    @Test
    public void versionLineAndUpdateRowFollowTheStoreVersion() {
        MenuActivity menu = open();
        assertEquals("Ver 1.0.0", ((TextView) menu.findViewById(R.id.txtAppVersion)).getText().toString());
        // With no market version stored, the update row starts nothing and shows the
        // menu_set_version_desc2 toast instead.
        assertNull(click(menu, R.id.menuAppUpdate));
        assertEquals(menu.getString(R.string.menu_set_version_desc2), ShadowToast.getTextOfLatestToast());

        // "Y" marks a newer store version. Its number is then appended in parentheses to the
        // version line, giving "Ver 1.0.0 (2.0.0)", and the update row opens the store page for
        // the package.
        BlockUtils.setString(menu, "MarketVersion", "Y");
        BlockUtils.setString(menu, "MarketVersionInfo", "2.0.0");
        menu = open();
        assertEquals("Ver 1.0.0 (2.0.0)", ((TextView) menu.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals("market://details?id=com.eldazo.tifit", click(menu, R.id.menuAppUpdate).getDataString());
    }

    @Test
    public void rowsOpenTheirScreensAndBackCloses() {
        MenuActivity menu = open();
        assertEquals(AppGuideActivity.class.getName(), click(menu, R.id.menuAppGuide).getComponent().getClassName());
        Intent survey = click(menu, R.id.menuUserInfo);
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("Y", survey.getStringExtra("isPrivicyCheck"));
        Intent terms = click(menu, R.id.userCnt);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // A WebViewActivity is built from the captured intent to check the page it loads and the
        // WebBridge it registers under "htmlEventHandler".
        WebView page = (WebView) Robolectric.buildActivity(WebViewActivity.class, terms).setup().get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/tfit/termsOfUse.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("htmlEventHandler") instanceof WebBridge);
        assertEquals("tfit/privacyPolicy.html", click(menu, R.id.infoPolicy).getStringExtra("url"));

        click(menu, R.id.btnMenuBack);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void sixAdminTapsOpenLoginAndAdminModeShowsLogout() {
        MenuActivity menu = open();
        // Five taps start nothing, and the sixth opens AdminModeActivity, so the count of taps is
        // kept by the live menu instance.
        for (int i = 0; i < 5; i++) {
            assertNull(click(menu, R.id.btnAdminMenu));
        }
        assertEquals(AdminModeActivity.class.getName(), click(menu, R.id.btnAdminMenu).getComponent().getClassName());

        BlockUtils.setBoolean(menu, "adminModeVisible", true); // as a passed login leaves it
        // A new instance is needed because the admin state is read when the menu is set up.
        menu = open();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menuLogout).getVisibility());
        assertEquals(menu.getString(R.string.menu_set_logout),
                ((TextView) menu.findViewById(R.id.txt_menu_admin_title)).getText().toString());
        // In admin mode the menu stores "ADMIN_YN" as "Y". Logout hides its row, writes "N" and
        // sets "adminModeVisible" to false, which is read with default true so only a real write
        // passes.
        assertEquals("Y", BlockUtils.getString(menu, "ADMIN_YN", ""));

        click(menu, R.id.menuLogout);
        assertEquals(View.GONE, menu.findViewById(R.id.menuLogout).getVisibility());
        assertFalse(BlockUtils.getBoolean(menu, "adminModeVisible", true));
        assertEquals("N", BlockUtils.getString(menu, "ADMIN_YN", ""));
    }
}
