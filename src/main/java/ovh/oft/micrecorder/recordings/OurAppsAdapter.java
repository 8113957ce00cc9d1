/*
 * Shows a RecyclerView list of apps, each described by a string map, as a localised name plus an
 * icon that Glide loads from the map's URL. onCreateViewHolder inflates the list_our_apps row,
 * onBindViewHolder hands the map at each position to its holder, and a tap passes that map back to
 * the OnAppClickListener given at construction. The list is held by reference, as passed to the
 * constructor.
 */
package ovh.oft.micrecorder.recordings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import ovh.oft.micrecorder.R;

public class OurAppsAdapter extends RecyclerView.Adapter<OurAppsAdapter.AppViewHolder> {

    private ArrayList<HashMap<String, String>> apps;

    private final OnAppClickListener listener;

    /**
     * Non-static because bind reads the adapter's context field.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;

        private ImageView iconView;

        AppViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.appName);

            iconView = itemView.findViewById(R.id.appIcon);

        }

        void bind(HashMap<String, String> app, OnAppClickListener listener) {

            // The R.string.lang value is upper-cased to form the key, so a value of fr looks up
            // nameFR.
            String langCode = context.getString(R.string.lang).toUpperCase();

            String nameKey = "name" + langCode;

            // Maps without a name in the current language fall back to nameEN; if that key is also
            // absent, get returns null and the row shows no name.
            if (app.containsKey(nameKey)) {
                nameText.setText(app.get(nameKey));
            } else {
                nameText.setText(app.get("nameEN"));
            }

            Glide.with(context).load(app.get("iconUrl")).into(iconView);

            // The listener is replaced on every bind, so a recycled holder reports the map it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAppClick(app);
                }
            });

        }

    }

    private Context context;

    public OurAppsAdapter(Context context, ArrayList<HashMap<String, String>> apps, OnAppClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        // The position must lie within the list, since get throws for any index at or beyond its
        // size.
        holder.bind(apps.get(position), listener);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_our_apps, parent, false);

        return new AppViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public interface OnAppClickListener {
        void onAppClick(HashMap<String, String> app);
    }

}
