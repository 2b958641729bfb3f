/*
 * Shows the professional account menu as a list with one string per row. The row at position 2
 * uses a two-line layout, and its second line shows the control option text passed in at
 * construction.
 */
package com.gallatro.professional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatro.wipet.R;

public class MenuProfessionalAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	private String controlOption;

	public MenuProfessionalAdapter(Context context, String[] values, String controlOption) {
		super(context, R.layout.professional_menu_item, values);
		this.context = context;
		this.values = values;
		this.controlOption = controlOption;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        // Position 2 is the row that ProfessionalAccountHome handles by opening the user-control
        // dialog, so only this row shows controlOption. To change that label, the owner builds a
        // new adapter with the new text.
        if (position == 2) {
            rowView = inflater.inflate(R.layout.professional_menu_item_double, parent, false);
            TextView textViewSecondary = (TextView) rowView.findViewById(R.id.professional_menu_item_text_secondary);
            textViewSecondary.setText(controlOption);
        } else {
            rowView = inflater.inflate(R.layout.professional_menu_item, parent, false);
        }

		TextView textView = (TextView) rowView.findViewById(R.id.professional_menu_item_text);

		textView.setText(values[position]);

		return rowView;
	}

}
