/*
 * Activity that lists saved trips in three groups, this week, last week and older, each with its
 * distance, and offers a per-trip context menu to view, rename, share, export, import and delete.
 * refreshList loads the groups from the TripSaver inside a progress task, builds a new
 * TrackListAdapter, and then installs it on the list. The ranges come from getFromNow,
 * getLastWeekRange and getBeforeLastWeek, and getDistances returns totals in that same order,
 * which the adapter and updateTotal rely on. Incoming VIEW or SEND intents ask whether to import
 * or only view the file, and onDestroy closes the database, so later steps check the field for
 * null.
 */
package com.fennetia.milescalls.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fennetia.milescalls.PhotoMatcher;
import com.fennetia.milescalls.AppPreferences;
import com.fennetia.milescalls.R;
import com.fennetia.milescalls.Track;
import com.fennetia.milescalls.Trip;
import com.fennetia.milescalls.TripSaver;
import com.fennetia.milescalls.TrackListAdapter;
import com.fennetia.milescalls.UnitConverter;
import com.fennetia.milescalls.Utils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class TrackListView extends FileActivity {

    /**
     * Replaced on each refresh; RefreshAfterDelete also edits it and reads settings directly.
     */
    TrackListAdapter adapter;
    AppPreferences settings;
    /**
     * Null once onDestroy has run; refreshList and getDistances check for that.
     */
    private TripSaver database;
    private ExpandableListView listView;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next.
     */
    private Toast toast = null;

    /**
     * List position saved by the Share entry (id 2) and used when a chosen menu item carries no
     * menu info.
     */
    private Integer selectedGroup = null;
    private Integer selectedChild = null;

    /**
     * Open-ended range of everything before last week: no start, and an end one millisecond before
     * last week begins.
     */
    private Pair<Long, Long> getBeforeLastWeek() {
        final Calendar calendar = Utils.startOfWeek();
        calendar.add(Calendar.DATE, -7); // move back to the start of last week.
        final long lastMonday = calendar.getTimeInMillis();
        // Example: if last week starts at millisecond L, this range ends at L - 1, and last week's
        // range starts at L, so they never share a trip.
        return Pair.create((Long) null, lastMonday - 1);
    }

    /**
     * Asks for confirmation, then clears every trip and the stored last track id before reloading
     * the list.
     */
    private void deleteAll() {
        Utils.showConfirmDialog(this, getString(R.string.deleteAllItems), new Utils.Action() {
            @Override
            public void invoke() {
                // Taken now, since onDestroy may clear the field while the task runs.
                final TripSaver db = database;
                Utils.runWithProgress(TrackListView.this, new Utils.Action() {
                    public void invoke() {
                        db.clearAll();
                        settings.setLastTrackId(-1);
                    }
                }, new Utils.Action() {
                    @Override
                    public void invoke() {
                        reload();
                    }
                });
            }
        });
    }

    /**
     * A null trip shows no dialog; the position goes along so the row can be removed without a
     * full reload.
     */
    private void deleteSelectedItem(final Trip trip, final int g, final int c) {
        if (trip != null) {
            Utils.showConfirmDialog(this, getString(R.string.deleteSelected) + "?", new DeleteSelectedAction(this, trip, g, c));
        }
    }

    /**
     * Builds the GPX on the calling thread and hands it to shareFile, which asks where to create
     * the document.
     */
    private void exportTrack(Trip t) {
        Track gpx = t.getTrack(this);

        shareFile(gpx);
    }

    /**
     * Distances for this week, last week and older, in that order; the adapter and
     * RefreshAfterDelete index them 0 to 2.
     */
    final List<Double> getDistances() {
        // onDestroy clears the field; a task that ends after it reads through its own instance.
        TripSaver db = database != null ? database : new TripSaver(this);
        List<Double> out = new LinkedList<>();
        out.add(db.getTotalDistance(getFromNow()));
        out.add(db.getTotalDistance(getLastWeekRange()));
        out.add(db.getTotalDistance(getBeforeLastWeek()));
        return out;
    }

    /**
     * Takes the URI from the intent data or else from the first clip item, and opens it only when
     * a file name with a dot can be found; otherwise it shows the error toast and returns null.
     */
    private InputStream getInputStreamFromIntent(final Intent intent) throws FileNotFoundException {
        String scheme;
        Uri uri = intent.getData();
        if (uri == null) {
            ClipData clipData = intent.getClipData();
            if (clipData == null || clipData.getItemCount() <= 0) {
                showError();
                return null;
            } else {
                uri = clipData.getItemAt(0).getUri();
            }
        }
        String fileName = null;
        // A URI with no scheme becomes the empty string, falls into the default branch and is
        // rejected.
        scheme = uri.getScheme() == null ? "" : uri.getScheme();
        switch (scheme) {
            case "file":
                // For file URIs the name is the last path segment; no segments leaves it null.
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 0) {
                    fileName = pathSegments.get(pathSegments.size() - 1);
                }
                break;
            case "content":
                // For content URIs the name comes from the provider's display name column, when
                // that column exists.
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    // If the cursor has no rows, the column read fails and is not caught here;
                    // the cursor is still closed, and callers catch it and show the error toast.
                    try {
                        cursor.moveToFirst();
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            fileName = cursor.getString(nameIndex);
                        }
                    } finally {
                        try {
                            cursor.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
                break;
            default:
                showError();
                return null;
        }

        if (fileName == null) {
            showError();
            return null;
        }
        // Only the presence of a dot is checked: "track.gpx" passes and "track" fails; the
        // extension itself is never compared.
        int i = fileName.lastIndexOf(".");
        if (i == -1) {
            showError();
            return null;
        }
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Actions other than VIEW and SEND, such as a normal launch, show no dialog.
     */
    private void handleIncomingIntent(final Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                || Intent.ACTION_SEND.equals(intent.getAction())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.importOrView);
            builder.setTitle(getString(R.string.confirmPlease));
            // The negative button imports the track and the positive one only views it; both read
            // the same intent.
            builder.setCancelable(true)
                    .setNegativeButton(getString(R.string.importTrack), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int unused) {
                            importFromIntent(intent);
                        }
                    }).setPositiveButton(getString(R.string.viewTrack), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    viewFromIntent(intent);
                }
            }).show();
        }
    }

    /**
     * Any failure while resolving or importing the stream shows the error toast.
     */
    private void importFromIntent(final Intent intent) {
        try {
            InputStream is = getInputStreamFromIntent(intent);
            importStream(is);
        } catch (Exception ignore) {
            showError();
        }
    }

    /**
     * Uses the open-document flow of FileActivity with no track, so no write permission is asked.
     */
    private void pickGpxToImport() {
        showToast(getString(R.string.chooseGpxFileToImport));

        requestFile(null, new UriCallback() {
            @Override
            public void onUriPicked(Uri uri) {
                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    importStream(is);
                } catch (FileNotFoundException e) {
                    showError();
                }
            }
        }, false, null);
    }

    /**
     * Passes the flags true, false to Trip.importTrack, where viewFromIntent passes false, true;
     * either way the list reloads afterwards.
     */
    private void importStream(InputStream is) {
        Trip.importTrack(is, TrackListView.this, new Utils.Action() {
            @Override
            public void invoke() {
                reload();
            }
        }, true, false);
    }

    private Pair<Long, Long> getLastWeekRange() {
        final Calendar calendar = Utils.startOfWeek();
        final long thisMonday = calendar.getTimeInMillis();
        // Last week runs from last Monday up to just before this Monday (both ends are inclusive),
        // so it does not overlap getFromNow, which begins at this Monday.
        calendar.add(Calendar.DATE, -7); // move back to the start of last week.
        final long lastMonday = calendar.getTimeInMillis();
        return Pair.create(lastMonday, thisMonday - 1);
    }

    /**
     * Plain refresh: no empty-list toast, no kept expansion or selection, and no auto-expand.
     */
    private void reload() {
        refreshList(false, false, false);
    }

    /**
     * showEmpty toasts when no trip exists, keepExpanded restores the previous expanded groups and
     * selection, and expandMostRecent opens the first non-empty group only when keepExpanded is
     * false.
     */
    private void refreshList(final boolean showEmpty, boolean keepExpanded, final boolean expandMostRecent) {
        if (database == null) {
            return;
        }
        final boolean[] empty = {false};
        // Sized from the current adapter before the work runs, so it holds the old group count;
        // with no adapter yet it is empty and nothing is restored.
        final boolean[] expanded = new boolean[adapter == null ? 0 : adapter.getGroupCount()];
        final int groupTotal = expanded.length;
        final LinkedList<Double> totals = new LinkedList<>();
        // Taken now, since onDestroy may clear the field while the task runs.
        final TripSaver db = database;

        Utils.runWithProgress(this, new Utils.Action() {
            @Override
            public void invoke() {
                // Groups are loaded in the same order as the distances, so index i of each list
                // matches group i.
                LinkedList<Trip> fromNow = db.getTracks(getFromNow());
                LinkedList<Trip> lastWeek = db.getTracks(getLastWeekRange());
                LinkedList<Trip> older = db.getTracks(getBeforeLastWeek());
                final List<Double> distances = getDistances();
                totals.addAll(distances);

                final LinkedList<Trip> all = new LinkedList<>();
                all.addAll(fromNow);
                all.addAll(lastWeek);
                all.addAll(older);
                // Photos are tagged on the combined list of all three groups.
                PhotoMatcher.tagPhotos(all, TrackListView.this);
                empty[0] = all.isEmpty();

                int[] selection = null;

                // Selection and expansion are read from the old adapter and list before the
                // adapter field is replaced below.
                if (keepExpanded && adapter != null) {
                    selection = adapter.getSelected();
                    for (int g = 0; g < groupTotal; ++g) {
                        expanded[g] = listView.isGroupExpanded(g);
                    }
                }
                adapter = new TrackListAdapter(TrackListView.this, Pair.create(fromNow, distances.get(0)), Pair.create(lastWeek, distances.get(1)),
                        Pair.create(older, distances.get(2)), settings.getBackground(), selection);
            }
        }, new Utils.Action() {
            @Override
            public void invoke() {
                // The activity may have been destroyed while loading; the new adapter is then not
                // installed.
                if (database == null) return;
                listView.setAdapter(adapter);
                if (keepExpanded) {
                    for (int i = 0; i < expanded.length; ++i) {
                        if (expanded[i]) {
                            listView.expandGroup(i);
                        }
                    }
                } else if (expandMostRecent) {
                    // Example: if this week is empty and last week has trips, only group 1 is
                    // expanded.
                    for (int i = 0; i < adapter.getGroupCount(); ++i) {
                        if (adapter.getChildrenCount(i) > 0) {
                            listView.expandGroup(i);
                            break;
                        }
                    }
                }
                if (showEmpty && empty[0]) {
                    showToast(getString(R.string.noItemsYet));
                }
                // A refresh that does not keep state drops any highlighted row.
                if (!keepExpanded) {
                    adapter.clearSelection();
                }
                registerForContextMenu(listView);

                updateTotal(totals);
            }
        });
    }

    private void showError() {
        showToast(getString(R.string.someErrorOccured));
    }

    private void applySettings(AppPreferences s) {
        MainView.applyBackgroundTheme(this, s.getBackground());
    }

    /**
     * Prompts for a name prefilled with the current description and the cursor at its end; OK
     * saves it in a progress task.
     */
    private void renameTrack(final Trip t) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setNameForTrack);

        final EditText input = new EditText(this);
        input.setSingleLine();
        String name = t.getDescription();
        if (name != null) {
            input.setText(name);
        }
        builder.setView(input);
        input.setSelection(input.getText().length());

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Editable text = input.getText();
                final Exception[] errors = new Exception[]{null};
                Utils.runWithProgress(TrackListView.this, new Utils.Action() {
                    @Override
                    public void invoke() {
                        TripSaver db = new TripSaver(TrackListView.this);
                        // The description is set on the trip before saving, so a failed save still
                        // leaves the new name on this object.
                        t.setDescription(text.toString());
                        try {
                            db.saveTrack(t, true);
                        } catch (Exception e) {
                            // The error is kept in a one-element array so the follow-up can show
                            // its message instead of refreshing.
                            errors[0] = e;
                        }
                    }
                }, new Utils.Action() {
                    @Override
                    public void invoke() {
                        if (errors[0] != null) {
                            String msg = Utils.errorMessage(TrackListView.this, errors[0]);
                            showToast(msg);
                        } else {
                            // On success the list reloads keeping expanded groups and the
                            // selection.
                            refreshList(false, true, false);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * Builds the GPX in the progress task and shares it afterwards; a null trip or a null track
     * shares nothing.
     */
    private void shareGpx(final Trip t) {
        final Track[] gpx = {null};
        if (t != null) {
            Utils.runWithProgress(this, new Utils.Action() {
                @Override
                public void invoke() {
                    gpx[0] = t.getTrack(TrackListView.this);
                }
            }, new Utils.Action() {
                @Override
                public void invoke() {
                    if (gpx[0] != null) {
                        Utils.shareGpx(gpx[0], TrackListView.this);
                    }
                }
            });
        }
    }

    /**
     * Same flow as shareGpx, but shares a map image of the track.
     */
    private void shareImage(final Trip t) {
        final Track[] track = {null};
        if (t != null) {
            Utils.runWithProgress(this, new Utils.Action() {
                @Override
                public void invoke() {
                    track[0] = t.getTrack(TrackListView.this);
                }
            }, new Utils.Action() {
                @Override
                public void invoke() {
                    if (track[0] != null) {
                        Utils.shareMapImage(track[0], TrackListView.this);
                    }
                }
            });
        }
    }

    /**
     * A failure while launching the map shows the error toast.
     */
    private void showOnMap(Trip t) {
        if (t != null) {
            try {
                MapsView.launch(this, t);
            } catch (Exception ignore) {
                showError();
            }
        }
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queueing; the
     * application context is used.
     */
    private void showToast(final String msg) {
        if (toast != null) {
            toast.cancel();
        }
        this.toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        this.toast.show();
    }

    private void viewFromIntent(final Intent intent) {
        try {
            InputStream is = getInputStreamFromIntent(intent);
            Trip.importTrack(is, TrackListView.this, new Utils.Action() {
                @Override
                public void invoke() {
                    reload();
                }
            }, false, true);

        } catch (Exception ignore) {
            showError();
        }
    }

    /**
     * Open-ended range from the start of this week, with a null end.
     */
    private Pair<Long, Long> getFromNow() {
        Calendar calendar = Utils.startOfWeek();
        final long startMillis = calendar.getTimeInMillis();
        final Long endMillis = null;
        return Pair.create(startMillis, endMillis);
    }

    /**
     * Sums the distances of all groups, converts the sum to the selected unit, and writes it with
     * 3 passed as the decimals argument.
     */
    final void updateTotal(List<Double> distances) {
        double out = 0;
        for (double dist : distances) out += dist;
        int unit = settings.getMeasureUnit();
        double converted = UnitConverter.convertDistance(out, unit);
        ((TextView) findViewById(R.id.total_dist_value))
                .setText(Utils.formatDistanceDecimals(converted, unit, this, 3));
    }

    /**
     * super runs first so FileActivity handles its own request codes; code 177 with result 199
     * refreshes keeping expansion and selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 177) {
            if (resultCode == 199) {
                refreshList(false, true, false);
            }
        }
    }

    /**
     * Resolves the list position from the menu info, or from the saved position when there is
     * none, then dispatches on the ids set in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        Integer group = null;
        Integer child = null;
        if (info == null) {
            group = selectedGroup;
            child = selectedChild;
        } else {
            // Only child rows give a position; a group header leaves both null, and the choice is
            // ignored.
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            }
        }

        if (group != null && child != null) {
            // The saved position is cleared before dispatch so it is used once; choosing the Share
            // entry (id 2) saves it again for the next item chosen.
            selectedGroup = null;
            selectedChild = null;
            final Trip trip = (Trip) adapter.getChild(group, child);

            if (item.getItemId() == 1) {
                showOnMap(trip);
            } else if (item.getItemId() == 2) {
                selectedGroup = group;
                selectedChild = child;
            } else if (item.getItemId() == 3) {
                shareGpx(trip);
            } else if (item.getItemId() == 4) {
                shareImage(trip);
            } else if (item.getItemId() == 5) {
                takeTrackPhoto(trip);
            } else if (item.getItemId() == 6) {
                exportTrack(trip);
            } else if (item.getItemId() == 7) {
                pickGpxToImport();
            } else if (item.getItemId() == 8) {
                deleteSelectedItem(trip, group, child);
            } else if (item.getItemId() == 9) {
                deleteAll();
            } else if (item.getItemId() == 10) {
                renameTrack(trip);
            }
        }
        // Reports the item as handled even when no position was found.
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list_view);
        settings = AppPreferences.getInstance(getApplicationContext());
        applySettings(settings);
        this.database = new TripSaver(this);
        listView = findViewById(R.id.myListView);

        // Background values below 3 get the white group indicator.
        if (settings.getBackground() < 3) {
            listView.setGroupIndicator(ContextCompat.getDrawable(this, R.drawable.settings_selector_white));
        }

        // Set when a child click has already opened the context menu.
        final boolean[] clicked = new boolean[]{false};

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                clicked[0] = true;
                v.showContextMenu();

                adapter.clearSelection();
                int[] s = new int[]{groupPosition, childPosition};
                adapter.setSelected(s);
                return true;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // A long click right after a child click that already opened the menu only resets
                // the flag and is not consumed.
                if (clicked[0]) {
                    clicked[0] = false;
                    return false;
                }

                clicked[0] = true;
                v.showContextMenu();

                adapter.clearSelection();
                // The row id is read as a packed position to get the group and child.
                int[] s = new int[]{ExpandableListView.getPackedPositionGroup(id), ExpandableListView.getPackedPositionChild(id)};
                adapter.setSelected(s);
                adapter.notifyDataSetChanged();

                return true;
            }
        });

        // On API 23 and later the first load waits for the read permission prompt when it is not
        // granted; onRequestPermissionsResult then loads the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        97877);
            } else {
                refreshList(true, false, true);
            }
        } else {
            refreshList(true, false, true);
        }

        final View help = findViewById(R.id.help_icon);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getString(R.string.pressItemToGetMenu));
            }
        });

        final View imp = findViewById(R.id.down_icon);
        imp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGpxToImport();
            }
        });

        MainView.setAppTitle(this);
        // Handles the intent that started the activity; later ones arrive through onNewIntent.
        handleIncomingIntent(getIntent());
    }

    /**
     * The item ids here must match the ones dispatched in onContextItemSelected; the map entry
     * exists only with map support.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (Utils.hasMapSupport(getApplicationContext())) {
            menu.add(0, 1, 0, getString(R.string.showInMap));
        }
        menu.add(0, 10, 0, getString(R.string.setName));
        SubMenu subMenu = menu.addSubMenu(0, 2, 0, getText(R.string.share));
        subMenu.add(0, 3, 0, getText(R.string.shareTrackGpx));
        subMenu.add(0, 4, 0, getText(R.string.shareTrackImg));
        subMenu.add(0, 5, 0, getText(R.string.selfieWithTrackData));

        menu.add(0, 6, 0, getString(R.string.exportTrack));
        menu.add(0, 7, 0, getString(R.string.importTrack));
        menu.add(0, 8, 0, getString(R.string.deleteSelected));
        menu.add(0, 9, 0, getString(R.string.deleteAllItems));
    }

    /**
     * Closes the database and nulls the field, so pending refresh steps stop and getDistances
     * falls back to its own TripSaver.
     */
    @Override
    public void onDestroy() {
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignore) {
            }
            database = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The list is loaded whether or not read permission was granted; other codes go to
        // FileActivity.
        if (requestCode == 97877) {
            refreshList(true, false, true);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
