/*
 * Feeds a list view with the public subcategories of one category. Each row shows a remote image,
 * a title and a check box that is ticked only for the subcategory whose id equals the chosen id.
 * The list is fetched once in the constructor. setChosenSubCategory only stores the id and does
 * not redraw the rows, so the new choice appears the next time rows are drawn.
 */
package com.inqbarna.citypass.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.SubCategory;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SubcategoriesIncidentsAdapter extends BaseAdapter {

    private ModelController modelController = ModelController.initInstance();
    private List<SubCategory> subcategories;
    private Activity ac;
    /**
     * -1 stands for no choice and matches no subcategory unless one has id -1.
     */
    private int chosenSubcat = -1;

    public SubcategoriesIncidentsAdapter (Activity context, int categoryId) {

        this.ac = context;
        subcategories = modelController.getPublicSubCategoriesOfCategory(categoryId);
    }

    @Override
    public int getCount () {

        return subcategories.size();
    }

    @Override
    public Object getItem (int position) {

        return subcategories.get(position);
    }

    @Override
    public long getItemId (int position) {

        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a fresh row is inflated on every call.
        View retval = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_category, null);

        ImageView image = (ImageView) retval.findViewById(R.id.image);
        // Shows the generic placeholder until the subcategory's URL loads, and keeps it if the
        // load fails.
        Picasso.with(ac).load(((SubCategory) getItem(position)).getURL()).placeholder(R.drawable.indicent_generic).into(image);

        TextView tv = (TextView) retval.findViewById(R.id.title);
        tv.setText(getItem(position).toString());

        // Hides the separator only under the last row; with 4 items, that is position 3.
        if (position == getCount() -1)
            retval.findViewById(R.id.separator).setVisibility(View.GONE);

        CheckBox cb = (CheckBox)retval.findViewById(android.R.id.checkbox);
        cb.setChecked(chosenSubcat == ((SubCategory)getItem(position)).getId());

        return retval;
    }

    public void setChosenSubCategory(int subCat){
        this.chosenSubcat = subCat;
    }
}
