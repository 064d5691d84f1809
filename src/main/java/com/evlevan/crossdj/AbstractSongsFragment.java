/*
 * Provides the shared base for song-list fragments: a list that swaps with a progress view while a
 * loader runs, an optional search box that restarts the loader with a text filter, optional sort
 * controls whose column and direction are stored in shared preferences, and an optional BPM
 * analysis run. Subclasses supply the main view, list view, content URI and data handling through
 * the abstract methods. The analysis runs on a background thread that queries tracks, starts one
 * analysis at a time and waits on the thread's own monitor. The callbacks analysisProgression and
 * analysisDone update a dialog, write the BPM back and wake that thread. UI work from that thread
 * is posted through mainThreadHandler.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.facebook.R;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CustomSelectorListView;

/**
 * Base components and code for the song list fragments
 */
public abstract class AbstractSongsFragment<D, V> extends ListFragment implements LoaderManager.LoaderCallbacks<D>,
        SearchView.OnQueryTextListener, CrossFragmentInterface {

    /**
     * Id passed to every restartLoader call made here, so sort, search and analysis all reload the
     * same loader.
     */
    protected int loaderId = 0;
    protected String mTitle = "Songs";
    protected String mSubtitle = "";
    protected CrossButton sortByColumnButton = null;

    protected CrossButton sortOrderButton = null;
    private PopupWindow sortOrderPopupWindow = null;
    /**
     * Runs during base-class field initialization, before any subclass field is set, so an
     * overriding getSortColumns must not read subclass fields.
     */
    protected String[] sortColumns = getSortColumns();
    protected int currentSortColumnIndex = 0;
    /**
     * Starts null and is only assigned when the sort-order button is toggled; it is appended to or
     * replaced inside orderBy.
     */
    protected String currentSortOrientationOrder; // "ASC" / "DESC"
    /**
     * Initially holds just the first column name with no direction, e.g. "title"; a menu pick
     * turns it into "column direction".
     */
    protected String orderBy = sortColumns[currentSortColumnIndex];

    //In inheriting classes, complete the array below if you have more Columns than just songs
    protected String[] presentableSortColumnsNames = null;

    /**
     * Bundle restored from the "fragmentState" entry of the saved instance state and handed to
     * setArguments.
     */
    protected Bundle dataToSave;
    private Thread analysisThread = null;
    private Dialog analysisDialog = null;
    /**
     * Bound to the Looper of the thread that constructs the fragment; the analysis thread posts
     * every dialog update through it.
     */
    protected Handler mainThreadHandler = new Handler();
    /**
     * Set by the cancel button, the dialog's dismiss listener and onDestroy, and checked by the
     * analysis loop before each track and at each loop test.
     */
    private boolean canceledByUser = false;
    /**
     * Set only by analysisDone(0); written under the analysis-thread lock and read by that thread
     * after its loop to skip dismissing the dialog.
     */
    private volatile boolean analysisCanceled = false;
    /**
     * Holds a track name while a deck is busy so that the next analysisProgression call can
     * replace the waiting text with the real track line.
     */
    private String waitingTrackName = null;
    private int totalSongsToAnalyze = 0;
    /**
     * Id of the track currently sent to the analyser, used by analysisDone to choose which row
     * gets the BPM; -1 before the first track.
     */
    private long currentTrackAnalysed = -1;

    private SearchView mSearchView = null;
    protected String currentFilter = null; // Query filter inputted by User in SearchBox


    protected AbstractSongsFragment<D, V>.SongsButtonClick onSongsButtonClickListener = new SongsButtonClick();

    @Override
    public void onDestroyView() {
        mListShown = true;
        mProgressContainer = null;
        mListContainer = null;
        super.onDestroyView();
    }

    protected V mAdapter;

    protected ViewGroup mListContainer = null;
    protected ViewGroup mProgressContainer = null;
    protected TextView mEmptyTextView = null;

    protected boolean mListShown = true;
    protected boolean cursorIsLoading = false;


    // Options to set in a inheriting class
    boolean mHasAnalysisOptions = true;
    boolean mHasSortOrderOptions = true;
    boolean mHasSearchOptions = true;

    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Does nothing unless both containers exist and the requested state differs from mListShown.
     * When showing, it fades the list in and the progress out (the two animations swap when
     * hiding). Without animation, it clears any running animation so a stale one cannot override
     * the new visibility.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (mProgressContainer != null && mListContainer != null) // before view is created
            if (mListShown != shown) {
                mListShown = shown;
                if (shown) {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.layout.abc_action_bar_up_container));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.layout.abc_action_bar_title_item));
                    } else {
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.GONE);
                    mListContainer.setVisibility(View.VISIBLE);
                } else {
                    if (animate) {
                        mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.layout.abc_action_bar_title_item));
                        mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                                R.layout.abc_action_bar_up_container));
                    } else {
                        mProgressContainer.clearAnimation();
                        mListContainer.clearAnimation();
                    }
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mListContainer.setVisibility(View.GONE);
                }
            }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof CollectionActivity) {
            ((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, mSubtitle, this);
        }
    }

    @Override
    public void setArguments(Bundle args) {
        // For now, nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.ANALYSER, this);
        if (analysisDialog != null) {
            //just to be sure
            synchronized (analysisThread) {
                canceledByUser = true;
                analysisDialog.cancel();
            }
        }
    }

    @Override
    public Loader<D> onCreateLoader(int id, Bundle args) {
        cursorIsLoading = true;
        setListShownNoAnimation(false);
        return null;
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        cursorIsLoading = false;
        setListShown(true);
        if (data != null) {
            changeData(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = createMainView(inflater);

        // Setup params if needed
        if (savedInstanceState != null) {
            dataToSave = savedInstanceState.getBundle("fragmentState");
            if (dataToSave != null) {
                setArguments(dataToSave);
            }
        }

        mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);

        mProgressContainer = (ViewGroup) view.findViewById(R.dimen.abc_search_view_preferred_width);
        mListContainer = (ViewGroup) view.findViewById(R.dimen.abc_seekbar_track_background_height_material);

        // Set up list view and adapters
        constructListView(view, inflater);

        // Create custom search tool
        if (mHasSearchOptions)
            constructSearchOptions(view);

        // Create custom sort options menu
        if (mHasSortOrderOptions)
            constructSortOptions(view, inflater);

        // And analysis options
        if (mHasAnalysisOptions)
            constructAnalysisOptions(view);

        return view;
    }

    protected void constructSearchOptions(View mainView) {
        // Registers this fragment as the query listener so typing drives onQueryTextChange.
        mSearchView = (SearchView) mainView.findViewById(R.dimen.disabled_alpha_material_light);
        mSearchView.setOnQueryTextListener(this);
    }

    protected void constructSortOptions(View view, LayoutInflater inflater) {
        sortByColumnButton = (CrossButton) view.findViewById(R.dimen.highlight_alpha_material_colored);
        sortByColumnButton.setTextColor(Color.WHITE);
        sortByColumnButton.setOnClickListener(onSongsButtonClickListener);

        sortOrderButton = (CrossButton) view.findViewById(R.dimen.highlight_alpha_material_dark);
        sortOrderButton.setOnClickListener(onSongsButtonClickListener);
        // Rebuilds the up/down arrow each time the button is about to resize. Example with w=200,
        // h=100, density 2: the padded height is 68, giving the rect (76,22)-(124,46), a 48x24 px
        // box centred horizontally and centred within the padded height. The selected state shows
        // the up arrow and the unselected state shows the down arrow.
        sortOrderButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float dp = getResources().getDisplayMetrics().density;
                float paddedHeight = h - 16.0F * dp;
                Rect arrowRect = new Rect(
                        (int) (w - 24.0F * dp) / 2,
                        (int) (paddedHeight - 12.0F * dp) / 2,
                        (int) (w + 24.0F * dp) / 2,
                        (int) (12.0F * dp + paddedHeight) / 2
                );
                Drawable arrowUp = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.top);
                Drawable arrowDown = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.bottom);
                final StateListDrawable arrowSelector = new StateListDrawable();
                arrowSelector.addState(new int[]{android.R.attr.state_selected}, arrowUp);
                arrowSelector.addState(new int[]{-android.R.attr.state_selected}, arrowDown);
                sortOrderButton.setImageDrawable(arrowSelector);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        initializeSortOrderMenu(inflater);
    }

    /**
     * Builds the column-choice popup. A list position is used directly as an index into
     * sortColumns, so getPresentableSortColumnsNames must return names in the same order and of
     * the same count as getSortColumns.
     */
    protected void initializeSortOrderMenu(LayoutInflater inflater) {
        // Initialize menu
        presentableSortColumnsNames = getPresentableSortColumnsNames();
        RelativeLayout menuView;
        ListView sortChoice;

        // Try to inflate main view and menu, create them if not found
        try {
            menuView = (RelativeLayout) inflater.inflate(com.remixlive.crossdjvirtual.R.layout.menu_sort_view, null);
            sortChoice = (ListView) menuView.findViewById(android.support.v7.appcompat.R.style.TextAppearance_AppCompat_Large);
        } catch (Exception e) {
            e.printStackTrace();
            menuView = new RelativeLayout(getActivity());
            sortChoice = new ListView(getActivity());
            sortChoice.setId(android.support.v7.appcompat.R.style.TextAppearance_AppCompat_Large);
            menuView.addView(sortChoice);
        }

        // Adapt view to content
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                com.remixlive.crossdjvirtual.R.layout.centered_list,
                R.dimen.abc_edit_text_inset_bottom_material,
                presentableSortColumnsNames);
        sortChoice.setAdapter(adapter);
        // The final argument makes the popup focusable, so it takes input while shown.
        sortOrderPopupWindow = new PopupWindow(
                menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        sortOrderPopupWindow.setTouchable(true);
        sortOrderPopupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.com_facebook_button_send_icon_white));
        // Closes the popup on a touch outside it and consumes that event; other touches pass
        // through.
        sortOrderPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    sortOrderPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        sortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String sortCategory = (String) parent.getItemAtPosition(position);
                orderBy = sortColumns[position] + " " + currentSortOrientationOrder;
                sortByColumnButton.setTextToDisplay(sortCategory);
                saveSortColumnIndex(position);
                getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                sortOrderPopupWindow.dismiss();
            }
        });
    }

    protected String[] getPresentableSortColumnsNames() {
        return getResources().getStringArray(R.array.com_facebook_button_background_color_pressed);
    }

    protected String[] getSortColumns() {
        return new String[]{
                "title"
        };
    }

    /**
     * Stores the column position under "sort_column_index"; commit writes synchronously before
     * returning.
     */
    protected void saveSortColumnIndex(int spinnerPosition) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("sort_column_index", spinnerPosition);
        edit.commit();
    }

    /**
     * Stores "ASC" or "DESC" under "sort_orientation_order", committed synchronously.
     */
    protected void saveOrientationOrder(String orderChosen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("sort_orientation_order", orderChosen);
        edit.commit();
    }

    protected void constructAnalysisOptions(View view) {
        final CrossButton buttonAnalysis = (CrossButton) view.findViewById(R.dimen.highlight_alpha_material_light);
        buttonAnalysis.setOnClickListener(onSongsButtonClickListener);
        final int buttonPaddingLeft = buttonAnalysis.getPaddingLeft();
        // Scales the button's drawable to 40% of the new height and widens the left padding to
        // make room for it. Example: h=100, intrinsic 30x20, original left padding 10 gives scale
        // 2, scaled width 60, left padding 80, x offset -70 and y offset 30. The padding read
        // before the listener is used each time, so repeated resizes do not stack extra padding.
        buttonAnalysis.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                float targetIconHeight = h * 0.40F;
                Drawable source = buttonAnalysis.getDrawable();
                float scaleFactor = targetIconHeight /
                        (float) source.getIntrinsicHeight();
                float drawableScaledWidth = scaleFactor * (float) source.getIntrinsicWidth();
                float translateDrawableX = -buttonPaddingLeft
                        - drawableScaledWidth;
                int paddingForDrawable = (int) (buttonPaddingLeft * 2 + drawableScaledWidth);
                buttonAnalysis.setPadding(paddingForDrawable,
                        buttonAnalysis.getPaddingTop(),
                        buttonAnalysis.getPaddingRight(),
                        buttonAnalysis.getPaddingBottom());
                Matrix rightSymbolMatrix = new Matrix();
                rightSymbolMatrix.setScale(scaleFactor, scaleFactor);
                rightSymbolMatrix.postTranslate(
                        translateDrawableX, // In addition to button padding
                        (h - targetIconHeight) / 2.0F);
                buttonAnalysis.setImageMatrix(rightSymbolMatrix);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

    }

    protected void handleAnalysisButton() {
        generateAnalysisDialogAndThread();
    }

    /**
     * Does nothing while a cursor load is pending. Otherwise it builds a modal, untitled dialog
     * that cannot be closed by an outside touch, wires cancel and dismiss handling, then shows the
     * dialog before starting the worker thread.
     */
    final protected void generateAnalysisDialogAndThread() {
        if (checkAnalysisCanBeLaunched()) {
            analysisDialog = new Dialog(getActivity());
            analysisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            analysisDialog.setContentView(android.support.v7.appcompat.R.layout.abc_action_bar_view_list_nav_layout);
            analysisDialog.setCanceledOnTouchOutside(false);

            final ProgressBar globalBar = (ProgressBar) analysisDialog.findViewById(R.dimen.abc_dialog_list_padding_vertical_material);
            final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.dimen.abc_dialog_padding_material);
            final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.dimen.abc_control_padding_material);
            Button cancelAnalysis = (Button) analysisDialog.findViewById(R.dimen.abc_disabled_alpha_material_dark);

            // Sets the cancel flag under the same monitor the worker waits on, so the worker sees
            // it either before registering the next track or after being woken.
            cancelAnalysis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.dimen.abc_disabled_alpha_material_dark) {
                        //just to be sure
                        synchronized (analysisThread) {
                            canceledByUser = true;
                            analysisDialog.cancel();
                        }
                    }
                }
            });

            analysisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    canceledByUser = true;
                    CrossDJApplication.cross.cancelAnalysis(2);
                    if (isAdded())
                        getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                }
            });
            // Inside this anonymous Thread, this refers to the thread itself, so
            // synchronized(this) and wait() use the same object that analysisDone locks and
            // notifies through analysisThread.
            analysisThread = new Thread() {
                @Override
                public void run() {

                    analysisCanceled = false;
                    canceledByUser = false;
                    Uri uriToLoad = getCurrentListUri();
                    final String[] projection = getAnalysisProjection();
                    final String filter = getAnalysisFilter();
                    final String[] filterArgs = getAnalysisFilterArgs();
                    final String sortOrder = getAnalysisSortOrder();
                    // The query uses the subclass's current URI and analysis getters; the null
                    // defaults mean all columns, no selection and the provider's default order.
                    Cursor analysisCursor = getActivity().getContentResolver().query(uriToLoad,
                            projection,
                            filter,
                            filterArgs,
                            sortOrder);

                    if (analysisCursor == null) {
                        Log.w("Analysis Thread", "Cursor from DB is null");
                    } else {
                        if (analysisCursor.moveToFirst()) {
                            totalSongsToAnalyze = analysisCursor.getCount();
                            int progressStatus = 0;
                            globalBar.setMax(totalSongsToAnalyze);
                            // Default indices 0 to 3 assume the projection lists title, track id,
                            // data path and duration in that order; subclasses that change the
                            // projection must override these.
                            int columnTitle = getTitleColumnIndex();
                            int columnTrackId = getTrackIdColumnIndex();
                            int columnData = getDataColumnIndex();
                            int columnDuration = getDurationColumnIndex();
                            //iterate over all track in the colleciton
                            do {
                                //if the duration of track is 0 (meaning it's probably an unsupported file)
                                if (analysisCursor.getLong(columnDuration) > 0) {
                                    final int localProgressStatus = ++progressStatus;
                                    final String trackName = analysisCursor.getString(columnTitle);
                                    currentTrackAnalysed = analysisCursor.getLong(columnTrackId);
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When either deck flag equals 1, the dialog shows a
                                            // waiting message and remembers the name;
                                            // analysisProgression restores the normal text on the
                                            // first progress callback.
                                            if (CrossDJApplication.deckStateFlags[0] != 1
                                                    && CrossDJApplication.deckStateFlags[1] != 1) {

                                                waitingTrackName = null;
                                                analysisTrackName.setText("Currently Analysing : \n" + trackName);
                                                analysisTrackCount.setText("Total Progress : \n" + localProgressStatus + "/" + totalSongsToAnalyze + " tracks");
                                            } else {
                                                waitingTrackName = trackName;
                                                analysisTrackCount.setText("An analysis is currently running in a deck...We are waiting for its completion.");
                                                analysisTrackName.setText("Currently Analysing : wait");
                                            }
                                        }
                                    });


                                    //wait for analysis to finish before continuing
                                    synchronized (this) {
                                        // Checked under the lock so a cancel that arrives before
                                        // this track starts stops the loop without starting
                                        // another analysis.
                                        if (canceledByUser) break;
                                        // The descriptor strings "(D)V" and "(I)V" match
                                        // analysisProgression(double) and analysisDone(int) on
                                        // this fragment.
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "position", "SongsFragment", "analysisProgression", "(D)V", AbstractSongsFragment.this);
                                        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "end", "SongsFragment", "analysisDone", "(I)V", AbstractSongsFragment.this);
                                        CrossDJApplication.cross.analyseTrack(analysisCursor.getString(columnData), String.valueOf(analysisCursor.getLong(columnTrackId)));
                                        try {
                                            // Releases the monitor and blocks until analysisDone
                                            // calls notify on this thread; an interrupt only
                                            // prints a stack trace, and isInterrupted is then
                                            // checked.
                                            wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (isInterrupted())
                                        break;

                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            globalBar.setProgress(localProgressStatus);
                                        }
                                    });
                                }
                            } while (!canceledByUser && analysisCursor.moveToNext());
                        }
                        analysisCursor.close();
                        // When analysisDone reported 0, the dialog stays open here; otherwise
                        // dismissing it fires the dismiss listener, which stops the analyser and
                        // reloads the list.
                        if (!analysisCanceled)
                            analysisDialog.dismiss();
                    }

                }
            };
            analysisDialog.show();
            analysisThread.start();
        }
    }

    /**
     * Called from the analyser with a position value scaled by 100 for the per-track bar, e.g.
     * 0.37 becomes 37. The track count shown after a wait is the global bar's progress plus one,
     * since the global bar is only advanced after a track finishes.
     */
    public void analysisProgression(double positionMs) {
        final int pos = (int) (100 * positionMs);
        final ProgressBar analysisProgressBar = (ProgressBar) analysisDialog.findViewById(R.dimen.abc_dialog_padding_top_material);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                analysisProgressBar.setProgress(pos);
                if (waitingTrackName != null) {
                    final TextView analysisTrackName = (TextView) analysisDialog.findViewById(R.dimen.abc_dialog_padding_material);
                    final TextView analysisTrackCount = (TextView) analysisDialog.findViewById(R.dimen.abc_control_padding_material);
                    analysisTrackName.setText("Currently Analyzing : \n" + waitingTrackName);
                    int trackNumber = ((ProgressBar) analysisDialog.findViewById(R.dimen.abc_dialog_list_padding_vertical_material)).getProgress() + 1;
                    analysisTrackCount.setText("Total Progress : \n" + trackNumber + "/" + totalSongsToAnalyze + " tracks");
                    waitingTrackName = null;
                }
            }
        });
    }

    /**
     * Code 2 is ignored and does not wake the worker. Code 0 marks the run as canceled. Code 1
     * writes the analyser's BPM to the row whose track_id equals currentTrackAnalysed, e.g.
     * "track_id = 42", and logs when no row matches. Codes 0 and 1 then wake the waiting worker.
     */
    public void analysisDone(int ok) {
        if (ok != 2)
            synchronized (analysisThread) {
                if (ok == 0) {
                    analysisCanceled = true;
                } else if (ok == 1) {
                    ContentValues values = new ContentValues();
                    float currentBpm = CrossDJApplication.cross.getAnalysedBpm();
                    ContentResolver crossResolver = getActivity().getContentResolver();
                    values.put("bpm", currentBpm);
                    int rowCount = crossResolver.update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = " + currentTrackAnalysed, null);
                    if (rowCount <= 0)
                        Log.w("Analysis", "BPM not inserted for track Id : " + currentTrackAnalysed);
                }
                analysisThread.notify();
            }
    }

    protected String[] getAnalysisProjection() {
        return null;
    }

    protected String getAnalysisFilter() {
        return null;
    }

    protected String[] getAnalysisFilterArgs() {
        return null;
    }

    protected String getAnalysisSortOrder() {
        return null;
    }

    protected int getTitleColumnIndex() {
        return 0;
    }

    protected int getTrackIdColumnIndex() {
        return 1;
    }

    protected int getDataColumnIndex() {
        return 2;
    }

    protected int getDurationColumnIndex() {
        return 3;
    }


    /**
     * Blocks a launch while a cursor load is in flight.
     */
    protected boolean checkAnalysisCanBeLaunched() {
        return !cursorIsLoading;
    }

    private class SongsButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // open menu and ask for sort type user wants to apply
                case R.dimen.highlight_alpha_material_colored:
                    if (mHasSortOrderOptions) {
                        int[] location = new int[2];
                        sortByColumnButton.getLocationOnScreen(location);
                        sortOrderPopupWindow.showAsDropDown(sortByColumnButton, -location[0], 0);
                    } else {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                    }
                    break;
                case R.dimen.highlight_alpha_material_dark:
                    if (mHasSortOrderOptions) {
                        // Toggles the selected state and maps selected to "ASC" and unselected to
                        // "DESC". It then replaces the old direction inside orderBy, e.g. "title
                        // DESC" becomes "title ASC", saves it and reloads.
                        v.setSelected(!v.isSelected());
                        String oldOrientationOrder = currentSortOrientationOrder;
                        currentSortOrientationOrder = (v.isSelected() ? "ASC" : "DESC");
                        orderBy = orderBy.replace(oldOrientationOrder, currentSortOrientationOrder);
                        saveOrientationOrder(currentSortOrientationOrder);
                        getLoaderManager().restartLoader(loaderId, null, AbstractSongsFragment.this);
                    } else {
                        Log.w("SongsFragment", "Cannot trigger a sort with a layout without sort options.");
                    }
                    break;
                case R.dimen.highlight_alpha_material_light:
                    handleAnalysisButton();
                    break;
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        if (!mHasSearchOptions) {
            return false;
        }
        String newFilter = !TextUtils.isEmpty(s) ? s : null;
        // Don't do anything if the filter hasn't actually changed.
        if ((currentFilter == null && newFilter == null) || currentFilter == newFilter) {
            return false;
        }
        currentFilter = newFilter;
        getLoaderManager().restartLoader(loaderId, null, this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        if (!mHasSearchOptions) {
            return false;
        }
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public void performNavigation(int direction) {

        if (mListShown && getView() != null) {
            if (direction != 0) {
                ListView lv = getListView();
                if (lv instanceof CustomSelectorListView)
                    ((CustomSelectorListView) lv).moveControlledSelection(direction > 0);
            }
        }
    }

    /**
     * Receives every non-null result from onLoadFinished and must update the adapter with it.
     */
    protected abstract void changeData(D data);

    /**
     * Called from onCreateView after the containers are found; it must set up the list and its
     * adapter inside the given view.
     */
    protected abstract void constructListView(View view, LayoutInflater inflater);

    /**
     * Must inflate a view that contains every id looked up afterwards in onCreateView and the
     * construct methods.
     */
    protected abstract View createMainView(LayoutInflater inflater);

    /**
     * Used by the analysis thread as the URI for its track query.
     */
    protected abstract Uri getCurrentListUri();
}
