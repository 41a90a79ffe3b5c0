/*
 * Shows a grid of entries built from two parallel arrays plus one extra store entry, and starts
 * the chosen screen on tap. The adapter reads positions straight from SCREENS and TITLES, so both
 * arrays must keep the same length and order. MarketLinks.init runs first in onCreate so the store
 * flags are set before anything reads them.
 */
package com.valvoria.neffex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start screen: one entry per player screen, and the store link last.
 */
public class LauncherActivity extends Activity {
    /**
     * Index i here opens the screen whose title is TITLES[i]; the first entry is the base
     * AudioplayerActivity itself.
     */
    static final Class<?>[] SCREENS = {
            AudioplayerActivity.class,
            Audioplayer_1581750155_27b2430230.class,
            Audioplayer_1581750156_2024098c5c.class,
            Audioplayer_1581750156_461422204f.class,
            Audioplayer_1581750156_6c1cbc8fdf.class,
            Audioplayer_1581750156_cb6249e2fa.class,
            Audioplayer_1581750157_02ecb4512e.class,
            Audioplayer_1581750157_1a1492fbc5.class,
            Audioplayer_1581750157_79d1247054.class,
            Audioplayer_1581750157_bd3010fc81.class,
            Audioplayer_1581750157_c1eddba94a.class,
            Audioplayer_1581750157_ebaea95c55.class,
    };
    static final int[] TITLES = {
            R.string.Audioplayer_1581750157_c6e5636db7_title,
            R.string.Audioplayer_1581750155_27b2430230_title,
            R.string.Audioplayer_1581750156_2024098c5c_title,
            R.string.Audioplayer_1581750156_461422204f_title,
            R.string.Audioplayer_1581750156_6c1cbc8fdf_title,
            R.string.Audioplayer_1581750156_cb6249e2fa_title,
            R.string.Audioplayer_1581750157_02ecb4512e_title,
            R.string.Audioplayer_1581750157_1a1492fbc5_title,
            R.string.Audioplayer_1581750157_79d1247054_title,
            R.string.Audioplayer_1581750157_bd3010fc81_title,
            R.string.Audioplayer_1581750157_c1eddba94a_title,
            R.string.Audioplayer_1581750157_ebaea95c55_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketLinks.init(this);
        setContentView(R.layout.launcher);
        RecyclerView entries = findViewById(R.id.launcher_entries);
        // The column count comes from an integer resource, so it can vary by configuration without
        // code changes.
        entries.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.launcher_columns)));
        entries.setAdapter(new EntryAdapter());
    }

    /**
     * With twelve screens, positions 0 to 11 start an activity and position 12, the extra last
     * entry, goes to runIntent on a new Googleplay_1581750157_74738c6205 instead.
     */
    void open(int position) {
        if (position < SCREENS.length)
            startActivity(new Intent(this, SCREENS[position]));
        else
            new Googleplay_1581750157_74738c6205().runIntent(this);
    }

    final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_entry, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is needed to hold the
            // inflated view.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(position < TITLES.length ? TITLES[position]
                    : R.string.Googleplay_1581750157_74738c6205_title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, not captured at bind time, so it
                    // stays right if items move after binding.
                    open(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The extra item is the store entry that open handles past the end of SCREENS.
            return SCREENS.length + 1;
        }
    }
}
