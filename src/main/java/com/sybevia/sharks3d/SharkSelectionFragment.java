/*
 * Supplies the shark list for the shared selection screen and keeps the chosen position in
 * Settings under sharkNumber. The stored value is an index into the array built in createAdapter,
 * so reordering that array changes which shark a saved number picks; the default 0 is the first
 * entry.
 */
package com.sybevia.sharks3d;

public class SharkSelectionFragment extends SelectionFragment {

    @Override
    int GetSelectedItemPosition() {
        return Settings.getInt(Settings.sharkNumber, 0);
    }

    @Override
    void OnItemSelected(int position) {
        Settings.putInt(Settings.sharkNumber, position);
        // Rebinds every cell after the stored selection changes.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    void createAdapter() {
        Shark[] sharks ={
                new Shark("bull", "", R.drawable.shark_bull),
                new Shark("blue", "com.sybevia.sharks3d.blue_shark", R.drawable.shark_blue),
                new Shark("sand", "com.sybevia.sharks3d.sand_shark", R.drawable.shark_sand),
                new Shark("hammerhead", "com.sybevia.sharks3d.hammerhead_shark", R.drawable.shark_hammerhead),
                new Shark("tiger", "com.sybevia.sharks3d.tiger_shark", R.drawable.shark_tiger),
                new Shark("great_white", "com.sybevia.sharks3d.great_white_shark", R.drawable.shark_great_white),
        };
        mAdapter = new SelectionAdapter(sharks, R.layout.selection_cell);
    }

    static class Shark extends Item {
        Shark(String name, String packageName, int imageRes) {
            super(name, packageName, imageRes);
            mStringIDFormat = "shark_%s_%s";
        }
    }
}
