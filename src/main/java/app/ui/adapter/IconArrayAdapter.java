package app.ui.adapter;

import android.view.LayoutInflater;

public class IconArrayAdapter extends b.n.a.a_2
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

}
