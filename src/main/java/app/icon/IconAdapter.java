/*
 * Shows each black speaker icon from SpeakerIconList as one image row in a list. The row layout is
 * inflated only when no recycled view is passed in, and then the drawable for that position is
 * loaded into it.
 */
package app.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zenrivio.locationprofiles.lite.R;

public class IconAdapter extends ArrayAdapter<Integer> {

    private LayoutInflater inflater;

    public IconAdapter(Context context) {
        super(context, R.layout.icon_list_entry, SpeakerIconList.blackIcons);
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this layout must be an ImageView, because the view is cast to one below.
            convertView = inflater.inflate(R.layout.icon_list_entry, parent, false);
        }
        
        Integer resource = getItem(position);
        if (resource != null) {
            Drawable icon = getContext().getResources().getDrawable(resource);
            ((ImageView)convertView).setImageDrawable(icon);
        }
        
        return convertView;
    }
}
