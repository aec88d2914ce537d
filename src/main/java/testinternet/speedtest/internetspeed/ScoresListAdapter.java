/*
 * Binds stored speed-test results to rows of a list view. The adapter keeps its own reference to
 * the result list it was given. getView reads each row's item from that list, fills the date,
 * ping, download and upload text views, and picks a connection icon from the item's test type. The
 * unit chosen at construction decides whether speeds are shown as stored or divided by 1000.
 * clear, getTestID and getID go through the same list, so a row position is also a list index.
 */
package testinternet.speedtest.internetspeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ScoresListAdapter extends ArrayAdapter<ScoresListItem>
{
	/**
	 * Same list handed to the superclass; every lookup in this class indexes it by row position.
	 */
	private ArrayList<ScoresListItem> items;

	/**
	 * Speed display unit: 0 prints speeds as stored and 1 divides them by 1000; only these two
	 * values set the speed text views.
	 */
	private long unit;

	Context context;

	public ScoresListAdapter(Context context, int textViewResourceId,
			ArrayList<ScoresListItem> items, long unit)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		this.unit = unit;
		this.context = context;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		// A recycled row is reused as it is, so each field set below overwrites what the previous
		// item left in it.
		View v = row;
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.results_list_item, null);
		}

		// A position past the end of the list returns the row without filling it, instead of
		// throwing.
		if (items.size() > position)
		{
			ScoresListItem item = items.get(position);
			if (item != null)
			{
				TextView date = (TextView) v
						.findViewById(R.id.results_item_date_txt);
				TextView ping = (TextView) v
						.findViewById(R.id.results_item_ping_txt);
				TextView download = (TextView) v
						.findViewById(R.id.results_item_download_txt);
				TextView upload = (TextView) v
						.findViewById(R.id.results_item_upload_txt);
				ImageView icon = (ImageView) v
						.findViewById(R.id.results_item_icon);
				
				// Alternating backgrounds apply only while Main.theme is true: even positions (0,
				// 2, ...) get results_row and odd ones get results_row_alternate.
				if(Main.theme)
				{
					if(position%2 == 0)
					{
						v.setBackgroundResource(R.drawable.results_row);
					}
					else
					{
						v.setBackgroundResource(R.drawable.results_row_alternate);
					}
				}

				if (date != null)
				{
					date.setText(item.getTime());
				}
				if (ping != null)
				{
					ping.setText(item.getLatencyString());
				}
				if (download != null)
				{
					// Forces '.' as the decimal point whatever the default locale, and the pattern
					// always prints two decimals, so 12.5 shows as "12.50".
					DecimalFormat dectime = new DecimalFormat("0.00");
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
					otherSymbols.setDecimalSeparator('.');
					dectime.setDecimalFormatSymbols(otherSymbols);

					// With unit 1 a stored 1500 is shown as "1.50".
					if (unit == 0)
					{
						download.setText(dectime.format(item.getDownloadSpeed()));
					}
					else if (unit == 1)
					{
						download.setText(dectime.format(item.getDownloadSpeed() / 1000));
					}
				}
				if (upload != null)
				{
					DecimalFormat dectime = new DecimalFormat("0.00");
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
					otherSymbols.setDecimalSeparator('.');
					dectime.setDecimalFormatSymbols(otherSymbols);

					if (unit == 0)
					{
						upload.setText(dectime.format(item.getUploadSpeed()));
					}
					else if (unit == 1)
					{
						upload.setText(dectime.format(item.getUploadSpeed() / 1000));
					}
				}
				if (icon != null)
				{
					// Listed types ending in 1 (1, 11, 21, 31) get a wlan icon, and those ending
					// in 2 or 3 get a mobile icon. The tens digit picks the variant, so 32 and 33
					// both give icon_mobile3 and 21 gives icon_wlan2. Any other value, including
					// 0, 41 and 51, shows the blank drawable.
					int testType = item.getTestType();

					if (testType == 1)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_wlan0));
					}
					else if ((testType == 2) || (testType == 3))
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile0));
					}
					else if (testType == 11)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_wlan1));
					}
					else if (testType == 12 || testType == 13)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile1));
					}
					else if (testType == 22)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile2));
					}
					else if (testType == 23)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile2));
					}
					else if (testType == 21)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_wlan2));
					}
					else if (testType == 32)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile3));
					}
					else if (testType == 33)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile3));
					}
					else if (testType == 31)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_wlan3));
					}
					else if (testType == 42)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile4));
					}
					else if (testType == 43)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile4));
					}
					else if (testType == 52)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile5));
					}
					else if (testType == 53)
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.icon_mobile5));
					}
					else
					{
						icon.setImageDrawable(getContext().getResources().getDrawable( R.drawable.blank));
					}
				}
			}
		}

		return v;
	}

	@Override
	public void clear()
	{
		// Empties the shared backing list and notifies observers so the list view redraws with no
		// rows.
		items.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the server ID of the item at a row position; unlike getID it has no null check, so a
	 * null item throws.
	 */
	public int getTestID(int position)
	{
		return items.get(position).getIDServer();
	}
	
	/**
	 * Returns 0 for a null item, but a position outside the list still throws from ArrayList.get.
	 */
	public int getID(int position)
	{
		if (items.get(position) != null)
		{
			return items.get(position).getID();
		}
		else
			return 0;
	}
}
