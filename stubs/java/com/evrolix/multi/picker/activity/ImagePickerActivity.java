// Stand-in for the image pickers' screen: a grid of the JPEG/PNG files under Pictures and DCIM.
package com.evrolix.multi.picker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImagePickerActivity extends Activity {
    public static final String EXTRA_MULTI = "multi";
    public static final String EXTRA_MAX = "max";
    public static final String EXTRA_COLOR = "color";
    // Set by the gallery picker: the single choice goes back as a Uri string under its own extra.
    public static final String EXTRA_GALLERY = "gallery";

    private final List<File> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        final boolean multi = getIntent().getBooleanExtra(EXTRA_MULTI, false);
        final int max = getIntent().getIntExtra(EXTRA_MAX, 1);
        final int color = getIntent().getIntExtra(EXTRA_COLOR, Color.GRAY);
        final int size = getResources().getDisplayMetrics().widthPixels / 3;

        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = (ImageView) convertView;
                if (image == null) {
                    image = new ImageView(ImagePickerActivity.this);
                    image.setLayoutParams(new GridView.LayoutParams(size, size));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setPadding(6, 6, 6, 6);
                }
                String path = files.get(position).getAbsolutePath();
                image.setImageBitmap(thumbnail(path, size));
                image.setBackgroundColor(selected.contains(path) ? color : Color.TRANSPARENT);
                return image;
            }
        };
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String path = files.get(position).getAbsolutePath();
            if (!multi) {
                Intent data = new Intent();
                if (getIntent().getBooleanExtra(EXTRA_GALLERY, false)) {
                    data.putExtra("com.privevel.mygallery.extra.SELECTION", Uri.fromFile(new File(path)).toString());
                } else {
                    data.putExtra("KEY_DATA_RESULT", path);
                }
                setResult(RESULT_OK, data);
                finish();
            } else if (!selected.remove(path) && selected.size() < max) {
                selected.add(path);
            }
            adapter.notifyDataSetChanged();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (multi) {
            Button done = new Button(this);
            done.setText("Done");
            done.setBackgroundColor(color);
            done.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("KEY_DATA_RESULT", selected));
                finish();
            });
            root.addView(done);
        }
        setContentView(root);
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                files.add(child);
            }
        }
    }

    private static Bitmap thumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapLoadUtils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
