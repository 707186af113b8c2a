/*
 * Shows one podcast feed's episodes in a swipe-to-refresh RecyclerView, first from the XML cached
 * in Preferences under mIdentifier, then from a background fetch of mUrl. RequestXmlTask checks
 * the feed's ETag and downloads the XML only when it changed. It hands the old and new XML to
 * DataUtils for the database and returns the XML to use. Its onPostExecute then parses that XML,
 * caches it and refills mPodcastItems in place, the list the adapter was built on.
 * checkIfPodcastItemIsNew flags items whose audio URL is in the database's set of new URLs. The
 * host activity must implement OnPodcastSelectedListener, and setIdentifier and setUrl should run
 * before the view is created, since onCreateView reads both and the defaults are empty strings.
 */
package net.bravovio.beanscatcher.gui.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.adapters.PodcastItemAdapter;
import net.bravovio.beanscatcher.data.PodcastData;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.database.DbHelper;
import net.bravovio.beanscatcher.utils.DataUtils;
import net.bravovio.beanscatcher.utils.XmlUtils;

public class PodcastFragment extends Fragment {
    private String mIdentifier = "";
    private String mName = "";
    private String mUrl = "";
    private PodcastData mPodcastData;
    /**
     * The adapter holds this very list instance, so it is only ever cleared and refilled, never
     * replaced, or the adapter would keep showing the old items.
     */
    private ArrayList<PodcastItem> mPodcastItems = new ArrayList<>();
    private PodcastItemAdapter mPodcastItemAdapter;

    private OnPodcastSelectedListener mOnPodcastSelectedListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here at attach time, with a
            // message naming the host.
            mOnPodcastSelectedListener = (OnPodcastSelectedListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnPodcastSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe starts a fresh task because an AsyncTask instance can execute only
                // once.
                mSwipeRefreshLayout.setRefreshing(true);
                new RequestXmlTask().execute(mUrl);
            }
        });

        // add content
        String xml = Preferences.getXml(getContext(), mIdentifier);
        mPodcastData = XmlUtils.getPodcastDataFromXml(xml);

        // With no cached or parseable XML the list starts empty and the spinner stays on until the
        // first fetch finishes.
        if (mPodcastData != null && mPodcastData.podcastItems != null) {
            // A view made again for this fragment starts from an empty list.
            mPodcastItems.clear();
            mPodcastItems.addAll(mPodcastData.podcastItems);
            // Items are flagged before the adapter is built, so the first bind already shows which
            // are new.
            checkIfPodcastItemIsNew(mPodcastItems);
        } else {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        mPodcastItemAdapter = new PodcastItemAdapter(mPodcastItems);
        mPodcastItemAdapter.setPodcastIdentifier(mIdentifier);
        mPodcastItemAdapter.setOnItemClickedListener(new PodcastItemAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(PodcastItem podcastItem) {
                // Passes the feed data current at click time, which a finished refresh may have
                // replaced.
                mOnPodcastSelectedListener.onPodcastSelected(mIdentifier, mPodcastData, podcastItem);
            }

            @Override
            public void onDownloadClicked(PodcastItem podcastItem) {
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the last item gets no divider space; with 5 items, position 4 equals 5 - 1,
                // so its rect is emptied.
                int position = parent.getChildAdapterPosition(view);

                if (position == parent.getAdapter().getItemCount() - 1) {
                    outRect.setEmpty();
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        });
        recyclerView.setAdapter(mPodcastItemAdapter);

        // fill PodcastFragment
        new RequestXmlTask().execute(mUrl);

        return rootView;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void updateAdapter() {
        // The adapter is null until onCreateView has run, so earlier calls do nothing.
        if (mPodcastItemAdapter != null) {
            mPodcastItemAdapter.notifyDataSetChanged();
        }
    }

    public interface OnPodcastSelectedListener {
        void onPodcastSelected(String identifier, PodcastData podcastData, PodcastItem podcastItem);
    }

    private class RequestXmlTask extends AsyncTask<String, Void, String> {
        /**
         * Captured on the main thread in onPreExecute and reused by doInBackground and
         * onPostExecute.
         */
        Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mContext = getContext();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Returned unchanged when the ETag matches, so onPostExecute re-parses and re-caches
            // the stored XML.
            String oldXml = Preferences.getXml(mContext, mIdentifier);

            if (!XmlUtils.hasNewETag(mContext, mIdentifier, mUrl)) {
                Log.d("RequestXmlTask", "doInBackground: identical ETag");
            } else {
                String newXml = XmlUtils.getXmlFromUrl(mUrl);
                // A failed fetch clears the stored ETag, so the next refresh fetches the feed again.
                if (newXml.length() == 0) {
                    Preferences.setETag(mContext, mIdentifier, "");
                }

                // The database insert runs only when the old and new XML differ.
                if (!oldXml.equals(newXml)) {
                    // Runs on the background thread with both versions, before the new XML is
                    // cached.
                    DataUtils.insertNewPodcastsIntoDb(mContext, oldXml, newXml);
                }

                // An empty result from a failed fetch is returned as is, and onPostExecute skips
                // it.
                oldXml = newXml;
            }

            return oldXml;
        }

        @Override
        protected void onPostExecute(String xml) {
            // Empty XML leaves data, cache and list untouched; only the spinner is stopped.
            if (xml.length() > 0) {
                PodcastData podcastData = XmlUtils.getPodcastDataFromXml(xml);

                // A parse failure shows the connection toast and keeps the previous data, cache
                // and list.
                if (podcastData == null) {
                    Toast.makeText(mContext, R.string.connection_failed, Toast.LENGTH_SHORT).show();
                } else {
                    mPodcastData = podcastData;
                    // save xml to Preferences
                    Preferences.setXml(mContext, mIdentifier, xml);

                    // update fragment content
                    mPodcastItems.clear();
                    // The refreshed items are flagged before notifyDataSetChanged so the redraw
                    // shows the new markers.
                    mPodcastItems.addAll(mPodcastData.podcastItems);
                    checkIfPodcastItemIsNew(mPodcastItems);
                    mPodcastItemAdapter.notifyDataSetChanged();
                }
            }

            // Runs on every path, turning off a spinner started by a swipe or by onCreateView.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The flag is only ever set to true, never cleared; if the database set holds "a.mp3", only
     * items with that audioUrl are marked. A new DbHelper is opened on each call.
     */
    private void checkIfPodcastItemIsNew(ArrayList<PodcastItem> podcastItems) {
        DbHelper dbHelper = new DbHelper(getContext());
        HashSet<String> urlSet = dbHelper.getNewPodcastUrls();

        for (PodcastItem podcastItem : podcastItems) {
            if (urlSet.contains(podcastItem.audioUrl)) {
                podcastItem.isNew = true;
            }
        }
    }
}
