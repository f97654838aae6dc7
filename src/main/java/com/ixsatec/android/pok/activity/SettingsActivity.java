/*
 * Settings screen that loads the cache size, gallery-title flag and grid column count from
 * preferences into its widgets. The cache size and title flag are written only when the save
 * button is pressed. The grid column count is written as soon as the user releases the seek bar,
 * after the thumb is snapped to a column mark.
 */
package com.ixsatec.android.pok.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.util.Utils;

public class SettingsActivity extends ActionBarActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  private EditText cacheSize;
  private CheckBox titles;

  /**
   * A static mode launcher for this activity
   * @param parent A parent activity
   * @param requestCode This will be reported back in an onActivityResult call
   */
  public static void Start(Activity parent, int requestCode) {
    Intent i = new Intent(parent, SettingsActivity.class);
    parent.startActivityForResult(i, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);
    findViewById(R.id.button_save).setOnClickListener(this);
    cacheSize = (EditText) findViewById(R.id.cache_size);
    cacheSize.setText(String.valueOf(Utils.getIntPreference(this, Constants.prefCache, Constants.prefCacheDefault)));

    titles = (CheckBox) findViewById(R.id.titles_in_gallery);
    titles.setChecked(Utils.getBooleanPreference(this, Constants.prefGalleryTitles, Constants.prefGalleryTitlesDefault));

    SeekBar sb = (SeekBar) findViewById(R.id.grid_seek);
    sb.setOnSeekBarChangeListener(this);

    sb.setProgress(sizeToPct(Utils.getIntPreference(this, Constants.prefGridCols, Constants.prefGridColsDefault)));
  }


  @Override
  public void onClick(View view) {
    int newCache;

    try {
      // Unparsable text, including an empty field, falls back to prefCacheDefault; anything below
      // 25, such as 10, is raised to 25.
      newCache = Integer.parseInt(cacheSize.getText().toString());
    } catch (NumberFormatException nfe) {
      newCache = Constants.prefCacheDefault;
    }

    if(newCache < 25) {
      newCache = 25;
    }

    Utils.setPreference(this, Constants.prefCache, newCache);
    Utils.setPreference(this, Constants.prefGalleryTitles, titles.isChecked());

    // finish settings activity, no result
    finish();
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog d = new ProgressDialog(this);
    d.setIndeterminate(true);
    // Only DIALOG_LOADING shows the loading text; every other id gets the saving text.
    d.setMessage(getString((id == Constants.DIALOG_LOADING) ? R.string.loading_settings : R.string.saving_settings));

    return d;
  }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: releasing at progress 60 gives 3 columns, and sizeToPct(3) then moves the thumb
        // to 50.
        int size = pctToSize(seekBar.getProgress());

        seekBar.setProgress(sizeToPct(size)); // snap it on the 1/N marks.
        Utils.setPreference(this, Constants.prefGridCols, size);
    }

    /**
     * Maps progress to a column count in reverse, so the left end gives GRID_MAX and the right end
     * GRID_MIN: progress 60 gives round(40*4/100)=round(1.6)=2, plus GRID_MIN, so 3 columns.
     */
    private int pctToSize(int pct) {
        int size = Math.round((100 - pct) * (float) (Constants.GRID_MAX - Constants.GRID_MIN) / 100f);

        size *= Constants.GRID_STEP;
        size = Constants.GRID_MIN + size;
        return size;
    }

    /**
     * Inverse of pctToSize with the current constants: each column past one moves the thumb 25
     * left of 100, so 1 gives 100, 3 gives 50 and 5 gives 0.
     */
    private int sizeToPct(int size) {
        return (100 - (Math.round((size - 1) * (float) (Constants.GRID_MAX - Constants.GRID_MIN) / (Constants.GRID_MAX - Constants.GRID_MIN))) * (100 / (Constants.GRID_MAX - Constants.GRID_MIN)));
    }
}
