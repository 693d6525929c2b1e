package com.ixlerel.dev5820.app775610;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start and the players' parent screen: lists the screens named by
 * {@code R.array.launcher_titles} and {@code R.array.launcher_classes} and opens the one tapped.
 * An entry whose class is not an activity is the store link.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        final String[] titles = getResources().getStringArray(R.array.launcher_titles);
        final String[] classes = getResources().getStringArray(R.array.launcher_classes);
        RecyclerView list = (RecyclerView) findViewById(R.id.launcher_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.launcher_item, parent, false);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(classes[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
    }

    /** Starts the named screen, or runs the store link when the class is not an activity. */
    void open(String className) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                startActivity(new Intent(this, target));
            } else {
                new Googleplay_1591452371_95ec40fb59().runIntent(this);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
