/*
 * Shows a list of AppInfo as rows with an icon and a label, and hands a tapped app to a
 * ResultCallback. A loader sets the public items field directly and then calls
 * observable.notifyChanged so that RecyclerView redraws. Until then the adapter reports zero rows.
 * Each icon is loaded the first time its row is bound and is cached on the AppInfo.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ResultCallback;
import app.info.AppInfo;

import com.dalrevex.hybrid.game.debugger.R;

import java.util.List;

/**
 * Installed apps, one row each; a click hands the app to callback.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
    public List<AppInfo> items;
    public final ResultCallback callback;
    /**
     * What AppListLoader notifies once items are loaded.
     */
    public final Observable observable = new Observable();

    public AppListAdapter(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * It is an inner class rather than a static one, so it can call the enclosing adapter's
     * notifyDataSetChanged without holding a reference to the adapter.
     */
    public class Observable {
        public void notifyChanged() {
            notifyDataSetChanged();
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.installed_app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final AppInfo app = items.get(position);
        // The icon is stored on app after the first load, so later binds of the same item reuse it
        // instead of asking the package manager again.
        if (app.icon == null) {
            app.icon = app.packageInfo.applicationInfo.loadIcon(app.packageManager);
        }
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.getLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null items list, as before the loader finishes, counts as an empty list.
        return items == null ? 0 : items.size();
    }
}
