/*
 * Three-page app guide: a ViewPager is fed by IconArrayAdapter with per-page drawables and
 * strings, and guideTexts is chosen from the language BlockUtils reports before the adapter is
 * built. A page-change listener shows or hides the previous, next and scan buttons, and one shared
 * click listener either moves between pages or leaves the guide. The close icon always sets
 * FirstAppUser to false and opens CustomMainActivity. The scan button does the same only on a
 * first run.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.scanlog.BlockUtils;
import app.ui.adapter.IconArrayAdapter;

import com.eldazo.tifit.R;

/**
 * 앱 가이드 화면
 */
public class AppGuideActivity extends Activity {

	public ViewPager viewPager;
	/**
	 * A field initializer captures the Activity itself as the Context the listeners use.
	 */
	public Context context = this;

	{
		// 색상 값 파싱 (결과는 사용하지 않음)
		Color.parseColor("#A8D6EE");
		Color.parseColor("#FFC7D0");
		Color.parseColor("#6C6C6C");
	}
	
	/**
	 * guideImages, guideMainImages, guideTexts and guideSubtitles each hold one entry per page,
	 * three in all. guideMainImages.length is also how the page listener finds the last page.
	 */
	public int[] guideImages = {R.drawable.app_guide_01, R.drawable.app_guide_02, R.drawable.app_guide_03};
	public int[] guideMainImages = {R.drawable.app_guide_main_01, R.drawable.app_guide_main02, R.drawable.app_guide_main03};
	public int[] guideTexts = null;
	public int[] guideSubtitle = {R.string.abib_app_guide_sub};
	public int[] guideSubtitles = {R.string.abib_app_guide_sub, R.string.abib_app_guide_sub_2, R.string.abib_app_guide_sub_3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_guide_main);

		String language = BlockUtils.getLanguage(this);
		// Any language other than en or zh-CN, including other zh variants, falls back to the
		// Korean text drawables.
		if(language.equals("en")){
			guideTexts = new int[]{R.drawable.guide_text1_en, R.drawable.guide_text2_en, R.drawable.guide_text3_en};
		}else if(language.equals("zh-CN")){
			guideTexts = new int[]{R.drawable.guide_text1_zh, R.drawable.guide_text2_zh, R.drawable.guide_text3_zh};
		}else {
			guideTexts = new int[]{R.drawable.guide_text1_ko, R.drawable.guide_text2_ko, R.drawable.guide_text3_ko};
		}

		viewPager = (ViewPager)findViewById(R.id.app_view_pager);
		// guideTexts must already be chosen at this point, because the adapter receives the array
		// as it stands.
		PagerAdapter iconAdapter = new IconArrayAdapter(getLayoutInflater(), guideImages,guideSubtitle,guideMainImages,guideTexts,guideSubtitles);

		/**
		 * 가이드 화면에서 x버튼 클릭시 앱첫실행값을 false으로 변경후
		 * customMainActivity 이동
		 */
		ImageView btnGuideClose = (ImageView) findViewById(R.id.img_guide_close);
		btnGuideClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockUtils.setBoolean(context, "FirstAppUser", false);

				Intent intent = new Intent(context, CustomMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		final Button scanButton = (Button)findViewById(R.id.btnScanCamera);
		final Button surveyPreButton = (Button)findViewById(R.id.btnSurveyPre);
		final Button surveyNextButton = (Button)findViewById(R.id.btnSurveyNext);
		final LinearLayout colorLayout = (LinearLayout) findViewById(R.id.bottom_color);
		final ImageView imgGuide = (ImageView)findViewById(R.id.img_guide);

		scanButton.setOnClickListener(this.clickListener);
		surveyPreButton.setOnClickListener(this.clickListener);
		surveyNextButton.setOnClickListener(this.clickListener);

		// The starting state for page 0 is set here: next is forced visible. Previous and scan
		// keep their layout visibility until onPageSelected first runs on a page change.
		surveyNextButton.setVisibility(View.VISIBLE);

		// 어댑터 등록
		viewPager.setAdapter(iconAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int page) {
				if(page == 0){
					// 첫번째 : << 숨김
					surveyPreButton.setVisibility(View.GONE);
				}else{
					// With three pages, page 2 takes the else branch and hides both arrows, and
					// the check below shows the scan button because 2+1 equals 3.
					if(page == 1){
						// 두번째 : << 활성화 & >> 활성화
						surveyNextButton.setVisibility(View.VISIBLE);
						surveyPreButton.setVisibility(View.VISIBLE);
					}else{
						// 그 외 : << 숨김 & >> 숨김
						surveyNextButton.setVisibility(View.GONE);
						surveyPreButton.setVisibility(View.GONE);
					}
				}
				if(page+1 == guideMainImages.length){
					// 바로 스캔하기 : 마지막에만 활성화
					scanButton.setVisibility(View.VISIBLE);
				}else{
					scanButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Asks the pager to read the adapter's count and pages again once the listener is
		// attached.
		iconAdapter.notifyDataSetChanged();
	}
	/**
	 * 버튼별 클릭 기능이 구현된 클릭 리스너
	 */

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;

			switch(v.getId()) {

			case R.id.btnSurveyNext: {
				// Next goes from page 0 to 1 and from any other page to 2, the last page. Next is
				// hidden on page 2, so in practice it is pressed only on pages 0 and 1.
				if(viewPager.getCurrentItem() == 0){
					viewPager.setCurrentItem(1);
				}else{
					viewPager.setCurrentItem(2);
				}
				break;
			}

			case R.id.btnSurveyPre: {
				// Previous acts only on page 1, since it is hidden on pages 0 and 2.
				if(viewPager.getCurrentItem() == 1){
					viewPager.setCurrentItem(0);
				}
				break;
			}

			case R.id.btnScanCamera : {
				// FirstAppUser defaults to true when it was never written, so a first run takes
				// the launch path. Once the flag is cleared, scanning just goes back to whichever
				// screen opened the guide, such as the menu.
				boolean isFirst = BlockUtils.getBoolean(context, "FirstAppUser", true);//초기값 true
				if(!isFirst){
					AppGuideActivity.this.onBackPressed();
					break;
				}
				
				BlockUtils.setBoolean(context, "FirstAppUser", false);
				intent = new Intent(AppGuideActivity.this, CustomMainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			}
		}
	};
}
