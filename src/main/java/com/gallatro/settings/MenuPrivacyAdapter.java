/*
 * Builds a list row for each entry of values. The row shows the entry as its main text and the
 * subOptions entry at the same index as secondary text. The row count comes from values, so
 * subOptions must be at least as long.
 */
package com.gallatro.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatro.wipet.R;

public class MenuPrivacyAdapter extends ArrayAdapter<String>{
	private String controlOption;
	private final Context context;
	private final String[] values;
	private final String[] subOptions;
	
	public MenuPrivacyAdapter(Context context, String[] values, String[] subOptions) {
	    // The layout passed to super is not the one getView inflates, because getView overrides
	    // row creation entirely.
	    super(context, R.layout.professional_menu_item, values);
	    this.context = context;
	    this.values = values;
	    this.subOptions=subOptions;
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call, and convertView is never reused.
	    View rowView = inflater.inflate(R.layout.professional_menu_item_double, parent, false);
	    TextView textView=(TextView) rowView.findViewById(R.id.professional_menu_item_text);
	    textView.setText(values[position]);
	    
	    TextView textViewSecondary=(TextView) rowView.findViewById(R.id.professional_menu_item_text_secondary);
	    textViewSecondary.setText(subOptions[position]);
	    return rowView;
	  }
}
