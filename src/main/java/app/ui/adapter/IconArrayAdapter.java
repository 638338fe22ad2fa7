/*
 * Feeds a ViewPager with guide pages. Each position inflates app_guide_item and fills its three
 * images and subtitle from the same index of four parallel resource-id arrays. The page count
 * comes from guideImageIds alone, so the other three arrays must be at least that long or
 * instantiateItem throws. Pages are added to the container when created and removed when
 * destroyed.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldazo.tifit.R;

public class IconArrayAdapter extends androidx.viewpager.widget.PagerAdapter
{
	public LayoutInflater inflater;

	public int[] subtitleIds = null;
	public int[] guideImageIds = null;
	public int[] mainImageIds = null;
	public int[] textImageIds = null;

	/**
	 * The parameter order differs from the field order. Callers must pass the arrays by position
	 * in this order.
	 */
	public IconArrayAdapter(LayoutInflater inflater, int[] guideImageIds, int[] extraIds, int[] mainImageIds, int[] textImageIds, int[] subtitleIds)
	{
		this.inflater = inflater;
		this.guideImageIds = guideImageIds;
		this.mainImageIds = mainImageIds;
		this.textImageIds = textImageIds;
		this.subtitleIds = subtitleIds;
	}

	@Override
	public int getCount()
	{
		return guideImageIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// The page view itself serves as the key object, because instantiateItem returns the
		// inflated view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// attachToRoot is false, so the page is added to the container explicitly below, while
		// passing container still supplies its layout params.
		View page = inflater.inflate(R.layout.app_guide_item, container, false);
		((ImageView) page.findViewById(R.id.guide_img)).setImageResource(guideImageIds[position]);
		((ImageView) page.findViewById(R.id.guide_main_img)).setImageResource(mainImageIds[position]);
		((ImageView) page.findViewById(R.id.guide_text_img)).setImageResource(textImageIds[position]);
		((TextView) page.findViewById(R.id.guide_subtitle)).setText(subtitleIds[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
}
