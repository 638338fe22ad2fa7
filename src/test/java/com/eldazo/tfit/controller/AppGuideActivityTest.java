/*
 * Robolectric test of the guide screen's paging and its two exits. The guide is built, checked for
 * three pages and for the first page's subtitle and picture, then stepped with the next and
 * previous buttons while the page index and button visibility are asserted. On the last page, the
 * scan button starts the home activity and stores "FirstAppUser" as false. A second guide instance
 * shows that the close image also goes home.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGuideActivityTest {
	/**
	 * The activity stores its flags in this application's preferences, so "FirstAppUser" is read
	 * back through this context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pagesMoveByNextAndPreviousThenScanAndCloseGoHome() {
		AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
		assertEquals(3, guide.viewPager.getAdapter().getCount());
		// the first page holds its own pictures and subtitle
		assertEquals(guide.getString(R.string.abib_app_guide_sub), ((TextView) guide.viewPager.findViewById(R.id.guide_subtitle)).getText().toString());
		// The check compares the resource id the shown drawable was created from, so it holds
		// whatever the image looks like.
		assertEquals(R.drawable.guide_text1_en, shadowOf(((ImageView) guide.viewPager.findViewById(R.id.guide_text_img)).getDrawable()).getCreatedFromResId());

		guide.findViewById(R.id.btnSurveyNext).performClick();
		assertEquals(1, guide.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.btnSurveyPre).getVisibility());
		guide.findViewById(R.id.btnSurveyPre).performClick();
		assertEquals(0, guide.viewPager.getCurrentItem());
		guide.findViewById(R.id.btnSurveyNext).performClick();
		// Two next clicks from index 0 reach index 2, the last of the three pages, where the scan
		// button has to be visible.
		guide.findViewById(R.id.btnSurveyNext).performClick();
		assertEquals(2, guide.viewPager.getCurrentItem());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.btnScanCamera).getVisibility());

		guide.findViewById(R.id.btnScanCamera).performClick();
		assertEquals(CustomMainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		// The read defaults to true, so this passes only if the scan click wrote false.
		assertFalse(BlockUtils.getBoolean(app, "FirstAppUser", true));

		AppGuideActivity fromMenu = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
		fromMenu.findViewById(R.id.img_guide_close).performClick();
		Intent home = shadowOf(fromMenu).getNextStartedActivity();
		assertEquals(CustomMainActivity.class.getName(), home.getComponent().getClassName());
		// assertEquals compares the whole flag word, so no other flag may be set beside clear-top.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}
}
