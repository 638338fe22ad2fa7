/*
 * Checks the survey screen. OK with no gender shows a warning. A chosen gender and age are stored
 * through BlockUtils and lead to the guide, and a reopened survey marks the saved answers and
 * hides Skip. Skip asks first, and for a returning user the dialog's negative button leads home.
 */
package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SurveyActivity open() {
		return Robolectric.buildActivity(SurveyActivity.class).setup().get();
	}

	private String nextScreen(SurveyActivity survey) {
		return shadowOf(survey).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void okNeedsAGenderThenSavesAndTheAnswersShowAgain() {
		SurveyActivity survey = open();
		// Age is unset too, yet the message asked for is the gender one, so gender is the answer
		// checked here.
		survey.findViewById(R.id.btnSurveyOk).performClick();
		assertEquals(survey.getString(R.string.earthniq_check_gender), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		survey.findViewById(R.id.btnFemale).performClick();
		survey.findViewById(R.id.btnAge30).performClick();
		survey.findViewById(R.id.btnSurveyOk).performClick();
		assertEquals("F", BlockUtils.getString(app, "userGender", null));
		assertEquals("30", BlockUtils.getString(app, "userAge", null));
		assertEquals(AppGuideActivity.class.getName(), nextScreen(survey));
		assertTrue(survey.isFinishing());

		SurveyActivity again = open();
		// On reopening with saved answers, black text marks each chosen button.
		assertEquals(Color.BLACK, ((TextView) again.findViewById(R.id.btnFemale)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) again.findViewById(R.id.btnAge30)).getCurrentTextColor());
		// Once answers are saved, Skip is hidden.
		assertEquals(View.GONE, again.findViewById(R.id.btnSurveySkip).getVisibility());
	}

	@Test
	public void skipAsksThenGoesOnHomeForAReturningUser() {
		BlockUtils.putBoolean(app, "FirstAppUser", false);
		SurveyActivity survey = open();
		survey.findViewById(R.id.btnSurveySkip).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(survey.getString(R.string.abib_survey_pop_skip), shadowOf(ask).getMessage().toString());
		// Here it is the negative button that goes on. Idling lets any posted start run before it
		// is read.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CustomMainActivity.class.getName(), nextScreen(survey));
	}
}
