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

	public int[] firstIds = null;
	public int[] secondIds = null;
	public int[] thirdIds = null;
	public int[] fourthIds = null;

	/**
	 * The parameter order differs from the field names. Callers must pass the arrays by position
	 * in this order.
	 */
	public IconArrayAdapter(LayoutInflater inflater, int[] secondIds, int[] extraIds, int[] thirdIds, int[] fourthIds, int[] firstIds)
	{
		this.inflater = inflater;
		this.secondIds = secondIds;
		this.thirdIds = thirdIds;
		this.fourthIds = fourthIds;
		this.firstIds = firstIds;
	}

	@Override
	public int getCount()
	{
		return secondIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View page = inflater.inflate(R.layout.app_guide_item, container, false);
		((ImageView) page.findViewById(R.id.guide_img)).setImageResource(secondIds[position]);
		((ImageView) page.findViewById(R.id.guide_main_img)).setImageResource(thirdIds[position]);
		((ImageView) page.findViewById(R.id.guide_text_img)).setImageResource(fourthIds[position]);
		((TextView) page.findViewById(R.id.guide_subtitle)).setText(firstIds[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
}
